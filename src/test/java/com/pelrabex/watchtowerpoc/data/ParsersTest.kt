package com.pelrabex.watchtowerpoc.data

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParsersTest {
    /**
     * Comparing whole maps reports every failing case at once, each with its input, instead of
     * stopping at the first.
     */
    private fun check(parse: (String) -> String?, cases: Map<String, String?>) =
        assertEquals(cases, cases.mapValues { parse(it.key) })

    // A claim key pasted raw, in a QR link or in JSON; short or malformed keys are refused.
    @Test fun claimKeyParser() = check(
        ClaimKeyParser::parse,
        mapOf(
            " CLAIM-FIELD-0001 \nmore" to "CLAIM-FIELD-0001",
            "https://wt.example/claim?x=1&session=CLAIM-AUDIT-0002" to "CLAIM-AUDIT-0002",
            "scan&session=CLAIM_FIELD_3" to "CLAIM_FIELD_3",
            """{"claim_key":"CLAIM-FIELD-0004"}""" to "CLAIM-FIELD-0004",
            "CLAIM-1" to null,
            """{"claim_key":"bad key!"}""" to null,
            "" to null,
        ),
    )

    // The session token from the claim answer, a link's session/token parameter or a raw line; mask hides it.
    @Test fun sessionParser() {
        check(
            SessionParser::parse,
            mapOf(
                """{"success":true,"session":"Zx_9-abcdEF","expires_at":1}""" to "Zx_9-abcdEF",
                "watchtower://login?token=tok_12345678" to "tok_12345678",
                "abcDEF123_-\nnext" to "abcDEF123_-",
                "short" to null,
                "tok%12345678" to null,
            ),
        )
        // Surrounding spaces are trimmed before masking; the first and last four characters stay
        // and the middle is hidden.
        val masked = SessionParser.mask(" abcd1234567890wxyz ")
        assertEquals(listOf(true, true, false), listOf(masked.startsWith("abcd"), masked.endsWith("wxyz"), "123" in masked))
        // An 8-character token has nothing left to show, so all of it becomes bullets.
        assertEquals("\u2022".repeat(8), SessionParser.mask("abcd1234"))
    }
}
