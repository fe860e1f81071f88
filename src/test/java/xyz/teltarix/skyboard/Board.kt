/*
 * The start: runs the app in its host, Robolectric (NATIVE graphics, a 1920x1080 landscape
 * screen), and does the host's part and no more. It starts MainActivity, then plays the script
 * named by -Dboard.script, one step a line ("#" starts a comment):
 *   wait SECONDS  advances the app's clock in small steps, with real time for its threads between
 *   key NAME      sends KEYCODE_NAME down and up to the top activity
 *   type TEXT     types into the focused field
 *   shot NAME     writes the top activity's window to target/board/NAME.png
 * An activity started for a result is started on top and gets the keys; when it finishes, its
 * result goes back to the activity below. With no script it waits until aircraft show, then takes
 * one shot. Not a test: surefire's default includes leave it out, and -Dtest=Board runs it.
 */
package xyz.teltarix.skyboard

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowInstrumentation

/**
 * Sends a key down and up to [a] as a device would: out of touch mode, and moving the focus on a
 * D-pad key that no view handles (Robolectric's window leaves that step out).
 */
fun press(a: Activity, code: Int) {
    ShadowInstrumentation.getInstrumentation().setInTouchMode(false)
    val handled = a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
    a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    val dir = when (code) {
        KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
        KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
        KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
        KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
        else -> return
    }
    if (!handled) a.window.decorView.findFocus()?.focusSearch(dir)?.requestFocus(dir)
}

/** The activity's window drawn into a bitmap. */
fun capture(a: Activity): Bitmap {
    val v = a.window.decorView
    return Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
class Board {

    /** The activities on screen, the top one last, each with the request that started it. */
    private val stack = ArrayList<Pair<ActivityController<out Activity>, android.content.Intent?>>()
    private val top get() = stack.last().first.get()

    @Test
    fun run() {
        stack.add(Robolectric.buildActivity(MainActivity::class.java).setup() to null)
        val script = System.getProperty("board.script")
        if (script.isNullOrEmpty()) {
            val view = top.window.decorView.findFocus() as SkyboardView
            var waited = 0
            while (view.traffic.byHex.isEmpty() && waited++ < 60) pass(1.0)
            pass(3.0)
            shot("board")
            return
        }
        for (raw in File(script).readLines()) {
            val line = raw.substringBefore('#').trim()
            if (line.isEmpty()) continue
            val arg = line.substringAfter(' ', "").trim()
            when (line.substringBefore(' ')) {
                "wait" -> pass(arg.toDouble())
                "key" -> {
                    press(top, KeyEvent.keyCodeFromString("KEYCODE_$arg"))
                    pass(0.2)
                }
                "type" -> {
                    (top.window.decorView.findFocus() as TextView).append(arg)
                    pass(0.2)
                }
                "shot" -> shot(arg)
                else -> error("unknown step: $line")
            }
        }
    }

    /** Advances the app's clock by [seconds] in 100 ms steps, starting and ending activities. */
    private fun pass(seconds: Double) {
        repeat((seconds * 10).toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(25)
            val below = stack.last().first
            shadowOf(below.get()).nextStartedActivityForResult?.let { started ->
                below.pause()
                val cls = Class.forName(started.intent.component!!.className).asSubclass(Activity::class.java)
                stack.add(Robolectric.buildActivity(cls, started.intent).setup() to started.intent)
                below.stop()
            }
            if (stack.size > 1 && top.isFinishing) {
                val (done, request) = stack.removeAt(stack.size - 1)
                val result = shadowOf(done.get())
                val back = stack.last().first
                back.restart()
                shadowOf(back.get()).receiveResult(request, result.resultCode, result.resultIntent)
                back.resume()
                done.pause().stop().destroy()
            }
        }
    }

    private fun shot(name: String) {
        val bmp = capture(top)
        val f = File("target/board/$name.png")
        f.parentFile!!.mkdirs()
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("shot: ${f.absolutePath}")
    }
}
