/*
 * Starts the app the way a launcher would and records what its first screen shows, reusing
 * SubscribeActivityTest's idle and text helpers. Unlike the tests, it sets no URL properties, so
 * the app talks to whatever its settings name.
 */
package com.example.tajnehme.lifeinsurance;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.telephony.TelephonyManager;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start (start.sh, see README), not a test: the test command leaves it out. Robolectric
 * is the device: it has a SIM with the serial of -Dsim, and the app is launched as its launcher
 * would. Waits for the status check, saves the screen to target/start.png, prints lblStatus.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Application device = RuntimeEnvironment.getApplication();
        // READ_PHONE_STATE must be granted before the app reads the SIM serial. If -Dsim is not
        // given, System.getProperty returns null and the device has no serial.
        shadowOf(device).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(device.getSystemService(TelephonyManager.class)).setSimSerialNumber(System.getProperty("sim"));
        // The launcher activity is looked up from the package's launch intent instead of being
        // named here.
        Intent launch = device.getPackageManager().getLaunchIntentForPackage(device.getPackageName());
        Activity app = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Waits at most 200 × 100 ms, 20 s, while the latest dialog is showing. Between sleeps it
        // idles the main looper so that posted results can close the dialog.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(100);
            SubscribeActivityTest.idle();
        }
        View screen = app.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the saved image covers the whole
        // window that setup() produced.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("lblStatus: " + SubscribeActivityTest.text(app, R.id.lblStatus));
    }
}
