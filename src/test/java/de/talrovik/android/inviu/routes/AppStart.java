/*
 * A single test walks the app's first start. It opens the launcher screen, follows each screen the
 * previous one starts, taps the buttons a user would, and finally starts every service the screens
 * asked for. open builds and fully sets up a screen, next waits until a screen has started
 * another, and show runs the main looper, prints the view tree and writes a numbered screenshot.
 * The calls follow the app's screen order, so a screen that opens a different next screen makes a
 * later click or open fail.
 */
package de.talrovik.android.inviu.routes;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app under Robolectric as a user would: the launcher activity from the manifest, then
 * each screen it opens. For every screen it prints what it shows and saves a screenshot to
 * target/screens. Run with {@code mvn test -Dtest=AppStart} (a plain {@code mvn test} skips it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Relative to the working directory, which under Maven is the module directory.
     */
    private final File screens = new File("target/screens");
    /**
     * Counts screenshots, so file names sort in the order the screens were shown.
     */
    private int shot;

    @Test
    public void start() throws Exception {
        StandInServer.start();   // the servers that the app calls, beside it (one already running is kept)
        Application app = RuntimeEnvironment.getApplication();
        // The user allows what the splash screen asks for.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        // The first activity that answers the launcher intent is opened, whatever its class.
        launcher.setClassName(app, found.get(0).activityInfo.name);

        ActivityController<?> splash = open(launcher);
        ActivityController<?> eula = open(next(splash));
        click(eula, "btnConfirm");
        ActivityController<?> privacy = open(next(eula));
        click(privacy, "btnConfirm");
        ActivityController<?> main = open(next(privacy));
        // Main opens a further screen, which covers it until signUpLater is tapped.
        ActivityController<?> first = open(next(main));
        // Main is paused and stopped while the other screen is on top, as the system would do, so
        // that its later restart goes through the usual lifecycle.
        main.pause().stop();
        click(first, "signUpLater");
        first.pause().stop().destroy();
        main.restart().resume().visible();
        show(main);
        // Only now, after the screens have asked for them, are the queued services started.
        startServices(app);
        click(main, "rlAddressBarHidden");
        show(main);
    }

    /** Starts the services that the screens asked for, and those that they ask for in turn. */
    private void startServices(Application app) throws Exception {
        // Drains the queue of started-service intents; services that a service starts join the
        // queue and are started too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (!intent.getComponent().getPackageName().equals(app.getPackageName())) {
                System.out.println("== Service of another app, not installed here: " + intent.getComponent());
                continue;
            }
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            // Created and given one start command with no flags and start id 1.
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            // Runs work the service posted, which may queue further services.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== Service running: " + cls.getSimpleName()
                    + (intent.getAction() != null ? " (" + intent.getAction() + ")" : ""));
        }
    }

    private Intent next(ActivityController<?> from) throws InterruptedException {
        Intent intent = null;
        // Up to 100 tries with 50 ms sleeps, about 5 s, for screens that start the next one after
        // a delay or from another thread.
        for (int i = 0; i < 100 && intent == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(from.get()).getNextStartedActivity();
            if (intent == null) Thread.sleep(50);
        }
        // A screen that never starts another fails the test with its name.
        if (intent == null) throw new AssertionError(name(from.get()) + " opened no screen");
        return intent;
    }

    private ActivityController<?> open(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup creates, starts and resumes the screen and makes it visible, so its view tree can
        // be printed at once.
        ActivityController<?> controller = Robolectric.buildActivity(cls, intent).setup();
        show(controller);
        return controller;
    }

    private void click(ActivityController<?> controller, String idName) {
        Activity activity = controller.get();
        // The id is found by its resource name, so the test needs no R class of the app.
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = activity.findViewById(id);
        System.out.println("  user taps " + idName
                + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
        view.performClick();
        // Lets the click's posted work run before the next step looks for a started screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void show(ActivityController<?> controller) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Activity activity = controller.get();
        System.out.println("== Screen: " + name(activity) + " (title \"" + activity.getTitle() + "\")");
        View root = activity.getWindow().getDecorView();
        print(root, "  ");
        screens.mkdirs();
        // E.g. the third screen, of class Main, is saved as 03-Main.png.
        File file = new File(screens, String.format("%02d-%s.png", ++shot, name(activity)));
        // A decor view that was never laid out has size 0, and 480 x 800 is drawn instead.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: " + file.getPath());
    }

    private void print(View view, String indent) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Whitespace is collapsed, and texts over 100 chars are cut to 100 plus "...".
            String text = ((TextView) view).getText().toString().replaceAll("\\s+", " ");
            System.out.println(indent + view.getClass().getSimpleName() + ": "
                    + (text.length() > 100 ? text.substring(0, 100) + "..." : text));
        } else if (view instanceof WebView) {
            // Robolectric draws no web page: print the text of the page that was loaded.
            ShadowWebView web = shadowOf((WebView) view);
            // A page loaded with a base URL wins over plain loadData; a page loaded only by URL
            // prints as empty.
            String html = web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data
                    : web.getLastLoadData() != null ? web.getLastLoadData().data : "";
            // Tags become spaces and runs of spaces are collapsed, leaving the page's words.
            String text = html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
            System.out.println(indent + "WebView: " + (text.length() > 100 ? text.substring(0, 100) + "..." : text));
        } else if (view.getClass().getName().startsWith("de.talrovik")
                || view.getClass().getName().startsWith("org.osmdroid")) {
            // App and map views without text are listed by class name, so custom widgets still
            // show up.
            System.out.println(indent + view.getClass().getSimpleName());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children get the same indent, so the output is a flat list in child order.
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }

    private static String name(Activity activity) {
        return activity.getClass().getSimpleName();
    }
}
