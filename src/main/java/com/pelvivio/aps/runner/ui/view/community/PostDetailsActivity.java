/*
 * Hosts PostDetailsFragment for one feed post. The fragment is built from a parcelable Post when
 * the intent carries one, otherwise from a numeric post id, and is also told whether to open the
 * keyboard. setMaskVisible shows or hides the mask view over the action bar.
 */
package com.pelvivio.aps.runner.ui.view.community;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.data.feed.Post;
import com.pelvivio.aps.runner.ui.view.base.RunnerCompatBaseActivity;

public class PostDetailsActivity extends RunnerCompatBaseActivity {
    private View maskView;

    void setMaskVisible(boolean visible) {
        maskView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_details);

        maskView = findViewById(R.id.view_mask_action_bar);

        applyTrainerTheme(RunnerAndroidApplication.getInstance().getTrainer());

        Post post = getIntent().getParcelableExtra("EXTRA_POST");
        // Without the extra, the id defaults to 0.
        long postId = getIntent().getIntExtra("EXTRA_POST_ID", 0);
        boolean showKeyboard = getIntent().getBooleanExtra("EXTRA_SHOW_KEYBOARD", false);

        // On recreation the fragment manager restores the fragment itself, so adding it only on a
        // fresh start avoids a second copy.
        if (savedInstanceState == null) {
            PostDetailsFragment fragment = post == null ? PostDetailsFragment.newInstanceById(postId, showKeyboard) : PostDetailsFragment.newInstance(post, showKeyboard);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(com.facebook.R.id.content, fragment, "fragment_FeedDetailsFragment");
            transaction.commit();
        }
    }
}
