/*
 * Builds a vertical list of event detail sections from one Event. setEvent clears the layout, then
 * adds a header and, in a fixed order, date, registration closing date, photos, description, map
 * and organizer sections, each only when its data is present. Plain sections are views created
 * directly in this layout. Date, closing date, photos and map are fragments placed in new
 * FrameLayout containers through the parent activity's support FragmentManager. Every section
 * after the header is preceded by a thin divider, and setParentActivity must run before setEvent
 * whenever a fragment section may be added.
 */
package com.pelvivio.aps.runner.ui.widget.event;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.as3client.domain.Event;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EventDetailView extends LinearLayout {
    private static final String TAG = EventDetailView.class.getSimpleName();

    /**
     * Source of the support FragmentManager used by addFragment; it stays null until
     * setParentActivity runs.
     */
    private AppCompatActivity parentActivity;

    /**
     * Shared by all instances and fixed to Locale.US, so day and month names stay English on any
     * device; SimpleDateFormat keeps internal state, so it is meant for calls from a single thread
     * such as the UI thread.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("EEEE, MMMM dd, yyyy", Locale.US);

    public EventDetailView(Context context) {
        this(context, null);
    }

    public EventDetailView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EventDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The map is added when any of address, city or state is present and latitude and longitude
     * both parse as numbers; otherwise the map is skipped.
     */
    private void addLocationWidget(Event event) {
        String latitude = event.getLatitude();
        String longitude = event.getLongitude();

        String eventAddress = event.getEventAddress();
        String eventCity = event.getCity();
        String eventState = event.getState();
        if (!TextUtils.isEmpty(eventAddress) || !TextUtils.isEmpty(eventCity) || !TextUtils.isEmpty(eventState)) {
            double lat;
            double lng;
            // Double.parseDouble throws NullPointerException for a null string and
            // NumberFormatException for text such as an empty string, so both are caught;
            // returning here also skips the divider, so no divider is left without a map after it.
            try {
                lat = Double.parseDouble(latitude);
                lng = Double.parseDouble(longitude);
            } catch (NullPointerException | NumberFormatException e) {
                return;
            }
            addDivider();
            MapFragment2 mapFragment = MapFragment2.newInstance(eventAddress, eventCity, eventState,
                    lat, lng);
            addFragment(mapFragment, R.id.event_widget_container_map);
        }
    }

    private void addDescriptionWidget(Event event) {
        String text = event.getEventDescription();
        if (TextUtils.isEmpty(text)) {
            // fall back to the event info when there is no description
            text = event.getEventInfo();
        }

        if (!TextUtils.isEmpty(text)) {
            addDivider();
            WidgetContent.create(getContext(), this, "ABOUT THIS EVENT", text);
        }
    }

    private void addDateWidget(Event event) {
        Date eventDate = event.getEventDate();
        if (eventDate != null) {
            addDivider();
            String date = formatDate(eventDate);
            String label = "DATE";
            int iconId = R.drawable.ic_date_event;

            String eventName = event.getEventName();
            // WidgetDate uses the event name as the calendar entry's title and this combined
            // string, such as "City 5K - " followed by the formatted date, as its description.
            String calendarName = String.format("%s - %s", eventName, date);

            WidgetDate widgetDate = WidgetDate.newInstance(label, date, iconId, eventName, eventDate, calendarName);
            addFragment(widgetDate, R.id.event_widget_container_date);
        }
    }

    private void addOrganizerWidget(Event event) {
        String orgName = event.getOrganizationName();
        String orgUrl = event.getOrganizationUrl();
        if (!TextUtils.isEmpty(orgName)) {
            addDivider();
            WidgetOrganizer.create(getContext(), this, orgName, orgUrl);
        }
    }
    private void addPhotosWidget(Event event) {
        List<String> imageUrls = event.getAssetImages();
        // A null or empty list adds nothing, not even a divider.
        if (imageUrls != null && imageUrls.size() > 0) {
            addDivider();
            PhotosFragment photosFragment = PhotosFragment.newInstance(imageUrls);
            addFragment(photosFragment, R.id.event_widget_container_photo);
        }
    }
    private void addClosingDateWidget(Event event) {
        Date eventCloseDate = event.getEventCloseDate();
        if (eventCloseDate != null) {
            addDivider();
            String closeDate = formatDate(eventCloseDate);
            String label = "REGISTRATION CLOSING DATE";
            int iconId = R.drawable.ic_date_registration;
             
            String eventName = event.getEventName();
            // Unlike addDateWidget, the title handed to WidgetDate here is this suffixed name, so
            // the calendar lookup and insert for the closing date use a title distinct from the
            // event-date entry; contentDescription becomes that entry's description.
            String calendarName = String.format("%s Registration Closing Date", eventName);
            String contentDescription = String.format("%s, Registration closing data %s", eventName, closeDate);
            WidgetDate widgetDate = WidgetDate.newInstance(label, closeDate, iconId, calendarName, eventCloseDate, contentDescription);
            addFragment(widgetDate, R.id.event_widget_container_closing_date);
        }
    }

    private void addHeaderWidget(Event event) {
        String imageUrl = event.getEventImageURL();
        String eventName = event.getEventName();
        WidgetHeader.create(getContext(), this, eventName, imageUrl);
    }

    /**
     * The calls below set the top-to-bottom order of the sections; clearWidgets runs first so a
     * second call replaces the previous event's views instead of appending to them. The header is
     * always added, even when name and image are empty.
     */
    public void setEvent(Event event) {
        clearWidgets();
        addHeaderWidget(event);
        addDateWidget(event);
        addClosingDateWidget(event);
        addPhotosWidget(event);
        addDescriptionWidget(event);
        addLocationWidget(event);
        addOrganizerWidget(event);
    }

    public void setParentActivity(AppCompatActivity activity) {
        parentActivity = activity;
    }

    private void clearWidgets() {
        removeAllViews();
    }

    /**
     * Adds a 1dp full-width line with 18dp side margins; at density 3.0 that is a 3px tall line
     * inset 54px on each side.
     */
    private void addDivider() {
        float scale = getContext().getResources().getDisplayMetrics().density;
        View divider = new View(getContext());
        divider.setBackgroundResource(R.color.event_details_divider);
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(scale, 1));
        int margin = dpToPx(scale, 18);
        lp.setMargins(margin, 0 , margin, 0);

        addView(divider, lp);
    }

    private String formatDate(Date date) {
        return DATE_FORMAT.format(date);
    }

    /**
     * Requires parentActivity to be set. The FrameLayout takes containerId and is attached to this
     * layout before the transaction, so the FragmentManager can find the container by that id;
     * commit is asynchronous, so the fragment's view appears only after the transaction runs.
     */
    private void addFragment(Fragment fragment, int containerId) {
        FragmentManager manager = parentActivity.getSupportFragmentManager();
        FrameLayout frameLayout = new FrameLayout(getContext());
        frameLayout.setId(containerId);
        addView(frameLayout);

        // put the fragment into the newly added container
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(containerId, fragment);
        transaction.commit();
    }

    /**
     * Rounds by adding 0.5 before the int cast: 18dp at density 2.75 is 49.5 + 0.5 = 50px, and 1dp
     * at density 1.5 is 1.5 + 0.5 = 2px.
     */
    protected int dpToPx(float scale, int dpValue) {
        return (int) (dpValue * scale + 0.5f);
    }
}
