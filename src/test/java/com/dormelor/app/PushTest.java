/*
 * Feeds FCM data messages to FcmService and checks the notices it posts and the JSON receipts it
 * sends. One loopback receipt server serves the whole class, and its queue is shared, so a receipt
 * one test leaves unread would reach the next; tests that expect none poll for a second. push()
 * builds each message from key-value pairs, and notices are read back by tag with id 1.
 */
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
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push notices and their receipts, taken by the stand-in endpoint. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static AckServer acks;

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notices = app.getSystemService(NotificationManager.class);
    private final ShadowNotificationManager posted = shadowOf(notices);

    @BeforeClass
    public static void startEndpoint() throws IOException {
        // Only the port of the ack.url system property is used; the server always binds loopback,
        // so that URL must point there for receipts to arrive.
        acks = new AckServer(URI.create(System.getProperty("ack.url")).getPort());
    }

    @AfterClass
    public static void stopEndpoint() {
        acks.stop();
    }

    private static String receipt(int seconds) throws InterruptedException {
        // Gives null when nothing came within the time given.
        return acks.receipts.poll(seconds, TimeUnit.SECONDS);
    }

    private void push(String... data) {
        Bundle b = new Bundle();
        // Arguments come in key, value pairs; an odd count would index past the end.
        for (int i = 0; i < data.length; i += 2) b.putString(data[i], data[i + 1]);
        Robolectric.setupService(FcmService.class).onMessageReceived(new RemoteMessage(b));
    }

    private String text(String tag, String key) {
        return posted.getNotification(tag, 1).extras.getString(key);
    }

    @Test
    public void pushPostsNoticeThatOpensTheAppAndSendsReceived() throws Exception {
        // The data title and body win over the block title, so the notice shows Hello, not Block;
        // with no kind the tag is notice.
        push("gcm.n.e", "1", "gcm.n.title", "Block",
                "title", "Hello", "body", "News", "pid", "42", "ack", "ab12");
        // pid goes out as a JSON number, ack as a string.
        assertEquals("{\"id\":42,\"ack\":\"ab12\",\"event\":\"received\"}", receipt(5));

        Notification n = posted.getNotification("notice", 1);
        assertNotNull(notices.getNotificationChannel("notices"));
        assertEquals("notices", n.getChannelId());
        assertEquals("Hello", text("notice", Notification.EXTRA_TITLE));
        assertEquals("News", text("notice", Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_notification_icon, n.getSmallIcon().getResId());
        // Tapping starts LauncherActivity with the push id and ack as extras, which the launch
        // turns into the opened receipt.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(LauncherActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("42", tap.getStringExtra("push_id"));
        assertEquals("ab12", tap.getStringExtra("push_ack"));
    }

    @Test
    public void noticeTextFallsBackToTheBlockAndNewerOfAKindReplaces() throws Exception {
        // With no data title, the title falls back to gcm.n.title, and kind becomes the tag.
        push("gcm.n.e", "1", "gcm.n.title", "Block", "kind", "order");
        assertEquals("Block", text("order", Notification.EXTRA_TITLE));
        // The same kind gives the same tag and id, so this replaces the first notice instead of
        // adding one.
        push("kind", "order", "body", "second");
        assertEquals(1, posted.size());
        assertEquals("second", text("order", Notification.EXTRA_TEXT));

        // A block flag with no text posts nothing and sends no receipt despite pid and ack; this
        // one-second poll also shows that the two earlier pushes, which had no pid, sent none.
        push("gcm.n.e", "1", "pid", "43", "ack", "cd");
        assertEquals(1, posted.size());
        assertNull(receipt(1));
    }

    @Test
    public void tappedPushSendsOneOpenedReceipt() throws Exception {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        FcmService.save(app, "tok1");
        LauncherActivity activity = LaunchTest.launch(new Intent(app, LauncherActivity.class)
                .putExtra("push_id", "42").putExtra("push_ack", "ab12"));
        assertEquals("{\"id\":42,\"ack\":\"ab12\",\"event\":\"opened\"}", receipt(5));
        // A second call, as on a repeat check, sends no second opened receipt.
        activity.shouldLaunchImmediately();
        assertNull(receipt(1));

        // push_ack without push_id sends no receipt.
        LaunchTest.launch(new Intent(app, LauncherActivity.class).putExtra("push_ack", "ab12"));
        assertNull(receipt(1));
    }
}
