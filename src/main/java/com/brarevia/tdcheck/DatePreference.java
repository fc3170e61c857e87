/*
 * Dialog preference that picks a date and stores it as the string day/month/year with a one-based
 * month, e.g. "5/3/1990" for 5 March 1990. A positive close saves the picked date only if it is
 * not later than today; otherwise it shows an alert and keeps the previous value. The last saved
 * date is kept in the lastValid fields, which onSetInitialValue parses from storage and which
 * preset the picker each time the dialog opens.
 */
package com.brarevia.tdcheck;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePreference extends DialogPreference implements DatePicker.OnDateChangedListener  {

    /**
     * Date read from the picker on the last positive close, whether or not it was accepted; the
     * month is zero-based as in DatePicker.
     */
    private int lastYear = 0, lastMonth = 0, lastDay = 0;
    /**
     * Last accepted date, with a zero-based month; the picker opens on it.
     */
    private int lastValidYear = 0, lastValidMonth = 0, lastValidDay = 0;

    private DatePicker picker = null;

    public DatePreference(Context ctxt, AttributeSet attrs) {
        super(ctxt, attrs);

        setPositiveButtonText(R.string.salva);
        setNegativeButtonText(R.string.cancella);
    }

    @Override
    protected View onCreateDialogView() {
        picker = new DatePicker(getContext());
        picker.setCalendarViewShown(false);
        return(picker);
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);

        // Reopening after a rejected pick shows the last accepted date, not the rejected one.
        picker.init(lastValidYear, lastValidMonth, lastValidDay, null);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if(positiveResult){
            // Losing focus commits a year still being typed, so getYear() reads what is shown.
            picker.clearFocus();
            lastYear = picker.getYear();
            lastMonth = picker.getMonth();
            lastDay = picker.getDayOfMonth();

            int nowyear = (Calendar.getInstance()).get(Calendar.YEAR);
            int nowmonth = (Calendar.getInstance()).get(Calendar.MONTH);
            int nowday = (Calendar.getInstance()).get(Calendar.DAY_OF_MONTH);

            // Compares year, then month, then day against today: any later date is rejected and
            // today itself is accepted. E.g. on 10 June, 11 June is rejected while 10 June is
            // saved.
            if(lastYear > nowyear){
                AlertMessage();
            }else if(lastYear == nowyear){
                if(lastMonth > nowmonth){
                    AlertMessage();
                }else if(lastMonth == nowmonth){
                    if(lastDay > nowday){
                        AlertMessage();
                    }else{
                        // The month is stored one-based, so picker month 2 is written as 3.
                        String result = Integer.toString(lastDay)+"/"+Integer.toString(lastMonth+1)+"/"+Integer.toString(lastYear);
                        persistString(result);
                        setSummary(result);
                        lastValidDay = lastDay;
                        lastValidMonth = lastMonth;
                        lastValidYear = lastYear;
                    }
                }else{
                    String result = Integer.toString(lastDay)+"/"+Integer.toString(lastMonth+1)+"/"+Integer.toString(lastYear);
                    persistString(result);
                    setSummary(result);
                    lastValidDay = lastDay;
                    lastValidMonth = lastMonth;
                    lastValidYear = lastYear;
                }
            }else{
                String result = Integer.toString(lastDay)+"/"+Integer.toString(lastMonth+1)+"/"+Integer.toString(lastYear);
                persistString(result);
                setSummary(result);
                lastValidDay = lastDay;
                lastValidMonth = lastMonth;
                lastValidYear = lastYear;
            }
        }
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object context) {
        // Without restore the persisted value is ignored and the date starts at 1/1/1970.
        String[] defaultvalue = ("1/1/1970").split("/");
        if (restore) {
            defaultvalue = getPersistedString("1/1/1970").split("/"); // Read the value
        }
        String defaultSummary = defaultvalue[0] + "/" + defaultvalue[1] + "/" + defaultvalue[2];
        setSummary(defaultSummary);
        lastValidDay = Integer.valueOf(defaultvalue[0]);
        // Stored months are one-based and picker months zero-based, so "5/3/1990" gives month 2.
        lastValidMonth = Integer.valueOf(defaultvalue[1]) - 1;
        lastValidYear = Integer.valueOf(defaultvalue[2]);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default attribute is ignored; the default is always 1/1/1970.
        return "1/1/1970";
    }

    private void AlertMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.impostazioni_datadinascitanonvalida).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

    }
}
