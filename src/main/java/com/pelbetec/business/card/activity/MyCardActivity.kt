/*
 * Shows saved business cards in a two-column grid, loaded from LitePal only after storage
 * permission is granted, and deletes any record whose image file no longer exists. Tapping a card
 * opens CardActivity with that record, and an OK result drops it from the list. The top-bar add
 * button opens MakeCardActivity and appends the card it returns. After each change to the list,
 * updateEmptyView re-checks the adapter count so the placeholder image matches it. The adapter is
 * created in initViews, so every other method assumes initViews has already run.
 */
package com.pelbetec.business.card.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.pelbetec.business.card.R
import com.pelbetec.business.card.ViewIds
import com.pelbetec.business.card.adapter.CardImageAdapter
import com.pelbetec.business.card.base.BaseActivity
import com.pelbetec.business.card.entity.CardDb
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.qmuiteam.qmui.widget.QMUITopBarLayout

import java.io.File

import org.litepal.LitePal

class MyCardActivity : BaseActivity() {

    private lateinit var adapter: CardImageAdapter


    /**
     * 编辑名片
     * @param db CardDb
     */
    private fun editCard(db: CardDb) {
        val intent = Intent(this, CardActivity::class.java).apply {
            putExtra("card", db)
        }
        // The callback captures this exact db object, so an OK result from the editor removes that
        // item rather than reloading the list.
        val result = activityResultRegistry.register("editCard", ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Removal depends on the adapter still holding the same instance that was passed
                // into editCard.
                adapter.remove(db)
                updateEmptyView()
            }
        }
        result.launch(intent)
    }

    /**
     * 更新 空布局
     */
    private fun updateEmptyView() {
        val emptyView = findViewById<ImageView>(ViewIds.iv_card_empty)
        // The placeholder appears only when the adapter is empty: with 0 cards it is VISIBLE, and
        // with 1 or more it is GONE.
        emptyView.visibility = if (adapter.itemCount > 0) View.GONE else View.VISIBLE
    }

    /**
     * 加载名片列表
     */
    private fun loadCards() {
        // All CardDb rows are read in one query, with no filtering or ordering applied.
        val cards: MutableList<CardDb> = LitePal.findAll(CardDb::class.java)
        //移除已经不存在的对象
        val missingDbs: ArrayList<CardDb> = arrayListOf()
        for (db in cards) {
            // A row whose file has gone is deleted from the database here, but it is only
            // collected for the in-memory list. Removing it from cards inside this loop would
            // throw ConcurrentModificationException.
            if (!File(db.cardPath).exists()) {
                missingDbs.add(db)
                db.delete()
            }
        }
        // Stale entries leave the list only after the loop ends, so the adapter never receives a
        // record that has no file.
        cards.removeAll(missingDbs)
        adapter.setList(cards)
        updateEmptyView()
    }

    /**
     * 请求申请权限
     */
    private fun requestStoragePermission() {
        // Cards load only when every requested permission is granted. On a partial grant or a
        // denial, only a toast is shown and the list is not loaded.
        XXPermissions.with(this).apply {
            permission(Permission.MANAGE_EXTERNAL_STORAGE)
        }.request(object : OnPermissionCallback {
            override fun onGranted(permissions: MutableList<String>?, all: Boolean) {
                if (all) {
                    loadCards()
                } else {
                    showErrorToast(findViewById(ViewIds.top_bar), "无法访问本地存储！")
                }
            }

            override fun onDenied(permissions: MutableList<String>?, never: Boolean) {
                showErrorToast(findViewById(ViewIds.top_bar), "无法访问本地存储！")
            }
        })
    }

    /**
     * 初始化视图
     */
    override fun initViews() {
        //顶部导航
        findViewById<QMUITopBarLayout>(ViewIds.top_bar).apply {
            setTitle("我的名片")
            addLeftBackImageButton().setOnClickListener {
                finish()
            }
            addRightImageButton(R.mipmap.ic_my_card_add, R.id.top_bar_right_image).setOnClickListener {
                addCard()
            }
        }
        // The adapter starts empty and is filled by loadCards or addCard.
        adapter = CardImageAdapter(arrayListOf()).apply {
            setOnItemClickListener(object : OnItemClickListener {
                override fun onItemClick(baseQuickAdapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                    // this@apply is the CardImageAdapter, so getItem returns the typed CardDb at
                    // the tapped position.
                    val db: CardDb = this@apply.getItem(position)
                    editCard(db)
                }
            })
        }
        findViewById<RecyclerView>(ViewIds.recycler_card).apply {
            layoutManager = GridLayoutManager(this@MyCardActivity, 2)
            adapter = this@MyCardActivity.adapter
        }
        // Loading starts only from the permission callback, so the list stays empty until
        // permission is granted.
        requestStoragePermission()
        showBanner(findViewById(ViewIds.frame_container))
    }

    override fun getLayoutId() = R.layout.activity_my_card

    private fun addCard() {
        val result = activityResultRegistry.register("addCard", ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                val data = result.data
                // A missing "card" extra becomes null and nothing is added; an extra of another
                // type would throw at this cast.
                val db = data!!.getSerializableExtra("card") as CardDb?
                if (db != null) {
                    adapter.addData(db)
                    updateEmptyView()
                }
            }
        }
        result.launch(Intent(this, MakeCardActivity::class.java))
    }
}
