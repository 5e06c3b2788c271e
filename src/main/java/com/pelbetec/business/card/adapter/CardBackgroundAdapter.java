/*
 * Shows a list of drawable resource IDs as images and keeps one selected position. The selected
 * row gets a dark translucent overlay and its second image made visible. setSelectedPosition
 * rebinds only the old and the new row.
 */
package com.pelbetec.business.card.adapter;

import android.graphics.Color;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.pelbetec.business.card.R;

import java.util.List;

public class CardBackgroundAdapter extends BaseQuickAdapter<Integer, BaseViewHolder> {

    public CardBackgroundAdapter(List<Integer> data) {
        super(R.layout.item_card_bg, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Integer item) {
        ImageView iv_item = helper.getView(R.id.iv_item);
        iv_item.setImageResource(item);
        // The row's position is looked up from its value on each bind, then compared with
        // selectedPosition.
        boolean isSelected = selectedPosition == getItemPosition(item);
        helper.setVisible(R.id.iv_item1, isSelected);
        if (isSelected) {
            iv_item.setColorFilter(Color.parseColor("#66000000"));
        } else {
            iv_item.setColorFilter(Color.parseColor("#00000000"));
        }
    }

    /**
     * Starts at 0, so the first item shows as selected before setSelectedPosition is ever called.
     */
    private int selectedPosition = 0;

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        // If the same position is set again, nothing changes, so no row is rebound.
        if (selectedPosition == position) {
            return;
        }
        int oldPosition = selectedPosition;
        selectedPosition = position;
        // The old row is rebound so convert clears its overlay, and the new row is rebound so
        // convert draws it.
        notifyItemChanged(oldPosition);
        notifyItemChanged(selectedPosition);
    }
}
