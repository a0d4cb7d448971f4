package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Starts the MIDlet once in MicroEmulator's headless host and drives its canvas frame by frame. */
class Phone {
	static MainCanvas game;
	static Graphics screen;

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
			game = Main.instance.canvas;
			screen = Image.createImage(128, 128).getGraphics();
			Thread.sleep(300);
			Main.instance.pauseApp();
			Thread.sleep(100);
		}
		return game;
	}
}
