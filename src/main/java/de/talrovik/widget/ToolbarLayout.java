/*
 * Lays out a root view with a main toolbar panel on one screen edge, a secondary panel on the
 * opposite edge, and a content view that fills the space left over. It also places a standalone
 * dots item and two popups, the dashboard and the navigation. addView recognises each child as it
 * is attached, wires click listeners and restores saved state from SharedPreferences under keys
 * built per activity class and orientation. onLayout cuts the panels off the edges of a shrinking
 * Rect and places the other views inside what remains. Clicks toggle the popups or change panel
 * gravity, visibility and edit mode, committing each change and requesting a new layout. The
 * static startDrag walks up the view tree so each enclosing instance saves its panel item order,
 * which addView inflates again on the next creation.
 */
package de.talrovik.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.content.res.Resources.NotFoundException;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.Toast;

import de.talrovik.android.inviu.routes.R;
import de.talrovik.widget.DragAndDropRootLayout.OnDragStartListener;

/**
 * This class is used as root layout for user views.
 */
public class ToolbarLayout extends DragAndDropRootLayout implements OnClickListener, OnDragStartListener {

	/**
	 * Kept from the constructor and used for resources, inflation, preferences and starting
	 * activities; the image picker works only when it is an Activity.
	 */
	Context context;
	
	/**
	 * Preference keys, filled once in the constructor; each is specific to one activity class and
	 * one orientation.
	 */
	private final String mainGravityKey;
	private final String secondaryVisibilityKey;
	private final String textVisibilityKey;
	private final String mainItemsKey;
	private final String secondaryItemsKey;
	private final String panelVisibilityKey;
	
	/**
	 * Sets scrolled whenever the detector sees a scroll, so dispatchTouchEvent can tell a drag
	 * from a tap when ACTION_UP arrives.
	 */
	private GestureDetector gestureDetector = new GestureDetector(new SimpleOnGestureListener(){
        @Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			scrolled = true;
			return true;
		}
	});
	
	/**
	 * One Editor is created and reused; every change calls commit on it, which writes
	 * synchronously.
	 */
	private SharedPreferences preferences;
	private Editor preferencesEditor;

	public ToolbarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		
		// Suffixes make each key unique per activity and orientation: for an activity class a.B in
		// portrait (orientation value 1) the main gravity key is "main_panel_gravity_a.B_1".
		String className = "_" + context.getClass().getCanonicalName();
		String orientation = "_" + context.getResources().getConfiguration().orientation;
		mainGravityKey = "main_panel_gravity" + className + orientation;
		secondaryVisibilityKey = "secondary_panel_visibility" + className + orientation;
		textVisibilityKey = "text_visibility" + className + orientation;
		mainItemsKey = "main_panel_items" + className + orientation;
		secondaryItemsKey = "secondary_panel_items_" + className + orientation;
		panelVisibilityKey = "panel_visibility" + className + orientation;

		preferences = context.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
		preferencesEditor = preferences.edit();
		// -1 marks no saved value; addView then takes the main panel's own gravity or the
		// secondary panel's inflated visibility instead.
		mainGravity = preferences.getInt(mainGravityKey, -1);
		secondaryVisibility = preferences.getInt(secondaryVisibilityKey, -1);
		
		// Attribute index 0 of the ToolbarLayout styleable is the fallback for text visibility,
		// true when the attribute is absent; the array is recycled straight after the read.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ToolbarLayout);
		boolean textStateFallBack = typedArray.getBoolean(0, true);
		typedArray.recycle();
		
		// A saved value takes precedence over the XML attribute; textVisible later drives drag
		// mode on both panels and the dashboard edit mode.
		textVisible = preferences.getBoolean(textVisibilityKey, textStateFallBack);
		panelVisible = preferences.getBoolean(panelVisibilityKey, true);
	}

	@Override
	public boolean onDragStart(View v) {
		Log.d("ToolbarLayout", "onLongLongClick(v: " + v + ")");
		// Only a ToolbarButton inside an Activity opens the image picker; for any other view
		// nothing happens, but the drag is still reported as handled.
		if ((v instanceof ToolbarButton) && (context instanceof Activity)) {
			ToolbarButton toolbarButton = (ToolbarButton) v;
			// Remembered so onActivityResult knows which button gets the picked image; it stays
			// set after the result arrives.
			pendingButton = toolbarButton;

			// let the user pick an image for the button's background
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");

			// The request code passed here must match the one onActivityResult checks; if no app
			// can pick an image, a toast is shown instead.
			try {
				((Activity) context).startActivityForResult(intent, 0x40000001);
				
			} catch (ActivityNotFoundException e) {
				Toast.makeText(context, R.string.get_content_image_activity_not_found_exception, context.getResources().getInteger(R.integer.toast_duration)).show();
			}
		}
		
		return true;
	}
	
	/**
	 * Not an override, so the hosting activity has to forward its results here. Only RESULT_OK
	 * with the matching request code and non-null data applies the picked URI to the pending
	 * button.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ((resultCode == Activity.RESULT_OK) && (requestCode == 0x40000001)) {

			if ((pendingButton != null) && (data != null)) {
				pendingButton.setCustomBackground(data.getData());
			}
		}
	}
	
	/**
	 * The last child that matches none of the panel, popup or dots cases; it is laid out into the
	 * area left after the panels.
	 */
	private View contentView;
	/**
	 * The item_dots view inflated straight into this layout; layoutDots shows it only while the
	 * panels are hidden.
	 */
	private View dotsStandalone;

	private MainPanelLayout mainPanel;
	private SecondaryPanelLayout secondaryPanel;
	private NavigationLayout navigation;
	private DashboardLayout dashboard;
	
	/**
	 * Set during a scroll and reset on every ACTION_DOWN, so it describes only the current
	 * gesture.
	 */
	private boolean scrolled;

	/**
	 * When non-zero, layoutPanel uses this drawable for the app item instead of the drawable
	 * chosen by gravity.
	 */
	private int backgroundResOverride = 0;

	private ToolbarButton pendingButton;

	private View appItem;
	
	private Button mirrorButton;
	private Button rotateButton;
	private Button visibleSecondaryButton;
	private Button textVisibilityButton;
	private Button panelVisibilityButton;
	
	/**
	 * Holds one of the four Gravity edges once the main panel is added; the other three fields and
	 * secondaryVisibility are persisted under the matching keys.
	 */
	private int mainGravity;
	/**
	 * View.VISIBLE or View.GONE after the secondary panel is added, -1 before that if nothing was
	 * saved.
	 */
	private int secondaryVisibility;
	private boolean textVisible;
	private boolean panelVisible;
	private View dotsItem;

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// The child is added to the superclass first, so the findViewById calls in the dashboard
		// branch can already see the dashboard's buttons.
		super.addView(child, index, params);

		Log.i("ToolbarLayout", child.toString());

		if (child instanceof MainPanelLayout) {
			
			mainPanel = (MainPanelLayout) child;
			// Any saved value other than the four edges, including the -1 default, falls back to
			// the gravity the panel declares itself.
			if (mainGravity != Gravity.LEFT 
					&& mainGravity != Gravity.RIGHT 
					&& mainGravity != Gravity.TOP 
					&& mainGravity != Gravity.BOTTOM) {
				mainGravity = mainPanel.getPanelGravity();
			}
			
			appItem = mainPanel.findViewById(R.id.item_app);
			dotsItem = mainPanel.findViewById(R.id.item_dots);
			
			if (appItem != null) {
				appItem.setOnClickListener(this);
			}
			if (dotsItem != null) {
				dotsItem.setOnClickListener(this);
			}
			
			// null means nothing has been saved yet, so the panel inflates its default items. An
			// empty string means the user saved an empty panel, so the defaults are cleared and
			// nothing is added.
			String persistedPanelItems = preferences.getString(mainItemsKey, null);
			Log.d("ToolbarLayout", "-----> " + persistedPanelItems);

			if (persistedPanelItems != null) {

				// The inflated defaults are removed before the saved order is rebuilt; otherwise
				// items would appear twice.
				mainPanel.dragAndDropLayout.removeAllViews();

				int length = persistedPanelItems.length();
				if (length != 0) {
					LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					
					String packageName = context.getPackageName();
					
					// Example: "item_a:item_b:" splits into item_a and item_b, because split drops
					// trailing empty strings. Each name is inflated as a child of mainPanel in
					// that order.
					String[] split = persistedPanelItems.split(":");
					try {
						for (String resName : split) {
							// getIdentifier returns 0 for an unknown name; inflating id 0 throws
							// NotFoundException, which is rethrown here with a general message.
							int id = context.getResources().getIdentifier(resName, "layout", packageName);
							inflater.inflate(id, mainPanel);
						}
					} catch (NotFoundException e) {
						throw new NotFoundException("error in inflating. no such resourse");
					}
				}
			}  else {
				mainPanel.inflateLayout();
			}
			
			// Drag mode follows textVisible, so items can be rearranged only in that state.
			mainPanel.setDragEnabled(textVisible);

			// The main panel is now set up, so the standalone dots layout is inflated into this
			// view; its root returns through addView and, if its id is item_dots, becomes
			// dotsStandalone.
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			String packageName = context.getPackageName();
			try {
				int id = context.getResources().getIdentifier("item_dots_standalone", "layout", packageName);
				inflater.inflate(id, ToolbarLayout.this);
			} catch (NotFoundException e) {
				throw new NotFoundException("error in inflating. no such resourse");
			}
			
		} else if (child instanceof SecondaryPanelLayout) {

			secondaryPanel = (SecondaryPanelLayout) child;
			secondaryPanel.setDragEnabled(textVisible);
			// A saved VISIBLE or GONE overrides the XML state. Otherwise the inflated state is
			// recorded, and INVISIBLE is stored as VISIBLE.
			if (secondaryVisibility == View.VISIBLE) {
				secondaryPanel.setVisibility(View.VISIBLE);
			} else if (secondaryVisibility == View.GONE) {
				secondaryPanel.setVisibility(View.GONE);
			} else {
				if (secondaryPanel.getVisibility() == View.GONE) {
					secondaryVisibility = View.GONE;
				} else {
					secondaryVisibility = View.VISIBLE;
				}
			}
			
			// Same restore rule as for the main panel: null inflates the defaults, an empty string
			// leaves the panel empty.
			String persistedPanelItems = preferences.getString(secondaryItemsKey, null);

			if (persistedPanelItems != null) {

				secondaryPanel.dragAndDropLayout.removeAllViews();
				
				int length = persistedPanelItems.length();
				if (length != 0) {
					LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					
					String packageName = context.getPackageName();
					
					String[] split = persistedPanelItems.split(":");
					try {
						for (String resName : split) {
							int id = context.getResources().getIdentifier(resName, "layout", packageName);
							inflater.inflate(id, secondaryPanel);
						}
					} catch (NotFoundException e) {
						throw new NotFoundException("error in inflating. no such resourse");
					}
				}
			}  else {
				secondaryPanel.inflateLayout();
			}
			secondaryPanel.setDragEnabled(textVisible);

		} else if (child instanceof DashboardLayout) {
			
			// The dashboard always starts hidden and is opened through item_dots; its edit mode
			// follows textVisible.
			dashboard = (DashboardLayout) child;

			if (dashboard != null) {
				dashboard.setVisibility(View.GONE);
				dashboard.setEditMode(textVisible);
			}

			// findViewById searches the whole tree under this layout, which now includes the
			// dashboard, so its property buttons are found here and routed to onClick.
			visibleSecondaryButton = (Button) findViewById(R.id.dashboard_properties_visible_secondary_panel_button);
			if (visibleSecondaryButton != null) {
				visibleSecondaryButton.setOnClickListener(this);
			}
			
			mirrorButton = (Button) findViewById(R.id.dashboard_properties_mirror_panel_button);
			if (mirrorButton != null) {
				mirrorButton.setOnClickListener(this);
			}
			rotateButton = (Button) findViewById(R.id.dashboard_properties_rotate_panel_button);
			if (rotateButton != null) {
				rotateButton.setOnClickListener(this);
			}
			textVisibilityButton = (Button) findViewById(R.id.dashboard_properties_text_visibility_button);
			if (textVisibilityButton != null) {
				textVisibilityButton.setOnClickListener(this);
			}
			panelVisibilityButton = (Button) findViewById(R.id.dashboard_properties_panel_visibility_button);
			if (panelVisibilityButton != null) {
				panelVisibilityButton.setOnClickListener(this);
			}
			
			Button emailBtn = (Button) findViewById(R.id.item_email_conf);
			
			if (emailBtn != null) {
				emailBtn.setOnClickListener(this);
			}
			
		} else if (child instanceof NavigationLayout) {
			
			// The navigation popup always starts hidden and is opened through item_app.
			navigation = (NavigationLayout) child;
			if (navigation != null) {
				navigation.setVisibility(View.GONE);
			}
			
		} else if (child.getId() == R.id.item_dots) {
			
			// This is the root of the standalone dots layout inflated in the main panel branch;
			// clicks on it reach the same item_dots case in onClick.
			dotsStandalone = child;
			
			dotsStandalone.setOnClickListener(this);
			
		} else {
			
			// If several unrecognised children are added, the last one becomes the content view.
			contentView = child;
			
		}
	}

	/**
	 * Expects both the navigation and the dashboard to have been added; neither is checked for
	 * null here.
	 */
	public boolean isAnyPanelVisible() {
		return navigation.getVisibility() == View.VISIBLE 
				|| dashboard.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Closes whichever popup is open; like isAnyPanelVisible, it needs both popups to be present.
	 */
	public void hideNavigationAndDashboard() {
		if (navigation.getVisibility() == View.VISIBLE) {
			navigation.setVisibility(View.GONE);
		}
		if (dashboard.getVisibility() == View.VISIBLE) {
			dashboard.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Compares the raw screen position of the event with the view's bounds on screen, so it works
	 * for views at any depth. A null or non-visible view never counts as hit. Example: a 50x40
	 * view at (100,200) contains (120,230) but not (160,230).
	 */
	private boolean isTouchInside(View v, MotionEvent motionEvent) {
		if (v == null || motionEvent == null || v.getVisibility() != View.VISIBLE) {
			return false;
		}
		
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		RectF r = new RectF(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
		
		float rawX = motionEvent.getRawX();
		float rawY = motionEvent.getRawY();
		
		return r.contains(rawX, rawY);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

        // The detector sees each event first so that scrolled is current by ACTION_UP; children
        // then receive the event, and their result is returned unchanged.
        gestureDetector.onTouchEvent(ev);
		boolean dispatchTouchEvent = super.dispatchTouchEvent(ev);

		switch (ev.getAction()) {
		
		case MotionEvent.ACTION_DOWN:

			// A press on the content, away from the standalone dots, closes each popup it did not
			// land in.
			if (isTouchInside(contentView, ev) && !isTouchInside(dotsStandalone, ev)) {

				if (dashboard != null) {
					if (!isTouchInside(dashboard, ev)) {
						dashboard.setVisibility(View.GONE);
					}
				}
				if (navigation != null) {
					if (!isTouchInside(navigation, ev)) {
						navigation.setVisibility(View.GONE);
					}
				}
			}
			
			// Each gesture starts out as a tap until the detector reports a scroll.
			scrolled = false;
			
			break;

		case MotionEvent.ACTION_MOVE:
			
			break;

		case MotionEvent.ACTION_UP:

			// a tap (not a scroll) closes the open popups unless it hit their toggle buttons
			if (!scrolled && navigation != null && navigation.getVisibility() == View.VISIBLE && !isTouchInside(appItem, ev)) {
				navigation.setVisibility(View.GONE);
			}
			
			// A tap on either dots view is left to the dots' own click, which toggles the
			// dashboard; closing it here as well would let that click reopen it.
			if (!scrolled && dashboard != null && dashboard.getVisibility() == View.VISIBLE) {

				if (!isTouchInside(dotsItem, ev)  && !isTouchInside(dotsStandalone, ev)) {
					dashboard.setVisibility(View.GONE);
				}
			}
			
			break;

		default:
			break;
		}
		
		return dispatchTouchEvent;
	}

	@Override
	public void onClick(View v) {

		// The panel dots and the standalone dots share this id. A visible dashboard is closed;
		// otherwise navigation is closed and the dashboard is opened, so at most one popup is
		// shown.
		if (v.getId() == R.id.item_dots) {
			if (dashboard != null) {

				int visibility = dashboard.getVisibility();
				if (visibility == View.VISIBLE) {
					dashboard.setVisibility(View.GONE);
				} else {
					if (navigation != null) {
						visibility = navigation.getVisibility();
						if (visibility == View.VISIBLE) {
							navigation.setVisibility(View.GONE);
						}
					}
					dashboard.setVisibility(View.VISIBLE);
				}

				return;
			}
		}

		// Toggles navigation the same way and closes the dashboard when navigation opens; the
		// dashboard is not checked for null here.
		if (v.getId() == R.id.item_app) {

			if (navigation != null) {
				Log.d("ToolbarLayout", "onClick item_app");
				int visibility = navigation.getVisibility();
				if (visibility == View.VISIBLE) {
					navigation.setVisibility(View.GONE);
				} else {
					if (dashboard.getVisibility() == View.VISIBLE) {
						dashboard.setVisibility(View.GONE);
					}
					navigation.setVisibility(View.VISIBLE);
				}
			}

		} else if (v.getId() == R.id.dashboard_properties_visible_secondary_panel_button) {

			// The new state is both applied and saved, and requestLayout lets layoutPanel and
			// layoutDashboard reflect it.
			if (secondaryPanel != null) {
				if (secondaryPanel.getVisibility() == View.VISIBLE) {
					secondaryPanel.setVisibility(View.GONE);
					secondaryVisibility = View.GONE;
				} else {
					secondaryPanel.setVisibility(View.VISIBLE);
					secondaryVisibility = View.VISIBLE;
				}
				preferencesEditor.putInt(secondaryVisibilityKey, secondaryVisibility);
				preferencesEditor.commit();
				requestLayout();
			}

		} else if (v.getId() == R.id.dashboard_properties_mirror_panel_button) {

			// Mirror moves the main panel to the opposite edge, LEFT and RIGHT or TOP and BOTTOM;
			// the secondary panel follows because layoutPanel always puts it opposite. Any other
			// gravity is saved unchanged.
			switch (mainGravity) {
			case Gravity.LEFT:
				mainGravity = Gravity.RIGHT;
				break;
			case Gravity.RIGHT:
				mainGravity = Gravity.LEFT;
				break;
			case Gravity.TOP:
				mainGravity = Gravity.BOTTOM;
				break;
			case Gravity.BOTTOM:
				mainGravity = Gravity.TOP;
				break;
			default:
				break;
			}
			preferencesEditor.putInt(mainGravityKey, mainGravity);
			preferencesEditor.commit();
			
			requestLayout();

		} else if (v.getId() == R.id.dashboard_properties_rotate_panel_button) {

			// Rotate cycles LEFT to BOTTOM to RIGHT to TOP and back to LEFT, so four presses
			// return to the start.
			switch (mainGravity) {
			case Gravity.LEFT:
				mainGravity = Gravity.BOTTOM;
				break;
			case Gravity.RIGHT:
				mainGravity = Gravity.TOP;
				break;
			case Gravity.TOP:
				mainGravity = Gravity.LEFT;
				break;
			case Gravity.BOTTOM:
				mainGravity = Gravity.RIGHT;
				break;
			default:
				break;
			}
			preferencesEditor.putInt(mainGravityKey, mainGravity);
			preferencesEditor.commit();
			
			requestLayout();

		} else if (v.getId() == R.id.dashboard_properties_text_visibility_button) {

			// Switches text visibility and with it drag mode on both panels and the dashboard edit
			// mode; mainPanel and dashboard are used without null checks.
			textVisible = !textVisible;
			preferencesEditor.putBoolean(textVisibilityKey, textVisible);
			preferencesEditor.commit();
			
			mainPanel.setDragEnabled(textVisible);
			if (secondaryPanel != null) {
				secondaryPanel.setDragEnabled(textVisible);
			}
			dashboard.setEditMode(textVisible);

			requestLayout();

		} else if (v.getId() == R.id.dashboard_properties_panel_visibility_button) {

			// panelVisible is only read during layout, where it collapses both panels and shows
			// the standalone dots instead.
			panelVisible = !panelVisible;
			preferencesEditor.putBoolean(panelVisibilityKey, panelVisible);
			preferencesEditor.commit();
			
			requestLayout();

			Log.d("ToolbarLayout", " ----> panel visibility");
			
		} else if (v.getId() == R.id.item_email_conf) {

			// Builds a report of the device buckets and both panels' items as layout XML, logs it
			// and offers it through a send chooser.
			Log.d("ToolbarLayout", "R.id.item_email_conf");
			
			String density = new String();
			String orientation = new String();
			String screenSize = new String();

			String head_main = new String();
			String body_main = new String();
			String foot_main = new String();

			String head_secondary = new String();
			String body_secondary = new String();
			String foot_secondary = new String();

			// Maps densityDpi to the usual bucket names; any value without a case, such as 420,
			// becomes "undefined".
			int densityDpi = getResources().getDisplayMetrics().densityDpi;
			switch (densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				density = "ldpi";
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				density = "mdpi";
				break;
			case DisplayMetrics.DENSITY_TV:
				density = "tvdpi";
				break;
			case DisplayMetrics.DENSITY_HIGH:
				density = "hdpi";
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				density = "xhdpi";
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				density = "xxhdpi";
				break;
			case DisplayMetrics.DENSITY_XXXHIGH:
				density = "xxxhdpi";
				break;
			default:
				density = "undefined";
				break;
			}

			// Any orientation value outside the four listed constants is reported as
			// "undefined^2".
			int orientationNumber = context.getResources().getConfiguration().orientation;
			switch (orientationNumber) {
			case Configuration.ORIENTATION_LANDSCAPE:
				orientation = "landscape";
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				orientation = "portrait";
				break;
			case Configuration.ORIENTATION_SQUARE:
				orientation = "square";
				break;
			case Configuration.ORIENTATION_UNDEFINED:
				orientation = "undefined";
				break;
			default:
				orientation = "undefined^2";
				break;
			}

			// The mask keeps only the screen size bits of screenLayout before the switch.
			int screenLayout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			switch (screenLayout) {
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				screenSize = "large";
				break;
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				screenSize = "normal";
				break;
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				screenSize = "small";
				break;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				screenSize = "xlarge";
				break;
			default:
				screenSize = "undefined";
				break;
			}

			String activity = context.getClass().getSimpleName();

			head_main += "<merge xmlns:android=\"http://schemas.android.com/apk/res/android\" >\n";
			body_main += "\n";
			foot_main += "</merge>\n";

			// Each item's id entry name is written as a layout name: an item with id item_x gives
			// an include line for @layout/item_x. getResourceEntryName throws for an id that is
			// not a resource.
			ViewGroup dragAndDropLayout = mainPanel.dragAndDropLayout;
			int childCount = dragAndDropLayout.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = dragAndDropLayout.getChildAt(i);
				String resourceEntryName = context.getResources().getResourceEntryName(child.getId());
				body_main += "    <include layout=\"@layout/" + resourceEntryName + "\" />\n";
			}
			body_main += "\n";

			String main = head_main + body_main + foot_main;

			head_secondary += "<merge xmlns:android=\"http://schemas.android.com/apk/res/android\" >\n";
			body_secondary += "\n";
			foot_secondary += "</merge>\n";

			// The secondary panel is used here without a null check.
			dragAndDropLayout = secondaryPanel.dragAndDropLayout;
			childCount = dragAndDropLayout.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = dragAndDropLayout.getChildAt(i);
				String resourceEntryName = context.getResources().getResourceEntryName(child.getId());
				body_secondary += "    <include layout=\"@layout/" + resourceEntryName + "\" />\n";
			}
			body_secondary += "\n";

			String secondary = head_secondary + body_secondary + foot_secondary;

			Log.i("DefaultConfiguration", "\n");
			Log.i("DefaultConfiguration", "density:" + "\t\t" + density);
			Log.i("DefaultConfiguration", "orientation:" + "\t" + orientation);
			Log.i("DefaultConfiguration", "screenSize:" + "\t" + screenSize);

			Log.i("DefaultConfiguration", "");
			Log.i("DefaultConfiguration", "\n" + main + "\n");

			Log.i("DefaultConfiguration", "");
			Log.i("DefaultConfiguration", "\n" + secondary + "\n");

			String subject = android.os.Build.MODEL + "; activity: " + activity + "; density: " + density + "; orientation: " + orientation + "; screenSize: " + screenSize;
			String text = main + "\n" + "\n" + secondary;

			// The message/rfc822 type asks the chooser for apps that can send email.
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			emailIntent.setType("message/rfc822");

			context.startActivity(Intent.createChooser(emailIntent, "..."));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		// The rect starts at this view's full size in local coordinates and shrinks as panels take
		// their edges. Example: 1080x1920 with a 120 px main panel on the left and a 100 px
		// secondary panel on the right leaves x from 120 to 980 for the content.
		Rect rect = new Rect(0, 0, r - l, b - t);

		// The main panel is laid out before the secondary one, so for top and bottom gravity it
		// spans the full width.
		if (mainPanel != null) {
			layoutPanel(rect, mainPanel);
		}
		if (secondaryPanel != null) {
			layoutPanel(rect, secondaryPanel);
		}
		if (contentView != null) {
			int width = MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY);
			int height = MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.EXACTLY);
			// The content view is measured here, with exact sizes taken from the remaining rect.
			contentView.measure(width, height);
			contentView.layout(rect.left, rect.top, rect.right, rect.bottom);
		}
		
		// The dots and the popups come after the content, so the dots shrinking the rect shifts
		// only the popups.
		if (dotsStandalone != null) {
			layoutDots(rect);
		}

		if (dashboard != null) {
			layoutDashboard(rect);
		}
		
		if (navigation != null) {
			layoutNavigation(rect);
		}
		
	}

	/**
	 * Lays out a panel and removes its space from rect. A hidden panel, or any panel while
	 * panelVisible is false, is collapsed to zero size and leaves rect untouched.
	 */
	private void layoutPanel(Rect rect, PanelLayout panel) {
		
		Log.d("ToolbarLayout", "layoutPanel(...)");

		if (panel == null 
				|| panel.getVisibility() == View.GONE
				|| !panelVisible) {

			panel.layout(0, 0, 0, 0);
			return;
		}

		int gravity;

		if (panel instanceof MainPanelLayout) {
			gravity = mainGravity;
			
			// The main panel's app item gets a drawable that matches the edge, unless
			// backgroundResOverride is set.
			if (backgroundResOverride == 0) {
				switch (gravity) {
				case Gravity.LEFT:
					appItem.setBackgroundResource(R.drawable.icon_app_left_default);
					break;
				case Gravity.RIGHT:
					appItem.setBackgroundResource(R.drawable.icon_app_right_default);
					break;
				case Gravity.TOP:
					appItem.setBackgroundResource(R.drawable.icon_app_top_default);
					break;
				case Gravity.BOTTOM:
					appItem.setBackgroundResource(R.drawable.icon_app_bottom_default);
					break;
				default:
					break;
				}
			} else {
				appItem.setBackgroundResource(backgroundResOverride);
			}
		} else {
			// the secondary panel sits on the side opposite the main panel
			int g = mainGravity;
			switch (g) {
			case Gravity.LEFT:
				gravity = Gravity.RIGHT;
				break;
			case Gravity.RIGHT:
				gravity = Gravity.LEFT;
				break;
			case Gravity.TOP:
				gravity = Gravity.BOTTOM;
				break;
			case Gravity.BOTTOM:
				gravity = Gravity.TOP;
				break;
			default:
				return;
			}
		}

		panel.setPanelGravity(gravity);
		
		int width;
		int height;
		// The panel is exact along its edge and at most the full size across it. Example: TOP in a
		// 1080x1920 rect measuring 150 high occupies y 0 to 150, and rect.top becomes 150.
		if (gravity == Gravity.TOP ||
			gravity == Gravity.BOTTOM
				) {
			width = MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY);
			height = MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.AT_MOST);
		} else {
			width = MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.AT_MOST);
			height = MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.EXACTLY);
		}
		panel.measure(width, height);

		int measuredWidth = panel.getMeasuredWidth();
		int measuredHeight = panel.getMeasuredHeight();

		switch (gravity) {
		case Gravity.LEFT:
			panel.layout(rect.left, rect.top, rect.left + measuredWidth, rect.bottom);
			rect.left += measuredWidth;
			break;

		case Gravity.RIGHT:
			panel.layout(rect.right - measuredWidth, rect.top, rect.right, rect.bottom);
			rect.right -= measuredWidth;
			break;

		case Gravity.TOP:
			panel.layout(rect.left, rect.top, rect.right, rect.top + measuredHeight);
			rect.top += measuredHeight;
			break;

		case Gravity.BOTTOM:
			panel.layout(rect.left, rect.bottom - measuredHeight, rect.right, rect.bottom);
			rect.bottom -= measuredHeight;
			break;

		default:
			// Only the main panel can reach this case, when mainGravity holds a value other than
			// the four edges.
			throw new RuntimeException("unsupported gravity");
		}
	}
	
	private void layoutDashboard(Rect rect) {
		
		if (dashboard == null || dashboard.getVisibility() == View.GONE) {
			return;
		}
		
		// The dashboard background and the mirror icon follow the main panel's edge.
		switch (mainGravity) {
		case Gravity.LEFT:
			dashboard.setBackgroundResource(R.drawable.dots_left);
			mirrorButton.setBackgroundResource(R.drawable.icon_mb_exchange_left1_right2);
			break;

		case Gravity.RIGHT:
			dashboard.setBackgroundResource(R.drawable.dots_right);
			mirrorButton.setBackgroundResource(R.drawable.icon_mb_exchange_left2_right1);
			break;

		case Gravity.TOP:
			dashboard.setBackgroundResource(R.drawable.dots_top);
			mirrorButton.setBackgroundResource(R.drawable.icon_mb_exchange_top1_bottom2);
			break;

		case Gravity.BOTTOM:
			dashboard.setBackgroundResource(R.drawable.dots_bottom);
			mirrorButton.setBackgroundResource(R.drawable.icon_mb_exchange_top2_bottom1);
			break;

		default:
			break;
		}
		
		// The secondary visibility and rotate icons reflect the current state, so the buttons show
		// what a press would change.
		if (secondaryVisibility == View.VISIBLE) {
			visibleSecondaryButton.setBackgroundResource(R.drawable.icon_mb_show_one);
			switch (mainGravity) {
			case Gravity.LEFT:
			case Gravity.RIGHT:
				rotateButton.setBackgroundResource(R.drawable.icon_mb_top_bottom_2);
				break;

			case Gravity.TOP:
			case Gravity.BOTTOM:
				rotateButton.setBackgroundResource(R.drawable.icon_mb_left_right_2);
				break;

			default:
				break;
			}
		} else {
			visibleSecondaryButton.setBackgroundResource(R.drawable.icon_mb_show_two);
			switch (mainGravity) {
			case Gravity.LEFT:
			case Gravity.RIGHT:
				rotateButton.setBackgroundResource(R.drawable.icon_mb_top_bottom_1);
				break;

			case Gravity.TOP:
			case Gravity.BOTTOM:
				rotateButton.setBackgroundResource(R.drawable.icon_mb_left_right_1);
				break;

			default:
				break;
			}
		}

		if (textVisible) {
			textVisibilityButton.setBackgroundResource(R.drawable.icon_mb_title_inactive);
		} else {
			textVisibilityButton.setBackgroundResource(R.drawable.icon_mb_title_active);
		}
		
		if (panelVisible) {
			panelVisibilityButton.setBackgroundResource(R.drawable.icon_hide_bar);
		} else {
			panelVisibilityButton.setBackgroundResource(R.drawable.icon_unhide_bar);
		}

		int width = MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.AT_MOST);
		int height = MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.AT_MOST);
		
		// reduce the column count until the dashboard fits into the available width
		int columns = dashboard.getColumns();
		// Starting from the current column count, fewer columns are tried until the measured width
		// is below the available width; if none fits, it ends at one column. Example: rect width
		// 600 with widths 800, 620 and 420 for 4, 3 and 2 columns stops at 2.
		for (int c = columns; c > 0; c--) {
			dashboard.setColumns(c);
			dashboard.measure(width, height);
			int measuredWidth = dashboard.getMeasuredWidth();
			Log.d("ToolbarLayout", "c: " + c + ", measuredWidth: " + measuredWidth + ", rect.width(): " + rect.width());
			if (measuredWidth < rect.width()) {
				break;
			}
		}

		int measuredHeight = dashboard.getMeasuredHeight();
		int measuredWidth = dashboard.getMeasuredWidth();

		// The dashboard is anchored to a corner of the remaining rect: bottom-left for LEFT,
		// top-right for TOP, bottom-right for RIGHT and BOTTOM.
		switch (mainGravity) {
		case Gravity.LEFT:
			dashboard.layout(rect.left, rect.bottom - measuredHeight, rect.left + measuredWidth, rect.bottom);
			break;

		case Gravity.TOP:
			dashboard.layout(rect.right - measuredWidth, rect.top, rect.right, rect.top + measuredHeight);
			break;

		case Gravity.RIGHT:
		case Gravity.BOTTOM:
			dashboard.layout(rect.right - measuredWidth, rect.bottom - measuredHeight, rect.right, rect.bottom);
			break;

		default:
			break;
		}
	}

	private void layoutNavigation(Rect rect) {

		if (navigation == null || navigation.getVisibility() == View.GONE) {
			return;
		}
		
		// Uses the panel's gravity, which layoutPanel has just set from mainGravity.
		int gravity = mainPanel.getPanelGravity();
		switch (gravity) {
		case Gravity.LEFT:
			navigation.setBackgroundResource(R.drawable.triangle_left);
			break;

		case Gravity.RIGHT:
			navigation.setBackgroundResource(R.drawable.triangle_right);
			break;

		case Gravity.TOP:
			navigation.setBackgroundResource(R.drawable.triangle_top);
			break;

		case Gravity.BOTTOM:
			navigation.setBackgroundResource(R.drawable.triangle_bottom);
			break;

		default:
			break;
		}
		
		// Navigation is measured within the remaining rect and anchored to the corner next to the
		// main panel's start: top-left for LEFT and TOP, top-right for RIGHT, bottom-left for
		// BOTTOM.
		int width = MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.AT_MOST);
		int height = MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.AT_MOST);

		navigation.measure(width, height);

		int measuredWidth = navigation.getMeasuredWidth();
		int measuredHeight = navigation.getMeasuredHeight();

		switch (gravity) {
		case Gravity.LEFT:
		case Gravity.TOP:
			navigation.layout(rect.left, rect.top, rect.left + measuredWidth, rect.top + measuredHeight);
			break;

		case Gravity.RIGHT:
			navigation.layout(rect.right - measuredWidth, rect.top, rect.right, rect.top + measuredHeight);
			break;

		case Gravity.BOTTOM:
			navigation.layout(rect.left, rect.bottom - measuredHeight, rect.left + measuredWidth, rect.bottom);
			break;

		default:
			break;
		}
	}
	
	private void layoutDots(Rect rect) {
		
		// While the panels are shown, the standalone dots are collapsed to zero size, because the
		// dots inside the main panel serve instead.
		if (panelVisible) {
			dotsStandalone.layout(0, 0, 0, 0);
			return;
		}
		
		int width = MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.AT_MOST);
		int height = MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.AT_MOST);

		dotsStandalone.measure(width, height);

		int measuredWidth = dotsStandalone.getMeasuredWidth();
		int measuredHeight = dotsStandalone.getMeasuredHeight();

		mainPanel.getPanelGravity();
		
		// The dots take a corner on the main panel's edge and remove their width or height from
		// rect, which moves the popups clear of them.
		switch (this.mainGravity) {
		case Gravity.LEFT:
			dotsStandalone.layout(rect.left, rect.bottom - measuredHeight, rect.left + measuredWidth, rect.bottom);
			rect.left += measuredWidth;
			break;

		case Gravity.RIGHT:
			dotsStandalone.layout(rect.right - measuredWidth, rect.bottom - measuredHeight, rect.right, rect.bottom);
			rect.right -= measuredWidth;
			break;

		case Gravity.TOP:
			dotsStandalone.layout(rect.right - measuredWidth, rect.top, rect.right, rect.top + measuredHeight);
			rect.top += measuredHeight;
			break;

		case Gravity.BOTTOM:
			dotsStandalone.layout(rect.right - measuredWidth, rect.bottom - measuredHeight, rect.right, rect.bottom);
			rect.bottom -= measuredHeight;
			break;

		default:
			break;
		}
	}

	/**
	 * Walks every ancestor of the view and saves the panel items of each ToolbarLayout it meets,
	 * so nested instances save too; a view with no ToolbarLayout above it saves nothing.
	 */
	public static void startDrag(View view) {
		Log.d("ToolbarLayout", "savePanelState(v: " + view + ")");
		
		ViewParent viewParent = view.getParent();

		// every enclosing ToolbarLayout persists its panel items
		while (viewParent != null) {
			
			if (viewParent instanceof ToolbarLayout) {
				ToolbarLayout toolbarLayout = (ToolbarLayout) viewParent;
				toolbarLayout.persistPanelItems();
			}
			
			viewParent = viewParent.getParent();
		}
	}

	private void persistPanelItems() {
		// Example: main panel items with ids item_a and item_b are stored as "item_a:item_b:". An
		// empty panel stores "", which addView later treats as an empty panel rather than as no
		// saved value.
		String items = new String();
			
		ViewGroup dragAndDropLayout = mainPanel.dragAndDropLayout;
		int childCount = dragAndDropLayout.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = dragAndDropLayout.getChildAt(i);
			// The entry name of each item's id is stored, and addView inflates it again as a
			// layout name, so each item's root id must be named like its layout.
			String resourceEntryName = context.getResources().getResourceEntryName(child.getId());
			items += resourceEntryName + ":";
		}

		preferencesEditor.putString(mainItemsKey, items);

		Log.d("ToolbarLayout", "internalSavePanelState main: [" + items + "]");
		
		items = new String();
		
		// The secondary panel must exist here; it is used without a null check.
		dragAndDropLayout = secondaryPanel.dragAndDropLayout;
		childCount = dragAndDropLayout.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = dragAndDropLayout.getChildAt(i);
			String resourceEntryName = context.getResources().getResourceEntryName(child.getId());
			items += resourceEntryName + ":";
		}
		
		Log.d("ToolbarLayout", "internalSavePanelState secondary: [" + items + "]");
		
		preferencesEditor.putString(secondaryItemsKey, items);

		// Both strings are written with a single commit, so the two panels' saved orders are
		// stored together.
		preferencesEditor.commit();
	}
}
