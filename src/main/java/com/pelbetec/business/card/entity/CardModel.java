/*
 * Holds the details shown on a business card: a background given as a drawable ID or a local file
 * path, plus name, contact and company fields. It implements Parcelable so it can be passed
 * between screens. writeToParcel and the Parcel constructor must keep the same field order, since
 * a Parcel is read back by position, not by name.
 */
package com.pelbetec.business.card.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class CardModel implements Parcelable {

    private long id;
    /**
     * 背景图片资源
     */
    private int bgResources;
    /**
     * 背景图片本地路径（优先使用）
     */
    private String bgPath;
    private String name;
    private String mobile;
    private String email;
    private String company;
    private String position;
    private String companyMobile;
    private String companyWebsite;

    /**
     * Leaves every string null, and id and bgResources at 0.
     */
    public CardModel() {
    }

    public String getBgPath() {
        return bgPath;
    }

    public int getBgResources() {
        return bgResources;
    }

    public String getCompany() {
        return company;
    }

    public String getCompanyMobile() {
        return companyMobile;
    }

    public String getCompanyWebsite() {
        return companyWebsite;
    }

    public String getEmail() {
        return email;
    }

    public long getId() {
        return id;
    }

    public String getMobile() {
        return mobile;
    }

    public String getName() {
        return name;
    }

    public String getPosition() {
        return position;
    }

    public void setBgPath(String bgPath) {
        this.bgPath = bgPath;
    }

    public void setBgResources(int bgResources) {
        this.bgResources = bgResources;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setCompanyMobile(String companyMobile) {
        this.companyMobile = companyMobile;
    }

    public void setCompanyWebsite(String companyWebsite) {
        this.companyWebsite = companyWebsite;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    /**
     * Returns 0 because no file descriptors are written to the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is id, bgResources, bgPath, name, mobile, email, company, companyMobile,
        // position, companyWebsite; this puts position after companyMobile, unlike the
        // declarations. The reader below uses the same sequence.
        dest.writeLong(this.id);
        dest.writeInt(this.bgResources);
        dest.writeString(this.bgPath);
        dest.writeString(this.name);
        dest.writeString(this.mobile);
        dest.writeString(this.email);
        dest.writeString(this.company);
        dest.writeString(this.companyMobile);
        dest.writeString(this.position);
        dest.writeString(this.companyWebsite);
    }

    /**
     * Reads the fields in exactly the writer's order. A new field has to be added at the same
     * place in both, or every later value shifts, for example an email string landing in company.
     */
    protected CardModel(Parcel in) {
        this.id = in.readLong();
        this.bgResources = in.readInt();
        this.bgPath = in.readString();
        this.name = in.readString();
        this.mobile = in.readString();
        this.email = in.readString();
        this.company = in.readString();
        this.companyMobile = in.readString();
        this.position = in.readString();
        this.companyWebsite = in.readString();
    }

    /**
     * Android uses this to rebuild a CardModel from a Parcel, such as an Intent extra; newArray
     * returns a typed array of the requested size.
     */
    public static final Creator<CardModel> CREATOR = new Creator<CardModel>() {
        @Override
        public CardModel createFromParcel(Parcel source) {
            return new CardModel(source);
        }

        @Override
        public CardModel[] newArray(int size) {
            return new CardModel[size];
        }
    };
}
