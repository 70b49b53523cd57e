/*
 * View contract that receives a list of badges to display.
 */
package app.events;

import com.pelvivio.aps.runner.presenter.View2;
import com.pelvivio.runner.dataset.badge.Badge;

import java.util.List;

public interface BadgeListView extends View2 {

  void showBadges(List<Badge> badges);
}
