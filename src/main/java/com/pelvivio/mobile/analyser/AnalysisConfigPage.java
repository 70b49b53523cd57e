/*
 * Names one page that PageTracker still logs when analytics is switched off; it is parcelled as a
 * single string.
 */
package com.pelvivio.mobile.analyser;

import android.os.Parcel;
import android.os.Parcelable;

public class AnalysisConfigPage implements Parcelable {
	protected String pageName;

	public AnalysisConfigPage() {
	}

	public String getPageName() {
		return pageName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.pageName);
	}

	/**
	 * Reads the one string that writeToParcel wrote; a null pageName comes back as null.
	 */
	protected AnalysisConfigPage(Parcel in) {
		this.pageName = in.readString();
	}

	public static final Parcelable.Creator<AnalysisConfigPage> CREATOR = new Parcelable.Creator<AnalysisConfigPage>() {
		@Override
		public AnalysisConfigPage createFromParcel(Parcel source) {
			return new AnalysisConfigPage(source);
		}

		@Override
		public AnalysisConfigPage[] newArray(int size) {
			return new AnalysisConfigPage[size];
		}
	};
}
