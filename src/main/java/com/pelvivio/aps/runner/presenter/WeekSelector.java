package com.pelvivio.aps.runner.presenter;

import com.pelvivio.aps.runner.RunnerAndroidApplication;

import app.data.Workout;

public class WeekSelector {

    Workout selectedWeek;
    boolean extra;
    int weekIndex;

    public WeekSelector(int weekIndex, boolean extra) {
        this.weekIndex = weekIndex;
        this.extra = extra;
        // The week is looked up once, here. Later changes to the plans do not update selectedWeek.
        selectWeek(extra, weekIndex);
    }

    public Workout getSelectedWeek() {
        return selectedWeek;
    }

    public int getWeekIndex() {
        return weekIndex;
    }

    private void selectWeek(boolean extra, int weekIndex) {
        if (extra) {
            // Every free run lives in week 0 of the free-run plan, so weekIndex is ignored when
            // extra is set.
            this.selectedWeek =  RunnerAndroidApplication.getInstance().getFreeRunPlan().getWeek(0);
        } else {
            this.selectedWeek = RunnerAndroidApplication.getInstance().getDefaultTrainingPlan().getWeek(weekIndex);
        }
    }
}
