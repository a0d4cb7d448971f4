/*
 * Checks the start: the canvas is the current display, and the splash runs its timed stages before
 * the title. Load is offered and preselected only when MB1ObjInfo exists, and the title cursor
 * wraps. It also checks that New types the intro page by page before play begins on map 0.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashThenTitleWithLoadOnlyWhenSaved() throws Exception {
		start();
		assertSame(game, Display.getDisplay(Main.instance).getCurrent());
		try {
			// With MB1ObjInfo gone the title has no Load. The exception is ignored when the store
			// is already absent.
			RecordStore.deleteRecordStore("MB1ObjInfo");
		} catch (Exception none) { }
		MainCanvas fresh = new MainCanvas();
		assertEquals("[New, Quit]", items(fresh));
		frame(fresh);
		assertEquals(0xFFFFFF, pixel(screen, 28, 58)); // licence line
		while (fresh.splashFrames > 60) frame(fresh);
		assertEquals(0xE03030, pixel(screen, 60, 50)); // logo beside the copyright
		assertEquals(0xFFFFFF, pixel(screen, 17, 67));
		while (fresh.splashFrames > 0) frame(fresh);
		assertEquals(0xE03030, pixel(screen, 30, 60)); // whole logo
		assertEquals(0xFFFFFF, pixel(screen, 94, 122)); // version
		frame(fresh);
		assertEquals(0, fresh.mode);
		assertEquals(0xFFFFFF, pixel(screen, 48, 61)); // >New<
		// An empty store is enough for Load to be offered and chosen first.
		RecordStore.openRecordStore("MB1ObjInfo", true).closeRecordStore();
		MainCanvas saved = new MainCanvas();
		assertEquals("[New, Load, Quit]", items(saved));
		assertEquals(1, saved.menuIndex);
	}

	@Test
	public void menuCursorWrapsAndFirePicks() throws Exception {
		start();
		MainCanvas title = new MainCanvas();
		title.splashFrames = 0;
		// With two items, the cursor wraps in both directions.
		key(title, DOWN);
		assertEquals(1, title.menuIndex);
		key(title, DOWN);
		assertEquals(0, title.menuIndex);
		key(title, UP);
		assertEquals(1, title.menuIndex);
		key(title, UP);
		key(title, FIRE);
		// UP back to New, then fire, starts the story pages (mode 2).
		assertEquals(2, title.mode);
	}

	@Test
	public void newGameTypesTheIntroThenPlaysOnMapZero() throws Exception {
		start();
		while (game.splashFrames > 0) frame(game);
		while (game.menuIndex != 0) key(UP);
		key(FIRE);
		assertEquals(21 + 64, game.scriptPos);
		frame(game);
		// saveData[85] counts the characters typed so far, one per frame.
		assertEquals(1, game.saveData[85]);
		frame(game);
		assertEquals(2, game.saveData[85]);
		key(FIRE);
		assertEquals(-1, game.saveData[85]); // the rest of the page at once
		// After the whole page is shown, a key turns to page 65.
		key(DOWN);
		assertEquals(21 + 65, game.scriptPos);
		story();
		assertEquals(3, game.mode);
		assertEquals(0, game.mapPos);
		assertEquals(48, game.player.posX);
		assertEquals(64, game.player.posY);
		assertEquals(100, game.player.health);
	}
}
