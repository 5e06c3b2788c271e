/*
 * Shows picture, video or audio entries for a picker and keeps the user's picks in selectedList,
 * which convert reads to tick each row's checkbox. The adapter registers itself as its own item
 * click listener. A tap toggles an item, swaps the pick when maxCount is 1, and otherwise calls
 * OnMaxReachedListener once maxCount items are held. The second constructor seeds the selection
 * with earlier picks.
 */
package com.pelbetec.business.card.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.pelbetec.business.card.R;
import com.pelbetec.business.card.entity.MediaModel;
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2;

import java.util.ArrayList;
import java.util.List;

/**
 * Picker选择照片、视频、音频
 *
 */
public class MediaPickerAdapter extends BaseQuickAdapter<MediaModel, BaseViewHolder> implements OnItemClickListener {
    private final int maxCount;
    /**
     * getSelectedList returns this list itself, so callers see and can change the live selection.
     */
    private final ArrayList<MediaModel> selectedList = new ArrayList<>();

    public MediaPickerAdapter(List<MediaModel> data, int maxCount) {
        super(R.layout.item_picker_media, data);
        setOnItemClickListener(this);

        this.maxCount = maxCount;
    }

    @Override
    protected void convert(BaseViewHolder helper, MediaModel item) {
        QMUIRadiusImageView2 qiv2_item = helper.getView(R.id.qiv2_item);
        // Flag 1 rows get a fixed icon, centred without cropping, instead of a thumbnail loaded
        // from the path.
        if (item.getFlag() == 1/*音频资源，显示默认图片*/) {
            qiv2_item.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            qiv2_item.setImageResource(R.drawable.icon_audio);
        } else {
            qiv2_item.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(getContext()).load(item.getPath()).into(qiv2_item);
        }

        CheckBox cb_item = helper.getView(R.id.cb_item);
        cb_item.clearFocus();
        // The checked state is set on every bind because rows are reused; without it a recycled
        // checkbox would keep another item's tick.
        cb_item.setChecked(selectedList.contains(item));

        TextView tv_item = helper.getView(R.id.tv_item);
        // Only flag 0 hides the duration text; any other flag, including 1, shows it.
        if (item.getFlag() == 0) {
            // 图片类型，不显示时长
            tv_item.setVisibility(View.GONE);
        } else {
            // 视频、音频类型，显示时长
            tv_item.setVisibility(View.VISIBLE);
            tv_item.setText(item.getDuration());
        }
    }

    /**
     * 获取选中照片、视频、音频
     */
    public ArrayList<MediaModel> getSelectedList() {
        return selectedList;
    }

    @Override
    public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        MediaModel model = getItem(position);
        if (selectedList.contains(model)) {
            selectedList.remove(model);
            notifyItemChanged(position);
        } else {
            // 没有选中
            if (maxCount == 1 && selectedList.size() == maxCount) {
                // 只能选择一项，单选，叉掉上次选择
                int lastPosition = getItemPosition(selectedList.get(0));
                // The old pick's position was read before the list is cleared, then rebound so its
                // tick disappears. For example, with item 2 picked, tapping item 5 rebinds row 2
                // and then row 5.
                selectedList.clear();
                notifyItemChanged(lastPosition);
                selectedList.add(model);
                notifyItemChanged(position);
            } else {
                // 判断是否已达到最多可选数目
                if (selectedList.size() == maxCount) {
                    // With maxCount 3 and three items held, tapping a fourth leaves the selection
                    // unchanged and only reports to the listener, if one is set. With maxCount 0,
                    // every tap on an unselected item lands here.
                    if (this.listener != null) {
                        this.listener.onMaxReached();
                    }
                } else {
                    selectedList.add(model);
                    notifyItemChanged(position);
                }
            }
        }
    }

    private OnMaxReachedListener listener;

    public OnMaxReachedListener getListener() {
        return listener;
    }

    public void setListener(OnMaxReachedListener listener) {
        this.listener = listener;
    }

    public interface OnMaxReachedListener {
        void onMaxReached();
    }

    /**
     * Seeds the selection so earlier picks show as ticked. addAll copies the references into this
     * adapter's own list, so later changes to the passed list do not affect it, and a null list
     * throws.
     */
    public MediaPickerAdapter(List<MediaModel> data, int maxCount, ArrayList<MediaModel> selected) {
        super(R.layout.item_picker_media, data);
        setOnItemClickListener(this);

        this.maxCount = maxCount;
        selectedList.clear();
        selectedList.addAll(selected);
    }
}
