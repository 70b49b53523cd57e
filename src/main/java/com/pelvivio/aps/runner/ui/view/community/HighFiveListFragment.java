/*
 * Shows the people who gave a high five to one workout, identified by a GUID passed in through
 * newInstance's arguments. onCreateView builds the list and asks CommentDispatcher to sync that
 * workout's high fives; the result arrives later as a HighFivesChangedEvent, which replaces the
 * shared highFives list that the inner adapter reads on every call. Failures of that request come
 * back as a RequestFailedEvent. onRefresh reloads through the same path, and tapping a row opens
 * FeedProfileActivity for the person shown.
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
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.eventbus.HighFivesChangedEvent;
import com.pelvivio.aps.runner.eventbus.RequestFailedEvent;
import com.pelvivio.aps.runner.model.data.WorkoutHighFive;
import com.pelvivio.aps.runner.model.dispatchers.CommentDispatcher;
import com.pelvivio.aps.runner.ui.view.base.BaseFragment2;
import com.pelvivio.aps.runner.ui.widget.CircleFadingNetworkImageView;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;
import com.android.volley.toolbox.ImageLoader;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HighFiveListFragment extends BaseFragment2 {

    private static final String TAG   = HighFiveListFragment.class.getSimpleName();
    private static final String ARGS_WORKOUT_GUID   = "ARGS_WORKOUT_GUID";

    private String workoutGuid;

    private ListView listView;
    private List<WorkoutHighFive> highFives;
    private CommentAdapter adapter;
    private ImageLoader imageLoader;

    /*
        **************************** FRAGMENT CALLBACKS *****************************
    */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When no arguments are set, workoutGuid stays null and the screen still loads.
        if (getArguments() != null) {
            workoutGuid = getArguments().getString(ARGS_WORKOUT_GUID);
            if (TextUtils.isEmpty(workoutGuid)) {
                // A present but empty GUID cannot select a workout, so the screen is closed
                // through the host's back handling.
                getActivity().onBackPressed();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comment_high_five_list, container, false);

        // setup data
        highFives = new ArrayList<>();

        // highFives was given an empty list just above, before the adapter is attached, so the
        // adapter's getCount has a list to read before any data arrives.
        adapter = new CommentAdapter(getActivity());
        listView = view.findViewById(R.id.listViewComment);
        listView.setAdapter(adapter);

        // This view is hidden so only the list of high fives is shown.
        view.findViewById(R.id.viewComment).setVisibility(View.GONE);
        RunnerAndroidApplication app = (RunnerAndroidApplication) getActivity().getApplication();
        imageLoader = app.getInstance().getImageLoader();
        // The first load passes true to showLoading; a pull to refresh passes false.
        loadHighFives(true);
        return view;
    }

    public void onEvent(RequestFailedEvent event) {
        // Only failures of this list's request (the dispatcher's "/getWorkoutHighFives") are shown
        // here; failures of other calls on the bus are ignored.
        if ("/getWorkoutHighFives".equalsIgnoreCase(event.getApiMethod())) {
            hideLoading();
            showErrorAlert(event.getError().getCustomerFriendlyTitle(),
                    event.getError().getCustomerFriendlyMessage("load high five"));
        }
    }

    /**
     * Replacing the field's reference is enough because the adapter reads highFives directly. A
     * null event or a null list becomes an empty list, so getCount and getItem never read null.
     */
    public void onEvent(HighFivesChangedEvent event) {
        hideLoading();
        if (event != null && event.getHighFives() != null) {
            highFives = event.getHighFives();
        } else {
            highFives = new ArrayList<>();
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar belongs to the host activity and may be absent, hence the null check.
        TransparentActionBar mActionBar = getActivity().findViewById(R.id.transparentActionBar);
        if (mActionBar != null) {
            mActionBar.setCenterText("");
            mActionBar.showDefaultStyle();
        }
    }

    @Override
    public void onRefresh() {
        loadHighFives(false);
    }

    /*
        **************************** INTERNAL METHODS *****************************
    */
    public static HighFiveListFragment newInstance(String workoutGuid) {
        HighFiveListFragment fragment = new HighFiveListFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_WORKOUT_GUID, workoutGuid);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The request and the loading indicator start only with a connection. Offline, an alert is
     * shown and no request is made, so no events follow.
     */
    private void loadHighFives(boolean autoRefresh) {
        if (RunnerAndroidApplication.isNetworkConnected()) {
            CommentDispatcher.getInstance().syncWorkoutHighFives(workoutGuid);
            showLoading(autoRefresh);
        } else {
            showAlert(R.string.high_five_dialog_no_connect_title, R.string.high_five_dialog_no_connect_message);
        }
    }

    private void openUserProfile(String userId, String displayName) {
        // The isResumed check keeps a tap that lands while the fragment is not in the foreground
        // from starting an activity. An empty id is ignored.
        if (isResumed() && !TextUtils.isEmpty(userId)) {
            HashMap<String, String> flurryParam = new HashMap<>();
            flurryParam.put("fromPage", "HighFiveList");
            FlurryAgent.logEvent("BUDDY_VIEW_BUDDY_WORKOUTS", flurryParam);
            Intent intent = new Intent(getContext(), FeedProfileActivity.class);
            // The friend id is sent as a long, so it must parse; Long.valueOf throws
            // NumberFormatException for a non-numeric id.
            intent.putExtra("EXTRA_USER_ID", Long.valueOf(userId));
            intent.putExtra("EXTRA_USER_DISPLAY_NAME", displayName);
            startActivity(intent);
        }
    }

    /*
        **************************** INTERNAL CLASS *****************************
    */
    class CommentAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;

        public CommentAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return highFives.size();
        }

        @Override
        public Object getItem(int position) {
            return highFives.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable id, so the id is the row's position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view whose tag is not a holder is treated like no view at all and
            // inflated again.
            CommentViewHolder viewHolder = convertView != null ? (CommentViewHolder) convertView.getTag() : null;
            if (convertView == null || viewHolder == null) {
                convertView = inflater.inflate(R.layout.item_notification, null);

                viewHolder = new CommentViewHolder();
                viewHolder.avatar = convertView.findViewById(R.id.imageViewAvatar);
                viewHolder.name = convertView.findViewById(R.id.textViewFriendName);
                viewHolder.message = convertView.findViewById(R.id.textViewMassage);
                convertView.setTag(viewHolder);
            }

            final WorkoutHighFive item = (WorkoutHighFive) getItem(position);
            final String highFiverDisplayName = item.getDisplayName();
            String highFiverTitle = getString(R.string.news_title_like, item.getDisplayName());
            SpannableString ss = new SpannableString(highFiverTitle);

            // The anonymous span overrides updateDrawState so the name is also drawn bold with no
            // underline, not only recoloured.
            final int mAccentColor = getResources().getColor(R.color.text_message);
            ForegroundColorSpan fcs = new ForegroundColorSpan(mAccentColor) {
                @Override public void updateDrawState(TextPaint ds) {
                    ds.setColor(mAccentColor);
                    ds.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                    ds.setUnderlineText(false);
                }
            };
            ss.setSpan(fcs, 0, highFiverDisplayName.length()+1, Spannable.SPAN_INCLUSIVE_INCLUSIVE); // also covers the character after the name

            viewHolder.avatar.loadImage(item.getPictureUrl(), imageLoader);
            viewHolder.name.setText(ss);
            // The reused row layout has a message line that this list leaves empty, so it is
            // hidden on every bind.
            viewHolder.message.setVisibility(View.GONE);

            // The listener is set again on each bind, so a recycled row opens the profile of the
            // item it shows now, not an earlier one.
            convertView.setOnClickListener(v -> {
                if (!TextUtils.isEmpty(item.getFriendId())) {
                    openUserProfile(item.getFriendId(), item.getDisplayName());
                }
            });
            return convertView;
        }
    } // End class CommentAdapter

    /**
     * Cached child views for one row, kept in the row's tag so getView can skip findViewById on
     * reuse.
     */
    static class CommentViewHolder {
        CircleFadingNetworkImageView avatar;
        TextView name;
        TextView message;
    }
}
