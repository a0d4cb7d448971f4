/*
 * Checks how cops behave in a running game, driven through Phone's key and frame helpers. The
 * tests cover a cop spotting and shooting the player, a shot cop leaving an item and the alarm
 * clearing on a map change, and a killed cop being back on a later visit. All tests share one
 * canvas and each begins with a new game. armed() first collects the weapon upgrades.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class CopTest {
	/** Up the column of weapon upgrades, ending with level 6, then back down to row 6. */
	static Sprite armed() throws Exception {
		Sprite p = newGame().player;
		// Each of the four steps walks up to the next upgrade and turns its pages.
		for (int i = 0; i < 4; i++) {
			walk(UP, 40);
			story();
		}
		walk(DOWN, 20);
		return p;
	}

	@Test
	public void copSeesChasesAndShoots() throws Exception {
		Sprite p = newGame().player;
		walk(UP, 8);
		walk(RIGHT, 60);
		assertEquals(1, game.mapPos);
		Sprite cop = byType(214);
		boolean marked = false;
		// The loop stops at the first frame in which health drops from 100, so only one shot can
		// have landed. The 300-frame cap ends the loop if no shot comes.
		for (int i = 0; i < 300 && p.health == 100; i++) {
			frame(1);
			// Only frames where state[3] mod 4 is 2 or 3 count, so the mark has to be caught in
			// one of those frames while the cop is alerted.
			marked |= cop.state[1] == 1 && cop.state[3] % 4 >= 2; // the blinking alert mark
		}
		assertEquals(1, cop.state[1]);
		assertTrue(marked);
		assertEquals(80, p.health); // a level 2 cop's shot
	}

	@Test
	public void shotCopLeavesItemThreeAndAlarmEndsOnTheNextMap() throws Exception {
		Sprite p = armed();
		walk(RIGHT, 60);
		Sprite cop = byType(214);
		key(FIRE);
		assertTrue(Sprite.alarmed);
		frame(20);
		assertEquals(16, cop.kind);
		assertEquals(3, cop.state[0]);
		walk(RIGHT, 60);
		assertEquals(21 + 3, game.scriptPos);
		story();
		assertEquals(1, p.state[3]);
		walk(LEFT, 80);
		assertEquals(0, game.mapPos);
		assertFalse(Sprite.alarmed);
	}

	@Test
	public void killedLevelFourCopIsBackOnTheNextVisit() throws Exception {
		armed();
		walk(UP, 20);
		walk(RIGHT, 8);
		walk(DOWN, 80);
		assertEquals(8, game.mapPos);
		walk(LEFT, 10);
		Sprite cop = byType(206);
		key(FIRE);
		frame(8);
		assertEquals(30, cop.health);
		key(FIRE);
		frame(10);
		// The killed cop sits in removedSprites, not in the live list.
		assertTrue(game.removedSprites.contains(cop));
		assertEquals(0xE0A020, pixel(game.scene, cop.posX, cop.posY)); // defeated image
		walk(UP, 10);
		walk(DOWN, 10);
		// Leaving the map and coming back gives a new sprite of type 206 at its full 60 health.
		assertEquals(60, byType(206).health);
	}
}
