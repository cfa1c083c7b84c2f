/*
 * Base for ledger sub-screens that builds either a full page with a back header or a sheet
 * wrapper, then handles window insets itself. setupPage must run before body(), which looks up the
 * content container by id. Each insets pass pads the root and reports keyboard visibility to the
 * listener set through keyboardVisibility.
 */
package com.cyrotor.secretary.ui.life;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.tools.ToolFormSheet;

import java.util.function.Consumer;

abstract class LedgerSubpageActivity extends LockedActivity {
    /**
     * No-op until a subclass registers a listener.
     */
    private Consumer<Boolean> keyboardVisibility = visible -> { };

    protected void keyboardVisibility(Consumer<Boolean> listener) {
        keyboardVisibility = listener;
        // Requests a fresh insets pass so the new listener learns the current keyboard state at
        // once, not on the next change.
        ViewCompat.requestApplyInsets(getWindow().getDecorView());
    }

    protected void setupPage(int titleRes) {
        setupPage(titleRes, false);
    }

    protected void setupPage(int titleRes, boolean sheet) {
        View root;
        if (sheet) {
            FrameLayout content = new FrameLayout(this);
            content.setId(R.id.ledgerPageContent);
            content.setContentDescription(getString(titleRes));
            // The container created here carries the id that body() looks up; closing the sheet
            // finishes the activity.
            root = ToolFormSheet.wrap(content, this::finish);
        } else {
            root = getLayoutInflater().inflate(R.layout.activity_ledger_subpage, null);
            ((TextView) root.findViewById(R.id.headerTitle)).setText(titleRes);
            root.findViewById(R.id.backButton).setOnClickListener(view -> finish());
        }
        setContentView(root);
        // Drawing behind the system bars is why the listener below has to pad the root itself.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets system = ActionUi.safeInsets(insets);
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            keyboardVisibility.accept(insets.isVisible(WindowInsetsCompat.Type.ime()));
            // Bottom padding takes the larger of bar and keyboard, so a 900px keyboard over a 48px
            // bar lifts content by 900px. Returning CONSUMED keeps child views from applying the
            // same insets again.
            view.setPadding(system.left, system.top, system.right,
                    Math.max(system.bottom, keyboard.bottom));
            return WindowInsetsCompat.CONSUMED;
        });
    }

    protected FrameLayout body() {
        return findViewById(R.id.ledgerPageContent);
    }

    protected int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
