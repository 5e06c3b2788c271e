/*
 * Holds a file path, a kind flag and a display duration, all final, so a model keeps its values
 * whether it travels through an Intent parcelled or serialized.
 */
package com.pelbetec.business.card.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Objects;

/**
 * A picture, video or audio file from MediaStore. Two models are equal when their paths are.
 */
public class MediaModel implements Parcelable, Serializable {
    /**
     * 0 picture, 1 audio, anything else video.
     */
    private final int flag;
    private final String path;
    private final String duration;

    public MediaModel(String path, int flag, String duration) {
        this.path = path;
        this.flag = flag;
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public int getFlag() {
        return flag;
    }

    public String getDuration() {
        return duration;
    }

    /**
     * Flag and duration are ignored, so a picture and a video with one path compare equal, and a
     * null path equals only another null path.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof MediaModel && Objects.equals(path, ((MediaModel) o).path);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(path);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeInt(flag);
        dest.writeString(duration);
    }

    public static final Creator<MediaModel> CREATOR = new Creator<MediaModel>() {
        @Override
        public MediaModel createFromParcel(Parcel in) {
            // Reads in the order writeToParcel wrote: path, int flag, then duration. Changing one
            // order without the other mixes up the fields.
            return new MediaModel(in.readString(), in.readInt(), in.readString());
        }

        @Override
        public MediaModel[] newArray(int size) {
            return new MediaModel[size];
        }
    };
}
