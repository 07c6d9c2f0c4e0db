package com.vallanex.motioneffectinphoto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host: `mvn test -Dtest=StartApp`. Robolectric opens the launcher
 * activity, the user grants storage in the system dialog, and the main screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(MazeLaunchActivity.class, launch).setup().get();
        System.out.println("Started: " + splash.getLocalClassName());
        String[] storage = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(storage);
        splash.onRequestPermissionsResult(1, storage, new int[]{0, 0});
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(MazeMainActivity.class, next).setup().get();
        System.out.println("Reached: " + main.getLocalClassName());
    }
}
