/*
 * Lets the user pick pictures, videos or audio from local storage in a four-column grid and
 * returns the chosen MediaModel list. initViews reads a PickerMediaParameter from the intent, or
 * uses a default one, and derives from its type the title word used in every message. It then
 * builds the adapter with the max count and any preselected items and requests storage permission.
 * Once permission is granted, loadByType fills the adapter through a MediaPicker callback and
 * updateEmptyState switches the empty view off. If permission is denied, the empty view offers a
 * settings button, and onPermissionBack reloads once permission is present. submitSelection checks
 * the minimum count before returning the selection.
 */
package com.pelbetec.business.card.activity

import android.content.Intent
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.pelbetec.business.card.R
import com.pelbetec.business.card.ViewIds
import com.pelbetec.business.card.adapter.MediaPickerAdapter
import com.pelbetec.business.card.base.BaseActivity
import com.pelbetec.business.card.entity.MediaModel
import com.pelbetec.business.card.entity.PickerMediaParameter
import com.pelbetec.business.card.util.MediaPicker
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.qmuiteam.qmui.widget.QMUIEmptyView
import com.qmuiteam.qmui.widget.QMUITopBarLayout

class PickerMediaActivity : BaseActivity() {

    /**
     * 选项
     */
    private lateinit var pickerMediaParameter: PickerMediaParameter

    /**
     * 标题
     */
    private lateinit var title: String

    /**
     * Built in initViews; selectedList, max handling and the limit listener all come from it.
     */
    private lateinit var adapter: MediaPickerAdapter

    /**
     * 更新 空布局
     */
    private fun updateEmptyState() {
        // The empty view is hidden and the grid shown only when at least one item loaded.
        // Otherwise the title is shown in the message, for example "暂无视频" for videos.
        if (adapter.itemCount > 0) {
            findViewById<QMUIEmptyView>(ViewIds.empty_view).hide()
            findViewById<RecyclerView>(ViewIds.recycler_picker_media).visibility = View.VISIBLE
        } else {
            findViewById<QMUIEmptyView>(ViewIds.empty_view).show(false, "暂无$title", null, null, null)
        }
    }
    /**
     * 提交 选择项
     */
    private fun submitSelection() {
        // This check runs before the minimum check, so even when min is 0, an empty selection is
        // refused.
        if (adapter.selectedList.isEmpty()) {
            showErrorToast(findViewById(ViewIds.top_bar), "请选择$title")
            return
        }
        val selectedSize = adapter.selectedList.size
        // For example, with min 3 and 2 pictures chosen, the toast reads "最少3张图片" and nothing is
        // returned.
        if (selectedSize < pickerMediaParameter.min) {
            // Images are counted with "张", videos and audio with "个".
            val unit = if (pickerMediaParameter.type == PickerMediaParameter.TYPE_PICTURE) "张" else "个"
            showErrorToast(findViewById(ViewIds.top_bar), "最少${pickerMediaParameter.min}$unit$title")
            return
        }
        val intent = Intent().apply {
            // The result uses the same PICKER_MEDIA key that carried the input parameter, but here
            // it holds the selected list.
            putExtra(PickerMediaParameter.PICKER_MEDIA, adapter.selectedList)
        }
        // Returns the picker's own result code rather than Activity.RESULT_OK; the caller has to
        // match that value.
        setResult(PickerMediaParameter.RESULT_OK, intent)
        finish()

    }
    /**
     * 加载音频
     */
    private  fun loadAudio() {
        // Each loader replaces the whole adapter list, so repeated loads do not add duplicates on
        // top of earlier items.
        MediaPicker.loadAudio(this,object : MediaPicker.Callback {
            override fun onLoaded(mediaModels: ArrayList<MediaModel>) {
                adapter.setList(mediaModels)
                updateEmptyState()
            }
        })
    }
    /**
     * 按照 类型 加载媒体
     */
    private  fun   loadByType() {
        // Pictures and videos load as such, and any other type falls through to audio.
        when (pickerMediaParameter.type) {
            // Pictures and videos use their own loaders, which share the same callback body as
            // loadAudio.
            PickerMediaParameter.TYPE_PICTURE -> loadImages()
            PickerMediaParameter.TYPE_VIDEO -> loadVideos()
            else -> loadAudio()
        }
    }
    /**
     * 加载视频
     */
    private fun loadVideos() {
        MediaPicker.loadVideo(this,object : MediaPicker.Callback {
            override fun onLoaded(mediaModels: ArrayList<MediaModel>) {
                adapter.setList(mediaModels)
                updateEmptyState()
            }
        })
    }

    /**
     * 加载图片
     */
    private fun loadImages() {


        MediaPicker.loadImage(this,object : MediaPicker.Callback {
            override fun onLoaded(mediaModels: ArrayList<MediaModel>) {
                adapter.setList(mediaModels)
                updateEmptyState()
            }
        })
    }

    /**
     * 授权失败 提示
     */
    private fun showPermissionDenied() {
        // This replaces the grid state with a message that names the media type and shows a single
        // "去授权" button.
        findViewById<QMUIEmptyView>(ViewIds.empty_view).show(false, "未授予访问存储权限，无法访问本地$title！",
                "", "去授权", object : View.OnClickListener {
            override fun onClick(v: View) {
                // Opens the permission settings page; nothing reloads until onPermissionBack sees the
                // permission granted.
                XXPermissions.startPermissionActivity(this@PickerMediaActivity, Permission.MANAGE_EXTERNAL_STORAGE)
            }

        })
    }

    override fun initViews() {
        //顶部导航
        findViewById<QMUITopBarLayout>(ViewIds.top_bar).apply {
            addLeftBackImageButton().setOnClickListener {
                finish()
            }
            addRightTextButton("确定", R.id.top_bar_right_text)
                    .setOnClickListener {
                        submitSelection()
                    }
        }
        // A missing extra falls back to a default PickerMediaParameter, so type, min and max then
        // take that default's values.
        pickerMediaParameter = intent.getParcelableExtra(PickerMediaParameter.PICKER_MEDIA) ?: PickerMediaParameter()
        // The title word is reused in the top bar, the empty messages and both count toasts.
        title = when (pickerMediaParameter.type) {
            PickerMediaParameter.TYPE_PICTURE -> "图片"
            PickerMediaParameter.TYPE_VIDEO -> "视频"
            else -> "音频"
        }
        findViewById<QMUITopBarLayout>(ViewIds.top_bar).setTitle("选择$title")
        // The preselected list is passed only when it is non-empty; otherwise the two-argument
        // constructor is used. Both start with no data until a loader fills them.
        this.adapter = intent.getParcelableArrayListExtra<MediaModel>(PickerMediaParameter.PICKER_MEDIA_DATA)?.takeIf { it.isNotEmpty() }
                ?.let { MediaPickerAdapter(arrayListOf<MediaModel>(), pickerMediaParameter.max, it) }
                ?: MediaPickerAdapter(arrayListOf<MediaModel>(), pickerMediaParameter.max)
        adapter.listener = object : MediaPickerAdapter.OnMaxReachedListener {
            override fun onMaxReached() {
                // When the adapter signals the limit, for example with max 9 pictures, the toast
                // reads "最多9张图片".
                val unit = if (pickerMediaParameter.type == PickerMediaParameter.TYPE_PICTURE) "张" else "个"
                showErrorToast(findViewById(ViewIds.top_bar), "最多${pickerMediaParameter.max}$unit${title}")
            }
        }

        findViewById<RecyclerView>(ViewIds.recycler_picker_media).apply {
            layoutManager = GridLayoutManager(this@PickerMediaActivity, 4)
            adapter = this@PickerMediaActivity.adapter
        }
        (findViewById<RecyclerView>(ViewIds.recycler_picker_media).itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        // As in initial loading, media loads only when every permission is granted; any other
        // outcome shows the denied message.
        XXPermissions.with(this).apply {
            permission(Permission.MANAGE_EXTERNAL_STORAGE)
        }.request(object : OnPermissionCallback {
            override fun onGranted(permissions: MutableList<String>?, all: Boolean) {
                if (all) {
                    loadByType()
                } else {
                    showPermissionDenied()
                }
            }

            override fun onDenied(permissions: MutableList<String>?, never: Boolean) {
                showPermissionDenied()
            }
        })
        showBanner(findViewById(ViewIds.frame_container))
    }

    /**
     * This re-checks the permission instead of trusting the earlier result. If it is still
     * missing, the denied message stays in place.
     */
    override fun onPermissionBack() {
        super.onPermissionBack()
        if (XXPermissions.isGranted(this, Permission.MANAGE_EXTERNAL_STORAGE)) {
            // A loading state is shown until updateEmptyState hides the empty view after the
            // loader's callback.
            findViewById<QMUIEmptyView>(ViewIds.empty_view).show(true, "正在加载...", null, null, null)
            loadByType()
        }

    }

    override fun getLayoutId() = R.layout.activity_picker_media
}
