// Stand-in for florent37's SingleDateAndTimePickerDialog (small working replacement): Android's date picker then time picker; the pick is kept in range and on the minute steps.
package com.github.florent37.singledateandtimepicker.dialog;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

public class SingleDateAndTimePickerDialog {

    public interface Listener {
        void onDateSelected(Date date);
    }

    public static class Builder {
        private final Context context;
        private String title;
        private Integer backgroundColor;
        private Integer mainColor;
        private Integer titleTextColor;
        private Date defaultDate;
        private Date minDate;
        private Date maxDate;
        private boolean mustBeOnFuture;
        private int minutesStep = 1;
        private Listener listener;
        private AlertDialog dialog;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder backgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder mainColor(int mainColor) {
            this.mainColor = mainColor;
            return this;
        }

        public Builder titleTextColor(int titleTextColor) {
            this.titleTextColor = titleTextColor;
            return this;
        }

        public Builder defaultDate(Date defaultDate) {
            this.defaultDate = defaultDate;
            return this;
        }

        public Builder minDateRange(Date minDate) {
            this.minDate = minDate;
            return this;
        }

        public Builder maxDateRange(Date maxDate) {
            this.maxDate = maxDate;
            return this;
        }

        public Builder mustBeOnFuture() {
            this.mustBeOnFuture = true;
            return this;
        }

        public Builder minutesStep(int minutesStep) {
            this.minutesStep = minutesStep;
            return this;
        }

        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Android's date picker and then its time picker are shown as two dialogs, in place of the
         * library's single wheel dialog, and the Android pickers do not offer only step minutes.
         */
        public void display() {
            final Calendar calendar = Calendar.getInstance();
            if (defaultDate != null) calendar.setTime(defaultDate);
            DatePickerDialog datePicker = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    calendar.set(year, month, dayOfMonth);
                    displayTime(calendar);
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            Date min = earliest();
            if (min != null) datePicker.getDatePicker().setMinDate(min.getTime());
            if (maxDate != null) datePicker.getDatePicker().setMaxDate(maxDate.getTime());
            show(datePicker);
        }

        public void close() {
            if (dialog != null) dialog.dismiss();
        }

        private void displayTime(final Calendar calendar) {
            show(new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    calendar.set(Calendar.MINUTE, minute);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    Date min = earliest();
                    if (min != null && calendar.getTime().before(min)) calendar.setTime(min);
                    int step = Math.max(minutesStep, 1);
                    int minutes = calendar.get(Calendar.MINUTE);
                    // Android's time picker allows any minute, so an off-step pick is rounded up,
                    // e.g. 10:07 with step 5 becomes 10:10; a time clamped to now keeps its
                    // seconds, so 10:05:30 also becomes 10:10. The library's wheel offers only
                    // step minutes.
                    if (minutes % step != 0 || calendar.get(Calendar.SECOND) != 0 || calendar.get(Calendar.MILLISECOND) != 0) {
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        calendar.add(Calendar.MINUTE, step - minutes % step);
                    }
                    // The max clamp comes after rounding, so a max date that is off the step is
                    // returned as it is.
                    if (maxDate != null && calendar.getTime().after(maxDate)) calendar.setTime(maxDate);
                    if (listener != null) listener.onDateSelected(calendar.getTime());
                }
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(context)));
        }

        private Date earliest() {
            if (!mustBeOnFuture) return minDate;
            Date now = new Date();
            return minDate != null && minDate.after(now) ? minDate : now;
        }

        private void show(AlertDialog picker) {
            if (title != null) {
                TextView titleView = new TextView(context);
                titleView.setText(title);
                titleView.setGravity(Gravity.CENTER);
                titleView.setPadding(24, 24, 24, 24);
                if (titleTextColor != null) titleView.setTextColor(titleTextColor);
                if (mainColor != null) titleView.setBackgroundColor(mainColor);
                picker.setCustomTitle(titleView);
            }
            picker.show();
            if (backgroundColor != null) picker.getWindow().setBackgroundDrawable(new ColorDrawable(backgroundColor));
            if (mainColor != null) {
                picker.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(mainColor);
                picker.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(mainColor);
            }
            dialog = picker;
        }
    }
}
