/*
 * Holds the full details of one event as Jackson maps it, ignoring unknown JSON properties, plus a
 * nested AssetImage type for its pictures, and converts the whole record back to a JSON string
 * with toJson. toJson reads every field and writes only the non-null ones under the key constants.
 * It uses two JSON libraries: org.json builds the output, while a Jackson ObjectMapper serializes
 * each AssetImage, which has no getters. AssetImage also implements Parcelable, writing and
 * reading its six strings in a fixed order.
 */
package com.pelvivio.runner.dataset.retrofit.response.event;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EventDetails implements Serializable {
    /**
     * Output keys for toJson. Each value matches a field name except REG_STATUS, an extra key that
     * repeats eventRegStatus; ORGANIZATION_URL holds the key for homePageUrlAdr.
     */
    private static final String EVENT_LOCATION_NAME = "eventLocationName";
    private static final String EVENT_REGISTRATION_URL = "eventRegistrationURL";
    private static final String EVENT_CLOSE_DATE = "eventCloseDate";
    private static final String CONTACT_PHONE = "contactPhone";
    private static final String EVENT_STATE = "eventState";
    private static final String EVENT_REG_STATUS = "eventRegStatus";
    private static final String ASSET_IMAGES = "assetImages";
    private static final String EVENT_CITY = "eventCity";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String EVENT_URL = "eventURL";
    private static final String EVENT_SUB_EVENTS = "eventSubEvents";
    private static final String EVENT_ADDRESS = "eventAddress";
    private static final String EVENT_INFO = "eventInfo";
    private static final String EVENT_NEXT_PRICE_CHANGE = "eventNextPriceChange";
    private static final String CONTACT_EMAIL = "contactEmail";
    private static final String REG_STATUS = "regStatus";
    private static final String META_INTEREST_NAMES = "metaInterestNames";
    private static final String EVENT_IMAGE_URL = "eventImageURL";
    private static final String EVENT_DESCRIPTION = "eventDescription";
    private static final String ORGANIZATION_NAME = "organizationName";
    private static final String ORGANIZATION_URL = "homePageUrlAdr";
    private static final String EVENT_DETAILS = "eventDetails";

    private String eventCloseDate = null;
    private String eventLocationName;
    /**
     * Coordinates are kept and written as strings, not numbers, so toJson passes them through
     * unchanged.
     */
    private String latitude;
    private String longitude;
    private String contactPhone;
    private String eventState;
    private String eventRegStatus;
    /**
     * Image entries. toJson serializes these through Jackson field access rather than getters,
     * since AssetImage has none.
     */
    private List<AssetImage> assetImages;
    private String eventCity;
    private String eventURL;
    private String eventAddress;
    private String eventInfo;
    private String eventNextPriceChange;
    private String contactEmail;
    private List<String> metaInterestNames;
    private String eventImageURL;
    private String eventDescription;
    private String organizationName;
    private String homePageUrlAdr;
    /**
     * Untyped sub-event entries. toJson stores them as one JSON-encoded string, not as a nested
     * array.
     */
    private List<Object> eventSubEvents;
    private String eventRegistrationURL;
    private String eventDetails;

    private static final String TAG = EventDetails.class.getSimpleName();

    public List<AssetImage> getAssetImages() {
        return assetImages;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public String getEventAddress() {
        return eventAddress;
    }

    public String getEventCity() {
        return eventCity;
    }

    public String getEventCloseDate() {
        return eventCloseDate;
    }

    public String getEventDescription() {
        return eventDescription;
    }

    public String getEventDetails() {
        return eventDetails;
    }

    public String getEventImageURL() {
        return eventImageURL;
    }

    public String getEventInfo() {
        return eventInfo;
    }

    public String getEventLocationName() {
        return eventLocationName;
    }

    public String getEventNextPriceChange() {
        return eventNextPriceChange;
    }

    public String getEventRegStatus() {
        return eventRegStatus;
    }

    public String getEventRegistrationURL() {
        return eventRegistrationURL;
    }

    public String getEventState() {
        return eventState;
    }

    public List<Object> getEventSubEvents() {
        return eventSubEvents;
    }

    public String getEventURL() {
        return eventURL;
    }

    public String getHomePageUrlAdr() {
        return homePageUrlAdr;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public List<String> getMetaInterestNames() {
        return metaInterestNames;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public void setAssetImages(List<AssetImage> assetImages) {
        this.assetImages = assetImages;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public void setContactPhone(String contactPhone) {
        this.contactPhone = contactPhone;
    }

    public void setEventAddress(String eventAddress) {
        this.eventAddress = eventAddress;
    }

    public void setEventCity(String eventCity) {
        this.eventCity = eventCity;
    }

    public void setEventCloseDate(String eventCloseDate) {
        this.eventCloseDate = eventCloseDate;
    }

    public void setEventDescription(String eventDescription) {
        this.eventDescription = eventDescription;
    }

    public void setEventDetails(String eventDetails) {
        this.eventDetails = eventDetails;
    }

    public void setEventImageURL(String eventImageURL) {
        this.eventImageURL = eventImageURL;
    }

    public void setEventInfo(String eventInfo) {
        this.eventInfo = eventInfo;
    }

    public void setEventLocationName(String eventLocationName) {
        this.eventLocationName = eventLocationName;
    }

    public void setEventNextPriceChange(String eventNextPriceChange) {
        this.eventNextPriceChange = eventNextPriceChange;
    }

    public void setEventRegStatus(String eventRegStatus) {
        this.eventRegStatus = eventRegStatus;
    }

    public void setEventRegistrationURL(String eventRegistrationURL) {
        this.eventRegistrationURL = eventRegistrationURL;
    }

    public void setEventState(String eventState) {
        this.eventState = eventState;
    }

    public void setEventSubEvents(List<Object> eventSubEvents) {
        this.eventSubEvents = eventSubEvents;
    }

    public void setEventURL(String eventURL) {
        this.eventURL = eventURL;
    }

    public void setHomePageUrlAdr(String homePageUrlAdr) {
        this.homePageUrlAdr = homePageUrlAdr;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setMetaInterestNames(List<String> metaInterestNames) {
        this.metaInterestNames = metaInterestNames;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    /**
     * Creates a new JSONObject on each call and returns its text. Null fields are left out rather
     * than written as JSON null, so the key set depends on which fields are set; for example, an
     * event with only eventCity set yields a one-key object.
     */
    public String toJson() {
        JSONObject eventJsonObject = new JSONObject();
        try {
            // eventRegStatus is written under both regStatus and eventRegStatus, the same pair of
            // keys Event.toJson produces from its regStatus field.
            if (eventRegStatus != null) {
                eventJsonObject.put(REG_STATUS, eventRegStatus);
                eventJsonObject.put(EVENT_REG_STATUS, eventRegStatus);
            }
            if (longitude != null) {
                eventJsonObject.put(LONGITUDE, longitude);
            }
            if (latitude != null) {
                eventJsonObject.put(LATITUDE, latitude);
            }
            if (eventURL != null) {
                eventJsonObject.put(EVENT_URL, eventURL);
            }
            if (contactPhone != null) {
                eventJsonObject.put(CONTACT_PHONE, contactPhone);
            }
            if (eventLocationName != null) {
                eventJsonObject.put(EVENT_LOCATION_NAME, eventLocationName);
            }
            if (eventState != null) {
                eventJsonObject.put(EVENT_STATE, eventState);
            }
            if (eventAddress != null) {
                eventJsonObject.put(EVENT_ADDRESS, eventAddress);
            }
            if (eventImageURL != null) {
                eventJsonObject.put(EVENT_IMAGE_URL, eventImageURL);
            }
            if (contactEmail != null) {
                eventJsonObject.put(CONTACT_EMAIL, contactEmail);
            }
            if (eventNextPriceChange != null) {
                eventJsonObject.put(EVENT_NEXT_PRICE_CHANGE, eventNextPriceChange);
            }
            if (eventInfo != null) {
                eventJsonObject.put(EVENT_INFO, eventInfo);
            }
            if (eventCloseDate != null) eventJsonObject.put(EVENT_CLOSE_DATE, eventCloseDate);
            if (eventRegistrationURL != null) {
                eventJsonObject.put(EVENT_REGISTRATION_URL, eventRegistrationURL);
            }
            if (eventDescription != null) {
                eventJsonObject.put(EVENT_DESCRIPTION, eventDescription);
            }

            if (eventDetails != null) {
                eventJsonObject.put(EVENT_DETAILS, eventDetails);
            }

            if (eventCity != null) {
                eventJsonObject.put(EVENT_CITY, eventCity);
            }

            // new JSONArray(eventSubEvents) wraps each element and toString turns the array into
            // text, so the key holds a string such as "[1,2]" that a reader must parse again.
            // metaInterestNames below differs: it nests a real array.
            if (eventSubEvents != null) {
                eventJsonObject.put(EVENT_SUB_EVENTS, new JSONArray(eventSubEvents).toString());
            }

            // Strings are copied one by one into a nested JSONArray. An empty list writes an empty
            // array and a null list omits the key.
            if (metaInterestNames != null) {
                JSONArray jsonArray = new JSONArray();
                for (String v : metaInterestNames) {
                    jsonArray.put(v);
                }
                eventJsonObject.put(META_INTEREST_NAMES, jsonArray);
            }

            // Each image goes through Jackson first. With field visibility ANY the mapper reads
            // the private fields directly, so an image serializes to the keys imageTitle,
            // imageUrl, imageCaption, imageThumbnailUrl, imageSize and imageAltText. The text is
            // then parsed back into an org.json JSONObject so it nests as an object. Unset image
            // fields come out as JSON null here, unlike the top-level fields.
            if (assetImages != null) {
                // The mapper is created only when there are images to write, and a new one is made
                // on each call.
                ObjectMapper objectMapper = new ObjectMapper();
                objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
                JSONArray jsonArray = new JSONArray();
                for (AssetImage image : assetImages) {
                    jsonArray.put(new JSONObject(objectMapper.writeValueAsString(image)));
                }
                eventJsonObject.put(ASSET_IMAGES, jsonArray);
            }

            if (organizationName != null) {
                eventJsonObject.put(ORGANIZATION_NAME, organizationName);
            }
            if (homePageUrlAdr != null) {
                eventJsonObject.put(ORGANIZATION_URL, homePageUrlAdr);
            }
        } catch (JSONException e) {
            // A JSONException, whether from building the object or from re-parsing an image's
            // text, is logged, and the keys put so far are still returned.
            Log.e(TAG, "Convert to json error.", e);
        } catch (JsonProcessingException e) {
            // Jackson failures on an image are handled the same way, so a failing image keeps
            // every later key from being written, including organizationName and homePageUrlAdr.
            Log.e(TAG, "Convert to json error.", e);
        }
        return eventJsonObject.toString();
    }

    /**
     * Image record with six string fields and no getters or setters; toJson reaches its fields
     * through a field-visible ObjectMapper.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AssetImage implements Parcelable {
        private String imageTitle;
        private String imageUrl;
        private String imageCaption;
        private String imageThumbnailUrl;
        private String imageSize;
        private String imageAltText;

        /**
         * Jackson needs a no-argument constructor to create instances when mapping from JSON.
         * Declaring the Parcel constructor removes the implicit one, so this one is written out.
         */
        public AssetImage() {
        }

        /**
         * Returns 0 because the parcel holds only strings and no file descriptors.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes the six strings in a fixed order, and the Parcel constructor reads them back in
         * that same order. Adding, removing or reordering a field here needs the same change
         * there, or values land in the wrong fields.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.imageTitle);
            dest.writeString(this.imageUrl);
            dest.writeString(this.imageCaption);
            dest.writeString(this.imageThumbnailUrl);
            dest.writeString(this.imageSize);
            dest.writeString(this.imageAltText);
        }

        /**
         * Rebuilds an image from a Parcel, reading the strings in the order writeToParcel wrote
         * them.
         */
        protected AssetImage(Parcel in) {
            this.imageTitle = in.readString();
            this.imageUrl = in.readString();
            this.imageCaption = in.readString();
            this.imageThumbnailUrl = in.readString();
            this.imageSize = in.readString();
            this.imageAltText = in.readString();
        }

        /**
         * Android uses this creator to rebuild single images, and typed arrays of images, from a
         * Parcel.
         */
        public static final Creator<AssetImage> CREATOR = new Creator<AssetImage>() {
            @Override
            public AssetImage createFromParcel(Parcel source) {
                return new AssetImage(source);
            }

            @Override
            public AssetImage[] newArray(int size) {
                return new AssetImage[size];
            }
        };
    }
}
