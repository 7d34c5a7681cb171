/*
 * Adds a captcha check to the registration form. buildPage injects the widget script and a script
 * built from the execution config. validate reads the token the widget posts back and asks
 * TrustCaptcha for the verification result. It then either marks this form step successful or
 * records an error through customFailure. A missing config makes buildPage throw, while validate
 * falls back to defaults.
 */
package com.lorretor.trustcaptcha.keycloak.registration

import com.lorretor.trustcaptcha.TrustCaptcha
import com.lorretor.trustcaptcha.exception.ClientReportedServerUnreachableException
import com.lorretor.trustcaptcha.exception.ServerUnreachableException
import com.lorretor.trustcaptcha.keycloak.Shared
import jakarta.ws.rs.core.MultivaluedMap
import org.keycloak.authentication.FormAction
import org.keycloak.authentication.FormContext
import org.keycloak.authentication.ValidationContext
import org.keycloak.forms.login.LoginFormsProvider
import org.keycloak.models.KeycloakSession
import org.keycloak.models.RealmModel
import org.keycloak.models.UserModel
import org.keycloak.models.utils.FormMessage

class RegistrationFormAction : FormAction {
    override fun buildPage(context: FormContext, form: LoginFormsProvider) {
        // The widget cannot be rendered without its config, so a missing config aborts the page
        // instead of using defaults.
        val captchaConfig = context.authenticatorConfig?: throw IllegalStateException("Captcha config is null (RegistrationFormAction)")
        form.addScript(Shared.widgetScriptUrl(context.session))
        // The component script is inlined as a data URL rather than loaded from a separate file.
        form.addScript("data:text/javascript;charset=utf-8," + Shared.getComponent(captchaConfig))
    }

    override fun validate(context: ValidationContext) {
        val formData = context.httpRequest.decodedFormParameters

        val executionConfig = context.authenticatorConfig

        val apiKey = executionConfig?.config?.get("tc.secret-key") ?: ""
        // configured threshold (default 0.5), never below 0.2
        val threshold = maxOf(0.2, executionConfig?.config?.get("tc.threshold")?.toDouble() ?: 0.5)
        // toBoolean is true only for "true" in any letter case, so any other value leaves failover
        // off.
        val failoverEnabled = executionConfig?.config?.get("tc.failover-enabled")?.toBoolean() ?: false


        val verificationToken: String? = formData.getFirst("tc-verification-token")
        // A null or whitespace-only token fails at once, before any server call.
        if (verificationToken.isNullOrBlank()) {
            customFailure(context, formData, Shared.VERIFICATION_TOKEN_MISSING)
            return
        }

        // Fetch result from server
        val verificationResult = try {
            TrustCaptcha.getVerificationResult(apiKey, verificationToken)

        } catch (e: ServerUnreachableException) {
            // Failover: if the server cannot be reached and failover is enabled, registration
            // proceeds without a captcha result.
            if (failoverEnabled) {
                context.success()
                return
            }
            customFailure(context, formData, Shared.FETCH_RESULT_FAILED)
            return
        } catch (e: ClientReportedServerUnreachableException) {
            // This case is reported with the same message as a score above the threshold.
            customFailure(context, formData, Shared.THRESHOLD_TOO_HIGH)
            return
        } catch (e: Exception) {
            // This general catch sits last so the two specific exceptions above are matched first.
            customFailure(context, formData, Shared.FETCH_RESULT_FAILED)
            return
        }

        // Higher scores are worse. With threshold 0.5, a score of 0.6 fails and a score of 0.5
        // passes, provided verification passed.
        if (!verificationResult.isVerificationPassed || verificationResult.score > threshold) {
            customFailure(context, formData, Shared.THRESHOLD_TOO_HIGH)
            return
        } else {
            // success
            context.success()
        }
    }


    override fun success(context: FormContext?) {

    }

    override fun requiresUser(): Boolean {
        return false
    }

    /**
     * This returns true for every user, so the check is never skipped as unconfigured.
     */
    override fun configuredFor(session: KeycloakSession?, realm: RealmModel?, user: UserModel?): Boolean {
        return true
    }

    override fun setRequiredActions(session: KeycloakSession?, realm: RealmModel?, user: UserModel?) {
    }

    override fun close() {

    }

    /**
     * The form is rejected with this message and the event error is set to trustcaptcha_failed.
     * excludeOtherErrors shows only this action's error.
     */
    private fun customFailure(context: ValidationContext, formData: MultivaluedMap<String, String>, errorMessage: String) {
        context.validationError(formData, listOf(
            FormMessage(errorMessage),
        ))
        context.error("trustcaptcha_failed")
        context.excludeOtherErrors()
    }
}
