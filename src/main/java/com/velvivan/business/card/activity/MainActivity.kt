package com.velvivan.business.card.activity

import android.Manifest
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import com.pelbetec.business.card.R
import com.velvivan.business.card.ViewIds
import com.velvivan.business.card.ad.CardAdManager
import com.velvivan.business.card.ad.PermissionManager
import com.velvivan.business.card.base.BaseActivity
import com.velvivan.business.card.util.CardFileHelper
import com.velvivan.business.card.util.PictureSelectorConfig
import com.velvivan.business.card.view.PrivacyDialog
import com.luck.picture.lib.h1.j_2
import com.luck.picture.lib.l0
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import f.c.a.b
import f.c.a.g_2
import org.jetbrains.anko.startActivity

class MainActivity : BaseActivity() {

    override fun initViews() {
        // Permissions are requested before the privacy dialog and ad setup.
        PermissionManager.get().requestPermissionIfNecessary(mContext)

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)

        PrivacyDialog.showPrivacy(this)

        // Each call binds the shared ad manager to this activity first. It is destroyed in
        // onDestroy.
        CardAdManager.getInstance().bindActivity(this).loadAd()
        CardAdManager.getInstance().bindActivity(this).showBanner(findViewById<FrameLayout>(ViewIds.adContainer))

        onViewsInitialized()
    }

    fun btnClick(v: View) {
        // Views are matched by identity. A view that matches none of these does nothing.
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

    private fun requestCameraPermissions() {
        // Scanning needs storage and camera. The picker opens only when all three are granted. A
        // partial grant or a denial shows the same toast.
        g_2.f(this)
                .c(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                .e(object : b {
                    override fun a(permissions: List<String>?, doNotAskAgain: Boolean) {
                        Toast.makeText(mContext, "无法访问相机或本地存储！", Toast.LENGTH_SHORT).show()
                    }

                    override fun b(permissions: List<String>?, all: Boolean) {
                        if (all) {
                            openPicturePicker()
                        } else {
                            Toast.makeText(mContext, "无法访问相机或本地存储！", Toast.LENGTH_SHORT).show()
                        }
                    }
                })
    }

    private fun openPicturePicker() {
        val selectionModel = l0.a(this).e(com.luck.picture.lib.b1.a.q())
        selectionModel.d(1)
                .c(true)
                .b(PictureSelectorConfig.imageEngine())
                .a(object : j_2<com.luck.picture.lib.e1.a> {
                    override fun a(result: List<com.luck.picture.lib.e1.a>) {
                        // Reads result[0], so an empty result list would throw here.
                        val cardPath = CardFileHelper.getMediaPath(result[0])
                        startActivity<ScanCardActivity>("cardPath" to cardPath)
                    }

                    override fun onCancel() {
                    }
                })
    }

    override fun onDestroy() {
        super.onDestroy()
        // The shared ad manager is released along with this activity.
        CardAdManager.getInstance().destroy()
    }

    override fun getLayoutId(): Int = R.layout.activity_main
}
