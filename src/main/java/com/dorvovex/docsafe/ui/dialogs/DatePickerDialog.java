/*
 * Date selection dialog. The "message" argument holds a date string that the injected DateHelper
 * parses to preset the picker. When parsing gives null, the picker falls back to the current day
 * from Calendar.getInstance(). The positive button sends the picked day as epoch milliseconds to a
 * host implementing DateSelectListener, and either button dismisses the dialog.
 */
package com.dorvovex.docsafe.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.google.inject.Inject;
import com.dorvovex.docsafe.ui.helper.DateHelper;
import com.dorvovex.ent.docsafe.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class DatePickerDialog extends BaseDialog {

    public interface DateSelectListener {

        void onDateSelected(long timestamp);

    }

    public static DatePickerDialog newInstance(String message) {
        DatePickerDialog dialog = new DatePickerDialog();
        Bundle data = new Bundle();
        data.putString("message", message);
        dialog.setArguments(data);
        // The back key can dismiss the dialog without calling the listener.
        dialog.setCancelable(true);
        return dialog;
    }

    @Inject private DateHelper dateHelper;

    private String message;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The message is read here rather than in onCreate; onViewCreated runs after this and
        // needs it set.
        Bundle data = savedInstanceState == null ? getArguments() : savedInstanceState;
        message = data.getString("message");
        return inflater.inflate(R.layout.dialog_date_picker, container);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("message", message);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);
        Date date = dateHelper.parseDate(message);
        Calendar c = Calendar.getInstance();
        if (date != null) {
            c.setTimeInMillis(date.getTime());
        }
        // Calendar months are zero-based, as DatePicker expects, so the values pass through
        // unchanged.
        datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        final OnClickListener clickListener = new OnClickListener() {

            @Override
            public void onClick(View view) {
                // The timestamp is built in the default time zone with the hour, minute and second
                // at zero, so it marks the start of the picked day.
                if (view.equals(positiveButton) && getActivity() instanceof DateSelectListener) {
                    ((DateSelectListener) getActivity()).onDateSelected(new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(),
                            datePicker.getDayOfMonth()).getTimeInMillis());
                }
                dismissAllowingStateLoss();
            }

        };
        positiveButton.setOnClickListener(clickListener);
        negativeButton.setOnClickListener(clickListener);
    }

}
