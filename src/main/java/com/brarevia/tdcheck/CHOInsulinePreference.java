/*
 * Edits one numeric preference as a whole number. The dialog accepts at most four digits, and a
 * positive close stores the entry only if it lies within the minimum and maximum that AppManager
 * gives for this preference's key. An empty or out-of-range entry restores the value read when the
 * dialog opened and shows an error alert. The summary shows the stored value followed by a
 * caller-set appendix, or a prompt when nothing is stored.
 */
package com.brarevia.tdcheck;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class CHOInsulinePreference extends EditTextPreference {

    private SharedPreferences sp = AppManager.getInstance().getPreferences();
    /**
     * Read by onCreateView and onDialogClosed, so a new appendix shows on the next view build or
     * save.
     */
    String summaryAppendix = "";
    /**
     * Reloaded from storage each time the view is built or the dialog is bound; onDialogClosed
     * writes it back when an entry is rejected.
     */
    String persistedValue = "changeit";

    public CHOInsulinePreference(Context context) {
        super(context);
    }

    public CHOInsulinePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CHOInsulinePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSummaryAppendix(String summary){
        summaryAppendix = summary;
    }


    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        persistedValue = getPersistedString("");
        if (persistedValue.equals("")) {
            setSummary(getContext().getString(R.string.impostazioni_inserirevalore) + " "+summaryAppendix);
        } else {
            setSummary(AppManager.getInstance().DecimalLocalize(persistedValue)+ summaryAppendix);
        }
        return view;
    }

    @Override
    protected View onCreateDialogView() {
        View view = super.onCreateDialogView();
        getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        getEditText().setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
        return view;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        persistedValue = getPersistedString("");
        if (persistedValue.equals("")) {
            getEditText().setText("");
        } else {
            // Commas become dots, so a stored decimal comma shows in the edit field as a dot.
            getEditText().setText(persistedValue.replace(',','.'));
        }
        getEditText().setSelection(getEditText().getText().length());
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (!positiveResult) {
            return;
        }
        AppManager AM = AppManager.getInstance();
        String value = getEditText().getText().toString();
        if (value.equals("")) {
            // super.onDialogClosed has already stored the typed text on a positive close, so each
            // rejection path writes back the value read in onBindDialogView.
            persistString(persistedValue);
            AlertMessage(getContext().getString(R.string.impostazioni_inputnonvalido));
        } else {
            float maxValue = AM.getParameterMax(getKey());
            float minValue = AM.getParameterMin(getKey());
            // Limits are compared as floats, and the number input type keeps the entry to digits
            // only.
            float fValue = Float.valueOf(value);
            if (fValue < minValue) {
                persistString(persistedValue);
                AlertMessage(getContext().getString(R.string.impostazioni_valorebasso));
            } else if (fValue > maxValue) {
                persistString(persistedValue);
                AlertMessage(getContext().getString(R.string.impostazioni_valorealto));
            } else {
                // Parsing and reprinting drops leading zeros, e.g. "0015" is stored as "15".
                value = Integer.toString(Integer.valueOf(value));
                persistString(value);
                setSummary(value.replace(',', '.')+ summaryAppendix);
            }
        }
    }

    private void AlertMessage(String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.errore_titolo);
        builder.setMessage(text).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
