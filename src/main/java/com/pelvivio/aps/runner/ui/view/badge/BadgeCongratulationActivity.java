/*
 * Shows a congratulation screen for the badge passed in the launching intent and lets the user
 * share it as an image. The share button opens ShareItems. Its Facebook or community choice
 * rewrites the texts into a share layout built from the current user's name, snapshots the content
 * into a bitmap, hands the bitmap to shareHandler or CommunityPostActivity, then restores the
 * congratulation texts. shareHandler gets activity results forwarded from onActivityResult,
 * reports back through the ShareListener callbacks and is released in onDestroy.
 */
package com.pelvivio.aps.runner.ui.view.badge;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.config.UserSession;
import com.pelvivio.aps.runner.exception.MissingFacebookAppException;
import com.pelvivio.aps.runner.presenter.community.ImagePostType;
import com.pelvivio.aps.runner.ui.view.base.ActivityShareController;
import com.pelvivio.aps.runner.ui.view.base.RunnerCompatBaseActivity;
import com.pelvivio.aps.runner.ui.view.base.ShareController;
import com.pelvivio.aps.runner.ui.view.share.CommunityPostActivity;
import com.pelvivio.aps.runner.ui.widget.badge.ShareItems;
import com.pelvivio.runner.dataset.badge.Badge;
import com.flurry.android.FlurryAgent;

import badges.BadgeIcons;

public class BadgeCongratulationActivity extends RunnerCompatBaseActivity implements ShareController.ShareListener{
    private static final String TAG = BadgeCongratulationActivity.class.getSimpleName();
    private static final String EXTRA_BADGE = "EXTRA_BADGE";
    private Badge badge = null;
    private View closeButton;
    private View shareButton;
    private com.pelvivio.aps.runner.ui.widget.badge.ShareItems shareItems;
    private TextView messageView;
    private ImageView badgeIcon;
    private TextView badgeNameView;
    private TextView descriptionView;
    private TextView headerView;

    private ShareController shareHandler;

    /**
     * Prepare, capture and restore run in one main-thread call, so the screen is not redrawn in
     * between and only the bitmap carries the share texts. Restore must follow the capture, or the
     * screen keeps the share layout with its controls hidden.
     */
    private void shareToCommunity() {
        prepareShareView();
        Bitmap contentBitmap = captureContentBitmap();
        shareBitmap(contentBitmap);
        restoreCongratulationView();
    }

    private void shareToFacebook() {
        prepareShareView();
        Bitmap contentBitmap = captureContentBitmap();
        shareHandler.shareImage(contentBitmap, this);
        restoreCongratulationView();
    }

    /**
     * The bitmap takes the size of view_root's first child. The root is laid out at its
     * layout-param size and drawn, so anything outside the child's bounds is clipped. ARGB_8888
     * uses four bytes per pixel, so a 1080 by 1800 child needs about 7.8 MB.
     */
    private Bitmap captureContentBitmap() {
        ViewGroup viewRoot = findViewById(R.id.view_root);
        Bitmap bitmap = Bitmap.createBitmap(viewRoot.getChildAt(0).getWidth(), viewRoot.getChildAt(0).getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        viewRoot.layout(0, 0, viewRoot.getLayoutParams().width, viewRoot.getLayoutParams().height);
        viewRoot.draw(canvas);
        return bitmap;
    }

    /**
     * Hides the three controls so they stay out of the capture. It then puts the current user's
     * full name in the header and the badge's user message, built from that name, in the
     * description. It expects a loaded session with a current user.
     */
    private void prepareShareView() {
        shareButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
        shareItems.setVisibility(View.GONE);
        UserSession userSession = UserSession.load();
        final String name = userSession.getCurrentUser().getFullName();

        headerView.setText(name);
        messageView.setText(R.string.badge_earned_badges);

        String message = badge.getUserBadgeMessage(name);
        descriptionView.setText(message);
    }

    /**
     * Undoes prepareShareView: the header goes back to the congratulation string, the message and
     * description go back to what bindBadge set, and the three controls become visible again.
     */
    private void restoreCongratulationView() {
        headerView.setText(R.string.badge_congratulations);
        messageView.setText(R.string.badge_you_earned_badges);
        descriptionView.setText(badge.getMessage());
        shareButton.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
        shareItems.setVisibility(View.VISIBLE);
    }

    /**
     * Only reveals the share options; the capture waits for a ShareItems choice.
     */
    private void onShareClicked() {
        shareItems.show();
    }


    @Override
    public void onShareSuccess() {
        FlurryAgent.logEvent("Badge Congratulations Shared successfully");
    }

    @Override
    public void onShareCancel(boolean isCancel) {
        //nothing
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, whatever its request code, is passed on to shareHandler after the base
        // class has seen it.
        shareHandler.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share_badge);
        badge = getIntent().getParcelableExtra(EXTRA_BADGE);
        // finish() does not return, so leave onCreate here; bindBadge would otherwise fail on a
        // null badge.
        if (badge == null){
            // The view fields and shareHandler stay null on this path, which onDestroy has to
            // allow for.
            finish();
            return;
        }

        closeButton = findViewById(R.id.image_view_close);
        closeButton.setOnClickListener(v -> finish());
        shareButton = findViewById(R.id.text_view_share);
        shareButton.setOnClickListener(v -> onShareClicked());

        messageView = findViewById(R.id.text_view_message);
        badgeIcon = findViewById(R.id.image_view_badge);
        badgeNameView = findViewById(R.id.text_view_badge_name);
        descriptionView = findViewById(R.id.text_view_badge_description);
        headerView = findViewById(R.id.text_view_header);

        shareItems = findViewById(R.id.share_items);
        // Both choices run the same prepare, capture and restore sequence and differ only in where
        // the bitmap goes.
        shareItems.setShareListener(new com.pelvivio.aps.runner.ui.widget.badge.ShareItems.ShareListener() {
            @Override
            public void onFacebookShare() {
                shareToFacebook();
            }

            @Override
            public void onCommunityShare() {
                shareToCommunity();
            }
        });

        bindBadge(badge);

        // Created after binding, yet before any click can trigger shareToFacebook.
        shareHandler = new ActivityShareController(this);
        shareHandler.setShareListener(this);    }

    @Override
    public void onDestroy() {
        // shareHandler is null when onCreate left early for a missing badge.
        if (shareHandler != null) {
            shareHandler.destroy();
        }
        shareHandler = null;
        super.onDestroy();
    }

    /**
     * The Parcelable cast selects the Parcelable putExtra overload, matching getParcelableExtra in
     * onCreate. The request code identifies this launch in the caller's onActivityResult.
     */
    public static void start(int requestCode, Activity activity, Badge badge) {
        final Intent intent = new Intent(activity, BadgeCongratulationActivity.class);
        intent.putExtra(EXTRA_BADGE, (Parcelable) badge);
        activity.startActivityForResult(intent, requestCode);
    }

    private void bindBadge(Badge badge) {
        messageView.setText(R.string.badge_you_earned_badges);
        String iconKey = badge.getIcon();
        // The icon key is resolved to a drawable resource id through BadgeIcons.
        badgeIcon.setImageResource(BadgeIcons.getIconResId(this, iconKey));
        badgeNameView.setText(badge.getName());
        descriptionView.setText(badge.getMessage());
    }

    private void shareBitmap(Bitmap bitmap) {
        CommunityPostActivity.start(this, bitmap, getString(R.string.share_badge_message), null, ImagePostType.BADGE);
    }

    @Override
    public void onShareFailed(Exception exception) {
        // The failure is always logged. A missing Facebook app then shows the exception's own
        // message, and any other failure shows the generic Facebook error string.
        Log.e(TAG, "onShareLinkFailed", exception);
        // Toast the error to the user...
        if (exception instanceof MissingFacebookAppException) {
            Toast.makeText(BadgeCongratulationActivity.this, exception.getMessage(), Toast.LENGTH_LONG)
                    .show();
        } else {
            Toast.makeText(BadgeCongratulationActivity.this,getString(R.string.facebook_error_msg),
                            Toast.LENGTH_LONG)
                    .show();
        }
    }
}
