/*
 * Loads app summaries on the io scheduler and hands them to the attached view on the main thread.
 * The last list is kept in a field. The disposable and view fields are inherited from
 * BasePresenter. The view is checked before each callback because it may be detached by the time a
 * result arrives.
 */
package activeapps;

import com.pelvivio.aps.runner.presenter.BasePresenter;

import java.util.ArrayList;
import java.util.List;

import app.api.AppSummary;
import io.reactivex.schedulers.Schedulers;
import mainthread.MainThreadScheduler;

/**
 * Loads the publisher's other apps and keeps the last list loaded, so a screen coming back can
 * show it without a new request.
 */
public class ActiveAppsPresenter extends BasePresenter<ActiveAppsView> {

    /**
     * Only replaced by a successful load, and always with a non-null list, so getApps never
     * returns null.
     */
    private List<AppSummary> apps = new ArrayList<>();

    /**
     * The apps of the last successful load; empty before the first one.
     */
    public List<AppSummary> getApps() {
        return apps;
    }

    public void loadApps() {
        // A new load replaces one still running.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        // Fetching runs on the io scheduler and results are observed on the main thread, so both
        // the write to apps and the view callbacks happen there.
        disposable = AppSummary.fetchAppSummaries()
                .subscribeOn(Schedulers.io())
                .observeOn(MainThreadScheduler.get())
                .subscribe(list -> {
                    // A null result is stored as an empty list.
                    apps = list != null ? list : new ArrayList<>();
                    if (view != null) {
                        view.onAppsLoaded(apps);
                    }
                }, throwable -> {
                    // The list of an earlier load is kept.
                    if (view != null) {
                        view.onLoadFailed(throwable);
                    }
                });
    }
}
