package com.dormelor.app;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Перед запуском TWA отправляет квитанцию об открытии пуша, один раз просит
 * разрешение на уведомления и ждёт FCM-токен (не дольше 4 с), чтобы передать
 * его в адресе запуска.
 */
public class LauncherActivity
        extends com.google.androidbrowserhelper.trusted.LauncherActivity {

    /**
     * Returning false defers the launch; launchTwa() then runs from the permission result or from
     * the token wait.
     */
    @Override
    protected boolean shouldLaunchImmediately() {
        // тап по пушу — квитанция об открытии
        if (getIntent() != null) {
            FcmService.ack(getIntent().getStringExtra("push_id"),
                    getIntent().getStringExtra("push_ack"), "opened");
            // With the id removed, a later call with this intent sends no second "opened" receipt.
            getIntent().removeExtra("push_id");
        }
        SharedPreferences prefs = getSharedPreferences("fcm", Context.MODE_PRIVATE);
        // Android 13+: просим единственный раз за жизнь. Отказ — молчим навсегда.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !prefs.getBoolean("asked", false)
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                   != PackageManager.PERMISSION_GRANTED) {
            // The flag is saved before asking, so a recreated activity or a dismissed dialog never
            // leads to a second request.
            prefs.edit().putBoolean("asked", true).apply();
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, ASK_NOTICES);
            return false; // и запускать TWA тоже — уже после ответа
        }
        return waitForToken();
    }

    private static final int ASK_NOTICES = 7;

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        // True means launch now; false means the token callback or the timer will launch.
        if (code == ASK_NOTICES && waitForToken()) {
            launchTwa(); // дали или нет — результата не читаем, токен всё равно берём
        }
    }

    private boolean waited;

    private boolean waitForToken() {
        // Only the first call waits; a stored token or an earlier wait means launch at once.
        if (waited || !FcmService.token(this).isEmpty()) return true;
        waited = true;
        Handler h =
                new Handler(Looper.getMainLooper());
        final boolean[] opened = {false};
        // Both callers post to the main looper, so the flag lets whichever runs first launch, and
        // only once.
        Runnable open = () -> { if (!opened[0]) { opened[0] = true; launchTwa(); } };
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(t -> {
                // A failed fetch still launches, just without a token.
                if (t.isSuccessful()) FcmService.save(this, t.getResult());
                h.post(open);
            });
        } catch (Exception e) {
            return true; // не смогли подключиться — окно всё равно открываем
        }
        h.postDelayed(open, 4000); // сеть может быть плохой — не держим дольше
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Выше API 26 — портрет с учётом настроек пользователя, ниже — ориентацию не задаём.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Добавляет к адресу запуска метки приложения: источник, схему возврата,
     * пакет, версию и FCM-токен.
     */
    @Override
    protected Uri getLaunchingUrl() {
        Uri.Builder b = super.getLaunchingUrl().buildUpon()
                .appendQueryParameter("src", "android")
                .appendQueryParameter("opener", "com.dormelor.app.open")
                .appendQueryParameter("pkg", getPackageName());
        try {
            // If the version lookup fails, av is left out.
            b.appendQueryParameter("av", String.valueOf(
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionCode));
        } catch (Exception ignored) {}
        // A token arriving after the 4 s limit is still stored and is sent on a later launch.
        String fcm = FcmService.token(this);
        if (!fcm.isEmpty()) b.appendQueryParameter("fcm", fcm);
        return b.build();
    }
}
