/*
 * Hosts either the comment list or the high-five list for one workout, chosen by the
 * EXTRA_CATEGORY int from the launching intent: 1 adds a CommentListFragment, 2 a
 * HighFiveListFragment, and any other value adds nothing. Both fragments get the workout GUID from
 * EXTRA_GUID. The comment list also gets the empty-list flag and the source from EXTRA_FROM. Each
 * choice logs a Flurry event before the fragment is built, and the screen is themed from the
 * current trainer.
 */
package com.pelvivio.aps.runner.ui.view.community;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentTransaction;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;
import com.pelvivio.aps.runner.ui.view.base.BaseFragment2;
import com.pelvivio.aps.runner.ui.view.base.RunnerCompatBaseActivity;
import com.flurry.android.FlurryAgent;

/**
 * COMMENT 或者 HIGH FIVE
 */
public class CommentHighFiveListActivity extends RunnerCompatBaseActivity {
    public static final String logTag = CommentHighFiveListActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_high_five_list);

        Trainer trainer = RunnerAndroidApplication.getInstance().getTrainer();
        applyTrainerTheme(trainer);

        Intent intent = getIntent();
        int showType = intent.getIntExtra("EXTRA_CATEGORY", 0);
        String guid = intent.getStringExtra("EXTRA_GUID");
        boolean noComment = intent.getBooleanExtra("EXTRA_EMPTY_LIST", false);
        String from = intent.getStringExtra("EXTRA_FROM");

        // An absent EXTRA_FROM becomes an empty string, so the comment fragment receives "" rather
        // than null.
        from = from==null?"":from;

        // A missing or empty GUID logs an error and asks the activity to finish.
        if(TextUtils.isEmpty(guid)) {
            Log.e(logTag,"No guid");
            finish();
        }
        BaseFragment2 fragment = null;
        String tag = "";
        switch (showType) {
            case 1:
                if("journal".equals(from)){
                    FlurryAgent.logEvent("BUDDY_VIEW_COMMENT");
                }else {
                    FlurryAgent.logEvent("BUDDY_VIEW_COMMENT");
                }
                fragment = CommentListFragment.newInstance(guid, noComment, from);
                tag = "CommentListFragment";
                break;
            case 2:
                FlurryAgent.logEvent("JOURNAL_VIEW_HIGHFIVE");
                fragment = HighFiveListFragment.newInstance(guid);
                tag = "HighFiveListFragment";
                break;
        }
        // Added only on a fresh start; after recreation the fragment manager restores the earlier
        // fragment, so adding again would stack a duplicate.
        if (fragment != null && savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            // Added into the content container with a tag naming the fragment class, so it can
            // later be found by tag.
            ft.add(com.facebook.R.id.content, fragment,tag);
            ft.commit();
        }
    }
}
