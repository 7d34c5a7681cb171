/*
 * Runs getVerificationResult against the local service that StandIn starts, and checks one success
 * path plus the exception type for each failure. Tokens come from StandIn.token, which asks that
 * service to create a verification with the given score. The results therefore depend on that
 * service remembering which tokens were already checked.
 */
package com.lorretor.trustcaptcha

import com.lorretor.trustcaptcha.exception.CaptchaFailureException
import com.lorretor.trustcaptcha.exception.ClientReportedServerUnreachableException
import com.lorretor.trustcaptcha.exception.ServerUnreachableException
import com.lorretor.trustcaptcha.exception.VerificationTokenInvalidException
import java.util.Base64
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TrustCaptchaTest {
    private fun base64(json: String) = Base64.getEncoder().encodeToString(json.toByteArray())

    @Test
    fun `a fresh token passes with its score and not when replayed`() {
        val token = StandIn.token(0.3)
        val first = TrustCaptcha.getVerificationResult(StandIn.SECRET_KEY, token)
        assertTrue(first.isVerificationPassed)
        assertEquals(0.3, first.score)
        // Checking the same token a second time comes back not passed, so a token is good for one
        // successful check.
        assertFalse(TrustCaptcha.getVerificationResult(StandIn.SECRET_KEY, token).isVerificationPassed)
    }

    @Test
    fun `each failure has its own exception`() {
        // The token is created first but only checked at the end, so the failing calls before it
        // must not use it up.
        val token = StandIn.token(0.1)
        assertThrows(VerificationTokenInvalidException::class.java) { TrustCaptcha.getVerificationResult(StandIn.SECRET_KEY, "not base64!") }
        // Valid Base64 of a JSON array parses, but it fails the object check.
        assertThrows(VerificationTokenInvalidException::class.java) { TrustCaptcha.getVerificationResult(StandIn.SECRET_KEY, base64("[1]")) }
        assertThrows(ClientReportedServerUnreachableException::class.java) {
            TrustCaptcha.getVerificationResult(StandIn.SECRET_KEY, base64("""{"serverUnreachable": true}"""))
        }
        // StandIn.down points the API address at a port where nothing listens. The connection
        // fails, and send's IOException becomes ServerUnreachableException.
        assertThrows(ServerUnreachableException::class.java) { StandIn.down { TrustCaptcha.getVerificationResult(StandIn.SECRET_KEY, token) } }
        // A wrong secret key is refused by the service: none of the exceptions above.
        val refused = assertThrows(Exception::class.java) { TrustCaptcha.getVerificationResult("wrong", token) }
        // The refusal surfaces as the plain IOException for a non-200 status.
        assertFalse(refused is CaptchaFailureException)
        // Neither the unreachable attempt nor the refused one counted as a use, so the token still
        // passes.
        assertTrue(TrustCaptcha.getVerificationResult(StandIn.SECRET_KEY, token).isVerificationPassed)
    }
}
