/*
 * A fragment that shows one date row and, when tapped, adds a matching entry to the device
 * calendar. newInstance packs an EventCalendar, icon, label and display text into the arguments,
 * and onViewCreated binds them, wires the tap and builds the loader callbacks. A tap goes through
 * checkCalendarAndAdd: with calendar permission it adds the entry or reports that it exists, based
 * on eventExists; without permission it sets addPending and asks for it. loadEvents queries the
 * calendar events provider for the same title, onRequestPermissionsResult reruns that load after a
 * grant, and the pending add finishes when the query result arrives.
 */
package com.pelvivio.aps.runner.ui.widget.event;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.utils.ActiveCalenderHelper;

import androidx.loader.app.LoaderManager;

import app.content.PermissionHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WidgetDate extends Fragment {
    private static final String TAG = WidgetDate.class.getSimpleName();
    /**
     * Read from the arguments in onViewCreated and left null when there are none; its title drives
     * both the existence query and the insert.
     */
    private ActiveCalenderHelper.CalendarEvent calendarEvent;

    private TextView labelView, dateView;
    private ImageView iconView;

    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;
    /**
     * Limits loadEvents to one permission prompt; initLoaderCallbacks resets it.
     */
    private boolean permissionRequested;
    /**
     * True when the last finished query found a non-deleted entry with this title, or after a
     * successful add. It starts false, so a tap before any load finishes goes straight to
     * addToCalendar.
     */
    private boolean eventExists;
    /**
     * Set when a tap had to ask for calendar permission, so the next load result completes it.
     */
    private boolean addPending;


    public WidgetDate() {
    }

    private void initLoaderCallbacks() {
        // Reset each time the view is created, so a recreated view forgets earlier query results
        // and permission prompts.
        eventExists = false;
        permissionRequested = false;
        loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // Matches calendar entries by exact title and leaves out rows marked deleted; the
                // title is bound as a selection argument, not concatenated into the expression.
                String selectionExpr = "title = ? " + "and " + "deleted != 1";
                String[] selectionArgs = {calendarEvent.getTitle()};
                Uri uri = Uri.parse("content://com.android.calendar/events");
                CursorLoader loader = new CursorLoader(
                        getContext(), uri, null, selectionExpr, selectionArgs, null);
                return loader;
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                // A null cursor or a cursor with zero rows counts as no existing entry.
                eventExists = null != data && data.getCount() > 0;
                // Only a load that follows a tap waiting on permission goes on to the add attempt.
                if (addPending) {
                    addPending = false;
                    checkCalendarAndAdd();
                }
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
            }
        };
    }

    private String formatEventTime() {
        String startTime = "";
        try {
            // A null start date makes format throw, which leaves the empty string; callers then
            // fall back to the shorter message without a time.
            startTime = new SimpleDateFormat("MMM dd, yyyy hh:mm", Locale.US).format(calendarEvent.getStartDate());
        } catch (Exception e) {
        }
        return startTime;
    }

    private void checkCalendarAndAdd() {
        if (PermissionHelper.hasCalendarPermission(getContext())) {
            if (!eventExists) {
                addToCalendar(calendarEvent);
            } else {
                showExistingEventDialog();
            }
        } else {
            // onLoadFinished clears this flag and calls back here once the load that follows a
            // grant finishes; if permission is denied, no load runs and the flag stays set.
            addPending = true;
            PermissionHelper.requestCalendarPermission(this);
        }
    }

    private void showExistingEventDialog() {
        String time = formatEventTime();
        String msg = getString(R.string.account_event_existed_in_calender_dialog_message);
        if (!TextUtils.isEmpty(time)) {
            msg = getString(R.string.account_event_existed_in_calender_dialog_message_add_time, time);
        }
        showDialog(getString(R.string.account_event_existed_in_calender_dialog_title), msg);
    }


    protected void loadEvents() {
        if (PermissionHelper.hasCalendarPermission(getContext())) {
            // initLoader reuses loader id 10 when it already exists and delivers its last result
            // again instead of starting a new query.
            getLoaderManager().initLoader(10, null, loaderCallbacks);
        } else if (!permissionRequested) {
            permissionRequested = true;
            PermissionHelper.requestCalendarPermission(this);
        }
    }

    public void showDialog(String title, String message) {
        if (this.isDetached()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message)
                .setCancelable(true)
                .setNegativeButton(R.string.dialog_ok, (dialog, id) -> dialog.cancel());
        AlertDialog alert = builder.create();
        alert.setTitle(title);
        alert.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.widget_event_date, container, false);
        return v;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Context context;
        if ((context = getContext()) == null) {
            return;
        }
        // Only request code 252 with permission now granted starts the load; other codes and
        // denials end here.
        if (requestCode == 252 && PermissionHelper.hasCalendarPermission(context)) {
            loadEvents();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // bindContent below needs these three views, so the lookups must come first.
        labelView = view.findViewById(R.id.tv_label_name);
        dateView = view.findViewById(R.id.tv_date);
        iconView = view.findViewById(R.id.iv_date_icon);

        dateView.setOnClickListener((v) -> {
            checkCalendarAndAdd();
        });

        Bundle arg = getArguments();
        if (arg != null) {
            calendarEvent = arg.getParcelable("args.event.calendar");
            int iconId = arg.getInt("args.event.date_icon");
            // These keys must match the ones written in newInstance.
            bindContent(arg.getString("args.event.date_label"), arg.getString("args.event.date_text"), iconId);
        }

        // loadEvents hands loaderCallbacks to initLoader, so a load should start only after this
        // line has built them.
        initLoaderCallbacks();
    }

    /**
     * eventName becomes the calendar title and contentDescription the calendar description; label,
     * text and date_icon are only displayed.
     */
    public static WidgetDate newInstance(String label, String text, int date_icon, String eventName, Date startTime, String contentDescription) {
        WidgetDate fragment = new WidgetDate();
        Bundle args = new Bundle();
        args.putParcelable("args.event.calendar", new EventCalendar(eventName, startTime, contentDescription));
        args.putInt("args.event.date_icon", date_icon);
        args.putString("args.event.date_label", label);
        args.putString("args.event.date_text", text);
        fragment.setArguments(args);
        return fragment;
    }

    private void bindContent(String label, String text, int iconId) {
        labelView.setText(label);
        dateView.setText(text);
        iconView.setImageResource(iconId);
    }

    private void addToCalendar(ActiveCalenderHelper.CalendarEvent calendarEvent) {
        ActiveCalenderHelper.AddCalendarResults results = ActiveCalenderHelper.addEventToCalendar(calendarEvent, this.getContext());
        String time = formatEventTime();
        // Each AddCalendarResults value maps to one message; time is computed once here for the
        // success text.
        if (results == ActiveCalenderHelper.AddCalendarResults.EXCEPTION || results == ActiveCalenderHelper.AddCalendarResults.EMPTY_EVENT) {
            showDialog(getString(R.string.account_add_calendar_error_title), getString(R.string.account_add_calendar_error_content));
        } else if (results == ActiveCalenderHelper.AddCalendarResults.EXITS) {
            showExistingEventDialog();
        } else if (results == ActiveCalenderHelper.AddCalendarResults.NO_ACCOUNT) {
            showDialogForResources(R.string.account_no_account_found_for_calendar_dialog_title, R.string.account_no_account_found_for_calendar_dialog_message);
        } else if (results == ActiveCalenderHelper.AddCalendarResults.INVALID_TIME) {
            showDialog(getResources().getString(R.string.account_time_format_invalid_dialog_title), getResources().getString(R.string.account_time_format_invalid_dialog_message));
        } else if (results == ActiveCalenderHelper.AddCalendarResults.SUCCESS) {
            String msg = getString(R.string.account_add_to_calender_successfully);
            if (!TextUtils.isEmpty(time)) {
                msg = getString(R.string.account_add_to_calender_successfully_time, time);
            }
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            // Marks the entry as present, so a second tap shows the existing-entry dialog instead
            // of adding it again.
            eventExists = true;
        }
    }


    public void showDialogForResources(int title, int message) {
        showDialog(getResources().getString(title), getResources().getString(message));
    }

    /**
     * Parcelable carrier for the calendar entry.
     */
    private static class EventCalendar implements ActiveCalenderHelper.CalendarEvent, Parcelable {
        private String title;
        private Date startDate;
        private String description;

        public EventCalendar(String title, Date startDate, String description) {
            this.title = title;
            this.startDate = startDate;
            this.description = description;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public Date getStartDate() {
            return startDate;
        }


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.title);
            // A null start date is written as -1 and read back as null; fields go in the order
            // title, time, description, and the Parcel constructor must read them in that same
            // order.
            dest.writeLong(this.startDate != null ? this.startDate.getTime() : -1L);
            dest.writeString(this.description);
        }

        protected EventCalendar(Parcel in) {
            this.title = in.readString();
            long tmpStartDate = in.readLong();
            this.startDate = tmpStartDate == -1L ? null : new Date(tmpStartDate);
            this.description = in.readString();
        }

        public static final Parcelable.Creator<EventCalendar> CREATOR = new Parcelable.Creator<EventCalendar>() {
            public EventCalendar createFromParcel(Parcel source) {
                return new EventCalendar(source);
            }

            public EventCalendar[] newArray(int size) {
                return new EventCalendar[size];
            }
        };
    }
}
