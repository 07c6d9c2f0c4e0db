/*
 * Checks the entry screens. These are the launcher activity's storage permission flow and its
 * delayed hand-off to the main screen, the main screen's buttons and the intents they start, and
 * whether each layout whose resource name starts with maz inflates under the app's theme.
 * Robolectric records started activities and permission requests instead of carrying them out, so
 * each step is checked by reading the next recorded intent or request.
 */
package com.vallanex.motioneffectinphoto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchAndMainTest {
    /**
     * Permissions in the order the launch screen is expected to request them.
     */
    private static final String[] STORAGE = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    private final Application app = RuntimeEnvironment.getApplication();

    private MazeLaunchActivity launch() {
        // The launcher intent comes from the package manager, so this also checks that the
        // manifest makes MazeLaunchActivity the entry point.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MazeLaunchActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MazeLaunchActivity.class, launcher).setup().get();
    }

    /**
     * Main must have been started, and the splash must be finishing.
     */
    private static void assertOpensMain(Activity splash) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MazeMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void launchAsksForStorageAndOpensMainOnlyOnceGranted() {
        MazeLaunchActivity splash = launch();
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        assertArrayEquals(STORAGE, asked.requestedPermissions);
        shadowOf(splash).clearNextStartedActivities(); // the system's permission dialog

        // Read is granted and write denied (0 and -1). The screen shows a toast and, even after
        // ten idle seconds, neither opens main nor finishes.
        splash.onRequestPermissionsResult(asked.requestCode, STORAGE, new int[]{0, -1});
        assertEquals("Permission Required to save Motion Videos.", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        // Grants in the shadow application as well, so any permission check made while handling
        // the result sees the grant. The next screen is expected at once, without idling.
        shadowOf(app).grantPermissions(STORAGE);
        splash.onRequestPermissionsResult(asked.requestCode, STORAGE, new int[]{0, 0});
        assertOpensMain(splash);

        // Storage already held: no question, the main screen after three seconds.
        splash = launch();
        // With the permission already held, nothing is requested. The 2900 ms and 100 ms steps
        // place the hand-off after 2.9 seconds and by 3 seconds.
        assertNull(shadowOf(splash).getLastRequestedPermission());
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertOpensMain(splash);
    }

    @Test
    public void mainButtonsPickEditListRateAndShare() {
        MazeMainActivity main = Robolectric.buildActivity(MazeMainActivity.class, new Intent(app, MazeMainActivity.class)).setup().get();
        ShadowActivity shadow = shadowOf(main);
        // The slider is expected to hold four pages.
        assertEquals(4, ((ViewGroup) main.findViewById(R.id.imageSlider)).getChildCount());

        main.findViewById(R.id.start).performClick();
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        Intent picker = chosen(pick.intent, "Select Picture");
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals("image/*", picker.getType());
        File photo = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent edit = shadow.getNextStartedActivity();
        assertEquals(MazeEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(photo.getPath(), edit.getStringExtra("PATH"));

        main.findViewById(R.id.mywork).performClick();
        assertEquals(MazeMyVideoActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // Rate opens this package's store page through a market URI.
        main.findViewById(R.id.rate).performClick();
        Intent rate = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.vallanex.motioneffectinphoto", rate.getDataString());

        // Share wraps an ACTION_SEND in a chooser titled Share Application, with text that
        // contains the app name.
        main.findViewById(R.id.share).performClick();
        Intent share = chosen(shadow.getNextStartedActivity(), "Share Application");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(app.getString(R.string.app_name)));
        // With activity checks on, starting an intent that nothing resolves throws. This final
        // click therefore passes only if the screen handles that case.
        shadowOf(app).checkActivities(true); // no store app: rate does nothing
        main.findViewById(R.id.rate).performClick();
    }

    /**
     * Asserts the chooser's action and title, then returns the intent it wraps.
     */
    private static Intent chosen(Intent chooser, String title) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void everyLayoutInflatesUnderTheAppTheme() throws Exception {
        // Themes the inflater with the theme declared for the application, so style attributes in
        // layouts resolve as they would in the app.
        ContextThemeWrapper themed = new ContextThemeWrapper(app, app.getApplicationInfo().theme);
        LayoutInflater inflater = LayoutInflater.from(themed);
        int count = 0;
        // Each public field of R.layout is a layout id. Only names starting with maz are inflated,
        // each into a throwaway FrameLayout without attaching, and at least six must match so an
        // empty set cannot pass.
        for (Field layout : R.layout.class.getFields()) {
            if (layout.getName().startsWith("maz")) {
                assertNotNull(inflater.inflate(layout.getInt(null), new FrameLayout(themed), false));
                count++;
            }
        }
        assertTrue(count >= 6);
    }
}
