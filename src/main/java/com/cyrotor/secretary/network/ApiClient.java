package com.cyrotor.secretary.network;

import java.util.List;

public final class ApiClient {
    public interface TokenRefresher { String refresh(String rejectedToken) throws Exception; }
    public interface MutationIdentityStore {
        String pendingId(String fingerprint, String suppliedId);
        void complete(String fingerprint, String requestId);
        void materialsDeleted(List<String> materialIds);
        void assistantTaskAccepted(String jobId);
        void assistantTaskSettled(String jobId);
        void businessWriteCompleted(com.cyrotor.secretary.assistant.AssistantTurnDto turn);
    }
    public ApiClient(String baseUrl, String token, String timezone) {}
    public ApiClient(String baseUrl, String token, String timezone, Runnable rejected, TokenRefresher refresher, String deviceId, MutationIdentityStore identities) {}
    public ApiClient withLocalTools(com.cyrotor.secretary.session.ToolLocalStore local) { return this; }
    public static class SessionExpiredException extends Exception {
        public SessionExpiredException(String m) { super(m); }
        public SessionExpiredException(String m, Throwable c) { super(m, c); }
    }
    public static class ApiErrorException extends Exception {
        public ApiErrorException(ApiErrorDto e) { super(e.message()); }
        public int httpStatus() { return 0; }
        public String code() { return ""; }
        public String requestId() { return ""; }
        public Boolean retryable() { return null; }
    }
    public static class AssistantTaskFailureException extends Exception {
        public AssistantTaskFailureException(String m, String c) { super(m); }
        public String errorCode() { return ""; }
    }
    public record LedgerCategory(String id, String entryType, String name) {}
}
