/*
 * Lists every picture and POI that has geonotes attached as a table of groups, each row showing an
 * icon, a label with the geonote count, a date and a checkbox. The table is rebuilt by loadGroups,
 * which runs the queries on a worker thread and posts each view change to uiHandler. This happens
 * on every start and on each configuration change. From the list a user can open one group's
 * notes, add a group's geonotes to the shared route order with its icon, or show all or only the
 * checked groups on the map. The user can also delete all attached geonotes or those of the
 * checked groups. The state shared with the rest of the app is AppMain.routeOrder,
 * AppMain.filterMap and RoutesService.database, and the toolbar panels are restyled through
 * updatePanels after each layout load and each toolbar click.
 */
package de.talrovik.android.inviu.routes.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.AppMain.MapFilter;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.RouteDatabase;
import de.talrovik.android.inviu.routes.preferenceactivities.Options;
import de.talrovik.android.inviu.routes.services.RoutesService;
import de.talrovik.widget.PanelLayout;
import de.talrovik.widget.ToolbarButton;
import de.talrovik.widget.ToolbarLayout;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Rows share one tag convention, "ID:Type", set on the row, on its icon and on its checkbox, where
 * Type 0 is a picture and 1 is a POI. Every click handler and both the deletion and map actions
 * read the group back from that tag, so the format has to stay the same in all three places.
 */
public class GeonoteGroups extends Activity {

    /* UI Related */
    TableLayout groupTable; // List of Groups
    /**
     * Set once in onCreate from the locale manager's drawables; the worker thread in loadGroups
     * picks poiIcon or pictureIcon for each row, so these must be filled before onStart first
     * calls loadGroups.
     */
    Bitmap geonoteIcon, poiIcon, pictureIcon; // Bitmaps for the different Icon
    // Types
    Handler uiHandler = new Handler();

    /* Other Related */
    ToolbarLayout toolbarLayout;
    /**
     * Holds the row tapped most recently before the notes screen for that group is started.
     */
    TableRow selectedRow;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // For a StateListDrawable, getCurrent returns the drawable for its present state and that
        // bitmap is kept; otherwise the drawable itself is cast. Either way it must be a
        // BitmapDrawable, or the cast throws and creation stops; the same pattern repeats for the
        // POI and picture icons below.
        Drawable tmpDrawable = AppMain.getLocaleManager().getDrawable("icon_geonote");
        if (tmpDrawable instanceof StateListDrawable) {
            StateListDrawable _DrawableOn = (StateListDrawable) tmpDrawable;
            geonoteIcon = ((BitmapDrawable) _DrawableOn.getCurrent()).getBitmap();
        } else {
            geonoteIcon = ((BitmapDrawable) tmpDrawable).getBitmap();
        }
        tmpDrawable = AppMain.getLocaleManager().getDrawable("icon_poi2");
        if (tmpDrawable instanceof StateListDrawable) {
            StateListDrawable _DrawableOn = (StateListDrawable) tmpDrawable;
            poiIcon = ((BitmapDrawable) _DrawableOn.getCurrent()).getBitmap();
        } else {
            poiIcon = ((BitmapDrawable) tmpDrawable).getBitmap();
        }
        tmpDrawable = AppMain.getLocaleManager().getDrawable("icon_list_pics");
        if (tmpDrawable instanceof StateListDrawable) {
            StateListDrawable _DrawableOn = (StateListDrawable) tmpDrawable;
            pictureIcon = ((BitmapDrawable) _DrawableOn.getCurrent()).getBitmap();
        } else {
            pictureIcon = ((BitmapDrawable) tmpDrawable).getBitmap();
        }

        // Preferences are created here when still missing because onStart reads
        // AppMain.preferences straight away; the editor is made at the same moment so the two stay
        // paired.
        if (AppMain.preferences == null) {
            AppMain.preferences = PreferenceManager.getDefaultSharedPreferences(this);
            AppMain.prefsEditor = AppMain.preferences.edit();
        }
        super.onCreate(savedInstanceState);

        // Orientation is judged from the display size, not from the configuration: a display wider
        // than tall gets the landscape layout. onConfigurationChanged and updatePanels apply the
        // same test, so layout and panel placement agree.
        WindowManager wm = (WindowManager) getSystemService(Activity.WINDOW_SERVICE);
        Display metrics = wm.getDefaultDisplay();
        if (metrics.getWidth() > metrics.getHeight()) {
            setContentView(R.layout.geonotegroups_land);
        } else {
            setContentView(R.layout.geonotegroups);
        }
        // toolbarLayout has to be found here, before onStart, because updatePanels calls
        // forceLayout on it without a null check.
        toolbarLayout = (ToolbarLayout) findViewById(R.id.toolbar_layout);

        // Initialize the SQLite Database
        if (RoutesService.database == null)
            RoutesService.database = new RouteDatabase();
        // Applies the app-wide configuration with the launch intent; the other calls in this class
        // pass a null intent.
        AppMain.setConfiguration(this, getIntent());
        this.setTitle(AppMain.getLocaleManager().getString("geonote_groups"));
    }

    @Override
    public void onStart() {
        // The keep-screen-on setting is read again on each start, so a change made in the options
        // while this screen was hidden takes effect on return.
        Options.setKeepScreenOn(this, AppMain.preferences.getBoolean("toggle_screenstate", false));

        super.onStart();
        AppMain.setConfiguration(this, getIntent());
        this.setTitle(AppMain.getLocaleManager().getString("geonote_groups"));
        // The table is looked up again on every start; column 1 may both shrink and stretch, so it
        // takes up the width the row has left over or gives up width when the row is too wide.
        groupTable = (TableLayout) this.findViewById(R.id.listOfGeonoteGroups);
        groupTable.setColumnShrinkable(1, true);
        groupTable.setColumnStretchable(1, true);
        // Rebuilding on every start means groups and counts are current after coming back from a
        // group's notes screen or the map.
        updatePanels();
        // Fill the list with Pictures and POI with Notes.
        loadGroups();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // When the framework hands the change to this method instead of recreating the activity,
        // the whole content is swapped for the layout matching the new orientation. Every view
        // reference, toolbar and table, must then be looked up again, and the table refilled,
        // since the fresh layout starts empty.
        AppMain.setConfiguration((Activity) this, (Intent) null);
        WindowManager wm = (WindowManager) getSystemService(Activity.WINDOW_SERVICE);
        Display metrics = wm.getDefaultDisplay();
        if (metrics.getWidth() > metrics.getHeight()) {
            setContentView(R.layout.geonotegroups_land);
        } else {
            setContentView(R.layout.geonotegroups);
        }
        toolbarLayout = (ToolbarLayout) findViewById(R.id.toolbar_layout);
        updatePanels();
        groupTable = (TableLayout) this.findViewById(R.id.listOfGeonoteGroups);
        groupTable.setColumnShrinkable(1, true);
        groupTable.setColumnStretchable(1, true);

        // Now we fill in the table
        loadGroups();

        super.onConfigurationChanged(config);
    }

    /**
     * Builds the list on a new thread so the database query stays off the UI thread. Every view
     * change is posted to uiHandler, and the UI thread runs posted runnables in the order they
     * were posted. That order is: clearing plus the all-geonotes row; then for each group its
     * icon, label, date, the row itself and its divider; and last the empty message. Because of
     * that order showEmptyMessage sees every row already added. Each call starts its own thread;
     * nothing here stops two calls from overlapping.
     */
    private void loadGroups() {
        new Thread(
                        new Runnable() {
                            public void run() {
                                try {
                                    AppMain.setConfiguration((Activity) GeonoteGroups.this,
                                            (Intent) null);
                                    // Posted first, so old rows are gone and the fixed
                                    // all-geonotes row sits at the top before any group row
                                    // arrives.
                                    uiHandler.post(new Runnable() {
                                        public void run() {
                                            groupTable.removeAllViews();
                                            addAllGeonotesRow();
                                        }
                                    });

                                    // Now we build the Query for the List
                                    Cursor groupCursor = RoutesService.database
                                            .query("SELECT Pictures.ID AS ID, Pictures.matchcode AS name, Pictures.timestamp AS date, 0 AS Type, count(Pictures.ID) AS counter, 0 AS Color "
                                                            + "FROM Pictures INNER JOIN Geonotes ON Pictures.ID=Geonotes.pictureID "
                                                            + "GROUP BY Pictures.ID "
                                                            + "UNION "
                                                            + "SELECT Poi.ID AS ID, Poi.Name AS name, Poi.created AS date, 1 AS Type, count(Poi.ID) AS counter, Poi.color AS Color "
                                                            + "FROM Poi INNER JOIN Geonotes ON Poi.ID=Geonotes.poiID GROUP BY Poi.ID ORDER BY name");

                                    // Only build rows when there are results
                                    if (groupCursor != null && groupCursor.getCount() != 0) {

                                    // Step through and build up a table with
                                    // either pictures or POI (depending on Type)
                                    // Move our selector to the beginning of the
                                    // result set
                                    groupCursor.moveToFirst();
                                    // The union above gives one result row per picture and per POI
                                    // with at least one geonote, since the inner joins drop those
                                    // with none. counter is the number of joined geonotes, Type is
                                    // 0 for pictures and 1 for POIs, and Color is fixed at 0 for
                                    // pictures. ORDER BY name sorts the combined result. Column
                                    // indexes are looked up once, before the loop.
                                    int columnID = groupCursor.getColumnIndex("ID");
                                    int columntName = groupCursor.getColumnIndex("name");
                                    int columnType = groupCursor.getColumnIndex("Type");
                                    int columnDate = groupCursor.getColumnIndex("date");
                                    int columnCounter = groupCursor.getColumnIndex("counter");
                                    int columnColor = groupCursor.getColumnIndex("Color");
                                    // A do-while is used; it reads the first row without a check
                                    // because the getCount test above guarantees that moveToFirst
                                    // landed on a row.
                                    do {
                                        // Each row gets its own geonotegroup_row instance
                                        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                        // Inflated without a parent; the row gets its table layout
                                        // parameters when the posted runnable adds it to
                                        // groupTable.
                                        final TableRow row = (TableRow) vi.inflate(R.layout.geonotegroup_row, null);

                                        // setOnClickListener on the current row
                                        // which will bring
                                        // up the list of markers just for this
                                        // row
                                        row.setOnClickListener(new OnClickListener() {
                                            // Opens the notes screen for this one group. Example:
                                            // tag "17:1" splits into "17" and "1"; type "1" sends
                                            // type POI with id 17, while "17:0" would send PICTURE
                                            // with id 17.
                                            public void onClick(View v) {
                                                selectedRow = (TableRow) v;
                                                Intent i = new Intent(GeonoteGroups.this,
                                                        Geonotes.class);
                                                // Put a keyword on the intent
                                                // to make it transport on the
                                                // type of the marker
                                                if (((String) v.getTag()).split(":")[1].equals("0"))
                                                    i.putExtra("type", "PICTURE");
                                                else
                                                    i.putExtra("type", "POI");
                                                // Get the ID from the row tag
                                                i.putExtra("id", Integer.parseInt(((String) v
                                                        .getTag()).split(":")[0]));
                                                startActivity(i);
                                            }
                                        });

                                        // Set the tag of the row as the Id:Type
                                        row.setTag(groupCursor.getInt(columnID) + ":"
                                                + groupCursor.getInt(columnType));

                                        // setOnClickListener on the icon image to
                                        // add the geonotes of this group to the
                                        // route and go back
                                        final ImageView icon = (ImageView) row
                                                .findViewById(R.id.group_image);
                                        // Set the tag as the Id:Type
                                        icon.setTag(groupCursor.getInt(columnID) + ":"
                                                + groupCursor.getInt(columnType));
                                        // Tapping the icon adds the group's geonotes to the route
                                        // instead of opening them. The query runs on the UI thread
                                        // at click time, using the ID and type from the tag. When
                                        // it finds rows, the map filter becomes ALL, each geonote
                                        // ID not yet in AppMain.routeOrder is appended in cursor
                                        // order, and the activity finishes; when it finds none the
                                        // screen stays open.
                                        icon.setOnClickListener(new OnClickListener() {
                                            public void onClick(View v) {
                                                // Depending on the type, query by
                                                // picture or by POI
                                                Cursor geonoteIDs;
                                                if (((String) v.getTag()).split(":")[1]
                                                        .equals("0"))
                                                    // picture
                                                    geonoteIDs = RoutesService.database
                                                            .query("select * from Geonotes WHERE pictureID="
                                                                    + ((String) v.getTag()).split(":")[0]);
                                                else
                                                    // POI
                                                    geonoteIDs = RoutesService.database
                                                            .query("select * from Geonotes WHERE poiID="
                                                                    + ((String) v.getTag()).split(":")[0]);

                                                // Check to see if this cursor has
                                                // any records
                                                if (geonoteIDs != null
                                                        && geonoteIDs.getCount() != 0) {
                                                    // Add all of these geonotes
                                                    // to the route
                                                    AppMain.filterMap = MapFilter.ALL;
                                                    // Move our selector to the
                                                    // beginning of the result
                                                    // set
                                                    geonoteIDs.moveToFirst();
                                                    // The contains check keeps an ID already in the
                                                    // route at its old place and stops it being listed
                                                    // twice. Example: routeOrder [4, 9] plus group notes
                                                    // 9 and 12 gives [4, 9, 12].
                                                    do {
                                                        // Only add it if it's not
                                                        // already in the route
                                                        if (!AppMain.routeOrder
                                                                .contains(geonoteIDs
                                                                        .getInt(geonoteIDs
                                                                                .getColumnIndex("ID")))) {
                                                            AppMain.routeOrder
                                                                    .add(geonoteIDs
                                                                            .getInt(geonoteIDs
                                                                                    .getColumnIndex("ID")));
                                                        }

                                                    } while (geonoteIDs.moveToNext());

                                                    GeonoteGroups.this.finish();
                                                }
                                                geonoteIDs.close();
                                            }
                                        });

                                        // Returning false leaves the long press unconsumed, so it
                                        // is reported as not handled.
                                        icon.setOnLongClickListener(new OnLongClickListener() {
                                            public boolean onLongClick(View v) {
                                                // Do nothing
                                                return false;
                                            }
                                        });
                                        // Set the image for the icon
                                        int currentID = groupCursor.getInt(columnID);
                                        // Values are read from the cursor now, on the worker
                                        // thread, and copied into finals because the posted
                                        // runnables run later, after the cursor has moved on or
                                        // been closed.
                                        int type = groupCursor.getInt(columnType);
                                        final Integer typeSafe = type;
                                        // Only POI rows carry a color; picture rows get null, so
                                        // their icon background is left as the layout set it. A
                                        // POI's stored int is used as an ARGB color for the icon
                                        // background.
                                        final Integer color = type == 1 ? groupCursor
                                                .getInt(columnColor) : null;
                                        // POI rows show poiIcon and picture rows show pictureIcon.
                                        final Bitmap image = type == 1 ? poiIcon : pictureIcon;

                                        uiHandler.post(new Runnable() {
                                            public void run() {
                                                icon.setImageBitmap(image);
                                                if (color != null) {
                                                    icon.setBackgroundColor(color);
                                                } else if (typeSafe == 1) {
                                                    icon.setBackgroundColor(AppMain.HIGHLIGHT_COLOR);
                                                }
                                            }
                                        });

                                        // Set the text view of the name
                                        final String name = groupCursor.getString(columntName);
                                        // The count is taken as text because it is only passed
                                        // into the formatted label.
                                        final String counter = groupCursor.getString(columnCounter);
                                        final TextView nameView = (TextView) row
                                                .findViewById(R.id.group_name);
                                        uiHandler.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                // POI labels use the geonote_of format and picture
                                                // labels geonote_of2, each given the name and the
                                                // geonote count; an empty name is replaced by the
                                                // localized noname text.
                                                if (!name.equals("")) {
                                                    // set the text as the individual name and
                                                    // the number of geonotes
                                                    if (typeSafe == 1)
                                                        nameView.setText(AppMain
                                                                .getLocaleManager().getFormattedString(
                                                                        "geonote_of", null, name,
                                                                        counter));
                                                    else
                                                        nameView.setText(AppMain
                                                                .getLocaleManager().getFormattedString(
                                                                        "geonote_of2", null, name,
                                                                        counter));
                                                } else {
                                                    // No name, use the localized placeholder
                                                    // instead
                                                    if (typeSafe == 1)
                                                        nameView.setText(AppMain
                                                                .getLocaleManager().getFormattedString(
                                                                        "geonote_of",
                                                                        null,
                                                                        AppMain.getLocaleManager()
                                                                                .getString("noname"),
                                                                        counter));
                                                    else
                                                        nameView.setText(AppMain
                                                                .getLocaleManager().getFormattedString(
                                                                        "geonote_of2",
                                                                        null,
                                                                        AppMain.getLocaleManager()
                                                                                .getString("noname"),
                                                                        counter));
                                                }
                                            }
                                        });

                                        // Set the date of the entity
                                        SimpleDateFormat sdf = new SimpleDateFormat(
                                                "dd/MM/yyyy HH:mm:ss");
                                        // The value is treated as milliseconds since the epoch and
                                        // shown as day/month/year with 24-hour time, using the
                                        // default time zone of the SimpleDateFormat built above.
                                        final long date = groupCursor.getLong(columnDate);
                                        final TextView dateView = (TextView) row
                                                .findViewById(R.id.group_date);
                                        uiHandler.post(new Runnable() {
                                            public void run() {
                                                // Picture timestamps and POI creation times are
                                                // both stored in milliseconds.
                                                dateView.setText(sdf.format(new Date((long) date)));
                                            }
                                        });
                                        // Get the checkBox of the group and set the
                                        // useful tag on that
                                        CheckBox selected = (CheckBox) row
                                                .findViewById(R.id.group_checkbox);
                                        // set the tag as the Id:Type
                                        selected.setTag(groupCursor.getInt(columnID) + ":"
                                                + groupCursor.getInt(columnType));

                                        // Set the checkBox to be checked when the
                                        // user clicks the LinearLayout
                                        LinearLayout ck = (LinearLayout) row
                                                .findViewById(R.id.checkbox_holder);
                                        // The holder around the checkbox forwards its clicks to
                                        // the box, so a tap anywhere in the holder toggles it;
                                        // performClick also runs any listener set on the box.
                                        ck.setOnClickListener(new OnClickListener() {
                                            public void onClick(View v) {
                                                // Simulate a click on the actual
                                                // CheckBox
                                                ((CheckBox) ((LinearLayout) v)
                                                        .findViewById(R.id.group_checkbox))
                                                        .performClick();
                                            }
                                        });

                                        // Added once this thread has set the row up: a shown row's views are the UI thread's.
                                        uiHandler.post(new Runnable() {
                                            public void run() {
                                                // Add this row onto the list
                                                groupTable.addView(row);
                                            }
                                        });
                                        // Now add a line to the list
                                        final TableRow line = new TableRow(GeonoteGroups.this);
                                        // Each group row is followed by a 1-pixel light-grey
                                        // TableRow as a divider, so every group adds two children
                                        // to the table, which showEmptyMessage counts on. The
                                        // divider has no checkbox, so the selection loops pass
                                        // over it.
                                        line.setBackgroundColor(0xFFCCCCCC);
                                        line.setLayoutParams(new LayoutParams(
                                                LayoutParams.MATCH_PARENT,
                                                LayoutParams.WRAP_CONTENT));
                                        line.setMinimumHeight(1); // 1 pixel high
                                        uiHandler.post(new Runnable() {
                                            public void run() {
                                                groupTable.addView(line);
                                            }
                                        });
                                    } while (groupCursor.moveToNext());
                                    }

                                    // Reached both after the loop and when the query returned no
                                    // rows, as long as nothing above threw.
                                    groupCursor.close();

                                    // Posted after every row runnable, so the child count it
                                    // checks already includes all group rows.
                                    uiHandler.post(new Runnable() {
                                        public void run() {
                                            showEmptyMessage();
                                        }
                                    });
                                } catch (Exception e) {
                                    // Any failure ends the build: rows already posted remain,
                                    // later groups are not added and the empty message is not
                                    // posted.
                                    Log.e(getClass().getName(),
                                            "Error during creating a GeonoteGroup list", e);
                                    AppMain.logException(e);
                                }
                            }
                        }).start();
    }

    /**
     * Runs on the UI thread. The fixed row and its divider make two children and each group adds
     * two more. So at most two children means no groups, and a centered, bold, white message row
     * is appended; with one group there are four children and no message.
     */
    private void showEmptyMessage() {
        AppMain.setConfiguration(GeonoteGroups.this, (Intent) null);

        // addAllGeonotesRow adds two children, its row and its divider. The message row is added
        // only when the table holds two children or fewer.
        if (groupTable.getChildCount() <= 2) {
            TableRow tblRow = new TableRow(this);
            tblRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
            tblRow.setHorizontalGravity(Gravity.CENTER);
            groupTable.addView(tblRow);

            TextView tw = new TextView(this);

            tw.setTypeface(Typeface.DEFAULT_BOLD);
            tw.setTextColor(Color.WHITE);
            tw.setTextSize(16);
            tw.setText(AppMain.getLocaleManager().getString("nogeonotegroups"));

            tblRow.addView(tw);
        }
    }

    /**
     * Builds the fixed first row on the UI thread. Its count query covers the whole Geonotes
     * table, so the number includes geonotes tied to no picture or POI. Tapping the row or its
     * icon just closes this screen.
     */
    private void addAllGeonotesRow() {
        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final TableRow allGeonotes = (TableRow) vi.inflate(R.layout.geonotegroup_row, null);
        // Add this row onto the list
        groupTable.addView(allGeonotes);
        allGeonotes.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                GeonoteGroups.this.finish();
            }
        });

        ImageView icon = (ImageView) allGeonotes.findViewById(R.id.group_image);
        // Uses the localized geonote drawable directly rather than the bitmap taken from it in
        // onCreate.
        icon.setImageDrawable(AppMain.getLocaleManager().getDrawable("icon_geonote"));
        icon.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                GeonoteGroups.this.finish();
            }
        });
        // A count(*) query returns exactly one row, so moveToFirst then getInt reads it; if the
        // cursor is null the label shows 0.
        Cursor allGeonotesCursor = RoutesService.database.query("SELECT count(*) as GeonoteCount "
                        + "FROM Geonotes");
        int counter = 0;
        if (allGeonotesCursor != null) {
            allGeonotesCursor.moveToFirst();
            counter = allGeonotesCursor.getInt(allGeonotesCursor.getColumnIndex("GeonoteCount"));
            allGeonotesCursor.close();
        }
        TextView tw = (TextView) allGeonotes.findViewById(R.id.group_name);
        tw.setText(AppMain.getLocaleManager().getFormattedString("allgeonotes", null, counter));
        CheckBox selected = (CheckBox) allGeonotes.findViewById(R.id.group_checkbox);
        // INVISIBLE rather than GONE keeps the checkbox's space, so this row's columns line up
        // with the group rows, while the box itself can't be tapped. Its tag stays null, which the
        // delete-selected loop checks for.
        selected.setVisibility(View.INVISIBLE);
        // The divider for the fixed row, making it the table's second child.
        final TableRow line = new TableRow(GeonoteGroups.this);
        line.setBackgroundColor(0xFFCCCCCC);
        line.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        line.setMinimumHeight(1); // 1 pixel high
        groupTable.addView(line);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The toolbar sees every result first; the configuration is then reapplied before the
        // result code is checked.
        if (toolbarLayout != null) {
            toolbarLayout.onActivityResult(requestCode, resultCode, data);
        }

        AppMain.setConfiguration(GeonoteGroups.this, (Intent) null);

        // Only result code 2 closes this screen as well; 0 and every other code, including
        // RESULT_OK (-1), leave it open.
        if (0 != resultCode) {
            if (2 == resultCode) {
                this.finish();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Places the panels found in the current layout: the main panel goes left in landscape and top
     * in portrait, and the secondary panel right or bottom. Dashboard and navigation panels only
     * get their buttons set up. Each panel may be absent from a layout, hence the null checks, and
     * the toolbar layout is asked to lay out again at the end.
     */
    public void updatePanels() {
        AppMain.setConfiguration((Activity) this, (Intent) null);
        WindowManager wm = (WindowManager) getSystemService(Activity.WINDOW_SERVICE);
        Display metrics = wm.getDefaultDisplay();

        LinearLayout panelLayout = (LinearLayout) findViewById(R.id.main_panel_layout);
        if (panelLayout != null) {
            if (metrics.getWidth() > metrics.getHeight()) {
                ((PanelLayout) panelLayout).setPanelGravity(Gravity.LEFT);
            } else {
                ((PanelLayout) panelLayout).setPanelGravity(Gravity.TOP);
            }

            setupToolbarButtons((LinearLayout) panelLayout);
        }

        panelLayout = (LinearLayout) findViewById(R.id.secondary_panel);
        if (panelLayout != null) {
            if (metrics.getWidth() > metrics.getHeight()) {
                ((PanelLayout) panelLayout).setPanelGravity(Gravity.RIGHT);
            } else {
                ((PanelLayout) panelLayout).setPanelGravity(Gravity.BOTTOM);
            }
            setupToolbarButtons(panelLayout);
        }

        panelLayout = (LinearLayout) findViewById(R.id.dashboard_layout);
        if (panelLayout != null) {
            setupToolbarButtons(panelLayout);
        }

        panelLayout = (LinearLayout) findViewById(R.id.navigation_layout);
        if (panelLayout != null) {
            setupToolbarButtons(panelLayout);
        }

        toolbarLayout.forceLayout();
    }

    /**
     * For each known button ID present in the given panel, caches the locale manager's drawable
     * under the resource ID, sets that resource as background and sets the localized shared label.
     * Buttons this panel lacks are skipped, so the one method serves all four panels.
     */
    private void setupToolbarButtons(LinearLayout toolbar) {
        ToolbarButton btn;
        btn = (ToolbarButton) toolbar.findViewById(R.id.item_geonotegroups_showallonmap);
        if (btn != null) {
            btn.cacheDrawable(R.drawable.icon_mb_show_on_map, AppMain.getLocaleManager()
                    .getDrawable("icon_mb_show_on_map"));
            btn.setBackgroundResource(R.drawable.icon_mb_show_on_map);
            btn.setSharedText(AppMain.getLocaleManager().getString("geonotegroup_show_all_on_map"));
        }

        btn = (ToolbarButton) toolbar.findViewById(R.id.item_geonotegroups_showselectedonmap);
        if (btn != null) {
            btn.cacheDrawable(R.drawable.icon_mb_show_on_map_selected,
                    AppMain.getLocaleManager().getDrawable("icon_mb_show_on_map_selected"));
            btn.setBackgroundResource(R.drawable.icon_mb_show_on_map_selected);
            btn.setSharedText(AppMain.getLocaleManager().getString("geonotegroups_displayselectedonmap"));
        }

        btn = (ToolbarButton) toolbar.findViewById(R.id.item_geonotegroups_deleteselected);
        if (btn != null) {
            btn.cacheDrawable(R.drawable.icon_mb_delete,
                    AppMain.getLocaleManager().getDrawable("icon_mb_delete"));
            btn.setBackgroundResource(R.drawable.icon_mb_delete);
            btn.setSharedText(AppMain.getLocaleManager().getString("geonotegroup_delete_selected"));
        }

        btn = (ToolbarButton) toolbar.findViewById(R.id.item_geonotegroups_deleteall);
        if (btn != null) {
            btn.cacheDrawable(R.drawable.icon_mb_delete_all,
                    AppMain.getLocaleManager().getDrawable("icon_mb_delete_all"));
            btn.setBackgroundResource(R.drawable.icon_mb_delete_all);
            btn.setSharedText(AppMain.getLocaleManager().getString("geonotegroup_delete_all"));
        }

        btn = (ToolbarButton) toolbar.findViewById(R.id.item_camera);
        if (btn != null) {
            btn.cacheDrawable(R.drawable.icon_mb_camera,
                    AppMain.getLocaleManager().getDrawable("icon_mb_camera"));
            btn.setBackgroundResource(R.drawable.icon_mb_camera);
            btn.setSharedText(AppMain.getLocaleManager().getString("main_button_camera"));
        }

        btn = (ToolbarButton) toolbar.findViewById(R.id.item_email_conf);
        if (btn != null) {
            btn.cacheDrawable(android.R.drawable.ic_menu_share,
                    AppMain.getLocaleManager().getDrawable("ic_menu_share"));
            btn.setBackgroundResource(android.R.drawable.ic_menu_share);
            btn.setSharedText(AppMain.getLocaleManager().getString("export_mb_settings"));

            // hidden once Main is initialized
            if (Main.initDone) {
                // Once Main has finished its initialization the share button is removed; GONE also
                // frees the space it took in the panel.
                btn.setVisibility(View.GONE);
            }
        }

        // Called after the buttons above are styled, so the shared setup sees them in their final
        // state.
        AppMain.setupToolbar(this, toolbar);
    }

    /**
     * Function for handling all component clicks
     */
    public void onItemClick(View view) {
        // Dispatches toolbar clicks by view ID, and IDs not handled here go to
        // AppMain.handleMenuClick. The numbers 30 and 32 are the dialog IDs matched in
        // onCreateDialog: 30 deletes everything attached, 32 the checked groups. Panels are
        // refreshed after any click, and exceptions are logged, not rethrown.
        try {
            int id = view.getId();

            if (id == R.id.item_camera) {
                AppMain.startCamera(this);
                // After the camera is started this screen closes.
                finish();
            } else if (id == R.id.item_geonotegroups_deleteall) {
                showDialog(30);
            } else if (id == R.id.item_geonotegroups_showallonmap) {
                showAllOnMap();
            } else if (id == R.id.item_geonotegroups_showselectedonmap) {
                showSelectedOnMap();
            } else if (id == R.id.item_geonotegroups_deleteselected) {

                showDialog(32);
            } else {
                AppMain.handleMenuClick(view, this);
            }

            // Runs even after a branch above has called finish.
            updatePanels();
        } catch (Exception e) {
            AppMain.logException(e);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates dialogs by ID for showDialog. The Activity keeps each created dialog per ID and
        // shows it again on later calls, so this runs once per ID; unknown IDs yield null.
        AppMain.setConfiguration((Activity) this, (Intent) null);
        Dialog dialog;

        switch (id) {
        case 30: { // delete all geonotes
            // Translucent, untitled dialog using the yes/no layout, with localized border, title,
            // message and button drawables and texts.
            dialog = new Dialog(GeonoteGroups.this, android.R.style.Theme_Translucent_NoTitleBar);

            dialog.setContentView(R.layout.dialogex_dialog_yesno_textview);

            ((LinearLayout) dialog.findViewById(R.id.llBorder)).setBackgroundDrawable(AppMain
                    .getLocaleManager().getDrawable("editroute_border"));
            ((TextView) dialog.findViewById(R.id.txtTitle)).setText(AppMain.getLocaleManager().getString(
                    "warning"));
            ((TextView) dialog.findViewById(R.id.txtMessage)).setText(AppMain.getLocaleManager().getString(
                    "geonotegroup_delete_all_geonote_message"));

            Button btnNo = (Button) dialog.findViewById(R.id.btnNo);
            btnNo.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
            btnNo.setText(AppMain.getLocaleManager().getString("geonotegroup_delete_all_geonote_message_no"));
            btnNo.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // "No"
                    dialog.dismiss();
                }
            });

            Button btnYes = (Button) dialog.findViewById(R.id.btnYes);
            btnYes.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
            btnYes.setText(AppMain.getLocaleManager().getString("geonotegroup_delete_all_geonote_message_yes"));
            btnYes.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // "Yes"
                    RoutesService.database.execute("delete FROM Geonotes WHERE poiID<>0 OR pictureID<>0");
                    // After the deletion, clear the routeOrder
                    AppMain.routeOrder.clear();
                    // The delete above removes only geonotes with a non-zero poiID or pictureID;
                    // the route order is then emptied in full, the map filter reset to ALL and the
                    // list rebuilt before the dialog closes.
                    AppMain.filterMap = MapFilter.ALL;
                    loadGroups();
                    dialog.dismiss();
                }
            });
            break;
        }
        case 32: { // delete selected geonotes
            dialog = new Dialog(GeonoteGroups.this, android.R.style.Theme_Translucent_NoTitleBar);

            dialog.setContentView(R.layout.dialogex_dialog_yesno_textview);

            ((LinearLayout) dialog.findViewById(R.id.llBorder)).setBackgroundDrawable(AppMain
                    .getLocaleManager().getDrawable("editroute_border"));
            ((TextView) dialog.findViewById(R.id.txtTitle)).setText(AppMain.getLocaleManager().getString(
                    "warning"));
            ((TextView) dialog.findViewById(R.id.txtMessage)).setText(AppMain.getLocaleManager().getString(
                    "geonotegroup_delete_selected_geonote_message"));

            Button btnNo = (Button) dialog.findViewById(R.id.btnNo);
            btnNo.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_cancel"));
            btnNo.setText(AppMain.getLocaleManager().getString(
                    "geonotegroup_delete_selected_geonote_message_no"));
            btnNo.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // "No"
                    dialog.dismiss();
                }
            });

            Button btnYes = (Button) dialog.findViewById(R.id.btnYes);
            btnYes.setBackgroundDrawable(AppMain.getLocaleManager().getDrawable("button_ok"));
            btnYes.setText(AppMain.getLocaleManager().getString("geonotegroup_delete_selected_geonote_message_yes"));
            btnYes.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // "Yes"
                    View row;
                    CheckBox selected;
                    String deleteGeonotesByPicture = "";
                    String deleteGeonotesByPOI = "";

                    // Walks every table child. Dividers and the message row have no checkbox and
                    // the fixed row's box has a null tag, so only checked group rows are
                    // collected, split by tag type into picture and POI ID lists joined with ", ".
                    for (int i = 0; i < groupTable.getChildCount(); i++) {
                        // Cycle through all the children
                        row = groupTable.getChildAt(i);

                        selected = (CheckBox) row.findViewById(R.id.group_checkbox);
                        if (selected != null && selected.getTag() != null && selected.isChecked()) {
                            // Do whatever we need to do to this checked box
                            if (((String) selected.getTag()).split(":")[1].equals("0"))
                                // pictures
                                deleteGeonotesByPicture += Integer
                                        .parseInt(((String) selected.getTag()).split(":")[0])
                                        + ", ";
                            else
                                // POI
                                deleteGeonotesByPOI += Integer
                                        .parseInt(((String) selected.getTag()).split(":")[0])
                                        + ", ";
                        }
                    }
                    // Check to see if the string length is greater than zero
                    if (deleteGeonotesByPicture.length() > 0) {
                        // First trim the last ", "
                        deleteGeonotesByPicture = deleteGeonotesByPicture.substring(0,
                                deleteGeonotesByPicture.length() - 2);
                        // Example: pictures 3 and 8 checked give "3, 8, ", trimmed by two
                        // characters to "3, 8", so the statement reads IN (3, 8). Each ID goes
                        // through Integer.parseInt first, so the list holds only integers.
                        RoutesService.database.execute("delete from Geonotes WHERE pictureID IN ("
                                + deleteGeonotesByPicture + ")");
                    }
                    // Check to see if the string length is greater than zero
                    if (deleteGeonotesByPOI.length() > 0) {
                        // First trim the last ", "
                        deleteGeonotesByPOI = deleteGeonotesByPOI.substring(0,
                                deleteGeonotesByPOI.length() - 2);
                        // The same trimming and statement for POI IDs; a kind with no checked
                        // groups runs no statement.
                        RoutesService.database.execute("delete from Geonotes WHERE poiID IN ("
                                + deleteGeonotesByPOI + ")");
                    }

                    // The list is rebuilt after the deletes, while the route order is left as it
                    // was.
                    loadGroups();
                    dialog.dismiss();
                }
            });
            break;
        }
        default: {
            // Unknown dialog IDs fall through to null.
            dialog = null;
            break;
        }
        }
        return dialog;
    }

    /**
     * Replaces the route with every geonote tied to a picture or POI, in query order, sets the
     * filter to ALL, closes this screen and starts Main with CLEAR_TOP, which clears any
     * activities above an existing Main in the task. With no such geonotes the route is kept and
     * this screen stays open.
     */
    private void showAllOnMap() {
        Cursor geonoteIDs;
        // Get all geonotes attached to a picture or POI
        geonoteIDs = RoutesService.database
                .query("select * from Geonotes WHERE poiID<>0 OR pictureID<>0");
        // Check to see if this cursor has any records
        if (geonoteIDs != null && geonoteIDs.getCount() != 0) {
            // Replace the routeOrder with these geonotes
            AppMain.routeOrder.clear();
            AppMain.filterMap = MapFilter.ALL;
            // Move our selector to the beginning of the result set
            geonoteIDs.moveToFirst();
            do {
                AppMain.routeOrder.add(geonoteIDs.getInt(geonoteIDs.getColumnIndex("ID")));
                // Make sure that the visible filter is set to all
                AppMain.filterMap = MapFilter.ALL;
            } while (geonoteIDs.moveToNext());

            this.finish();
            Intent mapIntent = new Intent(this, Main.class);
            mapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mapIntent);
        }
        geonoteIDs.close();
    }

    /**
     * Appends the geonotes of all checked groups, picture groups first and then POIs, skipping IDs
     * already in the route; unlike showAllOnMap the existing route is kept.
     */
    private void showSelectedOnMap() {
        TableRow row;
        CheckBox selected;
        String pictureIDList = "";
        String poiIDList = "";

        // Now we loop through the list of the selected checkboxes and get
        // all the
        // Geonotes with the corresponding Picture and POI ID's
        for (int i = 0; i < groupTable.getChildCount(); i++) {
            // Every child added in this class is a TableRow, which this cast relies on.
            row = (TableRow) groupTable.getChildAt(i);
            if (row == null) {
                continue;
            }
            selected = (CheckBox) row.findViewById(R.id.group_checkbox);
            if (selected == null) {
                continue;
            }
            if (selected.isChecked()) {
                // Example: tag "5:0" lands in the picture list as 5, "5:1" in the POI list.
                String[] checkTag = ((String) selected.getTag()).split(":");
                // Each checkbox tag is Id:Type
                // Type == 0 is for Pictures, Type == 1 is for POI
                if (checkTag[1].equals("0"))
                    // pictures
                    pictureIDList += Integer.toString(Integer.parseInt(checkTag[0])) + ",";
                else
                    // POI
                    poiIDList += Integer.toString(Integer.parseInt(checkTag[0])) + ",";
            }
        }

        // First the PictureID's
        if (pictureIDList.length() > 0) {
            // IDs are joined with "," here and trimmed by one character: "5,7," becomes "5,7".
            pictureIDList = pictureIDList.substring(0, pictureIDList.length() - 1);
            Cursor pictureGeonotes = RoutesService.database
                    .query("SELECT ID FROM Geonotes WHERE pictureID IN (" + pictureIDList + ")");
            if (pictureGeonotes != null) {
                if (pictureGeonotes.getCount() > 0) {
                    pictureGeonotes.moveToFirst();
                    do {
                        if (!AppMain.routeOrder.contains(pictureGeonotes.getInt(pictureGeonotes
                                .getColumnIndex("ID")))) {
                            AppMain.routeOrder.add(pictureGeonotes.getInt(pictureGeonotes
                                    .getColumnIndex("ID")));
                        }
                    } while (pictureGeonotes.moveToNext());
                    // The filter is reset only when the query returned geonotes.
                    AppMain.filterMap = MapFilter.ALL;
                }
                pictureGeonotes.close();
            }
        }

        // Then the POI ID's
        if (poiIDList.length() > 0) {
            poiIDList = poiIDList.substring(0, poiIDList.length() - 1);
            Cursor poiGeonotes = RoutesService.database
                    .query("SELECT ID FROM Geonotes WHERE poiID IN (" + poiIDList + ")");
            if (poiGeonotes != null) {
                if (poiGeonotes.getCount() > 0) {
                    poiGeonotes.moveToFirst();
                    do {
                        if (!AppMain.routeOrder.contains(poiGeonotes.getInt(poiGeonotes
                                .getColumnIndex("ID")))) {
                            AppMain.routeOrder.add(poiGeonotes.getInt(poiGeonotes
                                    .getColumnIndex("ID")));
                        }
                    } while (poiGeonotes.moveToNext());
                    AppMain.filterMap = MapFilter.ALL;
                }
                poiGeonotes.close();
            }
        }

        // Closes this screen and opens the map in every case, even when nothing was checked or
        // found.
        this.finish();
        Intent mapIntent = new Intent(this, Main.class);
        mapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mapIntent);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back first hides any visible navigation or dashboard panel and consumes the key; only
        // when none is shown does the default back handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK && toolbarLayout != null
                && toolbarLayout.isAnyPanelVisible()) {
            toolbarLayout.hideNavigationAndDashboard();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key opens the app's own menu with the toolbar layout and is consumed, so the
        // default menu handling never sees it.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            AppMain.openAppMenu(this, toolbarLayout);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
