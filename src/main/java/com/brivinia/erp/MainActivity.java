/*
 * Puts the launcher behind the device lock, then opens the service in the embedded web view
 * activity or, for notification setup, in a trusted browser tab. launchTwa asks for a biometric or
 * device-credential unlock: BiometricPrompt on R and later, the keyguard confirmation activity
 * before that. Every success path ends in openPortal. openPortal and the fallback strategy send
 * ordinary launches to MediaFallbackActivity and keep the browser launch for the
 * ENABLE_BACKGROUND_NOTIFICATIONS action. getUrlForIntent and isServiceUrl limit which incoming
 * links are passed through.
 */
package com.brivinia.erp;

import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.Log;
import android.widget.Toast;

import com.google.androidbrowserhelper.trusted.LauncherActivity;
import com.google.androidbrowserhelper.trusted.TwaLauncher;

public final class MainActivity extends LauncherActivity {
    private static final int UNLOCK_REQUEST = 70;
    /**
     * Action that MediaFallbackActivity uses to reopen this activity for notification setup. It
     * selects the browser path and the root service URL.
     */
    static final String ENABLE_BACKGROUND_NOTIFICATIONS =
            "com.brivinia.erp.ENABLE_BACKGROUND_NOTIFICATIONS";
    private CancellationSignal unlockSignal;
    /**
     * Set on the first launchTwa call so that a repeated call does not start a second unlock or
     * launch.
     */
    private boolean opening;

    private boolean openingNotificationSetup() {
        return ENABLE_BACKGROUND_NOTIFICATIONS.equals(getIntent().getAction());
    }

    @Override
    protected void launchTwa() {
        if (opening) return;
        opening = true;
        KeyguardManager keyguard = getSystemService(KeyguardManager.class);
        // With no secure lock set up there is nothing to confirm, so the service opens at once.
        if (keyguard == null || !keyguard.isDeviceSecure()) {
            openPortal();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Kept so that onDestroy can cancel a prompt that is still on screen.
            unlockSignal = new CancellationSignal();
            new BiometricPrompt.Builder(this)
                    .setTitle(getString(R.string.unlock_title))
                    .setSubtitle(getString(R.string.unlock_description))
                    .setAllowedAuthenticators(
                            BiometricManager.Authenticators.BIOMETRIC_STRONG
                                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL
                    )
                    .build()
                    .authenticate(
                            unlockSignal,
                            getMainExecutor(),
                            new BiometricPrompt.AuthenticationCallback() {
                                @Override
                                public void onAuthenticationSucceeded(
                                        BiometricPrompt.AuthenticationResult result
                                ) {
                                    if (!isFinishing() && !isDestroyed()) openPortal();
                                }

                                @Override
                                public void onAuthenticationError(int code, CharSequence message) {
                                    // Any error, including the user cancelling the prompt, closes
                                    // the activity instead of opening the service.
                                    if (!isFinishing() && !isDestroyed()) finish();
                                }
                            }
                    );
            return;
        }
        @SuppressWarnings("deprecation")
        Intent credential = keyguard.createConfirmDeviceCredentialIntent(
                getString(R.string.unlock_title),
                getString(R.string.unlock_description)
        );
        // A null intent leaves no way to confirm the credential, so the activity finishes.
        if (credential == null) {
            finish();
            return;
        }
        startActivityForResult(credential, UNLOCK_REQUEST);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The base class has already received the result above; other request codes belong to it.
        if (request != UNLOCK_REQUEST) return;
        if (result == RESULT_OK) {
            openPortal();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (unlockSignal != null) unlockSignal.cancel();
        super.onDestroy();
    }

    private void openPortal() {
        // Ordinary launches never use the browser. Only the notification-setup action tries
        // super.launchTwa.
        if (!openingNotificationSetup()) {
            openEmbeddedPage();
            return;
        }
        try {
            super.launchTwa();
        } catch (RuntimeException exception) {
            Log.w("BriviNia", "Browser launch failed; opening the embedded page", exception);
            if (openingNotificationSetup()) {
                // For notification setup, a failed browser launch shows a toast and finishes
                // instead of falling back to the embedded page.
                showUnsupportedBrowser();
                finish();
            } else {
                openEmbeddedPage();
            }
        }
    }

    private void showUnsupportedBrowser() {
        Toast.makeText(this, R.string.notifications_browser_required, Toast.LENGTH_LONG).show();
    }

    private void openEmbeddedPage() {
        Uri uri = getUrlForIntent(getIntent());
        // A launch without an accepted URL starts at the configured app URL.
        if (uri == null) uri = Uri.parse(getString(R.string.app_url));
        startActivity(MediaFallbackActivity.launchIntent(this, uri));
        finish();
    }

    @Override
    protected TwaLauncher.FallbackStrategy getFallbackStrategy() {
        // Used when no suitable browser is available. Setup launches only show the toast, and
        // other launches open the builder's URI in MediaFallbackActivity. The completion callback
        // runs in both cases.
        return (context, builder, providerPackage, completionCallback) -> {
            if (openingNotificationSetup()) {
                showUnsupportedBrowser();
            } else {
                context.startActivity(
                        MediaFallbackActivity.launchIntent(context, builder.getUri())
                );
            }
            if (completionCallback != null) {
                completionCallback.run();
            }
        };
    }

    @Override
    protected Uri getUrlForIntent(Intent intent) {
        if (intent != null && ENABLE_BACKGROUND_NOTIFICATIONS.equals(intent.getAction())) {
            // Setup always targets the service root, keeping the configured scheme and host but
            // replacing the path with / and dropping the query, whatever data the intent carried.
            return Uri.parse(getString(R.string.app_url))
                    .buildUpon()
                    .path("/")
                    .clearQuery()
                    .build();
        }
        // Only VIEW intents whose data passes isServiceUrl are forwarded. Anything else returns
        // null, and openEmbeddedPage then uses the app URL.
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return null;
        Uri data = intent.getData();
        return isServiceUrl(data, Uri.parse(getString(R.string.app_url))) ? data : null;
    }

    // Only plain https URLs on the app's own host and default port count as the service.
    static boolean isServiceUrl(Uri url, Uri appUrl) {
        return url != null
                && "https".equals(url.getScheme())
                && appUrl.getHost().equals(url.getHost())
                && url.getUserInfo() == null
                && (url.getPort() == -1 || url.getPort() == 443);
    }

}
