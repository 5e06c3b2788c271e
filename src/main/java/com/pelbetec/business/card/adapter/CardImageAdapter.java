/*
 * Lists saved cards by loading each CardDb's stored image path into the row's image view with
 * Glide. The row layout and the data list are set once in the constructor.
 */
package com.pelbetec.business.card.adapter;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.pelbetec.business.card.R;
import com.pelbetec.business.card.entity.CardDb;

import java.util.List;

/**
 * 卡片列表
 *
 */
public class CardImageAdapter extends BaseQuickAdapter<CardDb, BaseViewHolder> {

    public CardImageAdapter(List<CardDb> data) {
        super(R.layout.item_card, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, CardDb item) {
        ImageView iv_item = helper.getView(R.id.iv_item);
        Glide.with(getContext()).load(item.getCardPath()).into(iv_item);
    }
}
