package com.cyrotor.secretary.widget;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.cyrotor.secretary.session.AccountZones;
import com.cyrotor.secretary.session.SessionStore;

import java.time.LocalDate;
import java.util.List;

/**
 * Serves the widget's row list where inline collection items are not used (before Android 12, or
 * more than 32 rows). Rows are read from the same snapshot and visibility rules as render, so both
 * paths show the same list.
 */
public class WidgetItemsService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new Items(getApplicationContext());
    }

    private static final class Items implements RemoteViewsFactory {
        private final Context context;
        private List<SecretaryWidgetProvider.Row> rows = List.of();

        Items(Context context) {
            this.context = context;
        }

        @Override public void onCreate() {}

        /** Runs on a binder thread when notifyAppWidgetViewDataChanged is called. */
        @Override
        public void onDataSetChanged() {
            LocalDate today = LocalDate.now(AccountZones.of(new SessionStore(context)));
            rows = WidgetScheduleActions.visibleRows(context,
                    SecretaryWidgetProvider.displaySnapshot(context, today).rows());
        }

        @Override public void onDestroy() { rows = List.of(); }

        @Override public int getCount() { return rows.size(); }

        /** A position past the list (the list shrank meanwhile) gets the loading view. */
        @Override
        public RemoteViews getViewAt(int position) {
            List<SecretaryWidgetProvider.Row> current = rows;
            if (position < 0 || position >= current.size()) return null;
            return SecretaryWidgetProvider.collectionRow(context, current, position);
        }

        @Override public RemoteViews getLoadingView() { return null; }

        @Override public int getViewTypeCount() { return 1; }

        @Override public long getItemId(int position) { return position; }

        @Override public boolean hasStableIds() { return false; }
    }
}
