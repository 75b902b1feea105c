/*
 * Draws an overlay on an osmdroid MapView showing routes, track and POI markers, friend positions,
 * search-result circles and the device position, and turns taps, long presses and drags on it into
 * app actions. Every drawn item comes from static lists on AppMain and MapHelper. draw reads them
 * each frame in a fixed order, so later layers paint over earlier ones, and the hit-test helpers
 * read the same parallel lists by index to map a touch back to an id. A nested Handler defers a
 * route rebuild in MapHelper whenever the visible box changes. Paints and the drag-edit state are
 * static and so shared by every instance; startEditing, onScroll, onTouchEvent and reset form the
 * cycle that moves a point and writes it to the database.
 */
package de.talrovik.android.inviu.routes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import de.talrovik.android.inviu.routes.activities.Main;
import de.talrovik.android.inviu.routes.activities.MapHelper;
import de.talrovik.android.inviu.routes.services.RoutesService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Random;
import java.util.TimeZone;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * As an osmdroid Overlay, the MapView calls draw for each frame and passes gestures to onDown,
 * onScroll, onSingleTapConfirmed, onLongPress and onFling here; returning true from a gesture
 * callback keeps the map from handling that gesture itself.
 */
public class RoutesOverlay extends Overlay {

    Context context;
    /**
     * Static, so it is shared by all instances; when it is non-null, draw places the address
     * marker with its bottom center on this point as the last layer, so it sits above everything
     * else.
     */
    static GeoPoint pendingPoint;
    /**
     * Coalesces route rebuilds: draw hands it the current screen rect, paints and icons, then
     * posts one message that later calls MapHelper.drawRouteOverlay.
     */
    public RedrawHandler cache = new RedrawHandler();

    /**
     * Paints are static and configured once in the static block; the constructor then sets their
     * sizes from the screen density, so every instance uses the sizes set by the most recently
     * constructed one.
     */
    static Paint textStrokePaint = new Paint();
    static Paint textPaint = new Paint();
    static Paint accuracyFillPaint = new Paint();
    static Paint accuracyStrokePaint = new Paint();
    static Paint routeLinePaint = new Paint();
    static Paint blueFillPaint = new Paint();
    static Paint blueStrokePaint = new Paint();
    static Paint routeStrokePaint = new Paint();
    static Paint markerPaint = new Paint();
    static Paint routeShadowPaint = new Paint();
    static Paint markerShadowPaint = new Paint();
    static Paint cyanPaint = new Paint();

    private static Paint circleStrokePaint = new Paint();
    private static Paint circleFillPaint = new Paint();
    private static Paint blueCircleStrokePaint = new Paint();
    private static Paint blueCircleFillPaint = new Paint();
    /**
     * Visible box at the last scheduled rebuild; it is null before the first draw, which forces
     * that first rebuild.
     */
    private BoundingBox lastBox;

    /**
     * Display density scale from the context; all pixel sizes are multiplied by it, e.g. 16 *
     * density gives 32 px text at density 2.
     */
    float density;

    /**
     * Palette of 50 fixed colors, indexed by search-result position to color each result's circle.
     */
    static ArrayList<Integer> colors = new ArrayList<Integer>();

    /**
     * Formats route item times as day.month.year hour:minute:second, with an unpadded hour before
     * ten.
     */
    static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy H:mm:ss");

    /**
     * Icons loaded in the constructor; any of them stays null if loading fails there.
     */
    Bitmap ignitionOnIcon, ignitionOffIcon, currentAngleArrow;
    Bitmap mapMarker, addressMarker;
    Bitmap mapIgnitionOn, mapIgnitionOff;
    Bitmap angleArrow;
    Bitmap geoNoteMarker;
    /**
     * Event of the last long press, kept so checkAction, which takes no arguments, can hit-test
     * the same event.
     */
    MotionEvent lastEvent;

    TextView licenseView;

    // notice if longpress is done by touch up or touch down
    public static boolean showLabels = true;
    /**
     * False from ACTION_DOWN until the next ACTION_UP, as set in onTouchEvent.
     */
    public static boolean touchReleased = true;

    /**
     * Drag-edit state: startEditing sets these, onScroll moves the point at selectedPointIndex in
     * AppMain.searchResultPoints, and onTouchEvent saves it under selectedRouteIndex on release
     * before reset clears them.
     */
    private static boolean editing = false;
    private static int selectedRouteIndex = 0;
    private static int selectedPointIndex = 0;

    static {
        // Labels are drawn twice, first with this black stroke outline, then with the white
        // textPaint fill over it, which gives white text with a dark edge.
        textStrokePaint.setARGB(255, 0, 0, 0);
        textStrokePaint.setTextAlign(Paint.Align.CENTER);
        textStrokePaint.setTypeface(Typeface.DEFAULT_BOLD);
        textStrokePaint.setStyle(Paint.Style.STROKE);
        textStrokePaint.setAntiAlias(true);

        textPaint.setARGB(255, 255, 255, 255);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setAntiAlias(true);

        accuracyFillPaint.setAntiAlias(true);
        // setColor also takes alpha from the color's top byte, so setAlpha must come after it;
        // this fill ends at alpha 30 of 255 and the stroke below at 200.
        accuracyFillPaint.setColor(0xffffff00);
        accuracyFillPaint.setAlpha(30);

        accuracyStrokePaint.setAntiAlias(true);
        accuracyStrokePaint.setColor(0xffffff00);
        accuracyStrokePaint.setStyle(Paint.Style.STROKE);
        accuracyStrokePaint.setAlpha(200);

        routeLinePaint.setAntiAlias(true);
        routeLinePaint.setColor(0xffff0000);
        routeLinePaint.setAlpha(120);

        blueFillPaint.setAntiAlias(true);
        blueFillPaint.setColor(0xff0000ff);
        blueFillPaint.setAlpha(120);

        blueStrokePaint.setAntiAlias(true);
        blueStrokePaint.setColor(0xff0000ff);
        blueStrokePaint.setAlpha(255);
        blueStrokePaint.setStyle(Paint.Style.STROKE);

        routeStrokePaint.setColor(0xff0000ff);
        routeStrokePaint.setStyle(Paint.Style.STROKE);
        // Rounds the corners where path segments meet, with a radius of 10 px.
        routeStrokePaint.setPathEffect(new CornerPathEffect(10));
        routeStrokePaint.setAntiAlias(true);

        markerPaint.setColor(0xff0000ff);
        markerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        markerPaint.setAntiAlias(true);

        // The copies keep the source paint's style, corner effect and antialiasing, and only the
        // color changes, to black at alpha 150. Because they are made in the static block, they
        // are taken before the constructor sets stroke widths and so keep the default width.
        routeShadowPaint = new Paint(routeStrokePaint);
        routeShadowPaint.setARGB(150, 0, 0, 0);

        markerShadowPaint = new Paint(markerPaint);
        markerShadowPaint.setARGB(150, 0, 0, 0);

        cyanPaint = new Paint(markerPaint);
        cyanPaint.setColor(Color.rgb(0, 196, 255));

        // Three generators with fixed seeds yield the same 50 colors on every run, so a result
        // keeps its color as long as it keeps its position. Each channel is drawn from 0 to 199,
        // so no channel reaches full brightness.
        final Random rngRed = new Random(50);
        final Random rngGreen = new Random(100);
        final Random rngBlue = new Random(200);
        for (int i = 0; i < 50; i++) {
            int actualRed = rngRed.nextInt(200);
            int actualGreen = rngGreen.nextInt(200);
            int actualBlue = rngBlue.nextInt(200);
            colors.add(Color.rgb(actualRed, actualGreen, actualBlue));
        }

        // circleFillPaint and circleStrokePaint get their color per result in draw; setColor there
        // replaces the alpha set here, which is why draw sets alpha again right after each
        // setColor.
        circleFillPaint.setAntiAlias(true);
        circleFillPaint.setAlpha(30);

        circleStrokePaint.setStyle(Paint.Style.STROKE);
        circleStrokePaint.setAntiAlias(true);
        circleStrokePaint.setAlpha(200);

        blueCircleFillPaint.setAntiAlias(true);
        blueCircleFillPaint.setColor(0xff0000ff);
        blueCircleFillPaint.setAlpha(30);

        blueCircleStrokePaint.setStyle(Paint.Style.STROKE);
        blueCircleStrokePaint.setColor(0xff0000ff);
        blueCircleStrokePaint.setAntiAlias(true);
        blueCircleStrokePaint.setAlpha(200);

        // Times are formatted in the device's default time zone.
        dateFormat.setTimeZone(TimeZone.getDefault());
    }

    /**
     * Needs the context for the display density and for the license view lookup; the sizes it sets
     * go on static paints and so change them for every instance.
     */
    public RoutesOverlay(Context context) {
        super(context);
        this.context = context;
        density = context.getResources().getDisplayMetrics().density;

        // Text is 16 density-independent pixels high, e.g. 32 px at density 2.
        textStrokePaint.setTextSize(16 * density);
        // density / 2 * 6 equals 3 * density, e.g. 6 px at density 2 and 9 px at density 3; the
        // other widths use the same half-density scheme.
        textStrokePaint.setStrokeWidth(density / 2 * 6);
        accuracyStrokePaint.setStrokeWidth(density / 2 * 2);
        routeLinePaint.setStrokeWidth(density / 2 * 5);
        blueFillPaint.setStrokeWidth(density / 2 * 5);
        blueStrokePaint.setStrokeWidth(density / 2 * 5);
        routeStrokePaint.setStrokeWidth(density / 2 * 3);
        markerPaint.setStrokeWidth(density / 2 * 3);
        blueCircleStrokePaint.setStrokeWidth(density / 2 * 2);
        circleStrokePaint.setStrokeWidth(density / 2 * 2);

        textPaint.setTextSize(16 * density);

        // Icons are looked up by name through the locale manager and cast to BitmapDrawable. The
        // first failure, such as a missing name or another drawable type, is logged, and every
        // icon after it in this list stays null, so the draw layers that use it end in their own
        // catch.
        try {
            ignitionOnIcon = ((BitmapDrawable) AppMain.getLocaleManager().getDrawable("icon_ignition_on")).getBitmap();
            ignitionOffIcon = ((BitmapDrawable) AppMain.getLocaleManager().getDrawable("icon_ignition_off")).getBitmap();
            currentAngleArrow = ((BitmapDrawable) AppMain.getLocaleManager().getDrawable("icon_current_angle_arrow")).getBitmap();
            mapMarker = ((BitmapDrawable) AppMain.getLocaleManager().getDrawable("icon_map_marker")).getBitmap();
            addressMarker = ((BitmapDrawable) AppMain.getLocaleManager().getDrawable("icon_address_marker")).getBitmap();
            mapIgnitionOn = ((BitmapDrawable) AppMain.getLocaleManager().getDrawable("icon_map_ignition_on")).getBitmap();
            mapIgnitionOff = ((BitmapDrawable) AppMain.getLocaleManager().getDrawable("icon_map_ignition_off")).getBitmap();
            angleArrow = ((BitmapDrawable) AppMain.getLocaleManager().getDrawable("icon_angle_arrow")).getBitmap();
            geoNoteMarker = ((BitmapDrawable) AppMain.getLocaleManager().getDrawable("geonotesmap")).getBitmap();
        } catch (Exception e) {

            AppMain.logException(e);
        }

        // The license text view is looked up only when the overlay lives in a MapHelper activity;
        // otherwise licenseView stays null.
        if (context instanceof MapHelper) {
            licenseView = (TextView) ((MapHelper) context).findViewById(R.id.tvOSMLicense);
        }

    }

    /**
     * Converts meters to screen pixels at a latitude: metersToEquatorPixels gives the size at the
     * equator, and dividing by cos(latitude) corrects for Mercator stretching. Example: 100 m that
     * is 50 px at the equator becomes 100 px at latitude 60, where cos is 0.5. The result is
     * truncated toward zero.
     */
    private static int metersToPixels(float meters, MapView mapView, double latitude) {
        double ground = mapView.getProjection().metersToEquatorPixels(meters);
        double factor = 1 / Math.cos(Math.toRadians(latitude));

        return (int) (ground * factor);
    }

    // draws stops, pictures, the route, markers, pins, history and the own position
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        try {
            // Alignment is set again each frame because these static paints are shared; with
            // centered alignment every label's x is its horizontal middle.
            textStrokePaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextAlign(Paint.Align.CENTER);
            Rect projection = mapView.getProjection().getScreenRect();

            BoundingBox box = mapView.getBoundingBox();
            // The cache is rebuilt only when flagged invalid or when the visible box's getLatNorth()
            // or getLonWest() differs from the last frame. The comparison is by value, so panning within the same
            // values does not trigger a rebuild.
            if (MapHelper.routeLoaded || (lastBox == null || lastBox.getLatNorth() != box.getLatNorth() || lastBox.getLonWest() != box.getLonWest())) {
                MapHelper.routeLoaded = false;

                // The rebuild is not done within this frame: update stores the inputs and
                // scheduleRedraw posts a message 1 ms later, so several calls before it runs lead
                // to one MapHelper.drawRouteOverlay call.
                cache.update(projection, density, blueFillPaint, textStrokePaint, textPaint, RoutesOverlay.showLabels,
                        ignitionOnIcon, ignitionOffIcon, currentAngleArrow, mapIgnitionOn, mapIgnitionOff);
                cache.scheduleRedraw(1);
                // Stored only when a rebuild is scheduled, so each frame compares against the box
                // of the last rebuild.
                lastBox = box;
            }

            canvas.save();
            mapView.getZoomLevel();

            // Each layer below has its own try, so an error in one layer, such as a short list or
            // a null icon, ends only that layer and the later layers still draw.
            try {
                // Search results: searchResultPoints, searchResultNames and searchResultDistances
                // are parallel lists by index; each result gets a marker, a label and a colored
                // circle whose radius is its distance in meters.
                if (AppMain.searchResultPoints != null) {
                    for (int i = 0; i < AppMain.searchResultPoints.size(); i++) {
                        Point p = new Point();
                        // searchResultIndex is one-based, and 0 matches no item; the matching
                        // result, e.g. i = 1 for index 2, is drawn as a blue circle around the
                        // device position instead of a marker, with that result's distance as the
                        // radius.
                        if ((AppMain.searchResultIndex - 1) == i) {
                            mapView.getProjection().toPixels(AppMain.lastGeoPoint, p);
                            canvas.drawCircle(p.x, p.y, metersToPixels(AppMain.searchResultDistances.get(AppMain.searchResultIndex - 1), mapView, AppMain.emptyLocation.getLatitude()), blueCircleFillPaint);
                            canvas.drawCircle(p.x, p.y, metersToPixels(AppMain.searchResultDistances.get(AppMain.searchResultIndex - 1), mapView, AppMain.emptyLocation.getLatitude()), blueCircleStrokePaint);

                        } else {
                            mapView.getProjection().toPixels(AppMain.searchResultPoints.get(i), p);

                            // Markers are drawn at two thirds of the bitmap size times density,
                            // e.g. a 30 px bitmap at density 2 becomes 40 px. This geonote marker
                            // is centered on its point, while the other marker layers stand above
                            // theirs.
                            double widthCalculate = geoNoteMarker.getWidth() / 1.5;
                            int width = (int) (widthCalculate * density);

                            double heightCalculate = geoNoteMarker.getHeight() / 1.5;
                            int height = (int) (heightCalculate * density);
                            int bw = geoNoteMarker.getWidth();
                            double bh = geoNoteMarker.getHeight();
                            Rect src = new Rect(0, 0, bw, (int) bh);
                            double x1 = (float) (p.x - width / 2);
                            double y1 = (float) (p.y - height / 2);
                            double x2 = (float) (p.x + width / 2);
                            double y2 = (float) (p.y + height / 2);
                            Rect dst = new Rect((int) x1, (int) y1, (int) x2, (int) y2);
                            canvas.drawBitmap(geoNoteMarker, src, dst, null);

                            // Label baseline is 10 * density above the top of a marker-height span
                            // measured up from the point; black outline first, then white text on
                            // top.
                            canvas.drawText(AppMain.searchResultNames.get(i), p.x, p.y - height - 10 * density, textStrokePaint);
                            canvas.drawText(AppMain.searchResultNames.get(i), p.x, p.y - height - 10 * density, textPaint);

                            // setColor restores the palette color's full opacity, so alpha is set
                            // again right after it; colors holds 50 entries, taken by result
                            // position.
                            circleFillPaint.setColor(colors.get(i));
                            circleFillPaint.setAlpha(30);
                            canvas.drawCircle(p.x, p.y, metersToPixels(AppMain.searchResultDistances.get(i), mapView, AppMain.searchResultPoints.get(i).getLatitudeE6() / 1E6), circleFillPaint);
                            circleStrokePaint.setColor(colors.get(i));
                            circleStrokePaint.setAlpha(200);
                            canvas.drawCircle(p.x, p.y, metersToPixels(AppMain.searchResultDistances.get(i), mapView, AppMain.searchResultPoints.get(i).getLatitudeE6() / 1E6), circleStrokePaint);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (AppMain.errorCodes != null) {
                    for (int i = 0; i < AppMain.errorCodes.size(); i++) {

                        // Track markers: errorCodes gives the count, and trackPoints and
                        // mapBitmaps are read at the same index. A point whose E6 coordinates are
                        // both 0 counts as having no position and is skipped.
                        if (AppMain.trackPoints.get(i).getLatitudeE6() == 0 && AppMain.trackPoints.get(i).getLongitudeE6() == 0) {
                            continue;
                        }

                        Point p = new Point();
                        mapView.getProjection().toPixels(AppMain.trackPoints.get(i), p);

                        // Markers whose anchor point is outside the screen rect are skipped;
                        // points on the edges count as inside.
                        if (p.x < projection.left || p.x > projection.right || p.y < projection.top
                                || p.y > projection.bottom) {
                            continue;
                        }

                        Bitmap bitmap = AppMain.mapBitmaps.get(i);

                        double widthCalculate = bitmap.getWidth() / 1.5;
                        int width = (int) (widthCalculate * density);

                        double heightCalculate = bitmap.getHeight() / 1.5;
                        int height = (int) (heightCalculate * density);
                        int bw = bitmap.getWidth();
                        int bh = bitmap.getHeight();
                        Rect src = new Rect(0, 0, bw, bh);
                        // The bitmap's bottom edge sits 1 * density above the point, leaving room
                        // for the wedge that points down to it.
                        double x1 = (float) (p.x - width / 2);
                        double y1 = (float) (p.y - height - 1 * density);
                        double x2 = (float) (p.x + width / 2);
                        double y2 = (float) (p.y - 1 * density);

                        Rect dst = new Rect((int) x1, (int) y1, (int) x2, (int) y2);
                        canvas.drawBitmap(bitmap, src, dst, null);

                        // Small wedge from 8 * density above the point down to the point, widened
                        // to the right by a seventh of the drawn width, e.g. 9 px for a 64 px wide
                        // marker by integer division.
                        Path marker = new Path();
                        marker.moveTo(p.x, p.y - 8 * density);
                        marker.lineTo(p.x + width / 7, p.y - 8 * density);
                        marker.lineTo(p.x, p.y);
                        marker.close();
                        // markerPaint is shared by several layers, so its color is set before
                        // every wedge.
                        markerPaint.setColor(Color.parseColor("#07053f"));
                        canvas.drawPath(marker, markerPaint);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // draw the route (lines for the route and markers for the gps data)
            try {
                // Pending route: geoPoints, floatValues, idList, routeNames and distances are
                // parallel lists. Each pass draws segment i to i+1; once i reaches the last point,
                // the else branch joins that point to the device position and breaks. With no
                // points nothing is joined; with one point, current is set here so that point gets
                // joined.
                if (AppMain.pendingConfirm != null && AppMain.pendingConfirm) {
                    Point current = null;

                    if (AppMain.geoPoints.size() == 1) {
                        current = new Point();
                        mapView.getProjection().toPixels(AppMain.geoPoints.get(0), current);
                    }
                    Point previous = null;
                    for (int i = 0; ; i++) {
                        if (i < AppMain.geoPoints.size() - 1) {
                            previous = new Point();
                            current = new Point();
                            mapView.getProjection().toPixels(AppMain.geoPoints.get(i), previous);
                            mapView.getProjection().toPixels(AppMain.geoPoints.get(i + 1), current);
                            // Bounding rect of the segment's two ends; the segment is drawn only
                            // if this rect overlaps the screen rect, which skips off-screen
                            // segments cheaply.
                            int startX = previous.x < current.x ? previous.x : current.x;
                            int startY = previous.y < current.y ? previous.y : current.y;
                            int endX = previous.x > current.x ? previous.x : current.x;
                            int endY = previous.y > current.y ? previous.y : current.y;

                            if (Rect.intersects(projection, new Rect(startX, startY, endX, endY))) {
                                // Each segment is colored by the speed value stored for its start
                                // point.
                                routeLinePaint.setColor(AppMain.getSpeedColor(AppMain.floatValues.get(i)));

                                canvas.drawLine(previous.x, previous.y, current.x, current.y, routeLinePaint);

                                // idList values 3 and 4 pick the ignition-on and ignition-off icon
                                // at the start point; other start points get a direction arrow on
                                // every tenth segment (i = 0, 10, 20, and so on).
                                if (AppMain.idList.get(i) == 3 || AppMain.idList.get(i) == 4) {
                                    if (RoutesOverlay.showLabels) {
                                        // The label sits above the point by the icon's height plus
                                        // 2.5 * density.
                                        canvas.drawText(AppMain.routeNames.get(i), previous.x,
                                                previous.y - (AppMain.idList.get(i) == 3 ? ignitionOnIcon
                                                        : ignitionOffIcon).getHeight() - density / 2 * 5,
                                                textStrokePaint);
                                        canvas.drawText(AppMain.routeNames.get(i), previous.x,
                                                previous.y - (AppMain.idList.get(i) == 3 ? ignitionOnIcon
                                                        : ignitionOffIcon).getHeight() - density / 2 * 5,
                                                textPaint);
                                    }

                                    if (AppMain.idList.get(i) == 3) {
                                        // The icon is shifted right and down by 5 * density from
                                        // centered-above-the-point, e.g. 10 px each way at density
                                        // 2.
                                        canvas.drawBitmap(ignitionOnIcon,
                                                previous.x - ignitionOnIcon.getWidth() / 2 + density / 2 * 10,
                                                previous.y - ignitionOnIcon.getHeight() + density / 2 * 10, null);
                                    } else {

                                        canvas.drawBitmap(ignitionOffIcon,
                                                previous.x - ignitionOffIcon.getWidth() / 2 + density / 2 * 10,
                                                previous.y - ignitionOffIcon.getHeight() + density / 2 * 10, null);
                                    }
                                } else if (i % 10 == 0) {
                                    Matrix matrix = new Matrix();

                                    // Rotates the arrow clockwise by the value stored at this
                                    // index in AppMain.distances, taken as degrees.
                                    matrix.postRotate(AppMain.distances.get(i));

                                    // createBitmap with a rotation matrix allocates a new, larger
                                    // bitmap each time, and its own size is used for centering.
                                    // The extra (density - 2) * 10 shift is 0 at density 2, 10 px
                                    // up and left at density 3, and 5 px down and right at density
                                    // 1.5.
                                    Bitmap temp = Bitmap.createBitmap(currentAngleArrow, 0, 0,
                                            currentAngleArrow.getWidth(), currentAngleArrow.getHeight(), matrix, true);

                                    canvas.drawBitmap(temp, previous.x - temp.getWidth() / 2
                                            - (density - 2) * 10, previous.y - temp.getHeight() / 2
                                            - (density - 2) * 10, null);
                                }

                                // The last point gets its ignition icon only here, since
                                // start-point icons are drawn for indices up to size - 2.
                                if (AppMain.idList.get(i + 1) == 3 && i + 1 == AppMain.geoPoints.size() - 1) {
                                    if (RoutesOverlay.showLabels) {
                                        canvas.drawText(AppMain.routeNames.get(i + 1), current.x, current.y
                                                - ignitionOnIcon.getHeight() - density / 2 * 5, textStrokePaint);
                                        canvas.drawText(AppMain.routeNames.get(i + 1), current.x, current.y
                                                - ignitionOnIcon.getHeight() - density / 2 * 5, textPaint);
                                    }

                                    canvas.drawBitmap(ignitionOnIcon,
                                            current.x - ignitionOnIcon.getWidth() / 2 + density / 2 * 10, current.y
                                                    - ignitionOnIcon.getHeight() + density / 2 * 10, null);
                                } else if (AppMain.idList.get(i + 1) == 4 && i + 1 == AppMain.geoPoints.size() - 1) {
                                    if (RoutesOverlay.showLabels) {
                                        canvas.drawText(AppMain.routeNames.get(i + 1), current.x, current.y
                                                - ignitionOffIcon.getHeight() - density / 2 * 5, textStrokePaint);
                                        canvas.drawText(AppMain.routeNames.get(i + 1), current.x, current.y
                                                - ignitionOffIcon.getHeight() - density / 2 * 5, textPaint);
                                    }

                                    canvas.drawBitmap(ignitionOffIcon,
                                            current.x - ignitionOffIcon.getWidth() / 2 + density / 2 * 10, current.y
                                                    - ignitionOffIcon.getHeight() + density / 2 * 10, null);
                                }
                            }
                        } else {

                            // The live location's speed is in meters per second; * 3600 / 1000
                            // turns it into km/h, e.g. 10 m/s gives 36 km/h. For any list_unit
                            // other than Metric, the factor 0.621371 turns that into about 22.4
                            // mph.
                            if (AppMain.preferences.getString("list_unit", "Metric").equals("Metric")) {
                                routeLinePaint.setColor(AppMain.getSpeedColor(Float.valueOf(AppMain.emptyLocation.getSpeed()
                                        * 60
                                        * 60
                                        / 1000)));
                            } else {

                                routeLinePaint.setColor(AppMain.getSpeedColor(Float.valueOf((float) (AppMain.emptyLocation.getSpeed()
                                        * 60
                                        * 60
                                        / 1000 * 0.621371192237334))));
                            }
                            // connect the last route point with the current position
                            if (current != null) {
                                if (previous == null) {
                                    previous = new Point();
                                }

                                mapView.getProjection().toPixels(AppMain.lastGeoPoint, previous);
                                canvas.drawLine(current.x, current.y, previous.x, previous.y,
                                        routeLinePaint);
                            }
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Stretches the whole bitmap into MapHelper.overlayBounds, a rectangle in screen
                // pixels.
                if (MapHelper.overlayBitmap != null) {
                    int bw = MapHelper.overlayBitmap.getWidth();
                    int bh = MapHelper.overlayBitmap.getHeight();
                    Rect src = new Rect(0, 0, bw, bh);
                    canvas.drawBitmap(MapHelper.overlayBitmap, src, MapHelper.overlayBounds, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // POIs: bitmaps gives the count, and locations and poiNames are read at the same
                // index; they are drawn like the track markers but with a grey wedge and a name
                // label.
                if (AppMain.locations != null) {
                    for (int i = 0; i < AppMain.bitmaps.size(); i++) {

                        Point p = new Point();
                        mapView.getProjection().toPixels(AppMain.locations.get(i), p);

                        if (p.x < projection.left || p.x > projection.right || p.y < projection.top
                                || p.y > projection.bottom) {
                            continue;
                        }

                        Bitmap bitmap = AppMain.bitmaps.get(i);

                        double widthCalculate = bitmap.getWidth() / 1.5;

                        double heightCalculate = bitmap.getHeight() / 1.5;
                        int width = (int) (widthCalculate * density);

                        int height = (int) (heightCalculate * density);
                        int bw = bitmap.getWidth();
                        int bh = bitmap.getHeight();
                        Rect src = new Rect(0, 0, bw, bh);

                        double x1 = (float) (p.x - width / 2);
                        double y1 = (float) (p.y - height - 1 * density);
                        double x2 = (float) (p.x + width / 2);
                        double y2 = (float) (p.y - 1 * density);
                        Rect dst = new Rect((int) x1, (int) y1, (int) x2, (int) y2);
                        canvas.drawBitmap(bitmap, src, dst, null);

                        Path marker = new Path();
                        marker.moveTo(p.x, p.y - 8 * density);
                        marker.lineTo(p.x + width / 7, p.y - 8 * density);
                        marker.lineTo(p.x, p.y);
                        marker.close();
                        markerPaint.setColor(Color.parseColor("#8f8f8f"));
                        canvas.drawPath(marker, markerPaint);

                        canvas.drawText(AppMain.poiNames.get(i), p.x, p.y - height - 10 * density, textStrokePaint);
                        canvas.drawText(AppMain.poiNames.get(i), p.x, p.y - height - 10 * density, textPaint);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Friend pictures: friendPictures gives the count and friendPoints the position at
                // each index; they are drawn like track markers with a grey wedge and no label.
                if (AppMain.friendPoints != null) {
                    for (int i = 0; i < AppMain.friendPictures.size(); i++) {

                        Point p = new Point();
                        mapView.getProjection().toPixels(AppMain.friendPoints.get(i), p);

                        if (p.x < projection.left) {
                            continue;
                        }
                        if (p.x > projection.right) {
                            continue;
                        }
                        if (p.y < projection.top) {
                            continue;
                        }
                        if (p.y > projection.bottom) {
                            continue;
                        }

                        Bitmap bitmap = AppMain.friendPictures.get(i);

                        double widthCalculate = bitmap.getWidth() / 1.5;
                        int width = (int) (widthCalculate * density);

                        double heightCalculate = bitmap.getHeight() / 1.5;
                        int height = (int) (heightCalculate * density);
                        int bw = bitmap.getWidth();
                        int bh = bitmap.getHeight();
                        Rect src = new Rect(0, 0, bw, bh);
                        double x1 = (float) (p.x - width / 2);
                        double y1 = (float) (p.y - height - 1 * density);
                        double x2 = (float) (p.x + width / 2);
                        double y2 = (float) (p.y - 1 * density);
                        Rect dst = new Rect((int) x1, (int) y1, (int) x2, (int) y2);
                        canvas.drawBitmap(bitmap, src, dst, null);

                        Path marker = new Path();
                        marker.moveTo(p.x, p.y - 8 * density);
                        marker.lineTo(p.x + width / 7, p.y - 8 * density);
                        marker.lineTo(p.x, p.y);
                        marker.close();
                        markerPaint.setColor(Color.parseColor("#8f8f8f"));
                        canvas.drawPath(marker, markerPaint);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Friend positions by id: ids come from the friendImageResIds keys, and position,
                // bitmap, count and name are looked up by the same id. Ids with no position, a 0,0
                // position or no bitmap are skipped; unlike the other layers, off-screen entries
                // are still drawn.
                if (AppMain.friendImageResIds != null) {
                    for (int intval : AppMain.friendImageResIds.keySet()) {
                        if (AppMain.friendPositions != null) {
                            if (AppMain.friendPositions.get(intval) != null) {
                                if (AppMain.friendPositions.get(intval).getLatitudeE6() != 0 || AppMain.friendPositions.get(intval).getLongitudeE6() != 0) {
                                    Point p = new Point();
                                    mapView.getProjection().toPixels(AppMain.friendPositions.get(intval), p);
                                    Bitmap bitmap = AppMain.bitmapById.get(intval);
                                    if (bitmap == null) {
                                        continue;
                                    }

                                    double widthCalculate = bitmap.getWidth() / 1.5;
                                    int width = (int) (widthCalculate * density);

                                    double heightCalculate = bitmap.getHeight() / 1.5;
                                    int height = (int) (heightCalculate * density);
                                    int bw = bitmap.getWidth();
                                    int bh = bitmap.getHeight();
                                    Rect src = new Rect(0, 0, bw, bh);
                                    double x1 = (float) (p.x - width / 2);
                                    double y1 = (float) (p.y - height - 1 * density);
                                    double x2 = (float) (p.x + width / 2);
                                    double y2 = (float) (p.y - 1 * density);
                                    Rect dst = new Rect((int) x1, (int) y1, (int) x2, (int) y2);
                                    canvas.drawBitmap(bitmap, src, dst, null);

                                    Path marker = new Path();
                                    marker.moveTo(p.x, p.y - 8 * density);
                                    marker.lineTo(p.x + width / 7, p.y - 8 * density);
                                    marker.lineTo(p.x, p.y);
                                    marker.close();

                                    // The wedge color depends on the count stored for the id: one
                                    // color for 0 or 1, another for larger counts, and plain red
                                    // when no count is stored.
                                    Integer picColor = AppMain.countById.get(intval);

                                    if (picColor != null) {
                                        if (AppMain.countById.get(intval) == 0 || AppMain.countById.get(intval) == 1) {
                                            cyanPaint.setColor(Color.parseColor("#ed2126"));
                                        } else {
                                            cyanPaint.setColor(Color.parseColor("#46b4e7"));
                                        }
                                    } else {
                                        cyanPaint.setColor(Color.RED);
                                    }

                                    canvas.drawPath(marker, cyanPaint);

                                    canvas.drawText(AppMain.friendNames.get(intval), p.x, p.y - height - 10 * density,
                                            textStrokePaint);
                                    canvas.drawText(AppMain.friendNames.get(intval), p.x, p.y - height - 10 * density,
                                            textPaint);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Recorded route items: each segment from i to i+1 is culled and colored like the
                // pending route, using item i's speed.
                if (AppMain.routeItems != null) {
                    if(AppMain.routeItems.size() == 1){
                        Point previous = new Point();
                        mapView.getProjection().toPixels(AppMain.routeItems.get(0).location, previous);
                    }

                    for (int i = 0; i < AppMain.routeItems.size() - 1; i++) {
                        Point previous = new Point();
                        Point current = new Point();
                        mapView.getProjection().toPixels(AppMain.routeItems.get(i).location, previous);
                        mapView.getProjection().toPixels(AppMain.routeItems.get(i + 1).location, current);
                        int startX = previous.x < current.x ? previous.x : current.x;
                        int startY = previous.y < current.y ? previous.y : current.y;
                        int endX = previous.x > current.x ? previous.x : current.x;
                        int endY = previous.y > current.y ? previous.y : current.y;

                        if (Rect.intersects(projection, new Rect(startX, startY, endX, endY))) {
                            routeLinePaint.setColor(AppMain.getSpeedColor(Float.valueOf(AppMain.routeItems.get(i).speed)));
                            canvas.drawLine(previous.x, previous.y, current.x, current.y, routeLinePaint);


                            // Start-point marker priority: the first segment always gets the start
                            // icon, and the last segment (i = size - 2) gets the end icon labeled
                            // with the final item's time. Only middle segments look at index 3 or
                            // 4 or the every-tenth arrow. With two items the single segment counts
                            // as first, so only the check further below can mark the last item.
                            if (i == 0) {
                                if (RoutesOverlay.showLabels) {
                                    // Labels in this layer sit a fixed 5 px above the icon, not a
                                    // density-scaled gap.
                                    canvas.drawText(dateFormat.format(AppMain.routeItems.get(i).time), previous.x,
                                            previous.y - mapIgnitionOn.getHeight() - 5,
                                            textStrokePaint);
                                    canvas.drawText(dateFormat.format(AppMain.routeItems.get(i).time), previous.x,
                                            previous.y - mapIgnitionOn.getHeight() - 5,
                                            textPaint);
                                }

                                canvas.drawBitmap(mapIgnitionOn,
                                        previous.x - mapIgnitionOn.getWidth() / 2,
                                        previous.y - mapIgnitionOn.getHeight(), null);
                            } else if (i >= AppMain.routeItems.size() - 2) {
                                if (RoutesOverlay.showLabels) {
                                    canvas.drawText(dateFormat.format(AppMain.routeItems.get(i + 1).time), previous.x,
                                            previous.y
                                                    - mapIgnitionOff.getHeight() - 5,
                                            textStrokePaint);
                                    canvas.drawText(dateFormat.format(AppMain.routeItems.get(i + 1).time), previous.x,
                                            previous.y
                                                    - mapIgnitionOff.getHeight() - 5,
                                            textPaint);
                                }

                                canvas.drawBitmap(mapIgnitionOff,
                                        previous.x - mapIgnitionOff.getWidth() / 2,
                                        previous.y - mapIgnitionOff.getHeight(), null);
                            } else if (AppMain.routeItems.get(i).index == 3) {
                                if (RoutesOverlay.showLabels) {
                                    canvas.drawText(dateFormat.format(AppMain.routeItems.get(i).time), previous.x,
                                            previous.y
                                                    - ignitionOnIcon.getHeight() - 5,
                                            textStrokePaint);
                                    canvas.drawText(dateFormat.format(AppMain.routeItems.get(i).time), previous.x,
                                            previous.y
                                                    - ignitionOnIcon.getHeight() - 5,
                                            textPaint);
                                }

                                canvas.drawBitmap(ignitionOnIcon,
                                        previous.x - ignitionOnIcon.getWidth() / 2
                                                + density * 5, previous.y
                                                - ignitionOnIcon.getHeight() + density * 5, null);
                            } else if (AppMain.routeItems.get(i).index == 4) {
                                if (RoutesOverlay.showLabels) {
                                    canvas.drawText(dateFormat.format(AppMain.routeItems.get(i).time), previous.x,
                                            previous.y
                                                    - ignitionOffIcon.getHeight() - 5,
                                            textStrokePaint);
                                    canvas.drawText(dateFormat.format(AppMain.routeItems.get(i).time), previous.x,
                                            previous.y
                                                    - ignitionOffIcon.getHeight() - 5,
                                            textPaint);
                                }

                                canvas.drawBitmap(ignitionOffIcon,
                                        previous.x - ignitionOffIcon.getWidth() / 2
                                                + density * 5, previous.y
                                                - ignitionOffIcon.getHeight() + density * 5, null);
                            } else if (i % 10 == 0) {
                                Matrix matrix = new Matrix();

                                // Item i's bearing rotates the arrow clockwise, in degrees.
                                matrix.postRotate(AppMain.routeItems.get(i).bearing);

                                Bitmap temp = Bitmap.createBitmap(currentAngleArrow, 0, 0,
                                        currentAngleArrow.getWidth(), currentAngleArrow.getHeight(), matrix, true);

                                canvas.drawBitmap(temp, previous.x - temp.getWidth() / 2
                                        - (density - 2) * 10, previous.y - temp.getHeight() / 2
                                        - (density - 2) * 10, null);
                            }

                            // Marks the very last item with the ignition icon for its index, 3 or
                            // 4, anchored at the segment's end point.
                            if (AppMain.routeItems.get(i + 1).index == 3
                                    && i + 1 == (AppMain.routeItems.size() - 1)) {
                                if (RoutesOverlay.showLabels) {
                                    canvas.drawText(dateFormat.format(AppMain.routeItems.get(i+1).time), current.x,
                                            current.y
                                                    - ignitionOnIcon.getHeight() - 5,
                                            textStrokePaint);
                                    canvas.drawText(dateFormat.format(AppMain.routeItems.get(i+1).time), current.x,
                                            current.y
                                                    - ignitionOnIcon.getHeight() - 5,
                                            textPaint);
                                }

                                canvas.drawBitmap(ignitionOnIcon,
                                        current.x - ignitionOnIcon.getWidth() / 2
                                                + density * 5, current.y
                                                - ignitionOnIcon.getHeight() + density * 5, null);
                            } else if (AppMain.routeItems.get(i + 1).index == 4
                                    && i + 1 == (AppMain.routeItems.size() - 1)) {
                                if (RoutesOverlay.showLabels) {
                                    canvas.drawText(dateFormat.format(AppMain.routeItems.get(i+1).time), current.x,
                                            current.y
                                                    - ignitionOffIcon.getHeight() - 5,
                                            textStrokePaint);
                                    canvas.drawText(dateFormat.format(AppMain.routeItems.get(i+1).time), current.x,
                                            current.y
                                                    - ignitionOffIcon.getHeight() - 5,
                                            textPaint);
                                }

                                canvas.drawBitmap(ignitionOffIcon,
                                        current.x - ignitionOffIcon.getWidth() / 2
                                                + density * 5, current.y
                                                - ignitionOffIcon.getHeight() + density * 5, null);
                            }

                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (AppMain.selectedPosition != null) {
                    Point p = new Point();
                    mapView.getProjection().toPixels(AppMain.selectedPosition, p);

                    // The address marker's bottom center is placed on the selected point, so the
                    // marker stands on it.
                    int x1 = (int) (p.x - addressMarker.getWidth() / 2);
                    int y1 = (int) (p.y - addressMarker.getHeight());

                    canvas.drawBitmap(addressMarker, x1, y1, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Device position: a translucent circle whose radius is the location's accuracy in
                // meters, then the map marker rotated to the location's bearing.
                if (AppMain.lastGeoPoint != null) {
                    Point p = new Point();
                    mapView.getProjection().toPixels(AppMain.lastGeoPoint, p);
                    canvas.drawCircle(p.x, p.y, metersToPixels(AppMain.emptyLocation.getAccuracy(), mapView,
                            AppMain.lastGeoPoint.getLatitudeE6() / 1E6), accuracyFillPaint);
                    canvas.drawCircle(p.x, p.y, metersToPixels(AppMain.emptyLocation.getAccuracy(), mapView,
                            AppMain.lastGeoPoint.getLatitudeE6() / 1E6), accuracyStrokePaint);

                    Matrix matrix = new Matrix();

                    matrix.postRotate(AppMain.emptyLocation.getBearing());

                    // A new rotated bitmap is created each frame; OutOfMemoryError is an Error,
                    // not an Exception, so it needs its own catch to keep a failed allocation from
                    // ending the whole draw.
                    Bitmap temp = Bitmap.createBitmap(mapMarker, 0, 0, mapMarker.getWidth(),
                            mapMarker.getHeight(), matrix, true);

                    // Centered with the rotated bitmap's size, then shifted by (density - 2) * 16
                    // truncated to int, e.g. 16 px up and left at density 3 and none at density 2.
                    canvas.drawBitmap(temp, p.x - temp.getWidth() / 2
                            - (int) ((density - 2) * 16), p.y - temp.getHeight() / 2
                            - (int) ((density - 2) * 16), null);
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (pendingPoint != null) {
                    Point p = new Point();
                    mapView.getProjection().toPixels(pendingPoint, p);

                    int x = (int) (p.x - addressMarker.getWidth() / 2);
                    int y = (int) (p.y - addressMarker.getHeight());

                    canvas.drawBitmap(addressMarker, x, y, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                canvas.restore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each touch starts the zoom controls' fade-in unless an animation is already attached. The
     * end of the fade-in starts the fade-out, and the end of the fade-out clears it, so a touch
     * during either phase does not restart the cycle.
     */
    @Override
    public boolean onDown(MotionEvent e, MapView mapView) {
        if (MapHelper.zoomHolder.getAnimation() == null) {
            MapHelper.zoomHolder.startAnimation(createFadeInAnimation(context));
        }
        return super.onDown(e, mapView);
    }

    // touch up stores an edited stop position, touch down clears the released flag
    @Override
    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        // On release while editing, the point's current position, as moved by onScroll, is written
        // to the database under selectedRouteIndex, and then edit mode ends; the point must still
        // be at selectedPointIndex in searchResultPoints.
        if (e.getAction() == MotionEvent.ACTION_UP) {
            if (isEditing()) {
                GeoPoint p = AppMain.searchResultPoints.get(selectedPointIndex);
                RoutesService.database.updateGeonoteLocation(selectedRouteIndex, Double.valueOf(p.getLatitude()),
                        Double.valueOf(p.getLongitude()));
                reset();
            }

            touchReleased = true;

            // Zoom buttons are updated on every release, whether or not a point was being edited.
            MapHelper.updateZoomButtons(mapView);

        } else if (e.getAction() == MotionEvent.ACTION_DOWN) {
            touchReleased = false;
        }

        // super is always called, so the map still sees the raw event.
        return super.onTouchEvent(e, mapView);
    }

    // scroll gesture; while editing, the selected stop follows the finger
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY,
            MapView mapView) {
        // ready is cleared on every scroll, whether or not editing.
        AppMain.ready = false;
        if (isEditing()) {
            // Uses the current event e2, so the point jumps to the spot under the finger instead
            // of moving by the scroll distance.
            GeoPoint p = (GeoPoint) mapView.getProjection().fromPixels((int) e2.getX(), (int) e2.getY());

            // An index past the end of the list is ignored and leaves the point where it was.
            if (selectedPointIndex < AppMain.searchResultPoints.size()) {
                AppMain.searchResultPoints.set(selectedPointIndex, p);
            }
            mapView.invalidate();

            // Returning true consumes the scroll, so the map does not pan while a point is being
            // dragged.
            return true;
        }

        return super.onScroll(e1, e2, distanceX, distanceY, mapView);
    }

    // single tap opens the details of the tapped marker
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
        try {
            
            // All four hit tests run on every tap against Main.mapView, not the mapView argument;
            // the first non-null result in this order wins: track marker, POI, friend position,
            // friend picture.
            Integer pictureUid = findRouteMarkerAt(e, Main.mapView);
            Integer routeMarkerUid = findIgnitionMarkerAt(e, Main.mapView);
            Integer userUid = findPinAt(e, Main.mapView);
            Integer mapMarkerUid = findMapMarkerAt(e, Main.mapView);

            if (pictureUid != null) {
                if (context instanceof Main) {
                    AppMain.mainActivity.showPictureInfo((int) pictureUid);
                } else {
                    // Details can only be shown from a Main context; for any other context a long
                    // toast is shown instead.
                    Toast.makeText(this.context, "Context is not of type Main.class!!!", Toast.LENGTH_LONG).show();
                }
            } else if (routeMarkerUid != null) {
                if (context instanceof Main) {
                    AppMain.mainActivity.showPoiInfo((int) routeMarkerUid);
                } else {
                    Toast.makeText(this.context, "Context is not of type Main.class!!!", Toast.LENGTH_LONG).show();
                }
            } else if (userUid != null) {
                if (context instanceof Main) {
                    AppMain.mainActivity.showFriendInfo((int) userUid);
                } else {
                    Toast.makeText(this.context, "Context is not of type Main.class!!!", Toast.LENGTH_LONG).show();
                }
            } else if (mapMarkerUid != null) {
                if (context instanceof Main) {
                    AppMain.mainActivity.showMessageInfo((int) mapMarkerUid);
                } else {
                    Toast.makeText(this.context, "Context is not of type Main.class!!!", Toast.LENGTH_LONG).show();
                }
            }

        } catch (Exception e1) {
            AppMain.logException(e1);
        }

        // super is called even after a hit, so the tap is not consumed here.
        return super.onSingleTapConfirmed(e, mapView);
    }

    // long press remembers the pressed coordinates and opens a popup
    @Override
    public boolean onLongPress(MotionEvent e, MapView mapView) {
        // Kept so checkAction can hit-test this same event.
        lastEvent = e;

        try {
            // Stores the pressed point's latitude and longitude in degrees (E6 value / 1e6) in
            // AppMain.latitudeBase and AppMain.cachedDouble before checkAction runs.
            AppMain.latitudeBase = mapView.getProjection()
                    .fromPixels((int) e.getX(), (int) e.getY()).getLatitudeE6() / 1E6;
            AppMain.cachedDouble = mapView.getProjection()
                    .fromPixels((int) e.getX(), (int) e.getY()).getLongitudeE6() / 1E6;

            checkAction();
        } catch (Exception e1) {
            AppMain.logException(e1);
        }

        return super.onLongPress(e, mapView);
    }

    /**
     * Vibrates for 50 ms, then runs five hit tests on lastEvent and takes the first hit in this
     * order: track marker (tab 6), POI (5), friend position (3), friend picture (4), stop circle
     * (7). With no hit it uses 2 when the press is near the device position, after setting
     * activeRouteId to 0, and 1 otherwise. The found id goes into the AppMain field for that kind
     * before the context menu opens on addressBar.
     */
    private void checkAction() {
        try {
            Log.e("checkAction()", "ENTER!!!");
            AppMain.vibrator.vibrate(50);

            Integer pictureUid = findRouteMarkerAt(lastEvent, Main.mapView);
            Integer routeMarkerUid = findIgnitionMarkerAt(lastEvent, Main.mapView);
            Integer friendUid = findPinAt(lastEvent, Main.mapView);
            Integer mapMarkerUid = findMapMarkerAt(lastEvent, Main.mapView);
            Integer stopUid = findStopAt(lastEvent, Main.mapView);

            if (pictureUid != null) {
                AppMain.pendingPictureId = pictureUid;
                AppMain.mainActivity.currentTab = 6;
            } else if (routeMarkerUid != null) {
                AppMain.pendingPoiId = routeMarkerUid;
                AppMain.mainActivity.currentTab = 5;
            } else if (friendUid != null) {
                AppMain.activeRouteId = friendUid;
                AppMain.mainActivity.currentTab = 3;
            } else if (mapMarkerUid != null) {
                AppMain.pendingMessageId = mapMarkerUid;
                AppMain.mainActivity.currentTab = 4;
            } else if (stopUid != null) {
                AppMain.selectedRouteId = stopUid;
                AppMain.mainActivity.currentTab = 7;
            } else if (!isNearPosition(lastEvent, Main.mapView)) {
                AppMain.mainActivity.currentTab = 1;
            } else {
                AppMain.activeRouteId = 0;
                AppMain.mainActivity.currentTab = 2;
            }

            AppMain.mainActivity.showContextMenu(AppMain.mainActivity.addressBar);
        } catch (Exception e1) {
            AppMain.logException(e1);
        }
    }

    /**
     * True when the press lies in a fixed 100 by 100 pixel square centered on the device position,
     * edges included; false when there is no position. The touch is converted to a GeoPoint and
     * back to pixels, so it is compared in the same projection as the position.
     */
    private Boolean isNearPosition(MotionEvent e, MapView mapView) {
        if (AppMain.lastGeoPoint == null) {
            return false;
        }

        GeoPoint p = (GeoPoint) mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());
        Point p1 = new Point();
        mapView.getProjection().toPixels(p, p1);
        // display my position
        Point p2 = new Point();
        mapView.getProjection().toPixels(AppMain.lastGeoPoint, p2);
        Rect myPosition = new Rect(p2.x - 50, p2.y - 50, p2.x + 50, p2.y + 50);

        if (p1.x >= myPosition.left) {
            if (p1.y >= myPosition.top) {
                if (p1.x <= myPosition.right) {
                    if (p1.y <= myPosition.bottom) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns the errorCodes entry of the first track marker whose hit box contains the touch, or
     * null. The box uses the bitmap's raw size, not the scaled drawn size, with its bottom 20 px
     * above the point: a 40 by 40 bitmap at (100, 200) covers (80, 140) to (120, 180). Each entry
     * has its own try, so a bad entry is logged and skipped; if errorCodes is null, the outer
     * catch logs it and null is returned.
     */
    private Integer findRouteMarkerAt(MotionEvent e, MapView mapView) {
        Integer stopUid = null;
        try {
            GeoPoint p = (GeoPoint) mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());
            Point p1 = new Point();
            mapView.getProjection().toPixels(p, p1);

            // check if the touch hits one of the markers
            for (int i = 0; i < AppMain.errorCodes.size(); i++) {
                try {
                    Bitmap bitmap = AppMain.mapBitmaps.get(i);

                    Point p2 = new Point();
                    mapView.getProjection().toPixels(AppMain.trackPoints.get(i), p2);
                    Rect markerRect = new Rect(p2.x - bitmap.getWidth() / 2, p2.y - (10 * 2)
                            - bitmap.getHeight(), p2.x + bitmap.getWidth() / 2, p2.y - (10 * 2));

                    if (markerRect.contains(p1.x, p1.y)) {
                        stopUid = AppMain.errorCodes.get(i);
                        break;
                    }
                } catch (Exception ex) {
                    Log.e("routes", ex.getMessage(), ex);
                }
            }

        } catch (Exception e1) {
            AppMain.logException(e1);
        }
        return stopUid;
    }

    /**
     * Same hit box and error handling as the track-marker test, over the POI lists: selectedIds
     * gives both the count and the returned id, and bitmaps and locations are read at the same
     * index.
     */
    private Integer findIgnitionMarkerAt(MotionEvent e, MapView mapView) {
        Integer stopUid = null;
        try {
            GeoPoint p = (GeoPoint) mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());
            Point p1 = new Point();
            mapView.getProjection().toPixels(p, p1);

            // check if the touch hits one of the markers
            for (int i = 0; i < AppMain.selectedIds.size(); i++) {
                try {
                    Bitmap bitmap = AppMain.bitmaps.get(i);

                    Point p2 = new Point();
                    mapView.getProjection().toPixels(AppMain.locations.get(i), p2);
                    Rect markerRect = new Rect(p2.x - bitmap.getWidth() / 2, p2.y - (10 * 2)
                            - bitmap.getHeight(), p2.x + bitmap.getWidth() / 2, p2.y - (10 * 2));

                    if (markerRect.contains(p1.x, p1.y)) {
                        stopUid = AppMain.selectedIds.get(i);
                        break;
                    }
                } catch (Exception ex) {
                    Log.e("routes", ex.getMessage(), ex);
                }
            }

        } catch (Exception e1) {
            AppMain.logException(e1);
        }
        return stopUid;
    }

    /**
     * Loads the fade-in animation and chains it: when it ends, the zoom holder is made visible,
     * its animation cleared, and the fade-out started.
     */
    private static Animation createFadeInAnimation(final Context context) {
        Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in_animation);

        fadeIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                MapHelper.zoomHolder.setVisibility(View.VISIBLE);
                MapHelper.zoomHolder.clearAnimation();
                MapHelper.zoomHolder.startAnimation(createFadeOutAnimation(context));
            }
        });

        return fadeIn;
    }

    /**
     * Loads the fade-out animation; when it ends, the zoom holder is hidden with GONE and its
     * animation cleared, which lets the next onDown start a new fade-in.
     */
    public static Animation createFadeOutAnimation(final Context context) {
        Animation fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out_animation);

        fadeOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    MapHelper.zoomHolder.setVisibility(View.GONE);
                    MapHelper.zoomHolder.clearAnimation();
                } catch (Exception e) {
                    Log.e("routes", e.getMessage(), e);
                }
            }
        });

        return fadeOut;
    }

    /**
     * Checks each friend position that has a bitmap, in the key order of friendPositions, with the
     * same raw-size hit box as the other markers and edges included, and returns the
     * friendImageResIds value for the first hit. Unlike the other hit tests it has no try, so
     * errors reach the caller's catch.
     */
    private Integer findPinAt(MotionEvent e, MapView mapView) {
        GeoPoint p = (GeoPoint) mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());
        Point p1 = new Point();
        mapView.getProjection().toPixels(p, p1);

        // Pins without a bitmap are skipped, as in draw, and no position map means no pin hit.
        if (AppMain.friendPositions == null) {
            return null;
        }
        for (int intval : AppMain.friendPositions.keySet()) {
            Bitmap bitmap = AppMain.bitmapById.get(intval);
            if (bitmap == null) {
                continue;
            }

            Point p2 = new Point();
            mapView.getProjection().toPixels(AppMain.friendPositions.get(intval), p2);
            Rect markerRect = new Rect(p2.x - bitmap.getWidth() / 2, p2.y - (10 * 2)
                    - bitmap.getHeight(), p2.x + bitmap.getWidth() / 2, p2.y - (10 * 2));

            if (p1.x >= markerRect.left) {
                if (p1.y >= markerRect.top) {
                    if (p1.x <= markerRect.right) {
                        if (p1.y <= markerRect.bottom) {
                            return AppMain.friendImageResIds.get(intval);
                        }
                    }
                }
            }

        }

        return null;
    }

    /**
     * Hit test over friend pictures: integerIds gives both the count and the returned id, and
     * friendPictures and friendPoints are read at the same index, with the same raw-size box as
     * the track markers.
     */
    private Integer findMapMarkerAt(MotionEvent e, MapView mapView) {

        Integer uid = null;

        try {
            GeoPoint p = (GeoPoint) mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());
            Point p1 = new Point();
            mapView.getProjection().toPixels(p, p1);

            // check if the touch hits one of the markers
            for (int i = 0; i < AppMain.integerIds.size(); i++) {
                try {

                    Bitmap bitmap = AppMain.friendPictures.get(i);

                    Point p2 = new Point();
                    mapView.getProjection().toPixels(AppMain.friendPoints.get(i), p2);
                    Rect markerRect = new Rect(p2.x - bitmap.getWidth() / 2, p2.y - (10 * 2)
                            - bitmap.getHeight(), p2.x + bitmap.getWidth() / 2, p2.y - (10 * 2));

                    if (markerRect.contains(p1.x, p1.y)) {
                        uid = AppMain.integerIds.get(i);
                        break;
                    }
                } catch (Exception ex) {
                    Log.e("routes", ex.getMessage(), ex);
                }
            }

        } catch (Exception e1) {
            AppMain.logException(e1);
        }
        return uid;
    }

    // fling gesture, consumed while editing
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY,
            MapView mapView) {
        if (isEditing()) {
            return true;
        }

        return super.onFling(e1, e2, velocityX, velocityY, mapView);
    }

    /**
     * Holds the inputs for one deferred route rebuild; update replaces them and scheduleRedraw
     * posts the message that uses them. Every message uses what 0, so removing what 0 drops any
     * rebuild that has not run yet.
     */
    class RedrawHandler extends Handler {
        Rect bounds;
        float scale;
        Paint fillPaint;
        Paint outlinePaint;
        Paint labelPaint;
        boolean showLabels;
        Bitmap ignitionOnIcon;
        Bitmap ignitionOffIcon;
        Bitmap angleArrowIcon;
        Bitmap mapIgnitionOnIcon;
        Bitmap mapIgnitionOffIcon;

        public void update(Rect bounds, float scale, Paint fillPaint, Paint outlinePaint,
                Paint labelPaint, boolean showLabels, Bitmap ignitionOnIcon, Bitmap ignitionOffIcon, Bitmap angleArrowIcon, Bitmap mapIgnitionOnIcon, Bitmap mapIgnitionOffIcon) {
            // Removing the pending message means a rebuild runs only after a following
            // scheduleRedraw.
            this.removeMessages(0);
            this.bounds = bounds;
            this.scale = scale;
            this.fillPaint = fillPaint;
            // The outline and label paints are copied, so later changes to the shared static
            // paints do not reach the stored inputs; the fill paint and the icons are kept as
            // references.
            this.outlinePaint = new Paint(outlinePaint);
            this.labelPaint = new Paint(labelPaint);
            this.showLabels = showLabels;
            this.ignitionOnIcon = ignitionOnIcon;
            this.ignitionOffIcon = ignitionOffIcon;
            this.angleArrowIcon = angleArrowIcon;
            this.mapIgnitionOnIcon = mapIgnitionOnIcon;
            this.mapIgnitionOffIcon = mapIgnitionOffIcon;
        }

        /**
         * Runs on the handler's looper and passes the stored inputs, plus the outer class's
         * blueStrokePaint and context, to MapHelper.drawRouteOverlay.
         */
        @Override
        public void handleMessage(Message msg) {
            MapHelper.drawRouteOverlay(context, bounds, scale, fillPaint, outlinePaint, labelPaint,
                    showLabels, ignitionOnIcon, ignitionOffIcon, angleArrowIcon, mapIgnitionOnIcon, mapIgnitionOffIcon, blueStrokePaint);
        }

        /**
         * Replaces any pending rebuild with one that runs after delay milliseconds; draw passes 1,
         * so repeated calls before it runs collapse into one rebuild.
         */
        public void scheduleRedraw(long delay) {
            this.removeMessages(0);
            this.sendMessageDelayed(this.obtainMessage(0), delay);
        }
    }

    /**
     * pendingPoint is static, so this sets the point for every instance; passing null stops draw
     * from showing it.
     */
    public void setPendingPoint(GeoPoint pendingPoint) {
        this.pendingPoint = pendingPoint;
    }

    /**
     * Returns the routeOrder entry of the first stop whose circle contains the touch, comparing
     * the ground distance in meters from the touch to searchResultPoints at i with
     * searchResultDistances at i. Example: a touch 80 m from a point with radius 100 hits, one 120
     * m away does not. routeOrder gives the count, and the search-result lists are read at the
     * same index.
     */
    private Integer findStopAt(MotionEvent e, MapView mapView) {
        Integer uid = null;
        try {
            GeoPoint p = (GeoPoint) mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());

            // check if the touch lies within the radius of a stop
            for (int i = 0; i < AppMain.routeOrder.size(); i++) {
                try {
                    float distance = (float) p.distanceToAsDouble(AppMain.searchResultPoints.get(i));

                    if (distance <= AppMain.searchResultDistances.get(i)) {
                        uid = AppMain.routeOrder.get(i);
                        break;
                    }
                } catch (Exception ex) {
                    Log.e("routes", ex.getMessage(), ex);
                }
            }

        } catch (Exception e1) {
            AppMain.logException(e1);
        }
        return uid;
    }

    /**
     * Ends edit mode and puts both indices back to 0; onTouchEvent calls it after saving the moved
     * point.
     */
    public static void reset() {
        editing = false;
        selectedRouteIndex = 0;
        selectedPointIndex = 0;
    }

    /**
     * Starts dragging the geonote with the given id, which is the point at pointIndex in the map's
     * geonote lists.
     */
    public static void startEditing(int routeIndex, int pointIndex) {
        editing = true;
        selectedRouteIndex = routeIndex;
        selectedPointIndex = pointIndex;
    }

    /**
     * Read by the gesture handlers to choose between panning the map and dragging the selected
     * point.
     */
    public static boolean isEditing() {
        return editing;
    }
}
