/*
 * Receives one shared image from another app, queues it for screenshot-ledger processing on a
 * background thread, then closes with an optional toast. routeShare runs on each resume and after
 * a successful unlock, and the submitted flag limits it to one submission. resolveSharedImage
 * checks the intent and returns either a URI or a message id, and the worker thread hands its
 * outcome to complete on the UI thread.
 */
package com.cyrotor.secretary.ui.life;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.Toast;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.data.ScreenshotLedgerWorker;
import com.cyrotor.secretary.session.AppLock;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.SessionStore;

import java.util.ArrayList;
import java.util.List;

public final class ScreenshotLedgerShareActivity extends LockedActivity {
    /**
     * Set before any work starts so a later resume or unlock result cannot enqueue the same share
     * twice; it is never reset.
     */
    private boolean submitted;

    @Override
    protected void onResume() {
        super.onResume();
        routeShare();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // AppLock.REQUEST (7101): request code of the unlock screen
        if (requestCode == AppLock.REQUEST && resultCode == RESULT_OK) {
            routeShare();
        }
    }

    private void routeShare() {
        if (submitted || isFinishing()) return;
        SessionStore session = new SessionStore(this);
        if (!session.isLoggedIn()) {
            // A signed-out user gets a sign-in toast and the share is dropped.
            complete(R.string.smart_ledger_sign_in);
            return;
        }
        // Left unsubmitted while locked, so the unlock result or the next resume tries again.
        if (session.needsUnlock()) return;
        submitted = true;
        Intent intent = getIntent();
        SharedImageResult shared = resolveSharedImage(this, intent);
        if (shared.uri() == null) {
            // Uses the resolver's message, falling back to the unreadable-image text if it
            // returned zero.
            complete(shared.errorMessageId() != 0
                    ? shared.errorMessageId()
                    : R.string.smart_ledger_image_unreadable);
            return;
        }
        Uri sourceUri = shared.uri();
        Context appContext = getApplicationContext();
        // Captured before the thread starts so a failure can tell whether the user signed out or
        // switched accounts during enqueueing.
        final String expectedAccountId = session.accountId();
        // The application context is used so the background work does not hold this activity.
        new Thread(() -> {
            int message;
            try {
                ScreenshotLedgerWorker.enqueue(appContext, session, sourceUri);
                message = R.string.smart_ledger_queued;
            } catch (Exception error) {
                // If the session ended or changed accounts meanwhile, the failure is dropped
                // silently instead of being reported under another account.
                if (!session.isLoggedIn() || !expectedAccountId.equals(session.accountId())) {
                    message = 0;
                } else {
                    // Share-input errors carry their own message id; any other exception maps to
                    // the generic queue-failed text.
                    int failure = error instanceof ScreenshotLedgerWorker.ShareInputException unreadable
                            ? unreadable.messageId()
                            : R.string.smart_ledger_queue_failed;
                    // A reported failure is shown elsewhere; toast only when reporting fails.
                    message = 0;
                    try {
                        ScreenshotLedgerWorker.reportShareFailure(
                                appContext, session, expectedAccountId, failure);
                    } catch (RuntimeException reportError) {
                        message = failure;
                    }
                }
            }
            // Effectively final copy so the UI-thread lambda can capture it.
            int resultMessage = message;
            runOnUiThread(() -> complete(resultMessage));
        }, "ScreenshotLedgerShare").start();
    }

    /**
     * Accepts only SEND and SEND_MULTIPLE and gathers URIs from EXTRA_STREAM, then clip data, then
     * the intent data, using each later source only when the earlier ones gave nothing.
     */
    static SharedImageResult resolveSharedImage(Context context, Intent intent) {
        if (intent == null) {
            return new SharedImageResult(null, R.string.smart_ledger_image_unreadable);
        }
        String action = intent.getAction();
        boolean single = Intent.ACTION_SEND.equals(action);
        boolean multiple = Intent.ACTION_SEND_MULTIPLE.equals(action);
        if (!single && !multiple) {
            return new SharedImageResult(null, R.string.smart_ledger_image_unreadable);
        }
        List<Uri> uris = new ArrayList<>();
        if (single) {
            Object value = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (value instanceof Uri) uris.add((Uri) value);
        } else {
            ArrayList<Parcelable> values =
                    intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (values != null) {
                for (Parcelable value : values) {
                    if (value instanceof Uri) uris.add((Uri) value);
                }
            }
        }
        ClipData clip = intent.getClipData();
        if (uris.isEmpty() && clip != null) {
            for (int index = 0; index < clip.getItemCount(); index++) {
                Uri item = clip.getItemAt(index).getUri();
                if (item != null) uris.add(item);
            }
        }
        if (uris.isEmpty() && intent.getData() != null) uris.add(intent.getData());
        // Two or more URIs reject the whole share rather than taking the first one.
        if (uris.size() > 1) {
            return new SharedImageResult(null, R.string.smart_ledger_single_image_only);
        }
        if (uris.isEmpty()) {
            return new SharedImageResult(null, R.string.smart_ledger_image_unreadable);
        }
        Uri uri = uris.get(0);
        String scheme = uri.getScheme();
        // Only content and file URIs are accepted.
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme) && !"file".equals(scheme)) {
            return new SharedImageResult(null, R.string.smart_ledger_image_unreadable);
        }
        String mime = intent.getType();
        // A missing or wildcard declared type is replaced by the resolver's type; if that is still
        // null or a wildcard the image is accepted, whereas text/plain is rejected.
        if (mime == null || "*/*".equals(mime)) {
            mime = context == null ? null : context.getContentResolver().getType(uri);
        }
        if (mime != null && !mime.startsWith("image/") && !"*/*".equals(mime)) {
            return new SharedImageResult(null, R.string.smart_ledger_image_unreadable);
        }
        return new SharedImageResult(uri, 0);
    }

    private void complete(int messageId) {
        // Zero means close without a toast.
        if (messageId != 0) {
            Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    /**
     * Holds either a URI with error id zero, or a null URI with the message to show.
     */
    record SharedImageResult(Uri uri, int errorMessageId) {
    }
}
