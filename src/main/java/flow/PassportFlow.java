package flow;

import android.content.Context;

import com.pelvivio.passport.network.BaseServerRequest;

public class PassportFlow {

    protected Context context;
    protected BaseServerRequest request;
    /**
     * Subclass callbacks check this flag and drop their results after cancel(). cancel() calls
     * request.cancel() first, but only when a request exists.
     */
    protected boolean cancelled;

    public PassportFlow(Context context) {
        this.context = context;
        this.cancelled = false;
    }

    public void cancel() {
        if (request != null) {
            request.cancel();
        }
        cancelled = true;
    }
}
