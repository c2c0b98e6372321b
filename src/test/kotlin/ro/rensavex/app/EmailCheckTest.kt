/*
 * Checks isValidEmail on plausible and malformed addresses, including leading or trailing spaces
 * and the empty string; comparing each filtered list with an empty list makes a failure name every
 * misjudged address.
 */
package ro.rensavex.app

import org.junit.Assert.assertEquals
import org.junit.Test
import ro.rensavex.app.ui.auth.isValidEmail

class EmailCheckTest {
    @Test fun plausibleAddressesOnly() {
        val valid = listOf("ana@exemplu.ro", "ana.pop+slanic@mail.exemplu.ro", "a_b-c%d@e-x.co")
        val invalid = listOf("ana@exemplu", "ana exemplu.ro", "@exemplu.ro", "ana@.ro", "ana@exemplu.", "ana@@exemplu.ro",
            " ana@exemplu.ro", "ana@exemplu.ro ", "")
        assertEquals(emptyList<String>(), valid.filterNot(::isValidEmail))
        assertEquals(emptyList<String>(), invalid.filter(::isValidEmail))
    }
}
