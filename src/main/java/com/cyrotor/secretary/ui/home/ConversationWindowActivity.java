package com.cyrotor.secretary.ui.home;

/** Home activity shown as a conversation window. */
public final class ConversationWindowActivity extends HomeActivity {
    /**
     * Always true, so this subclass differs from HomeActivity only through this flag.
     */
    @Override
    protected boolean isConversationWindow() {
        return true;
    }
}
