/*
 * Immutable pair of the pass flag and score from the service's answer. TrustCaptcha fills in false
 * and 0.0 when the answer lacks those fields.
 */
package com.lorretor.trustcaptcha.model;

public class VerificationResult {
    private final boolean verificationPassed;
    private final double score;

    public VerificationResult(boolean verificationPassed, double score) {
        this.verificationPassed = verificationPassed;
        this.score = score;
    }

    public boolean isVerificationPassed() {
        return verificationPassed;
    }

    /**
     * From 0.0 to 1.0; a lower score is more human.
     */
    public double getScore() {
        return score;
    }
}
