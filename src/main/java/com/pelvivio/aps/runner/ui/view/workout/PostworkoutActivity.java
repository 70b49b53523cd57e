/*
 * Shows a post-workout offer chosen by the EXTRA_POST_TYPE intent extra: type 1 searches for an
 * upcoming open-registration event and offers sign-up, type 2 promotes a second app, and any other
 * type closes at once. For type 1, onCreate calls loadFiltersAndSearch, which uses the saved
 * search filters if they hold a location. Otherwise it requests the device location and continues
 * in onEvent. searchEvents builds and queues a request whose listeners either render the first
 * open event through showEvent or post message 2 to the handler. The handler shows the no-events
 * panel, and for code 1 it also shows an offline dialog.
 */
package com.pelvivio.aps.runner.ui.view.workout;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.config.EnvironmentCheck;
import com.pelvivio.aps.runner.eventbus.StringValueEvent;
import com.pelvivio.aps.runner.model.data.events.SearchFilterStore;
import com.pelvivio.aps.runner.model.data.events.SearchFilters;
import com.pelvivio.aps.runner.model.location.CurrentLocationHelper;
import com.pelvivio.aps.runner.ui.view.base.RunnerCompatBaseActivity;
import com.pelvivio.aps.runner.ui.view.event.EventDetailActivity;
import com.pelvivio.aps.runner.utils.InviteHelper;
import com.pelvivio.as3client.AS3Client;
import com.pelvivio.as3client.domain.Event;
import com.pelvivio.as3client.parameters.EventParameters;
import com.pelvivio.as3client.parameters.RequestParameters;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.data.TrainingPlan;
import request.EventSearchRequest;
import request.EventSearchRequestListeners;

public class PostworkoutActivity extends RunnerCompatBaseActivity
{
    /**
     * Display format for the event date in the sign-up panel, fixed to US month names.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);

    /**
     * Read once from the intent in onCreate and reused by onBackPressed to decide which skip event
     * to log.
     */
    private int postType = 0; // 1 - 5K events, 2 - 10K app, other - finish
    private View progressBar;

    private AlertDialog alertDialog;
    private boolean hasSearchArea = false;
    /**
     * Cleared by requestLocation and set by onEvent, so only the first StringValueEvent after each
     * location request starts a search.
     */
    private boolean locationPending;
    private SearchFilters searchFilters;
    private EventSearchRequest searchRequest = null;
    private ArrayList<Event> events;

    /**
     * Handles message code 1 (offline) and code 2 (no events). Both paths hide the spinner and
     * show the no-events panel.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // A message can arrive after the user has left, and building a dialog on a finishing
            // activity is skipped.
            if (isFinishing())
            {
                return;
            }

            // Any message dismisses a dialog still open from an earlier message, so at most one
            // dialog is shown at a time.
            if (alertDialog != null)
            {
                alertDialog.dismiss();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(PostworkoutActivity.this);
            switch (msg.what)
            {
                case 1: // no network connection

                    setProgressVisible(false);
                    showNoEvents();

                    builder.setTitle(getResources().getString(R.string.no_network_connection_title));
                    builder.setMessage(getResources().getString(R.string.no_network_connection_message));
                    builder.setPositiveButton(android.R.string.ok, null);

                    alertDialog = builder.create();
                    alertDialog.show();
                    return;
                case 2: // no events found
                    setProgressVisible(false);
                    showNoEvents();
                    return;
            }
        }
    };

    /**
     * A failed search is shown to the user the same way as an empty result, via message 2.
     */
    private EventSearchRequestListeners.ErrorListener errorListener = new EventSearchRequestListeners.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError error)
        {
            setProgressVisible(false);
            Message msg = handler.obtainMessage(2);
            handler.sendMessage(msg);
        }
    };

    private EventSearchRequest.ResultListener responseListener = new EventSearchRequest.ResultListener()
    {
        @Override
        public void onEventsLoaded(ArrayList<Event> chgingRoomEventList)
        {
            setProgressVisible(false);

            // A null or empty list goes through the handler as "no events". Otherwise the list is
            // kept so that showEvent can choose from it.
            if ((chgingRoomEventList != null) && (chgingRoomEventList.size() != 0))
            {
                events = chgingRoomEventList;

                showEvent();
            }
            else
            {
                Message msg = handler.obtainMessage(2);
                PostworkoutActivity.this.handler.sendMessage(msg);
            }
        }
    };

    /**
     * Builds the event query from the stored filters, queues it on AS3Client and returns it so
     * that onDestroy can cancel it. The start date is today plus 42 days. calendarEnd refers to
     * the same Calendar object, so adding 84 more days puts the end 126 days from today. The range
     * is sent as "start..end".
     */
    private EventSearchRequest buildSearchRequest()
    {
        Calendar calendarStart = Calendar.getInstance();
        calendarStart.add(Calendar.DAY_OF_MONTH, 42);
        final String startDateStr = EnvironmentCheck.dateFormat.format(calendarStart.getTime());
        Calendar calendarEnd = calendarStart;
        calendarEnd.add(Calendar.DAY_OF_MONTH, 84);
        final String endDateStr = EnvironmentCheck.dateFormat.format(calendarEnd.getTime());
        final String country = searchFilters.getCountry();
        final String dateRange = String.format("%s..%s", startDateStr, endDateStr);
        final Integer distance = searchFilters.getEffectiveDistance();
        final boolean includeVirtual = searchFilters.isIncludeVirtual();
        final String sortBy = searchFilters.getSortByKey();

        // The query asks for the first page of 30 registerable events that have a registration
        // URL, excluding child events, sorted and filtered by the user's saved preferences.
        RequestParameters.RequestBuilder builder = new EventParameters.EventParametersBuilder();

        builder.withAppName(getString(R.string.app_name));
        builder.addIntParam("apiVersion", 2);
        builder.addParam("query", getString(R.string.find_more_events_key));
        builder.addIntParam("current_page", 1);
        builder.addIntParam("per_page", 30);
        builder.addParam("sort", sortBy);
        builder.addParam("start_date", dateRange);
        builder.addBooleanParam("registerable_only", true);
        builder.addBooleanParam("include_virtual_events", includeVirtual);
        builder.addParam("exists", "asset.registrationUrlAdr");
        builder.addBooleanParam("exclude_children", true);
        builder.addParam("sourceSystem.legacyGuid", "NOT ce4575d6-9e48-54af-e043-4311770a1f6e");

        builder.setTag(AS3Client.getUrl());

        // Searches around the filter's country within the filter's effective distance.
        // getEffectiveDistance is unboxed here, so it must not return null.
        builder.addParam("near", country);
        builder.addIntParam("radius", distance.intValue());

        EventSearchRequest eventSearchRequest = new EventSearchRequest(builder.build(), responseListener, errorListener);
        // Volley policy: 6000 ms timeout, one retry, backoff multiplier 1.
        eventSearchRequest.setRetryPolicy(new DefaultRetryPolicy(6000, 1, 1.0F));
        AS3Client.addRequest(eventSearchRequest);

        return eventSearchRequest;
    }

    /**
     * Returns the index of the week after the last week whose first session has status 3, capped
     * at the last week. Example with 9 weeks and weeks 0–4 matching: 4 becomes 5. If no week
     * matches, -1 becomes 0. If week 8 matches, 9 is capped to 8.
     */
    private int findNextWorkoutIndex()
    {
        TrainingPlan plan = ((RunnerAndroidApplication) getApplication()).getDefaultTrainingPlan();
        int weekCount = plan.getWeekCount();
        int weekIndex = -1;
        for (int i = 0; i < weekCount; i++)
        {
            if (plan.getWeek(i).getFirstSessionStatus() == 3) // ends as the index of the last completed week
            {
                weekIndex = i;
            }
        }

        weekIndex++; // next incomplete week

        weekIndex = Math.min(weekCount - 1, weekIndex); // don't run past end of plan
        return weekIndex;
    }

    /**
     * Shows the second-app panel. "Get the app" logs the event with flag true, opens the store
     * page in a browser and closes this screen. "No" only closes the screen, and the back button
     * logs the same event with flag false.
     */
    private void showTenKApp()
    {
        findViewById(R.id.view10kApp).setVisibility(View.VISIBLE);

        findViewById(R.id.textViewGetTheApp).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FlurryAgent.logEvent("INTERSTITIAL_10K_APP", true);

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.active_app_detail_page) + "com.pelvivio.aps.tenk"));
                startActivity(browserIntent);
                finish();
            }
        });

        findViewById(R.id.textViewGetAppNo).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    /**
     * AS3Client is initialised with the shared request queue before any request is built, because
     * buildSearchRequest adds its request to it.
     */
    private void loadFiltersAndSearch()
    {
        setProgressVisible(true);
        AS3Client.init(RunnerAndroidApplication.getRequestQueue(), RunnerAndroidApplication.getConfigEnvironment().toString());

        searchFilters = SearchFilterStore.loadFilters();
        hasSearchArea = ((searchFilters != null) && (searchFilters.getLocation() != null));
        if (hasSearchArea) {
            searchEvents();
        } else {
            requestLocation();
        }
    }

    /**
     * Shows the first event in the list whose registration status is REG_OPEN. If no event has
     * that status, the no-events panel is shown instead.
     */
    private void showEvent()
    {
        Event event = null;
        if (this.events != null && this.events.size() > 0)
        {
            for (Event e: this.events)
            {
                if (Event.EventRegStatus.REG_OPEN.equals(e.getEventRegStatus()))
                {
                    event = e;
                    break;
                }
            }
        }

        setProgressVisible(false);

        if (event != null)
        {
            findViewById(R.id.view5kEvents).setVisibility(View.VISIBLE);
            String city = event.getCity() == null ? "" : event.getCity().trim();
            String state = event.getState() == null ? "" : event.getState().trim();
            // The comma appears only when both parts are present. For example, "Austin" and "TX"
            // give "Austin, TX", while "" and "TX" give "TX".
            String location = city + ((city.isEmpty() || state.isEmpty()) ? "" : ", ") + state;

            // Final copy, so the click listener below can capture the chosen event.
            final Event selectedEvent = event;

            TextView map = findViewById(R.id.textViewEventName);
            map.setText(event.getEventName());

            ((TextView) findViewById(R.id.textViewEventLocation)).setText(location);
            ((TextView) findViewById(R.id.textViewEventDate)).setText(event.getEventDate() == null ? "" : dateFormat.format(event.getEventDate()));

            findViewById(R.id.textViewSignUp).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Logs the sign-up together with the runner's next week index and the event's
                    // registration URL, then opens the event detail screen with the serialized
                    // event and closes this screen.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("nextWorkoutIndex", Integer.toString(findNextWorkoutIndex()));
                    params.put("regURL", selectedEvent.getEventRegistrationURL());
                    FlurryAgent.logEvent("5K_SINGLE_REGISTRATION", params);

                    Intent intent = new Intent(PostworkoutActivity.this, EventDetailActivity.class);
                    intent.putExtra("EXTRA_FROM_POST_WORKOUT", true);
                    Bundle args = new Bundle();
                    args.putSerializable("event", selectedEvent);
                    intent.putExtras(args);
                    startActivity(intent);
                    finish();
                }
            });

            findViewById(R.id.textViewSignNoThanks).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    FlurryAgent.logEvent("5K_SINGLE_REGISTRATION_SKIPPED");
                    finish();
                }
            });
        }
        else
        {
            showNoEvents();
        }
    }

    private void showNoEvents()
    {
        findViewById(R.id.view5kNoEvents).setVisibility(View.VISIBLE);
        findViewById(R.id.viewDismiss).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    /**
     * Clears the pending flag before the request, so that the reply to this request is not ignored
     * by onEvent.
     */
    private void requestLocation()
    {
        locationPending = false;

        new CurrentLocationHelper().requestLocationName();
    }

    /**
     * When offline, message 1 is posted and no request is built, so searchRequest stays null.
     */
    private void searchEvents()
    {
        if (!InviteHelper.isNetworkAvailable(this))
        {
            Message msg = handler.obtainMessage(1);
            handler.sendMessage(msg);
            return;
        }

        searchRequest = buildSearchRequest();
    }

    /**
     * progressBar is looked up in onCreate, so this must not run before onCreate.
     */
    private void setProgressVisible(boolean visible)
    {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    @Override
    public void onBackPressed()
    {
        // Skipping with the back button is logged like the "No thanks" and "No" buttons, by post
        // type.
        super.onBackPressed();

        if (postType == 1)
        {
            FlurryAgent.logEvent("5K_SINGLE_REGISTRATION_SKIPPED");
        }
        else if (postType == 2)
        {
            FlurryAgent.logEvent("INTERSTITIAL_10K_APP", false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.postworkout_layout);

        ImageView imgTop = findViewById(R.id.ViewPostworkoutTopImage);
        if (RunnerAndroidApplication.getSessionFlag()) {
            imgTop.setImageResource(R.drawable.postworkout_ad);
        } else {
            imgTop.setImageResource(R.drawable.postworkout);
        }

        progressBar = findViewById(com.facebook.R.id.progress_bar);

        Intent intent = getIntent();
        postType = intent.getIntExtra("EXTRA_POST_TYPE", 0);

        // Any type other than 1 or 2 closes the screen. The branches below do nothing for those
        // values.
        if ((postType == 0) || ((postType != 1) && (postType != 2)))
        {
            finish();
        }

        if (postType == 1)
        {
            loadFiltersAndSearch();
        }
        else if (postType == 2)
        {
            showTenKApp();
        }

    }

    @Override
    public void onDestroy()
    {
        // Cancels the outstanding search, so a late response does not update the views of a
        // destroyed screen.
        if (searchRequest != null)
        {
            searchRequest.cancel();
        }

        super.onDestroy();
    }

    /**
     * Receives the location-name reply. The first reply after requestLocation sets the pending
     * flag, and later replies return early. If the event has a value and the filters hold no
     * location, that value is stored. Otherwise a non-empty cached location name is stored, even
     * over an existing location. The search runs in either case.
     */
    public void onEvent(final StringValueEvent event)
    {
        if (locationPending)
        {
            return;
        }

        locationPending = true;

        if (event.hasValue() && TextUtils.isEmpty(searchFilters.getLocation()))
        {
            searchFilters.setLocation(event.getValue());
            SearchFilterStore.saveFilters(searchFilters);
        }
        else if (!TextUtils.isEmpty(CurrentLocationHelper.getCachedLocationName()))
        {
            searchFilters.setLocation(CurrentLocationHelper.getCachedLocationName());
            SearchFilterStore.saveFilters(searchFilters);
        }

        hasSearchArea = true;
        searchEvents();
    }

    /**
     * Returning true makes the base activity register this screen for events.
     */
    @Override
    protected boolean shouldRegisterForEvents()
    {
        return true;
    }
}
