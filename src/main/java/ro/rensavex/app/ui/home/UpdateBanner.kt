package ro.rensavex.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

import ro.rensavex.app.BuildConfig
import ro.rensavex.app.data.ServiceLocator

/**
 * Banner neintruziv care anunță existența unei versiuni mai noi disponibile
 * pentru descărcare.
 *
 * Se afișează doar dacă versionCode-ul raportat de server este mai mare decât 9
 * și serverul trimite un link de descărcare. Poate fi închis de utilizator.
 */
@Composable
fun UpdateBanner() {
    // The context is used only to build the API client for the one-time update check below.
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // All four values are saveable, so a fetched update notice and a dismissal are kept when the
    // activity is recreated, for example on rotation.
    var message by rememberSaveable { mutableStateOf<String?>(null) }
    var downloadUrl by rememberSaveable { mutableStateOf<String?>(null) }
    var latestName by rememberSaveable { mutableStateOf<String?>(null) }
    var dismissed by rememberSaveable { mutableStateOf(false) }

    // Because the effect is keyed on Unit, the check runs once when the banner enters the
    // composition and not on each recomposition. If the banner leaves the composition and comes
    // back, the check runs again.
    LaunchedEffect(Unit) {
        try {
            val resp = ServiceLocator.apiService(context).getAppLatest()
            // Compară versiunile: dacă serverul raportează un versionCode mai mare,
            // afișează banner-ul.
            val currentCode = BuildConfig.VERSION_CODE
            // A missing version_code is treated as 0, so a reply without a code cannot pass the
            // comparison below.
            val remoteCode = resp.version_code ?: 0
            // Both conditions must hold. For example, a remote code of 12 against a current code
            // of 10, with a non-blank link, fills the state. An equal code or a blank link leaves
            // every value null.
            if (remoteCode > currentCode && !resp.download_url.isNullOrBlank()) {
                // A null server message falls back to the default text. The version_name may stay
                // null, and the title handles that case.
                message = resp.message ?: "Există o versiune nouă a aplicației."
                downloadUrl = resp.download_url
                latestName = resp.version_name
            }
        } catch (e: Exception) {
            // Eșecul verificării lasă banner-ul ascuns.
        }
    }

    // Returning here renders nothing. This happens while the request is pending, after a failed or
    // negative check, and after the user closes the banner.
    if (dismissed || message == null || downloadUrl == null) return

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 12.dp, end = 16.dp),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Column(modifier = Modifier.padding(start = 16.dp, end = 8.dp, top = 12.dp, bottom = 6.dp)) {
            // With no version name, the title drops the suffix and shows only the generic heading.
            Text(
                text = latestName?.let { "Versiune nouă: $it" } ?: "Versiune nouă",
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                style = MaterialTheme.typography.titleSmall,
            )
            // orEmpty satisfies the nullable type of the delegated property, because smart casts
            // do not apply to it even after the early return.
            Text(
                text = message.orEmpty(),
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 2.dp, end = 8.dp),
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            ) {
                // Closing changes only this saveable local state and stores nothing else, so a
                // later composition that runs the check again can show the banner again.
                TextButton(onClick = { dismissed = true }) {
                    Icon(Icons.Default.Close, contentDescription = "Închide")
                }
                Spacer(Modifier.width(4.dp))
                // runCatching discards any exception from opening the link, such as when no app
                // can handle it, and the banner stays as it is.
                Button(onClick = {
                    runCatching { uriHandler.openUri(downloadUrl!!) }
                }) {
                    // The icon has no description because the text next to it already labels the
                    // button.
                    Icon(Icons.Default.Download, contentDescription = null)
                    Spacer(Modifier.width(6.dp))
                    Text("Descarcă")
                }
            }
        }
    }
}
