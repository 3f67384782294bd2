package com.brivinia.erp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as its users do, from the launcher or from a link given as
 * -Dlink=URL, follows MainActivity to the screen it opens and prints that screen and its URL.
 * Not one of the tests: mvn -q test -Dtest=StartApp [-Dlink=URL]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app.getPackageName());
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) {
            System.out.println("MainActivity opened no screen");
            return;
        }
        Class<? extends Activity> screen =
                (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity opened = Robolectric.buildActivity(screen, next).setup().get();
        ViewGroup content = opened.findViewById(android.R.id.content);
        String url = content.getChildAt(0) instanceof WebView
                ? shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl() : "(no web view)";
        System.out.println("MainActivity opened " + screen.getSimpleName() + " on " + url);
    }
}
