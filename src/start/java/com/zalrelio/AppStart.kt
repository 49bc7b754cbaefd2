/*
 * Walks headlessly through the app's screens that open by themselves. Each round builds the
 * activity named by the current intent. It then pumps the main looper until that screen starts
 * another activity or three seconds pass, and prints the screen's visible texts and saves a PNG of
 * its window. The intent the screen started drives the next round, so the walk stops at the first
 * screen that opens nothing by itself. StubBackend's URL is set before any launch, so every
 * request goes there.
 */
package com.zalrelio

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zalrelio.stub.StubBackend
import com.zalrelio.util.AppConstant
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start: Robolectric hosts the app as a phone would. It starts the backend stand-in, points the app's
 * backend setting at it, launches the manifest's launcher activity, and follows the screens that open by
 * themselves, printing each screen's texts and saving a picture of it under target/screens.
 * Run it with `mvn -B -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class AppStart {

    @Test
    fun start() {
        val backend = StubBackend().start()
        AppConstant.BASE_API_URL = backend.url
        val app = RuntimeEnvironment.getApplication()
        val screens = File("target/screens").apply { mkdirs() }
        // With no launcher activity this is null and the loop never runs.
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var number = 0
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            // The screen works until it opens the next one, or for three seconds
            var next: Intent? = null
            val deadline = System.currentTimeMillis() + 3000
            while (next == null && System.currentTimeMillis() < deadline) {
                // idleFor runs the main-looper tasks due in the next 20 ms of virtual time; the
                // real sleep lets background requests make progress.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                // Reading the started intent removes it from the queue, so each one is followed
                // only once.
                next = shadowOf(app).nextStartedActivity
                Thread.sleep(20)
            }
            number++
            println("Screen $number: ${type.simpleName}")
            printTexts(activity.window.decorView)
            val root = activity.window.decorView
            // Needs a laid-out window, because createBitmap throws for a zero width or height.
            val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(picture))
            // Putting the number first keeps the files in visit order.
            val file = File(screens, "$number-${type.simpleName}.png")
            file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  picture: ${file.path}")
            intent = next
        }
        backend.stop()
    }

    private fun printTexts(view: View) {
        // A hidden view skips its whole subtree, so texts inside a gone group are not printed.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
