/*
 * Shows each drawable resource ID of the list in the row's image view, using the item layout fixed
 * in the constructor.
 */
package com.pelbetec.business.card.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.pelbetec.business.card.R;

import java.util.List;

public class SettingAdapter extends BaseQuickAdapter<Integer, BaseViewHolder> {

    public SettingAdapter(List<Integer> data) {
        super(R.layout.item_setting, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Integer item) {
        helper.setImageResource(R.id.iv_item, item);
    }
}
