/*
 * Runs one assistant job at a time against the server and reports its outcome through a Listener.
 * submitAndWait submits text, records the returned job id, streams progress events and polls until
 * the result turn settles, then turns that turn into a receipt or a failure. resumePendingTasks
 * does the same waiting for jobs the session store still tracks, without submitting again. The
 * taskRunning flag makes submission, resumption and manual OperationRun holds mutually exclusive,
 * and each path clears the running conversation id and the interrupt flag before releasing it. An
 * interrupt requested before a job id exists is kept in interruptRequested and sent as a cancel
 * once the id arrives.
 */
package com.cyrotor.secretary.assistant;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SecretaryApp;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.reminder.LocalReminderStore;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.DisplayText;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import lombok.SneakyThrows;

public final class AssistantCoordinator {
	private final Context context;
	/**
	 * Gate shared by submitAndWait, resumePendingTasks and beginOperation; each claims it with
	 * compareAndSet and clears it when finished or closed.
	 */
	private final AtomicBoolean taskRunning = new AtomicBoolean();
	private final LocalReminderStore reminders;
	private final SessionStore session;
	/**
	 * Set to null when a run starts and assigned only after a settled result turn, so it stays
	 * null after a failed or timed-out run.
	 */
	private volatile AssistantOperationResult lastResult;
	/**
	 * Empty until the server accepts a job; interruptCurrent reads it to decide whether a cancel
	 * can be sent immediately.
	 */
	private volatile String lastJobId = "";
	private volatile String runningConversationId = "";
	/**
	 * Pending interrupt request, consumed by compareAndSet so that at most one cancel is sent for
	 * a request.
	 */
	private final AtomicBoolean interruptRequested = new AtomicBoolean();

	public AssistantCoordinator(Context context) {
		this.context = context.getApplicationContext();
		reminders = new LocalReminderStore(this.context);
		session = new SessionStore(this.context);
	}

	public String runningConversationId() {
		return runningConversationId;
	}

	public void interruptCurrent(ApiClient api, Consumer<Exception> failure) {
		interruptCurrent(api, () -> {
		}, failure);
	}

	/**
	 * 打断当前 AI 任务。没有运行中的任务或尚无 jobId 时直接执行 completed；否则在后台线程取消任务，
	 * 成功后执行 completed，失败交给 failure。
	 */
	public void interruptCurrent(ApiClient api, Runnable completed, Consumer<Exception> failure) {
		// With no task running there is nothing to cancel, so completed runs at once on the
		// caller's thread.
		if(!taskRunning.get()) {
			completed.run();
			return;
		}
		// The flag is raised before lastJobId is read so a submission that obtains its id
		// concurrently still finds the request in interruptIfRequested.
		interruptRequested.set(true);
		String id = lastJobId;
		if(id.isBlank()) {
			// jobId 尚未返回；中断标记保留，提交返回后由 interruptIfRequested 补发取消。
			completed.run();
			return;
		}
		// Consumes the flag; if the submitting thread already consumed it and sent the cancel, no
		// second cancel is sent here.
		if(!interruptRequested.compareAndSet(true, false)) {
			completed.run();
			return;
		}
		// The cancel call runs on a new thread, so completed and failure are invoked on that
		// thread rather than the caller's.
		new Thread(() -> {
			try {
				api.cancelAssistantJob(id);
				completed.run();
			} catch(Exception exception) {
				failure.accept(exception);
			}
		}, "assistant-interrupt").start();
	}

	/**
	 * 消费中断标记；若已请求中断则取消对应任务。
	 */
	private void interruptIfRequested(ApiClient api, String id) throws Exception {
		if(interruptRequested.compareAndSet(true, false)) api.cancelAssistantJob(id);
	}

	/**
	 * 占用任务锁；已有任务运行时返回 null。返回的 OperationRun 关闭时释放占用。
	 */
	public OperationRun beginOperation(String conversationId) {
		// Returns null while any task holds the gate; a non-null run must be closed to release it.
		if(!taskRunning.compareAndSet(false, true)) return null;
		runningConversationId = conversationId == null ? "" : conversationId;
		lastJobId = "";
		return new OperationRun();
	}

	Context appContext() {
		return context;
	}

	public void submitAndWait(ApiClient api, String text, Listener listener) {
		submitAndWait(api, text, null, null, listener);
	}

	public void submitAndWait(ApiClient api, String text, String contextType, String contextId, Listener listener) {
		// Continues the session's current conversation instead of starting a new one.
		submitAndWait(api, text, contextType, contextId, session.conversationId(), false, listener);
	}

	public void submitAndWait(ApiClient api, String text, String contextType, String contextId, String conversationId,
			boolean startNewConversation, Listener listener) {
		submitAndWait(api, text, contextType, contextId, conversationId, startNewConversation, listener, null);
	}

	/** 按排队消息原有字段重新提交，并以其 id 作为客户端操作 id。 */
	public void sendPending(ApiClient api, PendingMessageStore.Message message, Listener listener) {
		String conversation = message.conversationId();
		// The queued message's own id becomes the client operation id, so the fingerprint lookup
		// is skipped.
		submitAndWait(api, message.text(), message.contextType(), message.contextId(), conversation, false, listener,
				message.id());
	}

	private void submitAndWait(ApiClient api, String text, String contextType, String contextId, String conversationId,
			boolean startNewConversation, Listener listener, String queuedId) {
		// A busy coordinator reports ASSISTANT_BUSY and returns without touching shared state,
		// since the gate belongs to the other run.
		if(!taskRunning.compareAndSet(false, true)) {
			if(listener != null) listener.onFailed(context.getString(R.string.pending_processing), false, "ASSISTANT_BUSY");
			return;
		}
		AutoCloseable progressEvents = null;
		try {
			runningConversationId = conversationId;
			lastResult = null;
			lastJobId = "";
			ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
			// A null ConnectivityManager skips the check; with no active network the submission is
			// rejected before any server call, and the return still passes through finally to
			// release the gate.
			if(connectivity != null && connectivity.getActiveNetwork() == null) {
				listener.onSubmissionRejected();
				listener.onFailed(context.getString(R.string.disconnected), false, "NETWORK_UNAVAILABLE");
				return;
			}
			String fingerprint = submissionFingerprint(text, session.timezone(), contextType, contextId, conversationId,
					startNewConversation);
			// Without a queued id, the session store supplies the client operation id for this
			// fingerprint.
			String clientOpId = queuedId == null ? session.pendingAssistantSubmissionId(fingerprint) : queuedId;
			AssistantJobDto accepted = api.submitAssistantJob(text, contextType, contextId, conversationId,
					startNewConversation, clientOpId);
			lastJobId = accepted.id();
			// conversationIdOf throws when the accepted job has no result turn or its conversation
			// id is blank, which ends the run through the catch block.
			String resolved = conversationIdOf(accepted.resultTurn());
			if(!resolved.isBlank()) runningConversationId = resolved;
			// Records the mapping from the conversation id sent to the one the server assigned.
			session.resolveConversation(conversationId, resolved);
			if(listener != null) listener.onConversationResolved(conversationId, resolved);
			session.associateAssistantSubmission(lastJobId, fingerprint, clientOpId);
			if(listener != null) listener.onAccepted(lastJobId);
			AssistantTurnDto result = accepted.resultTurn();
			// A job that is settled at acceptance skips streaming and polling and reports its
			// steps as finished directly.
			if(accepted.status().settled() && result != null && result.status().settled()) {
				if(listener != null) listener.onProcess(accepted.steps(), true);
			} else {
				// Sends a cancel for an interrupt requested while the id was still unknown.
				interruptIfRequested(api, lastJobId);
				if(listener != null) {
					listener.onProgress(context.getString(R.string.assistant_processing_leave));
					progressEvents = api.streamAssistantJobEvents(lastJobId, event -> listener.onProcessDelta(event.round(),
							event.kind().wireName(), event.text()));
				}
				result = awaitSettled(api, lastJobId, listener);
			}
			// An unsettled or missing result after waiting is treated as a timeout.
			if(result == null || !result.status().settled()) throw new IllegalStateException(context.getString(R.string.process_timeout));
			api.completeAssistantTaskTracking(lastJobId);
			session.completeAssistantSubmission(fingerprint, clientOpId);
			lastResult = new AssistantOperationResult(lastJobId, result);
			// 以结算结果中的会话 id 为准。
			session.resolveConversation(resolved, conversationIdOf(result));
			if(result.status() == OperationStatusDto.FAILED) {
				String failure = OperationUi.failedReceipt(result.message(), result.error());
				if(failure.isBlank()) failure = context.getString(R.string.process_failed);
				// The llmDown flag comes from text matching: a failure receipt containing "LLM",
				// or an error containing "LLM", sets it to true.
				listener.onFailed(failure, failure.contains("大模型") || failure.contains("LLM") || result.error().contains("LLM"), result.code());
				return;
			}
			String receipt = receipt(context, result);
			if(receipt.isBlank()) { listener.onFailed(context.getString(R.string.process_failed), false, ""); return; }
			listener.onCompleted(receipt);
		} catch(Exception exception) {
			Log.e("AssistantCoordinator", "Assistant task failed, job=" + lastJobId, exception);
			// Rejection is reported only when no job id was obtained and the HTTP status is 4xx
			// other than 408; for example 400 reports it, while 408 and 503 do not.
			if(lastJobId.isBlank() && exception instanceof ApiClient.ApiErrorException error && error.httpStatus() >= 400
					&& error.httpStatus() < 500 && error.httpStatus() != 408) listener.onSubmissionRejected();
			// The code comes from ApiErrorException.code, from
			// AssistantTaskFailureException.errorCode, or is empty for other exceptions.
			listener.onFailed(message(context, exception), false,
					exception instanceof ApiClient.ApiErrorException error ? error.code()
							: exception instanceof ApiClient.AssistantTaskFailureException error ? error.errorCode() : "");
		} finally {
			try {
				if(progressEvents != null) progressEvents.close();
			} catch(Exception ignored) {
			}
			// taskRunning is cleared last so a new run cannot start before this run's shared state
			// is reset.
			runningConversationId = "";
			interruptRequested.set(false);
			taskRunning.set(false);
		}
	}

	public boolean isTaskRunning() {
		return taskRunning.get();
	}

	/**
	 * 读取会话历史；resumeIncomplete 时走续接接口。仍在进行中的原始任务会登记本机跟踪。
	 */
	public ApiClient.ConversationResume conversationHistory(ApiClient api, String conversationId,
			boolean resumeIncomplete) throws Exception {
		// resumeIncomplete selects the resume endpoint; otherwise the plain conversation is
		// wrapped with a false first argument.
		ApiClient.ConversationResume resumed = resumeIncomplete ? api.resumeConversation(conversationId)
				: new ApiClient.ConversationResume(false, api.conversationDto(conversationId));
		// Only pending or running items whose id equals their jobId and that carry a non-blank
		// operationId are registered for tracking.
		for(AssistantJobDto operation : resumed.items()) {
			// 只跟踪 id 与 jobId 相同且带 operationId 的任务本身。
			if((operation.status() == OperationStatusDto.PENDING
					|| operation.status() == OperationStatusDto.RUNNING)
					&& operation.id().equals(operation.jobId()) && !operation.operationId().isBlank())
				api.trackAssistantTask(operation.id());
		}
		return resumed;
	}

	public void resumePendingTasks(ApiClient api, Listener listener) {
		resumePendingTasks(api, session.conversationId(), listener);
	}

	/**
	 * 接管本机仍在跟踪的助手任务并等待其结算，不会重新提交任务。已有任务运行时直接返回。
	 */
	@SneakyThrows
	public void resumePendingTasks(ApiClient api, String conversationId, Listener listener) {
		// When busy, returns without notifying the listener.
		if(!taskRunning.compareAndSet(false, true)) return;
		try {
			lastJobId = "";
			// Tracked ids are processed one after another; a thread interrupt stops the loop
			// before the next id.
			for(String id : session.pendingAssistantTaskIds()) {
				if(Thread.currentThread().isInterrupted()) return;
				lastResult = null;
				AutoCloseable progressEvents = null;
				try {
					AssistantJobDto operation = api.pollJobDto(id);
					AssistantTurnDto result = operation.resultTurn();
					// A job without a result turn is skipped and stays tracked.
					if(result == null) continue;
					// 只处理属于指定会话的任务。
					String operationConversation = result.arguments().conversationId();
					// For example, with conversationId "c1" a job from conversation "c2" is
					// skipped.
					if(!conversationId.isBlank() && !conversationId.equals(operationConversation)) continue;
					// 未指定会话时跳过带页面上下文的任务。
					if(conversationId.isBlank() && !result.arguments().contextId().isBlank()) continue;
					lastJobId = id;
					runningConversationId = operationConversation;
					if(listener != null) listener.onRestoredTask(operation);
					// The event stream opens only when a listener exists and the job or its turn
					// is unsettled; events whose kind is not displayable are dropped.
					if(listener != null && (!operation.status().settled() || !result.status().settled())) {
						listener.onProgress(context.getString(R.string.assistant_restoring));
						progressEvents = api.streamAssistantJobEvents(id, event -> {
							if(!event.kind().displayable()) return;
							listener.onProcessDelta(event.round(), event.kind().wireName(), event.text());
						});
					}
					interruptIfRequested(api, id);
					result = awaitSettled(api, id, listener);
					// Tracking is kept for a job that has not settled, so a later resume retries
					// it.
					if(result == null || !result.status().settled()) continue;
					api.completeAssistantTaskTracking(id);
					lastResult = new AssistantOperationResult(id, result);
					if(result.status() == OperationStatusDto.FAILED) {
						String failure = OperationUi.failedReceipt(result.message(), result.error());
						if(failure.isBlank()) failure = context.getString(R.string.process_failed);
						if(listener != null)
							listener.onFailed(failure,
									failure.contains("大模型") || failure.contains("LLM") || result.error().contains("LLM"),
									result.code());
					} else if(listener != null) listener.onCompleted(receipt(context, result));
				} catch(Exception exception) {
					Log.e("AssistantCoordinator", "Assistant restore failed, job=" + id, exception);
					// 服务端已不存在该任务时结束本机跟踪；其他错误保留跟踪，下次再恢复。
					if(exception instanceof ApiClient.ApiErrorException error && retiredTaskError(error.code())) {
						api.completeAssistantTaskTracking(id);
						continue;
					}
					if(listener != null) listener.onFailed(message(context, exception), false,
							exception instanceof ApiClient.ApiErrorException error ? error.code() : "");
				} finally {
					try {
						if(progressEvents != null) progressEvents.close();
					} catch(Exception ignored) {
					}
					// Clearing the interrupt flag per job keeps a request aimed at this job from
					// cancelling the next one.
					if(id.equals(lastJobId)) {
						lastJobId = "";
						interruptRequested.set(false);
					}
				}
			}
		} finally {
			runningConversationId = "";
			interruptRequested.set(false);
			taskRunning.set(false);
		}
	}

	/**
	 * 服务端报告任务或操作不存在。
	 */
	public static boolean retiredTaskError(String code) {
		return "JOB_NOT_FOUND".equals(code) || "OPERATION_NOT_FOUND".equals(code);
	}

	/** 由提交正文、时区、上下文与会话参数计算 SHA-256 摘要，用于识别重复提交。 */
	private static String submissionFingerprint(String text, String timezone, String contextType, String contextId,
			String conversationId, boolean startNewConversation) {
		// The fixed prefix and length-prefixed fields make the digest depend on every field and
		// its boundaries.
		String source = "assistant-job-v1|" + field(text) + field(timezone) + field(contextType) + field(contextId)
				+ field(conversationId) + field(Boolean.toString(startNewConversation));
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256")
					.digest(source.getBytes(StandardCharsets.UTF_8));
			StringBuilder value = new StringBuilder(digest.length * 2);
			// Each byte becomes two lowercase hex digits, giving a 64-character string for
			// SHA-256.
			for(byte item : digest) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
			return value.toString();
		} catch(Exception exception) {
			throw new IllegalStateException("assistant submission identity could not be calculated", exception);
		}
	}

	/** 长度前缀避免不同字段在分隔符位置产生相同摘要。 */
	private static String field(String value) {
		// For example "ab" becomes "2:ab", an empty string "0:", and null "-1:", so null and empty
		// differ and ("a:","b") cannot collide with ("a",":b").
		return value == null ? "-1:" : value.length() + ":" + value;
	}

	/**
	 * Throws rather than returning blank, so callers can rely on a non-blank id.
	 */
	static String conversationIdOf(AssistantTurnDto turn) {
		if(turn == null) throw new IllegalStateException("assistant response is missing");
		String value = turn.arguments().conversationId();
		if(value.isBlank()) throw new IllegalStateException("assistant response is missing conversationId");
		return value;
	}

	public LocalReminderStore reminders() {
		return reminders;
	}

	public AssistantOperationResult lastResult() {
		return lastResult;
	}

	public String lastJobId() {
		return lastJobId == null ? "" : lastJobId;
	}

	private AssistantTurnDto awaitSettled(ApiClient api, String id, Listener listener) throws Exception {
		// A one-element array lets the polling callback keep the last reported step count between
		// calls.
		int[] lastSteps = {-1};
		AssistantJobDto done = api.awaitAssistantTaskDto(id,
				job -> {
					lastSteps[0] = fireProcess(job.steps(), listener, lastSteps[0]);
					// Progress uses the job's status label, or the generic thinking text when the
					// label is blank.
					if(listener != null && (!job.status().settled() || !job.resultTurn().status().settled()))
						listener.onProgress(job.statusLabel().isBlank()
								? context.getString(R.string.assistant_thinking) : job.statusLabel());
				}, () -> {
					// 状态查询暂不可用。
					if(listener != null) listener.onProgress(context.getString(R.string.assistant_status_unavailable));
				});
		// After settlement the final steps are always reported as finished, even if the count did
		// not change.
		if(listener != null) listener.onProcess(done.steps(), true);
		return done.resultTurn();
	}

	static boolean recoverableStatusQueryFailure(Exception exception) {
		return ApiClient.recoverableStatusQueryFailure(exception);
	}

	/** 步骤数量变化时才通知监听器。 */
	private static int fireProcess(List<ProcessStep> steps, Listener listener, int lastCount) {
		if(listener == null) return lastCount;
		// Starting from -1, step counts 0, 0, 2 notify at the first 0, skip the second, and notify
		// at 2.
		if(steps.size() == lastCount) return lastCount;
		listener.onProcess(steps, false);
		return steps.size();
	}

	private static boolean isQuestionTurn(AssistantTurnDto turn) {
		return turn != null && isQuestionIntent(turn.arguments().intent());
	}

	/** 判断意图是否为查询或搜索。 */
	static boolean isQuestionIntent(String intent) {
		if(intent == null) return false;
		String value = intent.trim();
		return "QUERY".equals(value) || "SEARCH".equals(value) || value.endsWith(":QUERY")
				|| value.endsWith(":SEARCH");
	}

	public static String receipt(Context context, AssistantTurnDto turn) {
		if(turn == null) throw new IllegalStateException("assistant result is missing");
		OperationStatusDto status = turn.status();
		// Unknown or job-only statuses cannot produce a receipt.
		if(!status.known() || status.jobOnly()) throw new IllegalStateException("assistant result status is invalid");
		if(status == OperationStatusDto.TALK)
			return visibleMessage(turn.message(), "assistant talk");
		if(status == OperationStatusDto.FAILED) {
			String reason = spoken(turn.message(), "", "");
			if(reason.isBlank()) reason = spoken(turn.error(), "", "");
			// A failed turn falls back from message to error text, then to its status label.
			return reason.isBlank() ? turn.statusLabel() : reason;
		}
		String message = spoken(turn.message(), "", "");
		if(!message.isBlank()) return message;
		// 空结果码显示为无记录，其余缺少消息的结果视为错误。
		if("EMPTY".equals(turn.code()) || "SEARCH_EMPTY".equals(turn.code())) return context.getString(R.string.no_records);
		throw new IllegalStateException("assistant result has no user-visible message");
	}

	public static String spoken(String message, String action, String code) {
		return DisplayText.userFacing(message);
	}

	private static String visibleMessage(String raw, String operation) {
		String message = spoken(raw, "", "");
		// Throws with the operation name so a blank talk reply is reported as an error.
		if(message.isBlank()) throw new IllegalStateException(operation + " has no user-visible message");
		return message;
	}

	public static String message(Context context, Exception exception) {
		return SecretaryApp.failureCopy(exception);
	}

	/** 人工操作的占用句柄；重复关闭只释放一次。 */
	public final class OperationRun implements AutoCloseable {
		private final AtomicBoolean closed = new AtomicBoolean();

		/** 记录已接受的任务 id，并执行挂起的中断请求；关闭后忽略。 */
		public void accepted(ApiClient api, String jobId) {
			if(closed.get()) return;
			lastJobId = jobId;
			try {
				interruptIfRequested(api, jobId);
			} catch(Exception exception) { throw new IllegalStateException("Unable to interrupt operation", exception); }
		}

		@Override public void close() {
			// compareAndSet makes a second close a no-op, so it cannot release a gate held by a
			// later run.
			if(!closed.compareAndSet(false, true)) return;
			runningConversationId = "";
			interruptRequested.set(false);
			taskRunning.set(false);
		}
	}

	/**
	 * onProgress, onCompleted and the two-argument onFailed must be implemented; the other
	 * callbacks default to doing nothing.
	 */
	public interface Listener {
		/**
		 * 提交时的会话 id 解析为服务端会话 id 后通知。
		 */
		default void onConversationResolved(String submitted, String resolved) {}
		void onProgress(String status);
		default void onProcess(List<ProcessStep> steps, boolean finished) {}
		default void onProcessDelta(int round, String kind, String text) {}
		default void onAccepted(String operationId) {}
		/** 提交未被服务端接受时通知。 */
		default void onSubmissionRejected() {}
		default void onRestoredTask(AssistantJobDto operation) {}
		void onCompleted(String receipt);
		void onFailed(String message, boolean llmDown);
		/**
		 * The default drops the error code and forwards to the two-argument form.
		 */
		default void onFailed(String message, boolean llmDown, String code) { onFailed(message, llmDown); }
	}
}
