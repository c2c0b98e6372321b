/*
 * Renders the home shell: a scaffold whose bottom bar switches tabs by writing an index into
 * remembered state, while the body picks its content from that same index. Index 0, and any index
 * without its own branch, shows the dashboard. Indexes 1 and 3 show placeholder notices, and 4
 * shows the profile screen. The report item never changes the index; it only calls the caller's
 * report-flow callback. The draft and report callbacks go straight to the dashboard tab, and the
 * logout callback goes only to the profile screen.
 */
package ro.rensavex.app.ui.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import ro.rensavex.app.data.local.entity.ObservationDraftEntity
import ro.rensavex.app.ui.profile.ProfileScreen

@Composable
fun HomeScreen(
    onStartReportFlow: () -> Unit,
    onOpenReport: (ObservationDraftEntity) -> Unit = {},
    pendingDraft: Pair<String, String>? = null,
    onContinueDraft: () -> Unit = {},
    onDiscardDraft: () -> Unit = {},
    onLoggedOut: () -> Unit,
) {
    // Index of the selected bottom-bar tab.
    val selectedTab = remember { mutableIntStateOf(0) }

    // The scaffold passes the bottom bar's height in as content padding. The inner Column applies
    // it so the tab content is not drawn underneath the bar.
    Scaffold(
        bottomBar = {
            Column {
                // Wrapping the bar in a Column puts this divider directly above it, separating the
                // bar from the content, which uses the same background colour.
                HorizontalDivider(
                    color = MaterialTheme.colorScheme.outlineVariant,
                )
                NavigationBar(
                    containerColor = MaterialTheme.colorScheme.background,
                ) {
                    // Each tab item compares the shared index with its own fixed number and writes
                    // that number on click. Indexes 0, 1, 3 and 4 are used; 2 is skipped.
                    NavItem(
                        selected = selectedTab.intValue == 0,
                        label = "Acasă",
                        icon = Icons.Default.Home,
                        onClick = { selectedTab.intValue = 0 },
                    )
                    NavItem(
                        selected = selectedTab.intValue == 1,
                        label = "Hartă",
                        icon = Icons.Default.Map,
                        onClick = { selectedTab.intValue = 1 },
                    )
                    // This item is always shown unselected and never writes to selectedTab.
                    // Tapping it leaves the current tab highlighted and its content in place while
                    // onStartReportFlow runs.
                    NavItem(
                        selected = false,
                        label = "Raportează",
                        icon = Icons.Default.AddCircle,
                        onClick = onStartReportFlow,
                    )
                    NavItem(
                        selected = selectedTab.intValue == 3,
                        label = "Urmărite",
                        icon = Icons.Default.Notifications,
                        onClick = { selectedTab.intValue = 3 },
                    )
                    NavItem(
                        selected = selectedTab.intValue == 4,
                        label = "Profil",
                        icon = Icons.Default.Person,
                        onClick = { selectedTab.intValue = 4 },
                    )
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        androidx.compose.foundation.layout.Column(
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            // The banner sits above the tab Box, so it stays visible whichever tab is selected.
            UpdateBanner()
            Box(modifier = Modifier.fillMaxSize()) {
                // Only indexes 1, 3 and 4 have their own branches. The else branch catches 0,
                // which is the initial value, as well as any other value, so the dashboard is the
                // fallback.
                when (selectedTab.intValue) {
                    1 -> PlaceholderTab(
                        title = "Harta · în pregătire",
                        explanation = "Funcția nu e încă disponibilă în versiunea 0.9 beta. " +
                            "Aici vei vedea harta semnelor de instabilitate din Slănic, " +
                            "actualizată cel puțin lunar. Locul exact al fiecărui raport " +
                            "rămâne confidențial: pe hartă, semnele apar la nivel de zonă.",
                    )
                    3 -> PlaceholderTab(
                        title = "Urmărite · în pregătire",
                        explanation = "Funcția nu e încă disponibilă în versiunea 0.9 beta. " +
                            "Vei putea urmări locurile raportate de tine și vei afla " +
                            "când specialiștii le-au verificat sau când apar " +
                            "observații noi acolo.",
                    )
                    // Logout handling is passed only to the profile tab, so onLoggedOut can fire
                    // only while index 4 is selected.
                    4 -> ProfileScreen(onLoggedOut = onLoggedOut)
                    else -> HomeDashboardTab(
                        onStartReportFlow = onStartReportFlow,
                        onOpenReport = onOpenReport,
                        pendingDraft = pendingDraft,
                        onContinueDraft = onContinueDraft,
                        onDiscardDraft = onDiscardDraft,
                    )
                }
            }
        }
    }
}

/**
 * The RowScope receiver is needed because NavigationBarItem is a RowScope extension. As a result,
 * this helper can only be called inside the NavigationBar's content lambda. The icon has no
 * content description because the visible text label already names the item. The label is kept to
 * one line and clipped rather than wrapped or ellipsised, so a long label such as "Raportează"
 * keeps the same height as the others in a narrow slot. Every item uses the same colour set:
 * primary for the selected state and onSurfaceVariant for unselected ones.
 */
@Composable
private fun RowScope.NavItem(
    selected: Boolean,
    label: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    onClick: () -> Unit,
) {
    NavigationBarItem(
        selected = selected,
        onClick = onClick,
        icon = { Icon(icon, contentDescription = null) },
        label = {
            Text(
                label,
                maxLines = 1,
                softWrap = false,
                overflow = androidx.compose.ui.text.style.TextOverflow.Clip,
                style = MaterialTheme.typography.labelSmall,
            )
        },
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = MaterialTheme.colorScheme.primary,
            selectedTextColor = MaterialTheme.colorScheme.primary,
            indicatorColor = MaterialTheme.colorScheme.primaryContainer,
            unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
            unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
        ),
    )
}
