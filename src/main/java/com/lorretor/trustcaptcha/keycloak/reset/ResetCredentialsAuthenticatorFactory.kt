/*
 * Supplies Keycloak with a captcha authenticator step for the reset-credentials flow, whose
 * settings come from the shared CaptchaConfig defaults. The lifecycle hooks do nothing, so the
 * factory holds no state.
 */
package com.lorretor.trustcaptcha.keycloak.reset

import com.lorretor.trustcaptcha.keycloak.CaptchaConfig
import org.keycloak.Config
import org.keycloak.authentication.Authenticator
import org.keycloak.authentication.AuthenticatorFactory
import org.keycloak.models.AuthenticationExecutionModel
import org.keycloak.models.KeycloakSession
import org.keycloak.models.KeycloakSessionFactory
import org.keycloak.provider.ProviderConfigProperty

class ResetCredentialsAuthenticatorFactory: AuthenticatorFactory {
    /**
     * Builds a new authenticator on each call and does not pass the session to it.
     */
    override fun create(session: KeycloakSession?): Authenticator = ResetCredentialsAuthenticator()

    override fun init(config: Config.Scope?) {}

    override fun postInit(factory: KeycloakSessionFactory?) {}

    override fun close() {}

    /**
     * Flow executions refer to this provider by this id, so renaming it leaves existing executions
     * unresolved.
     */
    override fun getId(): String = "reset-captcha-authenticator"
    override fun getDisplayType(): String = "TrustCaptcha / Reset Credentials Choose User"
    override fun getHelpText(): String = "Add the TrustCaptcha CAPTCHA to the 'Forgot Password' flow of Keycloak"
    override fun getReferenceCategory(): String = "captcha"
    override fun isConfigurable(): Boolean = true
    override fun getConfigProperties(): MutableList<ProviderConfigProperty> = CaptchaConfig.getDefaultConfigProperties().toMutableList()

    /**
     * REQUIRED is the only choice offered here.
     */
    override fun getRequirementChoices(): Array<out AuthenticationExecutionModel.Requirement?> = arrayOf(
        AuthenticationExecutionModel.Requirement.REQUIRED
    )
    override fun isUserSetupAllowed(): Boolean = false
}
