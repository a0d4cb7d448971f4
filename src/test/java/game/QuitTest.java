/*
 * Checks that Quit from play stores the settings in MB1GameInfo and the game in MB1UserInfo and
 * clears Main.instance.canvas. Also checks that Quit on a fresh title does the same.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class QuitTest {
	@Test
	public void quitFromPlaySavesGameAndSettingsAndQuitOnTheTitleEnds() throws Exception {
		newGame();
		walk(DOWN, 10);
		story();
		code(game, -7);
		key(FIRE);
		// The first fire opens Options and the second turns Sound off.
		key(FIRE); // Sound off
		key(UP);
		key(FIRE);
		key(UP);
		key(FIRE); // Quit
		assertNull(Main.instance.canvas);
		RecordStore store = RecordStore.openRecordStore("MB1GameInfo", false);
		// The settings record holds sound off (0) and vibra on (1).
		assertArrayEquals(new byte[] { 0, 1 }, store.getRecord(1));
		store = RecordStore.openRecordStore("MB1UserInfo", false);
		assertArrayEquals(Arrays.copyOf(game.saveData, 97), store.getRecord(1));
		assertEquals(1, store.getRecord(1)[5]); // item 0
		// The new canvas is put back on Main.instance so that quitting from the title can clear it
		// again.
		MainCanvas again = Main.instance.canvas = new MainCanvas();
		assertEquals(0, again.settings[0]);
		assertEquals("[New, Load, Quit]", items(again));
		again.splashFrames = 0;
		// The title opens on Load (index 1), so DOWN reaches Quit.
		key(again, DOWN);
		key(again, FIRE);
		assertNull(Main.instance.canvas);
	}
}
