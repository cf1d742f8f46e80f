package com.dormelor.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.androidbrowserhelper.trusted.TwaProviderPicker;

import java.util.Arrays;
import java.util.List;

/**
 * Открывает разрешённую ссылку из параметра u в браузере; для хоста back
 * возвращает её в LauncherActivity.
 */
public class PayActivity extends Activity {

    /** схема возврата в приложение */
    static final String SCHEME = "com.dormelor.app.open";

    /** разрешённые хосты */
    static final List<String> HOSTS = Arrays.asList(
            "service.example", "ru.service.example", "www.service.example", "checkout.stripe.com");

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Any failure, including a missing or unparsable u, ends quietly; the activity always
        // finishes without showing UI.
        try {
            Uri d  = getIntent() != null ? getIntent().getData() : null;
            String raw = d != null ? d.getQueryParameter("u") : null;
            Uri u = raw != null ? Uri.parse(raw) : null;
            // The host of the incoming link d, not of u, picks the route.
            if (u != null && allowed(u)) {
                // "back" — вернуться со ссылкой в приложение
                if ("back".equals(d.getHost()))
                    startActivity(new Intent(Intent.ACTION_VIEW, u, this, LauncherActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                else browse(withOpener(u));
            }
        } catch (Exception ignored) {}
        finish();
    }

    private static boolean allowed(Uri u) {
        // The host is compared in lowercase; a link without a host never matches.
        String h = u.getHost() == null ? "" : u.getHost().toLowerCase();
        if (!HOSTS.contains(h)) return false;
        // Listed hosts pass only over https.
        if ("https".equals(u.getScheme())) return true;
        return "http".equals(u.getScheme()) && (h.equals("localhost") || h.equals("127.0.0.1"));
    }

    /** Открывает ссылку в TWA-провайдере, иначе в Chrome; если нет ни того,
        ни другого — ничего не делает. */
    private void browse(Uri uri) {
        Intent i = new Intent(Intent.ACTION_VIEW, uri)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String provider = null;
        try { provider = TwaProviderPicker.pickProvider(getPackageManager()).provider; }
        catch (Exception ignored) {}
        // setPackage rewrites the same intent on each round; the picked provider is tried before
        // Chrome.
        for (String pkg : new String[] {provider, "com.android.chrome"}) {
            if (pkg == null) continue;
            try { startActivity(i.setPackage(pkg)); return; }
            catch (ActivityNotFoundException ignore) {}
        }
    }

    /**
     * Дописывает во фрагмент ссылки пакет приложения и схему возврата.
     * Ссылки checkout.stripe.com не трогаем.
     */
    private Uri withOpener(Uri u) {
        if ("checkout.stripe.com".equals(u.getHost())) return u;
        String f = u.getEncodedFragment();
        // Example: fragment "a=1" becomes "a=1&pkg=<package>&op=com.dormelor.app.open"; with no
        // fragment, the "a=1&" part is absent.
        f = (f == null || f.isEmpty() ? "" : f + "&")
                + "pkg=" + getPackageName()
                + "&op=" + SCHEME;
        return u.buildUpon().encodedFragment(f).build();
    }
}
