/*
 * Detail view contract for one event, its favorite state and errors, with a loading state.
 */
package app.events;

import com.pelvivio.aps.runner.presenter.LoadingView;
import com.pelvivio.as3client.domain.Event;

public interface EventDetailView2 extends LoadingView {
  void showEvent(Event event);
  void showFavoriteState(boolean added);
  void showError(Throwable throwable);
}
