/*
 * Checks doors on map 8. A door heals the player and writes a checkpoint into saveData and the
 * MB1UserInfo record. Interior door 25's pages start a three-minute clock, after which doors show
 * a refusal page and save nothing. The HUD drawing and the once-a-second countdown are also
 * checked. mapEight is shared with other tests as the way down to map 8.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class DoorTest {
	/** Down to map 8, at x 64 just below its top edge. */
	static Sprite mapEight() throws Exception {
		Sprite p = newGame().player;
		walk(RIGHT, 8);
		walk(DOWN, 40);
		assertEquals(8, game.mapPos);
		return p;
	}

	@Test
	public void doorHealsAndSavesACheckpoint() throws Exception {
		Sprite p = mapEight();
		p.health = 50;
		walk(RIGHT, 40);
		// Script positions are written here as 21 plus a page number.
		assertEquals(21 + 20, game.scriptPos); // an interior door on the way
		story();
		walk(RIGHT, 40);
		assertEquals(21 + 62, game.scriptPos);
		assertEquals(97, p.posX);
		assertEquals(100, p.health);
		// saveData[15] holds the checkpoint map and saveData[17] its x.
		assertEquals(8, game.saveData[15]);
		assertEquals(97, game.saveData[17]);
		RecordStore store = RecordStore.openRecordStore("MB1UserInfo", false);
		// The stored record is the first 97 bytes of saveData.
		assertArrayEquals(Arrays.copyOf(game.saveData, 97), store.getRecord(1));
	}

	@Test
	public void interiorDoorTwentyFiveStartsTheClockAndDoorsThenRefuse() throws Exception {
		mapEight();
		walk(DOWN, 40);
		assertEquals(21 + 41, game.scriptPos);
		key(FIRE);
		frame(1);
		key(FIRE);
		assertEquals(21 + 42, game.scriptPos);
		story();
		// timeLeft is in milliseconds. The bound allows for the frames already played since the
		// clock started.
		assertTrue(game.timeLeft > 179000); // three minutes
		walk(UP, 12);
		walk(RIGHT, 40);
		story();
		walk(RIGHT, 40);
		assertEquals(21 + 63, game.scriptPos);
		assertEquals(0, game.saveData[15]); // no checkpoint
		story();
		// Stepping off the door and back on brings up the refusal page again.
		walk(LEFT, 2);
		walk(RIGHT, 5);
		assertEquals(21 + 63, game.scriptPos); // each time
		assertEquals(2, game.mode);
	}

	@Test
	public void hudShowsHealthItemsWeaponAndSeconds() throws Exception {
		newGame();
		walk(DOWN, 10);
		story();
		walk(UP, 20);
		story();
		assertEquals(0xDDFFB9, pixel(screen, 34, 121)); // full health bar
		assertEquals(0xE0A020, pixel(screen, 76, 5)); // item 0
		assertEquals(0xE0A020, pixel(screen, 5, 5)); // weapon
		// Setting lastTick 1 ms back makes the next frame count down. That takes 10000 ms under 10
		// s, so saveData[19] shows 9.
		game.timeLeft = 10000;
		game.lastTick = System.currentTimeMillis() - 1;
		PrintStream out = System.out;
		ByteArrayOutputStream said = new ByteArrayOutputStream();
		// Output is captured because the DeviceControl stub reports a vibration by printing a
		// line.
		System.setOut(new PrintStream(said));
		frame(1);
		System.setOut(out);
		assertEquals(9, game.saveData[19]);
		assertEquals(0xFFFFFF, pixel(screen, 109, 119)); // the seconds
		assertTrue(said.toString().startsWith("vibra")); // a 5-second mark
	}
}
