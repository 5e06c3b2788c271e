package com.pelbetec.business.card

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import rxhttp.wrapper.param.RxHttp
import server.ApiServer
import java.io.File

/** Shared test helpers: waiting for background work, the API stand-in, dialog texts. */
object TestSupport {

    /** Runs the main looper until the condition holds (background threads deliver there). */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
            Thread.sleep(20)
        }
    }

    /** Starts the account/VIP API stand-in with the shipped seed and points the app at it. */
    fun startApi(): ApiServer {
        val server = ApiServer.start(0, File("stubs/server/seed.json").readText())
        RxHttp.setDomain(server.baseUrl())
        return server
    }

    /** Every text shown in a view tree. */
    fun texts(root: View): List<String> = when (root) {
        is TextView -> listOf(root.text.toString())
        is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }

    /** Texts of the newest dialog, empty when none is showing. */
    fun latestDialogTexts(): List<String> {
        val dialog: Dialog = ShadowDialog.getLatestDialog() ?: return emptyList()
        return if (dialog.isShowing) texts(dialog.window!!.decorView) else emptyList()
    }
}
