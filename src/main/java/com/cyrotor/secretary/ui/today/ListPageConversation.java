/*
 * Holds the list page's current conversation context as a type and id pair, storing null as empty,
 * and opens the secretary for it on request.
 */
package com.cyrotor.secretary.ui.today;

import android.app.Activity;

import com.cyrotor.secretary.ui.home.HomeActivity;

public final class ListPageConversation {
    private final Activity activity;
    private String type = "";
    private String id = "";

    public ListPageConversation(Activity activity) {
        this.activity = activity;
        if (activity != null) hide();
    }

    public void show(String type, String id) {
        this.type = type == null ? "" : type;
        this.id = id == null ? "" : id;
    }

    public void hide() {
        type = "";
        id = "";
    }

    /**
     * Matches only when both values equal the stored pair and DetailAskUi still accepts that
     * context.
     */
    public boolean showing(String type, String id) {
        return this.type.equals(type == null ? "" : type)
                && this.id.equals(id == null ? "" : id)
                && DetailAskUi.hasContext(this.type, this.id);
    }

    public void focusInput() {
        if (activity == null || !DetailAskUi.hasContext(type, id)) return;
        HomeActivity.openSecretary(activity, "", type, id);
    }
}
