/*
 * Searches a place by name for a manual home. Its views are built in code: a title, a one-line
 * field where Enter or the keyboard's search action runs Locator.search off the UI thread, the
 * results as focusable rows that the D-pad reaches from the field, and a message line. Picking a
 * row returns lat, lon and name to the caller; Back cancels.
 */
package xyz.teltarix.skyboard

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class LocationActivity : Activity() {

    private companion object {
        const val TEXT = 0xFFEAF2FF.toInt()
        const val DIM = 0xFFA9BBD6.toInt()
        const val FOCUSED = 0xFF2D4E7E.toInt()
    }

    private lateinit var field: EditText
    private lateinit var rows: LinearLayout
    private lateinit var message: TextView
    private val main = Handler(Looper.getMainLooper())
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "skyboard-search").apply { isDaemon = true }
    }
    /** Bumped by every search, so only the newest one's results are shown. */
    private var searchGen = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pad = (24 * resources.displayMetrics.density).toInt()
        field = EditText(this).apply {
            isSingleLine = true
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            hint = "Place name"
            textSize = 24f
            setTextColor(TEXT)
            setHintTextColor(DIM)
            setOnEditorActionListener { _, id, ev ->
                if (id != EditorInfo.IME_ACTION_SEARCH && ev?.keyCode != KeyEvent.KEYCODE_ENTER) return@setOnEditorActionListener false
                if (ev == null || ev.action == KeyEvent.ACTION_DOWN) search()
                true
            }
        }
        message = TextView(this).apply { textSize = 18f; setTextColor(DIM); setPadding(0, pad / 2, 0, pad / 2) }
        rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad * 2, pad, pad * 2, pad)
            addView(TextView(context).apply { text = "Search location"; textSize = 32f; setTextColor(TEXT) })
            addView(field)
            addView(message)
            addView(ScrollView(context).apply { addView(rows) })
        })
        field.requestFocus()
    }

    override fun onDestroy() {
        super.onDestroy()
        worker.shutdownNow()
    }

    private fun search() {
        val query = field.text.toString().trim()
        if (query.isEmpty()) {
            message.text = "Type a place name"
            return
        }
        message.text = "Searching…"
        val gen = ++searchGen
        worker.execute {
            val results = try { Locator.search(query) } catch (_: Exception) { null }
            main.post { if (gen == searchGen && !isFinishing) show(results) }
        }
    }

    private fun show(results: List<Locator.Result>?) {
        rows.removeAllViews()
        message.text = when {
            results == null -> "The search failed — check the connection and try again"
            results.isEmpty() -> "No places found"
            else -> "Pick a place"
        }
        for (r in results.orEmpty()) {
            rows.addView(TextView(this).apply {
                text = r.name
                textSize = 22f
                setTextColor(TEXT)
                val p = (12 * resources.displayMetrics.density).toInt()
                setPadding(p, p, p, p)
                isFocusable = true
                background = StateListDrawable().apply {
                    addState(intArrayOf(android.R.attr.state_focused), ColorDrawable(FOCUSED))
                    addState(intArrayOf(), ColorDrawable(0))
                }
                setOnClickListener { pick(r) }
            })
        }
    }

    private fun pick(r: Locator.Result) {
        setResult(RESULT_OK, Intent().putExtra("lat", r.lat).putExtra("lon", r.lon).putExtra("name", r.name))
        finish()
    }
}
