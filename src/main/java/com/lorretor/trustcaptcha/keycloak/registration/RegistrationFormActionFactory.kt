/*
 * Offers the captcha as a Keycloak form action for the registration flow. Keycloak lists it under
 * its id and display type and shows the shared captcha settings for configuration. It calls create
 * to get a new RegistrationFormAction. The init, postInit and close hooks do nothing, so the
 * factory holds no state.
 */
package com.lorretor.trustcaptcha.keycloak.registration

import com.lorretor.trustcaptcha.keycloak.CaptchaConfig
import org.keycloak.Config
import org.keycloak.authentication.FormAction
import org.keycloak.authentication.FormActionFactory
import org.keycloak.models.AuthenticationExecutionModel
import org.keycloak.models.KeycloakSession
import org.keycloak.models.KeycloakSessionFactory
import org.keycloak.provider.ProviderConfigProperty

class RegistrationFormActionFactory: FormActionFactory {
    /**
     * The session is ignored, and each call returns a fresh action.
     */
    override fun create(session: KeycloakSession?): FormAction = RegistrationFormAction()

    override fun init(config: Config.Scope?) {}

    override fun postInit(factory: KeycloakSessionFactory?) {}

    override fun close() {}

    override fun getId(): String = "registration-captcha-action"
    override fun getDisplayType(): String = "TrustCaptcha / Registration"
    override fun getHelpText(): String = "Add the TrustCaptcha CAPTCHA to the 'Registration' flow of Keycloak"
    override fun getReferenceCategory(): String = "captcha"
    override fun isConfigurable(): Boolean = true
    /**
     * The shared list is copied into a mutable one on each call, so a caller's changes never reach
     * later calls.
     */
    override fun getConfigProperties(): MutableList<ProviderConfigProperty> = CaptchaConfig.getDefaultConfigProperties().toMutableList()

    /**
     * REQUIRED is the only choice, so the admin console offers no other requirement for this step.
     */
    override fun getRequirementChoices(): Array<out AuthenticationExecutionModel.Requirement?> = arrayOf(
        AuthenticationExecutionModel.Requirement.REQUIRED
    )
    override fun isUserSetupAllowed(): Boolean = false
}
