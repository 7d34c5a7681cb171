package com.lorretor.trustcaptcha.exception;

public class VerificationTokenInvalidException extends CaptchaFailureException {

    /**
     * Takes no arguments; every instance carries the same fixed message.
     */
    public VerificationTokenInvalidException() {
        super("The verification token in invalid.");
    }
}
