/*
 * View callbacks for the start, success and failure of adding or removing a favorite event, plus a
 * notice when there is no network.
 */
package app.events;

import com.pelvivio.aps.runner.presenter.View2;
import com.pelvivio.as3client.domain.Event;

public interface FavoriteView extends View2 {
  void showAddStarted(Event event);
  void showAddSucceeded(Event event);
  void showAddFailed(Event event);
  void showRemoveStarted(Event event);
  void showRemoveSucceeded(Event event);
  void showRemoveFailed(Event event);
  void showNoInternet();
}
