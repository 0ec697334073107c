/*
 * Plays 60 frames through Play, then reads the menu overlay's private itemsByRow array by
 * reflection. It prints one line for each row that is not null, showing each item's string
 * resource text and marking the disabled ones.
 */
package com.fenrelio.prism;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): runs Main under Robolectric, draws its first second of frames with
 * the stand-in GL and prints the cube menu's faces and items. Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartMain {

	@Test
	public void start() throws Exception {
		Play play = new Play().frames(60);
		ArrayList[] rows = (ArrayList[]) Play.field(Play.field(play.main.game, "menuOverlay"), "itemsByRow");
		// The array is indexed by row, so a non-null row past the sixth would throw
		// ArrayIndexOutOfBoundsException.
		String[] faces = { "front", "right", "left", "bottom", "top", "back" };
		int count = 0;
		for (int row = 0; row < rows.length; row++) {
			if (rows[row] == null) {
				continue;
			}
			StringBuilder line = new StringBuilder(faces[row] + " face:");
			for (Object item : rows[row]) {
				MenuItem menuItem = (MenuItem) item;
				line.append("  ").append(play.main.getString(menuItem.stringId)).append(menuItem.enabled ? "" : " (disabled)");
				count++;
			}
			System.out.println(line);
		}
		// Disabled items count toward the 15 as well.
		assertEquals(15, count);
	}
}
