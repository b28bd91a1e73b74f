/*
 * Renders a full-width, 56 dp tall button as a lazy-list item that calls onAdd when pressed. It is
 * enabled only while state.isOnline is true and uses the theme's medium shape with the forest
 * container color.
 */
package pl.lorveno.kierowca.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.lorveno.kierowca.ui.theme.TppTheme

/**
 * Declared on LazyItemScope, so it can only be called inside a lazy-list item block.
 */
@Composable
internal fun LazyItemScope.AddButtonItem(
    state: DriverUiState,
    onAdd: () -> Unit
) {
    // Adding a request is only possible while online.
    Button(
        onClick = onAdd,
        modifier = Modifier.fillMaxWidth().height(56.dp),
        enabled = state.isOnline,
        shape = MaterialTheme.shapes.medium,
        colors = ButtonDefaults.buttonColors(containerColor = TppTheme.colors.forest)
    ) {
        Text("Nowy wniosek")
    }
}
