/*
 * Lays out the app's first screen as one full-height column split into two parts. The upper part
 * is a weighted, vertically scrolling region with the brand row, a cropped hero image and
 * introductory copy. The lower part is a fixed footer holding both action buttons and a credit
 * line. The footer is measured at its natural height and the scrolling region gets whatever height
 * remains, so the buttons stay visible while longer text scrolls. Beyond the scroll position the
 * screen keeps no state, and both button taps go straight to the caller's lambdas.
 */
package ro.rensavex.app.ui.onboarding

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import ro.rensavex.app.R
import ro.rensavex.app.ui.components.BrandMark
import ro.rensavex.app.ui.components.PrimaryButton
import ro.rensavex.app.ui.components.SecondaryButton

/**
 * Welcome screen. Identity (mark + wordmark), the hero illustration and the intro
 * text sit in a scrolling area; the actions and a small credit are pinned below it.
 * Primary "Începe" calls [onStartOnboarding]; "Am deja cont" calls [onGoToLogin].
 */
@Composable
fun WelcomeScreen(onStartOnboarding: () -> Unit, onGoToLogin: () -> Unit) {
    // The colour scheme is read once here, so the background, headings, body copy and credit all
    // take their colours from the same theme.
    val c = MaterialTheme.colorScheme

    Column(
        Modifier
            .fillMaxSize()
            .background(c.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The weight(1f) is what keeps the footer in place: Column measures the unweighted footer
        // first and gives this region the rest, so an 800dp screen with a 160dp footer leaves
        // 640dp here. The scroll comes after the weight so that it works within that allotted
        // height. The padding follows the scroll, so it moves with the content.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Identity, quiet on cream.
            Spacer(Modifier.height(20.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                BrandMark(44)
                Spacer(Modifier.width(12.dp))
                Text(
                    "Observator Slănic",
                    style = MaterialTheme.typography.titleLarge,
                    color = c.tertiary,
                )
            }

            // Hero illustration, framed for the screen.
            Spacer(Modifier.height(20.dp))
            // Crop fills the fixed-ratio box completely by trimming the drawable's edges instead
            // of letterboxing it. The clip is applied after sizing, so the rounded corners follow
            // the final bounds.
            Image(
                painter = painterResource(R.drawable.slanic_hero),
                contentDescription = "Desen al Slănicului, cu Muntele de Sare și lacul Baia Baciului",
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1.6363636f)
                    .clip(RoundedCornerShape(16.dp)),
                contentScale = ContentScale.Crop,
            )

            // Value pitch.
            Spacer(Modifier.height(22.dp))
            Text(
                "Ai văzut ceva neobișnuit în jurul casei?",
                style = MaterialTheme.typography.headlineSmall,
                color = c.tertiary,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                "Crăpături în pereți, pământ care s-a lăsat, un drum care se strică " +
                    "sau apă apărută unde nu era? Spune-ne ce ai observat în câțiva " +
                    "pași. Fiecare semnalare ne ajută să înțelegem unde și de ce se " +
                    "mișcă terenul în Slănic.",
                style = MaterialTheme.typography.bodyLarge,
                color = c.onSurface,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                "Observații din teren, documentate împreună.",
                style = MaterialTheme.typography.titleMedium,
                color = c.primary,
            )
            // This trailing spacer keeps the last line of text off the footer edge when the region
            // is scrolled to the bottom.
            Spacer(Modifier.height(16.dp))
        }

        // Pinned actions + small credit, below the scroll region.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The buttons only forward the lambdas, so any navigation happens in the caller. The
            // parent's spacedBy(8.dp) puts 8dp between items, and the credit's own 4dp top padding
            // makes its gap 12dp.
            PrimaryButton("Începe", onStartOnboarding)
            SecondaryButton("Am deja cont", onGoToLogin)
            Text(
                text = "Proiect de cercetare al Universității din București, împreună cu Institutul Național pentru Fizica Pământului. Versiunea 0.9 beta.",
                style = MaterialTheme.typography.bodyMedium,
                color = c.onSurfaceVariant,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}
