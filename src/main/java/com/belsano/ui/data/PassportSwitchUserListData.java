/*
 * Data for one account row in the quick-login list: the user name, a time text and two icon ints,
 * all passed through unchanged. The masked form of the name is computed once in the constructor.
 */
package com.belsano.ui.data;

import com.belsano.helper.utils.NBUtils;

/**
 * 快速登录账号列表项
 */
public class PassportSwitchUserListData {
    private String userName;
    // 手机号账号显示的隐藏中间四位的号码，其他账号为 ""
    private String hideUserName;
    private String timeMsg;
    private int userIcon;
    private int deleteIcon;

    public PassportSwitchUserListData(String userName, String timeMsg, int userIcon, int deleteIcon) {
        this.userName = userName;
        // Only an 11-digit number starting with 1 is masked, e.g. "13812345678" becomes
        // "138****5678"; any other name, including null, gives "".
        this.hideUserName = NBUtils.isPhoneNumber(userName) ? NBUtils.hidePhone4(userName) : "";
        this.timeMsg = timeMsg;
        this.userIcon = userIcon;
        this.deleteIcon = deleteIcon;
    }

    public String getUserName() {
        return userName;
    }

    public String getHideUserName() {
        return hideUserName;
    }

    public String getTimeMsg() {
        return timeMsg;
    }

    public int getUserIcon() {
        return userIcon;
    }

    public int getDeleteIcon() {
        return deleteIcon;
    }
}
