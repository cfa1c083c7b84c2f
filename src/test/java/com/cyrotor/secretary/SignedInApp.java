package com.cyrotor.secretary;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.dto.AuthApiDtos;
import com.cyrotor.secretary.session.SessionStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.URI;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import backend.SecretaryBackend;

/**
 * For tests: the backend stand-in where BuildConfig.API_BASE_URL points, and an account on it that the
 * app is signed in to, the way LoginActivity leaves a new user (registered, then SessionStore.login).
 */
public final class SignedInApp implements AutoCloseable {
    public final SecretaryBackend backend;
    public final SessionStore session;

    private SignedInApp(SecretaryBackend backend, SessionStore session) {
        this.backend = backend;
        this.session = session;
    }

    public static SignedInApp start() throws Exception {
        // The device is online on a validated network, which WorkManager's network constraint asks for.
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        SecretaryBackend backend = SecretaryBackend.start(URI.create(BuildConfig.API_BASE_URL).getPort());
        try {
            backend.verifyPhoneToken("carrier-token", "13912345678");
            ApiClient api = new ApiClient(BuildConfig.API_BASE_URL, "", "Asia/Shanghai");
            SessionStore session = new SessionStore(RuntimeEnvironment.getApplication());
            AuthApiDtos.Session signedIn = api.registerPhoneSession(
                    api.numberProof("carrier-token", null).proofToken(), "secret-pass-1", "小王", session.deviceId(), "");
            session.login("139****5678", signedIn.userId(), signedIn.accessToken(), signedIn.refreshToken(),
                    signedIn.timezone(), signedIn.expiresAt().toEpochMilli());
            return new SignedInApp(backend, session);
        } catch (Exception error) {
            backend.stop();
            throw error;
        }
    }

    /**
     * Runs the main looper until the condition holds (background requests answer meanwhile), or fails.
     * Its clock moves on with the time waited, as a device's does, so what the app posts to run later
     * (such as the message queue's retry while another task holds the assistant) comes due.
     */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(25)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * The syncs under way are done: SyncWorker keeps a sync that is running, so a local change made
     * while one runs past its push reaches the server with the next sync, as it would for a user's
     * change made at that moment. A test that acts and then looks on the server waits for this first.
     */
    public static void syncsDone() throws InterruptedException {
        WorkManager work = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        await("syncs done", () -> off(() -> work.getWorkInfosForUniqueWork("schedule-sync").get().stream()
                .anyMatch(w -> w.getState() == WorkInfo.State.ENQUEUED && w.getNextScheduleTimeMillis() > System.currentTimeMillis() + 60_000)
                && work.getWorkInfosForUniqueWork("schedule-sync-now").get().stream().allMatch(w -> w.getState().isFinished())));
    }

    /** Runs call off the main thread, as the app calls the server, and answers its result. */
    public static <T> T off(Callable<T> call) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return call.call();
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        }).join();
    }

    /** The microphone is allowed and hears a steady sound, read in real time, until close(). */
    public static void hearing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try { Thread.sleep(size / 32); } catch (InterruptedException ignored) { }
                for (int i = offset; i < offset + size; i++) data[i] = (byte) (i % 64);
                return size;
            }
        });
    }

    /** The first TextView under root whose text equals text, or null. */
    public static TextView text(View root, String text) {
        if (root instanceof TextView view && text.equals(view.getText().toString())) return view;
        for (int i = 0; root instanceof ViewGroup group && i < group.getChildCount(); i++) {
            TextView found = text(group.getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The shown view whose text or description is label, or null. */
    public static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView text && label.contentEquals(text.getText())) return view;
        if (label.equals(view.getContentDescription())) return view;
        for (int i = 0; view instanceof ViewGroup group && i < group.getChildCount(); i++) {
            View found = find(group.getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    @Override
    public void close() {
        ShadowAudioRecord.clearSource();
        backend.stop();
    }
}
