/*
 * Binds side-menu item data to list rows, each with a text label, an icon loaded from a URL with
 * Glide, and a red-dot marker. Rows are recycled through a ViewHolder kept in the view tag. The
 * selected background is decided from positions read off the shared PassportLeftPop instance, so
 * that instance must already be initialised when rows are drawn.
 */
package com.belsano.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nbbumptech.glide.Glide;
import com.belsano.helper.utils.GetResourceIDUtils;
import com.belsano.ui.data.PassportLeftPopItemData;

import java.util.ArrayList;
import java.util.List;

public class PassportLeftPopListAdapter extends BaseAdapter {
    private Context context;
    /**
     * The constructor replaces this empty list with the caller's list, so changes the popup makes
     * to items show after notifyDataSetChanged.
     */
    private List<PassportLeftPopItemData> listData = new ArrayList<PassportLeftPopItemData>();
    private LayoutInflater mLayoutInflater;

    public PassportLeftPopListAdapter(Context context, List<PassportLeftPopItemData> listData) {
        super();
        this.context = context;
        this.listData = listData;
        this.mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        final View view;
        // Views are looked up only for newly inflated rows; recycled rows reuse the holder from
        // their tag.
        if (convertView == null) {
            view = mLayoutInflater.inflate(GetResourceIDUtils.getResourceId(context, "layout", "passport_left_pop_item"), null);
            TextView tvDesc = view.findViewById(GetResourceIDUtils.getResourceId(context, "id", "tvDesc"));
            ImageView imgIcon = view.findViewById(GetResourceIDUtils.getResourceId(context, "id", "imgIcon"));
            ImageView imgRedPoint = view.findViewById(GetResourceIDUtils.getResourceId(context, "id", "imgRedPoint"));
            holder = new ViewHolder();
            holder.imgIcon = imgIcon;
            holder.tvDesc = tvDesc;
            holder.imgRedPoint = imgRedPoint;
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        PassportLeftPopItemData itemData = listData.get(position);
        String icon = itemData.getIcon();
        boolean isRed = itemData.isRedPoint();

        String desc = itemData.getDesc();
        holder.tvDesc.setText(desc);
        // INVISIBLE keeps the dot's space reserved, so labels stay aligned whether or not the dot
        // shows.
        holder.imgRedPoint.setVisibility(isRed ? View.VISIBLE : View.INVISIBLE);
        Glide.with(context).load(icon).into(holder.imgIcon);
        // Only the clicked row is shaded, and only if it is neither the hidden-button nor the
        // "kefu" row. Example: with the hidden button at 3, tapping 3 sets onItemClickPosition=3,
        // but row 3 keeps the plain colour.
        if (PassportLeftPop.getInstance().onItemClickPosition == position && PassportLeftPop.getInstance().hiddenButtonPosition != position && PassportLeftPop.getInstance().kfPosition != position) {
            view.setBackgroundResource(GetResourceIDUtils.getResourceId(context, "color", "nb_left_pop_listview_item"));
        } else {
            view.setBackgroundResource(GetResourceIDUtils.getResourceId(context, "color", "nb_left_pop_listview"));
        }
        return view;
    }

    private final class ViewHolder {
        public TextView tvDesc;
        public ImageView imgRedPoint;
        public ImageView imgIcon;
    }
}
