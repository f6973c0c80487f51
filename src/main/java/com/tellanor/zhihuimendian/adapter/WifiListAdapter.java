/*
 * Lists Wi-Fi scan results with a password field and a connect button in each row. It reports the
 * chosen network's SSID, the typed password and the BSSID to one optional listener.
 */
package com.tellanor.zhihuimendian.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tellanor.zhihuimendian.R;

import java.util.List;

public class WifiListAdapter extends RecyclerView.Adapter<WifiListAdapter.ViewHolder> {
    private Context mContext;
    private List<ScanResult> list;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(String ssid, String pass, String bssid);
    }

    public WifiListAdapter(Context context, List<ScanResult> list) {
        this.mContext = context;
        this.list = list;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_wifi_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ScanResult result = list.get(position);
        holder.name.setText(result.SSID);
        // Holders are reused across rows, so the field is cleared on each bind; otherwise a
        // password typed for one network would appear beside another.
        holder.pass.setText("");
        holder.connect.setOnClickListener(v -> {
            if (listener != null) {
                // The password is read when the button is tapped, not when the row is bound, so it
                // holds whatever the user last typed in this row.
                listener.onItemClick(result.SSID, holder.pass.getText().toString(), result.BSSID);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        EditText pass;
        Button connect;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.item_wifi_name);
            pass = itemView.findViewById(R.id.item_wifi_pass);
            connect = itemView.findViewById(R.id.item_wifi_connect);
        }
    }
}
