/*
 * View contract for the dialogs and the close call that the post-workout presenter drives.
 */
package app.workout;

import com.pelvivio.aps.runner.presenter.View2;
import com.pelvivio.runner.dataset.badge.Badge;

public interface PostWorkoutView extends View2 {

    void showCongratulations();

    void close();

    void showBadge(Badge b);

    void showNoPlan();

}
