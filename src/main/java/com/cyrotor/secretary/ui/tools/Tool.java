package com.cyrotor.secretary.ui.tools;

import com.cyrotor.secretary.R;

/**
 * The secretary's workbench tools. Declaration order drives the picker's grouping and its display
 * order within each group.
 */
public enum Tool {

    LEDGER(Group.RECORDS, R.string.ledger_book, R.drawable.ic_tool_wallet),
    SHARED_LEDGER(Group.RECORDS, R.string.ledger_sharing, R.drawable.ic_book_shared),
    NOTES(Group.RECORDS, R.string.notes, R.drawable.ic_nav_notes),
    LIST(Group.RECORDS, R.string.list_title, R.drawable.ic_brief_list),

    MATERIAL(Group.OFFICE, R.string.materials_title, R.drawable.ic_material_file),
    CONVERSION(Group.OFFICE, R.string.tool_conversion, R.drawable.ic_file_conversion),
    NOTICE(Group.OFFICE, R.string.tool_notice, R.drawable.ic_notice_display),
    ESSAY(Group.OFFICE, R.string.tool_essay, R.drawable.ic_essay_review);

    /** Category heading in the tool picker. */
    enum Group {
        RECORDS(R.string.tool_group_records),
        OFFICE(R.string.tool_group_office);

        final int label;

        Group(int labelRes) {
            this.label = labelRes;
        }
    }

    public final int label;
    public final int icon;
    final Group group;

    Tool(Group group, int label, int icon) {
        this.group = group;
        this.label = label;
        this.icon = icon;
    }

    /** Resolves the tool stored by the given serialized value, defaulting to the ledger. */
    public static Tool selected(String name) {
        try {
            return valueOf(name);
        } catch (RuntimeException invalidToolPreference) {
            return LEDGER;
        }
    }
}
