/*
 * A Volley error that carries a request number, which toString reports as a user-cancelled
 * request.
 */
package com.pelvivio.as3client.errors;

import com.android.volley.VolleyError;

public class UserCancelError extends VolleyError {

	private int reqId;
	
	public UserCancelError(int reqId) {
		this.reqId = reqId;
	}
	
	@Override
	public String toString() {
		return "User canceled this Request #"+this.reqId;
	}
}
