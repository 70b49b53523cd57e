/*
 * Loads pages of events into the list view, ten events per request. Only page 1 shows and clears
 * the loading state, while later pages only call showEvents.
 */
package app.events;

import com.pelvivio.aps.runner.presenter.BasePresenter;

import io.reactivex.disposables.Disposable;

import app.api.EventApi;
import io.reactivex.schedulers.Schedulers;
import mainthread.MainThreadScheduler;

public class EventListPresenter extends BasePresenter<EventListView> {

    protected EventApi loader = new EventApi();

    public void loadEvents(final int page) {
        // Page 1 counts as a fresh load, so the indicator and the loading state are both set
        // before the request goes out.
        if (page == 1 && view != null) {
            view.showLoading();
            view.setLoading(true);
        }

        Disposable disposable = loader.getEvents(page, 10)
                .subscribeOn(Schedulers.io())
                .observeOn(MainThreadScheduler.get())
                .subscribe(events -> {
                    if (view != null) {
                        view.showEvents(events);
                        if (page == 1) {
                            view.setLoading(false);
                        }
                    }
                }, throwable -> {
                    if (view != null) {
                        view.showError(throwable);
                    }
                });

        // Each subscription is registered through addDisposable under its page number.
        addDisposable(page, disposable);
    }
}
