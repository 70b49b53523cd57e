/*
 * Converts dataset-server event objects into the app's Event model by serializing each to JSON and
 * parsing that into the app type. convert builds a new Event from a favorite-events entry, while
 * map fills an existing Event with loaded details and wraps it with the favorite flag. JSON
 * failures are logged, never thrown.
 */
package mapper;

import android.util.Log;

import com.pelvivio.as3client.domain.Event;
import com.pelvivio.runner.dataset.retrofit.response.event.EventDetails;
import com.pelvivio.runner.dataset.retrofit.response.event.GetEventDetailsResults;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the dataset server's event types into the app's event model: each wire object writes its
 * JSON form (toJson) and the app's Event reads it, so both sides agree on the field names.
 */
public final class EventDetailsMapper {
    private static final String LOG_TAG = EventDetailsMapper.class.getSimpleName();

    private EventDetailsMapper() {
    }

    /**
     * Builds an app Event from a favorite-events entry; null when the entry cannot be read.
     */
    public static Event convert(com.pelvivio.runner.dataset.retrofit.response.event.Event data) {
        // A null entry is passed through as null without logging.
        if (data == null) {
            return null;
        }
        try {
            return new Event(new JSONObject(data.toJson()));
        } catch (JSONException e) {
            // The asset id in the log names the entry that failed; the caller gets null and must
            // skip it.
            Log.e(LOG_TAG, "Cannot convert event " + data.getAssetId(), e);
            return null;
        }
    }

    /**
     * Merges the loaded details into the given event (present values overwrite, absent ones keep
     * the event's own) and pairs it with the favorite flag of the reply.
     */
    public static com.pelvivio.runner.pojo.EventDetails map(Event mobileEvent, GetEventDetailsResults results) {
        EventDetails details = results.getEventDetails();
        // Without details the event keeps its own fields unchanged and is still wrapped.
        if (details != null) {
            try {
                mobileEvent.setDetails(new JSONObject(details.toJson()));
            } catch (JSONException e) {
                // A failed read is only logged; the result is still built from the event as it
                // was.
                Log.e(LOG_TAG, "Cannot read details of event " + mobileEvent.getAssetId(), e);
            }
        }
        com.pelvivio.runner.pojo.EventDetails eventDetails = new com.pelvivio.runner.pojo.EventDetails(mobileEvent);
        eventDetails.setFavorite(results.isFavorite());
        return eventDetails;
    }
}
