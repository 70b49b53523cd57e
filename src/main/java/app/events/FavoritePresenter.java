/*
 * Adds and removes an event from favorites and reports each step to the favorite view. Both
 * operations follow the same order. A null event or an empty asset id is rejected, a missing
 * network is reported without sending a request, and the start is announced. The call then runs on
 * the io scheduler, and success or failure is reported on the main thread. Each subscription is
 * registered through addDisposable under the event's asset id.
 */
package app.events;

import android.text.TextUtils;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.presenter.BasePresenter;
import com.pelvivio.as3client.domain.Event;

import io.reactivex.disposables.Disposable;

import app.api.EventApi;
import io.reactivex.schedulers.Schedulers;
import mainthread.MainThreadScheduler;

public class FavoritePresenter extends BasePresenter<FavoriteView> {

    protected EventApi loader = new EventApi();

    public void addFavorite(final Event event) {
        if (event == null || TextUtils.isEmpty(event.getAssetId())) {
            // The rejected event may itself be null here, so showAddFailed has to accept a null
            // argument.
            if (view != null) {
                view.showAddFailed(event);
            }
            return;
        }

        // With no network the view is told so, and no request is made.
        if (!RunnerAndroidApplication.isNetworkConnected()) {
            if (view != null) {
                view.showNoInternet();
            }
            return;
        }

        if (view != null) {
            view.showAddStarted(event);
        }

        // Add succeeds only when the save returns true; false and errors both report a failed
        // add.
        Disposable subscribeDisposable = loader.subscribeEvent(event.getAssetId())
                .subscribeOn(Schedulers.io())
                .observeOn(MainThreadScheduler.get())
                .subscribe(added -> {
                    if (view != null) {
                        if (added) {
                            view.showAddSucceeded(event);
                        } else {
                            view.showAddFailed(event);
                        }
                    }
                }, throwable -> {
                    if (view != null) {
                        view.showAddFailed(event);
                    }
                });

        // The key is the asset id, so an add and a remove of the same event use the same key.
        addDisposable(event.getAssetId(), subscribeDisposable);
    }

    public void removeFavorite(final Event event) {
        // Invalid input is reported through showAddFailed here as well, and the event passed may
        // be null.
        if (event == null || TextUtils.isEmpty(event.getAssetId())) {
            if (view != null) {
                view.showAddFailed(event);
            }
            return;
        }

        if (!RunnerAndroidApplication.isNetworkConnected()) {
            if (view != null) {
                view.showNoInternet();
            }
            return;
        }

        if (view != null) {
            view.showRemoveStarted(event);
        }

        // Removal counts as succeeded only when checkEventSubscribed emits true. Both false and an
        // error report a failed removal.
        Disposable subscribeDisposable = loader.checkEventSubscribed(event.getAssetId())
                .subscribeOn(Schedulers.io())
                .observeOn(MainThreadScheduler.get())
                .subscribe(removed -> {
                    if (view != null) {
                        if (removed) {
                            view.showRemoveSucceeded(event);
                        } else {
                            view.showRemoveFailed(event);
                        }
                    }
                }, throwable -> {
                    if (view != null) {
                        view.showRemoveFailed(event);
                    }
                });

        addDisposable(event.getAssetId(), subscribeDisposable);
    }
}
