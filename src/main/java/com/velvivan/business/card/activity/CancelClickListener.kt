package com.velvivan.business.card.activity

import com.qmuiteam.qmui.widget.dialog.b
import com.qmuiteam.qmui.widget.dialog.c

internal object CancelClickListener : c.b {
    /**
     * One shared, stateless listener. The !! throws if a null dialog is passed.
     */
    override fun a(dialog: b?, index: Int) {
        dialog!!.dismiss()
    }
}
