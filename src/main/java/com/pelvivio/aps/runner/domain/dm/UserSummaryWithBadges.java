/*
 * Parcelable holder that pairs a user summary with that user's badge package. A loaded flag
 * separates real data from the empty placeholder that the no-argument constructor builds.
 */
package com.pelvivio.aps.runner.domain.dm;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvivio.runner.dataset.badge.BadgeManager;
import com.pelvivio.runner.dataset.badge.BadgePackage;
import com.ralnoro.consumer.spider.apis.domain.UserSummary;

public class UserSummaryWithBadges implements Parcelable {
	private UserSummary summary;
	private BadgePackage badges;
	private long userId = 0;
	private boolean loaded = false;

	/**
	 * Placeholder values: zero followers and following, type "DEFAULT", userId 0, an empty badge
	 * package, and loaded false.
	 */
	public UserSummaryWithBadges() {
		this.badges = BadgeManager.getInstance().createEmptyPackage();
		this.summary = new UserSummary();
		this.summary.setTotalFollowers(0);
		this.summary.setTotalFollowing(0);
		this.summary.setUserType("DEFAULT");
		this.loaded = false;
	}

	public BadgePackage getBadges() {
		return this.badges;
	}

	public long getUserId() {
		return this.userId;
	}

	public UserSummary getSummary() {
		return summary;
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Only this constructor sets loaded true.
	 */
	public UserSummaryWithBadges(long userId, UserSummary summary, BadgePackage badges) {
		this.summary = summary;
		this.badges = badges;
		this.userId = userId;
		this.loaded = true;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them, so any change to one needs
	 * the same change to the other.
	 */
	protected UserSummaryWithBadges(Parcel in) {
		// The summary travels as a Serializable, so UserSummary must be serializable.
		this.summary = (UserSummary) in.readSerializable();
		this.badges = in.readParcelable(BadgePackage.class.getClassLoader());
		this.userId = in.readLong();
		this.loaded = in.readByte() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeSerializable(summary);
		dest.writeParcelable(badges, flags);
		dest.writeLong(userId);
		// The boolean is sent as a byte (1 or 0), and any nonzero byte reads back as true.
		dest.writeByte((byte) (loaded ? 1 : 0));
	}

	public static final Parcelable.Creator<UserSummaryWithBadges> CREATOR = new Parcelable.Creator<UserSummaryWithBadges>() {
		@Override
		public UserSummaryWithBadges createFromParcel(Parcel source) {
			return new UserSummaryWithBadges(source);
		}

		@Override
		public UserSummaryWithBadges[] newArray(int size) {
			return new UserSummaryWithBadges[size];
		}
	};
}
