// View ids looked up by the screens of both app versions (pelbetec and velvivan); aliases point at the same R.id.
package com.pelbetec.business.card;

/**
 * The class has no state and no methods. Each field is an int copied from R.id, so a layout that
 * lacks that id makes findViewById with it return null.
 */
public final class ViewIds {
    /**
     * Removing one of these three breaks only the code that uses that spelling, while retargeting
     * R.id.top_bar moves all three at once.
     */
    public static final int top_bar = R.id.top_bar;
    public static final int topBar = R.id.top_bar;
    public static final int topbar = R.id.top_bar;

    /**
     * Whichever of these five names a screen uses, its layout needs a view with the id
     * banner_container.
     */
    public static final int banner_container = R.id.banner_container;
    public static final int bannerContainer = R.id.banner_container;
    public static final int adContainer = R.id.banner_container;
    public static final int fl_container = R.id.banner_container;
    public static final int frame_container = R.id.banner_container;

    /**
     * The four ib_ ids and the four btn names pair up one to one: btnSetting is ib_setting,
     * btnMakeCard is ib_make_card, btnMyCard is ib_my_card and btnScan is ib_scan_card.
     */
    public static final int ib_setting = R.id.ib_setting;
    public static final int ib_make_card = R.id.ib_make_card;
    public static final int ib_my_card = R.id.ib_my_card;
    public static final int ib_scan_card = R.id.ib_scan_card;
    public static final int btnSetting = R.id.ib_setting;
    public static final int btnMakeCard = R.id.ib_make_card;
    public static final int btnMyCard = R.id.ib_my_card;
    public static final int btnScan = R.id.ib_scan_card;

    /**
     * The card form ids have one name each. The seven et_card_ fields share their suffixes with
     * the seven tv_card_ ids below: name, position, mobile, email, company, company mobile and
     * company website.
     */
    public static final int recycler_card_bg = R.id.recycler_card_bg;
    public static final int tv_pick_bg = R.id.tv_pick_bg;
    public static final int fl_card_bg = R.id.fl_card_bg;
    public static final int iv_card_bg = R.id.iv_card_bg;
    public static final int et_card_name = R.id.et_card_name;
    public static final int et_card_position = R.id.et_card_position;
    public static final int et_card_mobile = R.id.et_card_mobile;
    public static final int et_card_email = R.id.et_card_email;
    public static final int et_card_company = R.id.et_card_company;
    public static final int et_card_company_mobile = R.id.et_card_company_mobile;
    public static final int et_card_company_website = R.id.et_card_company_website;
    public static final int btn_next = R.id.btn_next;

    /**
     * ll_add_image is the same view as ll_add_picture, and btn_save_card is the same view as
     * btn_save.
     */
    public static final int fl_card = R.id.fl_card;
    public static final int sticker_view = R.id.sticker_view;
    public static final int ll_add_picture = R.id.ll_add_picture;
    public static final int ll_add_image = R.id.ll_add_picture;
    public static final int ll_add_qr_code = R.id.ll_add_qr_code;
    public static final int btn_save = R.id.btn_save;
    public static final int btn_save_card = R.id.btn_save;
    public static final int tv_card_name = R.id.tv_card_name;
    public static final int tv_card_position = R.id.tv_card_position;
    public static final int tv_card_mobile = R.id.tv_card_mobile;
    public static final int tv_card_email = R.id.tv_card_email;
    public static final int tv_card_company = R.id.tv_card_company;
    public static final int tv_card_company_mobile = R.id.tv_card_company_mobile;
    public static final int tv_card_company_website = R.id.tv_card_company_website;
    /**
     * These are camelCase copies of the seven tv_card_ ids, in the same order. For example,
     * tvCardCompanyMobile is tv_card_company_mobile, not tv_card_mobile.
     */
    public static final int tvCardName = R.id.tv_card_name;
    public static final int tvCardPosition = R.id.tv_card_position;
    public static final int tvCardMobile = R.id.tv_card_mobile;
    public static final int tvCardEmail = R.id.tv_card_email;
    public static final int tvCardCompany = R.id.tv_card_company;
    public static final int tvCardCompanyMobile = R.id.tv_card_company_mobile;
    public static final int tvCardCompanyWebsite = R.id.tv_card_company_website;

    /**
     * recycler_card and iv_card_empty each have one camelCase copy.
     */
    public static final int recycler_card = R.id.recycler_card;
    public static final int recyclerCard = R.id.recycler_card;
    public static final int iv_card_empty = R.id.iv_card_empty;
    public static final int ivCardEmpty = R.id.iv_card_empty;

    /**
     * Three names reach iv_card. btnExport is the ib_save view and btnDelete is the ib_delete
     * view, so a lookup through btnExport returns the save button.
     */
    public static final int iv_card = R.id.iv_card;
    public static final int ivCard = R.id.iv_card;
    public static final int ivCardImage = R.id.iv_card;
    public static final int ib_save = R.id.ib_save;
    public static final int btnExport = R.id.ib_save;
    public static final int ib_delete = R.id.ib_delete;
    public static final int btnDelete = R.id.ib_delete;

    /**
     * Each QR-code id has a camelCase copy, and btnGenerate is ib_create_qr_code.
     */
    public static final int et_qr_code = R.id.et_qr_code;
    public static final int etQrCode = R.id.et_qr_code;
    public static final int tv_qr_code_length = R.id.tv_qr_code_length;
    public static final int tvQrCodeLength = R.id.tv_qr_code_length;
    public static final int ib_create_qr_code = R.id.ib_create_qr_code;
    public static final int btnGenerate = R.id.ib_create_qr_code;
    public static final int iv_qr_code = R.id.iv_qr_code;
    public static final int ivQrCode = R.id.iv_qr_code;

    /**
     * From here on, most ids have a single name. The only exceptions are recyclerSetting,
     * tvAppVersion and btnSubmit.
     */
    public static final int recycler_picker_media = R.id.recycler_picker_media;
    public static final int empty_view = R.id.empty_view;

    public static final int tv_personal = R.id.tv_personal;
    public static final int iv_vip = R.id.iv_vip;
    public static final int recycler_setting = R.id.recycler_setting;
    public static final int recyclerSetting = R.id.recycler_setting;

    public static final int tv_app_version = R.id.tv_app_version;
    public static final int tvAppVersion = R.id.tv_app_version;
    public static final int tv_customer_service = R.id.tv_customer_service;
    public static final int tv_service_des = R.id.tv_service_des;

    public static final int btn_submit = R.id.btn_submit;
    public static final int btnSubmit = R.id.btn_submit;

    public static final int webView = R.id.webView;

    public static final int tv_privacy_title = R.id.tv_privacy_title;
    public static final int tv_privacy_content = R.id.tv_privacy_content;
    public static final int btn_privacy_disagree = R.id.btn_privacy_disagree;
    public static final int btn_privacy_agree = R.id.btn_privacy_agree;

    /**
     * The three password fields et_password, et_password1 and et_password2 each have an Op id
     * beside them: passwordOp, password1Op and password2Op.
     */
    public static final int et_account = R.id.et_account;
    public static final int et_password = R.id.et_password;
    public static final int et_password1 = R.id.et_password1;
    public static final int et_password2 = R.id.et_password2;
    public static final int passwordOp = R.id.passwordOp;
    public static final int password1Op = R.id.password1Op;
    public static final int password2Op = R.id.password2Op;
    public static final int loginBtn = R.id.loginBtn;
    public static final int loginBack = R.id.loginBack;
    public static final int agree = R.id.agree;
    public static final int agreeLayout = R.id.agreeLayout;
    public static final int privacyPolicy = R.id.privacyPolicy;
    public static final int userAgreement = R.id.userAgreement;
    public static final int updateBtn = R.id.updateBtn;

    public static final int username = R.id.username;
    public static final int nick = R.id.nick;
    public static final int vipState = R.id.vipState;
    public static final int vipType = R.id.vipType;
    public static final int limitDayLayout = R.id.limitDayLayout;
    public static final int vipAvailableDays = R.id.vipAvailableDays;
    public static final int continueVip = R.id.continueVip;
    public static final int changePassword = R.id.changePassword;
    public static final int logout = R.id.logout;
    public static final int delAccount = R.id.delAccount;

    /**
     * Tier slots run from 1 to 3 for layout, name, price and original price, but priceDesc exists
     * only for 2 and 3, so code that walks all three tiers has no priceDesc1 to look up.
     */
    public static final int vipLayout1 = R.id.vipLayout1;
    public static final int vipLayout2 = R.id.vipLayout2;
    public static final int vipLayout3 = R.id.vipLayout3;
    public static final int name1 = R.id.name1;
    public static final int name2 = R.id.name2;
    public static final int name3 = R.id.name3;
    public static final int price1 = R.id.price1;
    public static final int price2 = R.id.price2;
    public static final int price3 = R.id.price3;
    public static final int originalPrice1 = R.id.originalPrice1;
    public static final int originalPrice2 = R.id.originalPrice2;
    public static final int originalPrice3 = R.id.originalPrice3;
    public static final int priceDesc2 = R.id.priceDesc2;
    public static final int priceDesc3 = R.id.priceDesc3;
    public static final int openVip = R.id.openVip;
    /**
     * privacy is a separate id from privacyPolicy and tv_privacy_title, and none of the three is
     * an alias of another.
     */
    public static final int privacy = R.id.privacy;
}
