/*
 * List view contract for a loading indicator, errors and a page of events, with a loading state.
 */
package app.events;

import com.pelvivio.aps.runner.presenter.LoadingView;
import com.pelvivio.as3client.domain.Event;

import java.util.List;

public interface EventListView extends LoadingView {
  void showLoading();
  void showError(Throwable throwable);
  void showEvents(List<Event> events);
}
