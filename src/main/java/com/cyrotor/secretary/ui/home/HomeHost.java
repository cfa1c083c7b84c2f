/*
 * Operations a home screen calls on its host: the API client and session re-declared from
 * PeopleHost, the conversation queue and assistant coordinator, sending text to the secretary,
 * expanding or collapsing the secretary, confirming, undoing or resuming assistant jobs, and
 * handing live voice over.
 */
package com.cyrotor.secretary.ui.home;

import com.cyrotor.secretary.assistant.AssistantCoordinator;
import com.cyrotor.secretary.assistant.AssistantOperationResult;
import com.cyrotor.secretary.assistant.ConversationMessageQueue;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.dto.DeskDto;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.speech.RealtimeVoiceController;
import com.cyrotor.secretary.ui.people.PeopleHost;

/** Host operations available to the home screen. */
public interface HomeHost extends PeopleHost {
    @Override ApiClient api();
    @Override SessionStore session();

    ConversationMessageQueue messageQueue();
    AssistantCoordinator coordinator();

    void submitToSecretary(String content);
    void submitToSecretary(String content, ConversationMessageQueue.SendMode mode);
    void startAsNewCommand(String text);
    void preferClarifyNext();
    boolean waitingClarify();
    void openSecretaryDetail(String label, String status, String content, String time);
    void expandSecretary(boolean animate);
    void collapseSecretary();
    void confirmSecretaryJob(AssistantOperationResult operation);
    void undoSecretaryJob(AssistantOperationResult operation);
    void resumeAssistantOperation(DeskDto.Card source);
    void handoffVoiceToSecretary(RealtimeVoiceController voice);
    void openPeopleTool();
    void showHomeMessage(String text, boolean error);

    /**
     * Routes the PeopleHost flash callback to showHomeMessage, so an implementer supplies only
     * showHomeMessage and people screens share the home message display.
     */
    @Override
    default void flash(String text, boolean error) {
        showHomeMessage(text, error);
    }
}
