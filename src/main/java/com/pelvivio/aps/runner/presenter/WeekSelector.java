package com.pelvivio.aps.runner.presenter;

import com.pelvivio.aps.runner.RunnerAndroidApplication;

import app.data.Workout;

public class WeekSelector {

    Workout selectedWeek;
    boolean freeRun;
    int weekIndex;

    public WeekSelector(int weekIndex, boolean freeRun) {
        this.weekIndex = weekIndex;
        this.freeRun = freeRun;
        // The week is looked up once, here. Later changes to the plans do not update selectedWeek.
        selectWeek(freeRun, weekIndex);
    }

    public Workout getSelectedWeek() {
        return selectedWeek;
    }

    public int getWeekIndex() {
        return weekIndex;
    }

    private void selectWeek(boolean freeRun, int weekIndex) {
        if (freeRun) {
            // Every free run lives in week 0 of the free-run plan, so weekIndex is ignored for a
            // free run.
            this.selectedWeek =  RunnerAndroidApplication.getInstance().getFreeRunPlan().getWeek(0);
        } else {
            this.selectedWeek = RunnerAndroidApplication.getInstance().getDefaultTrainingPlan().getWeek(weekIndex);
        }
    }
}
