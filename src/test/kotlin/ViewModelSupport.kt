package pl.dorrivo.mojrejs

import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.io.File
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import pl.dorrivo.mojrejs.ui.ActionState
import pl.dorrivo.mojrejs.ui.MainViewModel

/** Runs the main looper, with short pauses for work on other dispatchers, until [done]. */
fun idleUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 60_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done() || System.currentTimeMillis() > deadline) return
        Thread.sleep(10)
    }
}

/** The action's final state once the view model's current job has finished. */
fun MainViewModel.settle(): ActionState = idleUntil { !action.value.busy }.let { action.value }

/** The content URI shared by the last started chooser, and the file behind it. */
fun SailingApplication.sharedFile(): Pair<Uri, File> {
    val chooser = shadowOf(this).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    @Suppress("DEPRECATION")
    val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
    assertEquals("content" to "pl.dorrivo.mojrejs.files", uri.scheme to uri.authority)
    return uri to File(cacheDir, "exports/${uri.lastPathSegment}")
}
