package pl.lorveno.kierowca.start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import java.io.File

/** Host-side helpers for AppStart (the start command): let the app settle, list what is on screen, save a PNG. */
object Screen {
    /** Idles Compose + the main looper repeatedly for [ms] (background work such as network runs meanwhile). */
    fun settle(compose: ComposeTestRule, ms: Long) {
        val end = System.currentTimeMillis() + ms
        do { compose.waitForIdle(); Thread.sleep(25) } while (System.currentTimeMillis() < end)
        compose.waitForIdle()
    }

    /** One line per Compose semantics node that carries text / description / click action and lies inside its
     *  window (all windows: activity, dialogs, popups). */
    fun texts(compose: ComposeTestRule): List<String> {
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode, depth: Int, window: Rect) {
            val b = n.boundsInWindow
            if (b.width <= 0f || b.height <= 0f || !b.overlaps(window)) return
            val c = n.config
            val text = c.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
            val edit = c.getOrNull(SemanticsProperties.EditableText)?.text
            val desc = c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
            val click = c.getOrNull(SemanticsActions.OnClick) != null
            if (text != null || edit != null || desc != null || click) {
                out += "  ".repeat(depth) + buildString {
                    append(if (click) "[button] " else "")
                    text?.let { append('"').append(it).append('"') }
                    edit?.let { append(" edit=\"").append(it).append('"') }
                    desc?.let { append(" desc=\"").append(it).append('"') }
                }.trim()
            }
            n.children.forEach { walk(it, depth + 1, window) }
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { walk(it, 0, it.boundsInWindow) }
        return out
    }

    /** Draws the activity window (decor view) into a PNG. Needs @GraphicsMode(NATIVE). */
    fun png(activity: Activity, file: File): File {
        val decor = activity.window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
