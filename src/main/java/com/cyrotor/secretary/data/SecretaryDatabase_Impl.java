/*
 * Implements the Room database for SecretaryDatabase, backed by a single table, local_schedule.
 * The open delegate creates, drops and validates that table at schema version 5 and stamps
 * room_master_table with an identity hash so Room can tell whether the on-disk schema still
 * matches. The invalidation tracker watches the same table, so observers of schedule queries hear
 * about writes, and clearAllTables empties it. schedules() builds one ScheduleDao_Impl per
 * database instance on first use and returns it on every later call.
 */
package com.cyrotor.secretary.data;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SecretaryDatabase_Impl extends SecretaryDatabase {
  // Volatile so that a DAO assigned inside the lock in schedules() is seen fully built by threads
  // that read it without taking the lock.
  private volatile ScheduleDao _scheduleDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // The first hash is the same string that createAllTables writes into room_master_table, and
    // Room compares the two when the database opens to decide whether the stored schema is the
    // expected one.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(5, "5fc1dcb00967b0a1852467d0496b4009", "29d25bfa0fe6c0ddaf13f5f875bedae9") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // The column names, types, NOT NULL flags and DEFAULT clauses here must stay in step with
        // the expected columns built in onValidateSchema, or validation fails when the database
        // opens.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `local_schedule` (`id` TEXT NOT NULL, `accountId` TEXT NOT NULL, `title` TEXT NOT NULL, `startAtEpochMillis` INTEGER NOT NULL, `reminderAtEpochMillis` INTEGER NOT NULL, `status` TEXT NOT NULL, `synced` INTEGER NOT NULL, `sourceText` TEXT NOT NULL, `deliveryKind` TEXT NOT NULL DEFAULT 'INFORMATION', `allDay` INTEGER NOT NULL DEFAULT 0, `pendingOp` TEXT NOT NULL, `pendingMutationId` TEXT NOT NULL, PRIMARY KEY(`id`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed key 42 keeps exactly one identity row however often
        // tables are created.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5fc1dcb00967b0a1852467d0496b4009')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // Only the entity table is dropped; room_master_table stays.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `local_schedule`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Runs on every open so the invalidation tracker can watch local_schedule on this
        // connection.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        final Map<String, TableInfo.Column> _columnsLocalSchedule = new HashMap<String, TableInfo.Column>(12);
        // A primary-key position of 1 marks id as the sole key column, and 0 on every other column
        // means it is not part of the key.
        _columnsLocalSchedule.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalSchedule.put("accountId", new TableInfo.Column("accountId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalSchedule.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalSchedule.put("startAtEpochMillis", new TableInfo.Column("startAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalSchedule.put("reminderAtEpochMillis", new TableInfo.Column("reminderAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalSchedule.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalSchedule.put("synced", new TableInfo.Column("synced", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalSchedule.put("sourceText", new TableInfo.Column("sourceText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Defaults are compared as SQL text, so 'INFORMATION' keeps its quotes and allDay uses
        // "0", matching the DEFAULT clauses in the CREATE statement.
        _columnsLocalSchedule.put("deliveryKind", new TableInfo.Column("deliveryKind", "TEXT", true, 0, "'INFORMATION'", TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalSchedule.put("allDay", new TableInfo.Column("allDay", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalSchedule.put("pendingOp", new TableInfo.Column("pendingOp", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalSchedule.put("pendingMutationId", new TableInfo.Column("pendingMutationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysLocalSchedule = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesLocalSchedule = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLocalSchedule = new TableInfo("local_schedule", _columnsLocalSchedule, _foreignKeysLocalSchedule, _indicesLocalSchedule);
        // TableInfo.read takes the live table from the connection; with empty foreign-key and
        // index sets, any extra key or index on disk also breaks equality.
        final TableInfo _existingLocalSchedule = TableInfo.read(connection, "local_schedule");
        if (!_infoLocalSchedule.equals(_existingLocalSchedule)) {
          // The message prints the expected and found table side by side, and a false result makes
          // Room reject the open.
          return new RoomOpenDelegate.ValidationResult(false, "local_schedule(com.cyrotor.secretary.data.LocalSchedule).\n"
                  + " Expected:\n" + _infoLocalSchedule + "\n"
                  + " Found:\n" + _existingLocalSchedule);
        }
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // No shadow or view tables exist, so local_schedule is the only table whose changes are
    // tracked.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "local_schedule");
  }

  @Override
  public void clearAllTables() {
    // Passing false means foreign-key enforcement does not need to be toggled while rows are
    // deleted, since the table declares no foreign keys.
    super.performClear(false, "local_schedule");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Room uses this map to check that every converter ScheduleDao_Impl reports as required has
    // been supplied to the database builder.
    _typeConvertersMap.put(ScheduleDao.class, ScheduleDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Left empty because the database declares no auto-migration specs, which is also why
    // getAutoMigrations returns an empty list.
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public ScheduleDao schedules() {
    // Double-checked locking: the fast path skips the lock once the DAO exists, and the second
    // null test inside the lock stops two threads from each building one.
    if (_scheduleDao != null) {
      return _scheduleDao;
    } else {
      synchronized(this) {
        if(_scheduleDao == null) {
          _scheduleDao = new ScheduleDao_Impl(this);
        }
        return _scheduleDao;
      }
    }
  }
}
