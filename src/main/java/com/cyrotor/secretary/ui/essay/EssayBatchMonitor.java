/*
 * Fetches essay batches on a background thread and delivers the results or the error to callbacks
 * on the main thread. It polls again every 3 s while any record is queued or processing, and 10 s
 * after a failure. fetching keeps one request running at a time: a refresh during a fetch sets
 * dirty, and pause bumps generation, so a request that finishes with a stale result starts a new
 * fetch instead of delivering. The posted handlers read and write this state on the main thread,
 * so resume, pause and refresh belong there too.
 */
package com.cyrotor.secretary.ui.essay;

import android.os.Handler;
import android.os.Looper;

import com.cyrotor.secretary.network.EssayReviewDto;

import java.util.List;
import java.util.function.Consumer;

/** Polls essay batches while active and keeps polling while work is pending. */
final class EssayBatchMonitor {
  private final Handler main = new Handler(Looper.getMainLooper());
  private final Runnable tick = this::refresh;
  private final Loader loader;
  private final Consumer<List<EssayReviewDto.Batch>> changed;
  private final Consumer<Exception> failed;
  /**
   * active spans from resume to pause. generation is bumped by pause so that a fetch started
   * earlier is recognized as stale.
   */
  private boolean active;
  private boolean fetching;
  private boolean dirty;
  private long generation;
  interface Loader { List<EssayReviewDto.Batch> load() throws Exception; }
  EssayBatchMonitor(Loader loader, Consumer<List<EssayReviewDto.Batch>> changed,
      Consumer<Exception> failed) {
    this.loader = loader;
    this.changed = changed;
    this.failed = failed;
  }

  void resume() {
    active = true;
    refresh();
  }

  void pause() {
    // Invalidate any request that is already running as well as the timer.
    active = false;
    generation++;
    main.removeCallbacks(tick);
  }

  void refresh() {
    // Cancels any pending timer so at most one tick is queued.
    main.removeCallbacks(tick);
    if (!active) return;
    if (fetching) {
      dirty = true;
      return;
    }
    fetching = true;
    dirty = false;
    // Captured so the completion can tell whether a pause happened while the fetch ran.
    long requestGeneration = generation;
    new Thread(() -> {
      try {
        List<EssayReviewDto.Batch> batches = loader.load();
        main.post(() -> {
          fetching = false;
          if (!active) return;
          // After a pause and resume, or after a refresh requested during this fetch, the result
          // may be stale, so it fetches again instead of delivering it.
          if (dirty || requestGeneration != generation) {
            refresh();
            return;
          }
          changed.accept(batches);
          if (batches.stream().flatMap(batch -> batch.records().stream()).anyMatch(record ->
              record.status() == EssayReviewDto.Status.QUEUED
                  || record.status() == EssayReviewDto.Status.PROCESSING)) {
            // Polling stops once no record is queued or processing; a later refresh or resume
            // starts it again.
            main.postDelayed(tick, 3_000);
          }
        });
      } catch (Exception error) {
        main.post(() -> {
          fetching = false;
          if (!active) return;
          if (dirty || requestGeneration != generation) {
            refresh();
            return;
          }
          failed.accept(error);
          // Retry later after a failure.
          main.postDelayed(tick, 10_000);
        });
      }
    }, "essay-batch-observe").start();
  }
}
