/*
 * Describes a category with a name, a type code and an array of custom values, adding Parcelable
 * support and ID-based identity to the ID, team ID and network calls inherited from BCCategoryApi.
 * Equality and hashing use only the inherited id. A parcel carries the id, name, team ID, type
 * code and custom values, but none of the request state kept in BCCategoryApi.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCCategory extends BCCategoryApi implements Parcelable
{
    private String name;
    protected BCCustomValue[] customValues;

    /**
     * Raw type code; getCategoryType maps it, and any value other than 1 or 2 becomes unknown.
     */
    private int categoryTypeID;

    public enum BCCategoryType
    {
        BC_CATEGORY_TYPE_UNKNOWN("Unknown", 0),
        BC_CATEGORY_TYPE_VALTENOR("Valtenor", 1),
        BC_CATEGORY_TYPE_TEAM("Team", 2);

        private String mDisplayName;
        private int mValue;

        public String getDisplayName()
        {
            return mDisplayName;
        }

        public int getValue()
        {
            return mValue;
        }

        BCCategoryType(String displayName, int value)
        {
            mDisplayName = displayName;
            mValue = value;
        }

        /**
         * Maps a stored code to a constant; an unlisted number such as 5 or -1 falls to
         * BC_CATEGORY_TYPE_UNKNOWN instead of failing.
         */
        public static BCCategoryType getCategoryType(int value)
        {
            switch(value)
            {
                case 0:
                    return BC_CATEGORY_TYPE_UNKNOWN;
                case 1:
                    return BC_CATEGORY_TYPE_VALTENOR;
                case 2:
                    return BC_CATEGORY_TYPE_TEAM;
                default:
                    return BC_CATEGORY_TYPE_UNKNOWN;
            }
        }
    }

    public BCCategory()
    {

    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getCategoryTypeID()
    {
        return categoryTypeID;
    }

    public void setCategoryTypeID(int categoryTypeID)
    {
        this.categoryTypeID = categoryTypeID;
    }

    public BCCustomValue[] getCustomValues()
    {
        return customValues;
    }

    public void setCustomValues(BCCustomValue[] customValues)
    {
        this.customValues = customValues;
    }

    public BCCategoryType getCategoryType()
    {
        return BCCategoryType.getCategoryType(categoryTypeID);
    }

    /**
     * Identity rests only on the inherited id; name, type and custom values are ignored, and a
     * null id equals only another null id.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        BCCategory other = (BCCategory) obj;
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Order must match the private Parcel constructor; writeTypedArray records a null array so
     * that createTypedArray gives back null for it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(teamID);
        dest.writeInt(categoryTypeID);
        dest.writeTypedArray(customValues, flags);

    }

    private BCCategory(Parcel source)
    {
        id = source.readString();
        name = source.readString();
        teamID = source.readString();
        categoryTypeID = source.readInt();
        customValues = source.createTypedArray(BCCustomValue.CREATOR);
    }

    public static final Parcelable.Creator<BCCategory> CREATOR = new Parcelable.Creator<BCCategory>()
    {
        @Override
        public BCCategory createFromParcel(Parcel source)
        {
            return new BCCategory(source);
        }

        @Override
        public BCCategory[] newArray(int size)
        {
            return new BCCategory[size];
        }
    };
}
