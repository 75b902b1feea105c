/*
 * Builds a ToolbarLayout by hand from a main panel with two buttons, a secondary panel, a
 * dashboard, a navigation view and a plain content view. It lays the toolbar out on a 480 × 800
 * area and checks the geometry that results. buildToolbar keeps each part in a field so tests can
 * read its bounds after layOut. After a click that moves the panel, layOut must run again before
 * bounds are read. The mirror and rotate test then rebuilds from new views to show that the
 * panel's placement outlives them.
 */
package de.talrovik.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.talrovik.android.inviu.routes.R;

@RunWith(RobolectricTestRunner.class)
public class ToolbarLayoutTest {

    private Activity activity;
    private MainPanelLayout mainPanel;
    private SecondaryPanelLayout secondaryPanel;
    private DashboardLayout dashboard;
    private NavigationLayout navigation;
    private View content;

    @Before
    public void setUp() {
        // A plain Activity serves only as the context; the toolbar is never set as its content.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Builds the toolbar as an activity layout declares it: panels, dashboard, navigation and content. */
    private ToolbarLayout buildToolbar() {
        ToolbarLayout toolbar = new ToolbarLayout(activity, null);
        // panelGravity left puts the main panel against the left edge before any mirror or rotate.
        mainPanel = new MainPanelLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.panelGravity, "left").build());
        for (String label : new String[] {"Routes", "POI"}) {
            ToolbarButton button = new ToolbarButton(activity, Robolectric.buildAttributeSet()
                    .addAttribute(R.attr.itemBackground, "@drawable/button_ok").build());
            button.setText(label);
            // Buttons added to the panel end up in its dragAndDropLayout, where the first test
            // reads them back by index.
            mainPanel.addView(button);
        }
        secondaryPanel = new SecondaryPanelLayout(activity, null);
        dashboard = new DashboardLayout(activity, null);
        navigation = new NavigationLayout(activity, null);
        content = new View(activity);
        toolbar.addView(mainPanel);
        toolbar.addView(secondaryPanel);
        toolbar.addView(dashboard);
        toolbar.addView(navigation);
        toolbar.addView(content);
        layOut(toolbar);
        return toolbar;
    }

    private static void layOut(ToolbarLayout toolbar) {
        // Exact specs force the toolbar to 480 × 800 whatever its children ask for, and layout
        // then places them inside that box.
        toolbar.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        toolbar.layout(0, 0, 480, 800);
    }

    @Test
    public void laysOutTheMainPanelOnItsEdgeWithItsButtonsAndTheContentBeside() {
        buildToolbar();

        View first = mainPanel.dragAndDropLayout.getChildAt(0);
        View second = mainPanel.dragAndDropLayout.getChildAt(1);
        assertEquals(0, mainPanel.getLeft());
        assertEquals(800, mainPanel.getHeight());
        assertTrue(mainPanel.getWidth() > 0);
        assertTrue("buttons stack down a side panel", second.getTop() >= first.getBottom());
        // The content fills the gap between the main panel's right edge and the secondary panel's
        // left edge.
        assertEquals(mainPanel.getRight(), content.getLeft());
        assertEquals(secondaryPanel.getLeft(), content.getRight());
    }

    @Test
    public void mirrorAndRotateMoveTheMainPanelAndTheChoiceIsKept() {
        ToolbarLayout toolbar = buildToolbar();

        // The mirror and rotate buttons are found through the toolbar, so they sit inside its view
        // tree.
        toolbar.findViewById(R.id.dashboard_properties_mirror_panel_button).performClick();
        layOut(toolbar);
        assertEquals(480, mainPanel.getRight());

        toolbar.findViewById(R.id.dashboard_properties_rotate_panel_button).performClick();
        layOut(toolbar);
        // Rotated, the panel spans the full 480 px width along the top, and the content starts
        // directly under it.
        assertEquals(0, mainPanel.getTop());
        assertEquals(480, mainPanel.getWidth());
        assertEquals(mainPanel.getBottom(), content.getTop());

        // A fresh toolbar built from new views starts rotated as well, so the choice is stored
        // outside these instances.
        buildToolbar();
        assertEquals(0, mainPanel.getTop());
        assertEquals(480, mainPanel.getWidth());
    }

    @Test
    public void theDotsAndAppButtonsOpenOnePopupAtATime() {
        ToolbarLayout toolbar = buildToolbar();
        // buildToolbar added neither item, so MainPanelLayout supplies the dots and app buttons
        // itself.
        View dots = mainPanel.findViewById(R.id.item_dots);
        View app = mainPanel.findViewById(R.id.item_app);

        dots.performClick();
        assertEquals(View.VISIBLE, dashboard.getVisibility());
        app.performClick();
        // Opening one popup hides the other.
        assertEquals(View.VISIBLE, navigation.getVisibility());
        assertEquals(View.GONE, dashboard.getVisibility());

        assertTrue(toolbar.isAnyPanelVisible());
        toolbar.hideNavigationAndDashboard();
        assertEquals(View.GONE, navigation.getVisibility());
    }
}
