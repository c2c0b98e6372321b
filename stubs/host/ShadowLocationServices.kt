// Stand-in for the fused location provider of Google Play services, which Robolectric (the host
// here) does not have. Robolectric puts this shadow in place of LocationServices' factory method
// (robolectric.properties); the client it returns answers getCurrentLocation with the fix that the
// device's LocationManager holds (set in Robolectric with ShadowLocationManager.simulateLocation).
package ro.rensavex.stub

import android.content.Context
import android.location.LocationManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
            Proxy.newProxyInstance(
                FusedLocationProviderClient::class.java.classLoader,
                arrayOf(FusedLocationProviderClient::class.java),
            ) { _, method, _ ->
                when (method.name) {
                    "getCurrentLocation", "getLastLocation" -> {
                        val manager = context.getSystemService(LocationManager::class.java)!!
                        val fix = LocationManager.GPS_PROVIDER.takeIf { manager.isProviderEnabled(it) }
                            ?.let { manager.getLastKnownLocation(it) }
                        if (fix != null) Tasks.forResult(fix) else Tasks.forException(IllegalStateException("no location fix"))
                    }
                    else -> throw UnsupportedOperationException("stand-in has no ${method.name}")
                }
            } as FusedLocationProviderClient
    }
}
