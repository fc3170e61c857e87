/*
 * Edits a numeric setting through a dialog. The dialog shows the persisted string with a dot as
 * the decimal separator, limited to four characters. On OK the text is parsed and checked against
 * AppManager's min and max for this preference's key. It is then either saved, with the summary
 * updated, or rejected with an alert. A rejection writes back the last accepted string, because
 * EditTextPreference has already persisted the typed text when the dialog closed.
 */
package com.brarevia.tdcheck;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;

/**
 * Units added or subtracted by a health event, a decimal number checked against the AppManager
 * min/max for its key. The summary shows summaryPrefix, the value and summaryAppendix.
 */
public class EventPreference extends EditTextPreference {

    /**
     * Both are read when the row view is built, so set them before the preference is shown.
     */
    String summaryPrefix = "";
    String summaryAppendix = "";
    /**
     * Last persisted string, written back when input is rejected.
     */
    String persistedValue = "";

    public EventPreference(Context context) {
        super(context);
    }

    public void setSummaryPrefix(String prefix) {
        summaryPrefix = prefix;
    }

    public void setSummaryAppendix(String summary) {
        summaryAppendix = summary;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        persistedValue = getPersistedString("");
        // An empty stored string means no value yet, so the summary shows the prompt text instead.
        if (persistedValue.equals("")) {
            setSummary(getContext().getString(R.string.impostazioni_inserirevalore) + " " + summaryAppendix);
        } else {
            setSummary(summaryPrefix + AppManager.getInstance().DecimalLocalize(persistedValue) + summaryAppendix);
        }
        return view;
    }

    @Override
    protected View onCreateDialogView() {
        View view = super.onCreateDialogView();
        getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Allows four characters, e.g. "12.5"; a lone "." can still be typed, which onDialogClosed
        // rejects.
        getEditText().setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
        return view;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        persistedValue = getPersistedString("");
        // A stored comma is shown as a dot, the same form onDialogClosed saves.
        getEditText().setText(persistedValue.replace(',', '.'));
        getEditText().setSelection(getEditText().getText().length());
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // The base class persists the typed text here, so each rejection below must rewrite
        // persistedValue.
        super.onDialogClosed(positiveResult);
        if (!positiveResult) {
            return;
        }
        AppManager AM = AppManager.getInstance();
        // Commas become dots so Float.valueOf accepts the text, e.g. "1,5" parses as 1.5.
        String value = getEditText().getText().toString().replace(',', '.');
        if (value.equals("") || value.equals(".")) {
            persistString(persistedValue);
            AlertMessage(getContext().getString(R.string.impostazioni_inputnonvalido));
            return;
        }
        float fValue = Float.valueOf(value);
        // Both bounds are inclusive: with a min of 0 and a max of 20, "20" is saved and "20.5" is
        // rejected as too high.
        if (fValue < AM.getParameterMin(getKey())) {
            persistString(persistedValue);
            AlertMessage(getContext().getString(R.string.impostazioni_valorebasso));
        } else if (fValue > AM.getParameterMax(getKey())) {
            persistString(persistedValue);
            AlertMessage(getContext().getString(R.string.impostazioni_valorealto));
        } else {
            persistString(value);
            // This is the only branch that stores new text, and it updates persistedValue so a
            // later rejection restores this value.
            persistedValue = value;
            setSummary(summaryPrefix + AM.DecimalLocalize(value) + summaryAppendix);
        }
    }

    private void AlertMessage(String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.errore_titolo);
        // The OK button does nothing beyond dismissing; setCancelable(false) stops Back or an
        // outside touch from closing the alert.
        builder.setMessage(text).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
            }
        });
        builder.create().show();
    }
}
