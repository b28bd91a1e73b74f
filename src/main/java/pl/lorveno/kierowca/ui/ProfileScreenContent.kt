/*
 * Lays out the driver profile as one vertically scrolling column: offline banner, greeting card,
 * an optional leave-request entry card, a settings card, then diagnostics and logout buttons.
 * Nothing is stored here apart from the scroll position. Each tap or toggle goes straight to a
 * callback from the caller, and the settings callbacks pass unchanged into ProfileSettingsContent.
 * Whether the leave-request card appears depends only on state.leaveRequestsConfig.
 */
package pl.lorveno.kierowca.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import pl.lorveno.kierowca.ui.theme.AppThemeMode
import pl.lorveno.kierowca.ui.theme.TppTheme

/**
 * Body of the profile screen inside the scaffold: every value and callback comes from the caller,
 * and the padding is the scaffold's.
 */
@Composable
internal fun ProfileScreenContent(
    padding: PaddingValues,
    horizontalPadding: Dp,
    state: DriverUiState,
    onLeaveRequests: () -> Unit,
    onDiagnostics: () -> Unit,
    onLogout: () -> Unit,
    onOpenNotificationSettings: () -> Unit,
    locationPermissionGranted: Boolean,
    onNewRouteNotificationsChanged: (Boolean) -> Unit,
    onRouteLocationChanged: (Boolean) -> Unit,
    onRequestRequiredLocation: () -> Unit,
    onRouteProgressNotificationChanged: (Boolean) -> Unit,
    onThemeModeChanged: (AppThemeMode) -> Unit,
) {
    // Modifier order matters here: the scaffold padding comes before verticalScroll, so it shrinks
    // the scrolling viewport and the bars never overlap content. The horizontal and 24.dp padding
    // come after it, so they pad the scrolled content and move with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = horizontalPadding, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        OfflineStaleBanner(state)
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
            colors = CardDefaults.cardColors(containerColor = TppTheme.colors.card),
            border = BorderStroke(1.dp, TppTheme.colors.outline),
        ) {
            Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Icon(Icons.Outlined.Person, null, Modifier.size(34.dp), tint = TppTheme.colors.forest)
                // The name falls back twice: a null driver or displayName becomes "" via orEmpty,
                // then ifBlank swaps any blank result for "Kierowco". For example, displayName "
                // " gives "Witaj Kierowco", while "Jan" gives "Witaj Jan".
                Text("Witaj ${state.driver?.displayName.orEmpty().ifBlank { "Kierowco" }}", color = TppTheme.colors.ink, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            }
        }
        // When the rule returns false no child is emitted, so spacedBy leaves no empty gap where
        // the card would be.
        if (DriverLeaveRequestUiRules.isFeatureVisible(state.leaveRequestsConfig)) {
            LeaveRequestsEntryCard(state, onLeaveRequests)
        }
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
            colors = CardDefaults.cardColors(containerColor = TppTheme.colors.card),
            border = BorderStroke(1.dp, TppTheme.colors.outline),
        ) {
            // The location permission flag comes in from the caller rather than being checked
            // here, so the settings show whatever the caller last reported.
            ProfileSettingsContent(
                state = state,
                onOpenNotificationSettings = onOpenNotificationSettings,
                locationPermissionGranted = locationPermissionGranted,
                onNewRouteNotificationsChanged = onNewRouteNotificationsChanged,
                onRouteLocationChanged = onRouteLocationChanged,
                onRequestRequiredLocation = onRequestRequiredLocation,
                onRouteProgressNotificationChanged = onRouteProgressNotificationChanged,
                onThemeModeChanged = onThemeModeChanged,
            )
        }
        // The diagnostics and logout buttons share a full-width, 56.dp size, and each calls its
        // callback directly on click. Logout has no confirmation step in this composable.
        OutlinedButton(onDiagnostics, Modifier.fillMaxWidth().height(56.dp), shape = MaterialTheme.shapes.small, colors = ButtonDefaults.outlinedButtonColors(contentColor = TppTheme.colors.navy), border = BorderStroke(1.dp, TppTheme.colors.navy)) { Text("Diagnostyka", fontWeight = FontWeight.Bold) }
        Button(onLogout, Modifier.fillMaxWidth().height(56.dp), shape = MaterialTheme.shapes.small, colors = ButtonDefaults.buttonColors(containerColor = TppTheme.colors.forest)) { Text("Wyloguj", fontWeight = FontWeight.Bold) }
    }
}
