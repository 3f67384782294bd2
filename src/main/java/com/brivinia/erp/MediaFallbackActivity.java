/*
 * Hosts the service in the embedded web view and connects page requests to Android permissions,
 * system pickers and push messaging. onCreate finds the WebView built by WebViewFallbackActivity,
 * tags its user agent and installs a WebChromeClient. That client handles camera and microphone,
 * geolocation, the file chooser, and a set of prompt() messages that serve as a page-to-app
 * channel. Requests that wait for a permission dialog or an activity result are parked in fields
 * and finished in onRequestPermissionsResult or onActivityResult, so at most one of each kind is
 * open at a time. The media, location and prompt handlers first check the origin with
 * MainActivity.isServiceUrl.
 */
package com.brivinia.erp;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.androidbrowserhelper.trusted.LauncherActivityMetadata;
import com.google.androidbrowserhelper.trusted.WebViewFallbackActivity;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class MediaFallbackActivity extends WebViewFallbackActivity {
    private static final int MEDIA_REQUEST = 41;
    private static final int FILE_REQUEST = 42;
    private static final int LOCATION_REQUEST = 43;
    private static final int NOTIFICATION_REQUEST = 44;
    private static final String ENABLE_NOTIFICATIONS_PROMPT =
            "sahm-enable-background-notifications";
    /**
     * The web media request waiting on the runtime permission dialog. It is cleared when the page
     * cancels it or when the result arrives.
     */
    private PermissionRequest pending;
    /**
     * True while a media permission dialog is open. Any other media request during that time is
     * denied outright.
     */
    private boolean requesting;
    /**
     * The page's file chooser callback while the picker activity is open. A non-null value blocks
     * a second chooser.
     */
    private ValueCallback<Uri[]> fileSelection;
    /**
     * The geolocation callback and its origin are stored together while the location dialog is
     * open. completeLocationRequest answers and clears both.
     */
    private GeolocationPermissions.Callback locationCallback;
    private String locationOrigin;
    /**
     * The service WebView found in onCreate. It stays null when the content has no WebView, and
     * then back press only moves the task to the back.
     */
    private WebView page;
    /**
     * The WebView that asked for native-call setup, held while the notification permission dialog
     * is open.
     */
    private WebView nativePushView;

    /**
     * Builds the base class's launch intent from the manifest metadata, then points it at this
     * subclass so the overrides here take effect.
     */
    static Intent launchIntent(Context context, Uri uri) {
        return createLaunchIntent(context, uri, LauncherActivityMetadata.parse(context))
                .setClass(context, MediaFallbackActivity.class);
    }

    @Override
    public void onBackPressed() {
        if (page != null) {
            Uri appUrl = Uri.parse(getString(R.string.app_url));
            WebBackForwardList history = page.copyBackForwardList();
            int current = history.getCurrentIndex();
            // Go back to the nearest earlier service page that is not a sign-in page.
            for (int index = current - 1; index >= 0; index -= 1) {
                Uri previous = Uri.parse(history.getItemAtIndex(index).getUrl());
                if (MainActivity.isServiceUrl(previous, appUrl) && !isAuthenticationPage(previous)) {
                    // The offset is negative. For example, with current at 3 and the nearest
                    // accepted entry at 1, goBackOrForward(-2) jumps over the sign-in entry at 2.
                    page.goBackOrForward(index - current);
                    return;
                }
            }
        }
        // When no such entry exists, the task goes to the background instead of finishing, so the
        // loaded page is kept.
        moveTaskToBack(true);
    }

    /**
     * Paths must match exactly, except /login, whose subpaths also count. So /login/reset is
     * skipped but /setup/next is not.
     */
    private static boolean isAuthenticationPage(Uri previous) {
        String path = previous.getPath();
        return path != null
                && ("/login".equals(path)
                || path.startsWith("/login/")
                || "/logout".equals(path)
                || "/setup".equals(path)
                || "/account/first-login".equals(path));
    }

    @Override
    protected void onStop() {
        // Writes cookies to storage whenever the activity leaves the screen, so the session
        // survives if the process is later killed.
        CookieManager.getInstance().flush();
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        ViewGroup content = findViewById(android.R.id.content);
        // Without a WebView as the first child, none of the setup below is applied.
        if (content == null || !(content.getChildAt(0) instanceof WebView)) return;
        WebView view = (WebView) content.getChildAt(0);
        page = view;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // From API 35 the content is drawn edge to edge; pad it by the system bars, cutout and keyboard.
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            // Dark status bar icons over the light background colour set on the padded content.
            WindowCompat.getInsetsController(getWindow(), content).setAppearanceLightStatusBars(true);
            content.setBackgroundColor(0xFFF6F4F5);
            ViewCompat.setOnApplyWindowInsetsListener(content, (padded, insets) -> {
                Insets bars = insets.getInsets(
                        WindowInsetsCompat.Type.systemBars()
                                | WindowInsetsCompat.Type.displayCutout()
                                | WindowInsetsCompat.Type.ime()
                );
                // The content is padded by the largest of system bars, display cutout and keyboard
                // on each side, so the page is never drawn under them.
                padded.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                // The insets are returned unconsumed, so child views still receive them.
                return insets;
            });
            ViewCompat.requestApplyInsets(content);
        }
        // getWebChromeClient exists only from API 26, so older devices delegate to a default
        // client.
        WebChromeClient original = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? view.getWebChromeClient()
                : new WebChromeClient();
        Uri service = Uri.parse(getString(R.string.app_url));
        String agent = view.getSettings().getUserAgentString();
        // Native calls are advertised only when at least one FirebaseApp has been initialized for
        // this context.
        boolean nativeCalls = !FirebaseApp.getApps(this).isEmpty();
        // Appends marker tokens to the default user agent so pages can tell they run in this view.
        // The native-call token is added only when nativeCalls is true.
        view.getSettings().setUserAgentString(
                agent + " BriviNiaEmbedded/1.1.21"
                        + " SahmCallBrowser/1 SahmCallInApp/1"
                        + (nativeCalls ? " SahmNativeCall/1" : "")
        );
        view.getSettings().setGeolocationEnabled(true);
        view.getSettings().setMediaPlaybackRequiresUserGesture(false);
        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(
                    String origin,
                    GeolocationPermissions.Callback callback
            ) {
                // Foreign origins are refused. A second prompt while one is already waiting is
                // also refused, because only one callback can be stored. The final false means the
                // choice is not remembered.
                if (!MainActivity.isServiceUrl(Uri.parse(origin), service) || locationCallback != null) {
                    callback.invoke(origin, false, false);
                    return;
                }
                // Either fine or coarse location permission is enough to allow the request.
                if (hasLocationPermission()) {
                    callback.invoke(origin, true, false);
                    return;
                }
                locationOrigin = origin;
                locationCallback = callback;
                requestPermissions(new String[] {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }, LOCATION_REQUEST);
            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                // Called when the page withdraws the prompt. Any stored callback is answered with
                // deny and cleared.
                completeLocationRequest(false);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Denied while another media dialog is open or when the origin is not the service.
                if (requesting || !MainActivity.isServiceUrl(request.getOrigin(), service)) {
                    request.deny();
                    return;
                }
                List<String> missing = new ArrayList<>();
                // Collects the Android permissions still missing for the requested resources.
                // Resources with no mapped permission add nothing here.
                for (String kind : request.getResources()) {
                    String permission = mediaPermission(kind);
                    if (permission != null
                            && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        missing.add(permission);
                    }
                }
                if (missing.isEmpty()) {
                    // There is nothing to ask for, so grantAllowedMedia grants the resources
                    // already covered and denies if there are none.
                    grantAllowedMedia(request);
                    return;
                }
                pending = request;
                requesting = true;
                requestPermissions(missing.toArray(new String[0]), MEDIA_REQUEST);
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                // Only the reference is cleared. requesting stays true until the dialog result
                // arrives.
                if (pending == request) pending = null;
            }

            @Override
            public boolean onShowFileChooser(
                    WebView source,
                    ValueCallback<Uri[]> callback,
                    FileChooserParams parameters
            ) {
                // While a chooser is already open this returns false and leaves the new callback
                // unused.
                if (fileSelection != null) return false;
                try {
                    startActivityForResult(parameters.createIntent(), FILE_REQUEST);
                } catch (ActivityNotFoundException exception) {
                    return false;
                }
                // fileSelection is set only after the activity has started, so when no picker app
                // exists it stays null and a later chooser is not blocked.
                fileSelection = callback;
                return true;
            }

            @Override
            public boolean onJsPrompt(
                    WebView source,
                    String origin,
                    String message,
                    String defaultValue,
                    JsPromptResult result
            ) {
                // Opens the current voice-channel page in an external browser. The origin and the
                // current URL must both be service URLs. The path must be /voice-channels/
                // followed by a number of 1 to 10 digits with no leading zero: /voice-channels/42
                // passes, while /voice-channels/042 and /voice-channels/42/x fail.
                if ("sahm-open-call-in-chrome".equals(message)) {
                    Uri requester = source.getUrl() == null ? null : Uri.parse(source.getUrl());
                    if (origin == null
                            || !MainActivity.isServiceUrl(Uri.parse(origin), service)
                            || !MainActivity.isServiceUrl(requester, service)
                            || requester.getPath() == null
                            || !requester.getPath().matches("/voice-channels/[1-9][0-9]{0,9}")) {
                        result.cancel();
                        return true;
                    }
                    // The target is rebuilt from the configured service URL with only the checked
                    // path, dropping the query and fragment of the current page.
                    Uri browserUrl = service.buildUpon()
                            .path(requester.getPath())
                            .clearQuery()
                            .fragment(null)
                            .build();
                    // The intent is tied to one browser package. If that package is not installed,
                    // the page receives "unavailable" instead of "opened".
                    Intent browser = new Intent(Intent.ACTION_VIEW, browserUrl)
                            .setPackage("com.android.chrome");
                    try {
                        startActivity(browser);
                        result.confirm("opened");
                    } catch (ActivityNotFoundException exception) {
                        result.confirm("unavailable");
                    }
                    return true;
                }
                // Native-call messages. Setup asks for notification permission if needed and turns
                // on messaging auto-init. Restore only resends the token. Sound opens the call
                // channel's settings.
                if ("sahm-native-call-setup".equals(message)
                        || "sahm-native-call-restore".equals(message)
                        || "sahm-native-call-sound".equals(message)) {
                    // These messages need a FirebaseApp, and both the origin and the current page
                    // must be service URLs. Otherwise the prompt is cancelled.
                    if (!nativeCalls || origin == null
                            || !MainActivity.isServiceUrl(Uri.parse(origin), service)
                            || source.getUrl() == null
                            || !MainActivity.isServiceUrl(Uri.parse(source.getUrl()), service)) {
                        result.cancel();
                        return true;
                    }
                    // The prompt is answered at once. The token reaches the page later, through
                    // the JavaScript call in sendNativeToken.
                    result.confirm("native");
                    if ("sahm-native-call-sound".equals(message)) {
                        NativeCallMessagingService.createChannel(MediaFallbackActivity.this);
                        // Below O the app-level notification settings screen opens instead of a
                        // channel screen. CallNotificationService uses the same channel id.
                        Intent settings = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                ? Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
                                : Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                                .putExtra(Settings.EXTRA_CHANNEL_ID, NativeCallMessagingService.CHANNEL);
                        try {
                            startActivity(settings);
                        } catch (ActivityNotFoundException ignored) {
                        }
                        return true;
                    }
                    // From API 33 notifications need a runtime permission. While it is missing,
                    // only setup asks for it, and restore does nothing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED) {
                        if ("sahm-native-call-setup".equals(message)) {
                            // Remembered so that the permission result can send the token to this
                            // page.
                            nativePushView = source;
                            requestPermissions(
                                    new String[] {Manifest.permission.POST_NOTIFICATIONS},
                                    NOTIFICATION_REQUEST
                            );
                        }
                    } else {
                        if ("sahm-native-call-setup".equals(message)) {
                            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
                        }
                        // Restore sends a token only if messaging auto-init is already enabled.
                        if (FirebaseMessaging.getInstance().isAutoInitEnabled()) {
                            sendNativeToken(source);
                        }
                    }
                    return true;
                }
                if (!ENABLE_NOTIFICATIONS_PROMPT.equals(message)) {
                    // Any other prompt goes to the original client, so ordinary prompt() dialogs
                    // still work.
                    return original.onJsPrompt(source, origin, message, defaultValue, result);
                }
                if (origin == null || !MainActivity.isServiceUrl(Uri.parse(origin), service)) {
                    result.cancel();
                    return true;
                }
                // Reopens MainActivity with the setup action. MainActivity handles that action by
                // launching the service root through the browser path.
                startActivity(new Intent(MediaFallbackActivity.this, MainActivity.class)
                        .setAction(MainActivity.ENABLE_BACKGROUND_NOTIFICATIONS));
                result.confirm("opened");
                return true;
            }

            @Override
            public void onShowCustomView(View viewToShow, CustomViewCallback callback) {
                // Fullscreen custom views stay with the original client.
                original.onShowCustomView(viewToShow, callback);
            }

            @Override
            public void onHideCustomView() {
                original.onHideCustomView();
            }
        });
    }

    /**
     * Fetches the messaging token asynchronously. On success the token is passed as a JSON-quoted
     * string to window.registerAndroidCallToken; on failure window.showAndroidCallError is called.
     * The optional call does nothing if the page has not defined the function.
     */
    private void sendNativeToken(WebView destination) {
        NativeCallMessagingService.createChannel(this);
        // The listener is tied to this activity, so the task library drops it when the activity
        // stops.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(this, task -> {
            Uri service = Uri.parse(getString(R.string.app_url));
            // By the time the task completes, the activity may be finishing or the view may have
            // left the service, so the token goes only to a service page.
            if (isFinishing() || destination.getUrl() == null
                    || !MainActivity.isServiceUrl(Uri.parse(destination.getUrl()), service)) {
                return;
            }
            // JSONObject.quote escapes the token so it cannot break out of the string literal.
            destination.evaluateJavascript(task.isSuccessful()
                            ? "window.registerAndroidCallToken?.(" + JSONObject.quote(task.getResult()) + ")"
                            : "window.showAndroidCallError?.()",
                    null);
        });
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only the file picker result is handled here. The base class has already seen every
        // result above.
        if (request != FILE_REQUEST || fileSelection == null) return;
        ValueCallback<Uri[]> selectedFiles = fileSelection;
        // The field is cleared before the callback so a new chooser can open even if the page asks
        // again at once. A cancelled picker yields null, which still releases the page's chooser.
        fileSelection = null;
        selectedFiles.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(result, data)
        );
    }

    @Override
    public void onRequestPermissionsResult(
            int request,
            String[] permissions,
            int[] results
    ) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == MEDIA_REQUEST) {
            // The request is answered with whatever is granted now. For example, if only the
            // microphone was allowed, audio is granted without video.
            requesting = false;
            PermissionRequest current = pending;
            pending = null;
            if (current != null) grantAllowedMedia(current);
            return;
        }
        if (request == LOCATION_REQUEST) {
            // The stored origin is allowed if either location permission is now granted.
            completeLocationRequest(hasLocationPermission());
            return;
        }
        // A notification result with no waiting view is ignored.
        if (request != NOTIFICATION_REQUEST || nativePushView == null) return;
        WebView destination = nativePushView;
        nativePushView = null;
        // An empty results array, as from an interrupted dialog, counts as a denial.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            sendNativeToken(destination);
        } else if (destination.getUrl() != null && MainActivity.isServiceUrl(
                Uri.parse(destination.getUrl()), Uri.parse(getString(R.string.app_url)))
        ) {
            // On denial the page is told only if it is still a service page.
            destination.evaluateJavascript("window.showAndroidCallError?.()", null);
        }
    }

    private boolean hasLocationPermission() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reads and clears the stored pair before invoking it, so the callback is answered at most
     * once even if both the hide-prompt call and the permission result arrive.
     */
    private void completeLocationRequest(boolean allow) {
        GeolocationPermissions.Callback callback = locationCallback;
        String origin = locationOrigin;
        locationCallback = null;
        locationOrigin = null;
        if (callback != null) callback.invoke(origin, allow, false);
    }

    /**
     * Grants the requested resources whose Android permission is held. Unmapped resources are
     * never granted, and if none qualify the whole request is denied. For example, a request for
     * audio and video with only RECORD_AUDIO held grants audio alone.
     */
    private void grantAllowedMedia(PermissionRequest request) {
        List<String> allowed = new ArrayList<>();
        for (String kind : request.getResources()) {
            String permission = mediaPermission(kind);
            if (permission != null
                    && checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                allowed.add(kind);
            }
        }
        if (allowed.isEmpty()) {
            request.deny();
        } else {
            request.grant(allowed.toArray(new String[0]));
        }
    }

    /**
     * Maps WebView capture resources to Android permissions. Any other resource returns null.
     */
    private static String mediaPermission(String resource) {
        switch (resource) {
            case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                return Manifest.permission.RECORD_AUDIO;
            case PermissionRequest.RESOURCE_VIDEO_CAPTURE:
                return Manifest.permission.CAMERA;
            default:
                return null;
        }
    }
}
