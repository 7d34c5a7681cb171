/*
 * Declares the settings an administrator fills in for the CAPTCHA provider in the Keycloak admin
 * console. Each setting is a ProviderConfigProperty carrying a storage key, label, help text,
 * input type and default value. getDefaultConfigProperties is the single entry point; it only
 * describes the form and does not read or check saved values.
 */
package com.lorretor.trustcaptcha.keycloak

import org.keycloak.provider.ProviderConfigProperty

object CaptchaConfig {
  /**
   * Every call creates new ProviderConfigProperty objects and a new list, so a caller that changes
   * one entry does not affect later calls. The list order is the order in which the fields appear
   * in the form.
   */
  fun getDefaultConfigProperties(): List<ProviderConfigProperty> {
    return listOf(
      ProviderConfigProperty().apply {
        // These names are the keys under which the admin console stores each value, so renaming
        // one loses values already saved under the old key.
        // Each name is the exact key Shared.getComponent looks up. Renaming one here alone makes
        // that setting fall back to the literal default coded there.
        name = "tc.insert-automatically"
        label = "Insert Automatically"
        helpText = "Inserts TrustCaptcha automatically into the forms."
        type = ProviderConfigProperty.BOOLEAN_TYPE
        // Boolean defaults are given as the strings "true" and "false", matching how the other
        // values here are given.
        // Booleans are stored as the strings "true" or "false". Shared parses them with
        // toBoolean, so any other text reads as false.
        defaultValue = "true"
      },
      ProviderConfigProperty().apply {
        name = "tc.site-key"
        // Only the label marks this as required; nothing set on this descriptor enforces a value.
        label = "Site Key (required)"
        helpText = "The site-key of the CAPTCHA. Can be found on the CAPTCHA management website."
        type = ProviderConfigProperty.STRING_TYPE
        defaultValue = ""
      },
      ProviderConfigProperty().apply {
        name = "tc.secret-key"
        label = "API Key (required)"
        helpText = "Previously labeled \"Secret Key\"."
        // PASSWORD makes the admin console mask what is typed, unlike the plain STRING_TYPE used
        // for the site key.
        type = ProviderConfigProperty.PASSWORD
        defaultValue = ""
      },
      ProviderConfigProperty().apply {
        name = "tc.license-key"
        label = "License Key"
        helpText = "The license-key of the CAPTCHA. Only necessary if limited features are used link invisible mode, white-labeling, privacy-url or custom design."
        // Also PASSWORD-typed. Its help text ties it to features configured further down:
        // tc.invisible, tc.hide-branding, tc.privacy-url and tc.custom-design.
        type = ProviderConfigProperty.PASSWORD
        defaultValue = ""
      },
      ProviderConfigProperty().apply {
        name = "tc.threshold"
        label = "Threshold"
        helpText = "Set the confidence threshold for the CAPTCHA validation (0.20 to 1.00, in 0.05 steps)."
        // LIST_TYPE shows a dropdown limited to options, so the threshold is saved as one of these
        // strings rather than as a typed number.
        type = ProviderConfigProperty.LIST_TYPE
        // There are 17 entries: starting at 0.2 and adding 0.05 sixteen times reaches 1.0. They
        // are written without trailing zeros, so the help text's "0.20" is stored as "0.2".
        options = listOf("0.2","0.25", "0.3", "0.35", "0.4", "0.45", "0.5", "0.55", "0.6", "0.65", "0.7", "0.75", "0.8", "0.85", "0.9", "0.95", "1.0")
        // A list default has to match an option exactly. "0.5" appears above, while "0.50" would
        // not.
        defaultValue = "0.5"
      },
      ProviderConfigProperty().apply {
        name = "tc.language"
        label = "Language"
        helpText = "Select the language for the CAPTCHA."
        type = ProviderConfigProperty.LIST_TYPE
        // The codes after "auto" are in alphabetical order.
        options = listOf("auto", "ar", "be", "bg", "bs", "ca", "cs", "da", "de", "el", "en", "es", "et", "fi", "fr", "hi", "hr", "hu", "it", "ko", "lb", "lt", "lv", "mk", "nl", "no", "pl", "pt", "ro", "ru", "sk", "sl", "sq", "sr", "sv", "tr", "uk", "zh")
        defaultValue = "auto"
      },
      ProviderConfigProperty().apply {
        name = "tc.theme"
        label = "Theme"
        helpText = "Select the theme for the CAPTCHA."
        type = ProviderConfigProperty.LIST_TYPE
        options = listOf("light", "dark", "media")
        defaultValue = "light"
      },
      ProviderConfigProperty().apply {
        name = "tc.autostart"
        label = "Autostart"
        helpText = "Enables or disables the autostart of the CAPTCHA."
        type = ProviderConfigProperty.BOOLEAN_TYPE
        defaultValue = "true"
      },
      ProviderConfigProperty().apply {
        name = "tc.privacy-url"
        label = "Privacy Url"
        helpText = "Set a custom privacy url to your privacy policy."
        type = ProviderConfigProperty.STRING_TYPE
        defaultValue = ""
      },
      ProviderConfigProperty().apply {
        name = "tc.width"
        label = "Width"
        helpText = "Defines the width of the CAPTCHA."
        type = ProviderConfigProperty.LIST_TYPE
        options = listOf("fixed", "full")
        // As with every list here, the default ("full") is one of the options.
        defaultValue = "full"
      },
      ProviderConfigProperty().apply {
        name = "tc.hide-branding"
        label = "White Label / Hide Branding"
        helpText = "Hide the CAPTCHA branding (white-label mode). License key required."
        type = ProviderConfigProperty.BOOLEAN_TYPE
        // Defaults to false. Its help text says turning it on also needs tc.license-key to be
        // filled in.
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
        // One of four fixed values; the default must stay spelled exactly as in options.
        defaultValue = "right-border"
      },
      ProviderConfigProperty().apply {
        name = "tc.mode"
        // The label reads like an on/off switch, but the value is one of two strings. "minimal" is
        // the choice the help text describes.
        label = "Minimal Data Mode"
        helpText = "When enabled, the bot score is not provided."
        type = ProviderConfigProperty.LIST_TYPE
        options = listOf("standard", "minimal")
        defaultValue = "standard"
      },
      ProviderConfigProperty().apply {
        name = "tc.custom-translations"
        label = "Custom Translations"
        helpText = "Defines custom translations for the CAPTCHA."
        // A free-text field, so nothing in this descriptor checks the format of what is entered;
        // the same applies to tc.custom-design below.
        type = ProviderConfigProperty.STRING_TYPE
        defaultValue = ""
      },
      ProviderConfigProperty().apply {
        name = "tc.custom-design"
        label = "Custom Design"
        helpText = "Defines custom design for the CAPTCHA."
        type = ProviderConfigProperty.STRING_TYPE
        defaultValue = ""
      },
      ProviderConfigProperty().apply {
        name = "tc.failover-enabled"
        label = "Failover Enabled"
        helpText = "In the rare event of a TrustCaptcha outage, CAPTCHAs are accepted so your forms keep working — bot protection is skipped only while we're unreachable. Make sure your server can normally reach our API."
        type = ProviderConfigProperty.BOOLEAN_TYPE
        // Off by default, so the outage fallback described in the help text applies only after an
        // administrator turns it on.
        defaultValue = "false"
      }
    )
  }
}
