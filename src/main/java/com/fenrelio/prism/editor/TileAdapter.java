/*
 * Adapts TileType.values for two views: the toolbox grid shows bare ImageViews, and the choice
 * dialog inflates a row with icon, name and label. Position, item ID and array index are the same
 * number, so a click listener can map a position back to its tile with getItem.
 */
package com.fenrelio.prism.editor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrelio.prism.R;

/**
 * The tiles in TileType.values order: icons only for the toolbox grid, or icon, name and label
 * for the tile choice dialog.
 */
final class TileAdapter extends BaseAdapter {
	private final Editor editor;
	private final boolean iconsOnly;

	TileAdapter(Editor editor, boolean iconsOnly) {
		this.editor = editor;
		this.iconsOnly = iconsOnly;
	}

	@Override
	public int getCount() {
		return TileType.values.length;
	}

	@Override
	public TileType getItem(int position) {
		return TileType.values[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TileType tile = getItem(position);
		if (iconsOnly) {
			// A recycled view is reused as it is; the cast relies on convertView coming from this
			// adapter in the same mode.
			ImageView icon = (convertView == null) ? new ImageView(editor) : (ImageView) convertView;
			icon.setImageResource(tile.iconRes);
			return icon;
		}
		View view = (convertView == null)
			? editor.getLayoutInflater().inflate(R.layout.item_grid_item_layout, null) : convertView;
		((ImageView) view.findViewById(R.id.item_icon)).setImageResource(tile.iconRes);
		((TextView) view.findViewById(R.id.item_name)).setText(tile.nameRes);
		((TextView) view.findViewById(R.id.item_label)).setText(tile.labelRes);
		return view;
	}
}
