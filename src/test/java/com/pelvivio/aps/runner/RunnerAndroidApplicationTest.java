/*
 * Checks what the application's start leaves in place under Robolectric: the base URL pointing at
 * the StandInServer, the c25k and free-run plans, the default trainer, the passport and the image
 * loader. It also checks the static content fetched from the server. The server is started once
 * for the class and serves a search document whose values the test waits for.
 */
package com.pelvivio.aps.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelvivio.aps.runner.model.data.AppStaticContent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.content.StaticContentStore;
import app.data.TrainingPlan;
import standin.StandInServer;

/**
 * The application's start under Robolectric, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class RunnerAndroidApplicationTest {

    /**
     * Static because the class-level setup and teardown share it.
     */
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Robolectrics.startServer();
        // The JSON served at this path gives the search placeholder and guidance the test later
        // waits for.
        server.putDocument("/static/dynamicMessages.json",
                "{\"Search\":{\"searchPlaceholderMsg\":\"Find a race\",\"searchGuidanceMsg\":\"Type a city\"}}");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void startLoadsThePlansTheTrainerAndTheServerContent() {
        RunnerAndroidApplication app = (RunnerAndroidApplication) RuntimeEnvironment.getApplication();

        // The base URL points at the local server on its port.
        assertEquals("http://127.0.0.1:" + StandInServer.PORT, RunnerAndroidApplication.getBaseUrl());
        TrainingPlan plan = app.getDefaultTrainingPlan();
        assertEquals("c25k", plan.getId());
        // nine weeks of three workouts
        assertEquals(27, plan.getWeekCount());
        assertEquals("Week 9 Day 3", plan.getWeek(26).getName());
        // week 1 day 1: warm-up, eight times jog 60 s and walk 90 s, cool-down
        assertEquals(18, plan.getWeek(0).getStepCount());
        // 300 + 8 * 150 + 300 = 1800 s for week 1 day 1.
        assertEquals(300 + 8 * 150 + 300, plan.getWeek(0).getTotalDuration());
        assertEquals("freerun", app.getFreeRunPlan().getId());
        assertEquals("coach", app.getTrainer().getTrainerId());
        assertNotNull(RunnerAndroidApplication.getPassport());
        assertNotNull(app.getImageLoader());

        // The content loads in the background, so the wait ends only when the placeholder from the
        // served document is there, not on content loaded before it.
        AppStaticContent content = Robolectrics.await(() -> {
            AppStaticContent loaded = StaticContentStore.getInstance().loadStaticContent();
            return loaded != null && "Find a race".equals(loaded.getSearchContent().getPlaceholderMsg()) ? loaded : null;
        });
        assertEquals("Type a city", content.getSearchContent().getGuidanceMsg());
        assertTrue(content.getLocalUpdateDate() != null);
    }
}
