package com.lorretor.trustcaptcha.keycloak

import org.keycloak.provider.ProviderConfigProperty

/**
 * Settings shown for this authenticator in the Keycloak admin console. Values are stored as
 * strings in the config map that Shared.getComponent reads.
 */
object CaptchaConfig {
    fun getDefaultConfigProperties(): List<ProviderConfigProperty> {
        // Each name is the exact key Shared.getComponent looks up. Renaming one here alone makes
        // that setting fall back to the literal default coded there.
        return listOf(
            ProviderConfigProperty().apply {
                name = "tc.insert-automatically"
                label = "Insert Automatically"
                helpText = "Inserts TrustCaptcha automatically into the forms."
                // Booleans are stored as the strings "true" or "false". Shared parses them with
                // toBoolean, so any other text reads as false.
                type = ProviderConfigProperty.BOOLEAN_TYPE
                defaultValue = "true"
            },
            ProviderConfigProperty().apply {
                name = "tc.site-key"
                label = "Site Key (required)"
                helpText = "The site-key of the CAPTCHA. Can be found on the CAPTCHA management website."
                // "String" and "Password" are the values of Keycloak's STRING_TYPE and PASSWORD
                // constants. Password masks the entry in the admin console.
                type = "String"
                defaultValue = ""
            },
            ProviderConfigProperty().apply {
                name = "tc.secret-key"
                label = "Secret Key (required)"
                helpText = "The secret-key of the CAPTCHA. Can be found on the CAPTCHA management website."
                type = "Password"
                defaultValue = ""
            },
            ProviderConfigProperty().apply {
                name = "tc.license-key"
                label = "License Key"
                helpText = "The license-key of the CAPTCHA. Only necessary if limited features are used link invisible mode, white-labeling, privacy-url or custom design."
                type = "Password"
                defaultValue = ""
            },
            ProviderConfigProperty().apply {
                name = "tc.threshold"
                label = "Threshold"
                helpText = "Set the confidence threshold for the CAPTCHA validation (0.0 to 1.0, in 0.05 steps)."
                // Options are strings in 0.05 steps from 0.05 to 1.0, twenty choices in all. The
                // default must be one of them.
                type = ProviderConfigProperty.LIST_TYPE
                options = listOf(
                    "0.05", "0.1", "0.15", "0.2", "0.25", "0.3", "0.35", "0.4", "0.45", "0.5",
                    "0.55", "0.6", "0.65", "0.7", "0.75", "0.8", "0.85", "0.9", "0.95", "1.0"
                )
                defaultValue = "0.5"
            },
            ProviderConfigProperty().apply {
                name = "tc.language"
                label = "Language"
                helpText = "Select the language for the CAPTCHA."
                type = ProviderConfigProperty.LIST_TYPE
                options = listOf(
                    "auto", "ar", "be", "bg", "bs", "ca", "cs", "da", "de", "el", 
                    "en", "es", "et", "fi", "fr", "hi", "hr", "hu", "it", "ko", 
                    "lb", "lt", "lv", "mk", "nl", "no", "pl", "pt", "ro", "ru", 
                    "sk", "sl", "sq", "sr", "sv", "tr", "uk", "zh"
                )
                // Keeping the default stores "auto". Shared substitutes "en" only when the key is
                // absent altogether.
                defaultValue = "auto"
            },
            ProviderConfigProperty().apply {
                name = "tc.theme"
                label = "Theme"
                helpText = "Select the theme for the CAPTCHA."
                type = ProviderConfigProperty.LIST_TYPE
                // Only these three values can be chosen. Each is passed unchanged as the widget's
                // theme attribute.
                options = listOf("light", "dark", "media")
                defaultValue = "light"
            },
            ProviderConfigProperty().apply {
                name = "tc.autostart"
                label = "Autostart"
                helpText = "Enables oder disabled the autostart auf the CAPTCHA."
                type = ProviderConfigProperty.BOOLEAN_TYPE
                defaultValue = "true"
            },
            ProviderConfigProperty().apply {
                name = "tc.privacy-url"
                label = "Privacy Url"
                helpText = "Set a custom privacy url to your privacy policy."
                type = "String"
                defaultValue = ""
            },
            ProviderConfigProperty().apply {
                name = "tc.width"
                label = "Width"
                helpText = "Defines the width of the CAPTCHA."
                type = ProviderConfigProperty.LIST_TYPE
                options = listOf("fixed", "full")
                defaultValue = "full"
            },
            ProviderConfigProperty().apply {
                name = "tc.hide-branding"
                label = "Hide Branding"
                helpText = "Hide the CAPTCHA branding"
                type = ProviderConfigProperty.BOOLEAN_TYPE
                defaultValue = "false"
            },
            ProviderConfigProperty().apply {
                name = "tc.invisible"
                label = "Invisible"
                helpText = "Enables the invisible mode."
                type = ProviderConfigProperty.BOOLEAN_TYPE
                defaultValue = "false"
            },
            ProviderConfigProperty().apply {
                name = "tc.invisible-hint"
                label = "Invisible Hint"
                helpText = "Selects the invisible hint mode."
                type = ProviderConfigProperty.LIST_TYPE
                options = listOf("inline", "right-border", "right-bottom", "hidden")
                defaultValue = "right-border"
            },
            ProviderConfigProperty().apply {
                name = "tc.mode"
                label = "Mode"
                helpText = "Select the CAPTCHA mode."
                type = ProviderConfigProperty.LIST_TYPE
                options = listOf("standard", "minimal")
                defaultValue = "standard"
            },
            ProviderConfigProperty().apply {
                // This value and custom design are placed inside single-quoted JS literals in the
                // generated script, so Shared escapes single quotes in them.
                name = "tc.custom-translations"
                label = "Custom Translations"
                helpText = "Defines custom translations for the CAPTCHA."
                type = "String"
                defaultValue = ""
            },
            ProviderConfigProperty().apply {
                name = "tc.custom-design"
                label = "Custom Design"
                helpText = "Defines custom design for the CAPTCHA."
                type = "String"
                defaultValue = ""
            }
        )
    }
}
