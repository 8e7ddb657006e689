package com.bratero.radar60g.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bratero.radar60g.R;
import com.bratero.radar60g.data.BackPointBean;

import java.util.List;

/**
 * Lists BackPointBean rows in three text columns: range, angle and elevation. The list is kept by
 * reference, not copied.
 */
public class BackPointTableAdapter extends BaseAdapter {
    /**
     * setTextSize(float) reads this value in scaled pixels.
     */
    private int TEXT_SIZE=10;
    private List<BackPointBean> list;
    private LayoutInflater inflater;

    public BackPointTableAdapter(Context context, List<BackPointBean> list) {
        this.list = list;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        BackPointBean item = (BackPointBean)getItem(position);
        ViewHolder holder;
        if (convertView == null){
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_item_back_point, null);
            holder.range = convertView.findViewById(R.id.back_point_range);
            holder.angle = convertView.findViewById(R.id.back_point_angle);
            holder.elevation = convertView.findViewById(R.id.back_point_elevation);

            convertView.setTag(holder);
        } else{
            holder = (ViewHolder) convertView.getTag();
        }

        holder.range.setText(String.valueOf(item.getRange()));
        holder.range.setTextSize(TEXT_SIZE);
        holder.angle.setText(String.valueOf(item.getAngle()));
        holder.angle.setTextSize(TEXT_SIZE);
        holder.elevation.setText(String.valueOf(item.getElevation()));
        holder.elevation.setTextSize(TEXT_SIZE);

        return convertView;
    }

    public static class ViewHolder {
        public TextView range;
        public TextView angle;
        public TextView elevation;
    }
}
