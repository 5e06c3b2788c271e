/*
 * Collects a business card's background and text fields, then hands the filled CardModel to
 * MakeCardNextActivity. The background comes either from a bundled drawable picked in a horizontal
 * list (bgResources) or from a gallery image (bgPath), and choosing one clears the other.
 * initViews wires the list, the picker and the next button, preselects the first bundled
 * background, and finally pre-fills the text inputs from an optional "cardModel" extra. The next
 * button runs validateInput, which copies the EditText values into cardModel as each check passes,
 * and then launches the next page. When that page returns RESULT_OK, its data becomes this page's
 * result and this page closes.
 */
package com.velvivan.business.card.activity

import android.content.Intent
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.bumptech.glide.Glide
import com.pelbetec.business.card.R
import com.pelbetec.business.card.ViewIds
import com.pelbetec.business.card.adapter.CardBackgroundAdapter
import com.pelbetec.business.card.base.BaseActivity
import com.pelbetec.business.card.entity.CardModel
import com.velvivan.business.card.util.PictureSelectorConfig
import com.luck.picture.lib.PictureSelector
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout

import com.hjq.permissions.XXPermissions

import java.io.File

class MakeCardActivity : BaseActivity() {

    /**
     * 形成名片信息
     */
    private val cardModel = CardModel()

    /**
     * Assigned in initViews before any listener is set; both the list click handler and the
     * gallery callback use it to move the highlighted position.
     */
    private lateinit var cardBgAdapter: CardBackgroundAdapter

    // 下一步页面返回成功时，把结果传回并关闭当前页面
    private val makeCardNextLauncher = registerForActivityResult(StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            // The returned Intent is passed on unchanged, so this page's caller receives the same
            // extras the next page set, such as "card".
            setResult(RESULT_OK, result.data)
            finish()
        }
    }

    /**
     * 校验输入,如果合法就返回true
     */
    private fun validateInput(): Boolean {
        // run makes cardModel the receiver, so the bare field names are its fields, and each
        // return false leaves validateInput directly; the final true is the result only when every
        // check passes.
        return cardModel.run {
            // A resource id of 0 together with an empty path means neither background source is
            // set.
            if (bgResources == 0 && TextUtils.isEmpty(bgPath)) {
                Toast.makeText(this@MakeCardActivity, "请选择背景！", Toast.LENGTH_LONG).show()
                return false
            }
            // A gallery file is checked on disk because it can disappear between picking and
            // pressing next; when bgPath is empty this check is skipped and the bundled resource
            // is used.
            if (!TextUtils.isEmpty(bgPath) && !File(bgPath).exists()) {
                Toast.makeText(this@MakeCardActivity, "背景图片不存在！", Toast.LENGTH_LONG).show()
                return false
            }
            // Fields are written as the checks pass, so a failed check leaves earlier fields
            // updated and later ones as before; the next press reads them all again.
            // TextUtils.isEmpty only tests for null or zero length, so a value of spaces counts as
            // filled in.
            name = (findViewById<EditText>(ViewIds.et_card_name)).text.toString()
            if (TextUtils.isEmpty(name)) {
                Toast.makeText(this@MakeCardActivity, "个人姓名不能为空！", Toast.LENGTH_LONG).show()
                return false
            }
            mobile = (findViewById<EditText>(ViewIds.et_card_mobile)).text.toString()
            if (TextUtils.isEmpty(mobile)) {
                Toast.makeText(this@MakeCardActivity, "手机号码不能为空！", Toast.LENGTH_LONG).show()
                return false
            }
            email = (findViewById<EditText>(ViewIds.et_card_email)).text.toString()
            if (TextUtils.isEmpty(email)) {
                Toast.makeText(this@MakeCardActivity, "邮箱地址不能为空！", Toast.LENGTH_LONG).show()
                return false
            }
            // These four fields are optional and are copied without checks, empty strings
            // included.
            company = (findViewById<EditText>(ViewIds.et_card_company)).text.toString()
            companyMobile = (findViewById<EditText>(ViewIds.et_card_company_mobile)).text.toString()
            position = (findViewById<EditText>(ViewIds.et_card_position)).text.toString()
            companyWebsite = (findViewById<EditText>(ViewIds.et_card_company_website)).text.toString()
            true
        }
    }

    /**
     * Called last in initViews, after the views and listeners are set up.
     */
    private fun loadCardFromIntent() {
        // With no "cardModel" extra, the page starts blank. With one, only the text inputs are
        // pre-filled, and the background stays as set in initViews.
        val intentCard = intent.getParcelableExtra<CardModel>("cardModel") ?: return
        (findViewById<EditText>(ViewIds.et_card_name)).setText(intentCard.name)
        (findViewById<EditText>(ViewIds.et_card_mobile)).setText(intentCard.mobile)
        (findViewById<EditText>(ViewIds.et_card_email)).setText(intentCard.email)
        (findViewById<EditText>(ViewIds.et_card_company)).setText(intentCard.company)
        (findViewById<EditText>(ViewIds.et_card_company_mobile)).setText(intentCard.companyMobile)
        (findViewById<EditText>(ViewIds.et_card_position)).setText(intentCard.position)
        (findViewById<EditText>(ViewIds.et_card_company_website)).setText(intentCard.companyWebsite)
    }

    /**
     * 背景图片选择按钮点击
     */
    private fun requestStoragePermission() {
        // Asks for the STORAGE group; the picker opens only when every requested permission is
        // granted, and a denial or a partial grant shows the same toast.
        val permissions = XXPermissions.with(this)
        permissions.permission(com.hjq.permissions.Permission.Group.STORAGE)
        permissions.request(object : com.hjq.permissions.OnPermissionCallback {
            override fun onDenied(deniedList: MutableList<String>?, denyForever: Boolean) {
                Toast.makeText(context, "无法访问本地存储！", Toast.LENGTH_SHORT).show()
            }

            override fun onGranted(grantList: MutableList<String>?, allGranted: Boolean) {
                if (allGranted) {
                    openImagePicker()
                } else {
                    Toast.makeText(context, "无法访问本地存储！", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * 存储权限获取后，打开图片选择器
     */
    private fun openImagePicker() {
        // Opens a single-image gallery, and the result switches the background from a bundled
        // drawable to a file.
        val selectionModel = PictureSelector.create(this).openGallery(com.luck.picture.lib.config.PictureMimeType.ofImage())
        selectionModel.maxSelectNum(1)
        selectionModel.imageEngine(PictureSelectorConfig.imageEngine())
        selectionModel.forResult(object : com.luck.picture.lib.listener.OnResultCallbackListener<com.luck.picture.lib.entity.LocalMedia> {
            override fun onResult(result: List<com.luck.picture.lib.entity.LocalMedia>) {
                // realPath is preferred and path is the fallback; for example, a null realPath
                // yields the item's path.
                cardModel.bgPath = result[0].let { if (it.realPath.isNullOrEmpty()) it.path else it.realPath }
                if (!TextUtils.isEmpty(cardModel.bgPath)) {
                    // Clearing the list highlight and the resource id makes the file the only
                    // background that validateInput and the next page see. If the path is empty,
                    // nothing changes and the previous background stays.
                    cardBgAdapter.setSelectedPosition(-1)
                    cardModel.bgResources = 0
                    findViewById<FrameLayout>(ViewIds.fl_card_bg).visibility = View.VISIBLE
                    Glide.with(this@MakeCardActivity)
                        .load(cardModel.bgPath)
                        .into(findViewById<ImageView>(ViewIds.iv_card_bg))
                }
            }

            override fun onCancel() {}
        })
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_make_card
    }

    override fun initViews() {
        (findViewById<QMUITopBarLayout>(ViewIds.topbar)).apply {
            setTitle("名片制作")
            addLeftBackImageButton().setOnClickListener { finish() }
        }
        // Five bundled backgrounds, whose list positions 0 to 4 follow the order they are added.
        val bgSource = ArrayList<Int>()
        bgSource.add(R.mipmap.ic_card_bg1)
        bgSource.add(R.mipmap.ic_card_bg2)
        bgSource.add(R.mipmap.ic_card_bg3)
        bgSource.add(R.mipmap.ic_card_bg4)
        bgSource.add(R.mipmap.ic_card_bg5)
        cardBgAdapter = CardBackgroundAdapter(bgSource)
        // Mirrors the gallery callback: it sets the resource id, clears bgPath and hides the file
        // preview frame.
        cardBgAdapter.setOnItemClickListener(com.chad.library.adapter.base.listener.OnItemClickListener { _, _, position ->
            cardBgAdapter.setSelectedPosition(position)
            cardModel.bgResources = cardBgAdapter.getItem(position)
            cardModel.bgPath = ""
            findViewById<FrameLayout>(ViewIds.fl_card_bg).visibility = View.GONE
        })
        findViewById<RecyclerView>(ViewIds.recycler_card_bg).apply {
            layoutManager = LinearLayoutManager(this@MakeCardActivity, RecyclerView.HORIZONTAL, false)
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            adapter = cardBgAdapter
        }
        findViewById<TextView>(ViewIds.tv_pick_bg).setOnClickListener {
            requestStoragePermission()
        }
        (findViewById<ImageView>(ViewIds.iv_card_bg)).setColorFilter(Color.parseColor("#66000000"))
        // Starts with the first bundled background, so bgResources is non-zero before the user
        // picks anything.
        cardModel.bgResources = bgSource[0]
        findViewById<QMUIAlphaImageButton>(ViewIds.btn_next).setOnClickListener {
            if (validateInput()) {
                val intent = Intent(this, MakeCardNextActivity::class.java)
                // The key "model" is the one MakeCardNextActivity reads in loadCardModel.
                intent.putExtra("model", cardModel)
                makeCardNextLauncher.launch(intent)
            }
        }

        // Pre-filling runs last, so it overwrites the empty inputs but leaves the background
        // chosen above.
        loadCardFromIntent()
    }

}
