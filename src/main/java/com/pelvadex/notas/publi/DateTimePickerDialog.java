/*
 * Builds the alarm date-and-time chooser from an inflated layout. The constructor splits the given
 * instant into calendar fields for the two pickers. The positive button joins the pickers' fields
 * back into epoch millis and hands them to the listener stored by setOnDateTimeSetListener, which
 * has to be set before the user can accept.
 */
package com.pelvadex.notas.publi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Dialog with a date picker and a time picker set on the given time; accepting hands the chosen
 * time in millis to the OnDateTimeSetListener.
 */
public class DateTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public interface OnDateTimeSetListener {
        /**
         * Receives the dialog itself and the chosen instant in epoch millis.
         */
        void OnDateTimeSet(AlertDialog dialog, long date);
    }

    private final DatePicker datePicker;
    private final TimePicker timePicker;
    private OnDateTimeSetListener listener;

    public DateTimePickerDialog(Context context, long millis) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.datetimepicker_dialog, null);
        datePicker = view.findViewById(R.id.datePicker);
        timePicker = view.findViewById(R.id.timePicker);
        // The instant is read in the default time zone; Calendar months start at 0, the same as
        // DatePicker, so MONTH passes through unchanged.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        setTitle(R.string.Alarma);
        setView(view);
        setButton(BUTTON_POSITIVE, context.getString(R.string.lblAceptar), this);
        // With a null listener the negative button only closes the dialog.
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancelar), (OnClickListener) null);
    }

    public void setOnDateTimeSetListener(OnDateTimeSetListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button is wired to this method, so which is not checked.
        Calendar calendar = Calendar.getInstance();
        // clear() drops the seconds and millis of the current moment, so the result lands exactly
        // on the minute. For example, 15 January 2030 at 09:30 gives the same millis as new
        // GregorianCalendar(2030, 0, 15, 9, 30), which AlarmasTest expects.
        calendar.clear();
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getCurrentHour(), timePicker.getCurrentMinute());
        listener.OnDateTimeSet(this, calendar.getTimeInMillis());
    }
}
