/*
 * Draws the phone-number step of a driver sign-in card: a heading, the number field, an access
 * notice, any error and a button that sends an SMS code. The digits live in a MutableState owned
 * by the caller. Each edit is filtered through polishPhoneDigits before it is stored. Submitting
 * passes the stored digits upward through onSubmit, and the caller decides what follows.
 */
package pl.lorveno.kierowca.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.lorveno.kierowca.ui.theme.TppTheme

/**
 * The ColumnScope receiver means this can only be called inside a Column. The inner Column spaces
 * its children 18 dp apart within cardPadding.
 */
@Composable
internal fun ColumnScope.PhoneCardContent(
    cardPadding: Dp,
    screenWidthDp: Int,
    phoneDigits: MutableState<String>,
    uiState: DriverUiState,
    onSubmit: (String) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(cardPadding),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Text(
            text = "Numer telefonu",
            color = TppTheme.colors.ink,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
        )
        // Each edit is filtered by polishPhoneDigits and written back to the shared state, so both
        // the field and the submitted number show only the filtered text.
        PhoneNumberField(
            value = phoneDigits.value,
            screenWidthDp = screenWidthDp,
            onChange = { phoneDigits.value = it.polishPhoneDigits() },
        )
        Text(
            text = "Dostęp tylko dla upoważnionych kierowców.",
            color = TppTheme.colors.muted,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Shows the error from the latest uiState, refreshing when the caller passes a new state.
        ErrorText(error = uiState.error)
        // Each tap calls onSubmit again with the current digits, so repeated taps submit
        // repeatedly.
        Button(
            // The number is submitted with the Polish country code prefix.
            onClick = { onSubmit("+48${phoneDigits.value}") },
            modifier = Modifier.fillMaxWidth().height(64.dp),
            shape = MaterialTheme.shapes.small,
            colors = ButtonDefaults.buttonColors(
                containerColor = TppTheme.colors.containerGreen,
            ),
            contentPadding = PaddingValues(horizontal = 20.dp),
        ) {
            Text("Wyślij kod SMS", fontWeight = FontWeight.Bold)
        }
    }
}
