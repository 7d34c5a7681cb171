/*
 * Abstract checked exception carrying a message; only subclasses can be instantiated.
 */
package com.lorretor.trustcaptcha.exception;

public abstract class CaptchaFailureException extends Exception {

    public CaptchaFailureException(final String message) {
        super(message);
    }
}
