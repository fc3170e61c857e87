/*
 * Time picker whose minute field moves in five-minute steps and cannot be edited from the
 * keyboard.
 */
package com.brarevia.tdcheck;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;

public class CustomTimePicker extends TimePicker implements TimePicker.OnTimeChangedListener {

    private static final int TIME_PICKER_INTERVAL = 5;
    private boolean mIgnoreEvent = false;

    public CustomTimePicker(Context context) {
        super(context);

        //disables keyboard input on the picker's text fields
        for (View view : getFocusables(0)) {
            if (view instanceof EditText) {
                view.setFocusable(false);
            }
        }
        //listener for changing the minutes to 00, 05, 10...
        setOnTimeChangedListener(this);
    }



    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        if (mIgnoreEvent)
            return;
        // Snaps to a multiple of five: a step up lands on floor+1 and goes to the next multiple,
        // and any other value goes down. E.g. 10→11 gives 15, 15→14 gives 10, and 55→56 gives 60,
        // which wraps to 0.
        if (minute % TIME_PICKER_INTERVAL != 0) {
            int minuteFloor = minute - (minute % TIME_PICKER_INTERVAL);
            minute = minuteFloor + (minute == minuteFloor + 1 ? TIME_PICKER_INTERVAL : 0);
            if (minute == 60)
                minute = 0;
            // The flag stops the minute change below from re-entering this handler.
            mIgnoreEvent = true;
            view.setCurrentMinute(minute);
            mIgnoreEvent = false;
        }
    }
}
