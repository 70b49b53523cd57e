/*
 * Event holds one event record that arrives as a JSON object, is read into fields by setDetails,
 * written back to a JSON string by toJson, and passed between Android components through a Parcel
 * via writeToParcel, the Parcel constructor and CREATOR. Almost every value is kept as the raw
 * string it arrived as; the two dates are parsed with EVENT_DATE_FORMAT only when their Date
 * getters run, and the registration status is mapped between hyphenated strings and EventRegStatus
 * in both directions. Sub-events stay as JSON text and are parsed into SubEvent objects on each
 * getSubEventList call. City and state each come in two paired fields, and their getters fall back
 * from one to the other in opposite priority.
 */
package com.pelvivio.as3client.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides setDetails, describeContents and writeToParcel declared higher up in Asset; equals and
 * hashCode are defined here on Event's own fields only.
 */
public class Event extends Asset {

	/**
	 * Java serialization identity for this class; changing it makes instances serialized under the
	 * old value fail to deserialize.
	 */
	private static final long serialVersionUID = 5730223661265681323L;
	
	/**
	 * JSON keys shared by setDetails and toJson, so renaming a constant changes both the key read
	 * and the key written.
	 */
	private static final String CONTACT_PHONE = "contactPhone";
	private static final String CONTACT_EMAIL = "contactEmail";
	private static final String EVENT_DATE = "eventDate";
	private static final String EVENT_CLOSE_DATE = "eventCloseDate";
	private static final String EVENT_NAME = "eventName";
	private static final String ASSET_ID = "assetId";
	private static final String EVENT_ID = "eventId";
	private static final String EVENT_DESCRIPTION= "eventDescription";
	private static final String EVENT_DETAILS = "eventDetails";

	private static final String ASSET_TYPE_ID = "assetTypeId";
	private static final String STATE = "state";
	/**
	 * REG_STATUS and EVENT_REG_STATUS both feed eventRegStatus; setDetails reads EVENT_REG_STATUS
	 * later, so it wins when both are present, and toJson writes both with the same value.
	 */
	private static final String REG_STATUS= "regStatus";
	private static final String LONGITUDE = "longitude";

	private static final String LATITUDE = "latitude";
	private static final String CITY = "city";
	private static final String EVENT_URL = "eventURL";
	private static final String EVENT_REGISTRATION_URL = "eventRegistrationURL";
	private static final String EVENT_INFO= "eventInfo";
	
	private static final String EVENT_LOCATION_NAME = "eventLocationName";
	private static final String EVENT_STATE = "eventState";
	private static final String EVENT_ADDRESS = "eventAddress";
	private static final String EVENT_IMAGE_URL = "eventImageURL";
	private static final String EVENT_CITY = "eventCity";
	private static final String EVENT_SUB_EVENTS = "eventSubEvents";
	private static final String EVENT_REG_STATUS = "eventRegStatus";
	private static final String EVENT_NEXT_PRICE_CHANGE = "eventNextPriceChange";
	private static final String META_INTEREST_NAMES = "metaInterestNames";
	private static final String ASSET_TOPICS = "assetTopics";
    private static final String ASSET_IMAGES = "assetImages";

    private static final String ORGANIZATION_NAME = "organizationName";
    /**
     * The JSON key differs from the field name organizationUrl; reading and writing both use this
     * key.
     */
    private static final String ORGANIZATION_URL = "homePageUrlAdr";

    private static final String LOG_TAG = Event.class.getSimpleName();
	
	/**
	 * Shared month/day/four-digit-year pattern used by getEventDate and getEventCloseDate to turn
	 * the stored strings into Date values.
	 */
	public static final SimpleDateFormat EVENT_DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy");
	
	/**
	 * Ordinals are written into parcels, so reordering or inserting constants changes what
	 * previously parceled values decode to; REG_NONE is the default and the result for any
	 * unrecognised status string.
	 */
	public enum EventRegStatus{
		REG_NONE,
		REG_CLOSED,
		REG_OPEN,
		REG_UNAVAILABLE,
		REG_NOT_OPEN,
		REG_FAILURE
	}
	/**
	 * Inner (non-static) class, so each instance needs an enclosing Event; getSubEventList creates
	 * them from the elements of the eventSubEvents array.
	 */
	public class SubEvent
	{
		private String name;
		private String price;
		private ArrayList<PriceChange> priceChanges;
		
		/**
		 * A null object leaves name, price and priceChanges all null; each key is read only when
		 * present, so absent keys also stay null.
		 */
		public SubEvent(JSONObject jsonObject) throws JSONException {
			if (jsonObject == null) 
				return;
			if (jsonObject.has("name") )
				this.name = jsonObject.getString("name");
			if (jsonObject.has("price") )
				this.price = jsonObject.getString("price");
			
			// priceChanges stays null unless the key exists; getJSONArray throws JSONException if
			// the value is not an array, and that aborts the whole getSubEventList parse.
			if (jsonObject.has("priceChanges") )
			{
				JSONArray priceChs = jsonObject.getJSONArray("priceChanges");
				if (priceChs != null)
				{
					priceChanges = new ArrayList<PriceChange>();
					for ( int i = 0; i < priceChs.length(); i++ )
						priceChanges.add(new PriceChange(priceChs.getJSONObject(i)));
				}
			}
		}
		/**
		 * Wraps the raw price text in a dollar sign and a fixed cents suffix, so a price of "25"
		 * becomes "$25.00".
		 */
		public String getFormattedPrice()
		{
			return String.format("$%s.00", price);
		}

		@Override
		public String toString() {
			// Name and formatted price separated by three spaces, e.g. name "5K" and price "25"
			// give "5K   $25.00".
			return name + "   " + getFormattedPrice();
		}
	}
	public class PriceChange
	{
		public PriceChange(JSONObject jsonObject) throws JSONException {
			if (jsonObject == null) 
				return;
			if (jsonObject.has("daysUntilNextPriceChange") )
				jsonObject.getString("daysUntilNextPriceChange");
		}
	}
	
	/**
	 * Reparses eventSubEvents on every call and returns a new list each time; a null or empty
	 * string gives an empty list, and on a JSONException the error is logged and the sub-events
	 * already built before the failing element are returned.
	 */
	public List<SubEvent> getSubEventList()
	{
		ArrayList<SubEvent> retList = new ArrayList<SubEvent>();
		try{
			if (eventSubEvents != null && eventSubEvents.length() > 0)
			{
				// Throws JSONException when the stored text is not a JSON array, which lands in
				// the catch below with an empty result.
				JSONArray jsArr = new JSONArray(eventSubEvents);
				int length = jsArr.length();
				for (int i = 0 ; i < length; i++ )
				{
					SubEvent subEvent = new SubEvent(jsArr.getJSONObject(i));
					retList.add(subEvent);
				}
			}
		}catch(JSONException e){
			Log.e(LOG_TAG, "Cannot parse eventSubEvents", e);
		}
		return retList;
	}
	
	/**
	 * Kept as the raw server string; getEventDate parses it on demand and getEventDateString
	 * returns it unchanged.
	 */
	private String eventDate = null;
    private String eventCloseDate = null;
	/**
	 * Stays REG_NONE unless a regStatus or eventRegStatus key is read; also the value restored
	 * from a parcel when null was written.
	 */
	private EventRegStatus eventRegStatus = EventRegStatus.REG_NONE;
    private String assetId;
    private String eventId;
    private String assetTypeId;
    private String state;
    private String longitude;
    private String eventName;
    private String latitude;
    private String city;
    private String eventURL;
    private String contactPhone;
    private String eventLocationName;
    private String eventState;
    private String eventAddress;
    private String eventImageURL;
    private String contactEmail;
    private String eventNextPriceChange;
    private String eventInfo;
    private String eventRegistrationURL;
    private String eventDescription;
    private String eventDetails;
    private String eventCity;
    /**
     * setDetails reads this with getString, so an array value is kept as its JSON text and turned
     * back into objects only by getSubEventList.
     */
    private String eventSubEvents;
    /**
     * The three lists stay null until setDetails sees a non-empty array or a parcel supplies them.
     */
    private List<String> metaInterestNames;
    private List<Topic> assetTopics;
    private List<String> assetImages;

    private String organizationName;
    private String organizationUrl;

    /**
     * All fields stay null and the status is REG_NONE until setters or setDetails fill them.
     */
    public Event() {
	}
	/**
	 * Delegates to setDetails, so a null object produces the same blank event as the no-arg
	 * constructor and a malformed array value throws from here.
	 */
	public Event(JSONObject json) throws JSONException {
		this.setDetails(json);
	}
	
	/**
	 * Minimal event identified only by assetId; every other field stays null.
	 */
	public Event(String assetId) {
		super();
		this.assetId = assetId;
	}
	public Event(String assetId, String eventName) {
		super();
		this.assetId = assetId;
		this.eventName = eventName;
	}
	
	public String getContactEmail() {
		return contactEmail;
	}
	public void setContactEmail(String contactEmail) {
		this.contactEmail = contactEmail;
	}
	public String getEventNextPriceChange() {
		return eventNextPriceChange;
	}
	public void setEventNextPriceChange(String eventNextPriceChange) {
		this.eventNextPriceChange = eventNextPriceChange;
	}
	public String getEventCloseDateByString() {
		return eventCloseDate;
	}
	/**
	 * Returns null both when no close date is stored (info log) and when the string does not parse
	 * (error log); callers cannot tell the two apart from the result.
	 */
	public Date getEventCloseDate() {
		String eventCloseDateString = eventCloseDate;
		if (eventCloseDateString == null){
			Log.i(LOG_TAG, "Event Close Date is NULL");
			return null;
		}
		try {
			return EVENT_DATE_FORMAT.parse(eventCloseDateString);
		} catch (ParseException e) {
			Log.e(LOG_TAG, "cannot parse the eventCloseDate string(" + eventCloseDate + ")", e);
			return null;
		}
	}
	public void setEventCloseDate(String eventCloseDate) {
		this.eventCloseDate = eventCloseDate;
	}
	public String getEventRegistrationURL() {
		return eventRegistrationURL;
	}
	public void setEventRegistrationURL(String eventRegistrationURL) {
		this.eventRegistrationURL = eventRegistrationURL;
	}
	public String getEventInfo() {
		return eventInfo;
	}
	public void setEventInfo(String eventInfo) {
		this.eventInfo = eventInfo;
	}
	public String getAssetTypeId() {
		return assetTypeId;
	}
	public void setAssetTypeId(String assetTypeId) {
		this.assetTypeId = assetTypeId;
	}
	/**
	 * Prefers state and falls back to eventState when state is null or empty; getEventState uses
	 * the reverse priority, so with state "A" and eventState "B" this returns "A" while
	 * getEventState returns "B".
	 */
	public String getState() {
		String iState = eventState;
		if (TextUtils.isEmpty(state) == false){
			iState = state;
		}
		return iState;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getLongitude() {
		return longitude;
	}
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	public String getLatitude() {
		return latitude;
	}
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	/**
	 * Prefers city and falls back to eventCity when city is null or empty; getEventCity checks
	 * them in the opposite order.
	 */
	public String getCity() {
		String iCity = city;
		if (TextUtils.isEmpty(iCity)){
			iCity = this.eventCity;
		}
		return iCity;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getEventId() {
		return eventId;
	}
	public void setEventId(String eventId) {
		this.eventId = eventId;
	}
	public String getAssetId() {
		return assetId;
	}
	public void setAssetId(String assetId) {
		this.assetId = assetId;
	}
	public List<String> getMetaInterestNames() {
		return metaInterestNames;
	}
	public void setMetaInterestNames(List<String> metaInterestNames) {
		this.metaInterestNames = metaInterestNames;
	}
	public List<Topic> getAssetTopics() {
		return assetTopics;
	}
	public void setAssetTopics(List<Topic> assetTopics) {
		this.assetTopics = assetTopics;
	}
	public String getEventLocationName() {
		return eventLocationName;
	}

    /**
     * Reads eventCity and eventState directly rather than through their getters, so the city and
     * state fallbacks do not apply; eventCity "Austin" and eventState "TX" give "Austin, TX".
     */
    public String getLocationNameForShowing(){
        return this.eventCity + ", " + this.eventState;
    }

	public void setEventLocationName(String eventLocationName) {
		this.eventLocationName = eventLocationName;
	}
	public String getEventName() {
		return eventName;
	}
	public void setEventName(String eventName) {
		this.eventName = eventName;
	}
	/**
	 * Prefers eventState and falls back to state when eventState is null or empty.
	 */
	public String getEventState() {
		String iEventState = eventState;
		if (TextUtils.isEmpty(iEventState)){
			iEventState = this.state;
		}
		return iEventState;
	}

	public void setEventState(String eventState) {		
		this.eventState = eventState;
	}
	public String getEventAddress() {
		return eventAddress;
	}
	public void setEventAddress(String eventAddress) {
		this.eventAddress = eventAddress;
	}
	public String getEventImageURL() {
		return eventImageURL;
	}
	public void setEventImageURL(String eventImageURL) {
		this.eventImageURL = eventImageURL;
	}
	public String getEventURL() {
		return eventURL;
	}
	public void setEventURL(String eventURL) {
		this.eventURL = eventURL;
	}
	
	public String getEventDateString() {
		return eventDate;
	}
	/**
	 * Same outcome as getEventCloseDate: a null string returns null with an info log, and a string
	 * that does not match EVENT_DATE_FORMAT, including an empty one, returns null with an error
	 * log.
	 */
	public Date getEventDate() {
		String eventDateString = eventDate;
		if (eventDateString == null){
			Log.i(LOG_TAG, "Event Date is NULL");
			return null;
		}
		String toInterpret = eventDateString;
		Date tmp = null;
		try {
			tmp = EVENT_DATE_FORMAT.parse(toInterpret);
			return tmp;
		} catch (ParseException e) {
			Log.e(LOG_TAG, "cannot parse the eventDate string(" + eventDate + ")", e);
			return null;
		}
		
	}

	public void setEventDate(String eventDate) {
		this.eventDate = eventDate;
	}
	public String getContactPhone() {
		return contactPhone;
	}
	public void setContactPhone(String contactPhone) {
		this.contactPhone = contactPhone;
	}
	
	public String getEventDescription() {
		return eventDescription;
	}
	public void setEventDescription(String eventDescription) {
		this.eventDescription = eventDescription;
	}

    public String getEventDetails() {
        return eventDetails;
    }
    public void setEventDetails(String eventDetails){
        this.eventDetails = eventDetails;
    }

	/**
	 * Prefers eventCity and falls back to city when eventCity is null or empty.
	 */
	public String getEventCity() {
		String iEventCity = eventCity;
		if (TextUtils.isEmpty(iEventCity)){
			iEventCity = this.city;
		}
		return iEventCity;
	}
	public void setEventCity(String eventCity) {
		
		this.eventCity = eventCity;
	}

	public void setEventRegStatus(EventRegStatus eventRegStatus) {
		this.eventRegStatus = eventRegStatus;
	}
	public EventRegStatus getEventRegStatus() {
		
		return eventRegStatus;
	}
	public String getEventSubEvents() {
		return eventSubEvents;
	}
	public void setEventSubEvents(String eventSubEvents) {
		this.eventSubEvents = eventSubEvents;
	}
	
	@Override
	public String toString() {
		return "Event{" +
				"eventDate='" + eventDate + '\'' +
				", assetId='" + assetId + '\'' +
				", eventId='" + eventId + '\'' +
				", assetTypeId='" + assetTypeId + '\'' +
				", state='" + state + '\'' +
				", longitude='" + longitude + '\'' +
				", eventName='" + eventName + '\'' +
				", latitude='" + latitude + '\'' +
				", city='" + city + '\'' +
				", eventURL='" + eventURL + '\'' +
				", contactPhone='" + contactPhone + '\'' +
				", eventLocationName='" + eventLocationName + '\'' +
				", eventState='" + eventState + '\'' +
				", eventAddress='" + eventAddress + '\'' +
				", eventImageURL='" + eventImageURL + '\'' +
				", contactEmail='" + contactEmail + '\'' +
				", eventNextPriceChange='" + eventNextPriceChange + '\'' +
				", eventInfo='" + eventInfo + '\'' +
				", eventCloseDate='" + eventCloseDate + '\'' +
				", eventRegistrationURL='" + eventRegistrationURL + '\'' +
				", eventDescription='" + eventDescription + '\'' +
				", eventDetails='" + eventDetails + '\'' +
				", eventCity='" + eventCity + '\'' +
				", eventSubEvents='" + eventSubEvents + '\'' +
				", metaInterestNames=" + metaInterestNames +
				", assetTopics=" + assetTopics +
				", eventRegStatus=" + eventRegStatus +
				'}';
	}

	/**
	 * Merges rather than replaces: only keys that are present and not JSON null overwrite a field,
	 * so calling this on an existing event keeps every field the object does not mention. A
	 * non-array value under metaInterestNames or assetTopics throws JSONException after the
	 * earlier fields are already assigned, leaving a partial update.
	 */
	@Override
	public void setDetails(JSONObject json) throws JSONException {
		if (json != null)
		{
			if ( json.has(EVENT_DATE) && json.isNull(EVENT_DATE) == false)
				eventDate = json.getString(EVENT_DATE);
			
			if ( json.has(ASSET_ID) && json.isNull(ASSET_ID) == false )
				assetId = json.getString(ASSET_ID);
			
			if ( json.has(EVENT_ID) && json.isNull(EVENT_ID) == false)
				eventId = json.getString(EVENT_ID); 
			
			if ( json.has(ASSET_TYPE_ID) && json.isNull(ASSET_TYPE_ID) == false)
				assetTypeId = json.getString(ASSET_TYPE_ID);
			
			if ( json.has(STATE) && json.isNull(STATE) == false )
				state = json.getString(STATE);
			
			// An unrecognised status string maps to REG_NONE, which overwrites any status set
			// earlier.
			if ( json.has(REG_STATUS) && json.isNull(REG_STATUS) == false  )
				eventRegStatus = this.convertStringToRegStatus(json.getString(REG_STATUS));
			
			if ( json.has(LONGITUDE) && json.isNull(LONGITUDE) == false )
				longitude = json.getString(LONGITUDE);
			
			if ( json.has(EVENT_NAME) && json.isNull(EVENT_NAME) == false )
			{
				eventName = json.getString(EVENT_NAME);
				// Names may carry HTML entities or tags; they are turned into plain text, so "Run
				// &amp; Ride" becomes "Run & Ride". toJson writes the plain form back, so a round
				// trip does not restore the markup.
				if (TextUtils.isEmpty(eventName) == false)
					eventName = Html.fromHtml(eventName).toString();
			}
			
			if ( json.has(LATITUDE) && json.isNull(LATITUDE) == false)
				latitude = json.getString(LATITUDE);
			if ( json.has(CITY) && json.isNull(CITY) == false )
				city = json.getString(CITY);
			if ( json.has(EVENT_URL) && json.isNull(EVENT_URL) == false )
				eventURL = json.getString(EVENT_URL);
			if ( json.has(EVENT_REG_STATUS) && json.isNull(EVENT_REG_STATUS) == false)
				eventRegStatus = this.convertStringToRegStatus(json.getString(EVENT_REG_STATUS));
			if ( json.has(CONTACT_PHONE) && json.isNull(CONTACT_PHONE) == false)
				contactPhone = json.getString(CONTACT_PHONE); 
			if ( json.has(EVENT_LOCATION_NAME) && json.isNull(EVENT_LOCATION_NAME) == false)
				eventLocationName = json.getString(EVENT_LOCATION_NAME);
			if ( json.has(EVENT_STATE) && json.isNull(EVENT_STATE) == false)
				eventState = json.getString(EVENT_STATE);
			if (json.has(EVENT_ADDRESS) && json.isNull(EVENT_ADDRESS) == false )
				eventAddress = json.getString(EVENT_ADDRESS);
			if(json.has(EVENT_IMAGE_URL) && json.isNull(EVENT_IMAGE_URL) == false)
				eventImageURL = json.getString(EVENT_IMAGE_URL);
			if ( json.has(CONTACT_EMAIL) && json.isNull(CONTACT_EMAIL) == false )
				contactEmail = json.getString(CONTACT_EMAIL);
			if ( json.has(EVENT_NEXT_PRICE_CHANGE) && json.isNull(EVENT_NEXT_PRICE_CHANGE) == false )
				eventNextPriceChange = json.getString(EVENT_NEXT_PRICE_CHANGE);
			if ( json.has(EVENT_INFO) && json.isNull(EVENT_INFO) == false )
				eventInfo = json.getString(EVENT_INFO);
			if ( json.has(EVENT_CLOSE_DATE) && json.isNull(EVENT_CLOSE_DATE) == false )
				eventCloseDate = json.getString(EVENT_CLOSE_DATE);
			if ( json.has(EVENT_REGISTRATION_URL) && json.isNull(EVENT_REGISTRATION_URL) == false )
				eventRegistrationURL = json.getString(EVENT_REGISTRATION_URL);
			if ( json.has(EVENT_DESCRIPTION) && json.isNull(EVENT_DESCRIPTION) == false)
				eventDescription = json.getString(EVENT_DESCRIPTION);
			if ( json.has(EVENT_DETAILS) && json.isNull(EVENT_DETAILS) == false)
				eventDetails = json.getString(EVENT_DETAILS);
			if ( json.has(EVENT_CITY) && json.isNull(EVENT_CITY) == false)
				eventCity = json.getString(EVENT_CITY);
			if ( json.has(EVENT_SUB_EVENTS) && json.isNull(EVENT_SUB_EVENTS) == false)
				eventSubEvents = json.getString(EVENT_SUB_EVENTS);
			// An empty array leaves metaInterestNames as it was (null on a fresh event); a
			// non-empty one replaces the whole list.
			if ( json.has(META_INTEREST_NAMES) && json.isNull(META_INTEREST_NAMES) == false)
			{
				JSONArray arr = json.getJSONArray(META_INTEREST_NAMES);
				if(arr != null)
				{
					if (arr.length() > 0)
					{
						metaInterestNames = new ArrayList<String>();
						for (int i = 0; i < arr.length(); i++)
							metaInterestNames.add(arr.getString(i));
					}
				}
			}
			// Each element must be a JSON object; getJSONObject throws otherwise and stops the
			// rest of setDetails.
			if ( json.has(ASSET_TOPICS) && json.isNull(ASSET_TOPICS) == false)
			{
				JSONArray arr = json.getJSONArray(ASSET_TOPICS);
				if(arr != null)
				{
					if (arr.length() > 0)
					{
						assetTopics = new ArrayList<Topic>();
						for (int i = 0; i < arr.length(); i++)
							assetTopics.add(new Topic(arr.getJSONObject(i)));
					}
				}
			}

            // The extra instanceof check means a non-array value under assetImages is skipped
            // quietly instead of throwing as the other two array keys do.
            if ( json.has(ASSET_IMAGES) && json.isNull(ASSET_IMAGES) == false && json.get(ASSET_IMAGES) instanceof JSONArray)
            {
                JSONArray arr = json.getJSONArray(ASSET_IMAGES);
                if(arr != null)
                {
                    if (arr.length() > 0)
                    {
                        assetImages = new ArrayList<String>();
                        for (int i = 0; i < arr.length(); i++)
                            assetImages.add(arr.getString(i));
                    }
                }
            }

            if ( json.has(ORGANIZATION_NAME) && json.isNull(ORGANIZATION_NAME) == false)
            {
                organizationName = json.getString(ORGANIZATION_NAME);
            }

            if ( json.has(ORGANIZATION_URL) && json.isNull(ORGANIZATION_URL) == false)
            {
                organizationUrl = json.getString(ORGANIZATION_URL);
            }

		}
	}

	/**
	 * Writes only non-null fields, using the same keys setDetails reads, so the output can be fed
	 * back into setDetails; on a JSONException the error is logged and whatever was written so far
	 * is returned.
	 */
	public String toJson() {
		JSONObject json = new JSONObject();
		try {
			if ( eventDate != null )
				json.put(EVENT_DATE, eventDate);
			if ( assetId != null )
				json.put(ASSET_ID, assetId);
			if ( eventId != null)
				json.put(EVENT_ID, eventId);
			if ( assetTypeId != null)
				json.put(ASSET_TYPE_ID, assetTypeId);
			if ( state != null )
				json.put(STATE, state);
			
			// For REG_NONE and REG_FAILURE the converted value is null, and org.json's put with a
			// null value removes the key, so neither status key appears and reading the JSON back
			// leaves REG_NONE.
			if ( eventRegStatus != null )
			{
				json.put(REG_STATUS, this.convertRegStatusToString(eventRegStatus));
				json.put(EVENT_REG_STATUS, this.convertRegStatusToString(eventRegStatus));
			}
			if ( longitude != null )
				json.put(LONGITUDE, longitude);
			
			if ( eventName != null )
				json.put(EVENT_NAME, eventName);
			
			if ( latitude != null)
				json.put(LATITUDE, latitude);
			
			if ( city != null )
				json.put(CITY, city);
			
			if ( eventURL != null )
				json.put(EVENT_URL, eventURL);
			
			if ( contactPhone != null)
				json.put(CONTACT_PHONE, contactPhone); 
			
			if ( eventLocationName != null)
				json.put(EVENT_LOCATION_NAME, eventLocationName);
	
			if ( eventState != null)
				json.put(EVENT_STATE, eventState);
	
			if ( eventAddress != null )
				json.put(EVENT_ADDRESS, eventAddress);
	
			if(eventImageURL != null)
				json.put(EVENT_IMAGE_URL, eventImageURL);
			
			if ( contactEmail != null)
				json.put(CONTACT_EMAIL, contactEmail);
			
			if (eventNextPriceChange != null)
				json.put(EVENT_NEXT_PRICE_CHANGE, eventNextPriceChange);
	
			if (eventInfo != null)
				json.put(EVENT_INFO, eventInfo);
	
			if (eventCloseDate != null)
				json.put(EVENT_CLOSE_DATE, eventCloseDate);
	
			if (eventRegistrationURL != null)
				json.put(EVENT_REGISTRATION_URL, eventRegistrationURL);
	
			if (eventDescription != null)
				json.put(EVENT_DESCRIPTION, eventDescription);

            if (eventDetails != null)
                json.put(EVENT_DETAILS, eventDetails);
	
			if (eventCity != null)
				json.put(EVENT_CITY, eventCity);
	
			if (eventSubEvents != null)
				json.put(EVENT_SUB_EVENTS, eventSubEvents);
	
			// An empty list is written as [], but setDetails ignores empty arrays, so after a
			// round trip an empty metaInterestNames comes back null.
			if (metaInterestNames != null)
			{
				JSONArray arr = new JSONArray();
				for (String title : metaInterestNames) {
					arr.put(title);
				} 
				json.put(META_INTEREST_NAMES, arr);
			}
			
			// Each Topic is converted through its own toJsonObject; setDetails rebuilds them with
			// the Topic JSON constructor.
			if (assetTopics != null)
			{
				JSONArray arr = new JSONArray();
				for (Topic topic : assetTopics) {
					arr.put(topic.toJsonObject());
				} 
				json.put(ASSET_TOPICS, arr);
			}

            if (assetImages != null)
            {
                JSONArray arr = new JSONArray();
                for (String image : assetImages) {
                    arr.put(image);
                }
                json.put(ASSET_IMAGES, arr);
            }

            if ( organizationName != null )
                json.put(ORGANIZATION_NAME, organizationName);

            if ( organizationUrl != null )
                json.put(ORGANIZATION_URL, organizationUrl);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Convert to json error.", e);
		}
		
		return json.toString();
	}
	
	/**
	 * Inverse of convertStringToRegStatus for the four mapped states; REG_NONE and REG_FAILURE
	 * have no string form and return null.
	 */
	private String convertRegStatusToString(EventRegStatus iStatus)
	{
		if (iStatus == EventRegStatus.REG_OPEN)
			return "reg-open";
		else if (iStatus == EventRegStatus.REG_CLOSED)
			return "reg-closed";
		else if (iStatus == EventRegStatus.REG_UNAVAILABLE)
			return "reg-unavailable";
		else if (iStatus == EventRegStatus.REG_NOT_OPEN)
			return "reg-not-open";
		return null;
	}


    /**
     * Compares raw fields, not the fallback getters, so an event with only city set to "X" is not
     * equal to one with only eventCity set to "X" even though getCity returns "X" for both.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Event)) return false;

        Event event = (Event) o;

        if (assetId != null ? !assetId.equals(event.assetId) : event.assetId != null) return false;
        if (assetTopics != null ? !assetTopics.equals(event.assetTopics) : event.assetTopics != null)
            return false;
        if (assetTypeId != null ? !assetTypeId.equals(event.assetTypeId) : event.assetTypeId != null)
            return false;
        if (city != null ? !city.equals(event.city) : event.city != null) return false;
        if (contactEmail != null ? !contactEmail.equals(event.contactEmail) : event.contactEmail != null)
            return false;
        if (contactPhone != null ? !contactPhone.equals(event.contactPhone) : event.contactPhone != null)
            return false;
        if (eventAddress != null ? !eventAddress.equals(event.eventAddress) : event.eventAddress != null)
            return false;
        if (eventCity != null ? !eventCity.equals(event.eventCity) : event.eventCity != null)
            return false;
        if (eventCloseDate != null ? !eventCloseDate.equals(event.eventCloseDate) : event.eventCloseDate != null)
            return false;
        if (eventDate != null ? !eventDate.equals(event.eventDate) : event.eventDate != null)
            return false;
        if (eventDescription != null ? !eventDescription.equals(event.eventDescription) : event.eventDescription != null)
            return false;
        if (eventDetails != null ? !eventDetails.equals(event.eventDetails) : event.eventDetails != null) return false;
        if (eventId != null ? !eventId.equals(event.eventId) : event.eventId != null) return false;
        if (eventImageURL != null ? !eventImageURL.equals(event.eventImageURL) : event.eventImageURL != null)
            return false;
        if (eventInfo != null ? !eventInfo.equals(event.eventInfo) : event.eventInfo != null) return false;
        if (eventLocationName != null ? !eventLocationName.equals(event.eventLocationName) : event.eventLocationName != null)
            return false;
        if (eventName != null ? !eventName.equals(event.eventName) : event.eventName != null) return false;
        if (eventNextPriceChange != null ? !eventNextPriceChange.equals(event.eventNextPriceChange) : event.eventNextPriceChange != null)
            return false;
        // Enum constants are singletons, so identity comparison suffices and also handles null on
        // either side.
        if (eventRegStatus != event.eventRegStatus) return false;
        if (eventRegistrationURL != null ? !eventRegistrationURL.equals(event.eventRegistrationURL) : event.eventRegistrationURL != null)
            return false;
        if (eventState != null ? !eventState.equals(event.eventState) : event.eventState != null)
            return false;
        if (eventSubEvents != null ? !eventSubEvents.equals(event.eventSubEvents) : event.eventSubEvents != null)
            return false;
        if (eventURL != null ? !eventURL.equals(event.eventURL) : event.eventURL != null) return false;
        if (latitude != null ? !latitude.equals(event.latitude) : event.latitude != null) return false;
        if (longitude != null ? !longitude.equals(event.longitude) : event.longitude != null) return false;
        if (metaInterestNames != null ? !metaInterestNames.equals(event.metaInterestNames) : event.metaInterestNames != null)
            return false;
        if (state != null ? !state.equals(event.state) : event.state != null) return false;

        return true;
    }

    /**
     * Uses the standard 31-multiplier fold over exactly the fields equals compares, with null
     * contributing 0; a field added to one method must be added to the other or equal events could
     * hash differently. Integer overflow just wraps.
     */
    @Override
    public int hashCode() {
        int result = eventDate != null ? eventDate.hashCode() : 0;
        result = 31 * result + (assetId != null ? assetId.hashCode() : 0);
        result = 31 * result + (eventId != null ? eventId.hashCode() : 0);
        result = 31 * result + (assetTypeId != null ? assetTypeId.hashCode() : 0);
        result = 31 * result + (state != null ? state.hashCode() : 0);
        result = 31 * result + (longitude != null ? longitude.hashCode() : 0);
        result = 31 * result + (eventName != null ? eventName.hashCode() : 0);
        result = 31 * result + (latitude != null ? latitude.hashCode() : 0);
        result = 31 * result + (city != null ? city.hashCode() : 0);
        result = 31 * result + (eventURL != null ? eventURL.hashCode() : 0);
        result = 31 * result + (contactPhone != null ? contactPhone.hashCode() : 0);
        result = 31 * result + (eventLocationName != null ? eventLocationName.hashCode() : 0);
        result = 31 * result + (eventState != null ? eventState.hashCode() : 0);
        result = 31 * result + (eventAddress != null ? eventAddress.hashCode() : 0);
        result = 31 * result + (eventImageURL != null ? eventImageURL.hashCode() : 0);
        result = 31 * result + (contactEmail != null ? contactEmail.hashCode() : 0);
        result = 31 * result + (eventNextPriceChange != null ? eventNextPriceChange.hashCode() : 0);
        result = 31 * result + (eventInfo != null ? eventInfo.hashCode() : 0);
        result = 31 * result + (eventCloseDate != null ? eventCloseDate.hashCode() : 0);
        result = 31 * result + (eventRegistrationURL != null ? eventRegistrationURL.hashCode() : 0);
        result = 31 * result + (eventDescription != null ? eventDescription.hashCode() : 0);
        result = 31 * result + (eventDetails != null ? eventDetails.hashCode() : 0);
        result = 31 * result + (eventCity != null ? eventCity.hashCode() : 0);
        result = 31 * result + (eventSubEvents != null ? eventSubEvents.hashCode() : 0);
        result = 31 * result + (metaInterestNames != null ? metaInterestNames.hashCode() : 0);
        result = 31 * result + (assetTopics != null ? assetTopics.hashCode() : 0);
        result = 31 * result + (eventRegStatus != null ? eventRegStatus.hashCode() : 0);
        return result;
    }

    /**
     * Exact, case-sensitive match on the four hyphenated forms; null, "Reg-Open" or any other text
     * gives REG_NONE.
     */
    private EventRegStatus convertStringToRegStatus(String iStatus)
	{
		EventRegStatus parReg = EventRegStatus.REG_NONE; 
		
		if (iStatus == null)
			return parReg;
		
		if ( iStatus.equals("reg-open") )
			parReg = EventRegStatus.REG_OPEN;
		else if ( iStatus.equals("reg-closed"))			
			parReg = EventRegStatus.REG_CLOSED;
		else if ( iStatus.equals("reg-unavailable") )
			parReg = EventRegStatus.REG_UNAVAILABLE;
		else if (iStatus.equals("reg-not-open"))
			parReg = EventRegStatus.REG_NOT_OPEN;
		return parReg;
	}

    /**
     * Returns 0 because the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }



    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field on one side without the other shifts every later value. organizationName,
     * organizationUrl and assetImages are read last, after the registration status.
     */
    protected Event(Parcel in) {
        eventDate = in.readString();
        assetId = in.readString();
        eventId = in.readString();
        assetTypeId = in.readString();
        state = in.readString();
        longitude = in.readString();
        eventName = in.readString();
        latitude = in.readString();
        city = in.readString();
        eventURL = in.readString();
        contactPhone = in.readString();
        eventLocationName = in.readString();
        eventState = in.readString();
        eventAddress = in.readString();
        eventImageURL = in.readString();
        contactEmail = in.readString();
        eventNextPriceChange = in.readString();
        eventInfo = in.readString();
        eventCloseDate = in.readString();
        eventRegistrationURL = in.readString();
        eventDescription = in.readString();
        eventDetails = in.readString();
        eventCity = in.readString();
        eventSubEvents = in.readString();
        // createStringArrayList returns null when writeStringList was given null, so a null list
        // survives the parcel round trip as null rather than empty.
        metaInterestNames = in.createStringArrayList();
        assetTopics = in.createTypedArrayList(Topic.CREATOR);
        int eventRegStatusTmp = in.readInt();
        // Turns the ordinal written by writeToParcel back into the constant at that index of
        // values().
        eventRegStatus = EventRegStatus.values()[eventRegStatusTmp];
        organizationName = in.readString();
        organizationUrl = in.readString();
        assetImages = in.createStringArrayList();
    }

    /**
     * Must stay in step with the Parcel constructor, field by field and in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(eventDate);
        dest.writeString(assetId);
        dest.writeString(eventId);
        dest.writeString(assetTypeId);
        dest.writeString(state);
        dest.writeString(longitude);
        dest.writeString(eventName);
        dest.writeString(latitude);
        dest.writeString(city);
        dest.writeString(eventURL);
        dest.writeString(contactPhone);
        dest.writeString(eventLocationName);
        dest.writeString(eventState);
        dest.writeString(eventAddress);
        dest.writeString(eventImageURL);
        dest.writeString(contactEmail);
        dest.writeString(eventNextPriceChange);
        dest.writeString(eventInfo);
        dest.writeString(eventCloseDate);
        dest.writeString(eventRegistrationURL);
        dest.writeString(eventDescription);
        dest.writeString(eventDetails);
        dest.writeString(eventCity);
        dest.writeString(eventSubEvents);
        dest.writeStringList(metaInterestNames);
        dest.writeTypedList(assetTopics);
        // A null status is written as REG_NONE's ordinal, so an event read back from a parcel
        // never has a null status.
        dest.writeInt(eventRegStatus == null ? EventRegStatus.REG_NONE.ordinal() : eventRegStatus.ordinal());
        dest.writeString(organizationName);
        dest.writeString(organizationUrl);
        dest.writeStringList(assetImages);
    }

    /**
     * Required by the Parcelable contract; createFromParcel hands the parcel to the protected
     * constructor, which consumes it in writeToParcel's order.
     */
    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    /**
     * These three fields have no setters; only setDetails and the Parcel constructor assign them.
     */
    public String getOrganizationName() {
        return organizationName;
    }

    public String getOrganizationUrl() {
        return organizationUrl;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it show up in this event and in
     * later toJson and parcel output.
     */
    public List<String> getAssetImages() {
        return assetImages;
    }
}
