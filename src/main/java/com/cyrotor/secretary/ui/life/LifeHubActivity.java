/*
 * Entry point for the life hub screen. Each static method forwards its arguments unchanged to
 * LifeHubPage and returns its result. The activity itself only hands ToolPageActivity a page built
 * from its launch intent. The string constants give callers shared intent extra keys and a
 * collection id.
 */
package com.cyrotor.secretary.ui.life;

import android.content.Context;

import com.cyrotor.secretary.ui.tools.ToolPage;
import com.cyrotor.secretary.ui.tools.ToolPageActivity;

public class LifeHubActivity extends ToolPageActivity {
    public static final String EXTRA_SHARED_LEDGER = "sharedLedger";
    public static final String EXTRA_CHECKLIST_DRAFT = "checklistDraftId";
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_ITEM_ID = "itemId";
    public static final String EXTRA_NEW_LEDGER_ENTRY = "newLedgerEntry";
    public static final String COLLECTION_ID = "COLLECTION";

    /**
     * The opening and action-building logic lives in LifeHubPage; these wrappers only expose it
     * publicly through this class.
     */
    public static void open(Context context, String mode) { LifeHubPage.open(context, mode); }

    public static void open(Context context, String mode, String itemId) {
        LifeHubPage.open(context, mode, itemId);
    }

    public static void openAttention(Context context, String filter) {
        LifeHubPage.openAttention(context, filter);
    }

    public static String initialLedgerBookId(String mode, String itemId) {
        return LifeHubPage.initialLedgerBookId(mode, itemId);
    }

    public static String collectionContextType(String mode) {
        return LifeHubPage.collectionContextType(mode);
    }

    public static String[] collectionAct(String mode) { return LifeHubPage.collectionAct(mode); }

    public static String[] ledgerBookAct(String bookId) { return LifeHubPage.ledgerBookAct(bookId); }

    public static String searchContextId(String query) { return LifeHubPage.searchContextId(query); }

    public static String[] searchAct(String query) { return LifeHubPage.searchAct(query); }

    public static String[] createAct(String type, String primary, String extra) {
        return LifeHubPage.createAct(type, primary, extra);
    }

    /**
     * Builds the page from this activity and the intent that launched it, passing null as the
     * second argument.
     */
    @Override protected ToolPage createPage() { return new LifeHubPage(this, null, getIntent()); }
}
