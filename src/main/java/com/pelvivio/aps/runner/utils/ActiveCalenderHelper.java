/*
 * Inserts a one-hour event with two reminders into the device calendar through the
 * CalendarContract content provider, and reports the outcome as an AddCalendarResults value.
 * addEventToCalendar runs its checks in a fixed order, and any one of them ends the call before
 * anything is written: an event with no title, a non-deleted event with the same title, no
 * calendar rows at all, and a missing start time. Only when all pass does it pick a calendar with
 * getCalendarId, insert the event, and then insert the reminders against the new event's id.
 */
package com.pelvivio.aps.runner.utils;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.Date;

/**
 * Helper to add calendar events to the Android device calendar
 */
public class ActiveCalenderHelper {
    /**
     * Callers supply events through this interface; only the title is required, the start date is
     * checked later and the description is stored as given.
     */
    public interface CalendarEvent {
        Date getStartDate();
        String getTitle();
        String getDescription();
    }

    /**
     * Outcome of addEventToCalendar; each return path in that method yields exactly one of these.
     */
    public enum AddCalendarResults{
        SUCCESS,
        EXITS,
        NO_ACCOUNT,
        INVALID_TIME,
        EXCEPTION,
        EMPTY_EVENT
    }

    public static AddCalendarResults addEventToCalendar(CalendarEvent event, Context context) {

        if(event == null || TextUtils.isEmpty(event.getTitle())){
            return AddCalendarResults.EMPTY_EVENT;
        }

        final ContentResolver cr = context.getContentResolver();
        final String title = event.getTitle();
        final Uri uri = CalendarContract.Events.CONTENT_URI;
        // Duplicates are found by exact title alone, so two events with the same title but
        // different dates count as the same event; rows flagged DELETED = 1 are ignored, so a
        // removed event can be added again.
        final String selection = CalendarContract.Events.TITLE + " = ? and " + CalendarContract.Events.DELETED + " != 1";
        final String[] selectionArgs = new String[] { title };
        final Cursor cursor = cr.query(uri, null, selection, selectionArgs, null);

        if(cursor == null){
            return AddCalendarResults.EXCEPTION;
        }

        // If event exist, return; otherwise, insert the calendar event
        if (cursor.getCount() > 0) {
            cursor.close();
            return AddCalendarResults.EXITS;
        }
        cursor.close();

        // get an account id
        final Uri calendarUri = CalendarContract.Calendars.CONTENT_URI;
        final Cursor cursorDefault = cr.query(calendarUri, null, null, null, null);

        if(cursorDefault == null){
            return AddCalendarResults.EXCEPTION;
        }

        // -1 marks that the calendars table returned no rows; only the first row's _ID is read,
        // and it serves only as this presence check, since the calendar actually written to comes
        // from getCalendarId.
        int targetAccountId = -1;
        if (cursorDefault.getCount() > 0){
            cursorDefault.moveToFirst();
            targetAccountId = cursorDefault.getInt(cursorDefault.getColumnIndex(CalendarContract.Calendars._ID));
        }
        cursorDefault.close();

        if(targetAccountId == -1){
            Log.e("","No account for Calendar");
            return AddCalendarResults.NO_ACCOUNT;
        }

        final int calId = getCalendarId(context);
        final Date startDate = event.getStartDate();
        // A null date becomes 0, so both a missing date and one exactly at the epoch fall into
        // INVALID_TIME.
        final long startMillis = startDate != null ? startDate.getTime() : 0;

        if (startMillis == 0){
            return AddCalendarResults.INVALID_TIME;
        }

        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calId);
        values.put(CalendarContract.Events.DTSTART, startMillis);
        // The end is the start plus 1000 * 60 * 60 = 3,600,000 ms, one hour.
        values.put(CalendarContract.Events.DTEND, startMillis + 1000 * 60 * 60);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DESCRIPTION, event.getDescription());
        values.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        values.put(CalendarContract.Events.HAS_ALARM, 1);
        final Uri eventUri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
        // The inserted row's id is the last path segment of the returned URI, and both reminders
        // are tied to it.
        long eventID = Long.parseLong(eventUri.getLastPathSegment());

        // have reminders 3 hours and 2 days in advance.
        ContentValues reminderValues = new ContentValues();
        reminderValues.put(CalendarContract.Reminders.EVENT_ID, eventID);
        reminderValues.put(CalendarContract.Reminders.MINUTES, 3 * 60);
        cr.insert(CalendarContract.Reminders.CONTENT_URI, reminderValues);

        // The same ContentValues is reused, so EVENT_ID stays and only MINUTES changes from 180 to
        // 2880 before the second insert.
        reminderValues.put(CalendarContract.Reminders.MINUTES, 2 * 24 * 60);
        cr.insert(CalendarContract.Reminders.CONTENT_URI, reminderValues);


        return AddCalendarResults.SUCCESS;
    }

    /**
     * Returns 1 when READ_CALENDAR is not granted or the query yields no rows; otherwise each row
     * visited overwrites calId in turn.
     */
    private static int getCalendarId(Context context) {
        int calId = 1;
        final ContentResolver cr = context.getContentResolver();
        final Uri calendarUri = CalendarContract.Calendars.CONTENT_URI;

        String[] projection = new String[]{
                CalendarContract.Calendars._ID,                           // 0
                CalendarContract.Calendars.ACCOUNT_NAME,                  // 1
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,         // 2
                CalendarContract.Calendars.OWNER_ACCOUNT,                 // 3
                CalendarContract.Calendars.IS_PRIMARY                     //4
        };

        // look for the primary calendar, falling back to the last one listed
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            final Cursor cursor = cr.query(calendarUri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    final String displayName = cursor.getString(2);
                    final long id = cursor.getLong(0);
                    final String isPrimary = cursor.getString(4);
                    calId = (int) id;
                    // IS_PRIMARY is read as a string, and only the exact value "1" stops the loop.
                    if ("1".equals(isPrimary)) {
                        // found the primary Calendar
                        break;
                    }
                }
                while (cursor.moveToNext());
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return calId;
    }
}
