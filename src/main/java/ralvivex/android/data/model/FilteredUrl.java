/*
 * Pairs a URL with an allow, block or off filter type, orders URLs by how many dot-separated
 * pieces they have after protocol removal, and offers a linear lookup by exact URL text.
 */
package ralvivex.android.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import ralvivex.android.utils.Utility;

public class FilteredUrl implements Parcelable, Comparable<FilteredUrl> {
    private String url;
    private FilterType filterType;

    public FilteredUrl(String url, FilterType t) {
        this.url = url;
        this.filterType = t;
    }

    protected FilteredUrl(Parcel in) {
        url = in.readString();
        // The type is parcelled by ordinal, not by getValue, so the constant order must be the
        // same on the writing and reading side.
        filterType = FilterType.values()[in.readInt()];
    }

    public static final Creator<FilteredUrl> CREATOR = new Creator<FilteredUrl>() {
        @Override
        public FilteredUrl createFromParcel(Parcel in) {
            return new FilteredUrl(in);
        }

        @Override
        public FilteredUrl[] newArray(int size) {
            return new FilteredUrl[size];
        }
    };

    public FilterType getFilterType() {
        return filterType;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setFilterType(FilterType filterType) {
        this.filterType = filterType;
    }

    /**
     * getValue gives BLOCKED 3, ALLOWED 2, OFF 1, which differs from the ordinals 0, 1, 2.
     */
    public enum FilterType{
        BLOCKED(3),
        ALLOWED(2),
        OFF(1);
        private final int filter;
        FilterType(int c) {
            filter = c;
        }

        public int getValue() {
            return filter;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeInt(filterType.ordinal());
    }

    @Override
    public int compareTo(FilteredUrl other) {
        // Splits the result of Utility.removeUrlProtocol on literal dots and compares the piece
        // counts: 3 pieces sorts after 2, and equal counts give 0, so ties are not broken by text.
        return Integer.valueOf(Utility.removeUrlProtocol(url).split("\\.").length).compareTo(Utility.removeUrlProtocol(other.url).split("\\.").length);
    }

    /**
     * Matches exact strings only, with no protocol or case normalisation; an empty list returns
     * false.
     */
    public static boolean listContainsUrl(List<FilteredUrl> list, String key) {
        for (FilteredUrl domain : list) {
            String domainUrl = domain.getUrl();

            if (domainUrl.equals(key)) {
                return true;
            }
        }

        return false;
    }
}
