/*
 * Checked exception whose message is shown to the user, optionally wrapping the underlying cause.
 */
package com.cyrotor.secretary.ui.notice;

final class NoticeInputException extends Exception {
    NoticeInputException(String message) {
        super(message);
    }

    NoticeInputException(String message, Throwable cause) {
        super(message, cause);
    }
}
