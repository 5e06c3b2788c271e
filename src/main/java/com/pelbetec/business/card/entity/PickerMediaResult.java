/*
 * Result of one picker request. It is tagged with its request code, keeps its own copy of the
 * chosen media, and has a flag that addData sets, so a result that never received addData reads as
 * nothing picked.
 */
package com.pelbetec.business.card.entity;

import java.util.ArrayList;

/**
 * PickerMediaResult实体类
 */

public class PickerMediaResult {

    /**
     * 请求标识码
     */
    private final int requestCode;
    /**
     * PickerMedia返回数据
     */
    private final ArrayList<MediaModel> resultData = new ArrayList<>();

    /**
     * 是否已选择
     */
    private boolean isPicker = false;

    public PickerMediaResult(int requestCode) {
        this.requestCode = requestCode;
    }

    public int getRequestCode() {
        return requestCode;
    }

    /**
     * Sets isPicker even when data is empty, and replaces any earlier items.
     */
    public void addData(ArrayList<MediaModel> data) {
        isPicker = true;
        resultData.clear();
        resultData.addAll(data);
    }

    public ArrayList<MediaModel> getResultData() {
        return resultData;
    }

    public boolean isPicker() {
        return isPicker;
    }
}
