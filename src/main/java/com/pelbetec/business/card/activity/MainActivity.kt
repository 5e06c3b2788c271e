/*
 * Home screen that routes four image buttons to settings, card making, the card list or an image
 * picker, and sets up banner ads. The picker launcher uses PickerMediaContract, and a picked
 * result opens ScanCardActivity with the first item's path under "cardPath". setupAds stops when
 * AdConfig.adDisabled is set. Otherwise it attaches the AdManager singleton, hides the banner,
 * shows it into banner_container, and calls loadAds.
 */
package com.pelbetec.business.card.activity

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import androidx.activity.result.ActivityResultLauncher
import com.pelbetec.business.card.R
import com.pelbetec.business.card.ViewIds
import com.pelbetec.business.card.ad.AdActivity
import com.pelbetec.business.card.ad.AdConfig
import com.pelbetec.business.card.ad.AdManager
import com.pelbetec.business.card.entity.PickerMediaParameter
import com.pelbetec.business.card.view.PickerMediaContract
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton

class MainActivity : AdActivity() {
    
    private lateinit var pickerMedia: ActivityResultLauncher<PickerMediaParameter>
    
    override fun initViews() {
        // registerForActivityResult must be called before the activity reaches STARTED, so
        // initViews has to run before that for this registration to work.
        pickerMedia = registerForActivityResult(PickerMediaContract()) { result ->
            if (result.isPicker) {
                startActivity(
                    Intent(this, ScanCardActivity::class.java)
                        .putExtra("cardPath", result.resultData[0].path)
                )
            }
        }
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        setupAds()
    }
    
    override fun loadData() {
        super.loadData()
    }
    
    private fun setupAds() {
        if (AdConfig.adDisabled) return
        
        AdManager.getInstance().let { adManager ->
            adManager.attach(this)
            adManager.setBannerVisible(false)
        }
        
        AdManager.getInstance().let { adManager ->
            adManager.attach(this)
            adManager.showBanner(findViewById<FrameLayout>(ViewIds.banner_container))
        }
        
        loadAds()
    }
    
    /**
     * Matches the clicked view against each button in turn. A view that is none of the four
     * buttons does nothing.
     */
    fun btnClick(v: View) {
        when {
            v == findViewById<QMUIAlphaImageButton>(ViewIds.ib_setting) -> startActivity(Intent(this, SettingActivity::class.java))
            v == findViewById<QMUIAlphaImageButton>(ViewIds.ib_make_card) -> startActivity(Intent(this, MakeCardActivity::class.java))
            v == findViewById<QMUIAlphaImageButton>(ViewIds.ib_my_card) -> startActivity(Intent(this, MyCardActivity::class.java))
            // The picker is launched with a parameter built by picture(), and its result arrives
            // in the callback registered in initViews.
            v == findViewById<QMUIAlphaImageButton>(ViewIds.ib_scan_card) -> pickerMedia.launch(PickerMediaParameter().picture())
        }
    }
    
    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }
}
