/*
 * Shows the first-launch agreement dialog and records the answer. The only way to create it is
 * showPrivacy, which reads the "privacy" preferences flag first and shows nothing once it is set.
 * Agree writes the flag, dismisses, then calls the listener. Decline dismisses without writing, so
 * the dialog comes back on the next call. The link text is built piece by piece, and appendLink
 * attaches a span that opens PrivacyActivity with the given type.
 */
package com.pelbetec.business.card.view

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.pelbetec.business.card.R
import com.pelbetec.business.card.ViewIds
import com.pelbetec.business.card.activity.PrivacyActivity

/**
 * The first-launch agreement dialog. Agreeing is stored, so it is asked only once; its links open
 * the privacy policy (PrivacyActivity 0) and the user agreement (1).
 */
class PrivacyDialog private constructor(
    private val activity: Activity,
    private val listener: OnClickBottomListener?
) : Dialog(activity) {

    /**
     * Callbacks run after the dialog has already been dismissed. onPositiveClick runs only after
     * the agreed flag has been written.
     */
    interface OnClickBottomListener {
        fun onPositiveClick()
        fun onNegativeClick()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_privacy)
        // Back and outside taps cannot close it, so the two buttons are the only way out, and both
        // of them dismiss.
        setCancelable(false)
        val content = findViewById<TextView>(ViewIds.tv_privacy_content)
        // The order of appends sets the spans. Each appendLink takes its start from the current
        // length, so a link covers exactly its own label.
        val text = SpannableStringBuilder("欢迎使用${context.getString(R.string.app_name)}！请阅读")
        appendLink(text, "《用户协议》", 1)
        text.append("和")
        appendLink(text, "《隐私政策》", 0)
        text.append("，同意后开始使用。")
        content.text = text
        // ClickableSpan gets taps only through LinkMovementMethod; without it the two labels are
        // inert text.
        content.movementMethod = LinkMovementMethod.getInstance()
        findViewById<View>(ViewIds.btn_privacy_agree).setOnClickListener {
            // The flag is written before the callback, and apply() updates the in-memory
            // preferences at once, so a showPrivacy call made from the listener already returns
            // false.
            prefs(activity).edit().putBoolean(KEY_AGREED, true).apply()
            dismiss()
            listener?.onPositiveClick()
        }
        // Nothing is stored here, so showPrivacy will show the dialog again next time.
        findViewById<View>(ViewIds.btn_privacy_disagree).setOnClickListener {
            dismiss()
            // Without a listener, declining closes the screen that asked.
            listener?.onNegativeClick() ?: activity.finish()
        }
    }

    /**
     * The span runs from the old length to the new one; for example, a 10-character text plus the
     * 6-character "《用户协议》" gives 10..16. EXCLUSIVE_EXCLUSIVE keeps later appends such as "和" out
     * of the link.
     */
    private fun appendLink(text: SpannableStringBuilder, label: String, type: Int) {
        val start = text.length
        text.append(label)
        text.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                // Uses the owning activity rather than the dialog's context to start the screen.
                PrivacyActivity.start(activity, type)
            }
        }, start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    companion object {
        private const val KEY_AGREED = "privacy_agreed"

        /**
         * The file name and KEY_AGREED together locate the one stored flag.
         */
        private fun prefs(context: Context) = context.getSharedPreferences("privacy", Context.MODE_PRIVATE)

        /**
         * Shows the dialog unless it was agreed to before; returns whether it is shown.
         */
        @JvmStatic
        @JvmOverloads
        fun showPrivacy(activity: Activity, listener: OnClickBottomListener? = null): Boolean {
            // A stored true means no dialog is built at all.
            if (prefs(activity).getBoolean(KEY_AGREED, false)) return false
            PrivacyDialog(activity, listener).show()
            return true
        }
    }
}
