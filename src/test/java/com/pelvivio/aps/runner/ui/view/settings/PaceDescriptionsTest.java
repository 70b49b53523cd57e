/*
 * Drives the settings tab under Robolectric with native graphics. It builds the tab activity,
 * finds the pace row by its preference key and taps it. It then checks the page that replaces the
 * settings fragment in R.id.content: its three rows, the highlight of a tapped row, and the id
 * lookup of the voice cues. After each action the test idles the main looper, so that work the
 * click queued there runs before the assertions.
 */
package com.pelvivio.aps.runner.ui.view.settings;

import static com.pelvivio.aps.runner.Robolectrics.screenshot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.data.AudioCueResources;

/**
 * The pace descriptions, opened from their row of the settings tab: the three paces, the tapped
 * one highlighted, and the voice cue each row plays.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaceDescriptionsTest {

    @Test
    public void theSettingsRowOpensThePacesAndATappedPaceIsHighlighted() throws Exception {
        TabSettingsActivity tab = Robolectric.buildActivity(TabSettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TabSettingsActivity.class)).setup().get();
        SystemSettingsFragment settings = (SystemSettingsFragment) tab.getSupportFragmentManager().findFragmentById(R.id.content);
        ListView list = settings.getListView();
        // Position of the pace row in the adapter. The loop scans every row, so if the key
        // appeared twice the last match would win.
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("pace_description".equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                row = i;
            }
        }
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // Runs whatever the item click queued on the main looper, such as a fragment transaction,
        // before the content fragment is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(tab.getSupportFragmentManager().findFragmentById(R.id.content) instanceof PaceDescriptionFragment);
        LinearLayout paces = tab.findViewById(R.id.paces);
        assertEquals(3, paces.getChildCount());
        assertEquals("Steady run", title(paces.getChildAt(0)).getText().toString());
        assertEquals("Tempo run", title(paces.getChildAt(1)).getText().toString());
        assertEquals("Fast run", title(paces.getChildAt(2)).getText().toString());

        paces.getChildAt(1).performClick();
        // Advances the looper clock by 100 ms, so tasks posted with a delay of up to that long run
        // before the screenshot and the color checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        screenshot(tab, "workout-pace-descriptions");
        int white = tab.getResources().getColor(R.color.white);
        // The tapped second row shows white text, while the first, untapped row keeps black.
        assertEquals(white, title(paces.getChildAt(1)).getCurrentTextColor());
        assertEquals(tab.getResources().getColor(R.color.black), title(paces.getChildAt(0)).getCurrentTextColor());

        // the cues: 1 the introduction played on opening, then fast 2, tempo 3, steady 4
        assertEquals(R.raw.audio_general_pace_descr, AudioCueResources.getAudioResourceId(tab, 1));
        assertEquals(R.raw.audio_general_fast_run_descr, AudioCueResources.getAudioResourceId(tab, 2));
        assertEquals(R.raw.audio_general_tempo_run_descr, AudioCueResources.getAudioResourceId(tab, 3));
        assertEquals(R.raw.audio_general_steady_run_descr, AudioCueResources.getAudioResourceId(tab, 4));
        // Cue numbers past the four known ones give -1, so 5 maps to no resource.
        assertEquals(-1, AudioCueResources.getAudioResourceId(tab, 5));
    }

    /**
     * Finds a pace row's title by R.id.text1 inside that row; findViewById gives null if the row
     * has no such view.
     */
    private static TextView title(View row) {
        return row.findViewById(R.id.text1);
    }
}
