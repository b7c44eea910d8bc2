/*
 * Feeds the device-selection ListView from a list of Device objects handed over through setItems.
 * Each row is inflated once, its five TextViews are cached in a ViewHolder stored as the view tag,
 * and on reuse every view is rewritten from the Device at that position, with the labels chosen by
 * the device's flags.
 */
package mjw.remotecs3.devices;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ctrl.remotecs3.R;

public class DeviceAdapter extends BaseAdapter {
	Context context;
	/**
	 * Stays null until setItems is called; getCount and getView both read it, so setItems must run
	 * before the adapter is attached to a list.
	 */
	List items = null;

	/**
	 * Only the context is kept; the rows come solely from setItems.
	 */
	public DeviceAdapter(Context context, int resourceId, Device[] objects) {
		this.context = context;
	}

	void setItems(List newItems) {
		this.items = newItems;
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = View.inflate(this.context, R.layout.selectcs3_item, null);
			viewHolder = new ViewHolder();
			viewHolder.nameView = (TextView) convertView.findViewById(R.id.textCS2Name);
			viewHolder.snView = (TextView) convertView.findViewById(R.id.textCS2SN);
			viewHolder.ipView = (TextView) convertView.findViewById(R.id.textCS2IP);
			viewHolder.ipLabelView = (TextView) convertView.findViewById(R.id.textCS2IP_Label);
			viewHolder.snLabelView = (TextView) convertView.findViewById(R.id.textCS2SN_Label);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Every branch below sets all five views, so a recycled row never keeps text from the
		// device it showed before.
		Device device = (Device) this.items.get(position);
		// The saved device and the add-new row use the description as the IP label and blank the
		// SN label; any other device gets the fixed labels "IP: " and "SN: ".
		if (device.inUse) {
			viewHolder.nameView.setText(device.name);
			viewHolder.ipLabelView.setText(device.description);
			viewHolder.ipView.setText(device.ip);
			viewHolder.snView.setText(device.serialNumber);
			viewHolder.snLabelView.setText("");
		} else {
			if (device.isAddNew) {
				viewHolder.nameView.setText(device.name);
				viewHolder.ipView.setText(device.ip);
				viewHolder.ipLabelView.setText(device.description);
				viewHolder.snView.setText(device.serialNumber);
				viewHolder.snLabelView.setText("");
			} else {
				viewHolder.nameView.setText(device.name);
				viewHolder.ipView.setText(device.ip);
				viewHolder.ipLabelView.setText("IP: ");
				viewHolder.snView.setText(device.serialNumber);
				viewHolder.snLabelView.setText("SN: ");
			}
		}

		return convertView;
	}

	static class ViewHolder {
		TextView nameView;
		TextView snView;
		TextView snLabelView;
		TextView ipView;
		TextView ipLabelView;
	}
}
