/*
 * Opens a comment list or a high-five list for one item, chosen by the EXTRA_CATEGORY integer.
 * Category 1 builds CommentListFragment from the guid, the empty-list flag and the source page;
 * category 2 builds HighFiveListFragment from the guid alone, and each logs an analytics event
 * first. Any other category, including the default 0 when the extra is absent, adds no fragment
 * and leaves the layout as set.
 */
package com.pelvivio.aps.runner.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.fragments.CommentListFragment;
import com.pelvivio.aps.runner.fragments.HighFiveListFragment;
import com.pelvivio.aps.runner.fragments.RunnerBaseFragment;
import com.flurry.android.FlurryAgent;

public class CommentHighFiveListActivity extends RunnerBaseActivity {
  public static final String TAG = CommentHighFiveListActivity.class.getSimpleName();

  @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_comment_high_five_list);

        int category = getIntent().getIntExtra("EXTRA_CATEGORY", 0);
        String category_guid = getIntent().getStringExtra("EXTRA_GUID");
        boolean self = getIntent().getBooleanExtra("EXTRA_EMPTY_LIST", false);
        String from = getIntent().getStringExtra("EXTRA_FROM");
        // A missing source page becomes an empty string, so neither the equals check nor the
        // comment fragment gets null.
        if(from==null) from= "";
        if (TextUtils.isEmpty(category_guid)) {
            Log.e(TAG, "No guid");
            finish();
        }
        RunnerBaseFragment fragment = null;
        String tag = "";
        switch (category) {
            case 1:
              if("journal".equals(from)){FlurryAgent.logEvent("BUDDY_VIEW_COMMENT");}
              else{FlurryAgent.logEvent("BUDDY_VIEW_COMMENT");}
                fragment = CommentListFragment.newInstance(category_guid,self,from);
                tag = "CommentListFragment";
                break;
            case 2:
            	FlurryAgent.logEvent("JOURNAL_VIEW_HIGHFIVE");
                fragment = HighFiveListFragment.newInstance(category_guid);
                tag = "HighFiveListFragment";
                break;
        }
        if (fragment != null) {
            FragmentTransaction ftr = getSupportFragmentManager().a();
            ftr.a(R.id.content, fragment, tag);
            ftr.a();
        }
    }
}
