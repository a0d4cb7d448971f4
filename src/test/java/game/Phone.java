package game;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless host, stops its loop and plays
 * its canvas frame by frame, as the phone would.
 */
class Phone {
	static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT,
			FIRE = Canvas.FIRE;
	static MainCanvas game;
	static Image screen;

	static synchronized MainCanvas start() throws Exception {
		if (game == null) {
			Thread host = new Thread(() -> org.microemu.app.Headless.main(
					new String[] { "--appclassloader", "system", "game.Main" }));
			host.setDaemon(true);
			host.start();
			for (int wait = 0; Main.instance == null || Main.instance.canvas == null; wait++) {
				if (wait > 300) throw new IllegalStateException("the MIDlet did not start");
				Thread.sleep(100);
			}
			Thread.sleep(300);
			Main.instance.pauseApp();
			// longer than the 150 ms that a menu frame sleeps, so the host's last paint has ended
			Thread.sleep(400);
			game = Main.instance.canvas;
			screen = Image.createImage(128, 128);
		}
		return game;
	}

	/** New on the title, then every intro page turned: play on map 0. */
	static MainCanvas newGame() throws Exception {
		start();
		while (game.splashFrames > 0) frame(game);
		if (game.mode != 0) { // the title through Game over
			game.mode = 4;
			key(FIRE);
		}
		while (game.menuIndex != 0) key(UP);
		key(FIRE);
		story();
		return game;
	}

	static void frame(MainCanvas c) {
		c.paint(screen.getGraphics());
	}

	static void frame(int frames) {
		for (int i = 0; i < frames; i++) frame(game);
	}

	static void code(MainCanvas c, int keyCode) {
		c.keyPressed(keyCode);
		frame(c);
		c.keyReleased(keyCode);
	}

	static void key(MainCanvas c, int action) {
		code(c, c.getKeyCode(action));
	}

	static void key(int action) {
		key(game, action);
	}

	/** Holds an arrow for at most the given frames; lets go when play stops or the map changes. */
	static void walk(int action, int frames) {
		int map = game.mapPos;
		game.keyPressed(game.getKeyCode(action));
		for (int i = 0; i < frames && game.mode == 3 && game.mapPos == map; i++) frame(game);
		game.keyReleased(game.getKeyCode(action));
	}

	/** Fire shows each page whole and turns it, until play goes on. */
	static void story() {
		for (int i = 0; i < 300 && game.mode == 2; i++) {
			key(FIRE);
			frame(game);
		}
	}

	static Sprite find(int kind) {
		for (int i = 1; i < game.sprites.size(); i++) {
			Sprite s = (Sprite) game.sprites.elementAt(i);
			if (s.kind == kind && s.health > 0) return s;
		}
		return null;
	}

	static Sprite byType(int type) {
		for (int i = 1; i < game.sprites.size(); i++) {
			Sprite s = (Sprite) game.sprites.elementAt(i);
			if ((s.typeCode & 255) == type) return s;
		}
		return null;
	}

	static String items(MainCanvas c) throws Exception {
		Field f = MainCanvas.class.getDeclaredField("menuItems");
		f.setAccessible(true);
		return f.get(c).toString();
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}
