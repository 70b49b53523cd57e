/*
 * Lists recent community activity (high fives and comments) in a ListView, filled through a
 * presenter that calls back showActivities, setLoading and showLoadError. The presenter is created
 * in onCreate, attached and asked to load in onViewCreated, and destroyed in onDestroyView. It
 * loads again on refreshNews and on a reset event; a reset that arrives while the fragment is not
 * resumed is held in pendingRefresh until onResume. Each resume with a passport session also
 * clears the current user's stored high-five and comment notifications. Tapping a name or avatar
 * opens that user's profile, and tapping a row opens the post.
 */
package com.pelvivio.aps.runner.ui.view.community;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.config.UserSession;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.aps.runner.eventbus.ResetRequestedEvent;
import com.pelvivio.aps.runner.eventbus.HighFiveCommentNotificationEvent;
import com.pelvivio.aps.runner.exception.RunnerException;
import com.pelvivio.aps.runner.exception.network.RunnerNetworkUnavailableException;
import com.pelvivio.aps.runner.model.data.CurrentUser;
import com.pelvivio.aps.runner.presenter.community.RecentActivityPresenterContract;
import com.pelvivio.aps.runner.presenter.community.RecentActivityPresenter;
import com.pelvivio.aps.runner.presenter.community.RecentActivityView;
import com.pelvivio.aps.runner.ui.view.base.BaseFragment2;
import com.pelvivio.aps.runner.ui.widget.CircleFadingNetworkImageView;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;
import com.ralnoro.consumer.spider.apis.domain.RecentActivity;
import com.android.volley.toolbox.ImageLoader;
import com.flurry.android.FlurryAgent;

import app.runner.db.LocalDataCleaner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists recent community activities (high fives and comments).
 */
public class NewsListFragment
        extends BaseFragment2
        implements RecentActivityView {

    private static final String TAG = NewsListFragment.class.getSimpleName();

    /**
     * Holder for list items.
     */
    static class ActivityViewHolder {

        CircleFadingNetworkImageView avatarView;
        TextView nameView;
        TextView messageView;
    }

    /**
     * Adapter for this view. Binds the recent activities to the view.
     */
    class NewsAdapter
            extends BaseAdapter {
        private LayoutInflater inflater;
        private Context context;

        /**
         * Takes the inflater from the given context's system service once and reuses it for every
         * row.
         */
        public NewsAdapter(Context c) {
            context = c;

            inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Reads the fragment's activities field on each call, so showActivities can swap the
            // list and call notifyDataSetChanged to rebind.
            return activities.size();
        }

        @Override
        public Object getItem(int position) {
            return activities.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id, so ids are tied to list order and change
            // whenever the list is replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            ActivityViewHolder holder = null;

            // A recycled view is reused only if it carries a holder tag; otherwise a fresh row is
            // inflated and its child views are cached in a new holder stored as the tag.
            if (convertView != null) {
                holder = (ActivityViewHolder) convertView.getTag();
            }

            if (convertView == null || holder == null) {
                convertView = inflater.inflate(R.layout.item_notification, null);

                holder = new ActivityViewHolder();
                holder.avatarView = convertView.findViewById(R.id.imageViewAvatar);
                holder.nameView = convertView.findViewById(R.id.textViewFriendName);
                holder.messageView = convertView.findViewById(R.id.textViewMassage);

                convertView.setTag(holder);
            }

            final RecentActivity activity = (RecentActivity) getItem(position);

            // set up avatar
            holder.avatarView.loadImage(activity.getPictureUrl(), imageLoader);

            final String friendName = activity.getDisplayName();

            // Type matching ignores case. High fives and comments get a formatted title built from
            // the display name, and any other type shows only the name.
            String actionName = null;
            if ("highFive".equalsIgnoreCase(activity.getType())) {
                actionName = getString(R.string.news_title_like, activity.getDisplayName());
            } else if ("comment".equalsIgnoreCase(activity.getType())) {
                actionName = getString(R.string.news_title_comment, activity.getDisplayName());
            } else {
                actionName = friendName;
            }

            // set up name - with click listener

            SpannableString name = new SpannableString(actionName);
            final int actionTextColor = getResources().getColor(R.color.text_message);
            // The bold, colored, non-underlined clickable span runs from 0 to the name length plus
            // one, clipped to the text length. With a 3-character name and a 20-character title it
            // covers 0 to 4. In the fallback case the title is the name, so min(4, 3) covers
            // exactly the name.
            name.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    onActivityClicked(activity);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(actionTextColor);
                    ds.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                    ds.setUnderlineText(false);
                }
            }, 0, Math.min(friendName.length() + 1, name.length()), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            holder.nameView.setText(name);
            // LinkMovementMethod is what lets the ClickableSpan receive taps inside the TextView.
            holder.nameView.setMovementMethod(LinkMovementMethod.getInstance());

            // Visibility is set in both branches because rows are recycled. The message is hidden
            // for high fives and for an empty message and shown otherwise.
            if ("highFive".equalsIgnoreCase(activity.getType())
                    || TextUtils.isEmpty(activity.getMessage())) {

                holder.messageView.setVisibility(View.GONE);
            } else {
                holder.messageView.setVisibility(View.VISIBLE);
                holder.messageView.setText(activity.getMessage());
            }

            // add click listener
            holder.avatarView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onActivityClicked(activity);
                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Only a positive post id opens post details; otherwise the row tap does
                    // nothing.
                    if (activity.getPostId() > 0) {
                        openPostDetails(activity.getPostId().intValue());
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * Replaced as a whole by showActivities. It starts empty in onCreateView so the adapter has a
     * list before the first result arrives.
     */
    private List<RecentActivity> activities;
    private NewsAdapter adapter;
    private ListView listView;
    private View emptyView;
    private RecentActivityPresenterContract presenter;
    private ImageLoader imageLoader;

    /**
     * Set when a reset event arrives while the fragment is not resumed; onResume clears it and
     * reloads once.
     */
    private boolean pendingRefresh = false;

    public NewsListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per fragment, but attached in onViewCreated and destroyed in onDestroyView,
        // so it follows the view's lifetime.
        presenter = new RecentActivityPresenter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_news_list, container, false);

        // Recreated with each new view, so a rebuilt view starts empty until the presenter
        // answers.
        activities = new ArrayList<RecentActivity>();

        adapter = new NewsAdapter(getActivity());

        listView = view.findViewById(R.id.listViewNews);

        listView.setAdapter(adapter);

        emptyView = view.findViewById(R.id.textViewNoNews);

        RunnerAndroidApplication app = (RunnerAndroidApplication) getActivity().getApplication();

        // The adapter reads this field when binding each row to load avatars.
        imageLoader = RunnerAndroidApplication.getInstance().getImageLoader();

        return view;
    }

    @Override
    public void onDestroyView() {
        // The presenter is released before the view goes away, so it holds no reference to views
        // that are being torn down.
        presenter.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // without a passport session the screen is left
        if (RunnerAndroidApplication.getPassportSession() != null) {
            TransparentActionBar bar = getActivity().findViewById(R.id.transparentActionBar);
            // The action bar is looked up in the host activity and may be absent, in which case
            // the header is left untouched.
            if (bar != null) {
                bar.setCenterText(R.string.news_label);
                bar.setRightButton(0, null);
                bar.updateLeftButton();
                bar.updateRightButton();
            }

            // Runs on every resume, so opening this list clears the user's pending high-five and
            // comment notifications.
            syncUserIdentity();

            // A reset deferred while the fragment was not resumed reloads the list here, and only
            // once.
            if (pendingRefresh) {
                pendingRefresh = false;
                loadNews();
            }
        } else {
            getActivity().onBackPressed();
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Attached before loading so the presenter's callbacks reach this view.
        presenter.attachView(this);
        loadNews();

        FlurryAgent.logEvent("BUDDY_VIEW_NEWS");
    }

    /**
     * Reloads right away when resumed; otherwise the reload waits for the next onResume.
     */
    public void onEvent(ResetRequestedEvent event) {
        if (isResumed()) {
            loadNews();
        } else {
            pendingRefresh = true;
        }
    }

    /**
     * Notifications already read, or arriving while not resumed, are ignored; the next onResume
     * syncs anyway.
     */
    public void onEvent(HighFiveCommentNotificationEvent event) {

        if (!event.isRead()) {
            // unread notification
            if (isResumed()) {
                syncUserIdentity();
            }
        }
    }

    @Override
    public void showActivities(List<RecentActivity> result) {
        // A null result counts as an empty list, and the empty view is shown exactly when no items
        // remain.
        if (result != null) {
            activities = result;
        } else {
            activities = new ArrayList<RecentActivity>();
        }

        if (activities.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        adapter.notifyDataSetChanged();
    }

    private void syncUserIdentity() {

        CurrentUser currentUser = UserSession.load().getCurrentUser();

        if (currentUser == null) {
            return; // user is not logged in.
        }

        String currentBoundRunnerUserId = currentUser.getUserIdString();
        // Cleanup runs only for a non-empty user id string: stored high-five and comment
        // notifications for that id are removed, and then a read event is posted.
        boolean hasIdentity = !TextUtils.isEmpty(currentBoundRunnerUserId);

        if (hasIdentity) {
            LocalDataCleaner.removeHighFiveCommentNotifications(currentBoundRunnerUserId);

            HighFiveCommentNotificationEvent.postRead(true);
        }
    }

    /**
     * Single entry point for every load: view creation, a deferred or immediate reset, and
     * refreshNews.
     */
    private void loadNews() {
        presenter.loadRecentActivities();
    }

    @Override
    public void setLoading(boolean loading) {

        if (loading) {
            showProgressDialog(true);
        } else {
            hideProgressDialog();
        }

    }

    @Override
    public void showLoadError(Throwable ex) {
        // Only RunnerException errors get a dialog; the no-connection case has its own message.
        // The empty view is shown for every error, even though the list keeps its earlier
        // contents.
        if (ex instanceof RunnerException) {
            RunnerException e = (RunnerException) ex;
            if (e instanceof RunnerNetworkUnavailableException) {
                showDialog(R.string.comment_dialog_no_connect_title, R.string.comment_dialog_no_connect_message);
            } else {
                showFriendlyError(e.getCustomerFriendlyTitle(), e.getCustomerFriendlyMessage("load notifications"));
            }
        }

        emptyView.setVisibility(View.VISIBLE);
    }

    private void onActivityClicked(RecentActivity activity) {
        // The app user id is preferred, then the Facebook user id; with neither present the tap is
        // ignored. The chosen id is parsed as a long, so a non-numeric id throws
        // NumberFormatException.
        String userId = null;
        if (!TextUtils.isEmpty(activity.getUserId())) {
            userId = activity.getUserId();
        } else if (!TextUtils.isEmpty(activity.getFacebookUserId())) {
            userId = activity.getFacebookUserId();
        } else {
            return;
        }
        openUserProfile(Long.parseLong(userId), activity.getDisplayName());
    }

    private void openUserProfile(long userId, String displayName) {

        // Ignores taps that arrive while the fragment is not resumed, so no profile is launched
        // after the screen has been left.
        if (!isResumed()) {
            return;
        }

        // Logged with a source page parameter before the profile is opened.
        HashMap<String, String> eventParamPairs = new HashMap<String, String>();
        eventParamPairs.put("fromPage", "NewsList");
        FlurryAgent.logEvent("BUDDY_VIEW_BUDDY_WORKOUTS", eventParamPairs);

        // open user profile
        Intent intent = new Intent(getActivity(), FeedProfileActivity.class);
        intent.putExtra("EXTRA_USER_ID", userId);
        intent.putExtra("EXTRA_USER_DISPLAY_NAME", displayName);
        startActivity(intent);
    }

    private void openPostDetails(int postId) {

        // Opens the post without raising the keyboard.
        Intent intent = new Intent(getActivity(), PostDetailsActivity.class);
        intent.putExtra("EXTRA_POST_ID", postId);
        intent.putExtra("EXTRA_SHOW_KEYBOARD", false);
        startActivity(intent);
    }

    /**
     * Public hook for the host to force a reload.
     */
    public void refreshNews() {
        loadNews();
    }
}
