/*
 * Runs a page through an activity-like API that behaves the same whether an activity or a fragment
 * hosts it. The host calls create, resume, pause, destroy, save, result and newIntent. The final
 * methods translate these into the protected on* hooks while driving the page's own
 * LifecycleRegistry. A shared destroyed flag stops hooks and posted UI work once the page is
 * destroyed. When a fragment hosts the page, the content view, result requests and insets go
 * through the fragment instead of the activity.
 */
package com.cyrotor.secretary.ui.tools;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedDispatcher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.cyrotor.secretary.ui.ActionUi;

import java.util.List;

/** Page that can be hosted either by an activity or by a fragment. */
public abstract class ToolPage extends ContextThemeWrapper implements LifecycleOwner {

    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    protected final AppCompatActivity activity;
    private final Fragment host;
    private View root;
    private Intent intent;
    private boolean destroyed;

    protected static final int RESULT_OK = android.app.Activity.RESULT_OK;
    protected static final int RESULT_CANCELED = android.app.Activity.RESULT_CANCELED;

    protected ToolPage(AppCompatActivity activity, Fragment host, Intent intent) {
        super(activity, 0);
        this.activity = activity;
        this.host = host;
        this.intent = intent;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    public final View create(Bundle state) {
        // The registry reaches CREATED before onCreate runs. The returned root stays null unless
        // onCreate called setContentView, and a fragment host must attach that root itself.
        lifecycle.setCurrentState(Lifecycle.State.CREATED);
        onCreate(state);
        return root;
    }

    protected final void installToolbar(View primary, List<View> actions) {
        // Requires setContentView to have run and the layout root to be a LinearLayout, or the
        // cast fails.
        ToolActionBar.append((LinearLayout) root, primary, actions);
    }

    public final void resume() {
        // Repeated resume calls are ignored, so onResume runs once per transition into RESUMED.
        if (destroyed || lifecycle.getCurrentState() == Lifecycle.State.RESUMED) {
            return;
        }
        lifecycle.setCurrentState(Lifecycle.State.RESUMED);
        onResume();
    }

    public final void pause() {
        if (destroyed || lifecycle.getCurrentState() != Lifecycle.State.RESUMED) {
            return;
        }
        onPause();
        lifecycle.setCurrentState(Lifecycle.State.CREATED);
    }

    public final void destroy() {
        if (destroyed) {
            return;
        }
        // Pausing first ensures a resumed page gets onPause before onDestroy. destroyed is set
        // before onDestroy, so work posted during teardown is dropped.
        pause();
        destroyed = true;
        onDestroy();
        lifecycle.setCurrentState(Lifecycle.State.DESTROYED);
    }

    public final void requestRefresh() {
        if (!destroyed) {
            // Reruns onResume without touching the lifecycle state, so it also runs while the page
            // is paused.
            onResume();
        }
    }

    public final void refreshIfStale() {
        if (!destroyed) {
            onRefreshIfStale();
        }
    }

    public final void save(Bundle state) {
        onSaveInstanceState(state);
    }

    public final void result(int request, int result, Intent data) {
        onActivityResult(request, result, data);
    }

    public final void newIntent(Intent value) {
        onNewIntent(value);
    }

    protected void onCreate(Bundle state) {}
    protected void onResume() {}
    protected void onRefreshIfStale() { onResume(); }
    protected void onPause() {}
    protected void onDestroy() {}
    protected void onSaveInstanceState(Bundle state) {}
    protected void onActivityResult(int request, int result, Intent data) {}
    /**
     * Overrides must call super or setIntent, or getIntent keeps returning the old intent.
     */
    protected void onNewIntent(Intent value) { intent = value; }

    protected final void setContentView(int layout) {
        // The layout is inflated without a parent. Under a fragment, the view is only returned
        // from create and is never set on the activity.
        root = activity.getLayoutInflater().inflate(layout, null, false);
        if (host == null) {
            activity.setContentView(root);
        }
    }

    public final <T extends View> T findViewById(int id) { return root == null ? null : root.findViewById(id); }

    protected final LayoutInflater getLayoutInflater() {
        return activity.getLayoutInflater();
    }

    protected final Intent getIntent() { return intent; }

    protected final void setIntent(Intent value) { intent = value; }

    protected final Window getWindow() { return activity.getWindow(); }

    protected final OnBackPressedDispatcher getOnBackPressedDispatcher() {
        return activity.getOnBackPressedDispatcher();
    }

    protected final void runOnUiThread(Runnable action) {
        // destroyed is checked when the action runs, not when it is posted.
        activity.runOnUiThread(() -> { if (!destroyed) action.run(); });
    }

    protected final boolean isDestroyed() { return destroyed || activity.isDestroyed(); }
    protected final boolean isFinishing() { return destroyed || activity.isFinishing(); }

    /** Invoked before the hosting activity finishes. */
    public void beforeFinish() {}

    public void finish() { activity.finish(); }

    protected final void setResult(int result, Intent data) { activity.setResult(result, data); }

    protected final void startActivityForResult(Intent value, int request) {
        // Routing through the fragment delivers the result to the fragment's onActivityResult
        // rather than the activity's.
        if (host == null) activity.startActivityForResult(value, request);
        else host.startActivityForResult(value, request);
    }

    protected final void applyPageInsets(View root) {
        if (host != null) {
            return;
        }
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = ActionUi.safeInsets(insets);
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            // Example: with a 48 px navigation bar and a 300 px keyboard, the bottom padding is
            // 300. Consuming the insets keeps children from applying them again.
            view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
            return WindowInsetsCompat.CONSUMED;
        });
    }
}
