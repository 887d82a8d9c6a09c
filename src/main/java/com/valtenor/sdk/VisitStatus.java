package com.valtenor.sdk;

import java.util.Date;

/**
 * Holds a date, a label and retry counters. Both constructors start with retryCount 0 and
 * maxAttempts 1.
 */
class VisitStatus {
    private Date date;

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    private int retryCount;

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    private String label;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    private int maxAttempts;

    public int getMaxAttempts() {
        return maxAttempts;
    }

    public void setMaxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    public VisitStatus() {
        this.retryCount = 0;
        this.maxAttempts = 1;
    }

    public VisitStatus(Date date, String label) {
        this.date = date;
        this.label = label;
        this.retryCount = 0;
        this.maxAttempts = 1;
    }
}
