/*
 * Launches LauncherActivity under Robolectric and reads which page it opened, and when, from the
 * shadow Application's queue of started activities. Each test first sets permission and token
 * state, then launches and drains that queue with opened(), so a page opened twice or never shows
 * in the next call.
 */
package com.dormelor.app;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** What LauncherActivity opens, and when. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * The default page plus the query the app adds; a saved FCM token appends &fcm=TOKEN at the
     * end.
     */
    private static final String SITE = "https://service.example/?src=android"
            + "&opener=com.dormelor.app.open&pkg=com.dormelor.app&av=1";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startFirebase() {
        FirebaseApp.initializeApp(app);
    }

    @After
    public void clearFirebase() {
        // FirebaseApp keeps its instances in static state that outlives each test's Application;
        // clearing them lets the next test initialize afresh.
        FirebaseApp.clearInstancesForTest();
    }

    static LauncherActivity launch(Intent intent) {
        return Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
    }

    private LauncherActivity launch() {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** The next page the app opened, null when none. */
    private String opened() {
        // Each call takes one entry off the queue; the permission prompt also lands here as an
        // activity start.
        Intent i = shadowOf(app).getNextStartedActivity();
        return i == null ? null : i.getAction() + " " + i.getDataString();
    }

    @Test
    public void launchOpensLaunchUrlWithAppParams() {
        // Granted up front so no prompt appears; with no saved token, five seconds of looper time
        // runs past the token wait, so the page opens without &fcm.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        LauncherActivity activity = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Intent.ACTION_VIEW + " " + SITE, opened());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT,
                activity.getRequestedOrientation());
    }

    @Test
    public void newTokenIsStoredAndCarriedByTheNextLaunchAtOnce() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        Robolectric.setupService(FcmService.class).onNewToken("tok1");
        launch();
        assertEquals(Intent.ACTION_VIEW + " " + SITE + "&fcm=tok1", opened());
    }

    @Test
    public void notificationPermissionIsAskedOnceAndTheAnswerLaunches() {
        FcmService.save(app, "tok1");
        LauncherActivity activity = launch();
        PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        // Code 7 is what onRequestPermissionsResult is later called with; the prompt's
        // ACTION_REQUEST_PERMISSIONS start is consumed here before checking that nothing else
        // opened.
        assertEquals(7, ask.requestCode);
        assertEquals(POST_NOTIFICATIONS, ask.requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(app).getNextStartedActivity().getAction());
        assertNull(opened());

        activity.onRequestPermissionsResult(7, ask.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(Intent.ACTION_VIEW + " " + SITE + "&fcm=tok1", opened());

        // The permission is still not granted, yet a second launch asks nothing and opens at once.
        assertNull(shadowOf(launch()).getLastRequestedPermission());
        assertEquals(Intent.ACTION_VIEW + " " + SITE + "&fcm=tok1", opened());
    }

    @Test
    public void tokenWaitOpensOnceWhenTheTokenRequestEnds() throws InterruptedException {
        LauncherActivity activity = launch();
        shadowOf(app).getNextStartedActivity(); // the permission prompt
        // The answer starts the token request; nothing opens before it ends.
        activity.onRequestPermissionsResult(7, new String[] {POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertNull(opened());
        // FCM is not here: the token request fails within a second, and the app opens then.
        String page = null;
        // Up to 50 rounds of 100 ms, about five seconds of real time; the request ends on another
        // thread, and idle() runs whatever reached the main looper meanwhile.
        for (int i = 0; i < 50 && page == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            page = opened();
        }
        assertEquals(Intent.ACTION_VIEW + " " + SITE, page);
        // Five more seconds of looper time pass the token wait; nothing opening then shows the
        // page opens only once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(opened());
    }
}
