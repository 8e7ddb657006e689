/*
 * Turns a list of LogItem records into rows of the list_item_log layout for a list view. Each
 * inflated row keeps its TextViews in a ViewHolder stored as the row's tag, so a recycled row
 * skips the view lookups. getCount treats a null list as empty. getItem and getView index the list
 * directly, so they rely on the framework passing positions below getCount. getView sets the text
 * size once per new row, then on each call fills time, user and opera, and shows or hides the
 * detial and dev fields based on the item's flags.
 */
package com.bratero.radar60g.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bratero.radar60g.R;
import com.bratero.radar60g.ui.model.LogItem;

import java.util.List;

public class LogTableAdapter extends BaseAdapter {
    /**
     * Applied only when a row is first inflated, as scaled pixels, which is the unit
     * TextView.setTextSize(float) uses. Recycled rows keep the size they already have.
     */
    private int TEXT_SIZE=15;
    private List<LogItem> list;
    private LayoutInflater inflater;

    public LogTableAdapter(Context context, List<LogItem> list) {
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
        // The position doubles as the id, so ids follow the row's place in the list rather than
        // the item itself.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LogItem item = (LogItem)getItem(position);
        ViewHolder holder;
        // A row is inflated only when the framework offers no recycled view. Otherwise the holder
        // saved in the tag is reused.
        if (convertView == null){
            holder = new ViewHolder();
            // Inflating with a null parent means the layout_ attributes on the row's root element
            // are not applied.
            convertView = inflater.inflate(R.layout.list_item_log, null);
            holder.logTime = convertView.findViewById(R.id.log_time);
            holder.logUser = convertView.findViewById(R.id.log_user);
            holder.logOpera = convertView.findViewById(R.id.log_opera);
            holder.logDev = convertView.findViewById(R.id.log_dev);
            holder.logDetial = convertView.findViewById(R.id.log_detial);
            holder.devLabel = convertView.findViewById(R.id.dev_label);

            // devLabel is left out, so it keeps the size declared in the layout.
            holder.logTime.setTextSize(TEXT_SIZE);
            holder.logUser.setTextSize(TEXT_SIZE);
            holder.logOpera.setTextSize(TEXT_SIZE);
            holder.logDev.setTextSize(TEXT_SIZE);
            holder.logDetial.setTextSize(TEXT_SIZE);

            convertView.setTag(holder);
        } else{
            holder = (ViewHolder) convertView.getTag();
        }

        holder.logTime.setText(item.getTime());
        holder.logUser.setText(item.getUser());
        holder.logOpera.setText(item.getOpera());
        // Both branches set visibility because a recycled row may still carry the state of an
        // earlier item. When hidden, the old detial text stays in the view but is not shown.
        if (item.showDetial()) {
            holder.logDetial.setVisibility(View.VISIBLE);
            holder.logDetial.setText(item.getDetial());
        } else {
            holder.logDetial.setVisibility(View.GONE);
        }
        // The label and the dev value are shown or hidden together, so the label never appears
        // without its value.
        if (item.showDev()) {
            holder.logDev.setVisibility(View.VISIBLE);
            holder.devLabel.setVisibility(View.VISIBLE);
            holder.logDev.setText(item.getDev());
        } else {
            holder.logDev.setVisibility(View.GONE);
            holder.devLabel.setVisibility(View.GONE);
        }

        return convertView;
    }

    public static class ViewHolder {
        public TextView logTime;
        public TextView logUser;
        public TextView logOpera;
        public TextView logDev;
        public TextView logDetial;
        public TextView devLabel;
    }
}
