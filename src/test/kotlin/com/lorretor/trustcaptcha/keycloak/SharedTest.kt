/*
 * Checks the script text that Shared.getComponent builds from an authenticator config. It covers
 * both placements: the automatic one next to the submit control, and the manual one anchored on an
 * element with the trustcaptcha class.
 */
package com.lorretor.trustcaptcha.keycloak

import java.net.URLDecoder
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.keycloak.models.AuthenticatorConfigModel

class SharedTest {
    private fun script(config: Map<String, String>): String {
        val model = AuthenticatorConfigModel().apply { this.config = config }
        // The authenticators put this text into a data: URL, so it is URL-decoded before
        // plain-text matching.
        return URLDecoder.decode(Shared.getComponent(model), Charsets.UTF_8)
    }

    @Test
    fun `the component script targets the submit control or the trustcaptcha element`() {
        val automatic = script(mapOf("tc.site-key" to "site-1", "tc.custom-design" to "{'a': 1}"))
        // This config omits tc.insert-automatically, yet the script still uses the automatic
        // submit-control placement.
        assertTrue(automatic.contains("var target = document.querySelector('input[type=\"submit\"]') || document.querySelector('button[type=\"submit\"]');"))
        assertTrue(automatic.contains("wrapper.appendChild(tc);"))
        assertTrue(automatic.contains("\"sitekey\": \"site-1\""))
        // Single quotes in the custom design must come out backslash-escaped, so {'a': 1} appears
        // as {\'a\': 1} inside the single-quoted literal.
        assertTrue(automatic.contains("tc.setAttribute(\"custom-design\", '{\\'a\\': 1}');"))

        // With insertion off, the widget is inserted before the element found by the trustcaptcha
        // class.
        val manual = script(mapOf("tc.insert-automatically" to "false"))
        assertTrue(manual.contains("var target = document.querySelector('.trustcaptcha');"))
        assertTrue(manual.contains("target.parentNode.insertBefore(tc, target);"))
    }
}
