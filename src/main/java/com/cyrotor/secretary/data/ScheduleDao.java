/*
 * Declares storage calls for LocalSchedule rows: per-account queries by day, range and sync state,
 * single-row lookup and save, status and sync updates, and deletes by account or of orphans.
 */
package com.cyrotor.secretary.data;

import java.util.List;

public interface ScheduleDao {
  List<LocalSchedule> forDay(String accountId, long start, long end);

  List<LocalSchedule> forRangeAllStates(String accountId, long from, long to);

  List<LocalSchedule> unsynced(String accountId);

  List<LocalSchedule> syncedPending(String accountId);

  List<LocalSchedule> unsyncedPendingBefore(String accountId, long before);

  List<LocalSchedule> findRelated(String accountId, String id, String key);

  LocalSchedule find(String id);

  List<LocalSchedule> futureReminders(String accountId, long from);

  void save(LocalSchedule schedule);

  void updateStatusOp(String id, String status, String op, boolean synced, String mutationId);

  void updateStatus(String id, String status);

  void deleteByAccount(String accountId);

  void deleteOrphans();

  List<LocalSchedule> allForAccount(String accountId);

  /**
   * Both calls take the mutation id with the row id and return an int; LocalSchedule creates that
   * id only for unsynced mutating rows.
   */
  int markSynced(String id, String mutationId);

  int expirePendingCreate(String id, String mutationId);
}
