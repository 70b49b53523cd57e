/*
 * View contract that receives the badge data built by its presenter.
 */
package app.workout;

import com.pelvivio.aps.runner.presenter.View2;

public interface BadgeListView extends View2 {

    void showBadgeData(BadgeListPresenterImpl.BadgeListData data);

}
