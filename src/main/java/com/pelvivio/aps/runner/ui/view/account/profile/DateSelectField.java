/*
 * Holds an optional date behind a tappable text field. A tap opens the platform date picker,
 * seeded with the stored date or with today. A pick stores the date and shows it as
 * month/day/year. setDate lets code set or clear the value without the picker.
 */
package com.pelvivio.aps.runner.ui.view.account.profile;

import android.app.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateSelectField extends ProfileTextField {

    private Date date;
    private DateSelectListener listener;

    /**
     * Shared static formatter giving a two-digit month and day and a four-digit year, with
     * slashes.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

    public DateSelectField(String hintString, boolean required) {
        super(hintString, required);
    }

    private void showDatePicker() {

        if (view != null && view.getContext() != null) {
            DatePickerDialog.OnDateSetListener listener = (view, year, monthOfYear, dayOfMonth) -> {
                Calendar selectedDate = Calendar.getInstance();
                // Calendar months are zero-based like the picker's, so monthOfYear passes through
                // unchanged; the time-of-day fields keep the current clock time.
                selectedDate.set(year, monthOfYear, dayOfMonth);
                date = selectedDate.getTime();
                // this.view is the field's text view, because the lambda parameter named view
                // shadows it.
                this.view.setText(dateFormat.format(date));
            };

            Calendar calendar = Calendar.getInstance();
            if (date != null) {
                calendar.setTime(date);
            }
            DatePickerDialog dialog = new DatePickerDialog(view.getContext(), listener,
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            dialog.show();
        }
    }

    public void setDate(Date date) {

        if (date != null) {
            this.date = date;
            super.setText(dateFormat.format(this.date));
        } else {
            this.date = null;
            super.setText("");
        }
    }

    public Date getDate() {
        return this.date;
    }

    @Override
    protected void onClick() {
        showDatePicker();
        if (listener != null) {
            listener.onChanged();
        }
    }

    public void setListener(DateSelectListener listener) {
        this.listener = listener;
    }

    public interface DateSelectListener {

        void onChanged();
    }
}
