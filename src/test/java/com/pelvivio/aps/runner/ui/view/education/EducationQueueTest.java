/*
 * Builds the main screen's tip queue by appending each dialog's queue in a fixed order, then
 * checks how EducationQueue walks it with hasNext and next, and what markCompleted does to the
 * done flags and to the walk's position.
 */
package com.pelvivio.aps.runner.ui.view.education;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ui.dialog.RateUsDialog;
import app.ui.dialog.RemindAccountDialog;
import app.ui.dialog.RemindCommunityDialog;
import app.ui.dialog.SignUpEventDialog;
import app.ui.dialog.TenKChallengeDialog;

/**
 * The main screen's tip queue, put together as EducationManager does it: the order the tips are
 * walked in, and what marking one completed does.
 */
@RunWith(RobolectricTestRunner.class)
public class EducationQueueTest {

    private static EducationQueue mainScreenQueue() {
        // Walk order follows append order. The expected key list below follows these calls one for
        // one.
        EducationQueue queue = RemindAccountDialog.createQueue();
        queue.append(RemindCommunityDialog.createQueue());
        queue.append(SignUpEventDialog.buildDialogs());
        queue.append(RateUsDialog.createQueue());
        queue.append(TenKChallengeDialog.createQueue());
        return queue;
    }

    @Test
    public void appendedTipsAreWalkedInOrderOnceEach() {
        EducationQueue queue = mainScreenQueue();

        List<String> walked = new ArrayList<>();
        while (queue.hasNext()) {
            walked.add(queue.next().key);
        }

        // The last key comes from the item that TenKChallengeDialog's queue puts in, not from the
        // class name.
        assertEquals(Arrays.asList("RemindAccountDialog", "RemindCommunityDialog", "SignUpEventDialog", "RateUsDialog",
                "Get10KDialog"), walked);
        assertFalse(queue.hasNext());
    }

    @Test
    public void markingATipCompletedFlagsOnlyThatTipAndRestartsTheWalk() {
        EducationQueue queue = mainScreenQueue();
        // Three next calls move the walk past the community reminder before it is marked.
        queue.next();
        queue.next();
        queue.next();

        // After marking, the walk starts again from the first tip. All five items come back, and
        // only the second one is done.
        queue.markCompleted("RemindCommunityDialog");

        List<String> walked = new ArrayList<>();
        List<Boolean> done = new ArrayList<>();
        while (queue.hasNext()) {
            EducationItem item = queue.next();
            walked.add(item.key);
            done.add(item.isDone());
        }
        assertEquals(5, walked.size());
        assertEquals("RemindAccountDialog", walked.get(0));
        assertEquals(Arrays.asList(false, true, false, false, false), done);
    }
}
