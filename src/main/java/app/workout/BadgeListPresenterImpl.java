/*
 * Loads one workout week off the main thread: either the free-run plan's first week or the default
 * training plan's week at workoutType. It wraps that week in BadgeListData, with a BadgeItem for
 * each session whose stats status is 3, in reverse session order. On the main thread it stores the
 * result in badgeData and passes it to the attached view. selectWorkout and getBadgeData work only
 * on that stored result, so before a load succeeds they do nothing or return null. Loading errors
 * are dropped.
 */
package app.workout;

import android.content.Context;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.presenter.BasePresenter;
import com.pelvivio.aps.runner.utils.DistanceUnit;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.schedulers.Schedulers;
import mainthread.MainThreadScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.data.Workout;
import app.data.WorkoutSession;

/**
 * Presenter for showing the current badge status of a workout plan
 */
public class BadgeListPresenterImpl extends BasePresenter<BadgeListView> implements BadgeListPresenter {
    /**
     * Holds the result of the last load that succeeded; it stays null until then and is written on
     * the main thread.
     */
    private BadgeListData badgeData;

    public BadgeListPresenterImpl() {
        super();
    }

    @Override
    public void selectWorkout(int workoutIndex) {
        BadgeListData data = this.badgeData;
        // Does nothing until a load has delivered data with a workout. Removing a session does not
        // rebuild the badges list.
        if (data != null && data.getWorkout() != null) {
            this.badgeData.getWorkout().removeSession(RunnerAndroidApplication.getInstance(), workoutIndex);
        }

    }

    private Observable<BadgeListData> buildBadgeData(final Context context, final boolean usesCurrentWorkout, final int workoutType) {
        // The callable runs at subscription time, so the plan lookup and the loop run on the
        // computation scheduler set in loadWorkout, not on the caller's thread.
        return Observable.defer(new Callable<ObservableSource<BadgeListData>>() {
            @Override
            public ObservableSource<BadgeListData> call() throws Exception {
                Workout workout;
                if(usesCurrentWorkout == true) {
                    workout = RunnerAndroidApplication.getInstance().getFreeRunPlan().getWeek(0);
                }
                else {
                    workout = RunnerAndroidApplication.getInstance().getDefaultTrainingPlan().getWeek(workoutType);
                }
                BadgeListData data = new BadgeListData(workout, usesCurrentWorkout);
                List<BadgeItem> items = new ArrayList<BadgeItem>();

                // make a record for each badge session on the plan, so the BadgeList can populate...
                ArrayList<WorkoutSession> sessions =  workout.getSessions();

                // start from bottom of list and go to the top...
                for(int i = sessions.size() - 1; i >= 0; --i) {
                    WorkoutSession user = sessions.get(i);

                    // Only sessions whose stats status is 3 become badge items, kept in reverse
                    // session order.
                    if(user.getStats().getStatus() == 3) {
                        boolean withinRange = isWithinBadgeRange(context, user);
                        BadgeItem badge = new BadgeItem(user, withinRange);
                        items.add(badge);
                    }
                }

                data.badges = items;
                return Observable.just(data);
            }
        });
    }

    @Override
    public void loadWorkout(Context context, boolean usesCurrentWorkout, int workoutType) {
        // Each call starts a separate load whose subscription is not kept, so badgeData ends up
        // holding whichever result arrives last.
        this.buildBadgeData(context, usesCurrentWorkout, workoutType)
                .subscribeOn(Schedulers.computation())
                .observeOn(MainThreadScheduler.get())
                .subscribe(data -> {
                    badgeData = data;
                    // If no view is attached when the result arrives, the data is still stored for
                    // getBadgeData.
                    if(view != null) {
                        view.showBadgeData(data);
                    }
                }, throwable -> {
                    // errors while loading the data are ignored
                });

    }

    @Override
    public BadgeListData getBadgeData() {
        return this.badgeData;
    }

    /**
     * Reads the distance unit preference and asks the session for its distance with unit code 2
     * for imperial or 1 otherwise. It converts that distance to meters and returns true below 100.
     * For example, 0.05 metric gives 50 m, which is true; 0.2 metric gives 200 m, which is false;
     * 0.05 imperial gives about 80.5 m, which is true. The result becomes BadgeItem.reached.
     */
    public boolean isWithinBadgeRange(Context context, WorkoutSession session) {
        DistanceUnit distanceUnit = DistanceUnit.fromPreferences(context);
        boolean isImperial;
        if (distanceUnit == DistanceUnit.imperial) {
            isImperial = true;
        } else {
            isImperial = false;
        }

        boolean imperial = isImperial;
        int unitCode;
        if (imperial) {
            unitCode = 2;
        } else {
            unitCode = 1;
        }

        double distance = (double)session.getDistance(context, unitCode, true, 35.0F, 0.0F);
        double metersPerUnit;
        if (imperial) {
            metersPerUnit = 1609.344D;
        } else {
            metersPerUnit = 1000.0D;
        }

        return distance * metersPerUnit < 100.0D;
    }

    public static class BadgeListData {
        /**
         * Set by the loader after construction, so it is null on a BadgeListData that was built by
         * hand.
         */
        List<BadgeListPresenterImpl.BadgeItem> badges;
        boolean usesCurrentWorkout;
        Workout workout;

        public BadgeListData(Workout workout, boolean usesCurrentWorkout) {
            this.workout = workout;
            this.usesCurrentWorkout = usesCurrentWorkout;
        }

        public List<BadgeListPresenterImpl.BadgeItem> getBadges() {
            return this.badges;
        }

        public Workout getWorkout() {
            return this.workout;
        }

        public boolean isUsingCurrentWorkout() {
            return this.usesCurrentWorkout;
        }

        /**
         * Searches linearly by the session's index and returns the first match, or null if there
         * is none; badges must already be set.
         */
        public BadgeListPresenterImpl.BadgeItem findBadgeByType(int index) {
            for(int i = 0; i < this.badges.size(); ++i) {
                BadgeListPresenterImpl.BadgeItem item = this.badges.get(i);
                if (item.getWorkoutEvent().getIndex() == index) {
                    return item;
                }
            }

            return null;
        }
    }

    public static class BadgeItem {
        WorkoutSession workoutEvent;
        /**
         * Holds the isWithinBadgeRange result worked out when the item was built.
         */
        boolean reached;

        public BadgeItem(WorkoutSession workoutEvent, boolean reached) {
            this.workoutEvent = workoutEvent;
            this.reached = reached;
        }

        public WorkoutSession getWorkoutEvent() {
            return this.workoutEvent;
        }

        public boolean isReached() {
            return this.reached;
        }
    }
}
