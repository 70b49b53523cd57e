/*
 * Picks a label colour from an exercise step's group and the current trainer's theme.
 */
package workout;

import android.graphics.Color;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;

import app.data.SampleRange;

/**
 * Colour of an exercise label on the workout screen. Jog steps (group 2) are shown in the
 * trainer's highlight colour, as the timer clock switches to its alternate colour for them; every
 * other step, and the finished workout (no step), is shown in white.
 */
public final class ExerciseColors {

    /** Group of a jog step. */
    private static final int GROUP_JOG = 2;

    private ExerciseColors() {
    }

    public static int getColor(SampleRange exercise) {
        // A null step, as after the workout ends, and steps of any other group go straight to
        // white.
        if (exercise != null && exercise.getGroup() == GROUP_JOG) {
            RunnerAndroidApplication app = RunnerAndroidApplication.getInstance();
            Trainer trainer = app.getTrainer();
            // A highlight id of 0 counts as no colour, so a missing trainer or a theme without one
            // falls back to white. The id is resolved through the application's resources.
            if (trainer != null && trainer.getTheme().getHighlightColor() != 0) {
                return app.getResources().getColor(trainer.getTheme().getHighlightColor());
            }
        }
        return Color.WHITE;
    }
}
