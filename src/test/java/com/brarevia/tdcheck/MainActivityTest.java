/*
 * Checks that a fresh login screen has both text fields, the remember-me box labelled Ricordami,
 * and click handlers on the login and guest buttons.
 */
package com.brarevia.tdcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsLoginForm() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.ETusername) instanceof EditText);
        assertTrue(activity.findViewById(R.id.ETpassword) instanceof EditText);
        assertEquals("Ricordami", ((CheckBox) activity.findViewById(R.id.CBlogin)).getText().toString());
        // Only the presence of the listeners is checked here; what they do is covered by the entry
        // tests.
        assertTrue(activity.findViewById(R.id.Blogin).hasOnClickListeners());
        assertTrue(activity.findViewById(R.id.Bospite).hasOnClickListeners());
    }
}
