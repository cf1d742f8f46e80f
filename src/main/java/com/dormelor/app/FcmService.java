/*
 * Receives Firebase Cloud Messaging pushes, stores the registration token in the "fcm"
 * preferences, and turns each message with a title or body into a high-priority notification.
 * Receipts are POSTed as JSON on a background thread. This class sends "received";
 * LauncherActivity sends "opened" using the pid and ack values it gets as notification intent
 * extras.
 */
package com.dormelor.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Приём push: хранит FCM-токен, показывает уведомление (сначала из данных,
 * затем из notification-блока) и отправляет квитанции о доставке.
 */
public class FcmService extends FirebaseMessagingService {

    static final String CHANNEL = "notices";
    // The system property ack.url points the receipts elsewhere, e.g. at a server on this machine.
    static final String ACK_URL =
            System.getProperty("ack.url", "https://service.example/admin/api/v1/push/ack");

    /**
     * Returns an empty string, not null, when no token has been saved, so callers test isEmpty.
     */
    static String token(Context c) {
        return c.getSharedPreferences("fcm", Context.MODE_PRIVATE).getString("token", "");
    }

    static void save(Context c, String t) {
        // A null or empty token is ignored, so an existing stored token is never replaced by
        // nothing.
        if (t == null || t.isEmpty()) return;
        c.getSharedPreferences("fcm", Context.MODE_PRIVATE).edit().putString("token", t).apply();
    }

    /** Квитанция на сервер; ошибки молча глотаем. */
    static void ack(String id, String ack, String event) {
        // Without both a push id and an ack value, no receipt is sent.
        if (id == null || id.isEmpty() || ack == null || ack.isEmpty()) return;
        // Runs off the calling thread because LauncherActivity calls this on the main thread,
        // where Android forbids network I/O.
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection)
                        new URL(ACK_URL).openConnection();
                c.setRequestMethod("POST");
                c.setConnectTimeout(10000);
                c.setReadTimeout(10000);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                // The ack is reduced to lowercase hex digits, so "AB-3f9" becomes "3f9". A
                // non-numeric id throws here and is swallowed below, so nothing is sent.
                String body = "{\"id\":" + Long.parseLong(id) + ",\"ack\":\""
                        + ack.replaceAll("[^0-9a-f]", "") + "\",\"event\":\"" + event + "\"}";
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
                // Reading the response code makes the request complete; the code itself is
                // ignored.
                c.getResponseCode();
                c.disconnect();
            } catch (Exception ignored) {}
        }).start();
    }

    @Override
    public void onNewToken(String token) {
        // Persisting the new token lets LauncherActivity put it in the launch address.
        save(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> d = message.getData();
        RemoteMessage.Notification n = message.getNotification();

        // Data fields win over the notification block: data title "A" and notification title "B"
        // give "A". The body falls back the same way.
        String title = d.containsKey("title") ? d.get("title")
                : (n != null ? n.getTitle() : null);
        String body = d.containsKey("body") ? d.get("body")
                : (n != null ? n.getBody() : null);
        // A message with neither a title nor a body yields no notification and no receipt.
        if (title == null && body == null) return;

        String pid = d.get("pid");
        String ack = d.get("ack");
        ack(pid, ack, "received"); // квитанция о получении

        Intent open = new Intent(this, LauncherActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("push_id", pid)
                .putExtra("push_ack", ack); // квитанцию "opened" отправит LauncherActivity

        // Код запроса от pid, чтобы у разных пушей были разные PendingIntent.
        int reqCode = (pid == null || pid.isEmpty()) ? 0
                : (int) (Long.parseLong(pid) % Integer.MAX_VALUE);
        // For example, pid "2147483650" gives request code 3. FLAG_UPDATE_CURRENT replaces the
        // extras of a pending intent that has the same code.
        PendingIntent pi = PendingIntent.getActivity(this, reqCode, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pi);

        // Тег — вид уведомления; уведомление того же вида заменяет прежнее.
        String tag = d.get("kind");
        if (tag == null || tag.isEmpty()) tag = "notice";
        // The channel is created before every notify; creating it again with the same id has no
        // effect, and on Android 8+ a notification posted to a missing channel is not shown.
        NotificationManagerCompat.from(this).createNotificationChannel(new NotificationChannelCompat
                .Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName(getString(R.string.appName)).build());
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .notify(tag, 1, b.build());
    }
}
