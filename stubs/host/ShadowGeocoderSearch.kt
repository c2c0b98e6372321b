// Stand-in for the system geocoder's name search, which Robolectric (the host here) does not answer:
// its own ShadowGeocoder serves only the listener form that the app does not call. This shadow looks
// a typed place name up in a small gazetteer that a test or run fills with Address entries.
package ro.rensavex.stub

import android.location.Address
import android.location.Geocoder
import java.util.Locale
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Geocoder::class)
class ShadowGeocoderSearch {
    companion object {
        /** The places the geocoder knows; each matches a query naming its first address line. */
        val gazetteer = mutableListOf<Address>()

        @JvmStatic
        @Implementation
        fun isPresent() = true

        private fun String.folded() = lowercase(Locale.ROOT).replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()
    }

    @Implementation
    fun getFromLocationName(
        locationName: String,
        maxResults: Int,
        lowerLeftLatitude: Double,
        lowerLeftLongitude: Double,
        upperRightLatitude: Double,
        upperRightLongitude: Double,
        listener: Geocoder.GeocodeListener,
    ) {
        val place = locationName.substringBefore(',').folded()
        listener.onGeocode(gazetteer.filter { it.getAddressLine(0).folded().contains(place) }.take(maxResults))
    }
}
