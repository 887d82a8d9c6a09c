package com.valtenor.sdk;

import java.util.Date;

/**
 * Holds a beacon's serial number, when it was last seen, how many updates in a row missed it and
 * its status (1 in range, 2 exited). Both constructors start with missesCounter 0 and status 1.
 */
class VisitStatus {
    private Date date;

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    private int missesCounter;

    public int getMissesCounter() {
        return missesCounter;
    }

    public void setMissesCounter(int missesCounter) {
        this.missesCounter = missesCounter;
    }

    private String serialNumber;

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    private int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public VisitStatus() {
        this.missesCounter = 0;
        this.status = 1;
    }

    public VisitStatus(Date date, String serialNumber) {
        this.date = date;
        this.serialNumber = serialNumber;
        this.missesCounter = 0;
        this.status = 1;
    }
}
