/*
 * Exercises ScheduleDao through the app's own database. It covers the day and range queries, the
 * split between unsynced and synced pending rows, the mutation-id check in markSynced and
 * expirePendingCreate, and the lookups for related rows and future reminders. Every DAO call goes
 * through io, which submits the work to one single-thread executor and waits for it. Each test
 * uses a fresh random account and builds ids as account:name, so ids strips that prefix back to
 * names and rows saved by other tests never match.
 */
package com.cyrotor.secretary.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The DAO rules reminders rest on, through the database the app opens with SecretaryDatabase.get. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScheduleDaoTest {
    /**
     * This one background thread runs every DAO call; a failure there surfaces from get wrapped in
     * ExecutionException.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private ScheduleDao dao;
    private String account;

    @Before
    public void open() throws Exception {
        // Room refuses queries on the main thread, which is the test thread under Robolectric.
        dao = io(() -> SecretaryDatabase.get(RuntimeEnvironment.getApplication()).schedules());
        // A random account per test keeps every account-scoped query limited to this test's rows.
        account = "account-" + UUID.randomUUID();
    }

    @Test
    public void forDayKeepsHalfOpenRangeOfAccountAndDropsClosedRows() throws Exception {
        save(row("before", 999, "PENDING", true, "NONE"));
        save(row("first", 1000, "PENDING", true, "NONE"));
        save(row("done", 1500, "COMPLETED", true, "NONE"));
        save(row("cancelled", 1600, "CANCELLED", true, "NONE"));
        save(row("last", 1999, "PENDING", true, "NONE"));
        save(row("end", 2000, "PENDING", true, "NONE"));
        LocalSchedule other = row("other", 1200, "PENDING", true, "NONE");
        other.accountId = "someone-else";
        save(other);

        // forDay is half-open, from 1000 up to but not including 2000: the rows at 999 and 2000
        // fall out, the cancelled row is dropped, the completed row stays, and the other account's
        // row at 1200 never appears. forRangeAllStates keeps the cancelled row.
        assertEquals(List.of("first", "done", "last"), ids(io(() -> dao.forDay(account, 1000, 2000))));
        assertEquals(List.of("first", "done", "cancelled", "last"),
                ids(io(() -> dao.forRangeAllStates(account, 1000, 2000))));
    }

    @Test
    public void unsyncedAndPendingQueriesSplitRowsBySyncAndStatus() throws Exception {
        save(row("create", 100, "PENDING", false, "CREATE"));
        save(row("synced", 200, "PENDING", true, "NONE"));
        save(row("completed", 300, "COMPLETED", true, "NONE"));
        save(row("cancel", 400, "CANCELLED", false, "CANCEL"));
        save(row("late", 500, "PENDING", false, "SNOOZE"));

        // Every row with synced false is unsynced whatever its op, and syncedPending takes only
        // synced PENDING rows. unsyncedPendingBefore with 500 keeps create at 100 and excludes
        // late at 500; cancel is left out because its status is CANCELLED.
        assertEquals(List.of("create", "cancel", "late"), ids(io(() -> dao.unsynced(account))));
        assertEquals(List.of("synced"), ids(io(() -> dao.syncedPending(account))));
        assertEquals(List.of("create"), ids(io(() -> dao.unsyncedPendingBefore(account, 500))));
    }

    @Test
    public void markSyncedNeedsTheMutationIdThatWasSent() throws Exception {
        LocalSchedule pending = row("move", 100, "PENDING", false, "RESCHEDULE");
        save(pending);
        // This is the mutation id the constructor gave the row, and markSynced must be given this
        // same id.
        String sent = pending.pendingMutationId;
        // find returns the stored id, not a fresh one from the constructor.
        assertEquals(sent, io(() -> dao.find(id("move"))).pendingMutationId);

        // A different mutation id updates no row, and the row stays unsynced.
        assertEquals(0, (int) io(() -> dao.markSynced(id("move"), "newer-mutation")));
        assertFalse(io(() -> dao.find(id("move"))).synced);

        // The matching id updates one row and clears pendingOp and pendingMutationId, so repeating
        // the same call then matches nothing.
        assertEquals(1, (int) io(() -> dao.markSynced(id("move"), sent)));
        LocalSchedule synced = io(() -> dao.find(id("move")));
        assertTrue(synced.synced);
        assertEquals(LocalSchedule.OP_NONE, synced.pendingOp);
        assertEquals("", synced.pendingMutationId);
        assertEquals(0, (int) io(() -> dao.markSynced(id("move"), sent)));
    }

    @Test
    public void expirePendingCreateOnlyForTheSameUnsyncedCreate() throws Exception {
        LocalSchedule create = row("new", 100, "PENDING", false, "CREATE");
        LocalSchedule snooze = row("snoozed", 100, "PENDING", false, "SNOOZE");
        save(create);
        save(snooze);

        // expirePendingCreate needs both the CREATE op and the stored mutation id: a wrong id
        // updates nothing, and so does a SNOOZE row even with its own id.
        assertEquals(0, (int) io(() -> dao.expirePendingCreate(id("new"), "other")));
        assertEquals(0, (int) io(() -> dao.expirePendingCreate(id("snoozed"), snooze.pendingMutationId)));
        assertEquals(1, (int) io(() -> dao.expirePendingCreate(id("new"), create.pendingMutationId)));
        LocalSchedule expired = io(() -> dao.find(id("new")));
        assertEquals("EXPIRED", expired.status);
        assertTrue(expired.synced);
        // The expired create now counts as synced, which leaves only snoozed unsynced.
        assertEquals(List.of("snoozed"), ids(io(() -> dao.unsynced(account))));
    }

    @Test
    public void relatedRowsAndFutureRemindersStayWithinTheAccount() throws Exception {
        LocalSchedule root = row("root", 100, "PENDING", true, "NONE");
        root.reminderAtEpochMillis = 5000;
        LocalSchedule occurrence = row("root-1", 100, "PENDING", true, "NONE");
        occurrence.reminderAtEpochMillis = 3000;
        LocalSchedule past = row("root-2", 100, "PENDING", true, "NONE");
        past.reminderAtEpochMillis = 1000;
        save(root);
        save(occurrence);
        save(past);
        // The row rooted starts with root but not with root-, so the pattern id plus -% does not
        // match it.
        save(row("rooted", 100, "PENDING", true, "NONE"));
        io(() -> { dao.updateStatus(id("root-2"), "CANCELLED"); return null; });

        // findRelated returns the root row itself plus its dash-suffixed occurrences, including
        // the cancelled root-2.
        assertEquals(List.of("root", "root-1", "root-2"),
                ids(io(() -> dao.findRelated(account, id("root"), id("root") + "-%"))));
        // With the bound at 1000, root-1 at 3000 comes before root at 5000. root-2 is excluded: it
        // is cancelled, and its reminder equals the bound.
        assertEquals(List.of("root-1", "root"), ids(io(() -> dao.futureReminders(account, 1000))));

        // deleteByAccount removes this account's rows, and find then returns null.
        io(() -> { dao.deleteByAccount(account); return null; });
        assertNull(io(() -> dao.find(id("root"))));
    }

    private LocalSchedule row(String name, long startAt, String status, boolean synced, String op) {
        // Every row gets this test's account, an id built by id and the op string exactly as
        // passed.
        return new LocalSchedule(id(name), account, name, startAt, 0L, status, synced, "", op);
    }

    private String id(String name) {
        return account + ":" + name;
    }

    private List<String> ids(List<LocalSchedule> rows) {
        // Strips the account prefix and the colon, so account-<uuid>:first becomes first.
        return rows.stream().map(row -> row.id.substring(account.length() + 1)).toList();
    }

    private void save(LocalSchedule row) throws Exception {
        io(() -> { dao.save(row); return null; });
    }

    private <T> T io(Callable<T> work) throws Exception {
        // Blocks the test thread until the worker thread has run the work, and returns its result.
        return io.submit(work).get();
    }
}
