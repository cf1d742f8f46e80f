package com.dormelor.app;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import example.service.AckServer;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 2 and 6: push notices and their receipts, taken by the stand-in endpoint. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static AckServer acks;

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notices = app.getSystemService(NotificationManager.class);

    @BeforeClass
    public static void startEndpoint() throws IOException {
        acks = new AckServer(URI.create(System.getProperty("ack.url")).getPort());
    }

    @AfterClass
    public static void stopEndpoint() {
        acks.stop();
    }

    @Before
    public void forgetReceipts() {
        acks.receipts.clear();
    }

    private String receipt(int seconds) throws InterruptedException {
        return acks.receipts.poll(seconds, TimeUnit.SECONDS);
    }

    private void push(RemoteMessage message) {
        Robolectric.setupService(FcmService.class).onMessageReceived(message);
    }

    /** A push whose notification block has the given title and body. */
    private static RemoteMessage withBlock(String title, String body, String... data) {
        Bundle b = new Bundle();
        b.putString("gcm.n.e", "1");
        b.putString("gcm.n.title", title);
        b.putString("gcm.n.body", body);
        for (int i = 0; i < data.length; i += 2) b.putString(data[i], data[i + 1]);
        return new RemoteMessage(b);
    }

    private Notification notice(String tag) {
        for (android.service.notification.StatusBarNotification n
                : notices.getActiveNotifications()) {
            if (tag.equals(n.getTag())) return n.getNotification();
        }
        return null;
    }

    @Test
    public void pushPostsNoticeThatOpensTheAppAndSendsReceived() throws Exception {
        push(withBlock("Block", "block body",
                "title", "Hello", "body", "News", "pid", "42", "ack", "ab12"));
        assertEquals("{\"id\":42,\"ack\":\"ab12\",\"event\":\"received\"}", receipt(5));

        Notification n = notice("notice");
        assertNotNull(notices.getNotificationChannel("notices"));
        assertEquals("notices", n.getChannelId());
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("News", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_notification_icon, n.getSmallIcon().getResId());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(LauncherActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("42", tap.getStringExtra("push_id"));
        assertEquals("ab12", tap.getStringExtra("push_ack"));
    }

    @Test
    public void noticeTextFallsBackToTheBlockAndNewerOfAKindReplaces() throws Exception {
        push(withBlock("Block", "block body", "kind", "order"));
        assertEquals("Block", notice("order").extras.getString(Notification.EXTRA_TITLE));
        push(new RemoteMessage.Builder("1@fcm.googleapis.com")
                .addData("kind", "order").addData("body", "second").build());
        assertEquals(1, notices.getActiveNotifications().length);
        assertEquals("second", notice("order").extras.getString(Notification.EXTRA_TEXT));

        push(new RemoteMessage.Builder("1@fcm.googleapis.com")
                .addData("pid", "43").addData("ack", "cd").build());
        assertEquals(1, notices.getActiveNotifications().length);
        assertNull(receipt(1));
    }

    @Test
    public void tappedPushSendsOneOpenedReceipt() throws Exception {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        FcmService.save(app, "tok1");
        Intent tap = new Intent(app, LauncherActivity.class)
                .putExtra("push_id", "42").putExtra("push_ack", "ab12");
        LauncherActivity activity = LaunchTest.launch(tap);
        assertEquals("{\"id\":42,\"ack\":\"ab12\",\"event\":\"opened\"}", receipt(5));
        activity.shouldLaunchImmediately();
        assertNull(receipt(1));

        LaunchTest.launch(new Intent(app, LauncherActivity.class).putExtra("push_ack", "ab12"));
        assertNull(receipt(1));
    }
}
