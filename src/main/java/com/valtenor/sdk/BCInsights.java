/*
 * Carries visit and visitor totals for a period that ends at endDate, plus an array of
 * finer-grained BCPeriodicInsights entries, and can be passed through an Android Parcel. Values
 * are filled in through the setters and read back through the getters. writeToParcel and the
 * protected Parcel constructor serialize every field in one fixed order, and CREATOR rebuilds
 * instances through that constructor. The nested BCInsightsPeriod enum names the period, and
 * getPeriodAsInt turns a period into a number of hours.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * This class encapsulates information about visits and visitors over a period.
 */
public class BCInsights implements Parcelable {
    private Date endDate;
    private BCInsightsPeriod period;
    private long duration;
    private int totalNumOfVisits;
    private int totalNumOfVisitors;
    private int totalNumOfNewVisitors;
    private int totalNumOfReturningVisitors;
    private double totalDurationOfVisits;
    private double averageDurationOfVisits;

    /**
     * These are the per-period breakdowns. They are serialized as a typed array, so each element
     * must itself be Parcelable and come with the CREATOR that the reading side uses.
     */
    private BCPeriodicInsights[] insights;

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date mEndDate) {
        this.endDate = mEndDate;
    }

    public BCInsightsPeriod getPeriod() {
        return period;
    }

    public void setPeriod(BCInsightsPeriod mPeriod) {
        this.period = mPeriod;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long mDuration) {
        duration = mDuration;
    }

    public int getTotalNumOfVisits() {
        return totalNumOfVisits;
    }

    public void setTotalNumOfVisits(int totalNumOfVisits) {
        this.totalNumOfVisits = totalNumOfVisits;
    }

    public int getTotalNumOfVisitors() {
        return totalNumOfVisitors;
    }

    public void setTotalNumOfVisitors(int totalNumOfVisitors) {
        this.totalNumOfVisitors = totalNumOfVisitors;
    }

    public int getTotalNumOfNewVisitors() {
        return totalNumOfNewVisitors;
    }

    public void setTotalNumOfNewVisitors(int totalNumOfNewVisitors) {
        this.totalNumOfNewVisitors = totalNumOfNewVisitors;
    }

    public int getTotalNumOfReturningVisitors() {
        return totalNumOfReturningVisitors;
    }

    public void setTotalNumOfReturningVisitors(int totalNumOfReturningVisitors) {
        this.totalNumOfReturningVisitors = totalNumOfReturningVisitors;
    }

    public double getTotalDurationOfVisits() {
        return totalDurationOfVisits;
    }

    public void setTotalDurationOfVisits(double totalDurationOfVisits) {
        this.totalDurationOfVisits = totalDurationOfVisits;
    }

    public double getAverageDurationOfVisits() {
        return averageDurationOfVisits;
    }

    public void setAverageDurationOfVisits(double averageDurationOfVisits) {
        this.averageDurationOfVisits = averageDurationOfVisits;
    }

    public BCPeriodicInsights[] getPeriodicInsights() {
        return insights;
    }

    public void setPeriodicInsights(BCPeriodicInsights[] insights) {
        this.insights = insights;
    }

    /**
     * Each constant pairs a display label with an order value from 0 (day) to 3 (year).
     * getPeriodAsInt has no case for year, so year falls through to its result of 1.
     */
    public enum BCInsightsPeriod {
        BC_INSIGHTS_PERIOD_DAY("Day", 0),
        BC_INSIGHTS_PERIOD_WEEK("Week", 1),
        BC_INSIGHTS_PERIOD_MONTH("Month", 2),
        BC_INSIGHTS_PERIOD_YEAR("Year", 3);

        private String mDisplayName;
        private int mValue;

        public String getDisplayName() {
            return mDisplayName;
        }

        public int getOrder() {
            return mValue;
        }

        private BCInsightsPeriod(String displayName, int value) {
            this.mDisplayName = displayName;
            this.mValue = value;
        }
    }

    public BCInsights() {
        super();
    }// ~BCInsights

    /**
     * The period's length in hours: day 24, week 24 * 7 = 168, month 24 * 30 = 720. Any period not
     * matched, and null, yields 1.
     */
    public static long getPeriodAsInt(BCInsightsPeriod period) {
        if (period == BCInsightsPeriod.BC_INSIGHTS_PERIOD_DAY)
            return 24;
        else if (period == BCInsightsPeriod.BC_INSIGHTS_PERIOD_WEEK)
            return 24 * 7;
        else if (period == BCInsightsPeriod.BC_INSIGHTS_PERIOD_MONTH)
            return 24 * 30;
        else
            return 1;
    }

    /* Implement Parcelable */

    public static final Parcelable.Creator<BCInsights> CREATOR = new Parcelable.Creator() {
        // These typed helpers do the real work. The raw-typed overrides below return Object, so
        // they only delegate here.
        public BCInsights createInsights(Parcel in) {
            return new BCInsights(in);
        }

        public BCInsights[] newInsightsArray(int size) {
            return new BCInsights[size];
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return createInsights(source);
        }

        @Override
        public Object[] newArray(int size) {
            return newInsightsArray(size);
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // endDate is written with writeValue as a boxed Long, or as null when it is unset. This
        // keeps a missing date distinct from epoch 0 after the round trip.
        dest.writeValue(endDate == null ? null : endDate.getTime());
        // The enum is written as a Serializable, so the reading side casts the result of
        // readSerializable back to BCInsightsPeriod, and a null period comes back as null.
        dest.writeSerializable(period);
        dest.writeLong(duration);
        dest.writeInt(totalNumOfVisits);
        dest.writeInt(totalNumOfVisitors);
        dest.writeInt(totalNumOfNewVisitors);
        dest.writeInt(totalNumOfReturningVisitors);
        dest.writeDouble(totalDurationOfVisits);
        dest.writeDouble(averageDurationOfVisits);
        // The array is written element by element with writeTypedArray. The constructor reads it
        // back with createTypedArray and BCPeriodicInsights.CREATOR.
        dest.writeTypedArray(insights, flags);
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them, because a Parcel has no
     * field names. Adding or reordering a field in only one of the two methods misaligns every
     * read that follows it.
     */
    protected BCInsights(Parcel in) {
        Long time = (Long) in.readValue(Long.class.getClassLoader());
        // The Date is rebuilt only when a time was written, so a null endDate stays null instead
        // of becoming the epoch.
        if(time != null) {
            endDate = new Date(time);
        }
        period = (BCInsightsPeriod) in.readSerializable();
        duration = in.readLong();
        totalNumOfVisits = in.readInt();
        totalNumOfVisitors = in.readInt();
        totalNumOfNewVisitors = in.readInt();
        totalNumOfReturningVisitors = in.readInt();
        totalDurationOfVisits = in.readDouble();
        averageDurationOfVisits = in.readDouble();
        insights = in.createTypedArray(BCPeriodicInsights.CREATOR);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }
}
