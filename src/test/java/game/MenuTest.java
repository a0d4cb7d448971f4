/*
 * Checks the in-game menu, the Options toggles and the return to the title, which saves the game.
 * Also checks that a canvas made afresh reads the saved records back through Load.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest {
	@Test
	public void inGameMenuAndOptions() throws Exception {
		newGame();
		// Key code -7 is sent raw rather than as a game action, and it opens the in-game menu
		// (mode 1).
		code(game, -7);
		assertEquals(1, game.mode);
		assertEquals("[Options, Main menu, Back, Quit]", items(game));
		// From index 0 in the four-item list, two UPs wrap around to Back at index 2.
		key(UP);
		key(UP);
		key(FIRE);
		assertEquals(3, game.mode); // Back
		// The '*' key opens the same menu.
		code(game, '*');
		assertEquals(1, game.mode);
		key(FIRE);
		assertEquals(6, game.mode);
		assertEquals("[Sound [*], Vibra [*], Back]", items(game));
		// Fire toggles Sound, DOWN moves to Vibra, and fire toggles that too.
		key(FIRE);
		key(DOWN);
		key(FIRE);
		assertEquals("[Sound [ ], Vibra [ ], Back]", items(game));
		assertEquals(0, game.settings[0]);
		assertEquals(0, game.settings[1]);
		key(FIRE);
		key(UP);
		key(FIRE);
		assertEquals("[Sound [*], Vibra [*], Back]", items(game));
		// UP from Sound wraps to Back, which returns to the in-game menu.
		key(UP);
		key(FIRE);
		assertEquals(1, game.mode);
		key(DOWN);
		key(FIRE);
		assertEquals(0, game.mode); // Main menu
		assertEquals("[New, Load, Quit]", items(game));
		RecordStore store = RecordStore.openRecordStore("MB1UserInfo", false);
		// Going to the main menu writes the first 97 bytes of saveData to the record.
		assertArrayEquals(Arrays.copyOf(game.saveData, 97), store.getRecord(1));
	}

	@Test
	public void loadRestoresASavedGameAfterARestart() throws Exception {
		DoorTest.mapEight();
		walk(DOWN, 40);
		story();
		walk(LEFT, 3);
		// The copy is taken before leaving through the menu, so it reflects the in-game state that
		// the save writes.
		byte[] saved = game.saveData.clone();
		code(game, -7);
		key(DOWN);
		key(FIRE);
		// A new canvas reads the stored records, as after a restart.
		MainCanvas again = new MainCanvas();
		assertEquals("[New, Load, Quit]", items(again));
		again.splashFrames = 0;
		key(again, FIRE);
		assertEquals(3, again.mode);
		assertEquals(8, again.mapPos);
		// The loaded player stands where map 8 was entered, not where the walk left it.
		assertEquals(64, again.player.posX); // where the map was entered
		assertEquals(0, again.player.posY);
		assertTrue(again.timeLeft >= 179000); // the countdown
		// A seen page is marked -1 in saveData.
		assertEquals(-1, again.saveData[21 + 41]); // pages seen
		assertArrayEquals(saved, again.saveData);
		assertArrayEquals(game.objectData, again.objectData);
	}
}
