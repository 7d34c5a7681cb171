/*
 * Builds a percent-encoded JavaScript snippet that, once the page's DOM has loaded, creates a
 * trustcaptcha-component element, sets its attributes from an authenticator configuration, and
 * inserts it before a chosen element. getComponent reads each setting with a default, picks the
 * target and insertion code by the insert-automatically flag, fills the script template, collapses
 * its whitespace, then encodes it. The object also holds three fixed user-facing messages.
 */
package com.lorretor.trustcaptcha.keycloak

import java.net.URLEncoder
import org.keycloak.models.AuthenticatorConfigModel
import org.keycloak.models.KeycloakSession

object Shared {
    val VERIFICATION_TOKEN_MISSING = "Please solve the CAPTCHA completely."
    val FETCH_RESULT_FAILED = "Technical error during CAPTCHA validation. Please try again or contact support."
    val THRESHOLD_TOO_HIGH = "We could not verify that you are human. Please try again later."

    /** The address of the widget's script, which defines the trustcaptcha-component element. */
    fun widgetScriptUrl(session: KeycloakSession): String = "https://cdn.lorretor.com/trustcaptcha/2.2.x/trustcaptcha.umd.min.js"
    
    fun getComponent(config: AuthenticatorConfigModel): String {
        // toBoolean yields true only for "true" in any letter case, so a present but different
        // value such as "yes" gives false, while a missing key falls back to true.
        val insertAutomatically = config.config["tc.insert-automatically"]?.toBoolean() ?: true
        val siteKey = config.config["tc.site-key"] ?: ""
        val licenseKey = config.config["tc.license-key"] ?: ""
        val language = config.config["tc.language"] ?: "en"
        val theme = config.config["tc.theme"] ?: "light"
        val autostart = config.config["tc.autostart"]?.toBoolean() ?: true
        val privacyUrl = config.config["tc.privacy-url"] ?: ""
        val width = config.config["tc.width"] ?: ""
        val hideBranding = config.config["tc.hide-branding"]?.toBoolean() ?: true
        val invisible = config.config["tc.invisible"]?.toBoolean() ?: true
        val invisibleHint = config.config["tc.invisible-hint"] ?: ""
        val mode = config.config["tc.mode"] ?: ""
        val customTranslations = config.config["tc.custom-translations"] ?: ""
        val customDesign = config.config["tc.custom-design"] ?: ""
        
        // In automatic mode a submit input is preferred over a submit button. If no matching
        // element exists, the generated script's if (target) check means no widget is created.
        val target = if (insertAutomatically) {
            "document.querySelector('input[type=\"submit\"]') || document.querySelector('button[type=\"submit\"]')"
        } else {
            "document.querySelector('.trustcaptcha')"
        }
        
        // Automatic placement wraps the widget in a div with a 12px bottom margin. Manual
        // placement puts the bare widget directly before the .trustcaptcha element.
        val insertLogic = if (insertAutomatically) {
            """
                            var wrapper = document.createElement("div");
                            wrapper.style.marginBottom = "12px";
                            wrapper.appendChild(tc);
                            target.parentNode.insertBefore(wrapper, target);
                        """
        } else {
            """
                            target.parentNode.insertBefore(tc, target);
                        """
        }
        
        // Every attribute is set as a string, so a Boolean setting of true becomes "true". The
        // framework attribute is always "keycloak".
        val dynamicScript = """
            (function() {
                document.addEventListener("DOMContentLoaded", function() {
                    var target = ${target};
                    if (target) {
                        var tc = document.createElement("trustcaptcha-component");
                        var attr = {
                            "sitekey": "${siteKey}",
                            "license": "${licenseKey}",
                            "language": "${language}",
                            "theme": "${theme}",
                            "autostart": "${autostart}",
                            "privacy-url": "${privacyUrl}",
                            "width": "${width}",
                            "hide-branding": "${hideBranding}",
                            "invisible": "${invisible}",
                            "invisible-hint": "${invisibleHint}",
                            "mode": "${mode}",
                            "framework": "keycloak"
                        };
                        for (var key in attr) {
                            tc.setAttribute(key, attr[key]);
                        }
                        tc.setAttribute("custom-translations", '${customTranslations.escapeSingleQuotes()}');
                        tc.setAttribute("custom-design", '${customDesign.escapeSingleQuotes()}');
                        $insertLogic
                    }
                });
            })();
        """.trimIndent()
        
        // Collapses every run of whitespace, including line breaks inside the interpolated values,
        // into one space, so a custom-design value spread over several lines ends up on one line.
        val cleanedScript = dynamicScript.replace("\\s+".toRegex(), " ")
        // URLEncoder turns spaces into "+" and literal plus signs into %2B, so only spaces are
        // affected by the replacement: "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc".
        return URLEncoder.encode(cleanedScript, Charsets.UTF_8).replace("+", "%20")
    }
    
    /**
     * Adds a backslash before each single quote so the value stays inside the single-quoted
     * JavaScript literal, so it's becomes it\'s.
     */
    fun String.escapeSingleQuotes(): String {
        return this.replace("'", "\\'")
    }
}
