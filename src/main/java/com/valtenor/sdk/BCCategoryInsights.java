package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Contains information about analytics data for a category within the sites.
 */
public class BCCategoryInsights extends BCInsights {

    /**
     * Adds category and team identity to the analytics data held by BCInsights. The strings start
     * null and the type ID starts at 0, and no setter here checks its input.
     */
    private String categoryID;
    private String categoryName;
    private int categoryTypeID;
    private String teamID;

    /* Accessors */

    /** Gets the ID for this particular category. */
    public String getCategoryID() {
        return categoryID;
    }

    /** Sets the ID for this particular category.
     *  @param categoryID   The ID to set.
     */
    public void setCategoryID(String categoryID) {
        this.categoryID = categoryID;
    }

    /** Gets the name of this particular category. */
    public String getCategoryName() {
        return categoryName;
    }

    /** Sets the name of this particular category.
     *  @param categoryName   The name to set.
     */
    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    /** Gets the category type. */
    public int getCategoryTypeID() {
        return categoryTypeID;
    }

    /** Sets the category type.
     *
     *  @param categoryTypeID   The type ID to set.
     */
    public void setCategoryTypeID(int categoryTypeID) {
        this.categoryTypeID = categoryTypeID;
    }

    /** Gets the ID of the team belonging to this particular category. */
    public String getTeamID() {
        return teamID;
    }

    /** Sets the ID of the team belonging to this particular category.
     *  @param teamID   The team ID to set.
     */
    public void setTeamID(String teamID) {
        this.teamID = teamID;
    }

    /* Constructors */

    /**
     * Default constructor.
     *
     * Initializes an empty instance.
     */
    public BCCategoryInsights() { }

    /* Parcelable methods and creator */

    public static final Parcelable.Creator<BCCategoryInsights> CREATOR = new Parcelable.Creator<BCCategoryInsights>() {
        public BCCategoryInsights createFromParcel(Parcel in) {
            return new BCCategoryInsights(in);
        }

        public BCCategoryInsights[] newArray(int size) {
            return new BCCategoryInsights[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The superclass writes its data first, so these four values follow it in the parcel.
        super.writeToParcel(dest, flags);

        // These writes, in this order, are what the Parcel constructor reads back. Changing one
        // side alone shifts every later field.
        dest.writeString(this.categoryID);
        dest.writeString(this.categoryName);
        dest.writeInt(this.categoryTypeID);
        dest.writeString(this.teamID);
    }

    /**
     * Used only through CREATOR. It reads the four values in the same order writeToParcel writes
     * them.
     */
    private BCCategoryInsights(Parcel in) {
        super(in);
        this.categoryID = in.readString();
        this.categoryName = in.readString();
        this.categoryTypeID = in.readInt();
        this.teamID = in.readString();
    }
}
