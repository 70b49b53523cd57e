/*
 * Shows the comments on one workout, whose guid comes from the newInstance arguments, and posts
 * new ones. onCreateView builds the adapter and an ApiClient and requests the comments at once.
 * The comments then arrive as a CommentsEvent, failures as an ApiResponseEvent, and a successful
 * post as a PostResultEvent, which clears the input and loads the comments again. The sending flag
 * is set when a comment is posted and cleared on a post error, after a successful post, and on
 * resume.
 */
package com.pelvivio.aps.runner.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.data.ApiClient;
import com.pelvivio.aps.runner.data.WorkoutComment;
import com.pelvivio.aps.runner.views.TransparentActionBar;
import com.flurry.android.FlurryAgent;

import config.AppConfig;
import events.ApiResponseEvent;
import events.CommentsEvent;
import events.PostResultEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommentListFragment extends RunnerBaseFragment {

    private static final String TAG = CommentListFragment.class.getSimpleName();
    private CommentAdapter adapter;
    private ListView commentList;

    com.android.volley.toolbox.n_2 imageLoader;
    private String workoutGuid;
    private String fromPage;
    private View emptyHint;

    EditText commentInput;
    boolean sending = false;

    List<WorkoutComment> comments;

    private ApiClient buddyService;

    public CommentListFragment() {

    }

    /**
     * The empty flag shows the "be first" hint at once, before any comments have loaded.
     */
    public static CommentListFragment newInstance(String guid, boolean empty, String from) {
        final CommentListFragment fragment = new CommentListFragment();
        final Bundle args = new Bundle();
        args.putString("ARGS_WORKOUT_GUID", guid);
        args.putString("ARGS_FROM", from);
        args.putBoolean("ARGS_NO_COMMENT", empty);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            workoutGuid = getArguments().getString("ARGS_WORKOUT_GUID");
            if (TextUtils.isEmpty(workoutGuid)) {
                // An empty guid triggers a back press, but onCreate goes on and still reads
                // fromPage.
                getActivity().onBackPressed();
            }
            fromPage = getArguments().getString("ARGS_FROM");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        View view = inflater.inflate(R.layout.fragment_comment_high_five_list,
                parent, false);

        comments = new ArrayList<>();

        final FragmentActivity context = getActivity();
        adapter = new CommentAdapter(this, context);

        commentList = (ListView) view.findViewById(R.id.listViewComment);

        final View emptyView = view.findViewById(R.id.textViewEmpty);
        // The list shows this empty view while the adapter has no rows.
        commentList.setEmptyView(emptyView);

        commentList.setAdapter(adapter);

        emptyHint = view.findViewById(R.id.textViewBeFirst);
        // The hint is shown only when the caller passed true for empty; a missing value counts as
        // false.
        if (getArguments() != null && getArguments().getBoolean("ARGS_NO_COMMENT", false)) {
            emptyHint.setVisibility(View.VISIBLE);
        }

        RunnerAndroidApplication app = (RunnerAndroidApplication) getActivity().getApplication();
        imageLoader = RunnerAndroidApplication.getInstance().getImageLoader();

        RunnerAndroidApplication app2 = RunnerAndroidApplication.getInstance();
        RunnerAndroidApplication.getInstance();
        AppConfig cfg2 = RunnerAndroidApplication.getConfig();
        buddyService = new ApiClient(app2, cfg2);

        // Comments are requested before the input field is set up; the reply comes back later as
        // an event.
        loadComments();

        commentInput = (EditText) view.findViewById(R.id.editTextComment);
        commentInput.setOnKeyListener(new CommentKeyListener(this));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        attachListView(commentList);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Gives focus to the list rather than the comment field.
        commentList.requestFocus();
        // Resuming clears a sending flag left over from a post that never got an answer.
        sending = false;
        TransparentActionBar actionBar = (TransparentActionBar) getActivity().findViewById(R.id.transparentActionBar);
        if (actionBar != null) {
            // Clears the title and buttons left on the shared action bar by the previous screen.
            actionBar.setCenterText("");
            actionBar.clearButtons();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard so it does not stay open over the next screen.
        hideKeyboard(commentInput);
    }

    public void onEvent(ApiResponseEvent event) {
        Log.v(TAG, "onEvent " + event);
        // A load error also hides the "be first" hint; a post error clears sending so a new
        // comment can be tried.
        if ("/fitness/getWorkoutComments".equalsIgnoreCase(event.getPath())) {
            detachListView();
            showAlertDialogText(event.getResponse().getErrorTitle(), event.getResponse().getErrorMessage("load workout comments"));
            emptyHint.setVisibility(View.GONE);
        } else if ("/fitness/postWorkoutComment".equalsIgnoreCase(event.getPath())) {
            sending = false;
            detachListView();
            showAlertDialogText(event.getResponse().getErrorTitle(), event.getResponse().getErrorMessage("post comment"));
        }
    }

    public void onEvent(CommentsEvent event) {
        Log.v(TAG, "onEvent " + event);
        if (event != null && event.getComments() != null) {
            comments = event.getComments();
        } else {
            comments = new ArrayList<>();
        }
        // The hint is shown whenever the list is empty, including when the event or its list was
        // null.
        if (comments.size() == 0) {
            emptyHint.setVisibility(View.VISIBLE);
        } else {
            emptyHint.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    public void onEvent(PostResultEvent event) {
        Log.v(TAG, "onEvent " + event);
        // Failed posts are ignored here, because the error comes through ApiResponseEvent. A
        // successful post clears the input, reloads the comments and passes result code 3003 to
        // the hosting activity.
        if (event.isSuccess()) {
            sending = false;
            commentInput.setText("");
            showAlertDialogRes(R.string.comment_send_title, R.string.comment_send_message);
            loadComments();
            getActivity().setResult(3003);
        }
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void loadComments() {
        if (RunnerAndroidApplication.isNetworkAvailable()) {
            buddyService.requestWorkoutComments(workoutGuid);
        } else {
            showAlertDialogRes(R.string.comment_dialog_no_connect_title, R.string.comment_dialog_no_connect_message);
        }
    }

    /**
     * Logs the journal event only when fromPage is "journal" and the buddy event otherwise. It
     * then posts the text as entered, with no check for empty text here, and returns true.
     */
    private boolean sendComment(final TextView v) {
        if ("journal".equals(fromPage)) {
            FlurryAgent.logEvent("JOURNAL_COMMENT_SENT");
        } else {
            FlurryAgent.logEvent("BUDDY_COMMENT_SENT");
        }
        commentList.requestFocus();
        String comment = v.getText().toString();
        sending = true;
        buddyService.postWorkoutComment(workoutGuid, comment);
        return true;
    }

    @Override
    public void onRefreshStarted(View view) {
        loadComments();
    }

    /**
     * Opens the buddy's workouts only while resumed, with Back returning here, and records
     * "CommentList" as the source page in the analytics event.
     */
    private void openBuddyDetails(String userId, String name) {
        if (isResumed()) {
            final HashMap<String, String> params = new HashMap<>();
            params.put("fromPage", "CommentList");
            FlurryAgent.logEvent("BUDDY_VIEW_BUDDY_WORKOUTS", params);
            BuddiesDetailsFragment detailsFragment = BuddiesDetailsFragment.newInstance(userId, name, false);
            FragmentTransaction tr = getFragmentManager().beginTransaction();
            tr.replace(R.id.content, detailsFragment, BuddiesDetailsFragment.class.getSimpleName());
            tr.addToBackStack(BuddiesDetailsFragment.class.getSimpleName());
            tr.commit();
        }
    }

}
