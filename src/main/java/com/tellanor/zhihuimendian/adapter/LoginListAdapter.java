/*
 * Lists saved logins by username and forwards row taps and delete-icon taps, by position, to two
 * optional callbacks. The adapter keeps the caller's list reference, so the caller edits that list
 * and then calls notifyDataSetChanged to refresh the rows.
 */
package com.tellanor.zhihuimendian.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellanor.zhihuimendian.R;
import com.tellanor.zhihuimendian.entity.Login_user;

import java.util.List;

public class LoginListAdapter extends BaseAdapter {
    private Context mContext;
    private List<Login_user> list;
    private OnItemClickListener onItemClickListener;
    private OnDelBtnClickListener onDelBtnClickListener;

    public interface OnItemClickListener {
        void onItemClicked(int position);
    }

    public interface OnDelBtnClickListener {
        void onDelBtnClicked(int position);
    }

    public LoginListAdapter(Context context, List<Login_user> list) {
        this.mContext = context;
        this.list = list;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setOnDelBtnClickListener(OnDelBtnClickListener listener) {
        this.onDelBtnClickListener = listener;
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
        // The position doubles as the id, so ids shift when an earlier row is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled view is offered; a recycled view keeps its old
        // listeners until they are replaced below.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_login_list, parent, false);
        }
        TextView name = convertView.findViewById(R.id.item_login_name);
        ImageView delete = convertView.findViewById(R.id.item_login_delete);
        name.setText(list.get(position).getUsername());
        // Listeners are reattached on every bind so that the captured position always matches the
        // row now shown; a tap that comes before a listener is set is ignored.
        convertView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClicked(position);
            }
        });
        delete.setOnClickListener(v -> {
            if (onDelBtnClickListener != null) {
                onDelBtnClickListener.onDelBtnClicked(position);
            }
        });
        return convertView;
    }
}
