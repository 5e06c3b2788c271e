/*
 * Base for screens: onCreate sets the status bar and enter animation, then calls initData,
 * setContentView with getLayoutId, ButterKnife binding and initViews, in that order. It holds one
 * loading dialog and one tip dialog, and shows tips that close after a second. It shows banners
 * through AdManager. On destroy it unregisters from EventBus and cancels both dialogs, so
 * subclasses that call registerEventBus need no unregistering of their own.
 */
package com.pelbetec.business.card.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import com.common.app.util.StatusBarUtils;
import com.hjq.permissions.XXPermissions;
import com.pelbetec.business.card.R;
import com.pelbetec.business.card.ad.AdConfig;
import com.pelbetec.business.card.ad.AdManager;
import com.qmuiteam.qmui.arch.QMUIActivity;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseActivity extends QMUIActivity {
    /**
     * Both refer to this instance once onCreate has run, and are null before that.
     */
    protected BaseActivity activity;
    protected Context context;
    /*loading*/
    private QMUITipDialog loadingDialog;
    /*提示*/
    private QMUITipDialog toastDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* StatusBar设置为透明 */
        if (isTransparentStatusBar()) {
            StatusBarUtils.setTransparent(this);
        } else {// 纯色
            StatusBarUtils.setSolidColor(this);
        }
        this.context = this;
        this.activity = this;

        // 进入Activity动画
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

        // 初始化数据
        initData();

        // The layout is set after initData, so initData cannot reach views. ButterKnife.bind must
        // follow setContentView to find the views, and initViews runs last so the bound fields are
        // ready.
        setContentView(getLayoutId());

        // 绑定View
        ButterKnife.bind(this);

        // 初始化控件
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Unregisters only if registerEventBus was called, so a subscriber never outlives its
        // activity.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
        // Both dialogs are cancelled and cleared so neither stays attached to the destroyed
        // window.
        if (toastDialog != null) {
            toastDialog.cancel();
            toastDialog = null;
        }
        if (loadingDialog != null) {
            loadingDialog.cancel();
            loadingDialog = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 打开设置页面
        if (requestCode == XXPermissions.REQUEST_CODE) {
            onPermissionBack();
        }
    }

    @Override
    public void finish() {
        // The exit animation is set right after super.finish, which is when Android applies a
        // pending transition for the closing activity.
        super.finish();
        // 返回Activity动画
        overridePendingTransition(R.anim.back_enter, R.anim.back_exit);
    }

    // -----------------------------------------------------------------------------------------------------------------------
    // 公共方法
    // -----------------------------------------------------------------------------------------------------------------------
    /**
     * 初始化布局
     */
    protected abstract int getLayoutId();

    /**
     * 初始化数据，在setContentView()之前调用
     */
    protected void initData() {
    }

    /**
     * 初始化控件
     */
    protected abstract void initViews();

    /**
     * 透明状态栏，重写该方法，返回true
     */
    protected boolean isTransparentStatusBar() {
        // The default false gives a solid-colour status bar.
        return false;
    }

    /**
     * 设置跳转返回事件
     */
    protected void onPermissionBack() {
        System.out.println("BaseActivity-turnSystemPermissionBack");
    }

    /**
     * 注册EventBus
     */
    protected void registerEventBus() {
        // Guarded because EventBus throws if the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * 提示
     */
    protected void showSuccessToast(View view, String msg) {
        // The new dialog replaces toastDialog. A task posted on the given view closes this exact
        // dialog after 1000 ms.
        QMUITipDialog.Builder builder1 = new QMUITipDialog.Builder(this);
        builder1.setIconType(QMUITipDialog.Builder.ICON_TYPE_FAIL);
        builder1.setTipWord(msg);
        toastDialog = builder1.create();
        toastDialog.show();
        QMUITipDialog shown = toastDialog;
        view.postDelayed(() -> dismissToast(shown), 1000);
    }

    /**
     * Same flow as showSuccessToast; only the icon type differs.
     */
    protected void showErrorToast(View view, String msg) {
        QMUITipDialog.Builder builder1 = new QMUITipDialog.Builder(this);
        builder1.setIconType(QMUITipDialog.Builder.ICON_TYPE_INFO);
        builder1.setTipWord(msg);
        toastDialog = builder1.create();
        toastDialog.show();
        QMUITipDialog shown = toastDialog;
        view.postDelayed(() -> dismissToast(shown), 1000);
    }

    /**
     * Dismisses the given toast if it is still showing, so each toast closes its own dialog.
     */
    private void dismissToast(QMUITipDialog dialog) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Shows the ad stand-in's banner in the given container, unless ads are disabled.
     */
    protected void showBanner(FrameLayout container) {
        // Returns early when AdConfig.adDisabled is set or no container is given.
        if (AdConfig.adDisabled || container == null) {
            return;
        }
        AdManager.getInstance().attach(this).showBanner(container);
    }

    /**
     * loading
     */
    protected void showLoading(String msg) {
        // A loading dialog still showing is closed before it is replaced.
        dismissLoading();
        QMUITipDialog.Builder builder = new QMUITipDialog.Builder(this);
        builder.setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING);
        builder.setTipWord(msg);
        loadingDialog = builder.create();
        loadingDialog.show();
    }

    /**
     * Dismisses without clearing the field, so onDestroy can still cancel the dialog, and a later
     * showLoading dismisses it again first.
     */
    protected void dismissLoading() {
        if ((loadingDialog != null)) {
            loadingDialog.dismiss();
        }
    }
}
