package com.pelbetec.business.card.activity

import com.qmuiteam.qmui.widget.dialog.b
import com.qmuiteam.qmui.widget.dialog.c

/**
 * Shared cancel action that only closes the dialog.
 */
internal object CancelDialogListener : c.b {
    override fun a(dialog: b, index: Int) {
        dialog.dismiss()
    }
}
