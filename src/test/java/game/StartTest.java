package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void reachesTheTitleMenu() throws Exception {
		MainCanvas game = Phone.start();
		assertEquals(0, game.mode);
	}
}
