/*
 * Item for the login screen's account dropdown, holding a name, its masked form computed once at
 * construction, and a delete icon int.
 */
package com.belsano.ui.data;

import com.belsano.helper.utils.NBUtils;

/**
 * 登录界面账号下拉列表项
 */
public class PassportUserListData {
    private String userName;
    // 手机号账号显示的隐藏中间四位的号码，其他账号为 ""
    private String hideUserName;
    private int deleteIcon;

    public PassportUserListData(String userName, int deleteIcon) {
        this.userName = userName;
        // Same rule as the quick-login item: "13812345678" becomes "138****5678", while a
        // non-phone name or null gets "".
        this.hideUserName = NBUtils.isPhoneNumber(userName) ? NBUtils.hidePhone4(userName) : "";
        this.deleteIcon = deleteIcon;
    }

    public String getUserName() {
        return userName;
    }

    public String getHideUserName() {
        return hideUserName;
    }

    public int getDeleteIcon() {
        return deleteIcon;
    }
}
