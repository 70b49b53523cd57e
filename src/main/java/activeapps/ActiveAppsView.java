/*
 * These are the callbacks the presenter calls on the main thread when a load finishes or fails.
 */
package activeapps;

import com.pelvivio.aps.runner.presenter.View2;

import java.util.List;

import app.api.AppSummary;

/**
 * Screen listing the publisher's other apps.
 */
public interface ActiveAppsView extends View2 {

    void onAppsLoaded(List<AppSummary> list);

    void onLoadFailed(Throwable t);
}
