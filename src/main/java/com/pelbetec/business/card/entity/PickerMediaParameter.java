/*
 * Options for a media picker, built by chaining picture, video or audio, then min, max,
 * requestCode and pickerData, each of which returns this. It is Parcelable so the options can be
 * put in an Intent under PICKER_MEDIA. The defaults are pictures, min 1, max 1 and
 * DEFAULT_REQUEST_CODE. The parcel writer and reader keep the same field order, ending with the
 * typed list of earlier picks.
 */
package com.pelbetec.business.card.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class PickerMediaParameter implements Parcelable {
    /**
     * 资源类型
     * 1、图片资源
     * 2、视频资源
     * 3、音频资源
     */
    public static final int TYPE_PICTURE = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_AUDIO = 3;

    /**
     * PickerMedia传递参数Tag
     */
    public static final String PICKER_MEDIA = "PickerMediaOptions";
    /**
     * PickerMedia返回值Tag
     */
    public static final String PICKER_MEDIA_DATA = "PickerMedia";

    /**
     * 常量
     */
    public static final int RESULT_OK = 1000;
    /**
     * These values belong to this class and are separate from Activity's own RESULT_OK constant.
     */
    public static final int DEFAULT_REQUEST_CODE = 1001;

    /**
     * 资源类型
     */
    private int type = TYPE_PICTURE;

    /**
     * 最小、最多选择数目
     */
    private int min = 1;
    /**
     * Neither bound is checked here, against the other or against zero.
     */
    private int max = 1;

    /**
     * 请求码
     */
    private int requestCode = DEFAULT_REQUEST_CODE;

    /**
     * 已选中的数据
     */
    private final ArrayList<MediaModel> pickerData = new ArrayList<>();

    /**
     * 图片
     */
    public PickerMediaParameter picture() {
        this.type = TYPE_PICTURE;
        return this;
    }

    /**
     * 视频
     */
    public PickerMediaParameter video() {
        this.type = TYPE_VIDEO;
        return this;
    }

    /**
     * 音频
     */
    public PickerMediaParameter audio() {
        this.type = TYPE_AUDIO;
        return this;
    }

    public int getType() {
        return type;
    }

    /**
     * 最小
     */
    public PickerMediaParameter min(int min) {
        this.min = min;
        return this;
    }

    public int getMin() {
        return min;
    }

    /**
     * 最大
     */
    public PickerMediaParameter max(int max) {
        this.max = max;
        return this;
    }

    public int getMax() {
        return max;
    }

    /**
     * 请求码
     */
    public PickerMediaParameter requestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public int getRequestCode() {
        return requestCode;
    }

    /**
     * 已选中的数据
     *
     * @param data 已选中数据
     */
    public PickerMediaParameter pickerData(List<MediaModel> data) {
        // Replaces any earlier items with copies of the given references; a null list throws from
        // addAll.
        pickerData.clear();
        pickerData.addAll(data);
        return this;
    }

    /**
     * Returns the live list, so changes made through it change these options.
     */
    public ArrayList<MediaModel> getPickerData() {
        return pickerData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeInt(this.min);
        dest.writeInt(this.max);
        dest.writeInt(this.requestCode);
        // writeTypedList writes each MediaModel as a Parcelable, and the reader rebuilds them with
        // MediaModel.CREATOR.
        dest.writeTypedList(this.pickerData);
    }

    public PickerMediaParameter() {
    }

    protected PickerMediaParameter(Parcel in) {
        this.type = in.readInt();
        this.min = in.readInt();
        this.max = in.readInt();
        this.requestCode = in.readInt();
        // readTypedList fills the pickerData list that already exists, which is why that field is
        // created at declaration.
        in.readTypedList(this.pickerData, MediaModel.CREATOR);
    }

    public static final Parcelable.Creator<PickerMediaParameter> CREATOR = new Parcelable.Creator<PickerMediaParameter>() {
        @Override
        public PickerMediaParameter createFromParcel(Parcel source) {
            return new PickerMediaParameter(source);
        }

        @Override
        public PickerMediaParameter[] newArray(int size) {
            return new PickerMediaParameter[size];
        }
    };
}
