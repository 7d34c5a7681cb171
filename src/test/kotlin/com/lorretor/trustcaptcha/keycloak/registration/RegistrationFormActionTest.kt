/*
 * Drives the registration form action through Keycloak interfaces, using Mockito deep-stub mocks
 * so call chains such as context.httpRequest.decodedFormParameters can be stubbed and verified.
 * Finding the factory through ServiceLoader also checks that it is registered under its id.
 * validate builds a context whose config carries StandIn's keys and runs the action's validate. It
 * returns that context and the form data so each test can verify which context methods were
 * called.
 */
package com.lorretor.trustcaptcha.keycloak.registration

import com.lorretor.trustcaptcha.StandIn
import com.lorretor.trustcaptcha.keycloak.Shared
import jakarta.ws.rs.core.MultivaluedHashMap
import java.net.URLDecoder
import java.util.ServiceLoader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.mockito.ArgumentMatchers.argThat
import org.mockito.ArgumentMatchers.same
import org.mockito.Mockito.RETURNS_DEEP_STUBS
import org.mockito.Mockito.`when`
import org.mockito.Mockito.mock
import org.mockito.Mockito.never
import org.mockito.Mockito.verify
import org.keycloak.authentication.FormActionFactory
import org.keycloak.authentication.FormContext
import org.keycloak.authentication.ValidationContext
import org.keycloak.forms.login.LoginFormsProvider
import org.keycloak.models.AuthenticationExecutionModel.Requirement
import org.keycloak.models.AuthenticatorConfigModel

class RegistrationFormActionTest {
    /**
     * single throws if no factory, or more than one, has this id, so a missing or duplicated
     * registration fails here.
     */
    private val factory = ServiceLoader.load(FormActionFactory::class.java).single { it.id == "registration-captcha-action" }
    private fun config(failover: Boolean = false) = AuthenticatorConfigModel().apply {
        // With the threshold at 0.5, scores of 0.5 and 0.55 fall on either side of it. Failover is
        // stored as the string true or false.
        config = mapOf("tc.site-key" to StandIn.SITE_KEY, "tc.secret-key" to StandIn.SECRET_KEY,
            "tc.threshold" to "0.5", "tc.failover-enabled" to "$failover")
    }

    private fun validate(token: String?, failover: Boolean = false, down: Boolean = false): Pair<ValidationContext, MultivaluedHashMap<String, String>> {
        val context = mock(ValidationContext::class.java, RETURNS_DEEP_STUBS)
        `when`(context.authenticatorConfig).thenReturn(config(failover))
        // The username is always present. The token field is added only for a non-null token, so
        // null models a form without one.
        val formData = MultivaluedHashMap<String, String>().apply { add("username", "alice"); token?.let { add("tc-verification-token", it) } }
        `when`(context.httpRequest.decodedFormParameters).thenReturn(formData)
        // The action is wrapped so StandIn.down can run it while the address points nowhere;
        // StandIn.down restores the address afterwards.
        val action = { factory.create(context.session).validate(context) }
        if (down) StandIn.down(action) else action()
        return context to formData
    }

    @Test
    fun `Keycloak lists the form action with the captcha settings`() {
        assertEquals("TrustCaptcha / Registration", factory.displayType)
        assertTrue(factory.isConfigurable)
        // containsAll lets CaptchaConfig gain settings without breaking this check.
        assertTrue(factory.configProperties.map { it.name }.containsAll(listOf("tc.site-key", "tc.secret-key", "tc.threshold", "tc.failover-enabled")))
        assertEquals(listOf(Requirement.REQUIRED), factory.requirementChoices.toList())
    }

    @Test
    fun `the registration page shows the captcha`() {
        val context = mock(FormContext::class.java, RETURNS_DEEP_STUBS)
        `when`(context.authenticatorConfig).thenReturn(config())
        val form = mock(LoginFormsProvider::class.java)
        factory.create(context.session).buildPage(context, form)
        verify(form).addScript("https://cdn.lorretor.com/trustcaptcha/2.2.x/trustcaptcha.umd.min.js")
        // The second script is matched after URL-decoding, by the site key it must carry.
        verify(form).addScript(argThat { URLDecoder.decode(it, Charsets.UTF_8).contains("\"sitekey\": \"site-1\"") })
    }

    @Test
    fun `a solved captcha, or an unreachable service with failover on, lets the registration go on`() {
        verify(validate(StandIn.token(0.5)).first).success()
        // The token is created while the service is up but checked while it is down. With failover
        // on, it still leads to success.
        verify(validate(StandIn.token(0.1), failover = true, down = true).first).success()
    }

    @Test
    fun `a failed check shows the form again with only its message`() {
        // Each validate call runs while the list is built, each with its own mock context. An
        // undecodable token expects FETCH_RESULT_FAILED, because VERIFICATION_TOKEN_MISSING is
        // kept for an absent token.
        val cases = listOf(
            validate(null) to Shared.VERIFICATION_TOKEN_MISSING,
            validate(StandIn.token(0.55)) to Shared.THRESHOLD_TOO_HIGH,
            validate("eyJzZXJ2ZXJVbnJlYWNoYWJsZSI6dHJ1ZX0=") to Shared.THRESHOLD_TOO_HIGH, // {"serverUnreachable":true}
            validate("not a token") to Shared.FETCH_RESULT_FAILED,
            validate(StandIn.token(0.1), down = true) to Shared.FETCH_RESULT_FAILED, // failover off
        )
        for ((run, message) in cases) {
            val (context, formData) = run
            // same requires the very map passed in, and single requires exactly one error,
            // carrying the case's message.
            verify(context).validationError(same(formData), argThat { it.single().message == message })
            verify(context).error("trustcaptcha_failed")
            // Together with the error event, this checks that the form shows only the captcha
            // message.
            verify(context).excludeOtherErrors()
            verify(context, never()).success()
        }
    }
}
