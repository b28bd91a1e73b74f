/*
 * Renders the photo upload queue as one scrolling list. An offline/stale banner always comes
 * first. It is followed either by an empty-state message or by a heading with the count and one
 * row per pending upload. Each row receives the retry callback so that single entry can be sent
 * again. The list's content lambda is remembered against state, uploads and onRetryUpload, so it
 * is rebuilt only when one of those changes.
 */
package pl.lorveno.kierowca.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import pl.lorveno.kierowca.data.upload.PhotoUploadEntity
import pl.lorveno.kierowca.ui.theme.TppTheme

@Composable
internal fun PhotoQueueContent(
    padding: PaddingValues,
    horizontalPadding: Dp,
    state: DriverUiState,
    uploads: List<PhotoUploadEntity>,
    onRetryUpload: (PhotoUploadEntity) -> Unit,
) {
    LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(horizontal = horizontalPadding, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            content = remember<LazyListScope.() -> Unit>(state, uploads, onRetryUpload) { {
                    item {
                        OfflineStaleBanner(state)
                    }
                    if (uploads.isEmpty()) {
                        item {
                            Text(
                                    text = "Brak zdjęć do przesłania",
                                    color = TppTheme.colors.ink
                            )
                        }
                    } else {
                        item {
                            Text(
                                    text = "Zdjęcia do przesłania (${uploads.size})",
                                    style = MaterialTheme.typography.headlineSmall,
                                    fontWeight = FontWeight.Bold,
                                    color = TppTheme.colors.ink
                            )
                        }
                        // Keying rows by clientRequestId lets each row keep its identity when
                        // entries are removed or reordered. Lazy lists reject duplicate keys, so
                        // two uploads with the same clientRequestId would fail here. A null
                        // contentType puts every row in one reuse pool.
                        items(
                                count = uploads.size,
                                key = { index -> uploads[index].clientRequestId },
                                contentType = { null }
                        ) { index ->
                            PhotoQueueItem(uploads[index], onRetryUpload)
                        }
                    }
                } }
    )
}
