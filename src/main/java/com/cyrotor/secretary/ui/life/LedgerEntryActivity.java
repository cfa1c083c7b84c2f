/*
 * Builds the add, edit and refund form for one ledger entry in code, then saves the result to a
 * local queue for later sync. onCreate decodes the JSON extras made by intent() and either renders
 * at once with the books passed in, or first fetches books through loadBooks on a background pool.
 * render builds every view and the closures that share the draft state through one-element arrays:
 * date, type, category and selected book. saveDraft reads that state on rotation, and the next
 * render reads it back from the Bundle. Submitting builds a JSON payload, enqueues it on the
 * single LOCAL_IO thread and asks LedgerSyncWorker to sync.
 */
package com.cyrotor.secretary.ui.life;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.data.LedgerSyncWorker;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.ApiErrorMessages;
import com.cyrotor.secretary.network.dto.LedgerBookDto;
import com.cyrotor.secretary.network.dto.LedgerEntryDto;
import com.cyrotor.secretary.session.AccountZones;
import com.cyrotor.secretary.session.LedgerLocalStore;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.FailureRow;
import com.cyrotor.secretary.ui.WheelDateTimePicker;
import com.cyrotor.secretary.ui.input.InputHistoryController;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Add or edit: keypad-first, with comment/book/date under the total. */
public class LedgerEntryActivity extends LedgerSubpageActivity {

    /**
     * Static, so every instance shares this one thread; enqueues from separate submissions
     * therefore run one at a time, in the order they were posted.
     */
    private static final Executor LOCAL_IO = Executors.newSingleThreadExecutor();
    /**
     * Shared two-thread pool for the book and category fetches, so a slow catalog fetch does not
     * hold up the book fetch.
     */
    private static final Executor CATALOG_IO = Executors.newFixedThreadPool(2);
    /**
     * Assigned by render. Until then, category page results are held in pendingCategoryResult.
     */
    private Consumer<ActivityResult> onCategoryResult;
    /**
     * Holds a category page result that arrived before render assigned onCategoryResult, for
     * example while books are still loading after recreation; render replays it once.
     */
    @Nullable private ActivityResult pendingCategoryResult;

    /** Bundle save for rebuilds. */
    private Consumer<Bundle> saveDraft = outState -> {};
    /**
     * Registered in a field initializer because AndroidX requires launchers to be registered
     * before the activity is started. The callback forwards to the current handler, or parks the
     * result when no handler exists yet.
     */
    private final ActivityResultLauncher<Intent> categoriesPage = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (onCategoryResult != null) onCategoryResult.accept(result);
            else pendingCategoryResult = result;
        });

    /**
     * Passes no books, so the opened page fetches them itself in loadBooks.
     */
    static Intent intent(Context context, String bookId, LedgerEntryDto existing, LedgerEntryDto refundOf) {
        return intent(context, null, bookId, existing, refundOf);
    }

    static Intent intent(Context context, List<LedgerBookDto> books, String bookId,
                         LedgerEntryDto existing, LedgerEntryDto refundOf) {
        // A page with neither an entry to edit nor an entry to refund opens
        // NewLedgerEntryActivity; edits and refunds open this class.
        Class<?> target = existing == null && refundOf == null
            ? NewLedgerEntryActivity.class : LedgerEntryActivity.class;
        // Books and entries travel as JSON strings; onCreate decodes them with the matching decode
        // methods and treats absent extras as null.
        Intent intent = new Intent(context, target).putExtra("bookId", bookId);
        if (books != null) intent.putExtra("books", LedgerBookDto.encodeList(books).toString());
        if (existing != null) intent.putExtra("existing", existing.encode().toString());
        if (refundOf != null) intent.putExtra("refundOf", refundOf.encode().toString());
        return intent;
    }

    /**
     * Finishes at once without a session. The title and layout mode come from which extras are
     * present, with refundOf taking priority over existing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionStore session = new SessionStore(this);
        if (!session.isLoggedIn()) { finish(); return; }
        Intent input = getIntent();
        boolean refund = input.hasExtra("refundOf");
        // mobile is true only for a new entry, the same rule intent() uses to pick
        // NewLedgerEntryActivity; it is passed to setupPage and recomputed in render.
        boolean mobile = !refund && !input.hasExtra("existing");
        setupPage(refund ? R.string.ledger_record_refund
            : mobile ? R.string.ledger_add_entry : R.string.edit_ledger, mobile);
        // A malformed extra or a failure inside render is only reported as a notice; the page
        // stays open with whatever body was already shown.
        try {
            LedgerEntryDto existing = decodeEntry(input.getStringExtra("existing"));
            LedgerEntryDto refundOf = decodeEntry(input.getStringExtra("refundOf"));
            String suppliedBook = input.getStringExtra("bookId");
            String books = input.getStringExtra("books");
            // Books supplied by the caller skip every fetch.
            if (books != null) {
                render(session, LedgerBookDto.decodeList(new JSONArray(books)), suppliedBook, existing, refundOf, savedInstanceState);
            } else {
                loadBooks(session, suppliedBook, existing, refundOf, savedInstanceState);
            }
        } catch (Exception error) {
            AppNotice.show(this, ApiErrorMessages.resolve(this, error), true);
        }
    }

    /**
     * Shows a centred spinner, reads books on CATALOG_IO, and posts the render back to the UI
     * thread, but only while the activity is still alive.
     */
    private void loadBooks(SessionStore session, String suppliedBook, LedgerEntryDto existing,
                           LedgerEntryDto refundOf, Bundle savedInstanceState) {
        body().removeAllViews();
        body().addView(new ProgressBar(this), new FrameLayout.LayoutParams(dp(32), dp(32), Gravity.CENTER));
        CATALOG_IO.execute(() -> {
            try {
                List<LedgerBookDto> fetched;
                // The local-only read comes first; any failure there is treated as an empty cache
                // rather than an error.
                try { fetched = session.api().localReadsOnly().ledgerBooks(); }
                catch (Exception cacheUnavailable) { fetched = List.of(); }
                // Goes to the network when the cache is empty or lacks the requested book. For
                // example, bookId "b7" with cached books b1 and b2 triggers a full fetch; a blank
                // or null bookId accepts any non-empty cache.
                if (fetched.isEmpty() || (suppliedBook != null && !suppliedBook.isBlank()
                    && fetched.stream().noneMatch(book -> book.id().equals(suppliedBook)))) {
                    fetched = session.api().ledgerBooks();
                }
                List<LedgerBookDto> books = fetched;
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed())
                        render(session, books, suppliedBook, existing, refundOf, savedInstanceState);
                });
            } catch (Exception error) {
                // Only the network fetch can land here. The spinner is replaced by a FailureRow
                // whose retry calls loadBooks again with the same arguments.
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed()) {
                        body().removeAllViews();
                        // The original saved state goes into the retry, so a draft restored after
                        // recreation survives a failed first load.
                        Bundle retryRestore = savedInstanceState;
                        FailureRow load = FailureRow.make(this, () ->
                            loadBooks(session, suppliedBook, existing, refundOf, retryRestore));
                        body().addView(load, new FrameLayout.LayoutParams(MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                        AppNotice.show(this, ApiErrorMessages.resolve(this, error), true);
                    }
                });
            }
        });
    }

    /**
     * saveDraft stays a no-op until render finishes building the form, so an early return in
     * render saves no draft fields.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        saveDraft.accept(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns null for an absent extra; a malformed one throws JSONException up to onCreate's
     * catch.
     */
    @Nullable private static LedgerEntryDto decodeEntry(@Nullable String raw) throws JSONException {
        return raw == null ? null : LedgerEntryDto.decode(new JSONObject(raw));
    }

    /**
     * Builds the whole form inside body(). Saved-state values take priority over the entry's own
     * values, and closures share the mutable draft through one-element arrays.
     */
    private void render(SessionStore session, List<LedgerBookDto> fetchedBooks,
                        @Nullable String suppliedBook, @Nullable LedgerEntryDto existing,
                        @Nullable LedgerEntryDto refundOf, @Nullable Bundle savedInstanceState) {
        boolean mobile = existing == null && refundOf == null;
        body().removeAllViews();
        // Books whose sharing has ended are dropped. If none remain, a notice is shown and the
        // body stays empty.
        List<LedgerBookDto> books = fetchedBooks.stream()
            .filter(book -> book.sharingEndedAt() == null).toList();
        if (books.isEmpty()) {
            AppNotice.show(this, getString(R.string.default_ledger_empty), true);
            return;
        }
        LedgerLocalStore store = new LedgerLocalStore(session);
        var accountZone = AccountZones.of(session);
        // The default day is the edited entry's instant converted to the account's zone; otherwise
        // it is today in that zone, not the device zone.
        LocalDate savedDate = existing != null && existing.occurredAt() != null
            ? existing.occurredAt().atZone(accountZone).toLocalDate()
            : Instant.now().atZone(accountZone).toLocalDate();
        // One-element arrays let the lambdas below change the draft while the local variable
        // itself stays effectively final.
        var date = new LocalDate[]{savedInstanceState == null
            ? savedDate : LocalDate.parse(savedInstanceState.getString("date", savedDate.toString()))};
        // Refunds always use REFUND and new entries start as EXPENSE; edits keep the stored entry
        // type.
        String savedType = refundOf != null ? "REFUND" : existing == null
            ? "EXPENSE" : existing.entryType().name();
        var type = new String[]{savedInstanceState == null
            ? savedType : savedInstanceState.getString("type", savedType)};
        // A refund links to the entry it refunds, and an edit keeps whatever link the entry
        // already had.
        String relatedId = refundOf != null ? refundOf.id()
            : existing == null ? null : existing.relatedId();

        var entryForm = new LinearLayout(this);
        entryForm.setOrientation(LinearLayout.VERTICAL);
        entryForm.setPadding(dp(16), dp(mobile ? 8 : 16), dp(16), dp(8));
        var scroll = new ScrollView(this);
        scroll.setClipToPadding(false);
        scroll.addView(entryForm);

        var content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // Outside mobile mode the scroll area takes a zero height with weight 1, so it fills the
        // space above the fixed controls; in mobile mode it wraps its content.
        content.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT,
            mobile ? ViewGroup.LayoutParams.WRAP_CONTENT : 0, 1));
        var entryControls = new LinearLayout(this);
        entryControls.setOrientation(LinearLayout.VERTICAL);
        entryControls.setPadding(dp(12), 0, dp(12), dp(8));
        content.addView(entryControls);
        body().addView(content, new FrameLayout.LayoutParams(
            MATCH_PARENT, mobile ? ViewGroup.LayoutParams.WRAP_CONTENT : MATCH_PARENT));

        String defaultCategory = existing != null ? text(existing.category())
            : refundOf != null ? text(refundOf.category()) : "";
        var category = new String[]{savedInstanceState == null
            ? defaultCategory : savedInstanceState.getString("category", defaultCategory)};
        var toggle = new LinearLayout(this);
        TextView expense = option(this, R.string.expense);
        TextView income = option(this, R.string.income);
        // The expense/income toggle appears only for non-refund types. A refund made from an
        // existing expense shows that expense's summary instead. Editing a stored REFUND entry
        // shows neither.
        if (!"REFUND".equals(type[0])) {
            var typeParams = mobile ? new LinearLayout.LayoutParams(dp(72), dp(48))
                : new LinearLayout.LayoutParams(0, dp(48), 1);
            toggle.addView(expense, typeParams);
            var incomeParams = new LinearLayout.LayoutParams(typeParams);
            incomeParams.setMarginStart(dp(this, 8));
            toggle.addView(income, incomeParams);
            if (mobile) {
                toggle.setGravity(Gravity.CENTER_VERTICAL);
                Space typeSpace = new Space(this);
                toggle.addView(typeSpace, new LinearLayout.LayoutParams(0, 1, 1));
                ImageButton close = new ImageButton(this);
                close.setImageResource(R.drawable.ic_close);
                close.setContentDescription(getString(R.string.close));
                ActionUi.quickPress(close, 0);
                close.setOnClickListener(view -> finish());
                toggle.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
            }
            entryForm.addView(toggle);
        } else if (refundOf != null) {
            var original = new TextView(this);
            // Converts cents to yuan and drops trailing zeros: 12050 cents gives 120.50, then
            // "¥120.5"; 1000 cents gives "¥10", because toPlainString avoids exponent form.
            String amount = "¥" + BigDecimal.valueOf(refundOf.amountCents(), 2)
                .stripTrailingZeros().toPlainString();
            String summary = LifeLabels.join(this, text(refundOf.category()),
                text(refundOf.note()), amount);
            original.setText(getString(R.string.ledger_original_expense) + " · " + summary);
            original.setTextSize(13);
            original.setTextColor(getColor(R.color.muted));
            original.setPadding(dp(4), 0, dp(4), dp(6));
            entryForm.addView(original, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }

        var amountCard = new LinearLayout(this);
        amountCard.setGravity(Gravity.CENTER_VERTICAL);
        amountCard.setBaselineAligned(false);
        amountCard.setBackgroundResource(R.drawable.bg_note_field);
        amountCard.setPadding(dp(12), 0, dp(12), 0);
        var amountParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(82));
        amountParams.topMargin = dp(8);
        var categoryMark = new LedgerCategoryMark(this);
        amountCard.addView(categoryMark, new LinearLayout.LayoutParams(dp(28), dp(36)));
        var categorySummary = new TextView(this);
        categorySummary.setSingleLine(true);
        categorySummary.setEllipsize(TextUtils.TruncateAt.END);
        categorySummary.setTextColor(getColor(R.color.ink));
        categorySummary.setTextSize(15);
        var categorySummaryParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        categorySummaryParams.setMarginStart(dp(5));
        amountCard.addView(categorySummary, categorySummaryParams);
        // Keeps the mark and label in the amount card in step with category[0]; a blank category
        // shows the "none" label.
        Runnable updateCategorySummary = () -> {
            String selected = category[0];
            categoryMark.bind(selected);
            categorySummary.setText(selected.isBlank()
                ? getString(R.string.ledger_category_none) : selected);
        };
        var amountColumn = new LinearLayout(this);
        amountColumn.setOrientation(LinearLayout.VERTICAL);
        amountColumn.setGravity(Gravity.END);
        var amountColumnParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.35f);
        amountColumnParams.setMarginStart(dp(8));
        amountCard.addView(amountColumn, amountColumnParams);
        entryForm.addView(amountCard, amountParams);
        var amountInput = new LinearLayout(this);
        amountInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        amountInput.setBaselineAligned(false);
        amountColumn.addView(amountInput, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(42)));
        var currency = new TextView(this);
        currency.setText("¥");
        currency.setTextSize(18);
        currency.setTextColor(getColor(R.color.ink));
        currency.setGravity(Gravity.CENTER_VERTICAL);
        currency.setIncludeFontPadding(false);
        amountInput.addView(currency, new LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT));
        var amountField = new EditText(this);
        amountField.setSingleLine(true);
        // Edits start from the stored amount with two decimals, so 505 cents gives "5.05"; new
        // entries start empty.
        String savedAmount = existing == null
            ? "" : BigDecimal.valueOf(existing.amountCents(), 2).toPlainString();
        amountField.setText(savedInstanceState == null ? savedAmount
            : savedInstanceState.getString("amount", savedAmount));
        amountField.setSelection(amountField.length());
        amountField.setTextSize(29);
        amountField.setTextColor(getColor(R.color.ink));
        amountField.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        amountField.setIncludeFontPadding(false);
        amountField.setHint(R.string.ledger_amount_hint);
        amountField.setHintTextColor(getColor(R.color.muted));
        amountField.setContentDescription(getString(R.string.amount_yuan));
        amountField.setBackground(null);
        amountField.setPadding(dp(5), 0, 0, 0);
        // Accepts digits, a decimal point, plus, and both the ASCII hyphen and the Unicode minus
        // sign, so short sums can be typed as well as plain amounts.
        amountField.setKeyListener(DigitsKeyListener.getInstance("0123456789.+-−"));
        amountField.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The system keyboard is suppressed here; the field is handed to the LedgerKeypad built
        // below, and the focus listener also hides the system keyboard.
        amountField.setShowSoftInputOnFocus(false);
        amountField.setCursorVisible(false);
        InputHistoryController.markStructured(amountField);
        amountField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        amountInput.addView(amountField, new LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT));

        var categoryHeader = new LinearLayout(this);
        categoryHeader.setGravity(Gravity.CENTER_VERTICAL);
        var title = new TextView(this);
        title.setText(R.string.category);
        title.setTextSize(13);
        title.setTextColor(getColor(R.color.muted));
        categoryHeader.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        var manage = new ImageButton(this);
        manage.setImageResource(R.drawable.ic_edit);
        manage.setContentDescription(getString(R.string.ledger_category_manage));
        ActionUi.quickPress(manage, 0);
        categoryHeader.addView(manage, new LinearLayout.LayoutParams(dp(48), dp(48)));
        entryForm.addView(categoryHeader);

        // Holds the category catalog snapshot plus a version counter. Each local change bumps
        // version, so a network load that began earlier drops its result instead of overwriting
        // newer local state.
        final class CategoryOptions {
            final int columns = 4;
            List<ApiClient.LedgerCategory> catalog = store.categories();
            int version;
            /**
             * On reorder, saves the new order for the current type (any type except INCOME is
             * stored as EXPENSE), reloads the catalog and redraws. A sync is requested only when
             * the store reports a change.
             */
            final LedgerCategoryList grid = new LedgerCategoryList(LedgerEntryActivity.this, columns, ids -> {
                boolean changed = store.reorderCategories(
                    "INCOME".equals(type[0]) ? "INCOME" : "EXPENSE", ids);
                version += 1;
                catalog = store.categories();
                render();
                if (changed) LedgerSyncWorker.request(LedgerEntryActivity.this);
            });

            /**
             * Shows only categories of the current type, keeps the selection in category[0], and
             * caps the grid height at two rows of 78dp.
             */
            void render() {
                grid.submit(catalog.stream()
                    .filter(item -> item.entryType().equals(
                        "INCOME".equals(type[0]) ? "INCOME" : "EXPENSE"))
                    .toList(), category[0], name -> {
                    category[0] = name;
                    grid.select(name);
                    updateCategorySummary.run();
                }, null);
                // Ceiling division of rowCount() by the column count: 9 gives (9+3)/4 = 3, capped
                // by min to 2, so the grid is dp(156) tall.
                int rows = (grid.rowCount() + columns - 1) / columns;
                grid.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT,
                    dp(Math.min(2, rows) * 78)));
                updateCategorySummary.run();
            }

            /**
             * Takes a request token and the store's category revision before fetching. Both are
             * handed back with the result, so changes made meanwhile are not overwritten.
             */
            void load() {
                int request = ++version;
                String revision = store.categoryRevision();
                CATALOG_IO.execute(() -> {
                    try {
                        var fetched = session.api().ledgerCategories();
                        store.categoriesIfUnchanged(fetched, revision);
                        runOnUiThread(() -> {
                            // Skips stale results: any reorder or category page return bumps
                            // version after this load started.
                            if (isFinishing() || isDestroyed() || request != version) return;
                            catalog = store.categories();
                            render();
                        });
                    } catch (Exception error) {
                        runOnUiThread(() -> {
                            if (isFinishing() || isDestroyed() || request != version) return;
                            AppNotice.show(LedgerEntryActivity.this,
                                ApiErrorMessages.resolve(LedgerEntryActivity.this, error), true);
                        });
                    }
                });
            }
        }

        var categories = new CategoryOptions();
        entryForm.addView(categories.grid);

        // Takes the category chosen on the category page only for an OK result with data. Every
        // return, cancelled ones included, reloads the catalog and invalidates in-flight loads,
        // because categories may have been edited there.
        onCategoryResult = result -> {
            if (result.getResultCode() == RESULT_OK && result.getData() != null)
                category[0] = result.getData().getStringExtra("category");
            categories.version += 1;
            categories.catalog = store.categories();
            categories.render();
        };
        // Replays a result that arrived before this render ran, then clears it so it is applied
        // only once.
        if (pendingCategoryResult != null) {
            onCategoryResult.accept(pendingCategoryResult);
            pendingCategoryResult = null;
        }
        // Opens the category page for the current type and selection; its result comes back
        // through categoriesPage.
        manage.setOnClickListener(view -> categoriesPage.launch(LedgerCategoryActivity.intent(this,
            "INCOME".equals(type[0]) ? "INCOME" : "EXPENSE", category[0])));

        // Refunds keep the original category but hide the picker, and no network load is started
        // for them.
        if ("REFUND".equals(type[0])) {
            categoryHeader.setVisibility(View.GONE);
            categories.grid.setVisibility(View.GONE);
            updateCategorySummary.run();
        } else categories.render();

        // Restyles both toggle options for the current type, then refreshes the grid, or just the
        // summary for refunds.
        Runnable setType = () -> {
            typeChoice(expense, "EXPENSE".equals(type[0]));
            typeChoice(income, "INCOME".equals(type[0]));
            if (!"REFUND".equals(type[0])) categories.render();
            else updateCategorySummary.run();
        };
        // Switching type clears the category because the two types have separate category lists;
        // tapping the type that is already active keeps the selection.
        expense.setOnClickListener(view -> {
            if (!"EXPENSE".equals(type[0])) category[0] = "";
            type[0] = "EXPENSE"; setType.run(); });
        income.setOnClickListener(view -> {
            if (!"INCOME".equals(type[0])) category[0] = "";
            type[0] = "INCOME"; setType.run(); });
        setType.run();

        // The book comes from the refunded entry, the edited entry or the caller, in that order. A
        // restored choice replaces it only if that book still survives the sharing filter.
        String initialBook = refundOf != null ? refundOf.bookId() : existing != null
            ? existing.bookId() : suppliedBook;
        String restoredBook = savedInstanceState == null
            ? null : savedInstanceState.getString("selectedBook");
        if (restoredBook != null && books.stream().anyMatch(book -> book.id().equals(restoredBook)))
            initialBook = restoredBook;
        String requestedBook = initialBook;
        // A blank id falls back to the default book. If no book matches, a notice is shown and
        // building stops here, before the submit handlers and saveDraft are set up.
        var selected = new LedgerBookDto[]{requestedBook == null || requestedBook.isBlank()
            ? books.stream().filter(LedgerBookDto::defaultBook).findFirst().orElse(null)
            : books.stream().filter(book -> book.id().equals(requestedBook)).findFirst().orElse(null)};
        if (selected[0] == null) {
            AppNotice.show(this, getString(R.string.ledger_book_unavailable), true);
            return;
        }

        var metadata = new LinearLayout(this);
        metadata.setGravity(Gravity.CENTER_VERTICAL);
        metadata.setPadding(dp(4), 0, dp(4), 0);
        TextView book = option(this, R.string.ledger_book);
        book.setSingleLine(true); book.setEllipsize(TextUtils.TruncateAt.END);
        book.setText(selected[0].name());
        book.setContentDescription(getString(R.string.ledger_book));
        styleMetadata(book, R.drawable.ic_book);
        // The picker starts on the current book and updates the label with the chosen one.
        book.setOnClickListener(v -> LedgerBookPicker.show(this, books, selected[0].id(),
            chosen -> { selected[0] = chosen; book.setText(chosen.name()); }));
        // A refund stays in the book of the entry it refunds.
        if ("REFUND".equals(type[0])) book.setEnabled(false);
        metadata.addView(book, new LinearLayout.LayoutParams(0, dp(48), 1));

        TextView dateButton = option(this, R.string.ledger_occurred_at);
        dateButton.setContentDescription(getString(R.string.ledger_occurred_at));
        styleMetadata(dateButton, R.drawable.ic_nav_today);
        // Days in the current year, counted in the account zone, show month and day only; other
        // years also show the year. Accessibility state always gets the full date.
        Runnable updateDate = () -> {
            LocalDate saved = date[0];
            dateButton.setText(saved.format(DateTimeFormatter.ofPattern(
                saved.getYear() == LocalDate.now(accountZone).getYear() ? "M月d日" : "yyyy/M/d")));
            ViewCompat.setStateDescription(dateButton, saved.format(DateTimeFormatter.ofPattern("yyyy年M月d日")));
        };
        updateDate.run();
        dateButton.setOnClickListener(v -> WheelDateTimePicker.showDate(this, date[0],
            select -> { date[0] = select; updateDate.run(); }));
        metadata.addView(dateButton, new LinearLayout.LayoutParams(0, dp(48), 1.08f));

        String initialNote = existing == null ? "" : text(existing.note());
        String savedNote = savedInstanceState == null
            ? initialNote : savedInstanceState.getString("note", initialNote);
        // Inflated with metadata as parent only to build layout params; it is attached by the
        // addView call below.
        var note = (EditText) getLayoutInflater().inflate(R.layout.input_note, metadata, false);
        note.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        note.setSingleLine(true);
        note.setGravity(Gravity.CENTER_VERTICAL);
        note.setLines(1);
        note.setMinHeight(dp(44));
        note.setImeOptions(EditorInfo.IME_ACTION_DONE);
        note.setContentDescription(getString(R.string.note_hint));
        note.setHint(R.string.note_hint);
        note.setText(savedNote);
        note.setBackground(null);
        styleMetadata(note, R.drawable.ic_nav_notes);
        metadata.addView(note, new LinearLayout.LayoutParams(0, dp(48), 1.15f));
        // Hidden until the system keyboard opens for the note; it then stands in for the keypad's
        // save.
        TextView metadataDone = option(this, R.string.save);
        metadataDone.setGravity(Gravity.CENTER);
        metadataDone.setVisibility(View.GONE);
        metadata.addView(metadataDone, new LinearLayout.LayoutParams(dp(60), dp(48)));
        entryControls.addView(separator());
        entryControls.addView(metadata);
        entryControls.addView(separator());
        var calculation = new TextView(this);
        calculation.setTextSize(14);
        calculation.setTextColor(getColor(R.color.muted));
        calculation.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        calculation.setSingleLine(true);
        calculation.setEllipsize(TextUtils.TruncateAt.END);
        amountColumn.addView(calculation, new LinearLayout.LayoutParams(MATCH_PARENT, dp(18)));

        // Replaces an expression with its computed value. An invalid or unevaluable expression
        // leaves the text as it is and marks the field with an error.
        Runnable evaluate = () -> {
            try {
                amountField.setText(LedgerAmount.format(LedgerAmount.evaluate(amountField.getText().toString())));
                amountField.setSelection(amountField.length());
            } catch (IllegalArgumentException | ArithmeticException invalid) {
                amountField.setError(getString(R.string.ledger_invalid_expression));
            }
        };
        TextView save = new TextView(this);
        save.setText(R.string.save);
        // The "add another" action exists only in mobile mode; everywhere else addAnother stays
        // null.
        TextView addAnother = mobile ? new TextView(this) : null;
        if (addAnother != null) addAnother.setText(R.string.ledger_add_another);
        metadataDone.setOnClickListener(view -> save.performClick());
        var keypad = new LedgerKeypad(this, amountField, save, addAnother);
        keypad.setPadding(0, dp(5), 0, 0);
        entryControls.addView(keypad);
        var imm = getSystemService(InputMethodManager.class);
        // Receives keyboard open/close through keyboardVisibility. While the keyboard is open, the
        // keypad, book and date controls are hidden, the done button is shown and the note text is
        // enlarged. On close, focus returns to the amount if the note held it while the keypad was
        // hidden.
        Consumer<Boolean> resizeKeyboard = open -> {
            boolean restoreFocus = !open && keypad.getVisibility() == View.GONE && note.hasFocus();
            keypad.setVisibility(open ? View.GONE : View.VISIBLE);
            book.setVisibility(open ? View.GONE : View.VISIBLE);
            dateButton.setVisibility(open ? View.GONE : View.VISIBLE);
            metadataDone.setVisibility(open ? View.VISIBLE : View.GONE);
            note.setTextSize(open ? 16 : 13);
            if (restoreFocus) amountField.post(amountField::requestFocus);
        };
        keyboardVisibility(resizeKeyboard);
        // Focusing the amount always hides the system keyboard, because amount input comes from
        // the keypad.
        amountField.setOnFocusChangeListener((view, focused) -> {
            if (!focused) return;
            imm.hideSoftInputFromWindow(amountField.getWindowToken(), 0);
            amountField.setSelection(amountField.length());
        });
        // Done on the note hands focus back to the amount instead of saving.
        note.setOnEditorActionListener((view, actionId, key) -> {
            if (actionId != EditorInfo.IME_ACTION_DONE) return false;
            amountField.requestFocus();
            return true;
        });
        // Shows a "= ¥" preview of the result only while the text contains an operation, for
        // example "12+3". A plain number or an invalid expression hides the preview row.
        Runnable updateCalculation = () -> {
            String expression = amountField.getText().toString();
            try {
                calculation.setText(LedgerAmount.hasOperation(expression)
                    ? "= ¥" + LedgerAmount.format(LedgerAmount.evaluate(expression)) : "");
            } catch (IllegalArgumentException | ArithmeticException invalid) { calculation.setText(""); }
            calculation.setVisibility(calculation.length() == 0 ? View.GONE : View.VISIBLE);
        };
        amountField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            public void onTextChanged(CharSequence value, int start, int before, int count) { updateCalculation.run(); }
            public void afterTextChanged(Editable value) {}
        });
        updateCalculation.run();

        // The last payload and its request id survive recreation, so resubmitting the same draft
        // after rotation reuses the same clientOpId.
        var submittedPayload = new String[]{savedInstanceState == null
            ? "" : savedInstanceState.getString("payload", "")};
        var submittedRequestId = new String[]{savedInstanceState == null
            ? "" : savedInstanceState.getString("requestId", "")};
        saveDraft = outState -> {
            outState.putString("date", date[0].toString());
            outState.putString("type", type[0]);
            outState.putString("category", category[0]);
            outState.putString("selectedBook", selected[0].id());
            outState.putString("amount", amountField.getText().toString());
            outState.putString("note", note.getText().toString());
            outState.putString("payload", submittedPayload[0]);
            outState.putString("requestId", submittedRequestId[0]);
        };
        // The save button's enabled state guards against double submission. Amount parse failures
        // and days after today in the account zone are rejected before anything is queued.
        Consumer<Boolean> submit = again -> {
            if (!save.isEnabled()) return;
            long cents;
            try { cents = LedgerAmount.cents(amountField.getText().toString()); }
            catch (RuntimeException invalid) {
                amountField.setError(getString(R.string.ledger_invalid_expression));
                return;
            }
            if (date[0].isAfter(LocalDate.now(accountZone))) {
                AppNotice.show(this, getString(R.string.ledger_date_invalid), true);
                return;
            }
            JSONObject payload;
            try {
                payload = new JSONObject()
                    .put("entryType", type[0]).put("amountCents", cents)
                    .put("category", category[0]).put("note", note.getText().toString().trim())
                    .put("bookId", selected[0].id());
                // If an edit keeps its day, the original instant is sent unchanged so its time of
                // day is preserved. A new entry or a changed day sends only the date.
                if (existing == null || existing.occurredAt() == null
                    || !date[0].equals(existing.occurredAt().atZone(accountZone).toLocalDate())) {
                    payload.put("occurredDate", date[0].toString());
                } else {
                    payload.put("occurredAt", existing.occurredAt().toString());
                }
                if (relatedId != null) payload.put("relatedId", relatedId);
                // The request id is compared before clientOpId is added. An identical payload
                // reuses the earlier id, and any change, such as a different note, gets a fresh
                // UUID.
                String normalized = payload.toString();
                if (!normalized.equals(submittedPayload[0])) {
                    submittedPayload[0] = normalized;
                    submittedRequestId[0] = UUID.randomUUID().toString();
                }
                payload.put("clientOpId", submittedRequestId[0]);
            } catch (Exception malformed) {
                // Building a JSONObject from these values is not expected to fail, so a failure is
                // rethrown unchecked.
                throw new IllegalStateException(malformed);
            }
            save.setEnabled(false);
            if (addAnother != null) addAnother.setEnabled(false);
            LedgerBookDto target = selected[0];
            // The account is captured on the UI thread; if another account is signed in by the
            // time LOCAL_IO runs, the queued write is dropped.
            String accountId = session.accountId();
            JSONObject queuedPayload = payload;
            LOCAL_IO.execute(() -> {
                try {
                    if (!accountId.equals(new SessionStore(this).accountId())) return;
                    // Every submission without an existing entry, refunds included, is queued as
                    // CREATE with "NEW" in place of an entry id; edits are queued as UPDATE with
                    // the entry's id.
                    store.enqueue(queuedPayload, target.name(),
                        existing == null ? "NEW" : existing.id(), existing == null ? "CREATE" : "UPDATE");
                    LedgerSyncWorker.request(this);
                    session.notifyBusinessChange();
                    runOnUiThread(() -> {
                        if (isFinishing() || isDestroyed()) return;
                        // The result carries the target book's id for the calling page.
                        setResult(RESULT_OK, new Intent().putExtra("bookId", target.id()));
                        // "Add another" keeps the date, type, category and book but clears the
                        // amount, the note and the payload memory, so the next entry gets a fresh
                        // clientOpId.
                        if (!again) finish();
                        else {
                            submittedPayload[0] = "";
                            submittedRequestId[0] = "";
                            amountField.setText("");
                            note.setText("");
                            save.setEnabled(true);
                            // again is true only when addAnother's listener called submit, so
                            // addAnother cannot be null here.
                            addAnother.setEnabled(true);
                            amountField.requestFocus();
                        }
                    });
                } catch (Exception error) {
                    runOnUiThread(() -> {
                        if (isFinishing() || isDestroyed()) return;
                        save.setEnabled(true); if (addAnother != null) addAnother.setEnabled(true);
                        AppNotice.show(this, ApiErrorMessages.resolve(this, error), true);
                    });
                }
            });
        };
        save.setOnClickListener(view -> submit.accept(false));
        if (addAnother != null) addAnother.setOnClickListener(view -> submit.accept(true));
        // Keyboard Done on the amount first resolves a pending expression; it saves only when the
        // text is already a plain amount.
        amountField.setOnEditorActionListener((view, actionId, key) -> {
            if (actionId != EditorInfo.IME_ACTION_DONE) return false;
            String expression = amountField.getText().toString();
            if (LedgerAmount.hasOperation(expression)) evaluate.run();
            else save.performClick();
            return true;
        });
        if (!"REFUND".equals(type[0])) categories.load();
        if (existing == null) amountField.requestFocus();
    }
    /**
     * Applies the selected or unselected background, font weight and accessibility state to one
     * type option.
     */
    static void typeChoice(TextView choice, boolean current) {
        ActionUi.primary(choice);
        ActionUi.quickPress(choice,
            current ? R.drawable.bg_ledger_choice : R.drawable.bg_action_surface);
        choice.setSelected(current);
        choice.setTypeface(Typeface.create(current ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        ViewCompat.setStateDescription(choice,
            current ? choice.getContext().getString(R.string.action_selected) : null);
    }

    /**
     * Converts dp to pixels with rounding, for example 8dp at density 2.75 gives 22px.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
    private View separator() {
        var rule = new View(this);
        rule.setBackgroundColor(getColor(R.color.rowDivider));
        rule.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, dp(1)));
        return rule;
    }
    /**
     * mutate() keeps the bounds set here from changing other uses of the same drawable resource.
     */
    private void styleMetadata(TextView control, int icon) {
        var drawable = getDrawable(icon).mutate();
        drawable.setBounds(0, 0, dp(19), dp(19));
        control.setCompoundDrawablesRelative(drawable, null, null, null);
        control.setCompoundDrawablePadding(dp(5));
        control.setPaddingRelative(dp(3), 0, dp(3), 0);
        control.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        control.setTextSize(13);
    }
    /**
     * A tappable label styled through ActionUi; used for the type toggle and the metadata
     * controls.
     */
    private static TextView option(Activity a, int label) {
        var text = new TextView(a);
        text.setText(label);
        text.setTextSize(15);
        text.setGravity(Gravity.CENTER_VERTICAL);
        ActionUi.text(text);
        ActionUi.quickPress(text, 0);
        return text;
    }

    /**
     * Maps null to an empty string so labels and JSON fields never receive null.
     */
    private static String text(@Nullable String value) { return value == null ? "" : value; }
}
