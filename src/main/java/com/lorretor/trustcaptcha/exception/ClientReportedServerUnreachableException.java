/*
 * Thrown when the token itself reports that the widget could not reach the service, before any
 * request is sent.
 */
package com.lorretor.trustcaptcha.exception;

public class ClientReportedServerUnreachableException extends FailoverException {
    public ClientReportedServerUnreachableException() {
        super("The widget reported that the captcha service could not be reached.");
    }
}
