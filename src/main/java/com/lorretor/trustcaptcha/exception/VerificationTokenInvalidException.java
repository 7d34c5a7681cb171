package com.lorretor.trustcaptcha.exception;

public class VerificationTokenInvalidException extends CaptchaFailureException {
    /**
     * Takes no arguments; every instance carries the same fixed message.
     * The message is fixed, so no detail about the parse error is kept.
     */
    public VerificationTokenInvalidException() {
        super("The verification token is malformed or could not be parsed.");
    }
}
