/*
 * Carries a post's image URL and link target URL, copied from the spider API domain object and
 * passed through Parcels as two strings in a fixed order.
 */
package com.pelvivio.aps.runner.model.data.feed;

import android.os.Parcel;
import android.os.Parcelable;

public class PostImageAndLink implements Parcelable {

    private String imageUrl;
    private String targetUrl;

    public PostImageAndLink(com.ralnoro.consumer.spider.apis.domain.PostImageAndLink spiderPostImageAndLink) {
        // A null source leaves both URLs null, and writeString and readString carry those through
        // a Parcel as null.
        if (spiderPostImageAndLink == null) {
            return;
        }
        imageUrl = spiderPostImageAndLink.getImageUrl();
        targetUrl = spiderPostImageAndLink.getTargetUrl();
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads the strings in this order, image then target, so swapping
        // either side swaps the two URLs.
        dest.writeString(this.imageUrl);
        dest.writeString(this.targetUrl);
    }

    protected PostImageAndLink(Parcel in) {
        this.imageUrl = in.readString();
        this.targetUrl = in.readString();
    }

    public static final Parcelable.Creator<PostImageAndLink> CREATOR = new Parcelable.Creator<PostImageAndLink>() {
        @Override
        public PostImageAndLink createFromParcel(Parcel source) {
            return new PostImageAndLink(source);
        }

        @Override
        public PostImageAndLink[] newArray(int size) {
            return new PostImageAndLink[size];
        }
    };
}
