/*
 * Shows the high fives given on one workout, identified by a GUID passed in the fragment
 * arguments. onCreate reads the GUID and leaves the screen when it is empty. onCreateView builds
 * the list, hides the comment entry box of the layout, creates the ApiClient and starts the
 * request. The reply arrives as a WorkoutHighFivesEvent that replaces highFives and redraws the
 * list, and pull to refresh repeats the request.
 */
package com.pelvivio.aps.runner.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.data.ApiClient;
import com.pelvivio.aps.runner.data.WorkoutHighFive;
import com.pelvivio.aps.runner.views.TransparentActionBar;
import com.android.volley.toolbox.ImageLoader;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HighFiveListFragment extends RunnerBaseFragment {

	private static final String TAG = HighFiveListFragment.class.getSimpleName();
	
	private String workoutGuid;

	private ActivityHighFiveAdapter adapter;
	
	private ListView highFiveList;

	private ApiClient apiClient;
	List<WorkoutHighFive> highFives;
	ImageLoader imageLoader;
	
	/**
	 * The GUID goes into the arguments bundle so it survives fragment re-creation; onCreate reads
	 * it back under the same key.
	 */
	public static HighFiveListFragment newInstance(String workoutGuid) {
		HighFiveListFragment fragment = new HighFiveListFragment();
		Bundle args = new Bundle();
		
		args.putString("ARGS_WORKOUT_GUID", workoutGuid);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A null or empty GUID sends the activity back; with no arguments at all workoutGuid stays
		// null and loading goes ahead.
		if (getArguments() != null) {
			workoutGuid = getArguments().getString("ARGS_WORKOUT_GUID");
			if (TextUtils.isEmpty(workoutGuid)) {
				getActivity().onBackPressed();
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_comment_high_five_list, container, false);

		// highFives starts empty, and the event handler below replaces it but never leaves it
		// null.
		highFives = new ArrayList<WorkoutHighFive>();	
		FragmentActivity context = getActivity();
		
		//
        // Set up list
        //
		adapter = new ActivityHighFiveAdapter(this, context);
		highFiveList = (ListView) view.findViewById(R.id.listViewComment);
		highFiveList.setAdapter(adapter);

		// hide post comment box
		View commentPost = view.findViewById(R.id.viewComment);
		commentPost.setVisibility(View.GONE);
		
		RunnerAndroidApplication app = (RunnerAndroidApplication) getActivity().getApplication();
		imageLoader = RunnerAndroidApplication.getInstance().getImageLoader();

		RunnerAndroidApplication runnerApplication = RunnerAndroidApplication.getInstance();
        SessionStore.UserSession currentSession = RunnerAndroidApplication.getInstance().getUserSession(); 
		// One ApiClient is kept for the fragment's lifetime and reused by every refresh.
		apiClient = new ApiClient(runnerApplication, currentSession);
		
		// The request starts during view creation, before attachListView runs in
		// onActivityCreated; the reply is handled in the event methods below.
		requestHighFives();
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		attachListView(highFiveList);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		TransparentActionBar actionBar = (TransparentActionBar) getActivity().findViewById(R.id.transparentActionBar);
		if (actionBar != null) {
			// The title is cleared and the back button shown; the right button keeps whatever
			// state the previous screen left.
			actionBar.setCenterText("");
			actionBar.showBackButton();
		}	
	}
	
	// -----------------------------------------------------------------------------------
	// Handle events
	// -----------------------------------------------------------------------------------
	public void onEvent(Events.RequestErrorEvent event) {
		Log.v(TAG, "onEvent " + event);
		// Only errors for the getWorkoutComments path are shown, with "load high five" as the
		// action text; other paths are ignored.
		if ("/fitness/getWorkoutComments".equalsIgnoreCase(event.getPath())) {
			detachListView();
			showAlertDialogText(event.getError().getTitle(), event.getError().getMessage("load high five"));
		}
	}
	
	// -----------------------------------------------------------------
	// Event bus
	// -----------------------------------------------------------------
	public void onEvent(Events.WorkoutHighFivesEvent event) {
		Log.v(TAG, "onEvent " + event);
		// A null event or payload resets to an empty list, so an earlier result is cleared rather
		// than kept.
		if (event != null && event.getHighFives() != null) {
			highFives = event.getHighFives();
		}
		else {
			highFives = new ArrayList<WorkoutHighFive>();
		}
		
		adapter.notifyDataSetChanged();
	}
	
	// -----------------------------------------------------------------
	// Loading data
	// -----------------------------------------------------------------
 	private void requestHighFives() {
		// Without network a dialog is shown and no request is made; a later pull to refresh tries
		// again.
		if (RunnerAndroidApplication.isNetworkAvailable()) {
			apiClient.loadWorkoutHighFives(workoutGuid);
		}
		else {
			showAlertDialogRes(R.string.high_five_dialog_no_connect_title, R.string.high_five_dialog_no_connect_message);
		}
	}
	
	// -----------------------------------------------------------------------------------
 	// Handle pull to refresh
 	// -----------------------------------------------------------------------------------
	@Override
	public void onRefreshStarted(View view) {
		requestHighFives();
	}
	
	
	
	// ---------------------------------------------------------
	// Navigation
	// ---------------------------------------------------------
	private void openBuddyDetails(String friendUserId, String friendName) {
		// Navigates only while resumed, since a commit after the state is saved throws. An
		// analytics event records that the buddy page was opened from this list, then the content
		// area is replaced and the transaction added to the back stack so Back returns here.
		if (isResumed()) {
			HashMap<String, String> eventArgs = new HashMap<String, String>();
			eventArgs.put("fromPage", "HighFiveList");
			FlurryAgent.logEvent("BUDDY_VIEW_BUDDY_WORKOUTS", eventArgs);
			
			BuddiesDetailsFragment buddiesDetailsFragment = BuddiesDetailsFragment.newInstance(friendUserId, friendName, false);
	
			// Navigate to the buddies details page.
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.content, buddiesDetailsFragment, BuddiesDetailsFragment.class.getSimpleName());
			ft.addToBackStack(BuddiesDetailsFragment.class.getSimpleName());
			ft.commit();
		}
	}
}
