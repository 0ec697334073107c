/*
 * Defines the editor's placeable tiles. The static initializer builds values by index from three
 * parallel arrays of thirty entries each: ICON_RES, CODES and LABEL_RES. Each tile's name string
 * is found by reflection as the string resource whose name matches the drawable's field name.
 * BLOCK and EMPTY are built separately and are not part of values. Instances are immutable and can
 * only be created here.
 */
package com.fenrelio.prism.editor;

import com.fenrelio.prism.R;

import java.lang.reflect.Field;

public final class TileType {
	private static final int[] ICON_RES = {
		R.drawable.tool_mirror1,
		R.drawable.tool_mirror2,
		R.drawable.tool_mirror3,
		R.drawable.tool_mirror4,
		R.drawable.tool_mirror5,
		R.drawable.tool_rmirror1,
		R.drawable.tool_rmirror2,
		R.drawable.tool_rmirror3,
		R.drawable.tool_rmirror4,
		R.drawable.tool_rmirror5,
		R.drawable.tool_link1,
		R.drawable.tool_link2,
		R.drawable.tool_link3,
		R.drawable.tool_link4,
		R.drawable.tool_link5,
		R.drawable.tool_red,
		R.drawable.tool_orange,
		R.drawable.tool_yellow,
		R.drawable.tool_green,
		R.drawable.tool_blue,
		R.drawable.tool_indigo,
		R.drawable.tool_violet,
		R.drawable.tool_white,
		R.drawable.tool_remove1,
		R.drawable.tool_remove2,
		R.drawable.tool_remove3,
		R.drawable.tool_remove4,
		R.drawable.tool_blocker,
		R.drawable.tool_blocker2,
		R.drawable.tool_blocker3,
	};

	/**
	 * Read with EditorLevel's masks, the low five bits give the kind and the upper three the
	 * variant: 0x42 has kind 2 and variant 2. The start code 0x10 and the finish code 0x11 are
	 * kinds 16 and 17, which buildCells requires.
	 */
	private static final byte[] CODES = { 0x02, 0x22, 0x42, 0x62,
		(byte)0x82, 0x03, 0x23, 0x43, 0x63, (byte)0x83, 0x11, 0x07,
		0x27, 0x47, 0x67, 0x10, 0x09, 0x0d, 0x0a, 0x0b, 0x0c, 0x0f,
		0x2f, 0x05, 0x06, 0x08, 0x04, 0x0e, 0x2e, 0x4e,
	};

	private static final int[] LABEL_RES = {
		R.string.tile_points_label, R.string.tile_points_label, R.string.tile_points_label,
		R.string.tile_points_label, R.string.tile_points_label, R.string.tile_minus_label,
		R.string.tile_minus_label, R.string.tile_minus_label, R.string.tile_minus_label,
		R.string.tile_minus_label, R.string.tile_finish_label, R.string.tile_direction_label,
		R.string.tile_direction_label, R.string.tile_direction_label, R.string.tile_direction_label,
		R.string.tile_start_label, R.string.tile_bomb_label, R.string.tile_life_label,
		R.string.tile_turn_left_label, R.string.tile_turn_right_label, R.string.tile_power_label,
		R.string.tile_moving_label, R.string.tile_moving_label, R.string.tile_raise_label,
		R.string.tile_lower_label, R.string.tile_launch_label, R.string.tile_teleport_label,
		R.string.tile_multiplier_label, R.string.tile_multiplier_label, R.string.tile_multiplier_label,
	};

	/**
	 * The length follows ICON_RES, so CODES and LABEL_RES must have at least as many entries.
	 */
	public static final TileType[] values = new TileType[ICON_RES.length];

	public static final TileType BLOCK, EMPTY;

	// Finds the string resource that has the same name as the given drawable.
	private static int findNameRes(int iconRes) {
		try {
			Field[] fields = R.drawable.class.getFields();

			for (int i = 0; i < fields.length; i++) {
				// Compares every public drawable field's value, then looks up the first match's
				// name in R.string. Any failure, including a missing string, ends in the
				// RuntimeException and aborts class initialization.
				if (fields[i].getInt(null) == iconRes) {
					return R.string.class.getField(fields[i].getName())
						.getInt(null);
				}
			}
		} catch (Throwable t) {}

		throw new RuntimeException();
	}

	static {
		for (int i = 0; i < ICON_RES.length; i++) {
			values[i] = new TileType(ICON_RES[i],
				findNameRes(ICON_RES[i]), LABEL_RES[i], CODES[i]);
		}

		// Code 1 is the kind that EditorLevel gives a random variant in its upper three bits.
		BLOCK = new TileType(R.drawable.tool_wall,
			R.string.block, R.string.block_click, (byte)1);

		// Code 0 is the value that buildCells treats as an empty cell.
		EMPTY = new TileType(R.drawable.tool_erase,
			R.string.empty, R.string.empty_click, (byte)0);
	}

	public final int iconRes;
	public final int nameRes;
	public final int labelRes;
	public final byte code;

	private TileType(int iconRes, int nameRes, int labelRes, byte code) {
		this.iconRes = iconRes;
		this.nameRes = nameRes;
		this.labelRes = labelRes;
		this.code = code;
	}
}
