/*
 * Inflates item_cell as a single-line title row for a note and hides its meta line. The row gets a
 * 48 dp minimum height and card styling, plus an accessibility label built from the same title
 * shown on screen. A click runs the supplied open callback.
 */
package com.cyrotor.secretary.ui.notes;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.dto.StickyNoteDto;
import com.cyrotor.secretary.ui.ActionUi;

/** Title-only note row; the meta line is hidden. */
final class NoteRow {
    static View create(ViewGroup parent, StickyNoteDto note, Runnable open) {
        var context = parent.getContext();
        // The row is not attached to parent here; adding it is left to the caller, while parent
        // supplies the layout params.
        var row = LayoutInflater.from(context).inflate(R.layout.item_cell, parent, false);
        var title = NotesFragment.noteTitle(note);
        row.<TextView>findViewById(R.id.titleText).setText(title);
        row.<TextView>findViewById(R.id.titleText).setTextSize(16);
        row.<TextView>findViewById(R.id.titleText).setMaxLines(1);
        row.<TextView>findViewById(R.id.titleText).setEllipsize(android.text.TextUtils.TruncateAt.END);
        row.findViewById(R.id.metaText).setVisibility(android.view.View.GONE);
        // Converts 48 dp to pixels so that every row is at least a standard touch-target height,
        // even when its title is short.
        row.setMinimumHeight(Math.round(48 * context.getResources().getDisplayMetrics().density));
        ActionUi.recordCard(row, 0);
        row.setContentDescription(context.getString(R.string.open_note_named, title));
        row.setOnClickListener(view -> open.run());
        return row;
    }
}
