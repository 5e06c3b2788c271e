/*
 * Starts both servers on free ports, points the app's HTTP client and OCR host at them, and
 * launches StartActivity through a launcher intent. If the privacy dialog is showing, it records
 * and accepts it. It then follows each screen that finishes itself to the one it started. The
 * final screen's visible views are printed and drawn to a PNG, and the finally block stops both
 * servers even when a step throws.
 */
package com.pelbetec.business.card

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelbetec.business.card.activity.StartActivity
import com.pelbetec.business.card.config.AppConfig
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import rxhttp.wrapper.param.RxHttp
import server.ApiServer
import server.OcrServer
import java.io.File

/**
 * The README's start command: runs the app in its host, Robolectric, as a new user would start it
 * from the launcher, with the stand-in servers of stubs/server running on localhost; prints what
 * each screen shows and saves screenshots into target/screenshots.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        // Port 0 lets the system pick a free port, and baseUrl reports the one chosen.
        val api = ApiServer.start(0, File("stubs/server/seed.json").readText())
        val ocr = OcrServer.start(0, AppConfig.ocrApiKey, AppConfig.ocrSecretKey)
        RxHttp.setDomain(api.baseUrl())
        AppConfig.ocrHost = ocr.baseUrl().trimEnd('/')
        println("API stand-in at ${api.baseUrl()}, OCR stand-in at ${ocr.baseUrl()}")
        try {
            val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(App.getContext(), StartActivity::class.java.name)
            var activity: android.app.Activity = Robolectric.buildActivity(StartActivity::class.java, launch).setup().get()
            val dialog = ShadowDialog.getLatestDialog()
            // The dialog appears only when agreement has not been stored yet, so both cases are
            // handled.
            if (dialog != null && dialog.isShowing) {
                show("StartActivity, privacy dialog", dialog.window!!.decorView)
                dialog.findViewById<View>(ViewIds.btn_privacy_agree).performClick()
                println("-> tapped 同意")
            }
            // Follow the screens the app opens until one stays open.
            while (activity.isFinishing) {
                // Stops at a screen that finished without starting another.
                val next = shadowOf(activity).nextStartedActivity ?: break
                activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<android.app.Activity>, next).setup().get()
            }
            show(activity.javaClass.simpleName, activity.window.decorView)
        } finally {
            api.stop()
            ocr.stop()
        }
    }

    private fun show(name: String, root: View) {
        println("== $name shows:")
        print(root, "  ")
        // createBitmap rejects a zero size, so a view that has not been laid out still gets a 1x1
        // image.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // "StartActivity, privacy dialog" is saved as StartActivity.png, since only the part
        // before the comma names the file.
        val file = File("target/screenshots/${name.substringBefore(',')}.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   screenshot: $file")
    }

    private fun print(view: View, indent: String) {
        // Hidden and gone views are skipped together with all their children.
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else null
        // TextViews with text print their text. Other leaf views print only if they have an id.
        // Groups print nothing themselves, and their children keep the same indent.
        when {
            view is TextView && view.text.isNotEmpty() -> println("$indent${view.javaClass.simpleName} ${id ?: ""}: ${view.text}")
            id != null && view !is ViewGroup -> println("$indent${view.javaClass.simpleName} $id")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), indent)
    }
}
