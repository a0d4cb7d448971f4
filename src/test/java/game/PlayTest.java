/*
 * Checks walking and pickups on the first maps. That covers walls and the world's border, crossing
 * between maps 0 and 8, and items that count, heal or arm. It also covers a gate that takes item
 * 0, and shots whose damage must be large enough to break an obstacle.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest {
	@Test
	public void walkStopsAtWallsAndCrossingKeepsTheMapLeft() throws Exception {
		Sprite p = newGame().player;
		walk(RIGHT, 1);
		// One frame moves the player 2, from 48 to 50.
		assertEquals(50, p.posX);
		walk(LEFT, 1);
		walk(DOWN, 40); // item 0 stops play for its page
		story();
		walk(DOWN, 40);
		assertEquals(88, p.posY); // the short wall in row 12
		walk(LEFT, 40);
		assertEquals(8, p.posX); // the world's border
		walk(RIGHT, 28);
		walk(DOWN, 40);
		// Going down from map 0 enters map 8 at x 64, and coming back up puts the player at y 118.
		assertEquals(8, game.mapPos);
		assertEquals(64, p.posX);
		walk(UP, 40);
		assertEquals(0, game.mapPos);
		assertEquals(118, p.posY);
		// Item 0 was taken, so it is not among the 9 sprites when the player returns.
		assertEquals(null, find(16));
		assertEquals(9, game.sprites.size());
	}

	@Test
	public void pickUpsCountHealAndArm() throws Exception {
		Sprite p = newGame().player;
		walk(DOWN, 10);
		assertEquals(21 + 0, game.scriptPos);
		story();
		assertEquals(1, p.state[0]);
		assertEquals(1, game.saveData[5]); // its HUD icon
		walk(UP, 5);
		p.health = 40;
		walk(LEFT, 20);
		assertEquals(21 + 58, game.scriptPos);
		// The heal adds 50 to 40.
		assertEquals(90, p.health);
		story();
		walk(RIGHT, 9);
		walk(UP, 20);
		assertEquals(21 + 48, game.scriptPos);
		assertEquals(1, p.state[8]);
		story();
		walk(UP, 20);
		assertEquals(21 + 53, game.scriptPos);
		assertEquals(6, game.saveData[13]); // the weapon icon
		story();
		walk(UP, 20);
		// Page 56 shows that a weapon no better than the one held is used up without upgrading.
		assertEquals(21 + 56, game.scriptPos); // no better: used up
		story();
		assertEquals(6, p.state[8]);
		// No live kind-8 item is left.
		assertEquals(null, find(8));
	}

	@Test
	public void obstacleTakesItsItem() throws Exception {
		Sprite p = newGame().player;
		Sprite gate = byType(34);
		// The gate's image at 72,64 is in the item colour before it opens.
		assertEquals(0xE0A020, pixel(game.scene, 72, 64));
		walk(RIGHT, 20);
		assertEquals(21 + 8, game.scriptPos);
		story();
		// Without the item, the gate holds the player at x 65.
		assertEquals(65, p.posX);
		walk(LEFT, 8);
		walk(DOWN, 10);
		story();
		walk(UP, 5);
		walk(RIGHT, 20);
		// The gate takes item 0 and dies, and its tiles return to the map colour.
		assertEquals(0, gate.health);
		assertEquals(0, p.state[0]);
		assertEquals(0x285838, pixel(game.scene, 72, 64)); // its tiles back
		assertEquals(0x285838, pixel(game.scene, 72, 72));
	}

	@Test
	public void shotsBreakObstaclesBySubtypeAndDamage() throws Exception {
		newGame();
		Sprite six = byType(58), seven = byType(62);
		walk(UP, 16);
		story();
		walk(UP, 7);
		walk(RIGHT, 1);
		key(FIRE);
		frame(20);
		assertEquals(0, six.health);
		key(FIRE);
		frame(20);
		// The first weapon's shot deals 3, leaving the subtype-seven obstacle at 1.
		assertEquals(1, seven.health); // 3 is too little
		// This picks up the next weapon upgrade, whose shot then breaks the obstacle.
		walk(UP, 1);
		story();
		walk(DOWN, 1);
		walk(RIGHT, 1);
		key(FIRE);
		frame(20);
		assertEquals(0, seven.health);
	}
}
