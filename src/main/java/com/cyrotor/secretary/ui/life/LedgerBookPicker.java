/*
 * Shows a dialog of ledger-book tiles, two per row, and runs a caller's callback when one is
 * tapped. Both entry points turn their input into Choice records and pass them to showChoices.
 * showChoices builds a title bar, a height-capped scrolling grid and an optional trailing create
 * tile inside a CenteredDialog. Every tap handler dismisses the dialog before running its
 * callback. The screenshot-target variant writes the chosen book id into LedgerLocalStore instead
 * of handing back a book, with an empty id for the leading "last book" tile.
 */
package com.cyrotor.secretary.ui.life;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.dto.LedgerBookDto;
import com.cyrotor.secretary.session.LedgerLocalStore;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.CenteredDialog;
import com.cyrotor.secretary.ui.ConfirmAction;

import java.util.List;
import java.util.function.Consumer;

/** A centered ledger-book picker. */
public final class LedgerBookPicker {
  private LedgerBookPicker() {}

  /**
   * Selection-only picker: all three optional callbacks are null, so no create tile and no
   * per-book settings buttons appear.
   */
  public static void show(
      Activity activity,
      List<LedgerBookDto> books,
      String selectedId,
      Consumer<LedgerBookDto> onSelect) {
    show(activity, books, selectedId, onSelect, null, null, null);
  }

  /**
   * The create tile appears only when createPersonal and createShared are both non-null. A
   * non-null manage adds a settings button to every book tile. Tiles keep the order of books.
   */
  static void show(
      Activity activity,
      List<LedgerBookDto> books,
      String selectedId,
      Consumer<LedgerBookDto> onSelect,
      Runnable createPersonal,
      Runnable createShared,
      Consumer<LedgerBookDto> manage) {
    // Each lambda captures its own book, so a tap hands that exact DTO to onSelect. The manage
    // runnable stays null when manage is null, which makes the tile omit its settings button.
    var choices =
        books.stream()
            .map(
                book ->
                    bookChoice(
                        book,
                        selectedId,
                        () -> onSelect.accept(book),
                        manage == null ? null : () -> manage.accept(book)))
            .toList();
    showChoices(activity, choices, createPersonal, createShared);
  }

  static void showScreenshotTarget(
      Activity activity, List<LedgerBookDto> books, LedgerLocalStore store, Runnable onChange) {
    // The preference is checked with isBlank and compared with book ids, so it must be non-null.
    var selected = store.screenshotBookPreference();
    Consumer<String> select =
        bookId -> {
          store.setScreenshotBookPreference(bookId);
          if (onChange != null) onChange.run();
        };
    var choices = new java.util.ArrayList<Choice>();
    // The leading tile stores the empty string and is shown as selected whenever the stored
    // preference is blank. A kind of 0 means it gets no status line, and a null manage means no
    // settings button.
    choices.add(
        new Choice(
            activity.getString(R.string.smart_ledger_last_book),
            R.drawable.ic_book,
            0,
            false,
            selected.isBlank(),
            () -> select.accept(""),
            null));
    for (var book : books) {
      // Books whose sharing has ended are left out. If the stored id belongs to such a book, no
      // tile matches it, so nothing appears selected.
      if (book.sharingEndedAt() != null) continue;
      choices.add(bookChoice(book, selected, () -> select.accept(book.id()), null));
    }
    showChoices(activity, choices, null, null);
  }

  /**
   * Shared books get the shared icon and an active or ended label depending on sharingEndedAt;
   * other books get the personal label. Selection is exact id equality with selectedId, so a null
   * selectedId selects nothing.
   */
  private static Choice bookChoice(
      LedgerBookDto book, String selectedId, Runnable select, Runnable manage) {
    var icon = book.shared() ? R.drawable.ic_book_shared : R.drawable.ic_book;
    var status =
        book.shared()
            ? book.sharingEndedAt() == null
                ? R.string.ledger_shared_book
                : R.string.ledger_shared_book_ended
            : R.string.ledger_personal_book;
    return new Choice(book.name(), icon, status, book.shared(), book.id().equals(selectedId), select, manage);
  }

  private static void showChoices(
      Activity activity, List<Choice> choices, Runnable createPersonal, Runnable createShared) {
    // Both create callbacks are needed; if only one is given, the create tile is dropped.
    var canCreate = createPersonal != null && createShared != null;
    var totalChoices = choices.size() + (canCreate ? 1 : 0);
    // With no books and no create tile, no dialog is shown and no callback ever runs.
    if (totalChoices == 0) return;
    var content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(activity, 16), dp(activity, 8), dp(activity, 16), dp(activity, 16));

    var title = new LinearLayout(activity);
    title.setGravity(Gravity.CENTER_VERTICAL);
    var titleText = new TextView(activity);
    titleText.setText(R.string.choose_ledger);
    titleText.setTextSize(17f);
    titleText.setTextColor(activity.getColor(R.color.ink));
    titleText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    ViewCompat.setAccessibilityHeading(titleText, true);
    title.addView(titleText, new LinearLayout.LayoutParams(0, dp(activity, 48), 1f));
    titleText.setGravity(Gravity.CENTER_VERTICAL);
    var close = new ImageButton(activity);
    close.setImageResource(R.drawable.ic_close);
    close.setContentDescription(activity.getString(R.string.close));
    ActionUi.icon(close);
    title.addView(close, new LinearLayout.LayoutParams(dp(activity, 48), dp(activity, 48)));
    content.addView(title);
    var divider = new View(activity);
    divider.setBackgroundResource(R.drawable.row_divider);
    content.addView(divider, new LinearLayout.LayoutParams(-1, dp(activity, 1)));

    var grid = new LinearLayout(activity);
    grid.setOrientation(LinearLayout.VERTICAL);
    grid.setPadding(0, dp(activity, 12), 0, 0);
    var scroll = new ScrollView(activity);
    scroll.addView(grid);
    // The scroll height is the smaller of the full grid height (120dp per row plus 12dp top
    // padding) and 55% of the screen height. Example: 5 tiles give (5+1)/2 = 3 rows, so 3*120+12 =
    // 372dp. At density 2.75 that is 1023px, against 1100px for a 2000px screen, so 1023px is
    // used.
    var visibleRows = Math.min(
        dp(activity, ((totalChoices + 1) / 2) * 120 + 12),
        Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.55f));
    content.addView(scroll, new LinearLayout.LayoutParams(-1, visibleRows));
    var dialog = new CenteredDialog(activity);
    dialog.setContentView(content);
    close.setOnClickListener(v -> dialog.dismiss());
    dialog.setCanceledOnTouchOutside(true);

    // When the count is odd, the last row still gets an empty second cell, so the lone tile stays
    // half width. The exception is a single tile in total, which fills the row.
    for (var start = 0; start < totalChoices; start += 2) {
      var row = new LinearLayout(activity);
      grid.addView(row, new LinearLayout.LayoutParams(-1, dp(activity, 120)));
      for (var column = 0; column < (totalChoices == 1 ? 1 : 2); column++) {
        var tile = new android.widget.FrameLayout(activity);
        var params = new LinearLayout.LayoutParams(0, -1, 1f);
        // Each column gets 4dp on its inner side, making an 8dp gutter, plus 8dp below every row.
        params.setMargins(
            column == 0 ? 0 : dp(activity, 4),
            0,
            column == 0 ? dp(activity, 4) : 0,
            dp(activity, 8));
        row.addView(tile, params);
        var index = start + column;
        // Past the last tile, the cell stays an empty placeholder.
        if (index >= totalChoices) continue;
        // The index reaches choices.size() only when canCreate added a slot, so this create-tile
        // branch runs only when both create callbacks exist.
        if (index == choices.size()) {
          var add = new ImageView(activity);
          add.setImageResource(R.drawable.ic_add);
          tile.addView(add, new android.widget.FrameLayout.LayoutParams(
              dp(activity, 32), dp(activity, 32), Gravity.CENTER));
          tile.setBackgroundResource(R.drawable.bg_today_card);
          tile.setContentDescription(activity.getString(R.string.new_ledger));
          tile.setTooltipText(activity.getString(R.string.new_ledger));
          ActionUi.card(tile);
          tile.setOnClickListener(
              anchor ->
                  ConfirmAction.menu(
                      anchor,
                      ConfirmAction.Action.of(
                          activity.getString(R.string.ledger_personal_book),
                          ConfirmAction.Role.SECONDARY,
                          () -> {
                            dialog.dismiss();
                            createPersonal.run();
                          }),
                      ConfirmAction.Action.of(
                          activity.getString(R.string.ledger_shared_book),
                          ConfirmAction.Role.SECONDARY,
                          () -> {
                            dialog.dismiss();
                            createShared.run();
                          })));
          continue;
        }
        var inner = new LinearLayout(activity);
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.setGravity(Gravity.CENTER);
        inner.setPadding(dp(activity, 8), dp(activity, 12), dp(activity, 8), dp(activity, 4));
        tile.addView(inner, new android.widget.FrameLayout.LayoutParams(-1, -1));
        var choice = choices.get(index);
        var icon = new ImageView(activity);
        icon.setImageResource(choice.icon());
        inner.addView(icon, new LinearLayout.LayoutParams(dp(activity, 30), dp(activity, 30)));
        var name = new TextView(activity);
        name.setText(choice.name());
        name.setTextSize(15f);
        name.setTextColor(activity.getColor(R.color.ink));
        name.setGravity(Gravity.CENTER);
        name.setSingleLine(true);
        name.setEllipsize(android.text.TextUtils.TruncateAt.END);
        name.setPadding(0, dp(activity, 8), 0, 0);
        inner.addView(name, new LinearLayout.LayoutParams(-1, -2));
        var contentDescription = choice.name();
        // A kind of 0 means no string resource. When a kind is present, its text is appended to
        // the spoken description after a comma.
        if (choice.kind() != 0) {
          var kind = new TextView(activity);
          kind.setText(choice.kind());
          kind.setTextSize(12f);
          kind.setTextColor(activity.getColor(R.color.muted));
          kind.setGravity(Gravity.CENTER);
          inner.addView(kind, new LinearLayout.LayoutParams(-1, -2));
          contentDescription += "，" + activity.getString(choice.kind());
        }
        var selected = choice.selected();
        inner.setSelected(selected);
        inner.setBackgroundResource(
            selected ? R.drawable.bg_ledger_choice : R.drawable.bg_today_card);
        // mutate() keeps the tint from reaching other views that share this background drawable.
        // The cast requires bg_today_card to inflate to a GradientDrawable.
        if (!selected && choice.shared()) {
          ((android.graphics.drawable.GradientDrawable)
                  inner.getBackground().mutate())
              .setColor(activity.getColor(R.color.mist));
        }
        ActionUi.card(inner);
        inner.setContentDescription(contentDescription);
        // Only the selected tile announces a state; null clears it on the others.
        ViewCompat.setStateDescription(
            inner, selected ? activity.getString(R.string.action_selected) : null);
        inner.setOnClickListener(
            v -> {
              dialog.dismiss();
              choice.select().run();
            });
        // The settings button is a sibling of inner inside the tile, overlaid at the top-end
        // corner, so tapping it does not also select the book.
        if (choice.manage() != null) {
          var edit = new ImageButton(activity);
          edit.setImageResource(R.drawable.ic_tool_settings);
          var label = activity.getString(R.string.ledger_book_actions, choice.name());
          edit.setContentDescription(label);
          edit.setTooltipText(label);
          ActionUi.icon(edit);
          edit.setScaleType(ImageView.ScaleType.FIT_CENTER);
          var inset = dp(activity, 14);
          edit.setPadding(inset, inset, inset, inset);
          edit.setImageTintList(ColorStateList.valueOf(activity.getColor(R.color.muted)));
          tile.addView(
              edit,
              new android.widget.FrameLayout.LayoutParams(
                  dp(activity, 48), dp(activity, 48), Gravity.TOP | Gravity.END));
          edit.setOnClickListener(
              v -> {
                dialog.dismiss();
                choice.manage().run();
              });
        }
      }
    }
    dialog.show();
  }

  /**
   * Converts dp to pixels and rounds, e.g. 16dp at density 2.75 gives 44px.
   */
  private static int dp(Activity activity, int dp) {
    return Math.round(dp * activity.getResources().getDisplayMetrics().density);
  }

  /**
   * kind is a string resource id, or 0 for none. select and manage run after the dialog is
   * dismissed, and a null manage hides the settings button.
   */
  private record Choice(
      String name,
      int icon,
      int kind,
      boolean shared,
      boolean selected,
      Runnable select,
      Runnable manage) {}
}
