/*
 * Checks how EditTextEx wraps its bare value in a prefix and suffix as focus moves. Without focus
 * it shows prefix, value and suffix; with focus it shows only prefix and value. getStrippedText
 * returns the bare value. The second field exists only so that focus can be taken away from the
 * first.
 */
package de.talrovik.android.inviu.routes.customcontrols;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditTextExTest {

    @Test
    public void keepsItsPrefixWhileEditingAndShowsTheSuffixOnlyAfterwards() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        EditTextEx radius = new EditTextEx(activity, null);
        EditTextEx other = new EditTextEx(activity, null);
        root.addView(radius);
        root.addView(other);
        activity.setContentView(root);
        radius.setPrefix("r=");
        radius.setSuffix(" m");

        radius.setTextWithAffixes("12");
        assertEquals("r=12 m", radius.getText().toString());
        assertEquals("12", radius.getStrippedText().toString());

        // Gaining focus removes the suffix, so "r=12 m" becomes "r=12".
        radius.requestFocus();
        assertEquals("r=12", radius.getText().toString());
        // Setting the bare value while focused still yields "r=12", because the prefix is put back
        // in front of the value.
        radius.setText("12");
        assertEquals("r=12", radius.getText().toString());

        // Losing focus appends the suffix again.
        other.requestFocus();
        assertEquals("r=12 m", radius.getText().toString());
    }
}
