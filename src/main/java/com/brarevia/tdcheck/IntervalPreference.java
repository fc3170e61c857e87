/*
 * Provides a dialog preference for entering a pair of target values, a minimum and a maximum, and
 * keeps them in shared preferences as a single "min-max" string. onCreateView reads the stored
 * pair into targetminvalue and targetmaxvalue and writes the summary. onCreateDialogView and
 * onBindDialogView then prepare and fill the two edit fields. onDialogClosed validates the input
 * against the parameter limits from AppManager, then saves it and refreshes the summary. Every
 * rejection only shows an alert and leaves the stored value and both fields unchanged.
 */
package com.brarevia.tdcheck;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class IntervalPreference extends DialogPreference {

    /**
     * Taken from the AppManager singleton when the preference object is constructed, so AppManager
     * must already be usable at inflation time.
     */
    private SharedPreferences sp = AppManager.getInstance().getPreferences();

    private EditText ETtargetmin;
    private EditText ETtargetmax;
    private String targetminvalue;
    private String targetmaxvalue;
    private int index;
    private String[] fasceorarie;

    /**
     * Posted rather than run at once, so the keyboard request happens on a later pass of the
     * view's message queue.
     */
    private Runnable mShowImeRunnable = new Runnable() {
        public void run() {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(ETtargetmin, 0);
            }
        }
    };

    public IntervalPreference(Context ctxt, AttributeSet attrs) {
        super(ctxt, attrs);
        setDialogLayoutResource(R.layout.interval_dialogue);
        setPositiveButtonText(R.string.salva);
        setNegativeButtonText(R.string.cancella);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);

        AppManager appmanager = AppManager.getInstance();
        // The key's first space-separated word selects the behaviour; for example, a key
        // "targetglicemia 2" gives "targetglicemia".
        String[] keyparts = getKey().split(" ");

        if (keyparts[0].equals("targetglicemia")) {
            // With nothing stored, both values become empty strings and the summary asks the user
            // to enter a range in the current unit.
            if (sp.getString(getKey(), "").equals("")) {
                targetminvalue = "";
                targetmaxvalue = "";
                setSummary(getContext().getString(R.string.impostazioni_inserirevaloriintervallo) + " " + appmanager.getUnitString());
            } else {
                // The stored form is "min-max", so a stored "70-180" yields "70" and "180"; each
                // half goes through convertmgtomm and DecimalLocalize for the summary.
                targetminvalue = sp.getString(getKey(), "").split("-")[0];
                targetmaxvalue = sp.getString(getKey(), "").split("-")[1];
                setSummary(appmanager.DecimalLocalize(appmanager.convertmgtomm(targetminvalue)) + " - " + appmanager.DecimalLocalize(appmanager.convertmgtomm(targetmaxvalue)) + "  " + appmanager.getUnitString());
            }
        }

        return view;
    }

    @Override
    protected View onCreateDialogView() {

        View diaview = super.onCreateDialogView();

        ETtargetmin = (EditText) diaview.findViewById(R.id.targetmin);
        ETtargetmax = (EditText) diaview.findViewById(R.id.targetmax);

        int inputflag;
        // Decimal entry is allowed only when the unit preference is "mol"; a missing preference
        // counts as "mg", which gives whole numbers only.
        if (sp.getString("unitamisura", "mg").equals("mol"))
            inputflag = EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_FLAG_DECIMAL;
        else
            inputflag = EditorInfo.TYPE_CLASS_NUMBER;

        ETtargetmin.setInputType(inputflag);
        ETtargetmax.setInputType(inputflag);

        // Each field accepts at most four characters, enough for "180" or "12.5".
        ETtargetmin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        ETtargetmax.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});

        return diaview;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // Only onCreateView sets these strings, and only for a targetglicemia key, so it must have
        // run before the dialog is bound. A comma from conversion becomes '.' so the text matches
        // the numeric input type and Float.valueOf can parse it later.
        if (!targetminvalue.equals(""))
            ETtargetmin.setText(AppManager.getInstance().convertmgtomm(targetminvalue).replace(',', '.'));
        else
            ETtargetmin.setText("");

        if (!targetmaxvalue.equals(""))
            ETtargetmax.setText(AppManager.getInstance().convertmgtomm(targetmaxvalue).replace(',', '.'));
        else
            ETtargetmax.setText("");

        // Only the minimum field shows the keyboard when it gains focus; the maximum field has no
        // such listener.
        ETtargetmin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    setImeVisibility(true);
                }
            }
        });

        // Requesting focus fires the listener above, and the selection puts the cursor after any
        // existing text.
        ETtargetmin.requestFocus();
        ETtargetmin.setSelection(ETtargetmin.getText().length());
    }

    @Override
    protected void onDialogClosed(boolean positiveanswer) {
        super.onDialogClosed(positiveanswer);

        if (!positiveanswer)
            return;

        AppManager appmanager = AppManager.getInstance();

        String mintxt = ETtargetmin.getText().toString();
        String maxtxt = ETtargetmax.getText().toString();

        // An empty field or a lone decimal point, or a minimum that is not below the maximum, only
        // shows an alert; nothing is stored.
        if (mintxt.equals("") || maxtxt.equals("") || mintxt.equals(".") || maxtxt.equals(".")) {
            AlertMessage(getContext().getString(R.string.impostazioni_inputnonvalido));
            return;
        } else {
            // The comparison uses the typed text in display units; for example, "180" against
            // "70", or two equal values, is rejected.
            if (Float.valueOf(ETtargetmin.getText().toString()) >= Float.valueOf(ETtargetmax.getText().toString())) {
                AlertMessage(getContext().getString(R.string.impostazioni_inputnonvalido));
                return;
            }
        }

        // The limits are truncated to int, and both entries are converted back with convertmmtomg
        // and compared against them. For example, with limits 40 and 400, a maximum of 500 sets
        // error, and the method returns without saving.
        int limitemax = (int) appmanager.getParameterMax(getKey());
        int limitemin = (int) appmanager.getParameterMin(getKey());

        boolean error = false;
        int valore_max = Integer.valueOf(appmanager.convertmmtomg(maxtxt));
        int valore_min = Integer.valueOf(appmanager.convertmmtomg(mintxt));
        if (valore_max > limitemax) {
            error = true;
            valore_max = limitemax;
        }
        if (valore_max < limitemin) {
            error = true;
            valore_max = limitemin;
        }
        if (valore_min > limitemax) {
            error = true;
            valore_min = limitemax;
        }
        if (valore_min < limitemin) {
            error = true;
            valore_min = limitemin;
        }
        if (error) {
            AlertMessage(getContext().getString(R.string.impostazioni_valorifuorirange));
            return;
        }

        // Only values inside the limits reach this point; they are kept as integer strings in the
        // stored unit.
        targetminvalue = Integer.toString(valore_min);
        targetmaxvalue = Integer.toString(valore_max);

        ETtargetmin.clearFocus();
        ETtargetmax.clearFocus();

        setSummary(appmanager.DecimalLocalize(appmanager.convertmgtomm(targetminvalue)) + " - " + appmanager.DecimalLocalize(appmanager.convertmgtomm(targetmaxvalue)) + "  " + AppManager.getInstance().getUnitString());

        // The stored pair uses the same "min-max" layout that onCreateView splits on '-'. commit
        // writes synchronously before the method returns.
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(getKey(), targetminvalue + "-" + targetmaxvalue);
        editor.commit();


    }

    /**
     * Shows a non-cancellable alert whose single OK button only closes it.
     */
    private void AlertMessage(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(R.string.errore_titolo);

        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Passing true queues the show-keyboard runnable on the minimum field. Passing false removes a
     * pending runnable and hides the keyboard for that field's window.
     */
    private void setImeVisibility(final boolean visible) {
        if (visible) {
            ETtargetmin.post(mShowImeRunnable);
        } else {
            ETtargetmin.removeCallbacks(mShowImeRunnable);
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(ETtargetmin.getWindowToken(), 0);
            }
        }
    }
}
