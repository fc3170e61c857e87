/*
 * Holds a measured value with its TextView and a float position, and has no behaviour.
 */
package com.brarevia.tdcheck;

import android.widget.TextView;

public class Misurazione {
	TextView textview=null;
	int valore=0;
	float posizione=0.0f;
	public Misurazione() {
	}

}
