/*
 * Tests MediaFallbackActivity, which shows the service in a WebView and answers the page's
 * requests through its WebChromeClient. Each test reaches the activity as a link would, through
 * MainActivity, and then drives the client callbacks directly. Those callbacks cover camera and
 * microphone requests, geolocation prompts, file choosing, and JavaScript prompt() messages that
 * the page uses as commands. Commands and permissions are honoured only for the service origin and
 * for service pages. Android permission dialogs are answered through the shadow activity, and the
 * activity replies to the page by evaluating JavaScript. Back navigation skips sign-in and foreign
 * entries in the history.
 */
package com.brivinia.erp;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE;
import static android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.Uri;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.JsPromptResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowLooper;

/**
 * ShadowFileChooserParams is installed for every test here, so a picker result handed to the
 * activity is read through its parseResult.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaFallbackActivityTest.ShadowFileChooserParams.class)
public class MediaFallbackActivityTest {
    private static final String SERVICE = "https://erp.example.com";
    private static final String FOREIGN = "https://elsewhere.example.org";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * open() replaces both fields, so a test that opens twice talks to the second page activity.
     */
    private MediaFallbackActivity activity;
    private WebView page;

    /** Opens url as a link does: into MainActivity, then the page activity it starts. */
    private void open(String url) {
        Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(app.getPackageName())).setup();
        // The page activity is built from the very intent that MainActivity started.
        activity = Robolectric.buildActivity(MediaFallbackActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The WebView is expected to be the first child of the content view; the tests reach its
        // client through it.
        page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The page's prompt(message): its answer, "cancelled", or "unhandled" for the WebView. */
    private String prompt(String origin, String message) {
        // A one-element array lets the lambda below store the answer.
        String[] answer = {null};
        JsPromptResult result =
                new JsPromptResult(done -> answer[0] = ((JsPromptResult) done).getStringResult());
        // A false return means the client left the prompt to the WebView's default handling.
        if (!page.getWebChromeClient().onJsPrompt(page, origin, message, "", result)) {
            return "unhandled";
        }
        // A cancelled result wins over any stored answer; otherwise the confirmed string, such as
        // "native" or "opened", is returned.
        return ((ShadowJsResult) Shadow.extract(result)).wasCancelled() ? "cancelled" : answer[0];
    }

    /** Answers the last permission dialog: the given permissions are granted, the rest denied. */
    private void answerPermissions(String... granted) {
        // Every requested permission missing from granted is denied; with no arguments all are
        // denied.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            boolean grant = Arrays.asList(granted).contains(asked.requestedPermissions[i]);
            // Granting in the shadow too matters: later requests check the real permission state,
            // not this answer, as the second location prompt shows.
            if (grant) shadowOf(activity).grantPermissions(asked.requestedPermissions[i]);
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // The result goes back with the request's own code and permission order, as the platform
        // would deliver it.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    private String[] requestedPermissions() {
        return shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    }

    /** A page's camera or microphone request; outcome is the granted resources or "denied". */
    private static class MediaRequest extends PermissionRequest {
        private final String origin;
        private final String[] resources;
        /**
         * Stays null until the activity grants or denies, which tells a test that the request is
         * still waiting on a dialog.
         */
        String outcome;

        MediaRequest(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        /**
         * Arrays.toString makes the outcome comparable to a string such as "[" +
         * RESOURCE_VIDEO_CAPTURE + "]".
         */
        @Override public void grant(String[] granted) { outcome = Arrays.toString(granted); }
        @Override public void deny() { outcome = "denied"; }
    }

    private MediaRequest media(String origin, String... resources) {
        MediaRequest request = new MediaRequest(origin, resources);
        page.getWebChromeClient().onPermissionRequest(request);
        return request;
    }

    /**
     * Returns the array itself, not its element, so a test can read an answer that arrives later,
     * after the permission dialog.
     */
    private String[] location(String origin) {
        String[] answer = {null};
        page.getWebChromeClient().onGeolocationPermissionsShowPrompt(origin,
                (asker, allow, retain) -> answer[0] = asker + (allow ? " allowed" : " denied"));
        return answer;
    }

    /**
     * A single-file chooser whose intent asks for content of any type.
     */
    private static class FilePicker extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[0]; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        }
    }

    /** Stands in for the WebView provider's reading of the picker's result. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Only an OK result that carries a data URI yields a one-element array; a cancelled or
            // empty pick yields null.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null
                    ? new Uri[] {data.getData()} : null;
        }
    }

    private boolean chooseFile(ValueCallback<Uri[]> callback) {
        // Returns the client's answer: true when it takes the callback, false when it refuses.
        return page.getWebChromeClient().onShowFileChooser(page, callback, new FilePicker());
    }

    @Test
    public void pageShowsTheServiceInATaggedWebView() {
        open(SERVICE + "/reports");
        assertEquals(SERVICE + "/reports", shadowOf(page).getLastLoadedUrl());
        RoboWebSettings settings = (RoboWebSettings) page.getSettings();
        // The test expects these app markers to be appended after the default user agent.
        assertTrue(settings.getUserAgentString().endsWith(" BriviNiaEmbedded/1.1.21"
                + " SahmCallBrowser/1 SahmCallInApp/1 SahmNativeCall/1"));
        assertTrue(settings.getGeolocationEnabled());
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // System-bar insets of 48 at the top and 24 at the bottom must become the content view's
        // padding.
        content.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 48, 0, 24)).build());
        assertEquals(48, content.getPaddingTop());
        assertEquals(24, content.getPaddingBottom());
    }

    @Test
    public void backSkipsSignInAndForeignPagesThenMovesTheTaskBack() {
        open(SERVICE + "/home");
        // The pushed history, oldest first, is home, setup/next, login, login/reset, logout, setup
        // and account/first-login, then a foreign page, then reports as the current entry.
        for (String path : new String[] {"/home", "/setup/next", "/login", "/login/reset", "/logout",
                "/setup", "/account/first-login"}) {
            shadowOf(page).pushEntryToHistory(SERVICE + path);
        }
        shadowOf(page).pushEntryToHistory(FOREIGN + "/news");
        shadowOf(page).pushEntryToHistory(SERVICE + "/reports");
        // From reports, back skips the foreign page and then account/first-login, setup, logout,
        // login/reset and login. It stops at setup/next, so only the exact /setup path is skipped,
        // not paths below it.
        activity.onBackPressed();
        assertEquals(SERVICE + "/setup/next", page.getUrl());
        activity.onBackPressed();
        // The next back lands on home, an ordinary entry.
        assertEquals(SERVICE + "/home", page.getUrl());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        // With no earlier entry left, back moves the task to the back.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void mediaRequestGrantsWhatIsAllowedAndAsksForTheRest() {
        open(SERVICE + "/voice-channels/42");
        // Camera is already granted, so a video-only request is granted at once without a dialog.
        shadowOf(activity).grantPermissions(CAMERA);
        assertEquals("[" + RESOURCE_VIDEO_CAPTURE + "]", media(SERVICE, RESOURCE_VIDEO_CAPTURE).outcome);
        MediaRequest call = media(SERVICE, RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE);
        // For video plus audio, only the missing RECORD_AUDIO is requested and the page's request
        // waits.
        assertArrayEquals(new String[] {RECORD_AUDIO}, requestedPermissions());
        assertNull(call.outcome);
        // A second request while the dialog is open is denied at once.
        assertEquals("denied", media(SERVICE, RESOURCE_AUDIO_CAPTURE).outcome);
        // Denying the microphone still grants the video part that was already allowed.
        answerPermissions();
        assertEquals("[" + RESOURCE_VIDEO_CAPTURE + "]", call.outcome);
    }

    @Test
    public void locationIsAllowedWithEitherLocationPermission() {
        open(SERVICE + "/map");
        String[] answer = location(SERVICE);
        // Both location permissions are requested together in one dialog.
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION},
                requestedPermissions());
        // A second geolocation prompt while the dialog is open is denied at once.
        assertEquals(SERVICE + " denied", location(SERVICE)[0]);
        // Coarse location alone is enough: the waiting prompt is allowed, and a later prompt is
        // allowed without another dialog.
        answerPermissions(ACCESS_COARSE_LOCATION);
        assertEquals(SERVICE + " allowed", answer[0]);
        assertEquals(SERVICE + " allowed", location(SERVICE)[0]);
    }

    @Test
    public void permissionDenialsAnswerThePageWithARefusal() {
        open(SERVICE + "/voice-channels/42");
        MediaRequest microphone = media(SERVICE, RESOURCE_AUDIO_CAPTURE);
        answerPermissions();
        assertEquals("denied", microphone.outcome);
        String[] answer = location(SERVICE);
        answerPermissions();
        assertEquals(SERVICE + " denied", answer[0]);
        // Native call setup requests a permission; denying it makes the activity call
        // showAndroidCallError through optional chaining, so a page without that function does not
        // throw.
        prompt(SERVICE, "sahm-native-call-setup");
        answerPermissions();
        assertEquals("window.showAndroidCallError?.()", shadowOf(page).getLastEvaluatedJavascript());
        // An interrupted dialog gives no results at all, which counts as a denial too.
        open(SERVICE + "/voice-channels/42");
        prompt(SERVICE, "sahm-native-call-setup");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[0]);
        assertEquals("window.showAndroidCallError?.()", shadowOf(page).getLastEvaluatedJavascript());
    }

    @Test
    public void foreignOriginsAndPagesAreRefused() {
        open(SERVICE + "/voice-channels/42");
        // Even with every permission granted, requests from another origin are refused.
        shadowOf(activity).grantPermissions(CAMERA, ACCESS_FINE_LOCATION, POST_NOTIFICATIONS);
        assertEquals("denied", media(FOREIGN, RESOURCE_VIDEO_CAPTURE).outcome);
        assertEquals(FOREIGN + " denied", location(FOREIGN)[0]);
        // Each command prompt from a foreign origin is cancelled rather than left to the WebView.
        for (String message : new String[] {"sahm-open-call-in-chrome", "sahm-native-call-setup",
                "sahm-enable-background-notifications"}) {
            assertEquals("cancelled", prompt(FOREIGN, message));
        }
        // Once the loaded page itself is foreign, the call commands are cancelled even when the
        // reported origin is the service.
        page.loadUrl(FOREIGN + "/voice-channels/42");
        assertEquals("cancelled", prompt(SERVICE, "sahm-open-call-in-chrome"));
        assertEquals("cancelled", prompt(SERVICE, "sahm-native-call-setup"));
        // None of these refused commands started an activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void fileChooserHandsThePickBackAndOpensOneAtATime() {
        open(SERVICE + "/documents");
        List<Uri[]> picked = new ArrayList<>();
        assertTrue(chooseFile(picked::add));
        // While a chooser is open, a second one is refused.
        assertFalse(chooseFile(picked::add));
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://files/1")));
        // The picked URI comes back through parseResult as a one-element array.
        assertArrayEquals(new Uri[] {Uri.parse("content://files/1")}, picked.get(0));
        // A cancelled picker hands back null and frees the chooser.
        assertTrue(chooseFile(picked::add));
        shadowOf(activity).receiveResult(shadowOf(app).getNextStartedActivity(),
                Activity.RESULT_CANCELED, null);
        assertNull(picked.get(1));
        // After the cancel, a new chooser is accepted again.
        assertTrue(chooseFile(picked::add));
    }

    @Test
    public void voiceChannelOpensInChromeOrAnswersUnavailable() {
        open(SERVICE + "/voice-channels/42?tab=chat");
        // checkActivities(true) makes a start fail when nothing resolves the intent, so with no
        // browser installed the command answers "unavailable".
        shadowOf(app).checkActivities(true);
        assertEquals("unavailable", prompt(SERVICE, "sahm-open-call-in-chrome"));
        // Registers an activity in the com.android.chrome package that views https links.
        ComponentName chrome = new ComponentName("com.android.chrome", "com.android.chrome.Main");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chrome);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chrome, view);
        assertEquals("opened", prompt(SERVICE, "sahm-open-call-in-chrome"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.chrome", opened.getPackage());
        // The call page opens in that package with its query dropped: ?tab=chat is not passed on.
        assertEquals(SERVICE + "/voice-channels/42", opened.getDataString());
        // A channel number with a leading zero is not accepted as a call page, so the command is
        // cancelled.
        open(SERVICE + "/voice-channels/042");
        assertEquals("cancelled", prompt(SERVICE, "sahm-open-call-in-chrome"));
    }

    @Test
    public void nativeCallSetupHandsTheMessagingTokenToThePage() {
        open(SERVICE + "/voice-channels/42");
        // Setup answers "native" at once and asks for POST_NOTIFICATIONS.
        assertEquals("native", prompt(SERVICE, "sahm-native-call-setup"));
        assertArrayEquals(new String[] {POST_NOTIFICATIONS}, requestedPermissions());
        answerPermissions(POST_NOTIFICATIONS);
        // Idling the main looper lets the token be handed to the page after the grant.
        ShadowLooper.idleMainLooper();
        String registered = shadowOf(page).getLastEvaluatedJavascript();
        // The pattern checks only the shape: one call of registerAndroidCallToken with a single
        // non-empty quoted string.
        assertTrue(registered, registered.matches(
                "window\\.registerAndroidCallToken\\?\\.\\(\"[^\"]+\"\\)"));
        open(SERVICE + "/home");
        // A fresh page on another path restores, and the page receives the same call as after
        // setup.
        assertEquals("native", prompt(SERVICE, "sahm-native-call-restore"));
        ShadowLooper.idleMainLooper();
        assertEquals(registered, shadowOf(page).getLastEvaluatedJavascript());
    }

    @Test
    public void restoreSendsATokenOnlyAfterSetup() {
        open(SERVICE + "/home");
        shadowOf(activity).grantPermissions(POST_NOTIFICATIONS);
        assertEquals("native", prompt(SERVICE, "sahm-native-call-restore"));
        ShadowLooper.idleMainLooper();
        // Restore before any setup evaluates nothing, even with notifications allowed.
        assertNull(shadowOf(page).getLastEvaluatedJavascript());
        // With notifications already allowed, setup sends the token at once.
        assertEquals("native", prompt(SERVICE, "sahm-native-call-setup"));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().startsWith(
                "window.registerAndroidCallToken?.("));
    }

    @Test
    public void callSoundOpensTheCallChannelSettings() {
        open(SERVICE + "/home");
        assertEquals("native", prompt(SERVICE, "sahm-native-call-sound"));
        assertNotNull(app.getSystemService(NotificationManager.class)
                .getNotificationChannel(NativeCallMessagingService.CHANNEL));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        // The settings screen targets this package's call channel by its id.
        assertEquals("incoming_video_calls", settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void backgroundNotificationPromptReopensMainActivityForSetup() {
        open(SERVICE + "/home");
        // The command answers "opened" and restarts MainActivity with the setup action that
        // MainActivityTest exercises.
        assertEquals("opened", prompt(SERVICE, "sahm-enable-background-notifications"));
        Intent setup = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), setup.getComponent().getClassName());
        assertEquals(MainActivity.ENABLE_BACKGROUND_NOTIFICATIONS, setup.getAction());
    }

    @Test
    public void otherPromptsAreLeftToTheWebView() {
        open(SERVICE + "/home");
        // A prompt that is not a command is not handled, which leaves it to the WebView.
        assertEquals("unhandled", prompt(SERVICE, "Your name?"));
    }
}
