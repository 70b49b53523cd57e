/*
 * Shows one event's details. The event passed in the launching intent is reloaded through a detail
 * presenter. When it arrives, the screen fills the detail view, picks a registration widget and,
 * after a delay, shows any earned badges. Favouriting goes through a favourite presenter: its
 * started callbacks set isFavorite before the server answers, its failure callbacks set it back,
 * and favoriteBusy blocks overlapping requests. Sharing by Facebook or email is refused until
 * eventLoaded is set. onCreate attaches the three presenters before reading the intent and calling
 * refreshEvent, and onDestroy detaches them.
 */
package com.pelvivio.aps.runner.ui.view.event;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.events.BadgeEarnView;
import app.events.BadgeListView;
import app.events.BadgePresenter;
import app.events.EventDetailPresenter;
import app.events.EventDetailView2;
import app.events.FavoritePresenter;
import app.events.FavoriteView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.eventbus.NamedFlagEvent;
import com.pelvivio.aps.runner.exception.MissingFacebookAppException;
import com.pelvivio.aps.runner.exception.network.RunnerNetworkUnavailableException;
import com.pelvivio.aps.runner.ui.view.account.CustomisePassportActivity;
import com.pelvivio.aps.runner.ui.view.base.ActivityShareController;
import com.pelvivio.aps.runner.ui.view.base.RunnerCompatBaseActivity;
import com.pelvivio.aps.runner.ui.view.base.ShareController;
import com.pelvivio.aps.runner.ui.view.education.EducationManager;
import com.pelvivio.aps.runner.ui.view.RunnerAndroidMainActivity;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;
import com.pelvivio.aps.runner.ui.widget.WidgetShare;
import com.pelvivio.aps.runner.ui.widget.event.EventDetailView;
import com.pelvivio.aps.runner.ui.widget.event.WidgetAvailable;
import com.pelvivio.aps.runner.ui.widget.event.WidgetUnavailable;
import com.pelvivio.aps.runner.ui.widget.FacebookManager;
import com.pelvivio.aps.runner.ui.widget.trainerStyle.TrainerColorProgressBar;
import com.pelvivio.aps.runner.utils.TrainerViewUtils;
import com.pelvivio.as3client.domain.Event;
import com.pelvivio.runner.dataset.badge.Badge;
import com.flurry.android.FlurryAgent;

import toast.ToastHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.ui.dialog.RemindCommunityDialog;

/**
 * Serves as the view for the badge, detail and favourite presenters and as the share listener, so
 * their results arrive through the overridden callbacks below.
 */
public class EventDetailActivity extends RunnerCompatBaseActivity implements ShareController.ShareListener, FavoriteView, EventDetailView2, BadgeListView {

    private static final String TAG = EventDetailActivity.class.getSimpleName();

    /**
     * Set by showEventDetails (and by onShareSuccess) and cleared by refreshEvent; the share and
     * favourite taps and the badge popup all check it.
     */
    private boolean eventLoaded = false;
    private boolean isFavorite = false;
    /**
     * True from a showAddStarted or showRemoveStarted callback until the matching success, failure
     * or no-internet callback; onFavoriteClick ignores taps while it is set.
     */
    private boolean favoriteBusy = false;
    /**
     * Read from EXTRA_FROM_POST_WORKOUT, default false; when true, finish also opens the main
     * screen on the community tab.
     */
    private boolean fromPostWorkout;

    private TransparentActionBar actionBar;
    private RelativeLayout bottomLayout;
    private WidgetShare shareView;
    private ShareController shareHelper;
    private TrainerColorProgressBar progressBar;
    private EventDetailView eventDetailView;
    private Event event;
    private EventDetailPresenter detailPresenter;
    private FavoritePresenter favoriteManager;
    private BadgeEarnView eventService;
    /**
     * Badges reported by the badge presenter are held here until the event has loaded;
     * showEarnedBadges nulls the field after opening the popup, so the same list is not shown
     * twice.
     */
    private List<Badge> earnedBadges;

    private void setupActionBar() {
        actionBar.clearButtons();
        actionBar.setCenterText(R.string.event);
        actionBar.setRightButton(R.drawable.ic_share, view -> onShareClick());
        actionBar.setSecondRightButton(R.drawable.ic_not_favorite, view -> onFavoriteClick());
        // Swaps the placeholder not-favourite icon for the one that matches isFavorite, so
        // readIntentExtras must run before this method.
        updateFavoriteIcon();
    }

    private void startCreateAccount() {
        final Intent intent = new Intent(this, CustomisePassportActivity.class);
        intent.putExtra("EXTRA_CREATE_ACCOUNT", false);
        // Request code 3011 is matched in onActivityResult, which reloads the event once the user
        // is signed in.
        startActivityForResult(intent, 3011);
    }

    public static void start(Activity activity, Event event) {
        // Opens the screen with isFavorite false, so the icon shows not-favourite until
        // showFavoriteState reports otherwise.
        startWithFavoriteState(activity, event, false);
    }

    private void refreshEvent() {
        // Clearing the flag first makes share and favourite taps refuse to act until showEvent
        // delivers the reloaded event.
        eventLoaded = false;
        setLoading(true);
        detailPresenter.loadEvent(event);
    }

    private void registerForEvent() {
        eventService.onRegisterEvent(event.getAssetId());
    }

    @Override
    public void showRemoveSucceeded(final Event event) {
        favoriteBusy = false;
        // isFavorite was already set by showRemoveStarted, so success only clears the busy flag
        // and posts the flag change under this screen's event id.
        NamedFlagEvent.post(this.event.getAssetId(), false);
    }

    @Override
    public void showAddSucceeded(final Event event) {
        favoriteBusy = false;
        showFavoriteAddedToast();
        NamedFlagEvent.post(this.event.getAssetId(), true);
    }

    @Override
    public void showRemoveStarted(final Event object) {
        // The icon flips before the server answers; showRemoveFailed puts it back to favourite if
        // the request fails.
        favoriteBusy = true;
        isFavorite = false;
        updateFavoriteIcon();
    }

    @Override
    public void showAddStarted(final Event object) {
        favoriteBusy = true;
        isFavorite = true;
        updateFavoriteIcon();
    }

    @Override
    public void showRemoveFailed(final Event event) {
        favoriteBusy = false;
        // A failed remove means the event is still a favourite, so the earlier optimistic change
        // is undone.
        isFavorite = true;
        updateFavoriteIcon();
        showServerNotResponding();
    }

    @Override
    public void showAddFailed(final Event event) {
        favoriteBusy = false;
        isFavorite = false;
        updateFavoriteIcon();
        showServerNotResponding();
    }

    @Override
    public void showFavoriteState(final boolean isFavorite) {
        this.isFavorite = isFavorite;
        updateFavoriteIcon();
    }

    @Override
    public void showNoInternet() {
        // Clearing the busy flag lets the next tap retry the request.
        favoriteBusy = false;
        ToastHelper.showToast(this, getString(R.string.empty_message_no_internet), 2 * 1000);
    }

    @Override
    public void showError(final Throwable throwable) {
        // A RunnerNetworkUnavailableException gets the no-internet toast; any other throwable gets
        // the generic server message.
        if (throwable instanceof RunnerNetworkUnavailableException) {
            showNoInternet();
            return;
        }

        showServerNotRespondingError();
    }

    @Override
    public void setLoading(final boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showEvent(final Event event) {
        // A null result keeps the event from the intent, so showEventDetails still has an event to
        // draw.
        if (event != null) {
            this.event = event;
        }
        showEventDetails();
    }

    private void onFavoriteClick() {
        // Checks run in this order: taps before loading are ignored, a signed-out user gets the
        // sign-in dialog, and a tap while a request is pending is dropped.
        if (!eventLoaded) return;
        if (!isUserSignedIn()) {
            showSignInRequiredDialog();
            return;
        }

        if (favoriteBusy) return;
        // Whether to add or remove is chosen from the current, possibly optimistic, isFavorite
        // value.
        if (isFavorite) {
            favoriteManager.removeFavorite(event);
        } else {
            favoriteManager.addFavorite(event);
        }
    }

    @Override
    public void showBadges(final List<Badge> badge) {
        // Badges can arrive before or after the event. If they come first they are kept here and
        // the delayed call in showEventDetails shows them. If they come later they are shown at
        // once.
        earnedBadges = badge;
        if (eventLoaded) {
            showEarnedBadges();
        }
    }

    private void onShareClick() {
        // Sharing before the event has loaded only shows a toast.
        if (!eventLoaded) {
            Toast.makeText(this, getString(R.string.event_details_error_not_load_finish_content), Toast.LENGTH_SHORT).show();
            return;
        }

        FlurryAgent.logEvent("SHARE_EVENT");
        shareView.show();
    }

    private String getEventUrl() {
        String url = event.getEventURL();
        // A null or blank URL falls back to a resource URL formatted with the asset id, and the
        // fallback is logged.
        if (url == null || url.trim().length() == 0) {
            url = getResources().getString(R.string.share_facebook_backup_server_url, event.getAssetId());
            Log.e(TAG, "event url is null id:" + event.getAssetId());
        }
        return url;
    }

    private void readIntentExtras() {
        Bundle params = this.getIntent().getExtras();
        // Expects the extras written by startWithFavoriteState; onCreate uses event.getAssetId
        // without a null check, so the "event" extra must be present.
        event = (Event) params.getSerializable("event");
        fromPostWorkout = params.getBoolean("EXTRA_FROM_POST_WORKOUT", false);
        // With no "isFavorite" extra, the field keeps its current value of false.
        isFavorite = params.getBoolean("isFavorite", isFavorite);
    }

    private void logViewDetails() {
        HashMap<String, String> hmap = new HashMap<>();
        String eventId = (event != null && event.getAssetId() != null) ?
                event.getAssetId() : "";
        hmap.put("assetId", eventId);
        FlurryAgent.logEvent("EVENT_VIEW_DETAILS", hmap);
    }

    private void setupRegisterWidget(final Event event) {
        // display the registration widget based on the registration status
        final String eventRegistrationUrl = event.getEventRegistrationURL();
        // Registration counts as open only when the status is REG_OPEN and the URL is non-empty
        // and valid; for example, REG_OPEN with an empty URL shows the unavailable widget.
        final boolean regOpen = Event.EventRegStatus.REG_OPEN == event.getEventRegStatus() &&
                !TextUtils.isEmpty(eventRegistrationUrl) && URLUtil.isValidUrl(eventRegistrationUrl);
        if (regOpen) {
            WidgetAvailable.create(this, bottomLayout, eventRegistrationUrl)
                           .setRegisterClickCallback(this::registerForEvent);
        } else {
            WidgetUnavailable.create(this, bottomLayout);
        }
    }

    @Override
    public void onShareSuccess() {
        FlurryAgent.logEvent("Event Details Shared successfully");
        eventLoaded = true;
        // Reports the completed share to the badge presenter under this event's asset id.
        eventService.onShareEvent(event.getAssetId());
    }

    private void showServerNotRespondingError() {
        ToastHelper.showToast(this, getString(R.string.empty_server_no_responding), 2000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On return from the account screen, the event is reloaded only if the user is now logged
        // in. Every result is also passed to shareHelper so that it receives share results.
        if (requestCode == 3011) {
            if (RunnerAndroidApplication.isUserLoggedIn()) {
                refreshEvent();
            }
        }
        shareHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_event_detail);

        TrainerViewUtils.setTrainerBackground(this, RunnerAndroidApplication.getInstance().getTrainer(), findViewById(R.id.view_root));
        actionBar = findViewById(R.id.actionBar);
        eventService = BadgePresenter.create();
        eventService.attachView(this);
        detailPresenter = new EventDetailPresenter();
        detailPresenter.attachView(this);
        favoriteManager = new FavoritePresenter();
        favoriteManager.attachView(this);
        progressBar = findViewById(com.facebook.R.id.progress_bar);
        eventDetailView = findViewById(R.id.event_detail_view);
        // The parent activity is cleared again in onDestroy, so the view stops referring to this
        // activity.
        eventDetailView.setParentActivity(this);
        bottomLayout = findViewById(R.id.view_event_bottom);
        readIntentExtras();
        setupActionBar();
        logViewDetails();

        shareView = findViewById(R.id.viewShare);
        shareView.setShown(false);
        // The Facebook callback hides the share panel before posting; the email callback leaves
        // the panel as it is.
        shareView.setShareCallbacks(() -> {
            shareView.setShown(false);
            shareOnFacebook();
        }, this::shareByEmail);

        shareHelper = new ActivityShareController(this);
        shareHelper.setListener(this);
        // Reports the view to the badge presenter using the event from the intent, then starts the
        // reload.
        eventService.onViewEvent(event.getAssetId());
        refreshEvent();
    }

    @Override
    public void onDestroy() {
        // Clears the view's link to this activity and detaches the three presenters attached in
        // onCreate before the base class tears down.
        eventDetailView.setParentActivity(null);
        eventDetailView = null;
        eventService.detachView();
        detailPresenter.detachView();
        favoriteManager.detachView();
        super.onDestroy();
    }

    /**
     * Display the earned badge pop up if there are any earned badges.
     */
    private void showEarnedBadges() {
        if (earnedBadges != null && !earnedBadges.isEmpty()) {
            // Passes a copy of the list to the popup, then nulls the field so a later showBadges
            // call with this field finds nothing to show.
            EventBadgePopupActivity.start(this, new ArrayList<>(earnedBadges));
            earnedBadges = null;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Coming from the post-workout flow, closing this screen opens the main screen on the
        // community tab and marks the community reminder as done once.
        if (fromPostWorkout) {
            // The community reminder is marked done, both in RemindCommunityDialog and in
            // EducationManager, only the first time this path runs.
            if (!RemindCommunityDialog.isCommunityReminded(this)) {
                RemindCommunityDialog.setCommunityReminded(this, true);
                EducationManager.markCompleted(RunnerAndroidMainActivity.class.getName(), "RemindCommunityDialog");
            }
            final Intent intent = new Intent(this, RunnerAndroidMainActivity.class);
            intent.putExtra("EXTRA_REDIRECT_TO_COMMUNITY", true);
            startActivity(intent);
        }
    }

    private void showServerNotResponding() {
        ToastHelper.showToast(this, getString(R.string.empty_server_no_responding), 2 * 1000);
    }

    private void showFavoriteAddedToast() {
        // The image toast uses the favourite icon and a duration value of 500.
        ToastHelper.showImageToast(this, getString(R.string.favorite_event_added),
                BitmapFactory.decodeResource(getResources(), R.drawable.ic_favorite), 500);
    }

    private void showSignInRequiredDialog() {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.favorite_event_sign_required_title);
        dialogBuilder.setMessage(R.string.favorite_event_sign_required_message);
        // Choosing sign-in opens the account screen with request code 3011.
        dialogBuilder.setPositiveButton(R.string.sign_in_sign_in, (dialog, which) -> {
            startCreateAccount();
        });
        dialogBuilder.setNegativeButton(R.string.dialog_cancel, null);
        dialogBuilder.create().show();
    }

    private void showEventDetails() {
        eventDetailView.setEvent(event);
        setupRegisterWidget(event);
        // Set after the detail view and widget are ready. The delayed call 1.4 s later passes
        // earnedBadges back through showBadges, which now finds eventLoaded true and shows the
        // popup.
        eventLoaded = true;
        // show any earned badges after a short delay
        new Handler().postDelayed(() -> showBadges(earnedBadges), 1400);
    }

    private void updateFavoriteIcon() {
        // Re-registers the same click handler, with the icon picked from isFavorite.
        actionBar.setSecondRightButton(isFavorite ? R.drawable.ic_favorite : R.drawable.ic_not_favorite, view -> onFavoriteClick());
    }

    private boolean isUserSignedIn() {
        return RunnerAndroidApplication.isUserLoggedIn();
    }

    protected String buildEmailBody() {
        // Generate the email body.
        if (event == null) {
            // With no event, no email body is built and null is returned.
            Log.w(TAG, "populateEmailBody mEvent == null");
            return null;
        }
        StringBuilder sbEmailBody = new StringBuilder();
        sbEmailBody.append(getString(R.string.email_share_event));

        String url = getEventUrl();
        if (url != null) {
            // The result has the form intro, two breaks, "Name (url?cmp=code)", two breaks, app
            // line. The "?cmp=" check searches the whole body built so far, so a URL such as
            // ".../e?cmp=x" gets no second code.
            sbEmailBody.append("<br /><br />").append(event.getEventName()).append(" (").append(url);
            if (sbEmailBody.indexOf("?cmp=") < 0) // Don't add the campaign code if one is already present.
            {
                sbEmailBody.append("?cmp=").append(getString(R.string.site_catalyst_campaign_code));
            }
            sbEmailBody.append(")");
        }
        sbEmailBody.append("<br /><br />").append(getString(R.string.email_mobile_app));
        return sbEmailBody.toString();
    }

    protected String buildEmailTitle() {
        // Assumes event is non-null, unlike buildEmailBody.
        return getString(R.string.email_title_event, event.getEventName());
    }

    protected String getEventImageUrl() {
        final String imageUrl;
        // A missing or empty image URL, or one ending in "hotrace.gif", gives null, so the
        // Facebook post is sent without an image.
        if (event == null || event.getEventImageURL() == null || event.getEventImageURL().length() == 0
                || event.getEventImageURL().endsWith("hotrace.gif")) {
            imageUrl = null;
        } else {
            imageUrl = event.getEventImageURL();
        }
        return imageUrl;
    }

    private void shareByEmail() {
        shareView.sendEmail(buildEmailTitle(), buildEmailBody());
    }

    private void shareOnFacebook() {
        String postName = getString(R.string.facebook_post_name_event);
        if (event.getEventDate() != null) {
            FacebookManager.DATE_FORMAT.format(event.getEventDate());
        }

        // The message resource is filled with the event name, an empty string, the city and the
        // state, in that order.
        String message = getString(R.string.share_facebook_event_message, event.getEventName(),
                "", event.getEventCity(), event.getEventState());
        String imageUrl = getEventImageUrl();
        String eventUrl = getEventUrl();

        shareHelper.postToFacebook(postName, message, imageUrl, eventUrl);
    }

    public static void startWithFavoriteState(Activity activity, Event events, boolean isFavorite) {
        Intent intent = new Intent();
        intent.setClass(activity, EventDetailActivity.class);
        Bundle params = new Bundle();
        // Stored under the "event" and "isFavorite" keys that readIntentExtras reads back.
        params.putSerializable("event", events);
        params.putBoolean("isFavorite", isFavorite);
        intent.putExtras(params);
        activity.startActivity(intent);
    }

    @Override
    public void onShareFailed(Exception e) {
        // A MissingFacebookAppException shows its own message; any other failure shows the generic
        // Facebook error.
        if (e instanceof MissingFacebookAppException)
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        else
            Toast.makeText(this, getString(R.string.facebook_error_msg), Toast.LENGTH_LONG).show();
    }
}
