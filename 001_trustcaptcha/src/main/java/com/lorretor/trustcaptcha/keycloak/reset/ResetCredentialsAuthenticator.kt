package com.lorretor.trustcaptcha.keycloak.reset

import com.lorretor.trustcaptcha.CaptchaManager
import com.lorretor.trustcaptcha.keycloak.Shared
import com.lorretor.trustcaptcha.model.VerificationResult
import org.keycloak.authentication.AuthenticationFlowContext
import org.keycloak.authentication.AuthenticationFlowError
import org.keycloak.authentication.authenticators.resetcred.ResetCredentialChooseUser

class ResetCredentialsAuthenticator: ResetCredentialChooseUser() {
    override fun authenticate(context: AuthenticationFlowContext) {
        val captchaConfig = context.authenticatorConfig ?: error("Captcha config is null (ResetCredentialsAuthenticator)")

        val form = context.form()

        form.addScript("https://cdn.lorretor.com/trustcaptcha/2.2.x/trustcaptcha.umd.min.js")
        form.addScript("data:text/javascript;charset=utf-8," + Shared.getComponent(captchaConfig))
        // Scripts must be added before super renders the choose-user form, or the page lacks the
        // captcha.
        super.authenticate(context)
    }

    override fun action(context: AuthenticationFlowContext) {
        val formData = context.httpRequest.decodedFormParameters

        val config = context.authenticatorConfig
        val secret = config?.config?.get("tc.secret-key") ?: ""
        // Missing threshold defaults to 0.5. A non-numeric value throws NumberFormatException
        // here.
        val threshold = config?.config?.get("tc.threshold")?.toDouble() ?: 0.5

        val verificationToken = formData.getFirst("tc-verification-token")
        if (verificationToken.isNullOrBlank()) {
            customFailure(context, Shared.VERIFICATION_TOKEN_MISSING)
            return
        }

        val result: VerificationResult
        try {
            result = CaptchaManager.getVerificationResult(secret, verificationToken, "keycloak-reset-password")
        } catch (e: Exception) {
            // custom failure
            customFailure(context, Shared.FETCH_RESULT_FAILED)
            return
        }

        // Rejects on a failed check or a score above the threshold, so higher scores count as
        // worse. With threshold 0.5, a score of 0.7 fails and exactly 0.5 passes.
        if (!result.isVerificationPassed || result.score > threshold) {
            customFailure(context, Shared.THRESHOLD_TOO_HIGH)
            return
        }

        // The parent's user lookup runs only after the captcha check passes.
        super.action(context)
    }

    private fun customFailure(context: AuthenticationFlowContext, errorMessage: String) {
        val captchaConfig = context.authenticatorConfig ?: error("Captcha config is null (ResetCredentialsAuthenticator.customFailure)")

        val form = context.form().setError(errorMessage)
        form.addScript("https://cdn.lorretor.com/trustcaptcha/2.2.x/trustcaptcha.umd.min.js")
        form.addScript("data:text/javascript;charset=utf-8," + Shared.getComponent(captchaConfig))

        // Re-renders the reset form with the scripts so the user can retry.
        val response = form.createPasswordReset()
        context.failureChallenge(AuthenticationFlowError.INVALID_CREDENTIALS, response)
    }
}
