/*
 * Shows a list of badges one after another, each in BadgeCongratulationActivity, and finishes once
 * the queue is empty. Each congratulation is started with request code 1011, and its result,
 * whatever the result code, triggers the next badge. The queue is consumed from the front and
 * saved across recreation, so a restored activity continues where it left off instead of starting
 * again.
 */
package com.pelvivio.aps.runner.ui.view.community;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.ui.view.badge.BadgeCongratulationActivity;
import com.pelvivio.aps.runner.ui.view.base.RunnerCompatBaseActivity;
import com.pelvivio.runner.dataset.badge.Badge;

import java.util.ArrayList;
import java.util.List;

/**
 * 依次向用户展示传入的徽章。
 */
public class CommunityPopupBaseActivity extends RunnerCompatBaseActivity {
    /**
     * Pending badges; the head is removed just before it is shown.
     */
    List<Badge> badges = null;

    private void showNextBadge() {
        // A null or empty list finishes at once, e.g. when started without EXTRA_BADGE_LIST.
        if (badges != null && badges.size() > 0) {
            Badge badge = badges.get(0);
            badges.remove(0);
            showBadgeCongratulation(badge);
        } else {
            finish();
        }
    }

    public static void start(Context context, ArrayList<Badge> badges){
        Intent intent = new Intent(context,CommunityPopupBaseActivity.class);
        intent.putParcelableArrayListExtra("EXTRA_BADGE_LIST", badges);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code moves on; only the request code is checked.
        if (requestCode == 1011) {
            showNextBadge();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_workout_popup_base);
        if (savedInstanceState != null) {
            // A congratulation screen is already open; its result moves the queue on.
            badges = savedInstanceState.getParcelableArrayList("EXTRA_BADGE_LIST");
        } else {
            badges = getIntent().getParcelableArrayListExtra("EXTRA_BADGE_LIST");

            showNextBadge();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (badges != null) {
            // Saved as a new ArrayList because putParcelableArrayList needs an ArrayList.
            outState.putParcelableArrayList("EXTRA_BADGE_LIST", new ArrayList<>(badges));
        }
    }

    public void showBadgeCongratulation(Badge badge) {
        BadgeCongratulationActivity.start(1011, CommunityPopupBaseActivity.this, badge);
    }
}
