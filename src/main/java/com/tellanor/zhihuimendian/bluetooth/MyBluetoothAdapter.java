/*
 * Adapts a list of Bluetooth devices into list rows that show each device's name, with a status
 * icon shown only on the row whose address equals Consts.MAC. Rows are recycled through a
 * ViewHolder stored as the view's tag. The list passed in is kept by reference, not copied.
 */
package com.tellanor.zhihuimendian.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellanor.zhihuimendian.R;
import com.tellanor.zhihuimendian.tools.Consts;

import java.util.List;

public class MyBluetoothAdapter extends BaseAdapter {
	private List<BluetoothDevice> items = null;
	private Context mContext;
	
	public MyBluetoothAdapter(Context context, List<BluetoothDevice> items)
	{
		this.items = items;
		this.mContext = context;
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty, so the list view asks for no rows and getView never reads
		// from a null list.
		return items == null?0:items.size();
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View itemView, ViewGroup parent) {
		ViewHolder holder = null;
		// A row is inflated only when the list view offers no recycled view; a recycled view
		// brings back its holder from the tag.
		if (itemView == null) {
			holder = new ViewHolder();
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, null);
            itemView.setTag(holder); 
		} else {
			holder = (ViewHolder)itemView.getTag();
		}
		
		// The child views are looked up again on every call, recycled or not, so the holder's
		// fields always point at the current row's children.
		holder.mName = (TextView) itemView.findViewById(R.id.id_name);
		holder.mState = (ImageView) itemView.findViewById(R.id.id_status);
		
		BluetoothDevice device = items.get(position);
		// Visibility is set in both branches because a recycled row may still show the icon from
		// the device it showed before.
		if (Consts.MAC.equals(device.getAddress())) {
			holder.mState.setImageResource(R.drawable.blue_ok);
			holder.mState.setVisibility(View.VISIBLE);
		}else{
			holder.mState.setVisibility(View.GONE);
		}
		
		holder.mName.setText(device.getName());
		
		return itemView;
	}
	
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	public final class ViewHolder {  
        public TextView mName;
        public ImageView mState;
    }
}
