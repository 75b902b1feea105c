/*
 * Checks the PictureGallery screen opened three ways: from one picture's image in the full list,
 * from the list's first row for all pictures, and straight from an intent with a type and id as a
 * POI's or route's screen sends it. The second test opens the picker grid from a POI's list, taps
 * a tile and hands the grid's result back, expecting a link row in the database. Each test starts
 * a fresh app, reports free storage and opens a new RouteDatabase as RoutesService.database, which
 * the shared helpers in PicturesTest use.
 */
package de.talrovik.android.inviu.routes.activities;

import static de.talrovik.android.inviu.routes.activities.PicturesTest.count;
import static de.talrovik.android.inviu.routes.activities.PicturesTest.picture;
import static de.talrovik.android.inviu.routes.activities.PicturesTest.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import de.talrovik.android.inviu.routes.AppMain;
import de.talrovik.android.inviu.routes.R;
import de.talrovik.android.inviu.routes.RouteDatabase;
import de.talrovik.android.inviu.routes.TestSupport;
import de.talrovik.android.inviu.routes.services.RoutesService;

/** The full-screen gallery and the grid that picks a picture. */
@RunWith(RobolectricTestRunner.class)
public class PictureGalleryTest {

    @Before
    public void freshStart() {
        TestSupport.freshApp();
        // Reports 100,000 blocks as total, free and available for the data directory, so screens
        // that check storage before working see room.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100_000, 100_000, 100_000);   // free storage
        // The helpers insert through this static database, so it must exist before any picture is
        // made.
        RoutesService.database = new RouteDatabase();
    }

    @After
    public void closeDatabase() {
        TestSupport.closeDatabase();
    }

    @Test
    public void showsOnePictureAPoisAndAllAndSwipesThroughThem() throws Exception {
        int harbour = picture("Harbour", 52.5, 13.4);
        int market = picture("Market", 48.1, 11.5);
        // Park is linked to nothing, so the full gallery holds three pictures while the POI's
        // holds two.
        picture("Park", 48.2, 11.6);
        int poi = RoutesService.database.insertPoi("Cafe", 52.0, 13.0, "", 0).intValue();
        RoutesService.database.insertPictureToPoi(harbour, poi, 0);
        RoutesService.database.insertPictureToPoi(market, poi, 0);
        Pictures pictures = PicturesTest.openPictures("", 0);
        TableLayout list = pictures.findViewById(R.id.listOfPictures);

        row(list, harbour).findViewById(R.id.pictures_image).performClick();
        // A single picture's gallery takes its title from the picture's name and hides the page
        // number.
        PictureGallery one = gallery(shadowOf(pictures).getNextStartedActivity());
        assertEquals("Harbour", one.getTitle().toString());
        assertEquals(View.GONE, one.findViewById(R.id.pagenumber).getVisibility());
        // The image loads after setup, so the test waits for the selected view to get a drawable.
        TestSupport.idleUntil("the picture", () -> ((ImageView) one.gallery.getSelectedView()).getDrawable() != null);

        list.getChildAt(0).findViewById(R.id.pictures_image).performClick();   // the first row: all pictures
        PictureGallery all = gallery(shadowOf(pictures).getNextStartedActivity());
        // The page number is the selected position plus one over the count: position 0 of 3 shows
        // 1/3, position 1 shows 2/3.
        assertEquals("1/3", ((TextView) all.findViewById(R.id.pagenumber)).getText().toString());
        all.gallery.setSelection(1);   // where a swipe to the left stops (the looper would run its scrolling forever)
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2/3", ((TextView) all.findViewById(R.id.pagenumber)).getText().toString());
        // Past the first page the previous button shows.
        assertEquals(View.VISIBLE, all.previousButton.getVisibility());

        PictureGallery ofPoi = gallery(new Intent().putExtra("type", "POI").putExtra("id", poi));   // as a POI group's image opens it
        assertEquals(2, ofPoi.gallery.getCount());
        // Route 99 has no pictures, so the screen shows its no-pictures text instead of a gallery.
        PictureGallery none = gallery(new Intent().putExtra("type", "ROUTE").putExtra("id", 99));
        assertEquals(AppMain.getLocaleManager().getString("route_no_existing_pictures"),
                ((TextView) none.findViewById(R.id.noexistingpictures)).getText().toString());
    }

    @Test
    public void theGridPicksAnExistingPictureForAPoisList() throws Exception {
        int harbour = picture("Harbour", 52.5, 13.4);
        picture("Market", 48.1, 11.5);
        int poi = RoutesService.database.insertPoi("Cafe", 52.0, 13.0, "", 0).intValue();
        Pictures ofPoi = PicturesTest.openPictures("POI", poi);

        PicturesTest.menuItem(ofPoi, "pictures_use_existing_picture").performClick();
        // The menu item starts the grid for a result; a copy of that intent builds the grid below.
        Intent asked = shadowOf(ofPoi).getNextStartedActivityForResult().intent;
        PicturesGrid grid = Robolectric.buildActivity(PicturesGrid.class, new Intent(asked)).setup().get();
        GridView tiles = grid.findViewById(R.id.gridview);
        assertEquals(2, tiles.getCount());
        tiles.performItemClick(tiles.getAdapter().getView(0, null, tiles), 0, 0);   // sorted by name: Harbour
        // A tap on a tile ends the grid with result code 1234, which the pictures screen then
        // receives.
        assertEquals(1234, shadowOf(grid).getResultCode());
        shadowOf(ofPoi).receiveResult(asked, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
        // Handing the result back links exactly that picture to the POI.
        assertEquals(1, count("SELECT * FROM PictureToPoi WHERE IDPoi=" + poi + " AND IDPicture=" + harbour));
    }

    private static PictureGallery gallery(Intent intent) {
        // Runs create, start and resume on the gallery for the given intent and returns the
        // instance.
        return Robolectric.buildActivity(PictureGallery.class, intent).setup().get();
    }
}
