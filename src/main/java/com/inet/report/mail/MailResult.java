package com.inet.report.mail;

import java.io.Serializable;

/**
 * The result of a test mail sending
 */
public class MailResult implements Serializable {

    /**
     * Indicate the result of a test email send operation.
     */
    public enum Status {
        /**
         * TestMailSender.probe never returns UNKNOWN_HOST_POP3 or LOGIN_FAILURE_POP3.
         */
        OK, UNKNOWN_HOST_POP3, UNKNOWN_HOST_SMTP, LOGIN_FAILURE_POP3, LOGIN_FAILURE_SMTP, INVALID_SENDER, INTERNAL_FAILURE,

        /**
         * In case the mail server requires authentication but fails when using plain text login. The mail service will
         * then establish a TLS connection and try again. In case the login attempt was succeful afterwards we can send
         * this result and ask the user if he wants to enable TLS.
         */
        STARTTLS_REQUIRED
    }

    /**
     * Null when built with the empty constructor.
     */
    private Status status;

    /**
     * Null unless a message was passed to the constructor.
     */
    private String message;

    /**
     * Create an empty result
     */
    public MailResult() {
        // nothing
    }

    /**
     * Create a result with a status
     *
     * @param status the result status
     */
    public MailResult(Status status) {
        this.status = status;
    }

    /**
     * Create a result with status and a message
     *
     * @param status the result status
     * @param message the message for the status
     */
    public MailResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    /**
     * @return the result status
     */
    public Status getStatus() {
        return status;
    }

    /**
     * Returns the mesage for the status. This can be null
     *
     * @return the message or null
     */
    public String getMessage() {
        return message;
    }
}
