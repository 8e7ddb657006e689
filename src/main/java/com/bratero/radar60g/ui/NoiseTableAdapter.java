/*
 * Turns a list of NoiseItem records into rows of eight text cells from the list_item_noise layout.
 * It follows the same recycling pattern as the log adapter: a ViewHolder holding the eight
 * TextViews is stored in the row's tag and fetched again when the framework hands back an old row.
 * getCount treats a null list as empty, while getItem indexes the list directly. Unlike the log
 * adapter, getView reapplies the text size to every cell on each bind, not only when a row is
 * inflated. Item ids are simply list positions.
 */
package com.bratero.radar60g.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bratero.radar60g.R;
import com.bratero.radar60g.ui.model.NoiseItem;

import java.util.List;

public class NoiseTableAdapter extends BaseAdapter {
    /**
     * Reapplied to each cell on every getView call, in scaled pixels, the unit of
     * TextView.setTextSize(float).
     */
    private int TEXT_SIZE=10;
    private List<NoiseItem> list;
    private LayoutInflater inflater;

    public NoiseTableAdapter(Context context, List<NoiseItem> list) {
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
        // The id tracks the list position, so the same item gets a new id if it moves.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        NoiseItem item = (NoiseItem)getItem(position);
        ViewHolder holder;
        // The view lookups run only for a newly inflated row. A recycled row gets its holder back
        // from the tag set below.
        if (convertView == null){
            holder = new ViewHolder();
            // Inflating with a null parent means the layout_ attributes on the row's root element
            // are not applied.
            convertView = inflater.inflate(R.layout.list_item_noise, null);
            holder.value_1 = convertView.findViewById(R.id.value_1);
            holder.value_2 = convertView.findViewById(R.id.value_2);
            holder.value_3 = convertView.findViewById(R.id.value_3);
            holder.value_4 = convertView.findViewById(R.id.value_4);
            holder.value_5 = convertView.findViewById(R.id.value_5);
            holder.value_6 = convertView.findViewById(R.id.value_6);
            holder.value_7 = convertView.findViewById(R.id.value_7);
            holder.value_8 = convertView.findViewById(R.id.value_8);

            convertView.setTag(holder);
        } else{
            holder = (ViewHolder) convertView.getTag();
        }

        // Cell N takes the value of getVN. All eight are overwritten on each bind, so no text from
        // a previous item survives in a recycled row.
        holder.value_1.setText(item.getV1());
        holder.value_1.setTextSize(TEXT_SIZE);
        holder.value_2.setText(item.getV2());
        holder.value_2.setTextSize(TEXT_SIZE);
        holder.value_3.setText(item.getV3());
        holder.value_3.setTextSize(TEXT_SIZE);
        holder.value_4.setText(item.getV4());
        holder.value_4.setTextSize(TEXT_SIZE);
        holder.value_5.setText(item.getV5());
        holder.value_5.setTextSize(TEXT_SIZE);
        holder.value_6.setText(item.getV6());
        holder.value_6.setTextSize(TEXT_SIZE);
        holder.value_7.setText(item.getV7());
        holder.value_7.setTextSize(TEXT_SIZE);
        holder.value_8.setText(item.getV8());
        holder.value_8.setTextSize(TEXT_SIZE);

        return convertView;
    }

    /**
     * Caches the eight cell views, so a recycled row needs no findViewById calls.
     */
    public static class ViewHolder {
        public TextView value_1;
        public TextView value_2;
        public TextView value_3;
        public TextView value_4;
        public TextView value_5;
        public TextView value_6;
        public TextView value_7;
        public TextView value_8;
    }
}
