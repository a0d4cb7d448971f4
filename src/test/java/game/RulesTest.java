/*
 * Checks Sprite's single rules apart from play, on the started canvas: moving and snapping to
 * walls, half-open overlap, cops turning and seeing, shot damage and hits, and collisions. It also
 * checks scrollMap's slot order and the story's word wrap and page chains. Most tests run on
 * openFloor, which clears the sprites and the alarm.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** The rules the jobs rest on, on an open floor of the host's canvas or on map 0. */
public class RulesTest {
	/**
	 * Builds a sprite with the given type code and attribute 0 on the started canvas, then places
	 * and turns it.
	 */
	static Sprite at(int type, int x, int y, int direction) throws Exception {
		Sprite s = new Sprite(start(), (byte) type, (byte) 0);
		s.posX = x;
		s.posY = y;
		s.direction = direction;
		return s;
	}

	static MainCanvas openFloor() throws Exception {
		start();
		// Every tile is set to 120, the value this test class uses as open floor, and the sprites
		// and alarm are reset so earlier tests leave nothing behind.
		Arrays.fill(game.tiles, 120);
		game.sprites.removeAllElements();
		game.player = at(0, 64, 120, 0);
		Sprite.alarmed = false;
		return game;
	}

	@Test
	public void moveSnapsToTheWallOnEachSide() throws Exception {
		// The tile index is row * 16 + column, so row 1, column 2 is the wall block.
		openFloor().tiles[1 * 16 + 2] = 0; // x 16-23, y 8-15
		// From 25 going left by 2, the sprite would reach 23 inside x 16-23, so it snaps to 24.
		// From 119 going right it stops at 120, the right limit. move returns true on each bump.
		int[][] cases = { // x, y, direction, then x, y after move(2)
				{ 16, 17, 0, 16, 16 }, { 16, 0, 1, 16, 0 }, { 25, 8, 2, 24, 8 }, { 7, 8, 3, 8, 8 },
				{ 1, 40, 2, 0, 40 }, { 119, 40, 3, 120, 40 } };
		for (int[] c : cases) {
			Sprite s = at(0, c[0], c[1], c[2]);
			assertTrue(s.move(2));
			assertEquals(c[3], s.posX);
			assertEquals(c[4], s.posY);
		}
		Sprite free = at(0, 40, 40, 2);
		// Without a bump, move returns false and the full step of 2 is taken.
		assertFalse(free.move(2));
		assertEquals(38, free.posX);
	}

	@Test
	public void overlapsIsHalfOpen() throws Exception {
		Sprite box = at(3, 16, 16, 0);
		// Edges that only touch don't count, and a sprite with 0 health overlaps nothing.
		assertTrue(box.overlaps(8, 8, 17, 17));
		assertFalse(box.overlaps(8, 8, 16, 24));
		assertFalse(box.overlaps(24, 8, 30, 24));
		assertFalse(box.overlaps(8, 24, 24, 30));
		box.health = 0;
		assertFalse(box.overlaps(8, 8, 17, 17));
	}

	@Test
	public void copsTurnByPatternOnABump() throws Exception {
		openFloor();
		int[] turned = { 3, 2, 1, -1, 0, 1 }; // pattern 3 is random
		for (int pattern = 0; pattern < 6; pattern++) {
			// Type codes 128 + 16 * pattern select patterns 0 to 5. Facing direction 0 at y 0,
			// each cop bumps on its first tick, and pattern 3 is left unchecked.
			Sprite cop = at(128 + 16 * pattern, 64, 0, 0);
			cop.tick();
			if (turned[pattern] >= 0) assertEquals(turned[pattern], cop.direction);
		}
	}

	@Test
	public void shotDamageByTypeAndWhatAShotHits() throws Exception {
		int[] damage = { 3, 6, 9, 20, 27, 30, 2000, 7 };
		// Shot types 24 to 31 carry their damage in state[0].
		for (int t = 0; t < 8; t++)
			assertEquals(damage[t], at(24 + t, 0, 0, 0).state[0]);
		MainCanvas w = openFloor();
		Sprite shot = at(24, 10, 64, 3), item = at(16, 16, 64, 0);
		w.sprites.addElement(item);
		shot.tick();
		// The shot passes over the item still alive.
		assertEquals(1, shot.health); // over an item
		Sprite cop = at(128, 16, 64, 0);
		w.sprites.addElement(cop);
		shot.tick();
		assertEquals(0, shot.health);
		// The cop takes the shot's 3, is alerted (state[1] 1), and the shot is spent.
		assertEquals(6, cop.health);
		assertEquals(1, cop.state[1]);
		Sprite wall = at(24, 122, 64, 3);
		wall.tick();
		// A shot starting at x 122 and moving right dies at the map's edge.
		assertEquals(0, wall.health); // the map's edge
	}

	@Test
	public void copSeesInsideItsRadiusOnTheSideItFaces() throws Exception {
		int[][] cases = { // player x, y, seen by a level 1 cop at 40,40 facing right
				{ 69, 40, 1 }, { 70, 40, 0 }, { 58, 63, 1 }, { 58, 64, 0 }, { 11, 40, 0 } };
		for (int[] c : cases) {
			openFloor().player = at(0, c[0], c[1], 0);
			Sprite cop = at(128 + 64 + 3, 40, 40, 3);
			cop.tick();
			assertEquals(c[2], cop.state[1]);
		}
	}

	@Test
	public void collideCapsHealthAndNeedsThirtyForSubtypeSeven() throws Exception {
		MainCanvas w = openFloor();
		w.player.health = 90;
		at(7, 0, 0, 0).collide(w.player);
		// The heal is capped at 100.
		assertEquals(100, w.player.health);
		Sprite seven = at(60, 0, 0, 0);
		// A type-28 shot deals 27 and leaves the obstacle at 1, while type 29 deals 30 and breaks
		// it.
		seven.collide(at(28, 0, 0, 0));
		assertEquals(1, seven.health);
		seven.collide(at(29, 0, 0, 0));
		assertEquals(0, seven.health);
		Sprite cop = at(128, 0, 0, 0);
		cop.collide(w.player); // touched
		assertEquals(1, cop.state[1]);
	}

	@Test
	public void scrollMapWritesLiveThenRemovedThenEmptySlots() throws Exception {
		newGame();
		Sprite kept = (Sprite) game.sprites.elementAt(1);
		game.sprites.removeElement(kept);
		game.removedSprites.addElement(kept);
		game.sprites.removeElementAt(1); // taken
		game.sprites.addElement(at(24, 0, 0, 0)); // a shot takes no slot
		// The 18 bytes are nine two-byte slots. The live sprites go in from index 7 down to 1,
		// then the removed one, and the last slot stays zero. The shot gets no slot.
		byte[] map = new byte[18];
		for (int i = 0; i < 7; i++) {
			Sprite s = (Sprite) game.sprites.elementAt(7 - i);
			map[2 * i] = s.typeCode;
			map[2 * i + 1] = s.attrCode;
		}
		map[14] = kept.typeCode;
		map[15] = kept.attrCode;
		game.scrollMap(1);
		assertArrayEquals(map, Arrays.copyOf(game.objectData, 18));
		// scrollMap empties removedSprites once they are written.
		assertEquals(0, game.removedSprites.size());
	}

	@Test
	public void storyWrapsWordsAndFollowsPageChains() throws Exception {
		newGame();
		game.mode = 2;
		game.scriptPos = 21 + 64;
		// saveData[85] is the count of characters typed on page 64, reset here so fire finishes
		// the page.
		game.saveData[85] = 0;
		key(FIRE);
		assertEquals(0xFFFFFF, pixel(screen, 4, 11)); // graveyard, then night. start lines 2 and 3
		assertEquals(0xFFFFFF, pixel(screen, 4, 18));
		assertEquals(0, pixel(screen, 4, 25));
		int[][] chains = { // page shown, then page or mode after a key
				{ 16, 21 + 17, 2 }, { 20, 21 + 20, 3 }, { 48, 21 + 44, 2 }, { 63, 21 + 63, 3 } };
		for (int[] c : chains) {
			game.mode = 2;
			game.scriptPos = 21 + c[0];
			// Each page is marked seen beforehand so the key turns it instead of finishing the
			// typing.
			game.saveData[21 + c[0]] = -1;
			key(DOWN);
			assertEquals(c[1], game.scriptPos);
			assertEquals(c[2], game.mode);
		}
		assertEquals(0, game.saveData[21 + 63]); // shown again next time
	}
}
