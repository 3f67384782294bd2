/*
 * Stand-in for Firebase's FirebaseApp, which needs Google Play services: the app counts as
 * configured when its resources hold a non-empty google_app_id, as the real SDK reads it at start.
 */
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public final class FirebaseApp {
    private static FirebaseApp defaultApp;
    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        int appId = context.getResources()
                .getIdentifier("google_app_id", "string", context.getPackageName());
        if (appId == 0 || context.getString(appId).isEmpty()) return Collections.emptyList();
        defaultApp = new FirebaseApp(context.getApplicationContext());
        return Collections.singletonList(defaultApp);
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) throw new IllegalStateException("FirebaseApp is not configured");
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
