/*
 * Walks one start-up in order and prints what it opened, draining the shadow Application's start
 * queue after the launch and again after the prompt and the wait; nothing is asserted.
 */
package com.dormelor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/**
 * Starts the app as its host would: Firebase start-up, LauncherActivity from the launcher intent,
 * the user's "allow" on the notification prompt, the main looper past the 4 s token wait. Prints
 * each Intent the app opened. Run with {@code mvn -B -q test -Dtest=Start}; with
 * {@code -Dpush=ID:ACK} it starts as a tapped push does.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        FirebaseApp.initializeApp(app);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // With no property there is one empty part, so no extras are added; ID:ACK gives two
        // parts, and any other count is ignored.
        String[] push = System.getProperty("push", "").split(":");
        if (push.length == 2) launcher.putExtra("push_id", push[0]).putExtra("push_ack", push[1]);
        LauncherActivity activity =
                Robolectric.buildActivity(LauncherActivity.class, launcher).setup().get();
        // This first print shows the permission prompt, or the page if the launch opened at once.
        printOpened(app);
        PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        // ask is null when no prompt was asked.
        if (ask != null) {
            // Granting in the shadow as well lets later permission checks see the grant, as after
            // a real allow.
            shadowOf(app).grantPermissions(ask.requestedPermissions);
            activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        printOpened(app);
    }

    private static void printOpened(Application app) {
        // Drains the queue, printing in the order the activities were started.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("opened: " + i.getAction() + " package=" + i.getPackage()
                    + " url=" + i.getData());
        }
    }
}
