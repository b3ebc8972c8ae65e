package dev.dalsavik.update

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import app.actions.RenderBinding
import app.ui.BaseActivity
import app.ui.createButton
import dev.dalsavik.App
import dev.dalsavik.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** The app updates screen: the installed version, the update host, check, download and install. */
class UpdateActivity : BaseActivity() {
    private lateinit var body: LinearLayout
    private lateinit var message: TextView
    private var scope: CoroutineScope? = null
    private val app: App get() = application as App

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val page = screenBuilder.createPage("App updates") { finish() }
        body = page.body
        setWheelScrollTarget(page.scroll)
        setContentView(page.root)
    }

    override fun onResume() {
        super.onResume()
        val collectors = MainScope()
        collectors.launch { app.updates.states.collect(RenderBinding(this@UpdateActivity, 1)) }
        scope = collectors
    }

    override fun onPause() {
        scope?.cancel()
        scope = null
        super.onPause()
    }

    fun render(state: UpdateState) {
        val updates = app.updates
        body.removeAllViews()
        body.addView(screenBuilder.createListItem("Installed", "robotOS ${updates.version()}", R.drawable.ic_updates) {})
        val url = screenBuilder.createTextField(android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_URI, "Update host", updates.updateUrl)
        body.addView(screenBuilder.createLabel("Update host"))
        body.addView(url)
        message = screenBuilder.createCaption(state.message.ifEmpty { "Check for a newer version." })
        body.addView(message)
        if (state.active) {
            body.addView(screenBuilder.createButton("Cancel", destructive = true) { updates.cancel("Update cancelled.") })
            return
        }
        body.addView(screenBuilder.createButton("Check for updates", primary = state.available == null) {
            updates.updateUrl = url.text.toString()
            updates.check()
        })
        state.available?.let { release ->
            body.addView(screenBuilder.createButton("Download and install ${release.versionName}", primary = true) { updates.download() })
        }
    }

    companion object {
        const val DEFAULT_CODE = 0
    }
}
