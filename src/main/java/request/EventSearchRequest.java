package request;

import com.pelvivio.as3client.domain.Event;
import com.pelvivio.as3client.parameters.RequestParameters;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request that searches events and parses them from the response.
 * 
 */
public class EventSearchRequest extends
		EventSearchRequestListeners {

	private static final String TAG = EventSearchRequest.class.getSimpleName();

	///
	/// These are the member variables

	/** Error Listener to be invoked by the volley framework */
	private EventSearchRequestListeners.ErrorListener errorListener;
	/** User's data receiver */
	private ResultListener listener;

	// Interface that the user needs to define to receive the returned Events
	public interface ResultListener {
		/**
		 * Called when parsing of a response is successful
		 * 
		 * @param eventArray
		 *            non-null ArrayList of events
		 */
		public void onEventsLoaded(ArrayList<Event> eventArray);

	}

	/**
	 * Constructor that creates a new event search request
	 * 
	 * @param params
	 *            request parameters
	 * @param resultListener
	 *            listener interface that will receive the parsed responses
	 * @param errorListener
	 *            listener interface that will receive errors
	 */
	public EventSearchRequest(RequestParameters params,
			ResultListener resultListener,
			EventSearchRequestListeners.ErrorListener errorListener) {
		super(params, errorListener);
		listener = resultListener;
		// Kept here as well as in the superclass so parse failures can be reported directly.
		this.errorListener = errorListener;
	}

	/**
	 * Parses an event search web server response. Passes the events to the
	 * result listener, or a JSON error to the error listener.
	 */
	@Override
	public void deliverResponse(JSONObject jsonResponse) {
		JSONArray jsonArray = null;
		JSONObject resultsObj = null;
		JSONObject eventsObj = null;
		ArrayList<Event> eventList = new ArrayList<Event>();
		try {

			// A missing results, getEvents or events key at any level gives an empty list, not an
			// error. A key holding the wrong JSON type throws and goes to the error listener.
			if (jsonResponse.has("results")) {
				resultsObj = jsonResponse.getJSONObject("results"); 
				// start at results and chain downwards
				if (resultsObj.has("getEvents")) { 
					eventsObj = resultsObj.getJSONObject("getEvents");
					if (eventsObj.has("events") ) { 
						jsonArray = eventsObj.getJSONArray("events"); 
						}
				}}

			// See how many events we have and list them locally.
			int size = (jsonArray == null) ? 0 : jsonArray.length();

			// An entry that is not a JSON object fails the whole response, and no partial list is
			// delivered.
			for (int i = 0; i < size; i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Event currentEvent = new Event(jsonObject);
				eventList.add(currentEvent);
			}

			for (Event anEvt : eventList) {
				String
						.format("EventSearchResponse %s:%s:%s:%s:%s:%s:%s:%s:%s:%s",
								anEvt.getEventDate(), anEvt.getAssetId(),
								anEvt.getEventId(), anEvt.getAssetTypeId(),
								anEvt.getState(), anEvt.getEventRegStatus(),
								anEvt.getLongitude(), anEvt.getEventName(),
								anEvt.getLatitude(), anEvt.getCity());
			}
		} catch (JSONException jex) {

			// The result listener is not called on this path.
			errorListener.onErrorResponse(
					new VolleyError(jex));

			return;

		}

		// Always a non-null list, which is empty when the response held no events.
		listener.onEventsLoaded(eventList);

	}
}
