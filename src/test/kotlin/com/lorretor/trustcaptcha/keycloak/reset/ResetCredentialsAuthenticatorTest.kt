/*
 * Exercises the reset-credentials authenticator, including its superclass's page building and user
 * lookup, with Mockito mocks. setUp stubs what those steps reach through the context: a cookie
 * provider, an enabled user found by the username alice, an authentication session, and a form
 * whose createPasswordReset returns a known response. Failure cases check that the retry page
 * carries the error and both captcha scripts. Success cases check that the lookup set the user.
 */
package com.lorretor.trustcaptcha.keycloak.reset

import com.lorretor.trustcaptcha.StandIn
import com.lorretor.trustcaptcha.keycloak.Shared
import jakarta.ws.rs.core.MultivaluedHashMap
import jakarta.ws.rs.core.Response
import java.net.URLDecoder
import java.util.ServiceLoader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.mockito.ArgumentMatchers.argThat
import org.mockito.Mockito.RETURNS_DEEP_STUBS
import org.mockito.Mockito.RETURNS_SELF
import org.mockito.Mockito.`when`
import org.mockito.Mockito.mock
import org.mockito.Mockito.never
import org.mockito.Mockito.verify
import org.keycloak.authentication.AuthenticationFlowContext
import org.keycloak.authentication.AuthenticationFlowError
import org.keycloak.authentication.AuthenticatorFactory
import org.keycloak.cookie.CookieProvider
import org.keycloak.forms.login.LoginFormsProvider
import org.keycloak.models.AuthenticationExecutionModel.Requirement
import org.keycloak.models.AuthenticatorConfigModel
import org.keycloak.models.KeycloakSession
import org.keycloak.models.UserModel

class ResetCredentialsAuthenticatorTest {
    /**
     * single throws if the id has no registered factory or more than one.
     */
    private val factory = ServiceLoader.load(AuthenticatorFactory::class.java).single { it.id == "reset-captcha-authenticator" }
    /**
     * createPasswordReset returns this one mock, so the challenges can be checked to carry the
     * page built there.
     */
    private val response = mock(Response::class.java)
    private val user = mock(UserModel::class.java)
    /**
     * These are rebuilt by each setUp call, so every loop case in the last test verifies fresh
     * mocks.
     */
    private lateinit var form: LoginFormsProvider
    private lateinit var context: AuthenticationFlowContext

    private fun setUp(token: String?, failover: Boolean = false) {
        // RETURNS_SELF makes builder methods such as setError return this same mock, so chained
        // calls keep working.
        form = mock(LoginFormsProvider::class.java, RETURNS_SELF)
        context = mock(AuthenticationFlowContext::class.java, RETURNS_DEEP_STUBS)
        val session = mock(KeycloakSession::class.java, RETURNS_DEEP_STUBS)
        `when`(session.getProvider(CookieProvider::class.java)).thenReturn(mock(CookieProvider::class.java))
        // Deep stubs return the same realm mock each time, so the lookup's query for alice
        // resolves to user.
        `when`(session.users().getUserByUsername(context.realm, "alice")).thenReturn(user)
        `when`(user.isEnabled).thenReturn(true)
        `when`(context.session).thenReturn(session)
        `when`(context.authenticationSession).thenReturn(mock())
        `when`(context.form()).thenReturn(form)
        `when`(form.createPasswordReset()).thenReturn(response)
        `when`(context.authenticatorConfig).thenReturn(AuthenticatorConfigModel().apply {
            config = mapOf("tc.site-key" to StandIn.SITE_KEY, "tc.secret-key" to StandIn.SECRET_KEY,
                "tc.threshold" to "0.5", "tc.failover-enabled" to "$failover")
        })
        // The token field is added only for a non-null token, so null models a form without one.
        val formData = MultivaluedHashMap<String, String>().apply { add("username", "alice"); token?.let { add("tc-verification-token", it) } }
        `when`(context.httpRequest.decodedFormParameters).thenReturn(formData)
    }

    /**
     * verify defaults to exactly one call, so each script must be added once: the widget library
     * URL, plus a data: script whose decoded text carries the site key.
     */
    private fun verifyCaptchaScripts() {
        verify(form).addScript("https://cdn.lorretor.com/trustcaptcha/2.2.x/trustcaptcha.umd.min.js")
        verify(form).addScript(argThat { URLDecoder.decode(it, Charsets.UTF_8).contains("\"sitekey\": \"site-1\"") })
    }

    @Test
    fun `Keycloak lists the authenticator with the captcha settings`() {
        assertEquals("TrustCaptcha / Reset Credentials Choose User", factory.displayType)
        assertTrue(factory.isConfigurable)
        assertTrue(factory.configProperties.map { it.name }.containsAll(listOf("tc.site-key", "tc.secret-key", "tc.threshold", "tc.failover-enabled")))
        assertEquals(listOf(Requirement.REQUIRED), factory.requirementChoices.toList())
    }

    @Test
    fun `the forgot-password page shows the captcha`() {
        setUp(null)
        // No token is needed here, since authenticate only adds the scripts and builds the page
        // through super.authenticate.
        factory.create(context.session).authenticate(context)
        verifyCaptchaScripts()
        verify(context).challenge(response)
    }

    @Test
    fun `a solved captcha goes on to the user lookup`() {
        setUp(StandIn.token(0.5))
        factory.create(context.session).action(context)
        // setUser with the alice mock shows that the captcha passed and the superclass lookup ran.
        verify(context).setUser(user)
        verify(context).success()
    }

    @Test
    fun `failover lets the lookup go on while the service is unreachable`() {
        setUp(StandIn.token(0.1), failover = true)
        // The token is created before StandIn.down, so only the verification call meets the
        // unreachable address.
        StandIn.down { factory.create(context.session).action(context) }
        verify(context).setUser(user)
        verify(context).success()
    }

    @Test
    fun `a failed check shows the form again with its message and the captcha`() {
        // The third value says whether to run the action inside StandIn.down. Each token is
        // created while the list is built, with the service up.
        val cases = listOf(
            Triple(null, Shared.VERIFICATION_TOKEN_MISSING, false),
            Triple(StandIn.token(0.55), Shared.THRESHOLD_TOO_HIGH, false),
            Triple("eyJzZXJ2ZXJVbnJlYWNoYWJsZSI6dHJ1ZX0=", Shared.THRESHOLD_TOO_HIGH, false), // {"serverUnreachable":true}
            Triple("not a token", Shared.FETCH_RESULT_FAILED, false),
            Triple(StandIn.token(0.1), Shared.FETCH_RESULT_FAILED, true), // the service is down, failover off
        )
        for ((token, message, down) in cases) {
            // setUp replaces form and context, so the verifies below count only this case's calls.
            setUp(token)
            val action = { factory.create(context.session).action(context) }
            if (down) StandIn.down(action) else action()
            verify(form).setError(message)
            verifyCaptchaScripts()
            // Every captcha failure uses INVALID_CREDENTIALS, paired with the retry page built by
            // createPasswordReset.
            verify(context).failureChallenge(AuthenticationFlowError.INVALID_CREDENTIALS, response)
            // No success also shows that the superclass lookup did not run.
            verify(context, never()).success()
        }
    }
}
