/*
 * Home screen that, during setup, requests permissions, shows the privacy dialog, and loads and
 * shows a banner ad through CardAdManager. btnClick sends taps on four menu buttons to the
 * setting, make-card and my-card screens, or to the scan flow. Scanning asks for storage and
 * camera permissions, opens a single-image gallery picker with a camera option, and passes the
 * chosen image path to ScanCardActivity as "cardPath". The ad manager is bound to this activity
 * and destroyed in onDestroy.
 */
package com.velvivan.business.card.activity

import android.Manifest
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import com.pelbetec.business.card.R
import com.pelbetec.business.card.ViewIds
import com.velvivan.business.card.ad.CardAdManager
import com.velvivan.business.card.ad.PermissionManager
import com.pelbetec.business.card.base.BaseActivity
import com.velvivan.business.card.util.PictureSelectorConfig
import com.pelbetec.business.card.view.PrivacyDialog
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.luck.picture.lib.PictureSelector
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import org.jetbrains.anko.startActivity

class MainActivity : BaseActivity() {

    override fun initViews() {
        PermissionManager.get().requestPermissionIfNecessary(context)

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)

        PrivacyDialog.showPrivacy(this)

        // Both calls bind this activity before use; loadAd runs before showBanner puts the banner
        // into adContainer.
        CardAdManager.getInstance().bindActivity(this).loadAd()
        CardAdManager.getInstance().bindActivity(this).showBanner(findViewById<FrameLayout>(ViewIds.adContainer))
    }

    /**
     * Matches the clicked view by identity against each button, so one handler serves all four;
     * any other view is ignored.
     */
    fun btnClick(v: View) {
        if (v === findViewById<QMUIAlphaImageButton>(ViewIds.btnSetting)) {
            startActivity<SettingActivity>()
        } else if (v === findViewById<QMUIAlphaImageButton>(ViewIds.btnMakeCard)) {
            startActivity<MakeCardActivity>()
        } else if (v === findViewById<QMUIAlphaImageButton>(ViewIds.btnMyCard)) {
            startActivity<MyCardActivity>()
        } else if (v === findViewById<QMUIAlphaImageButton>(ViewIds.btnScan)) {
            requestCameraPermissions()
        }
    }

    /**
     * The picker opens only when all three permissions are granted; a partial grant and a denial
     * show the same toast.
     */
    private fun requestCameraPermissions() {
        XXPermissions.with(this)
                .permission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                .request(object : OnPermissionCallback {
                    override fun onDenied(permissions: List<String>?, doNotAskAgain: Boolean) {
                        Toast.makeText(context, "无法访问相机或本地存储！", Toast.LENGTH_SHORT).show()
                    }

                    override fun onGranted(permissions: List<String>?, all: Boolean) {
                        if (all) {
                            openPicturePicker()
                        } else {
                            Toast.makeText(context, "无法访问相机或本地存储！", Toast.LENGTH_SHORT).show()
                        }
                    }
                })
    }

    private fun openPicturePicker() {
        val selectionModel = PictureSelector.create(this).openGallery(com.luck.picture.lib.config.PictureMimeType.ofImage())
        selectionModel.maxSelectNum(1)
                .isCamera(true)
                .imageEngine(PictureSelectorConfig.imageEngine())
                .forResult(object : OnResultCallbackListener<com.luck.picture.lib.entity.LocalMedia> {
                    override fun onResult(result: List<com.luck.picture.lib.entity.LocalMedia>) {
                        // maxSelectNum(1) caps the result at one item, read at index 0. realPath
                        // is preferred, and path is used when realPath is null or empty.
                        val cardPath = result[0].let { if (it.realPath.isNullOrEmpty()) it.path else it.realPath }
                        startActivity<ScanCardActivity>("cardPath" to cardPath)
                    }

                    override fun onCancel() {
                    }
                })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the shared CardAdManager instance after the base class teardown.
        CardAdManager.getInstance().destroy()
    }

    override fun getLayoutId(): Int = R.layout.activity_main
}
