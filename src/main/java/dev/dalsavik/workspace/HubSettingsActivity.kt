package dev.dalsavik.workspace

import android.os.Bundle
import android.text.InputType
import android.view.WindowManager
import app.ui.BaseActivity
import dev.dalsavik.App

/**
 * Pairing with the workspace host: its address, this R1's device token and a name. Saving
 * pairs (and syncs at once); "Unpair" forgets the host but keeps the local notes and prompts.
 */
class HubSettingsActivity : BaseActivity() {
    val app: App get() = application as App

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        render()
    }

    fun render() {
        val views = screenBuilder
        val sync = app.workQueue
        val host = sync.pairing.host()
        val page = views.page("Host & devices") { finish() }
        setContentView(page.root)
        setWheelScrollTarget(page.scroll)
        val body = page.content
        body.addView(views.hint(
            if (sync.pairing.isPaired()) "Paired with ${host.optString("name").ifBlank { host.optString("base_url") }}."
            else "Pair this R1 with your host to share notes, prompts and chats."
        ))
        if (sync.isRestricted()) body.addView(views.note("Shared access is paused by the host."))
        body.addView(views.section("Host address"))
        val url = views.input(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI, "https://host:port", host.optString("base_url"))
        body.addView(url)
        body.addView(views.section("Device token"))
        val token = views.input(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, "Token from the host console", "")
        body.addView(token)
        body.addView(views.section("Host name"))
        val name = views.input(InputType.TYPE_CLASS_TEXT, "Name", host.optString("name"))
        body.addView(name)
        body.addView(views.button("Pair with host", primary = true) {
            val address = url.text.toString().trim()
            val secret = token.text.toString().trim().ifBlank { sync.pairing.token() }
            when {
                !address.startsWith("http://") && !address.startsWith("https://") ->
                    toast("Enter the host address, starting with http:// or https://")
                secret.length < 16 -> toast("Enter the device token shown on the host")
                else -> {
                    sync.pairing.pair(address, secret, name.text.toString().trim())
                    toast("Paired")
                    render()
                }
            }
        })
        if (sync.pairing.isPaired()) {
            body.addView(views.button("Sync now") { sync.refresh() })
            body.addView(views.button("Unpair") {
                sync.pairing.unpair()
                render()
            })
        }
    }
}
