/*
 * Shows a TimePickerDialog that starts at the current hour and minute, in 24-hour or 12-hour style
 * as the device is set, and reports the confirmed time to the listener passed to newInstance.
 */
package se.belveza.Infoping.GeneralFragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    /**
     * Set only through newInstance and may be null, in which case onTimeSet does nothing.
     */
    OnTimePickerDialogClosedListener onTimePickerDialogClosedListener;

    /**
     * A fragment the system recreates (e.g. after a rotation) has no listener, and drops the time.
     */
    public static TimePickerFragment newInstance(OnTimePickerDialogClosedListener dialogClosedListener) {
        TimePickerFragment tpf = new TimePickerFragment();
        tpf.onTimePickerDialogClosedListener = dialogClosedListener;
        return tpf;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Calendar cal = Calendar.getInstance();
        // HOUR_OF_DAY runs from 0 to 23, so at 2:30 PM the picker opens at 14 and 30.
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        return new TimePickerDialog(getActivity(), this, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Called only when the user confirms the time; cancelling the dialog does not reach the
        // listener.
        if (onTimePickerDialogClosedListener != null) onTimePickerDialogClosedListener.onDialogClosed(hourOfDay, minute);
    }

    public interface OnTimePickerDialogClosedListener
    {
        void onDialogClosed(int hourOfDay, int minute);
    }
}
