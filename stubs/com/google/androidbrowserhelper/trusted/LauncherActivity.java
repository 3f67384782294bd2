/*
 * Replaces android-browser-helper's LauncherActivity: 2.0.0, the only version the Maven registry
 * serves, has no launchTwa() or getUrlForIntent(Intent) for MainActivity to override. The build
 * leaves 2.0.0's copy out. The launch itself goes through 2.0.0's real TwaLauncher.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

public class LauncherActivity extends Activity {
    private TwaLauncher launcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchTwa();
    }

    /**
     * Opens the intent's URL, or the manifest's default URL, in a trusted web activity; with no
     * such browser the fallback strategy takes over. The launcher finishes once either is done.
     */
    protected void launchTwa() {
        Uri url = getUrlForIntent(getIntent());
        if (url == null) url = Uri.parse(LauncherActivityMetadata.parse(this).defaultUrl);
        launcher = new TwaLauncher(this);
        launcher.launch(new TrustedWebActivityIntentBuilder(url), null, this::finish,
                getFallbackStrategy());
    }

    protected TwaLauncher.FallbackStrategy getFallbackStrategy() {
        return TwaLauncher.CCT_FALLBACK_STRATEGY;
    }

    protected Uri getUrlForIntent(Intent intent) {
        return intent == null ? null : intent.getData();
    }

    @Override
    protected void onDestroy() {
        if (launcher != null) launcher.destroy();
        super.onDestroy();
    }
}
