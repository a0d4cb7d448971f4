/*
 * Checks both ways of losing, health at 0 and the clock running out. Each ends on Game over, then
 * goes back through the title's Load to the checkpoint on map 0. Also checks that reaching map 48
 * while the clock runs shows the win page and returns to the title.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class EndTest {
	/**
	 * Fire on Game over goes to the title with the cursor on Load (index 1). Fire again loads play
	 * on map 0 at 48,64 with full health and no clock.
	 */
	static void backAtTheCheckpointThroughLoad() throws Exception {
		assertEquals(4, game.mode);
		assertEquals(0xFFFFFF, pixel(screen, 30, 61)); // Game over!
		key(FIRE);
		assertEquals(0, game.mode);
		assertEquals("[New, Load, Quit]", items(game));
		assertEquals(1, game.menuIndex);
		key(FIRE);
		assertEquals(3, game.mode);
		assertEquals(0, game.mapPos);
		assertEquals(48, game.player.posX);
		assertEquals(64, game.player.posY);
		assertEquals(100, game.player.health);
		assertEquals(0, game.timeLeft);
	}

	@Test
	public void gameOverByHealth() throws Exception {
		newGame();
		walk(RIGHT, 5);
		game.player.health = 0;
		frame(2);
		backAtTheCheckpointThroughLoad();
	}

	@Test
	public void gameOverByTime() throws Exception {
		newGame();
		walk(RIGHT, 5);
		game.timeLeft = 1;
		// With lastTick 10 ms back, the 1 ms left runs out within the next frames.
		game.lastTick = System.currentTimeMillis() - 10;
		frame(2);
		backAtTheCheckpointThroughLoad();
	}

	@Test
	public void winOnMapFortyEightWhileTheClockRuns() throws Exception {
		DoorTest.mapEight();
		walk(DOWN, 40);
		story();
		assertTrue(game.timeLeft > 0);
		while (game.mapPos < 48 && game.mode == 3) walk(DOWN, 80);
		assertEquals(48, game.mapPos);
		assertEquals(21 + 73, game.scriptPos);
		story();
		assertEquals(5, game.mode);
		frame(1);
		assertEquals(0xFFFFFF, pixel(screen, 27, 45)); // You did it!
		key(FIRE);
		assertEquals(0, game.mode);
		assertEquals(0, game.timeLeft);
		assertEquals("[New, Load, Quit]", items(game));
		assertEquals(1, game.menuIndex);
	}
}
