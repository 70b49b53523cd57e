/*
 * Pairs an Event with a favorite flag and moves both between Android components as a Parcelable,
 * or through Java serialization. The public constructor leaves the flag false. The protected
 * Parcel constructor, reached through CREATOR, restores both fields.
 */
package com.pelvivio.runner.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvivio.as3client.domain.Event;

import java.io.Serializable;

/**
 * POJO for when event and favorite status are combined.
 */
public class EventDetails implements Serializable, Parcelable {

	private boolean isFavorite;
	private Event event;


	/* *************************************************************************************************
											Constructors
	 **************************************************************************************************/
	public EventDetails(Event event) {
		this.event = event;
	}

	/* **************************************************************************************************
											POJO Methods
    **************************************************************************************************/

	public Event getEvent() {
		return event;
	}

	public boolean isFavorite() {
		return isFavorite;
	}

	public void setEvent(Event event) {
		this.event = event;
	}

	public void setFavorite(boolean favorite) {
		isFavorite = favorite;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The event goes first and the flag second, matching the read order in the Parcel
		// constructor; the flag travels as one byte, 1 or 0.
		dest.writeParcelable(this.event, flags);
		dest.writeByte(isFavorite ? (byte) 1 : (byte) 0);
	}

	protected EventDetails(Parcel in) {
		this.event = in.readParcelable(Event.class.getClassLoader());
		// Any nonzero byte reads as true.
		this.isFavorite = in.readByte() != 0;
	}

	public static final Parcelable.Creator<EventDetails> CREATOR = new Parcelable.Creator<EventDetails>() {
		@Override
		public EventDetails createFromParcel(Parcel source) {
			return new EventDetails(source);
		}

		@Override
		public EventDetails[] newArray(int size) {
			return new EventDetails[size];
		}
	};
}
