/*
 * Drives PickerMediaActivity under Robolectric against FakeMediaStore, whose rows come from the
 * shared rows map. Before each test that map is filled with three real photo files, one image path
 * with no file behind it, and one audio file. Each test opens the picker, either through
 * PickerMediaContract's intent or through the request MainActivity starts, and waits until the
 * list or the empty view has settled. It then taps rows and the top bar's right text and reads the
 * outcome back through PickerMediaContract.parseResult. The tests cover the scan hand-off to
 * ScanCardActivity, minimum and maximum rules, preselection, single choice, audio duration text
 * and the storage-permission retry path.
 */
package com.pelbetec.business.card

import android.app.AppOpsManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.net.Uri
import android.os.Process
import android.provider.MediaStore
import android.view.View
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.pelbetec.business.card.activity.MainActivity
import com.pelbetec.business.card.activity.PickerMediaActivity
import com.pelbetec.business.card.activity.ScanCardActivity
import com.pelbetec.business.card.entity.MediaModel
import com.pelbetec.business.card.entity.PickerMediaParameter
import com.pelbetec.business.card.view.PickerMediaContract
import com.qmuiteam.qmui.widget.QMUIEmptyView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MediaPickerTest {

    /** MediaStore as this test fills it: rows of (path, duration) per collection. */
    class FakeMediaStore : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            MatrixCursor(projection).apply { rows[uri.pathSegments[1]].orEmpty().forEach { addRow(arrayOf(it, 65_000L).copyOf(projection!!.size)) } }
        /**
         * The tests fill this provider only through rows, so the type and write methods just
         * return null or 0.
         */
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    private val context: Context get() = App.getContext()
    /**
     * Absolute paths of the three files written in fillMediaStore, in row order, so photos[i] is
     * expected at adapter position i.
     */
    private lateinit var photos: List<String>

    @Before
    fun fillMediaStore() {
        // Registers FakeMediaStore under the MediaStore authority, so the picker's media queries
        // are answered from rows.
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        // Each photo gets one byte of content so that the file exists on disk.
        photos = (1..3).map { File(context.cacheDir, "p$it.jpg").apply { writeText("x") }.absolutePath }
        val song = File(context.cacheDir, "s.mp3").apply { writeText("x") }.absolutePath
        // rows lives in the companion object and outlives each test instance, so it is emptied
        // before refilling.
        rows.clear()
        // /gone.jpg has no file, so the images collection holds four rows while the tests expect
        // three items: the row whose file is missing is left out.
        rows["images"] = photos + "/gone.jpg"
        rows["audio"] = listOf(song)
    }

    /**
     * Starts the picker from the intent PickerMediaContract builds for these options. It returns
     * only once loading has ended in either outcome: the list has at least one item, or the empty
     * view is both visible and showing. Reading the list before that could find it still empty.
     */
    private fun open(parameter: PickerMediaParameter): PickerMediaActivity {
        val intent = PickerMediaContract().createIntent(context, parameter)
        val picker = Robolectric.buildActivity(PickerMediaActivity::class.java, intent).setup().get()
        TestSupport.waitUntil { list(picker).adapter!!.itemCount > 0 || emptyView(picker).visibility == View.VISIBLE && emptyView(picker).isShowing }
        return picker
    }

    private fun list(picker: PickerMediaActivity) = picker.findViewById<RecyclerView>(ViewIds.recycler_picker_media)
    private fun emptyView(picker: PickerMediaActivity) = picker.findViewById<QMUIEmptyView>(ViewIds.empty_view)
    /**
     * The view holder must already be laid out at that position, otherwise the !! throws.
     */
    private fun tap(picker: PickerMediaActivity, position: Int) = list(picker).findViewHolderForAdapterPosition(position)!!.itemView.performClick()

    @Test
    fun scanPicksAPhotoAndOpensScanCard() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Calls btnClick directly with the scan button; MainActivity starts the picker for a
        // result, and that recorded request is replayed below to build the picker.
        main.btnClick(main.findViewById(ViewIds.ib_scan_card))
        val request = shadowOf(main).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(PickerMediaActivity::class.java, request.intent).setup().get()
        // Three, not four: the row for /gone.jpg is not listed.
        TestSupport.waitUntil { list(picker).adapter!!.itemCount == 3 }
        // Position 1 holds photos[1], which the ScanCardActivity intent must carry as cardPath.
        tap(picker, 1)
        picker.findViewById<View>(R.id.top_bar_right_text).performClick()
        assertTrue(picker.isFinishing)
        // Hands the picker's result code and intent back to MainActivity as the answer to its own
        // request; only after this does MainActivity start ScanCardActivity.
        shadowOf(main).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        val scan = shadowOf(main).nextStartedActivity
        assertEquals(ScanCardActivity::class.java.name, scan.component!!.className)
        assertEquals(photos[1], scan.getStringExtra("cardPath"))
    }

    @Test
    fun selectionRulesAndTheResult() {
        // Minimum and maximum are both 2 and photos[2] is preselected, so the test can walk
        // through an empty selection, too few, enough and too many.
        val picker = open(PickerMediaParameter().picture().min(2).max(2).pickerData(listOf(MediaModel(photos[2], 0, ""))))
        assertEquals("选择图片", picker.findViewById<com.qmuiteam.qmui.widget.QMUITopBarLayout>(ViewIds.top_bar).titleView!!.text.toString())
        assertTrue(list(picker).findViewHolderForAdapterPosition(2)!!.itemView.findViewById<CheckBox>(R.id.cb_item).isChecked)
        // Untapping the preselected row leaves nothing selected, so confirming shows the
        // no-selection message instead of finishing.
        tap(picker, 2)
        picker.findViewById<View>(R.id.top_bar_right_text).performClick()
        assertTrue(TestSupport.latestDialogTexts().contains("请选择图片"))
        // With one row selected, confirming fails the minimum of 2.
        tap(picker, 0)
        picker.findViewById<View>(R.id.top_bar_right_text).performClick()
        assertTrue(TestSupport.latestDialogTexts().contains("最少2张图片"))
        tap(picker, 1)
        // Rows 0 and 1 already fill the maximum, so this tap is refused with the maximum message
        // and the selection stays photos[0] and photos[1].
        tap(picker, 2)
        assertTrue(TestSupport.latestDialogTexts().contains("最多2张图片"))
        picker.findViewById<View>(R.id.top_bar_right_text).performClick()
        val result = PickerMediaContract().parseResult(shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals(listOf(photos[0], photos[1]), result.resultData.map { it.path })
        // A cancelled picker is no pick.
        assertFalse(PickerMediaContract().parseResult(0, null).isPicker)
        // The options keep their request code and preselection through a parcel.
        val parcel = android.os.Parcel.obtain()
        // Request code 7 and one preselected media model are written out so the round trip can be
        // checked field by field.
        PickerMediaParameter().requestCode(7).pickerData(listOf(MediaModel(photos[2], 0, ""))).writeToParcel(parcel, 0)
        // Rewinds the parcel; reading without this would start after the written data.
        parcel.setDataPosition(0)
        val copy = PickerMediaParameter.CREATOR.createFromParcel(parcel)
        assertEquals(7 to listOf(photos[2]), copy.requestCode to copy.pickerData.map { it.path })
    }

    @Test
    fun singleChoiceSwapsAndAudioShowsDuration() {
        // The audio collection has one row; its duration of 65000 ms is 65 seconds, shown as 1:05.
        val picker = open(PickerMediaParameter().audio())
        assertEquals(1, list(picker).adapter!!.itemCount)
        val row = list(picker).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("1:05", row.findViewById<android.widget.TextView>(R.id.tv_item).text.toString())
        // With neither minimum nor maximum set, tapping row 1 after row 0 moves the choice instead
        // of adding to it, so only photos[1] comes back.
        val images = open(PickerMediaParameter().picture())
        tap(images, 0)
        tap(images, 1)
        images.findViewById<View>(R.id.top_bar_right_text).performClick()
        val result = PickerMediaContract().parseResult(shadowOf(images).resultCode, shadowOf(images).resultIntent)
        assertEquals(listOf(photos[1]), result.resultData.map { it.path })
    }

    @Test
    fun withoutPermissionShowsRetryAndReloadsAfterSettings() {
        val appOps = context.getSystemService(AppOpsManager::class.java)
        // Setting the MANAGE_EXTERNAL_STORAGE app op to ignored makes the picker see storage
        // access as denied, so it loads nothing and shows the retry empty view.
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), context.packageName, AppOpsManager.MODE_IGNORED)
        val picker = open(PickerMediaParameter().picture())
        assertEquals(0, list(picker).adapter!!.itemCount)
        assertTrue(TestSupport.texts(emptyView(picker)).contains("未授予访问存储权限，无法访问本地图片！"))
        // The empty view's button opens a settings screen for a result, requested with code 1025.
        emptyView(picker).findViewById<View>(com.qmuiteam.qmui.R.id.empty_view_button).performClick()
        val settings = shadowOf(picker).nextStartedActivityForResult
        assertEquals(1025, settings.requestCode)
        // Back from the settings page without the permission: still the retry view.
        shadowOf(picker).receiveResult(settings.intent, 0, null)
        assertEquals(0, list(picker).adapter!!.itemCount)
        // Both returns pass result code 0, so whether the list reloads depends on the permission
        // as found after return, not on the result code.
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), context.packageName, AppOpsManager.MODE_ALLOWED)
        shadowOf(picker).receiveResult(settings.intent, 0, null)
        // After the second return the list reloads to the three existing photos.
        TestSupport.waitUntil { list(picker).adapter!!.itemCount == 3 }
    }

    companion object {
        /**
         * Shared between the test and FakeMediaStore, which Robolectric constructs itself and so
         * cannot be handed test state; keys are collection names taken from the query URI.
         */
        val rows = mutableMapOf<String, List<String>>()
    }
}
