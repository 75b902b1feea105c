/*
 * Lays out four fixed-size children in a FlowLayout 100 px wide, with 10 px horizontal and 5 px
 * vertical spacing, and checks each child's position and the total height.
 */
package de.talrovik.android.inviu.routes.customcontrols;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.talrovik.android.inviu.routes.R;

@RunWith(RobolectricTestRunner.class)
public class FlowLayoutTest {

    /**
     * Every box measures 40×20 whatever specs it gets, so the positions depend only on the spacing
     * and the breaks.
     */
    private static View box(Activity activity) {
        return new View(activity) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                setMeasuredDimension(40, 20);
            }
        };
    }

    @Test
    public void wrapsChildrenWithItsSpacingAndBreaksWhereAChildAsks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet spacing = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.horizontalSpacing, "10px")
                .addAttribute(R.attr.verticalSpacing, "5px").build();
        FlowLayout flow = new FlowLayout(activity, spacing);
        for (int i = 0; i < 3; i++) {
            flow.addView(box(activity));
        }
        AttributeSet newLine = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_width, "wrap_content")
                .addAttribute(android.R.attr.layout_height, "wrap_content")
                .addAttribute(R.attr.newLine, "true").build();
        // The fourth child gets newLine=true. Its params are made through generateLayoutParams so
        // that the custom attribute is read from the AttributeSet.
        flow.addView(box(activity), flow.generateLayoutParams(newLine));

        // The width is exactly 100, and the height is unspecified so that the layout works out its
        // own height.
        flow.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        flow.layout(0, 0, 100, flow.getMeasuredHeight());

        // Child 1 starts at 40+10=50. Child 2 would start at 100 and end at 140, past the width,
        // so it wraps to y=20+5=25. Child 3 breaks because of newLine, to y=25+20+5=50.
        int[][] expected = {{0, 0}, {50, 0}, {0, 25}, {0, 50}};
        for (int i = 0; i < expected.length; i++) {
            assertEquals("x of child " + i, expected[i][0], flow.getChildAt(i).getLeft());
            assertEquals("y of child " + i, expected[i][1], flow.getChildAt(i).getTop());
        }
        // The height is the last row's top, 50, plus its 20.
        assertEquals(70, flow.getMeasuredHeight());
    }
}
