package request;

import com.pelvivio.as3client.parameters.AS3Parameters;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

/**
 * Base POST request for an event search
 * 
 */
public abstract class EventSearchRequestListeners extends JsonObjectRequest {

	/**
	 * Error listener for an EventSearchRequest
	 */
	public interface ErrorListener extends Response.ErrorListener {
	}


	/**
	 * Base constructor
	 * @param parms associated request parameters
	 * @param listener error listener
	 */
	public EventSearchRequestListeners(AS3Parameters parms,
			ErrorListener listener) {
		// 1 is the POST method
		super(1, parms.getServiceUrl(), null, null, listener);
		

	}

	/**
	 * Only calls the superclass version and adds no behaviour of its own.
	 */
	@Override
	public void cancel() {
		super.cancel();

	}
}
