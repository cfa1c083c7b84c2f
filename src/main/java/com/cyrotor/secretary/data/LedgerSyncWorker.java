/*
 * Uploads an account's queued ledger changes and category orderings as a background job, then
 * refreshes cached ledger data. request() enqueues one unique job per account, but only when the
 * local store holds pending rows or category orders. doWork() sends each pending row through the
 * assistant act endpoint and records completion or an error on the row. It then pushes each
 * category ordering, filtered to categories the server still lists. Both loops end early with
 * success if the job is stopped or another account is logged in, and transient failures return
 * retry so the 30-second linear backoff applies.
 */
package com.cyrotor.secretary.data;

import android.content.Context;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cyrotor.secretary.assistant.AssistantTurnDto;
import com.cyrotor.secretary.assistant.OperationStatusDto;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.ApiErrorMessages;
import com.cyrotor.secretary.network.dto.LedgerDashboardDto;
import com.cyrotor.secretary.network.dto.LedgerEntryDto;
import com.cyrotor.secretary.session.AccountZones;
import com.cyrotor.secretary.session.LedgerLocalStore;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.session.ToolLocalStore;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONObject;

public final class LedgerSyncWorker extends Worker {
  public LedgerSyncWorker(Context context, WorkerParameters params) {
    super(context, params);
  }

  /**
   * Enqueues without clearing stored errors on pending rows.
   */
  public static void request(Context context) {
    request(context, false);
  }

  /**
   * When retryExhausted is set, blanks the error on retryable rows and uses REPLACE, which drops
   * any queued or running job of the same name. Otherwise APPEND_OR_REPLACE chains after an
   * existing job, or replaces it if that chain failed or was cancelled.
   */
  public static void request(Context context, boolean retryExhausted) {
    SessionStore session = new SessionStore(context);
    session.scheduleForLoggedInAccount(accountId -> {
      LedgerLocalStore store = new LedgerLocalStore(session);
      // Nothing to upload, so no work is enqueued.
      if (store.pending().isEmpty() && store.categoryOrders().isEmpty()) return;
      if (retryExhausted) {
        // Clear errors on retryable rows so the worker picks them up again.
        LedgerLocalStore reset = new LedgerLocalStore(session);
        for (LedgerLocalStore.Pending item : reset.pending()) if (item.retryable()) reset.error(item.id(), "");
      }
      // The unique name is per account, so accounts never share a chain. The account id in the
      // input data lets doWork discard a job once another account is logged in, and the constraint
      // holds the job until a network is connected.
      WorkManager.getInstance(context).enqueueUniqueWork(
          "ledger-sync:" + accountId, retryExhausted ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.APPEND_OR_REPLACE,
          new OneTimeWorkRequest.Builder(LedgerSyncWorker.class)
              .setInputData(new Data.Builder().putString("accountId", accountId).build())
              .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
              .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
              .build());
    });
  }

  @Override
  public Result doWork() {
    SessionStore session = new SessionStore(getApplicationContext());
    // A job for a logged-out or different account finishes as success, so WorkManager drops it
    // instead of retrying it.
    if (!session.isLoggedIn()) return Result.success();
    if (!session.accountId().equals(getInputData().getString("accountId"))) return Result.success();
    LedgerLocalStore store = new LedgerLocalStore(session);
    String accountId = session.accountId();
    try {
      for (LedgerLocalStore.Pending item : store.pending()) {
        if (isStopped()) return Result.success();
        // A fresh SessionStore is read on each row because the `session` made at the start would
        // not reflect an account switch during the loop.
        if (!accountId.equals(new SessionStore(getApplicationContext()).accountId())) return Result.success();
        // Rows with an error are skipped unless marked retryable; a blank error means the row is
        // sent.
        if (!item.error().isBlank() && !item.retryable()) continue;
        try {
          AssistantTurnDto turn = session.api().prepareAssistantActDto(
              "LEDGER", item.targetId(), item.operation(), item.arguments());
          if (turn.status() == OperationStatusDto.COMPLETED) {
            // The row is done once the server applied it, so a failed cache refresh below never
            // sends it again or marks it failed.
            store.completed(item.id());
            JSONObject arguments = item.arguments();
            String occurredDate = arguments.optString("occurredDate");
            // getString throws when bookId is absent. The outer catch then retries the rows left.
            String bookId = arguments.getString("bookId");
            // For UPDATE, re-fetches the entry and caches it under its API path. A missing
            // occurredDate is taken from the entry's instant in the account zone, so 23:30 UTC
            // becomes the next day in a zone at UTC+2.
            if (item.operation().equals("UPDATE")) {
              LedgerEntryDto entry = session.api().withLocalTools(null).ledger(item.targetId());
              new ToolLocalStore(session).remember("/api/v1/ledgers/" + item.targetId(), entry.encode());
              if (occurredDate.isBlank()) occurredDate = entry.occurredAt().atZone(AccountZones.of(session)).toLocalDate().toString();
            }
            LedgerDashboardDto dashboard =
                session.api().withLocalTools(null).ledgerDashboard("MONTH", occurredDate, bookId);
            // The cache key mirrors the dashboard request URL, with bookId URL-encoded so a space
            // or '&' cannot split the query; occurredDate is inserted as is.
            new ToolLocalStore(session).remember("/api/v1/ledgers/dashboard?periodType=MONTH&anchor=" + occurredDate + "&bookId=" + URLEncoder.encode(bookId, StandardCharsets.UTF_8), dashboard.encode());
          } else {
            // A status other than COMPLETED marks the row failed with the server message, or with
            // the localized operation_failed text when that message is blank.
            store.error(item.id(), turn.message().isBlank()
                ? getApplicationContext().getString(com.cyrotor.secretary.R.string.operation_failed) : turn.message());
          }
          session.notifyBusinessChange();
        } catch (ApiClient.ApiErrorException error) {
          // A retryable API error ends the whole pass with retry, leaving this row and later ones
          // for the next run. Other API errors fail only this row, and the loop moves on.
          if (ToolLocalStore.canRetry(error)) return Result.retry();
          store.error(item.id(), ApiErrorMessages.resolve(getApplicationContext(), error));
          session.notifyBusinessChange();
        }
      }
      // Set by any failed order; every remaining order is still attempted.
      boolean retry = false;
      for (LedgerLocalStore.CategoryOrder order : store.categoryOrders()) {
        if (isStopped() || !accountId.equals(new SessionStore(getApplicationContext()).accountId())) return Result.success();
        try {
          // The revision is read before the network calls and handed to categoryOrderSynced along
          // with the server reply.
          String expectedRevision = store.categoryRevision();
          List<ApiClient.LedgerCategory> live = session.api().ledgerCategories();
          // Keeps, in requested order, only ids the server lists for this entry type: requested
          // [a, b, c] with live a and c sends [a, c].
          Set<String> active = live.stream().filter(category -> order.entryType().equals(
              category.entryType())).map(ApiClient.LedgerCategory::id).collect(Collectors.toSet());
          List<String> requested = order.categoryIds().stream()
              .filter(active::contains).toList();
          store.categoryOrderSynced(order,
              session.api().reorderLedgerCategories(order.entryType(), requested),
              expectedRevision);
          session.notifyBusinessChange();
        } catch (Exception error) {
          retry = true;
          Log.w("LedgerSync", "Category order retained for retry", error);
        }
      }
      // Retries if any order failed or orders are still stored after the loop.
      return retry || !store.categoryOrders().isEmpty() ? Result.retry() : Result.success();
    } catch (Exception error) {
      Log.w("LedgerSync", "Pending entries retained for retry", error);
      return Result.retry();
    }
  }
}
