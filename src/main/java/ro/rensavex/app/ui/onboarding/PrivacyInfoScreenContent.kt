/*
 * Holds the privacy page body as a lambda with a ColumnScope receiver, so it can only run inside a
 * column scope. It stacks four PrivacyPoint entries, each pairing a Material icon with Romanian
 * text, in an inner Column with 16 dp between them.
 */
package ro.rensavex.app.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContactMail
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.NoPhotography
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

val PrivacyInfoScreenContent: @Composable ColumnScope.() -> Unit = {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // States that research records show the user only by a code, and that email serves only
        // the account, for example password reset.
        PrivacyPoint(
            icon = Icons.Filled.Lock,
            text = "În cercetare apari doar printr-un cod, nu cu numele sau cu emailul. " +
                "Emailul îl folosim doar pentru contul tău (de exemplu, resetarea parolei).",
        )
        PrivacyPoint(
            icon = Icons.Filled.ContactMail,
            text = "Echipa te contactează direct doar dacă alegi tu asta, în Profil (pe email sau telefon). " +
                "Poți retrage acordul oricând.",
        )
        PrivacyPoint(
            icon = Icons.Filled.NoPhotography,
            text = "Fotografiază locul, nu oamenii. Evită să prinzi persoane în poze.",
        )
        // Names Profile as the place to withdraw from research or delete the account.
        PrivacyPoint(
            icon = Icons.Filled.ExitToApp,
            text = "Te poți retrage din cercetare sau îți poți șterge contul oricând, din Profil.",
        )
    }
}
