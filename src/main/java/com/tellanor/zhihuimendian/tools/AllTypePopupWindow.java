/*
 * Drop-down list of AllTypeBean names that highlights one chosen row. The caller sets a click
 * listener, shows the window under an anchor view, and calls setBackground with the chosen
 * position to move the highlight.
 */
package com.tellanor.zhihuimendian.tools;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tellanor.zhihuimendian.R;

import java.util.List;

public class AllTypePopupWindow extends PopupWindow {
    private final ListView listView;
    private final ArrayAdapter<AllTypeBean> adapter;
    /**
     * -1 means no row is highlighted, since no position equals it.
     */
    private int selected = -1;

    public AllTypePopupWindow(Context context, List<AllTypeBean> list) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.popup_all_type, null);
        listView = (ListView) view.findViewById(R.id.all_type_list);
        adapter = new ArrayAdapter<AllTypeBean>(context, android.R.layout.simple_list_item_1, list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base adapter builds the row but would take its text from toString, so the
                // name is set explicitly. Every row is recoloured because rows are recycled.
                TextView name = (TextView) super.getView(position, convertView, parent);
                name.setText(getItem(position).getName());
                name.setTextColor(Color.BLACK);
                name.setBackgroundColor(position == selected ? Color.LTGRAY : Color.WHITE);
                return name;
            }
        };
        listView.setAdapter(adapter);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being focusable and outside-touchable, with a background drawable set, lets a touch
        // outside the window dismiss it.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    public void setOnItemClick(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    /**
     * Only moves the highlight and redraws the list; it does not dismiss the window.
     */
    public void setBackground(int position) {
        selected = position;
        adapter.notifyDataSetChanged();
    }

    public void showPopupWindow(View anchor) {
        showAsDropDown(anchor);
    }
}
