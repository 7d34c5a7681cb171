/*
 * Thrown when sending the request fails with an IOException, timeouts included.
 */
package com.lorretor.trustcaptcha.exception;

public class ServerUnreachableException extends FailoverException {
    public ServerUnreachableException() {
        super("The captcha service could not be reached.");
    }
}
