/*
 * An empty DialogFragment subclass that adds no behavior of its own.
 */
package com.brarevia.tdcheck;

import android.app.DialogFragment;

public class DeviceListDialog extends DialogFragment {
}
