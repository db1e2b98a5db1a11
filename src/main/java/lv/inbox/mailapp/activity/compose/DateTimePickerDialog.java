/*
 * Shows a dialog, titled with the delay_send string, that combines a date picker and a time picker
 * and reports the chosen moment to its target fragment. The target must be set and must implement
 * DateTimeDialogListener before creation, because onCreate casts it once and both button handlers
 * call it directly.
 */
package lv.inbox.mailapp.activity.compose;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

import lv.inbox.mailapp.R;

public class DateTimePickerDialog extends DialogFragment {

    private DateTimeDialogListener listener;
    private DatePicker date;
    private TimePicker time;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // A target that is not a DateTimeDialogListener fails here; a missing target leaves
            // the listener null.
            this.listener = (DateTimeDialogListener) getTargetFragment();
        } catch (ClassCastException e) {

            throw new RuntimeException("Activity should implement " +
                                               "DateTimeDialogListener",
                                       e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedState) {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity());

        final LayoutInflater layoutInflater =
                LayoutInflater.from(getActivity());
        final View view = layoutInflater.inflate(R.layout.datetime_picker_layout, null);

        this.date = view.findViewById(R.id.datePicker);
        this.time = view.findViewById(R.id.timePicker);

        builder.setView(view);
        builder.setTitle(R.string.delay_send);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            // set() replaces only year through minute, so seconds and milliseconds keep the
            // current time's values: picking 14:30 at 10:00:42 yields 14:30:42. DatePicker months
            // are zero-based like Calendar's, so they pass through unchanged, and the hour is the
            // 0 to 23 value.
            final Calendar cal = Calendar.getInstance();
            cal.set(this.date.getYear(),
                    this.date.getMonth(),
                    this.date.getDayOfMonth(),
                    this.time.getCurrentHour(),
                    this.time.getCurrentMinute());

            final Date result = cal.getTime();
            this.listener.onSuccess(result);

            dismiss();
        });

        // Only the two buttons reach the listener; closing the dialog any other way calls neither
        // callback.
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            this.listener.onCancel();
            dismiss();
        });

        return builder.create();
    }

    public interface DateTimeDialogListener {
        void onSuccess(Date dateTime);

        void onCancel();
    }
}
