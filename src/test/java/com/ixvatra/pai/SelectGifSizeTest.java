/*
 * Robolectric drives the GIF size screen: it checks that the list shows three rows, then taps rows
 * 1, 2, 0 and 2 in turn. After each tap, the size ConfigManager reports must match that row, and
 * only that row may carry the selected mark. It then clears ConfigManager's cached width and
 * height, so the size must be reloaded from storage, and checks that the left button finishes the
 * screen.
 */
package com.ixvatra.pai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.ixvatra.TestSupport;
import com.ixvatra.utils.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The GIF size screen stores the size GIF recording uses. */
@RunWith(RobolectricTestRunner.class)
public class SelectGifSizeTest {

	@Test
	public void rowsStoreTheSizeAndTheMarkFollowsIt() {
		// setup() takes the activity through create, start and resume, so the list has laid out
		// its rows before they are read.
		SelectGifSizeActivity a = Robolectric.buildActivity(SelectGifSizeActivity.class).setup().get();
		ListView list = a.findViewById(R.id.select_gif_size_listview);
		assertEquals(3, list.getChildCount());
		assertEquals(a.getString(R.string.gif_size2),
				((TextView) list.getChildAt(1).findViewById(R.id.select_gif_size_size)).getText().toString());
		assertMarked(list, 0); // nothing stored yet: 240

		int[][] sizes = { { 240, 240 }, { 200, 200 }, { 120, 120 } };
		// This order moves the mark to every row, back to the first one and onto a row picked
		// before.
		for (int row : new int[] { 1, 2, 0, 2 }) {
			list.getChildAt(row).performClick();
			ShadowLooper.idleMainLooper();
			// The row index picks the expected size, so a tap on row 2 must store {120, 120}.
			assertArrayEquals(sizes[row], ConfigManager.getGifRecordSize());
			assertMarked(list, row);
		}

		// Stored for a new process: GIF recording reads it back.
		TestSupport.setStatic(ConfigManager.class, "mGifRecordWidth", null);
		TestSupport.setStatic(ConfigManager.class, "mGifRecordHeight", null);
		// The last tap was row 2, so the reloaded size is 120 by 120.
		assertArrayEquals(new int[] { 120, 120 }, ConfigManager.getGifRecordSize());
		a.findViewById(R.id.cm_btn_left).performClick();
		assertEquals(true, a.isFinishing());
	}

	private static void assertMarked(ListView list, int row) {
		for (int i = 0; i < 3; i++) {
			// getCreatedFromResId names the drawable resource the mark's background was loaded
			// from.
			int mark = shadowOf(list.getChildAt(i).findViewById(R.id.select_gif_size_ok).getBackground()).getCreatedFromResId();
			assertEquals("row " + i, i == row ? R.drawable.selected : R.drawable.unselected, mark);
		}
	}
}
