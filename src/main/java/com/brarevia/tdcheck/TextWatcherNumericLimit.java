/*
 * Limits numeric input in an editable text field. After each change it strips a leading zero that
 * comes before a digit and replaces any value above max with max. It uses justChanged to skip the
 * nested callback that its own edits trigger.
 */
package com.brarevia.tdcheck;

import android.text.Editable;
import android.text.TextWatcher;

public class TextWatcherNumericLimit implements TextWatcher {
    private int max;
    /**
     * Set just before this watcher edits the text, so the re-entrant afterTextChanged call returns
     * at once.
     */
    private boolean justChanged;

    public TextWatcherNumericLimit(int max){
        this.max = max;
        justChanged = false;
    }
    @Override
    public void afterTextChanged(Editable s) {
        String newString = "";

        if(justChanged){
            justChanged = false;
            return;
        }
        
        // A comma is treated as the decimal point for parsing only; the text itself keeps the
        // comma.
        newString = s.toString().replace(',', '.');
        if(newString.length()==0)
            return;

        if(newString.length()==1 && newString.charAt(0)=='.')
            return;

        if(newString.charAt(0) == '0' && newString.length()>1){
            if(newString.charAt(1) != '.')
            {
                justChanged = true;
                s.delete(0,1);
            }
        }


        float f = Float.valueOf(newString);
        // A max of 0 disables the cap. With max 300, "350" becomes "300".
        if(f > max && max != 0){
            justChanged = true;
            s.replace(0, s.length(), Integer.toString(max));
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}
    
}
