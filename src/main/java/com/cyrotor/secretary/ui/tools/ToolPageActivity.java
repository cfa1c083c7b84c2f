/*
 * Builds its page through the subclass's createPage after the locked base activity's onCreate,
 * then forwards each activity callback to it. The page is resumed after the base class and paused,
 * destroyed and saved before it.
 */
package com.cyrotor.secretary.ui.tools;

import android.content.Intent;
import android.os.Bundle;

import com.cyrotor.secretary.session.LockedActivity;

/** Activity that hosts a single tool page and forwards its lifecycle to it. */
public abstract class ToolPageActivity extends LockedActivity {
    private ToolPage page;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // page stays null until createPage returns, so callbacks that arrive earlier, such as
        // finish during super.onCreate, skip the page.
        page = createPage();
        page.create(state);
    }

    protected abstract ToolPage createPage();

    @Override
    public void finish() {
        if (page != null) {
            page.beforeFinish();
        }
        super.finish();
    }

    @Override
    protected void onResume() { super.onResume(); if (page != null) page.resume(); }
    @Override
    protected void onPause() { if (page != null) page.pause(); super.onPause(); }
    @Override
    protected void onDestroy() { if (page != null) page.destroy(); super.onDestroy(); }
    @Override
    protected void onSaveInstanceState(Bundle state) { if (page != null) page.save(state); super.onSaveInstanceState(state); }
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (page != null) page.result(request, result, data);
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent runs first so the activity's getIntent matches the intent the page receives.
        setIntent(intent);
        if (page != null) page.newIntent(intent);
    }
}
