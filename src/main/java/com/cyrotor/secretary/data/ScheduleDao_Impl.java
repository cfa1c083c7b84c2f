/*
 * Implements ScheduleDao on the local_schedule table of a Room database. Each query method passes
 * its SQL and arguments to the private list helper, and each write except save passes them to
 * update; save goes through an INSERT OR REPLACE adapter. Both helpers bind arguments by position
 * through bindAll, so the order of values in each call must match the order of ? marks in its SQL.
 * Reads run on a read-only connection outside a transaction, writes run inside one, and every call
 * blocks the calling thread until the database work ends. Listing queries sort by start time and
 * then id (futureReminders by reminder time and then id), so rows with equal times come back in a
 * stable order.
 */
package com.cyrotor.secretary.data;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteConnectionUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ScheduleDao over local_schedule. Every value, status names included, is bound as a parameter.
 * "Pending" in a method name means status PENDING; unsynced means synced = 0.
 */
@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class ScheduleDao_Impl implements ScheduleDao {
  // Status values bound as parameters in the queries below; they must equal the stored status text
  // exactly, since SQLite compares text case-sensitively by default.
  private static final String PENDING = "PENDING";
  private static final String CANCELLED = "CANCELLED";
  private static final String EXPIRED = "EXPIRED";

  // Every query and write runs against this database; DBUtil.performBlocking gets a connection for
  // each call.
  private final RoomDatabase __db;
  // Writes a whole LocalSchedule row in one statement; only save uses it.
  private final EntityInsertAdapter<LocalSchedule> __insertAdapterOfLocalSchedule;

  public ScheduleDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfLocalSchedule = new EntityInsertAdapter<LocalSchedule>() {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE makes save an upsert: when the new row breaks a uniqueness constraint, the
        // conflicting row is deleted and this one is inserted in its place, so all twelve columns
        // are overwritten.
        return "INSERT OR REPLACE INTO `local_schedule` (`id`,`accountId`,`title`,`startAtEpochMillis`,`reminderAtEpochMillis`,`status`,`synced`,`sourceText`,`deliveryKind`,`allDay`,`pendingOp`,`pendingMutationId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final LocalSchedule entity) {
        // Positions 1 to 12 follow the column list of the INSERT above; changing the order on one
        // side only would store values in the wrong columns.
        statement.bindText(1, entity.id);
        statement.bindText(2, entity.accountId);
        statement.bindText(3, entity.title);
        statement.bindLong(4, entity.startAtEpochMillis);
        statement.bindLong(5, entity.reminderAtEpochMillis);
        statement.bindText(6, entity.status);
        // Booleans are stored as 1 or 0; list turns them back with != 0, and the queries filter on
        // synced = 0 or synced = 1.
        statement.bindLong(7, entity.synced ? 1L : 0L);
        statement.bindText(8, entity.sourceText);
        statement.bindText(9, entity.deliveryKind);
        statement.bindLong(10, entity.allDay ? 1L : 0L);
        statement.bindText(11, entity.pendingOp);
        statement.bindText(12, entity.pendingMutationId);
      }
    };
  }

  /** Rows of the account starting in [start, end), without cancelled or expired ones. */
  @Override
  public List<LocalSchedule> forDay(final String accountId, final long start, final long end) {
    // The two status placeholders take CANCELLED and EXPIRED in that order, and a NULL status
    // makes NOT IN yield NULL, so such rows are left out too. With start 0 and end 86_400_000, a
    // row starting at exactly 86_400_000 falls in the next range.
    return list("SELECT * FROM local_schedule WHERE accountId = ? AND startAtEpochMillis >= ? AND startAtEpochMillis < ? AND status NOT IN (?, ?) ORDER BY startAtEpochMillis, id",
        accountId, start, end, CANCELLED, EXPIRED);
  }

  /** Rows of the account starting in [from, to), whatever their status. */
  @Override
  public List<LocalSchedule> forRangeAllStates(final String accountId, final long from,
      final long to) {
    // Uses the same half-open bounds as forDay but has no status filter, so cancelled and expired
    // rows are returned as well.
    return list("SELECT * FROM local_schedule WHERE accountId = ? AND startAtEpochMillis >= ? AND startAtEpochMillis < ? ORDER BY startAtEpochMillis, id",
        accountId, from, to);
  }

  @Override
  public List<LocalSchedule> unsynced(final String accountId) {
    // Every locally changed row of the account, whatever its status or pending operation.
    return list("SELECT * FROM local_schedule WHERE accountId = ? AND synced = 0 ORDER BY startAtEpochMillis, id",
        accountId);
  }

  @Override
  public List<LocalSchedule> syncedPending(final String accountId) {
    // Rows the server already has that are still PENDING; the PENDING value is bound as the second
    // argument.
    return list("SELECT * FROM local_schedule WHERE accountId = ? AND synced = 1 AND status = ? ORDER BY startAtEpochMillis, id",
        accountId, PENDING);
  }

  /** Unsynced PENDING rows that start strictly before {@code before}. */
  @Override
  public List<LocalSchedule> unsyncedPendingBefore(final String accountId, final long before) {
    // Bound in the order accountId, PENDING, before; a row starting exactly at before is not
    // returned.
    return list("SELECT * FROM local_schedule WHERE accountId = ? AND synced = 0 AND status = ? AND startAtEpochMillis < ? ORDER BY startAtEpochMillis, id",
        accountId, PENDING, before);
  }

  /** The row {@code id} itself and every row whose id matches the LIKE pattern {@code key}. */
  @Override
  public List<LocalSchedule> findRelated(final String accountId, final String id,
      final String key) {
    // key goes to LIKE unchanged, so the caller supplies any % or _ wildcards; a row matching both
    // conditions appears once.
    return list("SELECT * FROM local_schedule WHERE accountId = ? AND (id = ? OR id LIKE ?) ORDER BY startAtEpochMillis, id",
        accountId, id, key);
  }

  @Override
  public LocalSchedule find(final String id) {
    // Looks the id up across all accounts, with no ordering; if several rows share the id only the
    // first one returned is used, and no match gives null.
    List<LocalSchedule> rows = list("SELECT * FROM local_schedule WHERE id = ?", id);
    return rows.isEmpty() ? null : rows.get(0);
  }

  /** PENDING rows of the account whose reminder fires strictly after {@code from}. */
  @Override
  public List<LocalSchedule> futureReminders(final String accountId, final long from) {
    // Sorted by reminder time, so the earliest reminder comes first; a reminder equal to from is
    // excluded.
    return list("SELECT * FROM local_schedule WHERE accountId = ? AND status = ? AND reminderAtEpochMillis > ? ORDER BY reminderAtEpochMillis, id",
        accountId, PENDING, from);
  }

  @Override
  public void save(final LocalSchedule schedule) {
    // Runs as a write inside a transaction and blocks until the insert is done.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfLocalSchedule.insert(_connection, schedule);
      return null;
    });
  }

  @Override
  public void updateStatusOp(final String id, final String status, final String op,
      final boolean synced, final String mutationId) {
    // Bound in the order status, op, synced, mutationId, id; synced goes through the Boolean
    // branch of bindAll as 1 or 0, and a null op or mutationId is stored as NULL.
    update("UPDATE local_schedule SET status = ?, pendingOp = ?, synced = ?, pendingMutationId = ? WHERE id = ?",
        status, op, synced, mutationId, id);
  }

  @Override
  public void updateStatus(final String id, final String status) {
    // Changes only the status; synced, pendingOp and pendingMutationId keep their values.
    update("UPDATE local_schedule SET status = ? WHERE id = ?", status, id);
  }

  @Override
  public void deleteByAccount(final String accountId) {
    // Removes every row of the account; the changed-row count from update is discarded.
    update("DELETE FROM local_schedule WHERE accountId = ?", accountId);
  }

  /** Rows that belong to no account. */
  @Override
  public void deleteOrphans() {
    // The single argument is compared with the trimmed accountId, so ids made only of spaces match
    // too; for a NULL accountId trim() is NULL, and that row does not match.
    update("DELETE FROM local_schedule WHERE trim(accountId) = ?", "");
  }

  @Override
  public List<LocalSchedule> allForAccount(final String accountId) {
    // No status or sync filter: every row of the account, in start order.
    return list("SELECT * FROM local_schedule WHERE accountId = ? ORDER BY startAtEpochMillis, id",
        accountId);
  }

  /**
   * Marks the row synced only while it is unsynced and still carries {@code mutationId}; a newer
   * local mutation keeps it pending. Returns the number of rows changed.
   */
  @Override
  public int markSynced(final String id, final String mutationId) {
    // OP_NONE and "" fill pendingOp and pendingMutationId, then id and mutationId go to the WHERE
    // clause. If the row was changed again after the send, its stored mutation id differs, 0 is
    // returned and the row stays unsynced for the next pass.
    return update("UPDATE local_schedule SET synced = 1, pendingOp = ?, pendingMutationId = ? WHERE id = ? AND synced = 0 AND pendingMutationId = ?",
        LocalSchedule.OP_NONE, "", id, mutationId);
  }

  /**
   * Expires an unsynced CREATE that still carries {@code mutationId}. Nothing is left to send, so
   * the row becomes synced. Returns the number of rows changed.
   */
  @Override
  public int expirePendingCreate(final String id, final String mutationId) {
    // Matches only while synced = 0, pendingOp equals OP_CREATE and pendingMutationId equals
    // mutationId; a row already synced, or one whose pending operation has changed, returns 0 and
    // keeps its status.
    return update("UPDATE local_schedule SET status = ?, synced = 1, pendingOp = ?, pendingMutationId = ? WHERE id = ? AND synced = 0 AND pendingOp = ? AND pendingMutationId = ?",
        EXPIRED, LocalSchedule.OP_NONE, "", id, LocalSchedule.OP_CREATE, mutationId);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Every column is bound and read as text or long, so no type converter is needed.
    return Collections.emptyList();
  }

  private List<LocalSchedule> list(final String _sql, final Object... args) {
    // Read-only and outside a transaction; the statement is closed in finally, even when binding
    // or a column lookup throws.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        bindAll(_stmt, args);
        // Column indexes are looked up by name once per query, before stepping, so they hold for
        // SELECT * whatever the column order of the table; a missing column throws.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfAccountId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "accountId");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfStartAtEpochMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startAtEpochMillis");
        final int _columnIndexOfReminderAtEpochMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reminderAtEpochMillis");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfSynced = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "synced");
        final int _columnIndexOfSourceText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sourceText");
        final int _columnIndexOfDeliveryKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deliveryKind");
        final int _columnIndexOfAllDay = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "allDay");
        final int _columnIndexOfPendingOp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pendingOp");
        final int _columnIndexOfPendingMutationId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pendingMutationId");
        final List<LocalSchedule> _result = new ArrayList<LocalSchedule>();
        // step() returns false after the last row, so no match gives an empty list, never null.
        while (_stmt.step()) {
          final LocalSchedule _item = new LocalSchedule(
              _stmt.getText(_columnIndexOfId),
              _stmt.getText(_columnIndexOfAccountId),
              _stmt.getText(_columnIndexOfTitle),
              _stmt.getLong(_columnIndexOfStartAtEpochMillis),
              _stmt.getLong(_columnIndexOfReminderAtEpochMillis),
              _stmt.getText(_columnIndexOfStatus),
              _stmt.getLong(_columnIndexOfSynced) != 0,
              _stmt.getText(_columnIndexOfSourceText),
              _stmt.getText(_columnIndexOfPendingOp));
          // The constructor makes a fresh mutation id; the stored one replaces it.
          _item.pendingMutationId = _stmt.getText(_columnIndexOfPendingMutationId);
          // deliveryKind and allDay are not constructor arguments, so they are copied from their
          // columns after construction.
          _item.deliveryKind = _stmt.getText(_columnIndexOfDeliveryKind);
          _item.allDay = _stmt.getLong(_columnIndexOfAllDay) != 0;
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  private int update(final String _sql, final Object... args) {
    // Writes run in a transaction, and the count is read on the same connection right after the
    // statement, before it is closed.
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        bindAll(_stmt, args);
        // One step runs an UPDATE or DELETE; these statements return no rows to iterate.
        _stmt.step();
        // Reports the rows changed by the latest statement on this connection; markSynced and
        // expirePendingCreate return this count.
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // SQLite parameters start at 1, so args[0] binds to the first ?.
  private static void bindAll(final SQLiteStatement _stmt, final Object... args) {
    for (int _argIndex = 1; _argIndex <= args.length; _argIndex++) {
      final Object value = args[_argIndex - 1];
      if (value == null) {
        _stmt.bindNull(_argIndex);
      } else if (value instanceof Boolean) {
        _stmt.bindLong(_argIndex, (Boolean) value ? 1L : 0L);
      } else if (value instanceof Long) {
        _stmt.bindLong(_argIndex, (Long) value);
      } else {
        // Strings, and any other remaining type, are bound as their toString() text.
        _stmt.bindText(_argIndex, value.toString());
      }
    }
  }
}
