package se.belveza.Infoping.GeneralFragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date picker dialog that starts at today's date and passes the chosen date to the listener given
 * to newInstance.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public interface OnDatePickerDialogClosedListener{
        void onDialogClosed(int year, int month, int day);
    }

    OnDatePickerDialogClosedListener onDatePickerDialogClosedListener;

    public static DatePickerFragment newInstance(OnDatePickerDialogClosedListener onDatePickerDialogClosedListener){
        DatePickerFragment datePickerFragment = new DatePickerFragment();
        datePickerFragment.onDatePickerDialogClosedListener = onDatePickerDialogClosedListener;
        return datePickerFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Calendar months are zero-based, so March is 2. The picker and the callback use that same
        // base.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }


    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The date is forwarded only while the picker view is on screen, and only to a listener:
        // a fragment the system recreates (e.g. after a rotation) has none.
        if (view.isShown() && onDatePickerDialogClosedListener != null){
            onDatePickerDialogClosedListener.onDialogClosed(year, month, day);
        }

    }

}
