/*
 * Shows a popup suggesting a race event and searches for one through SignUpEventViewModel once a
 * location is known. The constructor subscribes to the view model's LiveData, so every search
 * result arrives as a status bundle that switches the layout to the event details or to the
 * no-event state. onContentReady binds the views, registers on the event bus and starts loadEvent.
 * loadEvent searches right away when the stored filters hold a location; otherwise it asks
 * CurrentLocationHelper for a location name, and the search starts from onEvent. The sign-up
 * button logs analytics and opens EventDetailActivity with the found event.
 */
package app.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.eventbus.EventBusHolder;
import com.pelvivio.aps.runner.eventbus.StringValueEvent;
import com.pelvivio.aps.runner.model.data.events.SearchFilterStore;
import com.pelvivio.aps.runner.model.data.events.SearchFilters;
import com.pelvivio.aps.runner.model.location.CurrentLocationHelper;
import com.pelvivio.aps.runner.ui.view.education.EducationItem;
import com.pelvivio.aps.runner.ui.view.education.EducationPopup;
import com.pelvivio.aps.runner.ui.view.education.EducationQueue;
import com.pelvivio.aps.runner.ui.view.education.dialog.vm.SignUpEventViewModel;
import com.pelvivio.aps.runner.ui.view.event.EventDetailActivity;
import com.pelvivio.aps.runner.utils.InviteHelper;
import com.pelvivio.as3client.domain.Event;
import com.flurry.android.FlurryAgent;

import app.lifecycle.LiveDataObserver;
import app.lifecycle.ViewModelProviderFactory;
import app.config.AppContextProvider;
import app.data.TrainingPlan;
import app.overlay.Placement;
import app.overlay.RulesPlacement;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SignUpEventDialog extends EducationPopup<Void> {
    /**
     * Locale.US keeps month abbreviations in English whatever the device locale. The commas are
     * split apart in formatDate to fill three separate text views.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("MMM,dd,yyyy", Locale.US);

    private View dismissButton;
    private View noThanksButton;
    private View bottomLineView;
    private View topLineView;
    private TextView eventDateMonthView;
    private TextView eventDateDayView;
    private TextView eventDateYearView;
    private TextView eventNameView;
    private TextView eventAddressView;
    private View viewEventAddress;
    private View eventDetailsView;
    private View progressBar;
    private View signUpButton;

    private View signUpWithEventView;
    private View signUpWithoutEventView;
    private View signUpWithoutEventShadow;
    private View signUpWithoutEventBg;

    private SignUpEventViewModel viewModel;
    private SearchFilters searchFilters;

    private boolean hasLocation = false;
    /**
     * Guards onEvent so that only the first location event after requestLocation starts a search.
     */
    private boolean eventLookupDone;

    public SignUpEventDialog(Activity activity, int requestCode, Placement placement) {
        super(
                activity,
                requestCode,
                R.layout.dialog_reg_5k_event,
                R.id.btn_close,
                placement,
                null);

        // The cast requires the host to be a FragmentActivity. The view model and the observer are
        // tied to that activity rather than to the dialog.
        viewModel = ViewModelProviderFactory.of((FragmentActivity) activity).get(SignUpEventViewModel.class);
        LiveDataObserver.of(viewModel).observe((FragmentActivity) activity, (statusBundle) -> {
            // Any status other than Found, including failures, shows the no-event layout.
            if (statusBundle.getStatus() == SignUpEventViewModel.Status.Found) {
                showEvent(statusBundle.getEvent());
            } else {
                showNoEvent();
            }
        });
    }

    public static EducationQueue buildDialogs() {
        List<EducationItem> items = new ArrayList<>(1);
        items.add(new SignUpEventDialogItem());
        return new EducationQueue(items);
    }

    @Override
    public void onContentReady(View contentView) {
        dismissButton = contentView.findViewById(R.id.dismiss_without_event);
        dismissButton.setOnClickListener(v -> dismiss());
        noThanksButton = contentView.findViewById(R.id.no_thanks);
        noThanksButton.setOnClickListener(v -> dismiss());
        signUpWithoutEventView = contentView.findViewById(R.id.sign_up_without_event);
        signUpWithoutEventShadow = contentView.findViewById(R.id.sign_up_without_event_shadow);
        signUpWithoutEventBg = contentView.findViewById(R.id.sign_up_without_event_bg);
        signUpWithEventView = contentView.findViewById(R.id.sign_up_with_event);

        eventDetailsView = contentView.findViewById(R.id.event_details);
        topLineView = contentView.findViewById(R.id.top_line_event_details);
        bottomLineView = contentView.findViewById(R.id.bottom_line_event_details);
        eventDateMonthView = contentView.findViewById(R.id.event_date_month);
        eventDateDayView = contentView.findViewById(R.id.event_date_day);
        eventDateYearView = contentView.findViewById(R.id.event_date_year);
        eventNameView = contentView.findViewById(R.id.event_name);
        eventAddressView = contentView.findViewById(R.id.event_address);
        viewEventAddress = contentView.findViewById(R.id.view_event_address);
        progressBar = contentView.findViewById(com.facebook.R.id.progress_bar);

        signUpButton = contentView.findViewById(R.id.sign_up);
        signUpButton.setOnClickListener(v -> openEventDetails());

        // Registration comes before loadEvent, so onEvent is subscribed before a location lookup
        // can be requested.
        EventBusHolder.getBus().register(this);

        loadEvent();
    }

    private void openEventDetails() {
        // Guards against a tap before any event was found; the no-event layout is shown instead of
        // launching details.
        if (viewModel.getEvent() == null) {
            showNoEvent();
            return;
        }

        Map<String, String> flurryParams = new HashMap<>();
        // The next workout index and the event's registration URL go into the analytics parameters
        // as strings.
        flurryParams.put("nextWorkoutIndex", Integer.toString(findNextWorkoutIndex()));
        flurryParams.put("regURL", viewModel.getEvent().getEventRegistrationURL());
        FlurryAgent.logEvent("5K_SINGLE_REGISTRATION", flurryParams);

        Intent intent = new Intent(getActivity(), EventDetailActivity.class);
        // The event travels as a Serializable under the event key, together with a flag marking
        // the post-workout origin.
        intent.putExtra("EXTRA_FROM_POST_WORKOUT", true);
        Bundle bdl = new Bundle();
        bdl.putSerializable("event", viewModel.getEvent());
        intent.putExtras(bdl);
        getActivity().startActivity(intent);

        dismiss();
    }

    public void onEvent(StringValueEvent event) {
        if (eventLookupDone) {
            return;
        }

        eventLookupDone = true;

        // A value carried by the event is applied only when the filters have no location. In every
        // other case a non-empty cached location name is written instead; if that is empty too,
        // the filters are left as loaded and the search still runs.
        if (event.hasValue() && TextUtils.isEmpty(searchFilters.getLocation())) {
            searchFilters.setLocation(event.getValue());
            SearchFilterStore.saveFilters(searchFilters);
        } else if (!TextUtils.isEmpty(CurrentLocationHelper.getCachedLocationName())) {
            searchFilters.setLocation(CurrentLocationHelper.getCachedLocationName());
            SearchFilterStore.saveFilters(searchFilters);
        }

        hasLocation = true;

        searchEvents();
    }

    private int findNextWorkoutIndex() {
        TrainingPlan trainingPlan = ((RunnerAndroidApplication) AppContextProvider.getApplication()).getDefaultTrainingPlan();

        // the index after the last entry of type 3, capped at the last index
        int lastIndex3 = -1;
        // For example, eight weeks where weeks 0 to 2 have first-session status 3 give lastIndex3
        // = 2, then 3, and min(7, 3) = 3. With no such week the result is 0, and when the last
        // week has status 3 the result is capped at 7.
        int itemCount = trainingPlan.getWeekCount();
        for (int i = 0; i < itemCount; i++) {
            if (trainingPlan.getWeek(i).getFirstSessionStatus() == 3) {
                lastIndex3 = i;
            }
        }
        itemCount--;
        lastIndex3++;
        return Math.min(itemCount, lastIndex3);
    }

    private void loadEvent() {
        showLoading();
        searchFilters = SearchFilterStore.loadFilters();
        // A non-null location, even an empty string, counts as present and skips the location
        // request.
        hasLocation = searchFilters != null && searchFilters.getLocation() != null;

        if (hasLocation) {
            searchEvents();
        } else {
            requestLocation();
        }
    }

    private void requestLocation() {
        // Reset so that the next StringValueEvent is accepted by onEvent.
        eventLookupDone = false;
        CurrentLocationHelper locationHelper = new CurrentLocationHelper();
        locationHelper.requestLocationName();
    }

    private void searchEvents() {
        // Without a network the search is skipped and the no-event layout is shown; otherwise
        // results come back through the observer set up in the constructor.
        if (!InviteHelper.isNetworkAvailable(getActivity())) {
            showNoEvent();
        } else {
            viewModel.startSearch(getActivity(), searchFilters);
        }
    }

    /**
     * Order matters: signUpWithEventView and noThanksButton are toggled by both
     * setEventDetailsVisible and setLoadingVisibility, so the last call decides their state. Here
     * the loading call runs last and leaves them visible next to the progress bar.
     */
    private void showLoading() {
        setNoEventLayout(false);
        setEventDetailsVisible(false);
        setLoadingVisibility(true);
    }

    /**
     * Loading and details are both hidden before the no-event views appear, so the views they
     * share end hidden.
     */
    private void showNoEvent() {
        setLoadingVisibility(false);
        setEventDetailsVisible(false);
        setNoEventLayout(true);
    }

    private void showEvent(Event event) {
        if (event == null) {
            showNoEvent();
            return;
        }

        // setEventDetailsVisible runs after setLoadingVisibility(false), so the views shared by
        // both are shown again.
        setNoEventLayout(false);
        setLoadingVisibility(false);
        setEventDetailsVisible(true);

        eventNameView.setText(event.getEventName());

        String city = event.getCity() == null ? "" : event.getCity().trim();
        String state = event.getState() == null ? "" : event.getState().trim();
        // The comma appears only when both parts are non-empty: city A and state B give A, B; a
        // missing city gives just B; and when both are missing the address views are gone.
        String address = city + (city.isEmpty() || state.isEmpty() ? "" : ", ") + state;
        boolean hasAddress = !TextUtils.isEmpty(address);
        viewEventAddress.setVisibility(hasAddress ? View.VISIBLE : View.GONE);
        eventAddressView.setVisibility(hasAddress ? View.VISIBLE : View.GONE);
        eventAddressView.setText(address);

        String date[] = formatDate(event.getEventDate());
        // The date views keep their previous text when the event has no date.
        if (date != null && date.length >= 3) {
            eventDateMonthView.setText(date[0]);
            eventDateDayView.setText(date[1]);
            eventDateYearView.setText(date[2]);
        }
    }

    private String[] formatDate(Date date) {
        if (date == null) {
            return null;
        }
        // Produces the abbreviated month, two-digit day and four-digit year in that order,
        // matching the three views filled in showEvent.
        return dateFormat.format(date).split(",");
    }

    private void setLoadingVisibility(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        noThanksButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        signUpWithEventView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setEventDetailsVisible(boolean visible) {
        signUpWithEventView.setVisibility(visible ? View.VISIBLE : View.GONE);
        noThanksButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        signUpButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        eventDetailsView.setVisibility(visible ? View.VISIBLE : View.GONE);
        topLineView.setVisibility(visible ? View.VISIBLE : View.GONE);
        bottomLineView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setNoEventLayout(boolean visible) {
        dismissButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        signUpWithoutEventView.setVisibility(visible ? View.VISIBLE : View.GONE);
        signUpWithoutEventShadow.setVisibility(visible ? View.VISIBLE : View.GONE);
        signUpWithoutEventBg.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static class SignUpEventDialogItem extends EducationItem {
        public SignUpEventDialogItem() {
            key = "SignUpEventDialog";
        }

        @Override
        public EducationPopup createPopup(Activity activity) {
            return new SignUpEventDialog(
                    activity,
                    requestCode,
                    new RulesPlacement.RulesBuilder().build());
        }
    }
}
