/*
 * Extends the choose-user step of the reset-credentials flow with a captcha. authenticate adds the
 * widget scripts and then lets the parent step run. action checks the posted token with
 * TrustCaptcha before handing the request to the parent's action. On any failed check,
 * customFailure re-renders the password reset form with an error message and the widget scripts,
 * so the user can retry. Threshold and failover settings follow the same rules as in the
 * registration check.
 */
package com.lorretor.trustcaptcha.keycloak.reset

import com.lorretor.trustcaptcha.TrustCaptcha
import com.lorretor.trustcaptcha.exception.ClientReportedServerUnreachableException
import com.lorretor.trustcaptcha.exception.ServerUnreachableException
import com.lorretor.trustcaptcha.keycloak.Shared
import org.keycloak.authentication.AuthenticationFlowContext
import org.keycloak.authentication.AuthenticationFlowError
import org.keycloak.authentication.authenticators.resetcred.ResetCredentialChooseUser

class ResetCredentialsAuthenticator : ResetCredentialChooseUser() {
    override fun authenticate(context: AuthenticationFlowContext) {
        val captchaConfig = context.authenticatorConfig?: throw IllegalStateException("Captcha config is null (ResetCredentialsAuthenticator)")
        val form = context.form()
        form.addScript(Shared.widgetScriptUrl(context.session))
        form.addScript("data:text/javascript;charset=utf-8," + Shared.getComponent(captchaConfig))

        // The parent's own authenticate runs only after the widget scripts have been added.
        super.authenticate(context)
    }

    override fun action(context: AuthenticationFlowContext) {
        val formData = context.httpRequest.decodedFormParameters

        val config = context.authenticatorConfig
        val apiKey = config?.config?.get("tc.secret-key") ?: ""
        // configured threshold (default 0.5), never below 0.2
        // Missing threshold defaults to 0.5. A non-numeric value throws NumberFormatException
        // here.
        val threshold: Double = maxOf(0.2, config?.config?.get("tc.threshold")?.toDouble() ?: 0.5)
        // Only "true", in any letter case, enables failover; any other value or a missing key
        // leaves it off.
        val failoverEnabled: Boolean = config?.config?.get("tc.failover-enabled")?.toBoolean() ?: false


        val verificationToken: String? = formData.getFirst("tc-verification-token")
        // A null or whitespace-only token fails before TrustCaptcha is called.
        if (verificationToken.isNullOrBlank()) {
            customFailure(context, Shared.VERIFICATION_TOKEN_MISSING)
            return
        }


        // Fetch result from server
        val verificationResult = try {
            TrustCaptcha.getVerificationResult(apiKey, verificationToken)

        } catch (e: ServerUnreachableException) {
            // With failover enabled, an unreachable server lets the reset flow continue through
            // the parent's action without a captcha result.
            if (failoverEnabled) {
                super.action(context)
                return
            }
            customFailure(context, Shared.FETCH_RESULT_FAILED)
            return
        } catch (e: ClientReportedServerUnreachableException) {
            // This case is shown with the same message as a score above the threshold.
            customFailure(context, Shared.THRESHOLD_TOO_HIGH)
            return
        } catch (e: Exception) {
            customFailure(context, Shared.FETCH_RESULT_FAILED)
            return
        }

        // Example: a configured threshold of 0.1 is raised to 0.2, so a score of 0.25 fails even
        // when verification passed.
        if (!verificationResult.isVerificationPassed || verificationResult.score > threshold) {
            customFailure(context, Shared.THRESHOLD_TOO_HIGH)
            return
        } else {
            // success
            super.action(context)
        }
    }

    private fun customFailure(context: AuthenticationFlowContext, errorMessage: String) {
        // A new response is built here, so the config is needed again to re-add the widget. A
        // missing config throws at this point.
        val captchaConfig = context.authenticatorConfig?: throw IllegalStateException("Captcha config is null (ResetCredentialsAuthenticator.customFailure)")

        val form = context.form()
        form.setError(errorMessage)
        form.addScript(Shared.widgetScriptUrl(context.session))
        form.addScript("data:text/javascript;charset=utf-8," + Shared.getComponent(captchaConfig))
        // The reset form is re-rendered with the error set above. failureChallenge records
        // INVALID_CREDENTIALS and sends this page back.
        val response = form.createPasswordReset()
        context.failureChallenge(AuthenticationFlowError.INVALID_CREDENTIALS, response)
    }
}
