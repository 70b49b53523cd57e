/*
 * Holds the analytics on/off switch and the list of pages to log while it is off; PageTracker
 * reads it, and it round-trips through a Parcel in a fixed field order.
 */
package com.pelvivio.mobile.analyser;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class AnalysisConfig implements Parcelable {

	/**
	 * Defaults to true, so a config built with no data logs every page.
	 */
	protected boolean enabled = true;
	protected List<AnalysisConfigPage> pages;

	public AnalysisConfig() {
	}

	public List<AnalysisConfigPage> getPages() {
		return pages;
	}

	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
		dest.writeTypedList(this.pages);
	}

	/**
	 * Must read enabled and then pages, the same order writeToParcel writes them.
	 */
	protected AnalysisConfig(Parcel in) {
		this.enabled = in.readByte() != 0;
		this.pages = in.createTypedArrayList(AnalysisConfigPage.CREATOR);
	}

	public static final Parcelable.Creator<AnalysisConfig> CREATOR = new Parcelable.Creator<AnalysisConfig>() {
		@Override
		public AnalysisConfig createFromParcel(Parcel source) {
			return new AnalysisConfig(source);
		}

		@Override
		public AnalysisConfig[] newArray(int size) {
			return new AnalysisConfig[size];
		}
	};
}
