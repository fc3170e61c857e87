/*
 * Declares an Activity subclass with no members, so it behaves as a plain Activity.
 */
package com.brarevia.tdcheck;

import android.app.Activity;

public class MisurazioneBlueActivity extends Activity {
}
