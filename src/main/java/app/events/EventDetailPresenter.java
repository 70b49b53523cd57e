/*
 * Loads the full details of one event and drives the detail view through its loading, result and
 * error states. A null event or an empty asset id is rejected, and a missing network is reported,
 * before any request is made. Details are then fetched on the io scheduler and delivered on the
 * main thread, and the subscription is kept in the inherited disposable field.
 */
package app.events;

import android.text.TextUtils;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.exception.app.RunnerParameterIncompleteException;
import com.pelvivio.aps.runner.exception.network.RunnerNetworkUnavailableException;
import com.pelvivio.aps.runner.presenter.BasePresenter;
import com.pelvivio.as3client.domain.Event;

import app.api.EventDetailsApi;
import io.reactivex.schedulers.Schedulers;
import mainthread.MainThreadScheduler;

public class EventDetailPresenter extends BasePresenter<EventDetailView2> {

    EventDetailsApi loader = new EventDetailsApi();

    public void loadEvent(final Event event) {
        if (event == null || TextUtils.isEmpty(event.getAssetId())) {
            if (view != null) {
                view.showError(new RunnerParameterIncompleteException("Miss assetId"));
            }
            return;
        }

        // The network is checked before setLoading(true), so loading is never switched on for a
        // request that is not sent.
        if (!RunnerAndroidApplication.isNetworkConnected()) {
            if (view != null) {
                view.showError(new RunnerNetworkUnavailableException());
            }
            return;
        }

        if (view != null) {
            view.setLoading(true);
        }

        this.disposable = loader.getEventDetails(event)
                .subscribeOn(Schedulers.io())
                .observeOn(MainThreadScheduler.get())
                .subscribe(
                        eventDetail -> {
                            // Loading is cleared before the event and its favorite flag are shown,
                            // and each step checks the view because it can detach while the
                            // request runs.
                            if (view != null) {
                                if (view != null) view.setLoading(false);
                                view.showEvent(eventDetail.getEvent());
                                view.showFavoriteState(eventDetail.isFavorite());
                            }
                        }, throwable -> {
                            if (view != null) view.setLoading(false);
                            if (view != null) view.showError(throwable);
                        });
    }
}
