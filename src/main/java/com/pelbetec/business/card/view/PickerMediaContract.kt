/*
 * createIntent stores the launch's request code in the contract instance, and parseResult stamps
 * that code on the result, so each answer is paired with the last launch made through this
 * instance. A result code other than RESULT_OK, or a missing or wrongly typed list, gives a result
 * with no data.
 */
package com.pelbetec.business.card.view

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.pelbetec.business.card.activity.PickerMediaActivity
import com.pelbetec.business.card.entity.MediaModel
import com.pelbetec.business.card.entity.PickerMediaParameter
import com.pelbetec.business.card.entity.PickerMediaResult

/**
 * Opens PickerMediaActivity with the options and the preselected items, and turns its answer
 * (result code 1000 with the selected list) into a PickerMediaResult.
 */
class PickerMediaContract : ActivityResultContract<PickerMediaParameter, PickerMediaResult>() {
    private var requestCode = PickerMediaParameter.DEFAULT_REQUEST_CODE

    override fun createIntent(context: Context, input: PickerMediaParameter): Intent {
        // Set at launch so that parseResult can copy it. Until then, the default code is used.
        requestCode = input.requestCode
        return Intent(context, PickerMediaActivity::class.java)
            .putExtra(PickerMediaParameter.PICKER_MEDIA, input)
            .putParcelableArrayListExtra(PickerMediaParameter.PICKER_MEDIA_DATA, input.pickerData)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): PickerMediaResult {
        val result = PickerMediaResult(requestCode)
        if (resultCode == PickerMediaParameter.RESULT_OK) {
            // The list comes back under the same key that carried the options in, read as a
            // Serializable, and as? drops anything that isn't an ArrayList.
            @Suppress("UNCHECKED_CAST")
            (intent?.getSerializableExtra(PickerMediaParameter.PICKER_MEDIA) as? ArrayList<MediaModel>)
                ?.let { result.addData(it) }
        }
        return result
    }
}
