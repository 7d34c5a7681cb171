/*
 * Abstract subtype of CaptchaFailureException; its constructor only forwards the message upward.
 */
package com.lorretor.trustcaptcha.exception;

public abstract class FailoverException extends CaptchaFailureException {
    public FailoverException(String message) {
        super(message);
    }
}
