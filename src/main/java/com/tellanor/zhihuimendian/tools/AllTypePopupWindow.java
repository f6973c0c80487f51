package com.tellanor.zhihuimendian.tools;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tellanor.zhihuimendian.R;

import java.util.List;

public class AllTypePopupWindow extends PopupWindow {
    private final ListView listView;
    private final TypeAdapter adapter;
    private int selected = -1;

    public AllTypePopupWindow(Context context, List<AllTypeBean> list) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.popup_all_type, null);
        listView = (ListView) view.findViewById(R.id.all_type_list);
        adapter = new TypeAdapter(context, list);
        listView.setAdapter(adapter);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    public void setOnItemClick(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    public void setBackground(int position) {
        selected = position;
        adapter.notifyDataSetChanged();
    }

    public void showPopupWindow(View anchor) {
        showAsDropDown(anchor);
    }

    private class TypeAdapter extends BaseAdapter {
        private final Context context;
        private final List<AllTypeBean> list;

        TypeAdapter(Context context, List<AllTypeBean> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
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
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_all_type, parent, false);
            }
            TextView name = (TextView) convertView.findViewById(R.id.all_type_name);
            name.setText(list.get(position).getName());
            convertView.setBackgroundColor(position == selected ? Color.LTGRAY : Color.WHITE);
            return convertView;
        }
    }
}
