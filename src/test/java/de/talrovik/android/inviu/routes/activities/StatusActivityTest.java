/*
 * Checks that StatusActivity answers a probe as soon as it is created: it finishes itself with
 * RESULT_OK and a result intent whose plugin extra is the app's package name.
 */
package de.talrovik.android.inviu.routes.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatusActivityTest {

    @Test
    public void answersTheProbeWithThePluginName() {
        Activity activity = Robolectric.buildActivity(StatusActivity.class).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("de.talrovik.android.inviu.routes",
                shadowOf(activity).getResultIntent().getStringExtra("plugin"));
    }
}
