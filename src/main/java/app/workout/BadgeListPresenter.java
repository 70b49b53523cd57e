/*
 * Presenter contract for loading a workout's badge data, reading the last load and removing a
 * session by index.
 */
package app.workout;

import android.content.Context;

import com.pelvivio.aps.runner.presenter.Presenter;

public interface BadgeListPresenter extends Presenter<BadgeListView> {

    void selectWorkout(int workoutIndex);
    void loadWorkout(Context context, boolean isCurrent, int workoutType);
    BadgeListPresenterImpl.BadgeListData getBadgeData();

}
