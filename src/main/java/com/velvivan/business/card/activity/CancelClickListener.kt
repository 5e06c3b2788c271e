/*
 * A shared dialog action that only dismisses the dialog it belongs to, used for cancel buttons.
 */
package com.velvivan.business.card.activity

import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction

internal object CancelClickListener : QMUIDialogAction.ActionListener {
    override fun onClick(dialog: QMUIDialog?, index: Int) {
        // A null dialog throws here because of the non-null assertion.
        dialog!!.dismiss()
    }
}
