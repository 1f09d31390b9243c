/*
 * Renders the saved login records as rows in a popup list and writes the user's choice back into a
 * set of selector views that the caller owns. Tapping a row's avatar, name, time or middle area
 * copies that row's names and avatar into the selector, recomputes its last-login message from
 * Passport and closes the popup. Tapping a row's delete icon or area opens a confirmation prompt;
 * on confirm the record is removed from Passport and the selector is refreshed from Passport's
 * remaining users, or switched to an empty state when none remain. The selector views, the popup
 * and the list are all handed in through the constructor.
 */
package com.belsano.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belsano.helper.utils.GetResourceIDUtils;
import com.belsano.helper.utils.NBUtils;
import com.belsano.ui.data.PassportSwitchUserListData;
import com.belsano.ui.dialog.PromptDialog;
import com.belsano.ui.toast.ToastUtil;

import java.util.LinkedList;

/************************************
 * 快速登录记录列表的适配器
 ***********************************/
public class PassportSwiftUserListAdapter extends BaseAdapter {

    /**
     * Used to inflate rows, to resolve layout, id and drawable names to resource ids, and to load
     * the down-arrow drawable.
     */
    private Context sContext = null;

    //ListView 显示的内容
    private LinkedList<PassportSwitchUserListData> mData = null;

    //这三个TextView用来显示左按钮的信息
    private TextView username;
    /**
     * Shares its visibility rule with username: the code below always shows one of the two and
     * hides the other.
     */
    private TextView hideUserName;
    private TextView times;

    //点击左按钮之后的下箭头的弹出列表框
    private PopupWindow popupWindow;

    //左按钮显示的用户头像
    private ImageView imgUser;

    //点击左按钮后的弹出框消失之后的下箭头
    private ImageView imgBottom;

    //构造函数
    public PassportSwiftUserListAdapter(LinkedList<PassportSwitchUserListData> mData,
                                        Context sContext,
                                        ImageView imgBottom,
                                        ImageView imgUser,
                                        TextView username,
                                        TextView hideUserName,
                                        TextView times,
                                        PopupWindow popupWindow) {
        // The list is stored by reference, so getCount and getItem read whatever the caller's list
        // holds at the time of each call.
        this.mData = mData;
        this.sContext = sContext;
        // These views and the popup belong to the collapsed selector outside the list; the adapter
        // only writes to them.
        this.imgBottom = imgBottom;
        this.imgUser = imgUser;
        this.username = username;
        this.hideUserName = hideUserName;
        this.times = times;
        this.popupWindow = popupWindow;
    }

    //在界面上显示的列表项数量
    @Override
    public int getCount() {
        return mData.size();
    }

    //调用此函数来显示包含的对象 该可以是从0到列表项数量-1的任何整数
    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    //列表项的标识
    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes for every later row when an earlier record is
        // removed from the list.
        return position;
    }

    //视图控制
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        //实现显示布局的控制
        convertView = LayoutInflater.from(sContext).inflate(
                GetResourceIDUtils.getResourceId(sContext, "layout", "passport_switch_username_list_item"),
                parent,
                false);

        //删除图标
        ImageView img = convertView.findViewById(
                GetResourceIDUtils.getResourceId(sContext, "id", "imgDelete"));

        //显示用户名左边的头像
        ImageView imgUser = convertView.findViewById(
                GetResourceIDUtils.getResourceId(sContext, "id", "imgUser"));

        //显示用户名
        TextView username = convertView.findViewById(
                GetResourceIDUtils.getResourceId(sContext, "id", "tv_user"));

        //显示隐藏部分号码的用户名
        TextView hideUserName = convertView.findViewById(
                GetResourceIDUtils.getResourceId(sContext, "id", "tv_user_hide"));

        //显示距离上次登录的时间
        TextView times = convertView.findViewById(
                GetResourceIDUtils.getResourceId(sContext, "id", "tv_msg"));

        //左边显示的头像布局
        LinearLayout loginUserLayout = convertView.findViewById(
                GetResourceIDUtils.getResourceId(sContext, "id", "userLl"));

        //删除按钮布局
        RelativeLayout deleteLayout = convertView.findViewById(
                GetResourceIDUtils.getResourceId(sContext, "id", "rlDelete"));

        //控制删除图标
        img.setBackgroundResource(mData.get(position).getDeleteIcon());

        //控制用户名左边头像
        imgUser.setBackgroundResource(mData.get(position).getUserIcon());

        //控制距离上次登录的时间显示
        times.setText(mData.get(position).getTimeMsg());

        //显示全部的用户名
        username.setText(mData.get(position).getUserName());

        //显示隐藏部分号码后的用户名
        hideUserName.setText(mData.get(position).getHideUserName());

        //有隐藏后的用户名时显示隐藏后的用户名，否则显示全部的用户名
        if (hideUserName.getText().length() > 0) {
            // A row shows its masked name whenever the data supplies a non-empty one and otherwise
            // falls back to the full name.
            hideUserName.setVisibility(View.VISIBLE);
            username.setVisibility(View.GONE);
        } else {
            hideUserName.setVisibility(View.GONE);
            username.setVisibility(View.VISIBLE);
        }

        //点击列表项中的头像，选中该账号
        imgUser.setOnClickListener(v -> selectedOnClick(imgUser, username, hideUserName));

        //点击列表项中的用户名，选中该账号
        username.setOnClickListener(v -> selectedOnClick(imgUser, username, hideUserName));

        //点击列表项中的隐藏后的用户名，选中该账号
        hideUserName.setOnClickListener(v -> selectedOnClick(imgUser, username, hideUserName));

        //点击列表项中的时间，选中该账号
        times.setOnClickListener(v -> selectedOnClick(imgUser, username, hideUserName));

        //点击列表项中的中间布局，选中该账号
        loginUserLayout.setOnClickListener(v -> selectedOnClick(imgUser, username, hideUserName));

        //点击列表项中的删除图标，删除该账号的登录记录
        img.setOnClickListener(v -> deleteOnClick(username));

        //点击列表项中的删除布局，删除该账号的登录记录
        deleteLayout.setOnClickListener(v -> deleteOnClick(username));

        // A new row is inflated on every call, even when convertView is offered, so rows are never
        // reused. The row's local views shadow the adapter fields of the same names, which is why
        // each listener passes this row's own views into the handlers.
        return convertView;
    }

    //选中左按钮列表指定的账号
    private void selectedOnClick(ImageView userImage,
                                 TextView userNameView,
                                 TextView hideNameView) {
        //恢复下箭头图标
        imgBottom.setBackground(sContext.getDrawable(GetResourceIDUtils.getResourceId(sContext, "drawable", "nb_ic_arrows_bottom")));
        //使用选中的名字更新左按钮的显示
        username.setText(userNameView.getText().toString());
        // Both names are copied from the row, but the last-login message is looked up again from
        // Passport by the full name, so it works even when the row shows only the masked name.
        hideUserName.setText(hideNameView.getText().toString());
        //更新当前选中的账号离上次登录的时间
        times.setText(Passport.getInstance().getLoginIntervalTimeMsg(userNameView.getText().toString()));
        //更新当前选中的账号的头像
        imgUser.setBackground(userImage.getBackground());
        //有隐藏后的用户名时显示隐藏后的用户名
        String userNameStr = hideNameView.getText().toString();
        // The selector follows the same rule as the row: an empty masked name means the full name
        // is shown.
        if (userNameStr == null || userNameStr.equals("")) {
            username.setVisibility(View.VISIBLE);
            hideUserName.setVisibility(View.GONE);
        } else {
            username.setVisibility(View.GONE);
            hideUserName.setVisibility(View.VISIBLE);
        }
        //关闭弹出框
        popupWindow.dismiss();
    }

    //点击删除按钮后，确认删除该账号的登录记录
    private void deleteOnClick(TextView userNameView) {
        // The full name, not the masked text, drives both the prompt and the removal below.
        String userName = userNameView.getText().toString();
        // Phone numbers are masked with hidePhone4 in the prompt and other names are shown as they
        // are; nothing is removed until the user confirms.
        new PromptDialog(sContext)
                .setPromptText("您确定要删除账号“" + (NBUtils.isPhoneNumber(userName) ? NBUtils.hidePhone4(userName) : userName) + "”的登录记录（不删除账号数据）")
                .setDetermineText("确定")
                .setCancelText("取消")
                .setViewWidth(290)
                .setDialogClickListener(new PromptDialog.onLister() {
                    @Override
                    public void cancelCallback() {
                        // Cancelling only closes the popup and restores the down arrow; the record
                        // and the selector text stay unchanged.
                        popupWindow.dismiss();
                        imgBottom.setBackground(sContext.getDrawable(GetResourceIDUtils.getResourceId(sContext, "drawable", "nb_ic_arrows_bottom")));
                    }

                    @Override
                    public void determineCallback() {
                        popupWindow.dismiss();
                        imgBottom.setBackground(sContext.getDrawable(GetResourceIDUtils.getResourceId(sContext, "drawable", "nb_ic_arrows_bottom")));

                        // The record is removed through Passport by full name, and the selector is
                        // then refreshed from Passport's user list rather than from mData.
                        Passport.getInstance().removeUser(userName);

                        ToastUtil.showShortToastCenter("删除成功");

                        //判断是否还有其他账号，如果已没有账号则在左按钮上显示“无登录记录”
                        LinkedList<String> users = Passport.getInstance().getUsers();
                        // A null or empty user list puts the selector into the empty state: the
                        // arrow is hidden but keeps its space, the masked name is cleared, and
                        // placeholder text asks the user to log in another way.
                        if (users == null || users.size() == 0) {
                            imgBottom.setVisibility(View.INVISIBLE);
                            username.setText("无登录记录");
                            username.setVisibility(View.VISIBLE);
                            hideUserName.setText("");
                            hideUserName.setVisibility(View.GONE);
                            times.setText("请使用其他方式登录");
                        } else {//更新左按钮的用户信息
                            // When other users remain, the selector switches to Passport's last
                            // user; a null or empty result leaves the selector text unchanged.
                            String user = Passport.getInstance().lastUser();
                            //判断user是否为空
                            if (user != null && !user.equals("")) {
                                username.setText(user);
                                times.setText(Passport.getInstance().getLoginIntervalTimeMsg(user));
                                // A phone number is shown in masked form; any other name is also
                                // stored in hideUserName but kept hidden, so username stays the
                                // visible view.
                                if (NBUtils.isPhoneNumber(user)) {
                                    hideUserName.setText(NBUtils.hidePhone4(user));
                                    username.setVisibility(View.GONE);
                                    hideUserName.setVisibility(View.VISIBLE);
                                } else {
                                    hideUserName.setText(user);
                                    username.setVisibility(View.VISIBLE);
                                    hideUserName.setVisibility(View.GONE);
                                }
                            }//end if(last user name !=null)
                        }
                    }
                })
                .show();
    }

}
