/*
 * Full-screen host page for the matter list. It closes at once when no user is logged in, and
 * otherwise sets up edge-to-edge insets, the title, back and archive header buttons, and embeds a
 * MatterFragment.
 */
package com.cyrotor.secretary.ui.matter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.archive.ArchiveActivity;

public final class MatterListActivity extends LockedActivity {
    public static void open(Context context) {
        context.startActivity(new Intent(context, MatterListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishes before setContentView, so a logged-out user never sees the page.
        if (!new SessionStore(this).isLoggedIn()) {
            finish();
            return;
        }
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_fragment_page);
        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(R.id.fragmentPageRoot),
                (root, insets) -> {
                    var bars = ActionUi.safeInsets(insets);
                    root.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                    return WindowInsetsCompat.CONSUMED;
                });
        ((TextView) findViewById(R.id.fragmentPageTitle)).setText(R.string.matter_title);
        // The generic add button of the shared layout serves as the archive entry, opening the
        // matter collection.
        var archive = (TextView) findViewById(R.id.addButton);
        archive.setVisibility(View.VISIBLE);
        ActionUi.headerIcon(archive, R.drawable.ic_archive_ink, R.string.archived_section);
        archive.setOnClickListener(v -> ArchiveActivity.open(this, ArchiveActivity.Collection.MATTER));
        ActionUi.headerIcon((TextView) findViewById(R.id.backButton),
                R.drawable.ic_arrow_back, R.string.back);
        findViewById(R.id.backButton).setOnClickListener(v -> finish());
        // The fragment is added only when the host is empty, so after recreation the restored
        // fragment is kept instead of stacked.
        if (getSupportFragmentManager().findFragmentById(R.id.fragmentPageHost) == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragmentPageHost, new MatterFragment())
                    .commit();
        }
    }
}
