/*
 * Adds an expense category on the ledger category page and picks it, against a signed-in server.
 * The test waits for the server's categories, adds a new name, and saves. It checks that the
 * server stored the name as EXPENSE, then taps the new row and checks that the page finishes with
 * that name as its result.
 */
package com.cyrotor.secretary.ui.life;

import static com.cyrotor.secretary.SignedInApp.await;
import static com.cyrotor.secretary.ui.life.LifeHubPageTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A category added on the category page is kept by the server, listed, and chosen for the entry. */
@RunWith(RobolectricTestRunner.class)
public class LedgerCategoryActivityTest {
    @Test
    public void addedCategoryIsSavedListedAndChosen() throws Exception {
        var context = RuntimeEnvironment.getApplication();
        try (SignedInApp app = SignedInApp.start()) {
            // As the entry page's category button opens it.
            var page = Robolectric.buildActivity(LedgerCategoryActivity.class,
                    LedgerCategoryActivity.intent(context, "EXPENSE", "")).setup().get();
            View root = page.getWindow().getDecorView();
            // The page loads its categories from the server, so the test waits for an existing one
            // before adding.
            await("the server's categories", () -> find(root, "餐饮") != null);
            find(root, context.getString(R.string.ledger_category_add)).performClick();
            EditText name = (EditText) find(root, context.getString(R.string.ledger_category_name));
            name.setText("宠物");
            find(root, context.getString(R.string.save)).performClick();
            // The name field is hidden once the save completes.
            await("saved", () -> !name.isShown());
            await("the new category", () -> find(root, "宠物") != null);
            assertTrue(app.session.api().ledgerCategories().stream()
                    .anyMatch(category -> category.name().equals("宠物") && category.entryType().equals("EXPENSE")));
            ((View) find(root, "宠物").getParent()).performClick();
            assertTrue(page.isFinishing());
            // Choosing a category finishes the page and returns the name under EXTRA_CATEGORY.
            assertEquals("宠物", shadowOf(page).getResultIntent().getStringExtra(LedgerCategoryActivity.EXTRA_CATEGORY));
        }
    }
}
