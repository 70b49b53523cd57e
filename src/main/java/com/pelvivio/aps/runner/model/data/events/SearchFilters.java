/*
 * Holds the user's event search criteria (location, distance radius, date window in days, whether
 * virtual events count, and sort order) and derives query values from them. An empty location or
 * the Everywhere label means searching everywhere: the country falls back to US and the distance
 * to everywhereDistance. The date window becomes a yyyy-MM-dd range text that is open-ended past
 * 90 days. Instances travel between components as a Parcelable, with the fields written and read
 * in one fixed order.
 */
package com.pelvivio.aps.runner.model.data.events;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SearchFilters implements Parcelable {
    public static int everywhereDistance = 3000;
    public static int unlimitedDistance = Integer.MAX_VALUE;
    public static String defaultLocation = "";
    public static String everywhereLabel = "Everywhere";
    public static int defaultDistanceRadius = 100;
    /**
     * Integer.MAX_VALUE here means no date limit. It also closes dateWithinOptions and is above
     * 90, so isAnyDate is true by default.
     */
    public static int defaultDateWithin = Integer.MAX_VALUE;
    public static boolean defaultIncludeVirtual = false;
    /**
     * everywhereDistance is read when this array is initialised, so later changes to that static
     * field do not alter the array entry.
     */
    public static final int[] distanceOptions = {15, 25, 50, 100, everywhereDistance};
    public static final int[] dateWithinOptions = {7, 14, 30, 90, defaultDateWithin};
    public static SortBy defaultSortBy = SortBy.RELEVANCE;
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public enum SortBy {
        RELEVANCE("relevance"),
        DISTANCE("distance"),
        /**
         * The query value here is date_asc, not the constant's name, so callers need getSortByKey
         * rather than name().
         */
        DATE("date_asc");

        String searchKey;

        SortBy(String key){
            this.searchKey = key;
        }
        String getSearchKey(){
            return searchKey;
        }
    }

    private String location = defaultLocation;
    private int distanceRadius = defaultDistanceRadius;
    private int dateWithinDays = defaultDateWithin;
    private boolean includeVirtual = defaultIncludeVirtual;
    private SortBy sortBy = defaultSortBy;

    public void setLocation(String location) {
        this.location = location;
    }

    public void setDistanceRadius(int distanceRadius) {
        this.distanceRadius = distanceRadius;
    }

    public int getDistanceRadius() {
        return distanceRadius;
    }

    public String getLocation() {
        return location;
    }

    /**
     * Returns the location itself whenever one is set. For example, a location of Everywhere gives
     * US, and a location of Canada gives Canada.
     */
    public String getCountry() {
        if (TextUtils.isEmpty(location) || everywhereLabel.equals(location)) {
            return "US";
        }
        return location;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SearchFilters)) {
            return false;
        }

        SearchFilters that = (SearchFilters) o;

        if (distanceRadius != that.distanceRadius) {
            return false;
        }
        if (dateWithinDays != that.dateWithinDays) {
            return false;
        }
        if (includeVirtual != that.includeVirtual) {
            return false;
        }
        if (location != null ? !location.equals(that.location) : that.location != null) {
            return false;
        }
        if (sortBy != that.sortBy) {
            return false;
        }

        return true;
    }

    /**
     * With the location empty or set to Everywhere, the stored radius is ignored: radius 25 with
     * location Everywhere gives 3000. With any other location, the radius (for example 25) is
     * returned as is.
     */
    public int getEffectiveDistance() {
        if (TextUtils.isEmpty(location) || everywhereLabel.equals(location)) {
            return everywhereDistance;
        }
        return distanceRadius;
    }

    public SortBy getSortBy() {
        return sortBy;
    }


    @Override
    public int hashCode() {
        int result = location != null ? location.hashCode() : 0;
        result = 31 * result + distanceRadius;
        result = 31 * result + dateWithinDays;
        result = 31 * result + (includeVirtual ? 1 : 0);
        result = 31 * result + (sortBy != null ? sortBy.hashCode() : 0);
        return result;
    }

    public String getSortByKey() {
        // Requires sortBy to be non-null. A parcel carrying the -1 ordinal restores it as null.
        return sortBy.getSearchKey();
    }

    // Any window beyond 90 days means no end date
    public boolean isAnyDate() {
        return dateWithinDays > 90;
    }

    public boolean isIncludeVirtual() {
        return includeVirtual;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SearchFilters> CREATOR = new Creator<SearchFilters>() {
        @Override
        public SearchFilters createFromParcel(Parcel in) {
            return new SearchFilters(in);
        }

        @Override
        public SearchFilters[] newArray(int size) {
            return new SearchFilters[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.location);
        dest.writeInt(this.distanceRadius);
        dest.writeInt(this.dateWithinDays);
        dest.writeByte(this.includeVirtual ? (byte) 1 : (byte) 0);
        // -1 marks a null sortBy, and any other value is an ordinal, so the sender and the
        // receiver need the same enum order.
        dest.writeInt(this.sortBy == null ? -1 : this.sortBy.ordinal());
    }

    public void setDateWithinDays(int dateWithinDays) {
        this.dateWithinDays = dateWithinDays;
    }

    public int getDateWithinDays() {
        return dateWithinDays;
    }

    public void setIncludeVirtual(boolean includeVirtual) {
        this.includeVirtual = includeVirtual;
    }

    public void setSortBy(SortBy sortBy) {
        this.sortBy = sortBy;
    }

    public String getDateRangeText() {
        Date now = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        Date endDate = null;
        if (!isAnyDate()) {
            // Calendar.add rolls over month and year ends, so a 30-day window starting late in a
            // month ends in the next month.
            calendar.add(Calendar.DAY_OF_MONTH, dateWithinDays);
            endDate = calendar.getTime();
        }
        // Produces start..end, or start.. with nothing after the dots when the window is
        // unlimited.
        return String.format("%s..%s", dateFormat.format(now), (endDate != null) ? dateFormat.format(endDate) : "");
    }

    public SearchFilters() {
    }

    /**
     * Reads the five values in the order writeToParcel writes them: a string, two ints, a byte for
     * the flag, then the ordinal.
     */
    protected SearchFilters(Parcel in) {
        this.location = in.readString();
        this.distanceRadius = in.readInt();
        this.dateWithinDays = in.readInt();
        this.includeVirtual = in.readByte() != 0;
        int tmpSortBy = in.readInt();
        this.sortBy = tmpSortBy == -1 ? null : SortBy.values()[tmpSortBy];
    }
}
