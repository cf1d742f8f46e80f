/*
 * Checks the app's browsable link routes and its notification delegation service under
 * Robolectric. follow() builds a com.dormelor.app.open link, confirms the manifest routes it to
 * PayActivity, runs that activity and returns the one intent it started, or null. The tests
 * compare that intent's target and URL, and the return-link test hands its intent to
 * LaunchTest.launch to see the page then opened.
 */
package com.dormelor.app;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.trusted.TrustedWebActivityService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Outbound and return links, and notification delegation. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens com.dormelor.app.open://HOST?u=LINK as the browser would; returns what it started. */
    private Intent follow(String host, String link) {
        Uri.Builder uri = new Uri.Builder().scheme("com.dormelor.app.open").authority(host);
        // A null link leaves out the u parameter, which is the missing-link case.
        if (link != null) uri.appendQueryParameter("u", link);
        Intent view = new Intent(Intent.ACTION_VIEW, uri.build())
                .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.getPackageName());
        // Resolving through the package manager checks the manifest's intent filter, not just the
        // class.
        ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
        assertEquals(PayActivity.class.getName(), target.activityInfo.name);
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, view).setup().get();
        // PayActivity finishes at once whatever the link, including links it refuses.
        assertTrue(pay.isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void allowedLinkOpensInTheBrowserWithOpener() {
        Intent opened = follow("pay", "https://service.example/pay#a=1");
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // Allowed links go to Chrome by package; this link already has a fragment, and pkg and op
        // are appended inside it with &.
        assertEquals("com.android.chrome", opened.getPackage());
        assertEquals("https://service.example/pay#a=1"
                + "&pkg=com.dormelor.app&op=com.dormelor.app.open", opened.getDataString());
    }

    @Test
    public void stripeLinkOpensUnchangedAndOthersOpenNothing() {
        String stripe = "https://checkout.stripe.com/c/pay/cs_1#x";
        assertEquals(stripe, follow("pay", stripe).getDataString());
        // Another host, plain http and a missing link each start nothing, so follow returns null.
        assertNull(follow("pay", "https://evil.example/pay"));
        assertNull(follow("pay", "http://service.example/pay"));
        assertNull(follow("pay", null));
    }

    @Test
    public void returnLinkBringsTheAppBackToIt() {
        // With the permission granted and a token saved, the relaunch opens at once with &fcm and
        // no prompt or wait.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        FcmService.save(app, "tok1");
        Intent back = follow("back", "https://service.example/orders");
        assertEquals(LauncherActivity.class.getName(), back.getComponent().getClassName());
        LaunchTest.launch(back);
        // The return link's page replaces the default one but gets the same query the launch adds.
        assertEquals("https://service.example/orders?src=android&opener=com.dormelor.app.open"
                        + "&pkg=com.dormelor.app&av=1&fcm=tok1",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void delegationServiceGivesTheIconAndPostsNotices() {
        Intent bind = new Intent(TrustedWebActivityService.ACTION_TRUSTED_WEB_ACTIVITY_SERVICE)
                .setPackage(app.getPackageName());
        ResolveInfo found = app.getPackageManager().resolveService(bind, 0);
        assertEquals(DelegationService.class.getName(), found.serviceInfo.name);
        DelegationService service = Robolectric.setupService(DelegationService.class);
        assertNotNull(service.onBind(bind));
        assertEquals(R.drawable.ic_notification_icon, service.onGetSmallIconId());
        Notification n = new Notification.Builder(app, "site").setContentTitle("Sale").build();
        // The notification is built for channel "site", and "Site" is passed as the channel name;
        // it is then found posted under the given tag.
        assertTrue(service.onNotifyNotificationWithChannel("site-tag", 3, n, "Site"));
        NotificationManager notices = app.getSystemService(NotificationManager.class);
        assertEquals("site-tag", notices.getActiveNotifications()[0].getTag());
    }
}
