/*
 * Tests WatchtowerApi's list parsing without a network, and its calls over HTTP against a
 * WatchtowerStubServer. Each network test gets a fresh server on a free port. withStub always
 * stops that server and clears the property afterwards, even when the block fails. failure expects
 * an ApiException and returns its message, so each error case checks the server's text in one
 * line.
 */
package com.pelrabex.watchtowerpoc.api

import com.pelrabex.watchtowerpoc.api.WatchtowerApi.ApiException
import com.pelrabex.watchtowerpoc.api.WatchtowerApi.Companion.parseListItems
import com.pelrabex.watchtowerpoc.location.GeoFix
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import watchtower.stub.WatchtowerStubServer

class WatchtowerApiTest {
    /**
     * Pairs the strings into id and label: items("a", "b") is one item with id a and label b.
     */
    private fun items(vararg idLabel: String) = idLabel.toList().chunked(2).map { PickerItem(it[0], it[1]) }
    private fun failure(call: () -> Unit) = assertThrows(ApiException::class.java, call).message

    // The stand-in server with watchtower.baseUrl pointed at it for the block.
    private fun withStub(block: (WatchtowerStubServer) -> Unit) {
        val server = WatchtowerStubServer.start(0)
        System.setProperty("watchtower.baseUrl", server.baseUrl())
        try {
            block(server)
        } finally {
            server.stop()
            System.clearProperty("watchtower.baseUrl")
        }
    }

    // Every list shape the pickers accept; {"success":false,"error":..} is an error.
    @Test fun parseListItemsShapes() {
        // Strings are trimmed and blanks dropped, the number 5 becomes "5", and true and the
        // nested array are dropped.
        assertEquals(items("a", "a", "5", "5"), parseListItems("""[" a ", "", 5, true, [1]]"""))
        // Objects take id and label from fields such as bid, room_id, building_name or title,
        // using one for both when only one is there; an empty object is dropped.
        assertEquals(
            items("12", "North Hall", "101", "101", "Gym", "Gym"),
            parseListItems("""[{"bid":"12","building_name":"North Hall"},{"room_id":101},{"title":"Gym"},{}]"""),
        )
        // With both present, the rooms array is read instead of zz.
        assertEquals(items("d", "d"), parseListItems("""{"success":true,"zz":["z"],"rooms":["d"]}"""))
        // An unknown array key is still read when it is the only array.
        assertEquals(items("z", "z"), parseListItems("""{"success":true,"zz":["z"]}"""))
        // A string value is split into one item per line.
        assertEquals(items("x", "x", "y", "y"), parseListItems("""{"data":"x\ny"}"""))
        assertEquals("No such room", failure { parseListItems("""{"success":false,"error":"No such room"}""") })
        // With no array, each key-value pair becomes an item with the value as id and the key as
        // label, skipping success, count and the empty value; Gym comes before lab despite the
        // input order.
        assertEquals(items("12", "Gym", "7", "lab"), parseListItems("""{"success":true,"lab":7,"Gym":"12","count":2,"x":""}"""))
        // Plain text becomes one item per trimmed, non-empty line.
        assertEquals(items("101", "101", "Room B", "Room B"), parseListItems(" 101 \n\n Room B \n"))
        // Blank input gives an empty list, not an error.
        assertEquals(emptyList<PickerItem>(), parseListItems("  "))
    }

    // A refused call carries the server's error text.
    @Test fun failedCallsCarryServerText() = withStub {
        val fix = GeoFix(52.5, 13.4, 5f, "gps", 0L)
        assertEquals("Unknown claim key", failure { DeviceClaimApi().claimDevice("CLAIM-WRONG-0001", fix, "t") })
        // A token the server never issued is refused on the first authenticated call.
        assertEquals("Unknown or expired session", failure { WatchtowerApi("expired-session").getAssignedBuildings() })
        // A valid session comes from a claim with a key the server accepts.
        val api = WatchtowerApi(DeviceClaimApi().claimDevice("CLAIM-FIELD-0001", fix, "t").sessionToken)
        assertEquals(
            "HTTP 400: Unknown building 20",
            failure { api.submitLocationPoi("20", "301", 52.5, 13.4, "door", "", "Door", null, null) },
        )
    }

    // A phone whose language writes a decimal comma still sends Lat/Lng with a decimal point.
    @Test fun claimOnGermanPhoneSendsDecimalPoint() = withStub { server ->
        val locale = Locale.getDefault()
        // The German locale writes 52,5 with a comma, so any locale-dependent formatting would
        // show in the stored values.
        Locale.setDefault(Locale.GERMANY)
        try {
            DeviceClaimApi().claimDevice("CLAIM-FIELD-0001", GeoFix(52.520008, 13.404954, 5f, "gps", 0L), "t")
            val device = server.claimedDevices().single()
            assertEquals("52.520008" to "13.404954", device["lat"] to device["lng"])
        } finally {
            // Restored in finally so later tests in the same JVM keep the original locale.
            Locale.setDefault(locale)
        }
    }
}
