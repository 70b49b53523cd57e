/*
 * Single activity that hosts one of three community pages, picked by the EXTRA_START_PAGE int: 101
 * the news list, 102 profile editing, and 103 the connections list, whose mode comes from
 * EXTRA_CONNECTIONS_FOLLOWING. Any other value leaves the content empty. Three static starters
 * build the matching intents. Every creation applies the trainer's theme style and resets the
 * FindUsersPresenter from this activity's view model provider. A back press first closes a visible
 * alert view, then lets a BackHandlingFragment in the content container consume it, and only
 * otherwise falls back to the default behaviour.
 */
package com.pelvivio.aps.runner.ui.view.community;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;
import com.pelvivio.aps.runner.ui.view.account.EditProfileFragment;
import com.pelvivio.aps.runner.ui.view.base.BackHandlingFragment;
import com.pelvivio.aps.runner.ui.view.base.BaseFragment2;
import com.facebook.R;

import app.lifecycle.ViewModelProviderFactory;

import app.connections.ConnectionsFragment;

import app.social.FindUsersPresenter;

/**
 * 承载社区页面的Activity
 */
public class CommunityContainerActivity extends CommunityBaseActivity {
    private View alertView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Trainer trainer = RunnerAndroidApplication.getInstance().getTrainer();
        // The trainer's theme is set before setContentView so the inflated views pick it up.
        setTheme(trainer.getTheme().getThemeStyle());

        setContentView(com.pelvivio.aps.c25k.R.layout.activity_community_container);

        alertView = findViewById(com.pelvivio.aps.c25k.R.id.viewAlert);

        applyTrainerTheme(trainer);
        // Runs on every creation, including recreation after a configuration change.
        ViewModelProviderFactory.of(this).get(FindUsersPresenter.class).reset();

        BaseFragment2 pageFragment = null;
        Intent intent = getIntent();
        int page = intent.getIntExtra("EXTRA_START_PAGE", 0);
        switch (page) {
            case 102:
                pageFragment = new EditProfileFragment();
                break;
            case 101:
                pageFragment = new NewsListFragment();
                break;
            case 103: {
                boolean following = intent.getBooleanExtra("EXTRA_CONNECTIONS_FOLLOWING", false);
                pageFragment = ConnectionsFragment.newInstance(following);
                break;
            }
        }

        // Added only on a fresh start; after recreation the restored fragment is kept.
        if (pageFragment != null && savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // R.id.content comes from the imported R class, while this app's own layout and view
            // ids are written with the full package name.
            ft.add(R.id.content, pageFragment);
            ft.commit();
        }
    }

    /**
     *修改用户的个人资料页面
     * @param context
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, CommunityContainerActivity.class);
        intent.putExtra("EXTRA_START_PAGE", 102);
        context.startActivity(intent);
    }

    /**
     * 打开社区页面
     * @param context
     */
    public static void startCommunity(Context context) {
        Intent intent = new Intent(context, CommunityContainerActivity.class);
        intent.putExtra("EXTRA_START_PAGE", 101);
        context.startActivity(intent);
    }

    /**
     * 显示好友列表
     * @param context
     * @param following 关注  true following page,否则 follower page
     */
    public static void startConnections(Context context, boolean following){
        Intent intent = new Intent(context, CommunityContainerActivity.class);
        intent.putExtra("EXTRA_START_PAGE", 103);
        intent.putExtra("EXTRA_CONNECTIONS_FOLLOWING", following);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // A visible alert view takes the back press and is hidden instead.
        if (alertView.getVisibility() == View.VISIBLE) {
            alertView.setVisibility(View.GONE);
            return;
        }
        boolean handled = false;
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content);
        if (currentFragment != null && currentFragment instanceof BackHandlingFragment) {
            // The fragment decides; returning false lets the activity handle back as usual.
            handled = ((BackHandlingFragment) currentFragment).handleBackPressed();
        }

        if (!handled) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPendingRefresh() {
    }
}
