/*
 * Tests the TrainerRepository singleton against the c25k plan loaded at startup. It checks lookup
 * by id with fallback to the default trainer, the unlocked count and index lookup, and the comment
 * picked from a workout index and the weeks missed. It also checks the voice track picked from a
 * step type, or from 19 plus a workout index.
 */
package com.pelvivio.aps.runner.model.data.trainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.data.TrainingPlan;

/**
 * The trainers of res/values (coach, the default, and buddy), their comments for the c25k plan
 * and their voice cues, as the workout tab and the run service look them up.
 */
@RunWith(RobolectricTestRunner.class)
public class TrainerRepositoryTest {

    private TrainingPlan plan;

    @Before
    public void setUp() {
        // The plan comes from the application's start and is passed to every lookup.
        plan = RunnerAndroidApplication.getInstance().getDefaultTrainingPlan();
    }

    @Test
    public void unknownTrainerFallsBackToTheDefaultOne() {
        TrainerRepository trainers = TrainerRepository.getInstance();

        Trainer buddy = trainers.getTrainer("buddy", plan);
        assertEquals("buddy", buddy.getTrainerId());
        // buddy sits at index 1, which is also what getUnlockedTrainer(1, plan) returns below.
        assertEquals(1, buddy.getIndex());
        assertFalse(buddy.isDefault());

        // An unknown id gives the default trainer, not null.
        Trainer fallback = trainers.getTrainer("nobody", plan);
        assertEquals("coach", fallback.getTrainerId());
        assertTrue(fallback.isDefault());

        // neither trainer has an unlock text, so both are open
        assertFalse(buddy.isLocked());
        assertEquals(2, trainers.countUnlocked());
        assertEquals("buddy", trainers.getUnlockedTrainer(1, plan).getTrainerId());
        // With two unlocked trainers, an index past them gives null.
        assertNull(trainers.getUnlockedTrainer(2, plan));
    }

    @Test
    public void commentFollowsTheWeeksSinceTheLastWorkout() {
        Trainer coach = TrainerRepository.getInstance().getTrainer("coach", plan);

        // no week missed: the description of the workout shown (entries 3 on, one per workout)
        assertTrue(coach.getComment(0, 0).startsWith("Week 1 Day 1:"));
        // Index 8 is week 8 / 3 + 1 = 3, day 8 % 3 + 1 = 3; index 26 is week 9 day 3.
        assertTrue(coach.getComment(8, 0).startsWith("Week 3 Day 3:"));
        assertTrue(coach.getComment(26, 0).startsWith("Week 9 Day 3:"));
        // one week missed, two or three, four and more: entries 0, 1 and 2 whatever the workout
        String oneWeek = "A week since your last workout. Time to get back on track!";
        String twoWeeks = "Two weeks or more without a run: take it easy today.";
        String month = "A month or more away: think about repeating an earlier week.";
        assertEquals(oneWeek, coach.getComment(4, 1));
        assertEquals(twoWeeks, coach.getComment(4, 3));
        assertEquals(month, coach.getComment(4, 4));
        // Twelve missed weeks still give the month entry, even for the first workout.
        assertEquals(month, coach.getComment(0, 12));
    }

    @Test
    public void voiceCueIsTheTrackOfItsType() {
        Trainer coach = TrainerRepository.getInstance().getTrainer("coach", plan);

        // the run service plays the cue of a step's type (0 warm-up, 1 walk, 2 jog, 4 cool-down)
        assertEquals(R.raw.audio_warmup, coach.getVoiceTrack(0));
        assertEquals(R.raw.audio_walk, coach.getVoiceTrack(1));
        assertEquals(R.raw.audio_jog, coach.getVoiceTrack(2));
        assertEquals(R.raw.audio_cooldown, coach.getVoiceTrack(4));
        // Types 14 and 18 map to the complete and get-ready cues.
        assertEquals(R.raw.audio_complete, coach.getVoiceTrack(14));
        assertEquals(R.raw.audio_get_ready, coach.getVoiceTrack(18));
        // the workout tab plays 19 + the chosen workout: W1D1 first, W9D3 at 19 + 26
        assertEquals(R.raw.audio_w_1_d_1, coach.getVoiceTrack(19));
        // 19 + 10: workout 10 is week 10 / 3 + 1 = 4, day 10 % 3 + 1 = 2.
        assertEquals(R.raw.audio_w_4_d_2, coach.getVoiceTrack(19 + 10));
        assertEquals(R.raw.audio_w_9_d_3, coach.getVoiceTrack(19 + 26));
        // 46 = 19 + 27 is one past the last workout, week 9 day 3, and maps to the free-run cue.
        assertEquals(R.raw.audio_free_run_run, coach.getVoiceTrack(46));
    }
}
