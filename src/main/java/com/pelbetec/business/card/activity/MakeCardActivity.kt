/*
 * Runs the first step of making a business card. The user picks a background, either one of five
 * bundled images or a photo from the media picker, and fills in the contact fields. All choices go
 * into the shared cardModel, which holds one background source at a time: tapping a list item
 * clears bgPath, and picking a photo sets bgResources to 0. On next, validateInput copies the
 * fields into cardModel and, if it passes, sends the model to MakeCardNextActivity. A RESULT_OK
 * from that screen is passed on to this activity's caller, and both screens close.
 */
package com.pelbetec.business.card.activity

import android.content.Intent
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.bumptech.glide.Glide
import com.pelbetec.business.card.R
import com.pelbetec.business.card.ViewIds
import com.pelbetec.business.card.adapter.CardBackgroundAdapter
import com.pelbetec.business.card.base.BaseActivity
import com.pelbetec.business.card.entity.CardModel
import com.pelbetec.business.card.entity.PickerMediaParameter
import com.pelbetec.business.card.view.PickerMediaContract
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import java.io.File

/**
 * 制作名片第一步，选择背景图片，填写名片个人信息
 */
class MakeCardActivity : BaseActivity() {

    /**
     * Card state built up by the background choices and validateInput; it is sent to the second
     * step as the "model" extra.
     */
    private val cardModel = CardModel()
    private lateinit var cardBgAdapter: CardBackgroundAdapter

    override fun getLayoutId(): Int {
        return R.layout.activity_make_card
    }

    /**
     * Checks the background, then name, mobile and email, in that order, and returns false with a
     * toast at the first failure. Each text field is written into cardModel before it is checked,
     * so fields read before a failure are already stored. Company, company phone, position and
     * website are optional and are copied without checks.
     */
    private fun validateInput(): Boolean {
        // A bgResources of 0 means no bundled image is chosen, so with an empty path there is no
        // background at all.
        if (cardModel.bgResources == 0 && TextUtils.isEmpty(cardModel.bgPath)) {
            Toast.makeText(this, "请选择背景！", Toast.LENGTH_LONG).show()
            return false
        }
        // A picked photo can be deleted between picking and pressing next, so the file is checked
        // again here.
        if (!TextUtils.isEmpty(cardModel.bgPath) && !File(cardModel.bgPath).exists()) {
            Toast.makeText(this, "背景图片不存在！", Toast.LENGTH_LONG).show()
            return false
        }
        val name = findViewById<EditText>(ViewIds.et_card_name).text.toString()
        cardModel.name = name
        if (TextUtils.isEmpty(cardModel.name)) {
            Toast.makeText(this, "个人姓名不能为空！", Toast.LENGTH_LONG).show()
            return false
        }

        val mobile = findViewById<EditText>(ViewIds.et_card_mobile).text.toString()
        cardModel.mobile = mobile
        if (TextUtils.isEmpty(cardModel.mobile)) {
            Toast.makeText(this, "手机号码不能为空！", Toast.LENGTH_LONG).show()
            return false
        }

        val email = findViewById<EditText>(ViewIds.et_card_email).text.toString()
        cardModel.email = email
        if (TextUtils.isEmpty(cardModel.email)) {
            Toast.makeText(this, "邮箱地址不能为空！", Toast.LENGTH_LONG).show()
            return false
        }

        val company = findViewById<EditText>(ViewIds.et_card_company).text.toString()
        cardModel.company = company

        val companyMobile = findViewById<EditText>(ViewIds.et_card_company_mobile).text.toString()
        cardModel.companyMobile = companyMobile

        val position = findViewById<EditText>(ViewIds.et_card_position).text.toString()
        cardModel.position = position

        val website = findViewById<EditText>(ViewIds.et_card_company_website).text.toString()
        cardModel.companyWebsite = website

        return true
    }

    /**
     * 获取Intent填充的数据
     */
    private fun fillFromIntent() {
        //填充数据
        val intentCardModel = intent.getParcelableExtra<CardModel>("cardModel") ?: return

        // Only the text fields are restored from the "cardModel" extra; its background is not
        // applied, so the default first bundled image stays in cardModel.
        findViewById<EditText>(ViewIds.et_card_name).setText(intentCardModel.name)
        findViewById<EditText>(ViewIds.et_card_mobile).setText(intentCardModel.mobile)
        findViewById<EditText>(ViewIds.et_card_email).setText(intentCardModel.email)

        findViewById<EditText>(ViewIds.et_card_company).setText(intentCardModel.company)
        findViewById<EditText>(ViewIds.et_card_company_mobile).setText(intentCardModel.companyMobile)
        findViewById<EditText>(ViewIds.et_card_position).setText(intentCardModel.position)
        findViewById<EditText>(ViewIds.et_card_company_website).setText(intentCardModel.companyWebsite)
    }

    override fun initViews() {
        findViewById<QMUITopBarLayout>(ViewIds.top_bar).setTitle("名片制作")
        findViewById<QMUITopBarLayout>(ViewIds.top_bar).addLeftBackImageButton().setOnClickListener {
            finish()
        }

        // Bundled backgrounds; the item at index 0 is made the default background further down,
        // before the user picks anything.
        val list = arrayListOf(
            R.mipmap.ic_card_bg1,
            R.mipmap.ic_card_bg2,
            R.mipmap.ic_card_bg3,
            R.mipmap.ic_card_bg4,
            R.mipmap.ic_card_bg5,
        )
        cardBgAdapter = CardBackgroundAdapter(list)
        // Choosing a bundled image makes it the only background source: the photo path is cleared
        // and the photo preview frame is hidden.
        cardBgAdapter.setOnItemClickListener { _, _, position ->
            cardBgAdapter.selectedPosition = position
            cardModel.bgResources = cardBgAdapter.getItem(position)
            cardModel.bgPath = ""
            //隐藏选中图片
            findViewById<FrameLayout>(ViewIds.fl_card_bg).visibility = View.GONE
        }
        // The background list scrolls horizontally, and change animations are turned off on the
        // next line so that changed items are redrawn without the default cross-fade.
        findViewById<RecyclerView>(ViewIds.recycler_card_bg).layoutManager =
            LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        (findViewById<RecyclerView>(ViewIds.recycler_card_bg).itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        findViewById<RecyclerView>(ViewIds.recycler_card_bg).adapter = cardBgAdapter

        //选择图片
        val getContent = registerForActivityResult(PickerMediaContract()) { result ->
            if (result.isPicker) {
                // Only the first returned item is used.
                cardModel.bgPath = result.resultData[0].path
                //选择了照片,必须初始化资源
                if (!TextUtils.isEmpty(cardModel.bgPath)) {
                    // Setting -1 clears the list selection, and bgResources 0 marks the photo path
                    // as the background, which is the case validateInput and the next step test
                    // for.
                    cardBgAdapter.selectedPosition = -1
                    cardModel.bgResources = 0
                    findViewById<FrameLayout>(ViewIds.fl_card_bg).visibility = View.VISIBLE
                    // Glide loads the picked photo into the preview, under the colour filter set
                    // below.
                    Glide.with(this).load(cardModel.bgPath).into(findViewById<ImageView>(ViewIds.iv_card_bg))
                }
            }
        }

        //选择图片
        findViewById<TextView>(ViewIds.tv_pick_bg).setOnClickListener(
            PickPictureClickListener(
                getContent
            )
        )
        //用于压实图片，突出效果
        findViewById<ImageView>(ViewIds.iv_card_bg).setColorFilter(Color.parseColor("#66000000"))

        //初始化
        cardModel.bgResources = list[0]

        // Nothing is sent to the next step unless validateInput passes, and by then cardModel
        // holds the current field text.
        findViewById<QMUIAlphaImageButton>(ViewIds.btn_next).setOnClickListener {
            if (validateInput()) {
                val intent = Intent(this, MakeCardNextActivity::class.java)
                intent.putExtra("model", cardModel)
                // The launcher is registered under the key "next" when the button is clicked. If
                // the second step returns RESULT_OK, its data, which holds the saved card, is
                // passed back to this activity's caller and this screen finishes.
                activityResultRegistry.register("next", ActivityResultContracts.StartActivityForResult()) { result ->
                    if (result?.resultCode == RESULT_OK) {
                        setResult(RESULT_OK, result.data)
                        finish()
                    }
                }.launch(intent)
            }
        }

        // Runs after the default background is set, so prefilled text never changes the background
        // choice.
        fillFromIntent() //填充数据

        showBanner(findViewById<FrameLayout>(ViewIds.fl_container))
    }

    /**
     * Starts the picker with PickerMediaParameter().picture(); the result arrives in the callback
     * registered in initViews.
     */
    private class PickPictureClickListener(
        private val launcher: ActivityResultLauncher<PickerMediaParameter>
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            launcher.launch(PickerMediaParameter().picture())
        }
    }
}
