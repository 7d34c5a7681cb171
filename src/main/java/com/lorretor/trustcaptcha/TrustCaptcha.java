/*
 * Turns a widget's verification token into a VerificationResult. It decodes and checks the token,
 * then fetches the verification from the service, sending the secret key as a bearer token. Each
 * kind of failure has its own exception, so callers can tell four cases apart: an unparseable
 * token, an outage the widget reported, a network failure, and a refused request. The JSON mapper
 * and HTTP client are static and shared by all calls.
 */
package com.lorretor.trustcaptcha;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorretor.trustcaptcha.exception.CaptchaFailureException;
import com.lorretor.trustcaptcha.exception.ClientReportedServerUnreachableException;
import com.lorretor.trustcaptcha.exception.ServerUnreachableException;
import com.lorretor.trustcaptcha.exception.VerificationTokenInvalidException;
import com.lorretor.trustcaptcha.model.VerificationResult;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Base64;

/**
 * Reads the result of a verification from the captcha service, whose address is the system
 * property trustcaptcha.api-url.
 */
public class TrustCaptcha {
    /**
     * Serves as both the client's connect timeout and each request's timeout, so a slow answer
     * also fails after five seconds.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(5);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    public static VerificationResult getVerificationResult(final String secretKey, final String verificationToken)
            throws CaptchaFailureException, IOException, InterruptedException {
        // The token is standard Base64 of {"verificationId": "..."} or {"serverUnreachable": true}.
        final JsonNode token;
        try {
            // Bad Base64 throws IllegalArgumentException and malformed JSON throws an IOException.
            // Both become the same invalid-token exception, and the cause is dropped.
            token = MAPPER.readTree(Base64.getDecoder().decode(verificationToken));
        } catch (IllegalArgumentException | IOException e) {
            throw new VerificationTokenInvalidException();
        }
        // Valid JSON that is not an object, such as [1], is rejected here.
        if (!token.isObject()) {
            throw new VerificationTokenInvalidException();
        }
        // This runs before the verificationId check, so a token reporting an outage needs no id. A
        // missing flag reads as false.
        if (token.path("serverUnreachable").asBoolean(false)) {
            throw new ClientReportedServerUnreachableException();
        }
        // Only a JSON string id passes; a numeric or missing id is rejected.
        if (!token.path("verificationId").isTextual()) {
            throw new VerificationTokenInvalidException();
        }

        // The property is read on every call, so tests can redirect requests by changing it
        // between calls.
        final String apiUrl = System.getProperty("trustcaptcha.api-url", "https://api.lorretor.com/trustcaptcha");
        final HttpRequest request = HttpRequest.newBuilder(URI.create(apiUrl + "/verifications/" + token.get("verificationId").asText()))
                .header("Authorization", "Bearer " + secretKey)
                .timeout(TIMEOUT)
                .GET()
                .build();
        final HttpResponse<String> response;
        try {
            // HttpTimeoutException and ConnectException are IOExceptions, so a timeout and a
            // refused connection both end as ServerUnreachableException. InterruptedException
            // passes through unchanged.
            response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new ServerUnreachableException();
        }
        // A non-200 answer, such as a refused secret key, throws a plain IOException rather than
        // the unreachable exception.
        if (response.statusCode() != 200) {
            throw new IOException("The captcha service answered " + response.statusCode());
        }
        final JsonNode result = MAPPER.readTree(response.body());
        // Missing fields read as false and 0.0, so an answer without verificationPassed counts as
        // not passed.
        return new VerificationResult(result.path("verificationPassed").asBoolean(), result.path("score").asDouble());
    }
}
