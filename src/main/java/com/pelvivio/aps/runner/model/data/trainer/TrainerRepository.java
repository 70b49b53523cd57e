/*
 * Lazily created singleton that counts trainers and builds Trainer objects by their position in
 * the trainers_id array. Each query builds fresh Trainer instances, so each lookup reads the
 * resources and each locked trainer's saved file again. Lookups by ordinal skip locked trainers,
 * and the lookup by id falls back to the default trainer id.
 */
package com.pelvivio.aps.runner.model.data.trainer;

import android.content.Context;
import android.content.res.Resources;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;

import app.data.TrainingPlan;

public class TrainerRepository {

    private static TrainerRepository instance;

    private Context context;
    private int trainerCount;

    // Should be called only once at startup
    private TrainerRepository(Context context) {
        this.context = context;
        String values[] = context.getResources().getStringArray(R.array.trainers_id);
        // Cached once as the number of entries in trainers_id.
        trainerCount = values.length;
    }

    public static TrainerRepository getInstance() {
        if (instance == null) {
            instance = new TrainerRepository(RunnerAndroidApplication.getInstance());
        }
        return instance;
    }

    public int countUnlocked() {
        int result = 0;
        for (int i = 0; i < trainerCount; i++) {
            // A null unlockInfo is enough here because only the locked state is checked.
            Trainer trainer = new Trainer(context, i, null);
            if (!trainer.isLocked()) {
                result += 1;
            }
        }
        return result;
    }

    /**
     * ordinal counts only unlocked trainers. If trainer 0 is locked and 1 and 2 are unlocked,
     * ordinal 1 returns index 2. An ordinal past the last unlocked trainer returns null.
     */
    public Trainer getUnlockedTrainer(int ordinal, TrainingPlan unlockInfo) {
        int result = 0;
        for (int i = 0; i < trainerCount; i++) {
            Trainer trainer = new Trainer(context, i, unlockInfo);
            if (!trainer.isLocked()) {
                if (result == ordinal) {
                    return trainer;
                } else {
                    result += 1;
                }
            }
        }
        return null;
    }

    public Trainer getTrainer(String trainerId, TrainingPlan unlockInfo) {
        Resources resources = context.getResources();
        String[] ids = resources.getStringArray(R.array.trainers_id);
        int i = 0;
        for (String id : ids) {
            // A null trainerId matches the first entry.
            if (trainerId == null || id.equals(trainerId)) {
                return new Trainer(context, i, unlockInfo);
            } else {
                i++;
            }
        }
        // Check if the default is accesible
        String defaultId = resources.getString(R.string.default_trainer_id);
        i = 0;
        for (String id : ids) {
            if (id.equals(defaultId)) {
                return new Trainer(context, i, unlockInfo);
            } else {
                i++;
            }
        }
        return null;
    }

}
