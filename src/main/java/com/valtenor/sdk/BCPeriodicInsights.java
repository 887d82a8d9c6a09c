/*
 * Plain value holder for one period's visit statistics: a date plus visit, visitor, new and
 * returning counts, and average, minimum, maximum and cumulative durations. Setters store values
 * as given with no cross-checks. The object travels between Android components as a Parcelable
 * whose write and read orders must stay identical.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

@SuppressWarnings({"WeakerAccess", "unused"})
public class BCPeriodicInsights implements Parcelable {
    // May be null; writeToParcel and the parcel constructor carry the null through in place of a
    // time value.
    private Date date;
    private int numberOfVisits;
    private int numberOfVisitors;
    private int numberOfNewVisitors;
    private int numberOfReturningVisitors;
    // Durations are set and returned as given; this class fixes no unit for them.
    private double averageDurationOfVisits;
    private double minDurationOfVisits;
    private double maxDurationOfVisits;
    private double cumulativeDurationOfVisits;

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getNumberOfVisits() {
        return numberOfVisits;
    }

    public void setNumberOfVisits(int numberOfVisits) {
        this.numberOfVisits = numberOfVisits;
    }

    public int getNumberOfVisitors() {
        return numberOfVisitors;
    }

    public void setNumberOfVisitors(int numberOfVisitors) {
        this.numberOfVisitors = numberOfVisitors;
    }

    public int getNumberOfNewVisitors() {
        return numberOfNewVisitors;
    }

    public void setNumberOfNewVisitors(int numberOfNewVisitors) {
        this.numberOfNewVisitors = numberOfNewVisitors;
    }

    public int getNumberOfReturningVisitors() {
        return numberOfReturningVisitors;
    }

    public void setNumberOfReturningVisitors(int numberOfReturningVisitors) {
        this.numberOfReturningVisitors = numberOfReturningVisitors;
    }

    public double getAverageDurationOfVisits() {
        return averageDurationOfVisits;
    }

    public void setAverageDurationOfVisits(double averageDurationOfVisits) {
        this.averageDurationOfVisits = averageDurationOfVisits;
    }

    public double getMinDurationOfVisits() {
        return minDurationOfVisits;
    }

    public void setMinDurationOfVisits(double minDurationOfVisits) {
        this.minDurationOfVisits = minDurationOfVisits;
    }

    public double getMaxDurationOfVisits() {
        return maxDurationOfVisits;
    }

    public void setMaxDurationOfVisits(double maxDurationOfVisits) {
        this.maxDurationOfVisits = maxDurationOfVisits;
    }

    public double getCumulativeDurationOfVisits() {
        return cumulativeDurationOfVisits;
    }

    public void setCumulativeDurationOfVisits(double cumulativeDurationOfVisits) {
        this.cumulativeDurationOfVisits = cumulativeDurationOfVisits;
    }

    // Both Creator methods delegate to helpers; createFromParcel builds through the private
    // constructor.
    public static final Creator<BCPeriodicInsights> CREATOR = new Creator<BCPeriodicInsights>() {
        public BCPeriodicInsights readInsights(Parcel parcel) {
            return new BCPeriodicInsights(parcel);
        }

        public BCPeriodicInsights[] newInsightsArray(int size) {
            return new BCPeriodicInsights[size];
        }

        @Override
        public BCPeriodicInsights createFromParcel(Parcel source) {
            return readInsights(source);
        }

        @Override
        public BCPeriodicInsights[] newArray(int size) {
            return newInsightsArray(size);
        }
    };

    // Leaves date null and every count and duration at zero.
    public BCPeriodicInsights() {
        super();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // writeValue stores the date as a boxed Long of milliseconds since the epoch, or as null,
        // so the reader can tell an absent date from a real one such as time 0.
        out.writeValue(date == null ? null : date.getTime());
        out.writeInt(numberOfVisits);
        out.writeInt(numberOfVisitors);
        out.writeInt(numberOfNewVisitors);
        out.writeInt(numberOfReturningVisitors);
        // The four doubles follow the four ints; adding a field means inserting it at the same
        // position here and in the constructor below.
        out.writeDouble(averageDurationOfVisits);
        out.writeDouble(minDurationOfVisits);
        out.writeDouble(maxDurationOfVisits);
        out.writeDouble(cumulativeDurationOfVisits);
    }

    private BCPeriodicInsights(Parcel in) {
        // readValue returns the Long or the null as written; on null the date field keeps its
        // default null.
        Long dateLong = (Long) in.readValue(Long.class.getClassLoader());
        if (dateLong != null) {
            date = new Date(dateLong);
        }
        // Reads mirror the writeToParcel order exactly, four ints then four doubles; a mismatch
        // would shift every later value.
        numberOfVisits = in.readInt();
        numberOfVisitors = in.readInt();
        numberOfNewVisitors = in.readInt();
        numberOfReturningVisitors = in.readInt();
        averageDurationOfVisits = in.readDouble();
        minDurationOfVisits = in.readDouble();
        maxDurationOfVisits = in.readDouble();
        cumulativeDurationOfVisits = in.readDouble();
    }
}
