/*
 * Stand-in for androidbrowserhelper's LauncherActivity. Maven Central serves only 2.0.0, whose
 * LauncherActivity lacks shouldLaunchImmediately() and launchTwa(); the build leaves that one class
 * out and compiles this one in its place, with only the members the app calls or overrides. It
 * launches through 2.0.0's TwaLauncher: the intent's data when there is one, else the manifest's
 * DEFAULT_URL read with LauncherActivityMetadata.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the library's onCreate, which can first show a splash screen from the manifest
        // metadata, this one goes straight to the launch check.
        if (shouldLaunchImmediately()) launchTwa();
    }

    /** Returning false defers the launch to a later launchTwa() call. */
    protected boolean shouldLaunchImmediately() {
        return true;
    }

    protected void launchTwa() {
        new TwaLauncher(this).launch(getLaunchingUrl());
    }

    protected Uri getLaunchingUrl() {
        Uri data = getIntent().getData();
        return data != null ? data : Uri.parse(LauncherActivityMetadata.parse(this).defaultUrl);
    }
}
