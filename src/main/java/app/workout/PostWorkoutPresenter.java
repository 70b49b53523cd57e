/*
 * Presenter contract whose advance call moves the post-workout steps forward.
 */
package app.workout;

import com.pelvivio.aps.runner.presenter.Presenter;

public interface PostWorkoutPresenter extends Presenter<PostWorkoutView> {

    void advance();

}
