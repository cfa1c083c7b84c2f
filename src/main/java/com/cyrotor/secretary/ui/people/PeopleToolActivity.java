/*
 * Hosts the people list fragment on a full-screen page with back and add-contact header buttons,
 * and acts as the fragment's PeopleHost. onCreate attaches the fragment only when the container is
 * empty, and onResume asks an attached PeopleFragment to refresh if stale. The add button opens
 * PersonReviewActivity with no person, and flash shows notices through AppNotice on this activity.
 */
package com.cyrotor.secretary.ui.people;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.SessionStore;

public class PeopleToolActivity extends LockedActivity implements PeopleHost {
    private SessionStore session;

    public static void open(Context context) { context.startActivity(new Intent(context, PeopleToolActivity.class)); }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        session = new SessionStore(this);
        // Without a login the activity closes before any layout or fragment is created.
        if (!session.isLoggedIn()) { finish(); return; }
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_fragment_page);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.fragmentPageRoot), (v, in) -> {
            androidx.core.graphics.Insets b = com.cyrotor.secretary.ui.ActionUi.safeInsets(in);
            // Only system bar insets are applied here; the keyboard inset is not.
            v.setPadding(b.left, b.top, b.right, b.bottom);
            return androidx.core.view.WindowInsetsCompat.CONSUMED;
        });
        findViewById(R.id.backButton).setOnClickListener(v -> finish());
        com.cyrotor.secretary.ui.ActionUi.headerIcon((TextView) findViewById(R.id.addButton), R.drawable.ic_add, R.string.add_contact);
        com.cyrotor.secretary.ui.ActionUi.headerIcon((TextView) findViewById(R.id.backButton), R.drawable.ic_arrow_back, R.string.back);
        findViewById(R.id.addButton).setOnClickListener(v -> com.cyrotor.secretary.ui.people.PersonReviewActivity.open(this, null));
        // After recreation the fragment manager restores the fragment itself, so replacing it
        // again would rebuild the list needlessly.
        if (getSupportFragmentManager().findFragmentById(R.id.fragmentPageHost) == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentPageHost, new PeopleFragment()).commit();
        }
    }

    // PeopleFragment skips its first resume and leaves the load to its host, as HomeActivity does for
    // the page it shows.
    @Override protected void onResume() {
        super.onResume();
        if (getSupportFragmentManager().findFragmentById(R.id.fragmentPageHost) instanceof PeopleFragment people) people.refreshIfStale();
    }

    @Override public SessionStore session() { return session; }
    /**
     * Returns the session's client on each call instead of keeping a copy here.
     */
    @Override public ApiClient api() { return session.api(); }
    @Override public void flash(String message, boolean error) { com.cyrotor.secretary.ui.AppNotice.show(this, message, error); }
}
