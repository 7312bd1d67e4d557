/*
 * Adapter for the area-code picker list, reading its entries from a caller-owned list of strings.
 * Each row is a plain padded TextView that puts two spaces before the '+' of an entry.
 */
package com.valvobex.center.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valvobex.utils.SDKUtils;

import java.util.List;

/**
 * 区号选择列表：每个条目形如 "名称+区号"，一行显示为 "名称  +区号"。
 */
public class AreaListAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<String> mAreas;

    public AreaListAdapter(Context context, List<String> areas) {
        mContext = context;
        mAreas = areas;
    }

    @Override
    public int getCount() {
        return mAreas.size();
    }

    @Override
    public Object getItem(int position) {
        return mAreas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as TextViews, so padding and gravity are set only when a new
        // view has to be created.
        TextView tv = (TextView) convertView;
        if (tv == null) {
            tv = new TextView(mContext);
            int padding = SDKUtils.dip2px(mContext, 12);
            tv.setPadding(padding, padding, padding, padding);
            tv.setGravity(Gravity.CENTER_VERTICAL);
        }
        String area = mAreas.get(position);
        int index = area.indexOf('+');
        // For "Name+86", index is 4, so the row shows "Name  +86". An entry with no '+' is shown
        // unchanged.
        tv.setText(index < 0 ? area : area.substring(0, index) + "  " + area.substring(index));
        return tv;
    }
}
