package com.fenrelio.prism;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrelio.prism.editor.TileType;

/**
 * Lists TileType.BLOCK at position 0 followed by every entry of TileType.values, so the count is
 * one more than values.
 */
final class ItemGridAdapter extends BaseAdapter {

	private TileListDialog host;

	ItemGridAdapter(TileListDialog host) {
		this.host = host;
	}

	@Override
	public final boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * No position is enabled, so list views built on this adapter treat every cell as unclickable.
	 */
	@Override
	public final boolean isEnabled(int position) {
		return false;
	}

	@Override
	public final int getCount() {
		return 1 + TileType.values.length;
	}

	@Override
	public final Object getItem(int position) {
		return (0 == position) ? TileType.BLOCK : TileType.values[position - 1];
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		TileType item = (TileType) getItem(position);
		View view = convertView;
		// Recycled views are reused; icon, name and label are all reset below so no stale tile
		// shows.
		if (null == view) {
			view = host.getLayoutInflater().inflate(R.layout.item_grid_item_layout, null);
		}
		ImageView iconView = (ImageView) view.findViewById(R.id.item_icon);
		iconView.setImageResource(item.iconRes);
		TextView nameView = (TextView) view.findViewById(R.id.item_name);
		nameView.setText(item.nameRes);
		TextView labelView = (TextView) view.findViewById(R.id.item_label);
		labelView.setText(item.labelRes);
		return view;
	}
}
