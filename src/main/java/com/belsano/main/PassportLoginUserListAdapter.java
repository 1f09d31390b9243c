/*
 * Lists saved login accounts, showing either the masked name or the full name on each row. Tapping
 * a name reports both names to the listener. Tapping delete opens a confirmation dialog;
 * confirming removes the record through Passport, and if no users remain the listener is told so.
 */
package com.belsano.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belsano.helper.utils.GetResourceIDUtils;
import com.belsano.helper.utils.NBUtils;
import com.belsano.ui.data.PassportUserListData;
import com.belsano.ui.dialog.PromptDialog;
import com.belsano.ui.toast.ToastUtil;

import java.util.LinkedList;

public class PassportLoginUserListAdapter extends BaseAdapter {
    private LinkedList<PassportUserListData> mData;
    private Context sContext;
    private PassportLoginUserListListener listener;

    public PassportLoginUserListAdapter(LinkedList<PassportUserListData> data, Context context,PassportLoginUserListListener listener) {
        mData = data;
        sContext = context;
        this.listener=listener;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call without reusing convertView; passing parent with
        // attachToRoot false gives it the parent's layout params.
        convertView = LayoutInflater.from(sContext).inflate(
                GetResourceIDUtils.getResourceId(sContext, "layout", "passport_username_list_item"), parent, false);
        ImageView imgDelete = convertView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "imgDelete"));
        TextView userNameTv = convertView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "userTv"));
        TextView userHideTv = convertView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "userHideTv"));
        RelativeLayout rlDelete = convertView.findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "rlDelete"));
        imgDelete.setBackgroundResource(mData.get(position).getDeleteIcon());
        userNameTv.setText(mData.get(position).getUserName());
        userHideTv.setText(mData.get(position).getHideUserName());
        // Both TextViews are filled, but only one is shown: the masked name when it is non-empty,
        // otherwise the full name.
        if(userHideTv.getText().length()>0){
            userHideTv.setVisibility(View.VISIBLE);
            userNameTv.setVisibility(View.GONE);
        }else{
            userHideTv.setVisibility(View.GONE);
            userNameTv.setVisibility(View.VISIBLE);
        }
        // Both name views share one handler, and the delete icon and its container share another,
        // so the whole row area reacts.
        userNameTv.setOnClickListener(v -> selectedOnClick(userNameTv,userHideTv));
        userHideTv.setOnClickListener(v -> selectedOnClick(userNameTv,userHideTv));
        imgDelete.setOnClickListener(v -> deleteOnClick(userNameTv));
        rlDelete.setOnClickListener(v -> deleteOnClick(userNameTv));
        return convertView;
    }
    /**
     * The full name is read even when only the masked view is visible; the second argument is
     * empty when the row has no masked name.
     */
    private void selectedOnClick(TextView userNameTv,TextView userHideTv){
        if (null!=listener)
            listener.selectedClick(userNameTv.getText().toString(),userHideTv.getText().toString());
    }
    /**
     * The record is removed by the full name from userNameTv. Phone numbers appear masked through
     * hidePhone4 only in the prompt text.
     */
    private void deleteOnClick(TextView userNameTv){
        String user = userNameTv.getText().toString();
        new PromptDialog(sContext).setPromptText("您确定要删除账号“" + (NBUtils.isPhoneNumber(user) ? NBUtils.hidePhone4(user) : user) + "”的登录记录（不删除账号数据）").setDetermineText("确定").setCancelText("取消").setViewWidth(290).
                setDialogClickListener(new PromptDialog.onLister() {
                    @Override
                    public void cancelCallback() {
                        // Cancelling also calls deleteOverClick, so the caller can close or
                        // refresh either way.
                        if (null!=listener)
                            listener.deleteOverClick();
                    }

                    @Override
                    public void determineCallback() {
                        // Removes the record, confirms with a toast, calls deleteOverClick, then
                        // checks the remaining users. setUserNull follows deleteOverClick only
                        // when the list is null or empty.
                        Passport.getInstance().removeUser(user);
                        ToastUtil.showShortToastCenter("删除成功");
                        if (null!=listener)
                            listener.deleteOverClick();
                        LinkedList<String> users = Passport.getInstance().getUsers();
                        if ((users == null || users.size() == 0)) {
                            if (null!=listener)
                                listener.setUserNull();
                        }
                    }
                }).show();
    }
    /**
     * selectedClick gets the full and masked names, deleteOverClick ends either dialog outcome,
     * and setUserNull follows the deletion of the last saved account.
     */
    public interface PassportLoginUserListListener{
        void selectedClick(String userName,String userHideName);
        void deleteOverClick();
        void setUserNull();
    }
}
