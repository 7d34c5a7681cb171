package com.lorretor.trustcaptcha

import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/** Starts stubs/TrustCaptchaApi.java in its own process, once, and points trustcaptcha.api-url at it. */
object StandIn {
    const val SITE_KEY = "site-1"
    const val SECRET_KEY = "secret-1"

    val url: String by lazy {
        val port = ServerSocket(0).use { it.localPort }
        val java = System.getProperty("java.home") + "/bin/java"
        val process = ProcessBuilder(java, "stubs/TrustCaptchaApi.java", "$port", SITE_KEY, SECRET_KEY).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // It prints one line once it listens.
        process.inputReader().readLine() ?: error("the stand-in did not start: " + process.errorReader().readText())
        "http://localhost:$port"
    }

    /** Solves a captcha as the widget would, and returns its token. */
    fun token(score: Double): String {
        System.setProperty("trustcaptcha.api-url", url)
        val request = HttpRequest.newBuilder(URI.create("$url/verifications?siteKey=$SITE_KEY&score=$score"))
            .POST(HttpRequest.BodyPublishers.noBody()).build()
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body()
    }

    /** Runs the block with trustcaptcha.api-url pointing at a port where nothing listens. */
    fun <T> down(block: () -> T): T {
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty("trustcaptcha.api-url", "http://localhost:$port")
        try {
            return block()
        } finally {
            System.setProperty("trustcaptcha.api-url", url)
        }
    }
}
