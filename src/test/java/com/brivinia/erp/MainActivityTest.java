/*
 * Tests MainActivity as the app's entry point: it starts MediaFallbackActivity with the linked URL
 * when that is a service URL, or with the app URL otherwise, and then finishes. On a device with a
 * secure lock it asks for an unlock first, through BiometricPrompt by default and through the
 * keyguard's credential screen below API 30, and it opens nothing if the unlock fails. The
 * ENABLE_BACKGROUND_NOTIFICATIONS action instead hands the service root to an installed browser
 * over a Custom Tabs session. When no such browser can be bound, it shows a toast and finishes.
 * Each test reads the shadow application's next started activity to see what was opened.
 */
package com.brivinia.erp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The page the launcher opens; links on any other host are expected to fall back to this URL.
     */
    static final String APP_URL = "https://erp.example.com/home";
    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity start(Intent intent) {
        // setup() runs create, start and resume, so anything the activity starts during launch is
        // already recorded when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private Intent link(String url) {
        // setPackage restricts the VIEW intent to this app, the way a link handed to the app
        // arrives.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(app.getPackageName());
    }

    /** The URL of the MediaFallbackActivity that was started next, or null when none was. */
    private String openedPage() {
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) return null;
        // Asserting the component makes a start of any other activity fail the test instead of
        // being read as a page.
        assertEquals(MediaFallbackActivity.class.getName(), next.getComponent().getClassName());
        return next.getDataString();
    }

    private void secureLock() {
        // Marks the device as secure, which makes the activity demand an unlock before it opens
        // anything.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
    }

    @Test
    public void launcherOpensAppUrlAndServiceLinksOpenThemselves() {
        // The activity finishes right after starting the page, so it leaves no screen of its own
        // behind.
        assertTrue(start(launcher()).isFinishing());
        assertEquals(APP_URL, openedPage());
        start(link("https://erp.example.com/voice-channels/7?video=1"));
        assertEquals("https://erp.example.com/voice-channels/7?video=1", openedPage());
        // A link on another host does not open itself; the activity opens the app URL instead.
        start(link("https://elsewhere.example.org/voice-channels/7"));
        assertEquals(APP_URL, openedPage());
    }

    @Test
    public void onlyPlainHttpsLinksOnTheAppHostAreServiceUrls() {
        Uri appUrl = Uri.parse(APP_URL);
        // 443 is the https default port, so an explicit :443 still counts as the app host.
        assertTrue(MainActivity.isServiceUrl(Uri.parse("https://erp.example.com:443/a"), appUrl));
        // The rest must all be refused: plain http, a host that only begins with the app host,
        // another port, user info before the host, and null.
        assertFalse(MainActivity.isServiceUrl(Uri.parse("http://erp.example.com/a"), appUrl));
        assertFalse(MainActivity.isServiceUrl(Uri.parse("https://erp.example.com.evil.org/a"), appUrl));
        assertFalse(MainActivity.isServiceUrl(Uri.parse("https://erp.example.com:8443/a"), appUrl));
        assertFalse(MainActivity.isServiceUrl(Uri.parse("https://user@erp.example.com/a"), appUrl));
        assertFalse(MainActivity.isServiceUrl(null, appUrl));
    }

    @Test
    public void secureLockOpensTheServiceOnlyAfterBiometricUnlock() {
        secureLock();
        start(launcher());
        // The prompt is already showing after setup, with its title and subtitle taken from the
        // two unlock strings.
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        assertEquals(app.getString(R.string.unlock_title), prompt.getTitle());
        assertEquals(app.getString(R.string.unlock_description), prompt.getSubtitle());
        // Nothing is opened while the prompt waits for an answer.
        assertNull(openedPage());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // Idling the main looper lets the queued authentication callback run before the test
        // checks for the page.
        ShadowLooper.idleMainLooper();
        assertEquals(APP_URL, openedPage());
    }

    @Test
    public void failedBiometricUnlockFinishesWithoutOpening() {
        secureLock();
        MainActivity main = start(launcher());
        // A user cancel is one error case; the activity must finish without starting a page.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled");
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());
        assertNull(openedPage());
    }

    @Test
    public void belowApi30TheKeyguardConfirmsTheCredential() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to Q (API 29) to take the pre-30 path, and the finally block restores
        // it so later tests in the same JVM see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            secureLock();
            MainActivity confirmed = start(launcher());
            // Below API 30 the activity starts the keyguard's confirm-credential screen instead of
            // showing a prompt.
            Intent credential = shadowOf(app).getNextStartedActivity();
            assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, credential.getAction());
            // Handing RESULT_OK back as that screen's result lets the activity go on and open the
            // app URL.
            shadowOf(confirmed).receiveResult(credential, Activity.RESULT_OK, null);
            assertEquals(APP_URL, openedPage());

            MainActivity refused = start(launcher());
            // RESULT_CANCELED from the credential screen makes the activity finish with no page.
            shadowOf(refused).receiveResult(shadowOf(app).getNextStartedActivity(),
                    Activity.RESULT_CANCELED, null);
            assertTrue(refused.isFinishing());
            assertNull(openedPage());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /** A browser that can open trusted web activities: its Custom Tabs service grants sessions. */
    private static class TrustedBrowser extends CustomTabsService {
        @Override protected boolean warmup(long flags) { return true; }
        /**
         * newSession returning true grants the session; the other callbacks return refusals or
         * null.
         */
        @Override protected boolean newSession(CustomTabsSessionToken session) { return true; }
        @Override protected boolean mayLaunchUrl(CustomTabsSessionToken session, Uri url,
                Bundle extras, List<Bundle> others) { return false; }
        @Override protected Bundle extraCommand(String command, Bundle args) { return null; }
        @Override protected boolean updateVisuals(CustomTabsSessionToken session, Bundle bundle) {
            return false;
        }
        @Override protected boolean requestPostMessageChannel(CustomTabsSessionToken session,
                Uri origin) { return false; }
        @Override protected int postMessage(CustomTabsSessionToken session, String message,
                Bundle extras) { return RESULT_FAILURE_DISALLOWED; }
        @Override protected boolean validateRelationship(CustomTabsSessionToken session,
                int relation, Uri origin, Bundle extras) { return false; }
        @Override protected boolean receiveFile(CustomTabsSessionToken session, Uri uri,
                int purpose, Bundle extras) { return false; }
    }

    /**
     * Registers a browser package in the shadow package manager. Its activity views http and https
     * links as browsable and default, and its service answers the Custom Tabs connection action
     * with the trusted-web-activity category. The method returns the service so a test can attach
     * a binder to it.
     */
    private ComponentName installTrustedBrowser() {
        ComponentName activity = new ComponentName("org.example.browser", "org.example.browser.Main");
        ComponentName service = new ComponentName("org.example.browser", "org.example.browser.Tabs");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        view.addDataScheme("https");
        IntentFilter tabs = new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        tabs.addCategory(CustomTabsService.TRUSTED_WEB_ACTIVITY_CATEGORY);
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.signingInfo = new SigningInfo();
        // The package is given one signing certificate through its signing info.
        shadowOf(browser.signingInfo).setSignatures(new Signature[] {new Signature("0b0e")});
        shadowOf(app.getPackageManager()).installPackage(browser);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, view);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, tabs);
        return service;
    }

    @Test
    public void notificationSetupOpensTheServiceRootInATrustedBrowser() {
        ComponentName service = installTrustedBrowser();
        // Binding to the browser's service yields TrustedBrowser's binder, so the Custom Tabs
        // connection reaches newSession.
        shadowOf(app).setComponentNameAndServiceForBindService(service,
                new TrustedBrowser().onBind(new Intent()));
        start(new Intent(MainActivity.ENABLE_BACKGROUND_NOTIFICATIONS)
                .setData(Uri.parse("https://erp.example.com/settings?tab=2")));
        // Idling the main looper lets the service connection and session callbacks run before the
        // started activity is read.
        ShadowLooper.idleMainLooper();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals("org.example.browser", browser.getPackage());
        // Only the origin's root is expected to open: the path and the query of the data URL are
        // dropped.
        assertEquals("https://erp.example.com/", browser.getDataString());
        // This Custom Tabs extra asks the browser to launch the page as a trusted web activity.
        assertTrue(browser.getBooleanExtra(
                "android.support.customtabs.extra.LAUNCH_AS_TRUSTED_WEB_ACTIVITY", false));
    }

    @Test
    public void notificationSetupWithoutABrowserLaunchShowsTheToast() {
        // With no browser installed, the activity shows the browser-required toast and finishes
        // without a page.
        MainActivity noBrowser = start(new Intent(MainActivity.ENABLE_BACKGROUND_NOTIFICATIONS));
        String required = app.getString(R.string.notifications_browser_required);
        assertEquals(required, ShadowToast.getTextOfLatestToast());
        assertTrue(noBrowser.isFinishing());
        assertNull(openedPage());

        // Clears the earlier toast so the next check sees only the toast from the second start.
        ShadowToast.reset();
        installTrustedBrowser();
        // A matching browser now exists, but bindService throws SecurityException; the same toast
        // is expected as when there is no browser.
        shadowOf(app).setThrowInBindService(new SecurityException("not allowed"));
        MainActivity failed = start(new Intent(MainActivity.ENABLE_BACKGROUND_NOTIFICATIONS));
        assertEquals(required, ShadowToast.getTextOfLatestToast());
        assertTrue(failed.isFinishing());
        assertNull(openedPage());
    }
}
