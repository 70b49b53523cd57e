/*
 * Holds serializable content for a search screen: placeholder and guidance texts, two update dates
 * and a content version. equals and hashCode both use all four fields, compare null fields as
 * equal, and require the exact same class. The nested SearchContent follows the same value pattern
 * for its two strings.
 */
package com.pelvivio.aps.runner.model.data;

import java.io.Serializable;
import java.util.Date;

public class AppStaticContent implements Serializable
{
    /**
     * New instances start at this version; setVersion can replace it, and equals counts the
     * version.
     */
    public static final int CONTENT_VERSION = 1;

    private SearchContent mSearchContent;

    private Date mUpdatedDate;

    private Date mLocalUpdateDate;

    private int mVersion = CONTENT_VERSION;

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Uses a getClass check rather than instanceof, so an instance of a subclass never equals
        // an instance of this class.
        if (o == null || AppStaticContent.class != o.getClass()) return false;

        AppStaticContent content = (AppStaticContent) o;

        // The int version is compared first; the null-aware object comparisons follow.
        if (mVersion != content.mVersion) return false;
        if (mSearchContent != null ? !mSearchContent.equals(content.mSearchContent) : content.mSearchContent != null)
            return false;
        if (mUpdatedDate != null ? !mUpdatedDate.equals(content.mUpdatedDate) : content.mUpdatedDate != null)
            return false;
        // Two null local update dates count as equal.
        return mLocalUpdateDate != null ? mLocalUpdateDate.equals(content.mLocalUpdateDate) : content.mLocalUpdateDate == null;
    }

    public Date getLocalUpdateDate()
    {
        return mLocalUpdateDate;
    }

    public SearchContent getSearchContent()
    {
        return mSearchContent;
    }

    public Date getUpdatedDate()
    {
        return mUpdatedDate;
    }

    public int getVersion()
    {
        return mVersion;
    }

    @Override
    public int hashCode()
    {
        // Uses the same fields as equals, so equal objects hash alike. A null field adds 0. For
        // example, with all three objects null and version 1, the hash is ((0*31+0)*31+0)*31+1 =
        // 1.
        int result = mSearchContent != null ? mSearchContent.hashCode() : 0;
        result = 31 * result + (mUpdatedDate != null ? mUpdatedDate.hashCode() : 0);
        result = 31 * result + (mLocalUpdateDate != null ? mLocalUpdateDate.hashCode() : 0);
        result = 31 * result + mVersion;
        return result;
    }

    public void setLocalUpdateDate(Date mLocalUpdateDate)
    {
        this.mLocalUpdateDate = mLocalUpdateDate;
    }

    public void setSearchContent(SearchContent mSearchContent)
    {
        this.mSearchContent = mSearchContent;
    }

    public void setUpdatedDate(Date mUpdatedDate)
    {
        this.mUpdatedDate = mUpdatedDate;
    }

    public void setVersion(int mVersion)
    {
        this.mVersion = mVersion;
    }

    @Override
    public String toString()
    {
        // The nested content is printed through its own toString, or as "null".
        return "AppStaticContent{" +
                "mSearchContent=" + mSearchContent +
                ", mUpdatedDate=" + mUpdatedDate +
                ", mLocalUpdateDate=" + mLocalUpdateDate +
                ", mVersion=" + mVersion +
                '}';
    }

    /**
     * Value type for the two search texts; it is serializable so it can travel inside the outer
     * object.
     */
    public static class SearchContent implements Serializable
    {
        private String placeholderMsg;

        private String guidanceMsg;

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            // An exact class match is required here too, so subclass instances are never equal.
            if (o == null || SearchContent.class != o.getClass()) return false;

            SearchContent that = (SearchContent) o;

            if (placeholderMsg != null ? !placeholderMsg.equals(that.placeholderMsg) : that.placeholderMsg != null)
                return false;
            // Two null guidance messages count as equal.
            return guidanceMsg != null ? guidanceMsg.equals(that.guidanceMsg) : that.guidanceMsg == null;
        }

        public String getGuidanceMsg()
        {
            return guidanceMsg;
        }

        public String getPlaceholderMsg()
        {
            return placeholderMsg;
        }

        @Override
        public int hashCode()
        {
            // With both messages null the hash is 0; with only placeholderMsg set, it is 31 times
            // that string's hash.
            int result = placeholderMsg != null ? placeholderMsg.hashCode() : 0;
            result = 31 * result + (guidanceMsg != null ? guidanceMsg.hashCode() : 0);
            return result;
        }

        public void setGuidanceMsg(String guidanceMsg)
        {
            this.guidanceMsg = guidanceMsg;
        }

        public void setPlaceholderMsg(String placeholderMsg)
        {
            this.placeholderMsg = placeholderMsg;
        }

        @Override
        public String toString()
        {
            // The messages are quoted so empty strings stay visible; a null prints as 'null'.
            return "SearchContent{" +
                    "placeholderMsg='" + placeholderMsg + '\'' +
                    ", guidanceMsg='" + guidanceMsg + '\'' +
                    '}';
        }
    }

}
