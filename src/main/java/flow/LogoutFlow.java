/*
 * Logs the user out on the server, then clears the stored session and reports the outcome to the
 * optional callbacks and as a logout event. The request starts in the constructor, and results
 * that arrive after cancel() are ignored.
 */
package flow;

import android.content.Context;

import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.event.PassportEvent;
import com.pelvivio.passport.network.LogoutRequest;
import com.android.volley.VolleyError;

import app.auth.request.RedirectRequestBuilder;
import app.auth.request.RequestParams;

public class LogoutFlow extends PassportFlow {

    private ActivePassport.ErrorCallback callback;
    private ActivePassport.EventListener eventListener;

    private LogoutRequest.LogoutCallback logoutListener = new LogoutRequest.LogoutCallback() {
        @Override
        public void onLogoutSuccess(String response) {
            if (!cancelled) {
                // The local session is cleared only after the server confirms, so a failed logout
                // leaves it in place.
                PassportSession.clearSession(context);

                if (callback != null) callback.onSuccess();
                if (eventListener != null) {
                    // A null error in the event marks success. The failure path passes the
                    // VolleyError instead.
                    eventListener.onPassportEvent(PassportEvent.logout(null));
                }

            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (!cancelled) {
                if (callback != null) callback.onFailure(error);
                if (eventListener != null) {
                    eventListener.onPassportEvent(PassportEvent.logout(error));
                }
            }
        }
    };

    public LogoutFlow(Context context, ActivePassport.EventListener eventListener) {
        super(context);

        this.eventListener = eventListener;

        RequestParams params = RedirectRequestBuilder.create()
                .build();

        request = new LogoutRequest(params, logoutListener);
        ActivePassport.getRequestQueue().add(request);
    }

}
