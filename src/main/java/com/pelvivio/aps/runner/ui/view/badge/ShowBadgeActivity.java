/*
 * Displays one badge, either to its owner or to someone else, and lets the owner share an earned
 * badge as an image. start puts the badge and a user string in the intent. onCreate finishes if
 * the badge is missing, resolves the current user's id from the session, then lets bindBadge
 * choose the texts and share-button visibility from ownership and earned state. Sharing runs the
 * same prepare, capture and restore steps as the congratulation screen, but only messageView is
 * rewritten. shareHandler receives forwarded activity results and reports through the
 * ShareListener callbacks.
 */
package com.pelvivio.aps.runner.ui.view.badge;

import android.content.Context;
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
import com.pelvivio.aps.runner.model.data.MobileUser;
import com.pelvivio.aps.runner.presenter.community.ImagePostType;
import com.pelvivio.aps.runner.ui.view.base.ActivityShareController;
import com.pelvivio.aps.runner.ui.view.base.RunnerCompatBaseActivity;
import com.pelvivio.aps.runner.ui.view.base.ShareController;
import com.pelvivio.aps.runner.ui.view.share.CommunityPostActivity;
import com.pelvivio.aps.runner.ui.widget.badge.ShareItems;
import com.pelvivio.runner.dataset.badge.Badge;
import com.flurry.android.FlurryAgent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import badges.BadgeIcons;

public class ShowBadgeActivity extends RunnerCompatBaseActivity implements ShareController.ShareListener{
    private static final String TAG = ShowBadgeActivity.class.getSimpleName();
    private static final String EXTRA_BADGE = "EXTRA_BADGE";
    private static final String EXTRA_BADGE_USER = "EXTRA_BADGE_USER";
    private Badge badge = null;

    private TextView nameView;
    private TextView messageView;
    private TextView earnDateView;
    private TextView otherEarnsView;
    private ImageView iconView;

    /**
     * Stays null without a session or current user, and then no badge counts as the user's own.
     */
    private String currentUserId;
    /**
     * The string passed to start; bindBadge feeds it to getUserBadgeMessage when the badge is not
     * the current user's.
     */
    private String badgeUserId;

    private View shareButton;
    private View closeButton;
    private com.pelvivio.aps.runner.ui.widget.badge.ShareItems shareItems;

    private ShareController shareHandler;

    /**
     * Restore must follow the capture, or the share controls stay hidden.
     */
    private void shareToCommunity() {
        prepareShareView();
        Bitmap contentBitmap = captureContentBitmap();
        shareBitmap(contentBitmap);
        restoreView();
    }

    private void shareToFacebook() {
        prepareShareView();
        Bitmap contentBitmap = captureContentBitmap();
        shareHandler.shareImage(contentBitmap, this);
        restoreView();
    }

    private Bitmap captureContentBitmap() {
        ViewGroup viewRoot = findViewById(R.id.layout_root);
        // Captures layout_root's first child at its current size, after laying the root out at its
        // layout-param size.
        Bitmap bitmap = Bitmap.createBitmap(viewRoot.getChildAt(0).getWidth(), viewRoot.getChildAt(0).getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        viewRoot.layout(0, 0, viewRoot.getLayoutParams().width, viewRoot.getLayoutParams().height);
        viewRoot.draw(canvas);
        return bitmap;
    }

    /**
     * Hides the share controls from the capture and rewrites only the message, using the user
     * message built from the current user's full name.
     */
    private void prepareShareView() {
        shareButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
        shareItems.setVisibility(View.GONE);
        String shareMessage;
        UserSession userSession = UserSession.load();
        final String name = userSession.getCurrentUser().getFullName();
        shareMessage = badge.getUserBadgeMessage(name);
        messageView.setText(shareMessage);
    }

    /**
     * Resetting to getMessage matches bindBadge. Sharing is only reachable through the share
     * button, which needs an earned badge owned by the current user, and for such a badge
     * bindBadge also shows getMessage.
     */
    private void restoreView() {
        messageView.setText(badge.getMessage());
        shareButton.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
        shareItems.setVisibility(View.VISIBLE);
    }

    private void bindBadge() {
        // Owned only when the badge has a user id equal to currentUserId; a null currentUserId
        // makes equals return false.
        final boolean isMyBadge = badge.getUserId() != null && badge.getUserId().equals(currentUserId);
        nameView.setText(badge.getName());
        String message = badge.getMessage();
        if (!isMyBadge) {
            message = badge.getUserBadgeMessage(badgeUserId);
        }
        messageView.setText(message);
        /* The following logic is. If badge was earned, set message, else set
           message asking how to earn badge */
        int otherEarns = badge.getAnnualCount() == 0 && badge.getCount() > 0 ? 1 : badge.getAnnualCount();
        otherEarnsView.setText(String.format(Locale.US, getString(R.string.badge_people_earned_this_year),
                otherEarns));
        boolean wasEarned = badge.getCount() > 0;
        // Sharing is offered only for an earned badge that belongs to the current user.
        shareButton.setVisibility(wasEarned && isMyBadge ? View.VISIBLE : View.GONE);
        // Earned badges show a fixed US month/day/year date, or an empty line when the date is
        // missing. Unearned badges overwrite the message set above with the earn instructions and
        // mark the badge as not earned.
        if (wasEarned) {
            // Set date
            final DateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            String earnDate;
            if(badge.getEarnDate() != null){
                earnDate = sdf.format(badge.getEarnDate());
                earnDateView.setText(String.format(Locale.US, getString(R.string.badge_earned_on_date),
                        earnDate));
            }else{
                earnDateView.setText("");
            }
        } else {
            // Set Earn description
            messageView.setText(badge.getEarnMessage());
            earnDateView.setText(R.string.badge_not_earned);
        }
        String iconKey = badge.getIcon();
        iconView.setImageResource(BadgeIcons.getIconResId(this, iconKey));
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
        // Every result is passed on to shareHandler after the base class has seen it.
        shareHandler.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_badge);
        // Badge passed in as extra
        badge = getIntent().getParcelableExtra(EXTRA_BADGE);
        // finish() does not stop onCreate, so return right after it when the badge is missing.
        if(badge == null) {
            // If no badge, nothing to view, close out activity
            finish();
            return;
        }
        // Read only after the badge check, since an activity finishing early never binds.
        badgeUserId = getIntent().getStringExtra(EXTRA_BADGE_USER);
        // Get Views
        nameView = findViewById(R.id.tv_badge_name);
        messageView = findViewById(R.id.tv_badge_message);
        earnDateView = findViewById(R.id.tv_badge_earn_date);
        otherEarnsView = findViewById(R.id.tv_badge_other_earns);

        iconView = findViewById(R.id.iv_badge);

        shareButton = findViewById(R.id.text_view_share);
        shareButton.setOnClickListener(this::onShare);

        closeButton = findViewById(R.id.image_view_close);
        closeButton.setOnClickListener(v -> finish());

        shareHandler = new ActivityShareController(this);
        shareHandler.setShareListener(this);

        shareItems = findViewById(R.id.share_items);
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

        // Resolved before bindBadge, which needs currentUserId to decide ownership. The null
        // checks mean a missing login only makes the badge count as not owned.
        UserSession session = UserSession.load();
        if (session != null) {
            MobileUser currentUser = session.getCurrentUser();
            if (currentUser != null) {
                currentUserId = String.valueOf(currentUser.getUserId());
            }
        }
        // Bind badge
        bindBadge();

    }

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
     * Takes a View so it can serve as the share button's click listener through a method
     * reference; it only reveals the share options.
     */
    public void onShare(View view) {

        shareItems.show();
    }

    /**
     * Uses plain startActivity, so any Context can launch the screen and no request code is
     * involved.
     */
    public static void start(final Context context, final Badge badge, String userId) {
        final Intent intent = new Intent(context, ShowBadgeActivity.class);
        intent.putExtra(EXTRA_BADGE, (Parcelable) badge);
        intent.putExtra(EXTRA_BADGE_USER, userId);
        context.startActivity(intent);
    }

    @Override
    public void onShareFailed(Exception exception) {
        // The failure is always logged. A missing Facebook app then shows the exception's own
        // message, and any other failure shows the generic Facebook error string.
        Log.e(TAG, "onShareLinkFailed", exception);
        // Toast the error to the user...
        if (exception instanceof MissingFacebookAppException) {
            Toast.makeText(ShowBadgeActivity.this, exception.getMessage(), Toast.LENGTH_LONG)
                    .show();
        } else {
            Toast.makeText(ShowBadgeActivity.this,getString(R.string.facebook_error_msg),
                            Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void shareBitmap(Bitmap bitmap) {
        CommunityPostActivity.start(this, bitmap, getString(R.string.share_badge_message), null, ImagePostType.BADGE);
    }

}
