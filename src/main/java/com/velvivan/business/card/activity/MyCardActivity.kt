/*
 * Shows the saved cards as a two-column grid, drops records whose image file is gone, and keeps
 * the grid in step with the editor and maker screens. initViews builds the top bar, fills the
 * adapter from loadCards, sends item taps to openCardEditor and sends the add button to
 * openMakeCard. Each of those two launches another screen through the activity result registry
 * and, on RESULT_OK, removes or adds one card in the shared adapter before calling
 * updateEmptyView. The adapter field is set in initViews, so the result callbacks and
 * updateEmptyView rely on initViews having run first.
 */
package com.velvivan.business.card.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelbetec.business.card.R
import com.pelbetec.business.card.ViewIds
import com.pelbetec.business.card.adapter.CardImageAdapter
import com.pelbetec.business.card.base.BaseActivity
import com.pelbetec.business.card.entity.CardDb
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import org.litepal.LitePal
import java.io.File

class MyCardActivity : BaseActivity() {

    private lateinit var adapter: CardImageAdapter

    override fun getLayoutId(): Int {
        return R.layout.activity_my_card
    }

    override fun initViews() {
        val topBar = findViewById<QMUITopBarLayout>(ViewIds.topBar)
        topBar.setTitle("我的名片")
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        topBar.addRightImageButton(R.mipmap.ic_my_card_add, R.id.top_bar_right_image)
            .setOnClickListener { openMakeCard() }
        // loadCards queries the database synchronously here, so the grid is filled before it is
        // attached.
        adapter = CardImageAdapter(loadCards())
        adapter.setOnItemClickListener { _, _, position ->
            val card = adapter.getItem(position)
            openCardEditor(card)
        }
        findViewById<RecyclerView>(ViewIds.recyclerCard).apply {
            layoutManager = GridLayoutManager(this@MyCardActivity, 2)
            adapter = this@MyCardActivity.adapter
        }
        // Called once at start so that an empty or fully pruned database shows the empty image at
        // once.
        updateEmptyView()
    }

    /**
     * 加载数据库中的名片，并过滤不存在的图片
     */
    private fun loadCards(): List<CardDb> {
        val all = LitePal.findAll(CardDb::class.java)
        val missingCards = mutableListOf<CardDb>()
        // Missing cards are gathered and removed after the loop so that `all` is not changed while
        // forEach walks it; for example, with three records and one missing file, one record gets
        // delete() and two are returned.
        all.forEach {
            val cardFile = File(it.cardPath)
            if (!cardFile.exists()) {
                missingCards.add(it)
                it.delete()
            }
        }
        all.removeAll(missingCards)
        return all
    }

    private fun openCardEditor(card: CardDb) {
        val intent = Intent(this, CardActivity::class.java)
        intent.putExtra("card", card)
        // Only RESULT_OK passes the tapped card to adapter.remove and refreshes the empty view; any
        // other result leaves the list as it is.
        activityResultRegistry.register("editCard", ActivityResultContracts.StartActivityForResult()) {
            // The card removed is the object captured when the item was tapped, not one read back
            // from the result.
            if (it.resultCode == Activity.RESULT_OK) {
                adapter.remove(card)
                updateEmptyView()
            }
        }.launch(intent)
    }

    private fun openMakeCard() {
        activityResultRegistry.register("makeCard", ActivityResultContracts.StartActivityForResult()) {
            // A RESULT_OK with no data, or with data but no "card" extra, adds nothing.
            if (it.resultCode == Activity.RESULT_OK && it.data != null) {
                val card = it.data!!.getSerializableExtra("card")
                if (card != null) {
                    // The extra is cast to CardDb, and only then appended and counted for the
                    // empty view.
                    adapter.addData(card as CardDb)
                    updateEmptyView()
                }
            }
        }.launch(Intent(this, MakeCardActivity::class.java))
    }

    private fun updateEmptyView() {
        val emptyView = findViewById<ImageView>(ViewIds.ivCardEmpty)
        // The empty image shows only while adapter.itemCount is zero or less.
        emptyView.visibility = if (adapter.itemCount > 0) View.GONE else View.VISIBLE
    }
}
