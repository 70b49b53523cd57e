/*
 * Shows the comments on one workout and lets the user post a new one, working through
 * CommentDispatcher and event-bus callbacks rather than return values. onCreateView builds the
 * list and adapter and calls loadComments, which asks the dispatcher to sync. The result arrives
 * as a CommentsChangedEvent, which replaces the comments list and refreshes the adapter. Pressing
 * Enter in the text box posts its text. A WorkoutCommentHighFivePostEvent for a comment clears the
 * box, reloads and sets a result on the host activity. A RequestFailedEvent for either API call
 * hides the spinner and shows an error. The posting flag blocks a second post while one is in
 * flight.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.eventbus.CommentsChangedEvent;
import com.pelvivio.aps.runner.eventbus.RequestFailedEvent;
import com.pelvivio.aps.runner.eventbus.WorkoutCommentHighFivePostEvent;
import com.pelvivio.aps.runner.model.data.WorkoutComment;
import com.pelvivio.aps.runner.model.dispatchers.CommentDispatcher;
import com.pelvivio.aps.runner.ui.view.base.BaseFragment2;
import com.pelvivio.aps.runner.ui.widget.CircleFadingNetworkImageView;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;
import com.android.volley.toolbox.ImageLoader;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentListFragment extends BaseFragment2 {
    private static final String logTag = CommentListFragment.class.getSimpleName();

    /**
     * Prompt for an empty list; it is shown at creation from the ARGS_NO_COMMENT flag and then
     * toggled by each load result.
     */
    private View beFirstView;
    private EditText commentEditText;
    private ListView commentListView;
    private CommentAdapter commentAdapter;
    /**
     * Backing list for the adapter. Every CommentsChangedEvent replaces it rather than changing
     * it, and the adapter always reads this field directly.
     */
    private List<WorkoutComment> comments;
    // 要查询的 workout GUID
    private String workoutGuid;
    //anti-duplicate clicks
    private boolean posting = false;
    private ImageLoader imageLoader;

    /**
     * Source screen from the arguments; the value "journal" selects the Flurry event name logged
     * when posting.
     */
    private String from;

    /**
     * Cached child views of one row, stored as the row's tag so a recycled row skips the
     * findViewById calls.
     */
    static class ViewHolder {
        CircleFadingNetworkImageView avatarView;
        TextView friendNameView;
        TextView messageView;
    }

    /**
     * comment适配器
     */
    class CommentAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;

        public CommentAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Reads the fragment's current list, so replacing the field and calling
            // notifyDataSetChanged is enough to refresh.
            return comments.size();
        }

        @Override
        public Object getItem(int position) {
            return comments.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            }
            // A recycled row without a holder tag is treated like a missing row and inflated
            // again.
            if (convertView == null || holder == null) {
                convertView = inflater.inflate(R.layout.item_notification, null);

                holder = new ViewHolder();

                holder.avatarView = convertView.findViewById(R.id.imageViewAvatar);
                holder.friendNameView = convertView.findViewById(R.id.textViewFriendName);
                holder.messageView = convertView.findViewById(R.id.textViewMassage);

                convertView.setTag(holder);
            }

            final WorkoutComment comment = (WorkoutComment) getItem(position);
            final String displayName = comment.getDisplayName();
            // The bold span below runs from index 0 to displayName.length() + 1 (end exclusive),
            // e.g. 5 for a 4-character name, styling the first five characters of this formatted
            // title; the title must be at least that long or setSpan throws.
            String title = getString(R.string.news_title_comment, comment.getDisplayName());
            SpannableString commentString = new SpannableString(title);

            int color = getResources().getColor(R.color.text_message);
            // The anonymous subclass overrides drawing to force the colour, a bold typeface and no
            // underline.
            commentString.setSpan(new ForegroundColorSpan(color) {
                @Override
                public void updateDrawState(TextPaint textPaint) {
                    textPaint.setColor(color);
                    textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                    textPaint.setUnderlineText(false);
                }
            }, 0, displayName.length() + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            holder.avatarView.loadImage(comment.getPictureUrl(), imageLoader);
            holder.friendNameView.setText(commentString);
            holder.messageView.setText(comment.getMessage());
            // A tap on the row opens the commenter's profile only when a friend id is present.
            convertView.setOnClickListener((v) -> {
                if(!TextUtils.isEmpty(comment.getFriendId())) {
                    openUserProfile(comment.getFriendId(), comment.getDisplayName());
                }
            });

            return convertView;
        }
    }

    /**
     * Ignored unless the fragment is resumed, which drops taps arriving while it is paused or
     * closing. It logs a Flurry event tagged with this page, then opens FeedProfileActivity. The
     * id string is parsed with Long.valueOf, so a non-numeric id throws NumberFormatException.
     */
    private void openUserProfile(final String userId, String userDisplayName) {
        if (!isResumed()) return;

        if (!TextUtils.isEmpty(userId)) {
            Map<String, String> articleParams = new HashMap<String, String>();
            articleParams.put("fromPage", "CommentList");
            FlurryAgent.logEvent("BUDDY_VIEW_BUDDY_WORKOUTS", articleParams);

            Intent intent = new Intent(getContext(), FeedProfileActivity.class);
            intent.putExtra("EXTRA_USER_ID", Long.valueOf(userId));
            intent.putExtra("EXTRA_USER_DISPLAY_NAME", userDisplayName);
            startActivity(intent);
        }
    }

    /**
     * A sync starts only when the network is up, and any spinner stays until a
     * CommentsChangedEvent or RequestFailedEvent hides it. Offline, a dialog is shown and nothing
     * is requested.
     */
    private void loadComments(boolean showLoading) {
        if (RunnerAndroidApplication.isNetworkConnected()) {
            CommentDispatcher.getInstance().syncWorkoutComments(workoutGuid);
            showLoading(showLoading);
        } else {
            showMessageDialog(R.string.comment_dialog_no_connect_title, R.string.comment_dialog_no_connect_message);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an argument bundle, workoutGuid stays null.
        if (getArguments() != null) {
            workoutGuid = getArguments().getString("ARGS_WORKOUT_GUID");
            if (TextUtils.isEmpty(workoutGuid)) {
                // An empty GUID triggers the host activity's back handling.
                getActivity().onBackPressed();
            }
            from = getArguments().getString("ARGS_FROM");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_comment_high_five_list, container, false);

        // A fresh empty list on each view creation gives the adapter something to count before the
        // first load result.
        comments = new ArrayList<WorkoutComment>();
        commentAdapter = new CommentAdapter(getActivity());

        commentListView = rootView.findViewById(R.id.listViewComment);
        View emptyView = rootView.findViewById(R.id.textViewEmpty);
        // The empty view appears whenever the adapter count is zero, including before the first
        // load answers.
        commentListView.setEmptyView(emptyView);
        commentListView.setAdapter(commentAdapter);

        beFirstView = rootView.findViewById(R.id.textViewBeFirst);
        // The caller's hint that the list is empty shows the prompt at once, before the load
        // result.
        if(getArguments()!=null && getArguments().getBoolean("ARGS_NO_COMMENT",false)){
            beFirstView.setVisibility(View.VISIBLE);
        }

        imageLoader = RunnerAndroidApplication.getInstance().getImageLoader();
        loadComments(true);

        commentEditText = rootView.findViewById(R.id.editTextComment);
        commentEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Enter is consumed whether or not a post starts, so it never reaches the edit
                // box; other keys pass through. The listener sees both key-down and key-up for one
                // press, and posting is set synchronously in postComment, so only the first event
                // posts. Empty text never posts.
                if((keyCode == KeyEvent.KEYCODE_ENTER)){

                    if(!TextUtils.isEmpty(commentEditText.getText()) && !posting) {
                        hideKeyboard(commentEditText);
                        // Perform action on key press
                        postComment(commentEditText);
                    }

                    return true;
                }
                return false;
            }
        });

        return rootView;
    }

    public void onEvent(RequestFailedEvent event) {
        // Matches the failed call by API path, ignoring case; failures of other calls are left
        // alone.
        if ("/getWorkoutComments".equalsIgnoreCase(event.getApiMethod())) {
            hideLoading();
            showErrorDialog(event.getError().getCustomerFriendlyTitle(), event.getError().getCustomerFriendlyMessage("load workout comments"));
            // A failed load hides the empty-list prompt.
            beFirstView.setVisibility(View.GONE);
        } else if ("/postWorkoutComment".equalsIgnoreCase(event.getApiMethod())) {
            // Cleared so the user can try posting again.
            posting = false;
            hideLoading();
            showErrorDialog(event.getError().getCustomerFriendlyTitle(), event.getError().getCustomerFriendlyMessage("post comment"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard(commentEditText);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus moves to the list on every resume, and posting is cleared as well.
        commentListView.requestFocus();
        posting = false;
        TransparentActionBar actionBar = getActivity().findViewById(R.id.transparentActionBar);
        // Only a host that has a transparentActionBar gets its center text blanked and redrawn.
        if(actionBar!=null){
            actionBar.setCenterText("");
            actionBar.refresh();
        }
    }

    public void onRetry() {
        // Reloads without the loading spinner.
        loadComments(false);
    }

    /**
     * The argument keys written here must match those read in onCreate and onCreateView.
     */
    public static CommentListFragment newInstance(String workoutGuid, boolean emptyList, String from) {
        CommentListFragment fragment = new CommentListFragment();
        Bundle args = new Bundle();
        args.putString("ARGS_WORKOUT_GUID", workoutGuid);
        args.putString("ARGS_FROM", from);
        args.putBoolean("ARGS_NO_COMMENT",emptyList);
        fragment.setArguments(args);
        return fragment;
    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Logs the event by source, moves focus to the list and sets posting before dispatching, so
     * further Enter events are ignored until a success, failure or resume clears it.
     */
    private boolean postComment(TextView view) {
        if("journal".equals(from)){
            FlurryAgent.logEvent("JOURNAL_COMMENT_SENT");
        }else{
            FlurryAgent.logEvent("BUDDY_COMMENT_SENT");
        }

        commentListView.requestFocus();
        String comment = ((TextView)view).getText().toString();

        posting = true;
        CommentDispatcher.getInstance().postWorkoutComment(workoutGuid, comment);
        showLoading(false);

        return true;
    }

    /**
     * A null event or null list counts as no comments. An empty result shows the prompt, any other
     * hides it, and the adapter then re-reads the new list.
     */
    public void onEvent(CommentsChangedEvent event) {
        hideLoading();
        if (event != null && event.getComments() != null) {
            comments = event.getComments();
        } else {
            comments = new ArrayList<WorkoutComment>();
        }
        if(comments.size() == 0){
            beFirstView.setVisibility(View.VISIBLE);
        }else{
            beFirstView.setVisibility(View.GONE);
        }
        commentAdapter.notifyDataSetChanged();
    }

    public void onEvent(WorkoutCommentHighFivePostEvent event) {
        // Only comment posts are handled; high-five posts are ignored. On success the box is
        // cleared, the list reloads with the spinner, and the host activity's result is set to
        // 3003.
        if (event.isComment()) {
            posting = false;
            commentEditText.setText("");
            loadComments(true);
            getActivity().setResult(3003);
        }
    }
}
