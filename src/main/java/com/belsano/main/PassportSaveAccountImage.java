/*
 * Shows a dialog that lays out an account name, password and support contact, and on confirm turns
 * that layout into an image the user can keep. Confirm first tries to insert the captured bitmap
 * into the system media store; any exception there falls through to saveImagePermission, which
 * writes a PNG into the public Downloads folder and asks for storage permission through
 * XXPermissions when it is not already held. Each dismissal made here goes through the overridden
 * dismiss, which also notifies the caller's onLister. View and layout ids are looked up by name
 * through GetResourceIDUtils rather than through generated constants.
 */
package com.belsano.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nbhjq.permissions.OnPermission;
import com.nbhjq.permissions.XXPermissions;
import com.belsano.helper.utils.GetResourceIDUtils;
import com.belsano.helper.utils.NBUtils;
import com.belsano.helper.utils.ViewSaveUtils;
import com.belsano.ui.dialog.BaseDialog;
import com.belsano.ui.dialog.PromptDialog;
import com.belsano.ui.toast.ToastUtil;

import java.util.List;

public class PassportSaveAccountImage extends BaseDialog {
    private static final String TAG = PassportSaveAccountImage.class.getSimpleName();
    private Activity sContext = null;
    private LinearLayout saveImage;
    private Button cancelBt, determineBt;
    private Button userNameBt, passWordBt, qqBt;
    private TextView tv_title;
    private String userName, passWord;
    /**
     * Called from dismiss on every dismissal without a null check, so callers must pass a non-null
     * listener.
     */
    private onLister onLister;

    interface onLister {
        void dismissCallback();
    }

    public PassportSaveAccountImage(Context mContext, String userName, String passWord, onLister onLister) {
        super(mContext);
        // The cast means the dialog can only be built from an Activity; any other Context throws
        // ClassCastException here.
        sContext = (Activity) mContext;
        this.userName = userName;
        this.passWord = passWord;
        this.onLister = onLister;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(GetResourceIDUtils.getResourceId(sContext, "layout", "passport_save_account_image"));
        saveImage = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "ll_save_image"));
        cancelBt = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "btn_cancel"));
        determineBt = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "btn_determine"));
        userNameBt = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "btn_user"));
        passWordBt = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "btn_pwd"));
        qqBt = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "btn_qq"));
        tv_title = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_title"));
        // These views are looked up by name just above, so a layout missing any of those ids
        // leaves a null field and these setText calls fail.
        userNameBt.setText("账号: " + userName);
        passWordBt.setText("密码: " + passWord);
        qqBt.setText("客服QQ: " + ConstSDK.KEFU_QQ);
        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        determineBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The title is restyled to show the app name before the capture below, so the
                // saved image carries that heading.
                tv_title.setText(NBUtils.getAppName(sContext));
                tv_title.setTextColor(Color.BLACK);
                tv_title.setTextSize(18.0F);
                try {
                    Bitmap bitmap = ViewSaveUtils.viewConversionBitmap(saveImage);
                    // insertImage returns null when the insert fails, which makes Uri.parse throw;
                    // together with any exception from the capture, this skips the toast and
                    // dismiss and hands control to the fallback.
                    Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(
                            getContext().getContentResolver(), bitmap, null, null));
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    // The success toast and dismiss run only when the media store insert produced
                    // a URI.
                    ToastUtil.showShortToastCenter("账号密码截图已保存");
                    dismiss();
                } catch (Exception e) {
                    // Saving to the gallery failed; fall back to saving a file, asking for storage permission if needed
                    saveImagePermission();
                }
            }
        });
    }

    /**
     * Saves the same layout as a file, either at once when storage permission is held or after the
     * user agrees to a prompt and grants it.
     */
    private void saveImagePermission() {
        PromptDialog promptDialog = new PromptDialog(sContext)
                .setTitleText("提示")
                .setPromptText("保存账户截图，需要您授予存储权限，否则无法保存，请您点击确认进行授权")
                .setCancelText("取消")
                .setDetermineText("好的")
                .setViewWidth(290);
        // Both read and write storage permissions must already be held; holding only one takes the
        // prompt branch.
        if (XXPermissions.hasPermission(sContext, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            try {
                // The public Downloads path plus "nb" and the user name, so a user "tom" gives the
                // Downloads folder followed by "/nbtom.png".
                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) +
                        "/nb" + userName + ".png";
                ViewSaveUtils.saveView(sContext, saveImage, path);
                dismiss();
                promptDialog.dismiss();
                ToastUtil.showShortToastCenter("账号密码截图已保存");
            } catch (Exception e) {
                // On failure only a toast is shown, and this dialog stays open.
                ToastUtil.showShortToastCenter("保存失败");
            }
        } else {
            promptDialog.setDialogClickListener(new PromptDialog.onLister() {
                @Override
                public void cancelCallback() {
                    // Declining the prompt only shows a toast; nothing is saved and this dialog
                    // stays open.
                    ToastUtil.showShortToastCenter("获取权限失败，无法保存账户截图");
                }

                @Override
                public void determineCallback() {
                    // Both permissions are requested together, and the outcome arrives later in
                    // one of the two OnPermission callbacks.
                    XXPermissions.with(sContext)
                            .constantRequest()
                            .permission(Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .request(new OnPermission() {
                                @Override
                                public void hasPermission(List<String> granted, boolean all) {
                                    // The file is written only when every requested permission is
                                    // granted; a partial grant saves nothing and shows no toast,
                                    // but still closes the dialog.
                                    if (all) {
                                        try {
                                            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) +
                                                    "/nb" + userName + ".png";
                                            ViewSaveUtils.saveView(sContext, saveImage, path);
                                            ToastUtil.showShortToastCenter("账号密码截图已保存");
                                        } catch (Exception e) {
                                            ToastUtil.showShortToastCenter("保存失败");
                                        }
                                    }
                                    dismiss();
                                }

                                @Override
                                public void noPermission(List<String> denied, boolean quick) {
                                    dismiss();
                                    // The dialog is closed first either way; quick selects the
                                    // message for a permanent denial over the general failure
                                    // message.
                                    if (quick) {
                                        ToastUtil.showShortToastCenter("权限被永久拒绝，无法保存账户截图");
                                    } else {
                                        ToastUtil.showShortToastCenter("获取权限失败，无法保存账户截图");
                                    }
                                }
                            });
                }
            }).show();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The listener runs after the platform dismissal, so any dismiss call, including those in
        // the permission callbacks, reaches the caller.
        onLister.dismissCallback();
    }
}
