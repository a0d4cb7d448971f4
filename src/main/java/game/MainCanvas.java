/*
 * Runs a full-screen game on a 128×128 display: a thread repaints in a loop, and paint chooses by
 * mode between a splash sequence, menus, scrolling story text and the gameplay frame. The
 * constructor indexes the script and object resources and reads the settings record. startGame
 * loads or creates the save stores, then scrollMap loads a 16×16 tile map with its objects and
 * prerenders them into the scene image. Each gameplay frame copies player values into saveData,
 * and saveGame writes saveData and objectData back to record stores. Key events only set action,
 * which the next paint consumes; menus rebuild menuItems whenever mode changes.
 */
package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class MainCanvas extends FullCanvas implements SoundListener, Runnable {

	/*
	mode:
	
	0: title menu
	1: in game menu
	2: play story
	3: gameplay
	4: lose
	5: win
	6: options
	*/
	public byte mode = 0;
	
	/**
	 * Last game action from keyPressed. It is cleared by keyReleased or by any handler that
	 * consumes a FIRE, so one press is not acted on twice by later paints.
	 */
	private int action = 0;
	/**
	 * Starts true; run sets it false, and its loop ends once it is set true again.
	 */
	public boolean stopped = true;
	/**
	 * Current map index; map.dat holds 256 bytes per map and mapOffsets has 64 map starts plus a
	 * total, so this must stay in 0..63.
	 */
	public int mapPos = 0;
	public Image scene = null;
	public int scrollX = 0, scrollY = 0;
	public Sprite player = null;
	/**
	 * Index 0 of sprites is always the player, because startGame adds it first, so every
	 * per-sprite loop starts at 1. removedSprites keeps dead sprites whose codes must still be
	 * written back to objectData.
	 */
	public Vector sprites = new Vector(), removedSprites = new Vector();
	public int [] tiles = new int [256];
	public Image objectSheet1 = null, objectSheet2 = null, tileSheet = null, fontSheet = null;
	public int menuIndex = 0;
	private Vector menuItems = new Vector();
	public long timeLeft = 0, lastTick = 0;
	public int splashFrames = 120;
	/**
	 * Layout: 0-1 map index in base 128 (low, high), 2-3 player position, 4 health, 5-14 player
	 * state, 15-18 checkpoint map and position, 19-20 seconds left in base 128. From 21 on there
	 * is one progress byte per script entry, indexed directly by scriptPos.
	 */
	public byte [] saveData = new byte [7 + 90], objectData = null;
	/**
	 * Byte offset in objectData where each map's two-byte object slots begin; entry 64 is the
	 * total length of objectData.
	 */
	public int [] mapOffsets = new int [65];
	/**
	 * settings[0] turns sound on and settings[1] turns vibration on; the constructor replaces both
	 * with the stored record when one exists.
	 */
	public byte [] settings = {1, 1};
	public int scriptPos = 0, textX = 0, textY = 0;
	/**
	 * Start offset of each zero-terminated entry in script.dat, so entry i spans scriptOffsets[i]
	 * up to scriptOffsets[i+1], terminator included.
	 */
	public int [] scriptOffsets = new int [21 + 56];
	private String text = "";
	/**
	 * Tone-format data handed to Sound.init when playSound is called with 0.
	 */
	byte[] melodyData = {2, 74, 58, 64, 4, 1, -111, 32, 77, -124, -40, 77, 8, 56, 67, 68, 46, -126, -20, 46, -62, 
		-20, 52, -61, -124, 32, -60, -109, 65, 32, 32, -69, 13, 48, -31, 8, 49, 36, -48, 84, 8, 46, -61, 76, 56, 
		66, 12, 73, 54, 32, -29, 18, 72, 8, 46, -61, 76, 56, 66, 12, 73, 54, 32, -29, 18, 84, 5, 88, 85, -123, -40, 
		97, -121, 8, 85, -123, 88, 93, -122, 24, 104, -123, 88, 85, -123, -40, 97, -124, 88, 69, -124, -40, 85, -120, 
		52, -61, 76, 56, -60, -111, 97, 50, 21, 97, 86, 23, 97, -122, 28, 33, 86, 21, 97, 118, 24, 97, -94, 21, 97, 
		86, 23, 97, -122, 17, 97, 22, 19, 97, 86, 32, -45, 13, 48, -29, 18, 69, -124, -56, -126, -20, 52, -61, -124, 
		32, -126, -20, 52, -61, 4, 32, -126, -20, 52, -61, -124, 32, -125, -116, 73, 54, 21, 33, 4, 17, 97, 22, 19, 
		97, 86, 17, 97, 22, 19, 97, 86, 32, -85, 10, -80, -69, 12, 48, -85, 10, -80, -69, 12, 49, 36, 88, 69, -124, 
		-40, 85, -124, 88, 69, -124, -40, 85, -120, 42, -62, -84, 46, -61, 12, 42, -62, -84, 46, -61, 12, 73, 86, 21, 
		97, 118, 24, 97, -62, 21, 97, 86, 23, 97, -122, 26, 33, 86, 21, 97, 118, 24, 97, 22, 17, 97, 54, 21, 98, 13, 
		32, -29, 18, 69, -124, -48, 77, 5, 88, 85, -123, -40, 97, -121, 8, 85, -123, 88, 93, -122, 24, 104, -123, 
		88, 85, -123, -40, 97, -124, 88, 69, -124, -40, 85, -120, 52, -125, -116, 73, 22, 21, 64, 0};
	Sound sound = null;
	/**
	 * Last state reported to soundStateChanged; playSound starts nothing while this is 0.
	 */
	int soundState = 1;
	
	public MainCanvas()
	{
		InputStream input = null;
		
		try
		{
			while (input == null)
			{
				input = getClass().getResourceAsStream("/script.dat");
			}
			
			// Record where each zero-terminated script entry begins
			boolean done = false;
			// Entry 0 starts at offset 0, so counting begins at 1. A zero byte at position p opens
			// the next entry at p+1: the bytes "Hi\0Yo\0" give offsets 0, 3, 6.
			int entry = 1, pos = 0;
			
			scriptOffsets[0] = 0;
			
			while (!done)
			{
				int value = input.read();
				
				if (value == 0)
				{
					scriptOffsets[entry] = pos + 1;
					entry++;
				}
				
				if (value == -1)
				{
					done = true;
				}
				
				pos++;
			}
			
			input.close();
			
			input = null;
			
			while (input == null)
			{
				input = getClass().getResourceAsStream("/obj.dat");
			}
			
			// The object file starts with one object count per map; each object takes two bytes
			int offset = 0;
			
			// The first 64 bytes are per-map object counts, each doubled into bytes: counts 3, 0,
			// 2 give offsets 0, 6, 6, 12.
			for (int lp = 0; lp < 64; lp++)
			{
				mapOffsets[lp] = offset;
				offset += input.read() * 2;
			}
			
			// The total is the size of every object slot together; loadGame sizes objectData with
			// it.
			mapOffsets[64] = offset;
			input.close();
			
			System.gc();
			
			objectSheet1 = Image.createImage("/Objects1.png");
			objectSheet2 = Image.createImage("/Objects2.png");
			tileSheet = Image.createImage("/Tiles.png");
			// 16 tiles of 8 pixels make the 128×128 scene that scrollMap paints the whole map
			// into.
			scene = Image.createImage(128, 128);
			
			System.gc();
			
			fontSheet = Image.createImage("/Alpha.png");
			
			// Only the first record is read. If any step of this try throws, everything after it
			// stays unloaded and no error is shown.
			RecordStore store = RecordStore.openRecordStore("MB1GameInfo", true);
			
			if (store.getNumRecords() != 0)
			{
				settings = store.getRecord(store.enumerateRecords(null, null, true).nextRecordId());
			}
			
			store.closeRecordStore();
		}
		catch (Exception e) { }
		
		menuItems.addElement("New");
		
		try
		{
			// Opening without create throws when no save exists. In that case "Load" is not added,
			// and drawTitle tells the two menu layouts apart by menuItems.size().
			RecordStore.openRecordStore("MB1ObjInfo", false).closeRecordStore();
			
			menuItems.addElement("Load");
			menuIndex = 1;
		}
		catch (Exception e) { }
		
		menuItems.addElement("Quit");
		
		sound = new Sound(1, 1);
		// soundStateChanged keeps soundState current, and playSound checks it before starting a
		// sound.
		sound.setSoundListener(this);
		soundState = 1;
	}
	
	public void soundStateChanged(Sound s, int state)
	{
		soundState = state;
	}
	
	public void stopSound()
	{
		try
		{
			sound.stop();
		}
		catch (Exception e) { }
	}
	
	public void playSound(int effectType)
	{
		if (settings[0] == 1)
		{
			try
			{
				if (soundState != 0)
				{
					if (effectType == 0)
					{
						// Effect 0 plays the melody; any other value is passed as a tone frequency
						// in Hz and plays for 150 ms.
						sound.init(melodyData, Sound.FORMAT_TONE);
					}
					else
					{
						sound.init(effectType, 150);
					}
					sound.play(1);
				}
			}
			catch (Exception e) { }
		}
	}
	
	public void startThread()
	{
		new Thread(this).start();
	}
	
	public void run()
	{
		// The loop runs until pauseApp or destroyApp sets stopped.
		stopped = false;
		
		// Each pass sets the backlight to full so it stays on, then requests a repaint. Frame pace
		// comes from the paint work and from drawMenu's sleep.
		while (!stopped)
		{
			try
			{
				Thread.sleep(1);
				DeviceControl.setLights(0, 100);
			}
			catch (Exception exception) { }
			
			repaint();
		}
	}
	
	public void scrollMap(int amount)
	{
		try
		{
			int startPos = 0, endPos = 0;
		
			// An amount of 0 only reloads the current map, which is how startGame uses it. Any
			// other amount first writes the current map's objects back into objectData.
			if (amount != 0)
			{
				startPos = mapOffsets[mapPos];
				endPos = mapOffsets[mapPos + 1];
				
				// Each pass fills one two-byte slot. Sprites are popped from the end down to index
				// 1, so the player stays; a kind 24 sprite is dropped without taking a slot. Then
				// removedSprites are used, and any slots still left become empty zero pairs.
				while (startPos != endPos)
				{
					if (sprites.size() > 1)
					{
						Sprite sprite = (Sprite) sprites.elementAt(sprites.size() - 1);
						
						if (sprite.kind != 24)
						{
							objectData[startPos++] = sprite.typeCode;
							objectData[startPos++] = sprite.attrCode;
						}
						
						sprites.removeElementAt(sprites.size() - 1);
					}
					else if (removedSprites.size() != 0)
					{
						Sprite sprite = (Sprite) removedSprites.elementAt(removedSprites.size() - 1);
						
						objectData[startPos++] = sprite.typeCode;
						objectData[startPos++] = sprite.attrCode;
						
						removedSprites.removeElementAt(removedSprites.size() - 1);
					}
					else
					{
						objectData[startPos++] = 0;
						objectData[startPos++] = 0;
					}
				}
			}
			
			mapPos += amount;
			
			// Base 128 split into two bytes: map 70 stores 70 and 0, map 130 would store 2 and 1.
			saveData[0] = (byte) (mapPos % 128);
			saveData[1] = (byte) (mapPos / 128);
			saveData[2] = (byte) player.posX;
			saveData[3] = (byte) player.posY;
			
			System.gc();
			
			InputStream input = null;
			
			while (input == null)
			{
				input = getClass().getResourceAsStream("/map.dat");
			}
			
			// Map n starts at byte n*256 of map.dat.
			input.skip(mapPos * 256);
			
			byte [] data = new byte [256];
			
			input.read(data, 0, 256);
			input.close();
			
			for (int lp = 0; lp < 256; lp++)
			{
				tiles[lp] = data[lp];
				
				// Bytes are signed, so adding 256 turns -128..-1 into 128..255 and tile indexes
				// run 0..255.
				if (tiles[lp] < 0)
				{
					tiles[lp] += 256;
				}
			}
			
			// endPos is reused here as the slot count. A slot with type 0 is empty and creates no
			// sprite.
			startPos = mapOffsets[mapPos]; endPos = (mapOffsets[mapPos + 1] - startPos) / 2;
			
			int type = 0, attr = 0;
			
			for (int lp = 0; lp < endPos; lp++)
			{
				type = objectData[startPos++] & 255;
				attr = objectData[startPos++] & 255;
				
				if (type != 0)
				{
					sprites.addElement(new Sprite(this, (byte) type, (byte) attr));
				}
			}
			
			Graphics graphs = scene.getGraphics();
			
			int pos = 0;
			
			for (int y = 0; y < 16; y++)
			{
				for (int x = 0; x < 16; x++)
				{
					int tileIndex = tiles[pos++];
					// The tile sheet is 16 tiles wide. Tile 35 gives xOffset 280 % 128 = 24 and
					// yOffset 2*8 = 16. Clipping to one cell and shifting the sheet lands that
					// tile in the cell.
					int xOffset = (tileIndex * 8) % 128;
					int yOffset = (tileIndex / 16) * 8;
					
					graphs.setClip(x * 8, y * 8, 8, 8);
					graphs.drawImage(tileSheet, x * 8 - xOffset, y * 8 - yOffset, 0);
				}
			}
			
			for (int lp = 1; lp < sprites.size(); lp++)
			{
				Sprite sprite = (Sprite) sprites.elementAt(lp);
				
				// Sprites of these kinds are baked into scene once here; paint draws only the
				// player and kinds 128 and 24 each frame.
				switch (sprite.kind)
				{
					case 1:
					case 4:
					case 8:
					case 16:
					case 32:
						
						graphs.setClip(sprite.posX, sprite.posY, sprite.width, sprite.height);
						graphs.drawImage(objectSheet2, 
								sprite.posX - sprite.offsetX, sprite.posY - sprite.offsetY, 0);
				}
			}
			
			System.gc();
			Sprite.alarmed = false;
			// Sprite.alarmed is reset on every map load, and the player then gets the held action
			// straight away.
			player.handleKey(action);
		}
		catch (Exception e) { }
		
		// Runs even when the load above threw part way.
		clampScroll(player.posX, player.posY);
	}
	
	protected void paint(Graphics graphs)
	{
		if (splashFrames != 0)
		{
			splashFrames--;
			
			graphs.setColor(0x000000);
			graphs.fillRect(0, 0, 128, 128);
			
			if (splashFrames > 40)
			{
				if (splashFrames > 80)
				{
					drawText(graphs, "Licenced to", 27, 57);
					drawText(graphs, "Stonebrook", 29, 64);
				}
				else
				{
					try
					{
						graphs.setClip(54, 48, 21, 17);
						graphs.drawImage(Image.createImage("/Logo.png"), 54 - 85, 48, 0);
					}
					catch (Exception e) { }
					
					drawText(graphs, "Copyright 2003", 16, 66);
					drawText(graphs, "Pixel Harbor", 23, 73);
				}
			}
			else
			{
				try
				{
					graphs.setClip(20, 54, 85, 21);
					graphs.drawImage(Image.createImage("/Logo.png"), 20, 54, 0);			
				}
				catch (Exception e) { }
			}
			
			drawText(graphs, "v1.01", 93, 121);
			
			return;
		}
	
		if (mode != 3)
		{
			// Keeping lastTick current outside gameplay means time spent in menus or story is not
			// taken off timeLeft when drawHud next runs.
			lastTick = System.currentTimeMillis();
		}
	
		switch (mode)
		{
			case 0: drawTitle(graphs);  return;
			case 1: drawGameMenu(graphs); return;
			case 2: drawStory(graphs); return;
			case 4: drawGameOver(graphs); return;
			case 5: drawWin(graphs); return;
			case 6: drawOptions(graphs); return;
		}
		
		int lp = 0;
		// Holds the player plus kinds 128 and 24 in posY order, for painting back to front.
		Vector others = new Vector();
		
		others.addElement(player);
		
		for (lp = 1; lp < sprites.size(); lp++)
		{
			Sprite sprite = (Sprite) sprites.elementAt(lp);
			
			sprite.tick();
			
			// Dead sprites leave the list. Only kind 128 with state[5] 3 and kind 64 with state[0]
			// 25 are kept for write-back. lp-- stops the element that shifts down from being
			// skipped.
			if (sprite.health <= 0)
			{
				if (sprite.kind == 128 && sprite.state[5] == 3)
				{
					removedSprites.addElement(sprite);
				}
				
				if (sprite.kind == 64 && sprite.state[0] == 25)
				{
					removedSprites.addElement(sprite);
				}
				
				sprites.removeElementAt(lp);
				lp--;
			}
			else
			{
				if (sprite.kind == 128 || sprite.kind == 24)
				{
					int index = 0;
					
					// Each sprite goes in before the first entry whose posY is not smaller. A
					// sprite at y 30 with the player at y 50 is placed first, so lower sprites are
					// painted later and appear in front.
					for (index = 0; index < others.size(); index++)
					{
						Sprite compared = (Sprite) others.elementAt(index);
						
						if (sprite.posY <= compared.posY)
						{
							break;
						}
					}
					
					others.insertElementAt(sprite, index);
				}
			}
		}
		
		player.handleKey(action);
		
		// Copied every gameplay frame, so saveGame and drawHud always read current values.
		saveData[4] = (byte) player.health;
		saveData[5] = (byte) player.state[0];
		saveData[6] = (byte) player.state[1];
		saveData[7] = (byte) player.state[2];
		saveData[8] = (byte) player.state[3];
		saveData[9] = (byte) player.state[4];
		saveData[10] = (byte) player.state[5];
		saveData[11] = (byte) player.state[6];
		saveData[12] = (byte) player.state[7];
		saveData[13] = (byte) player.state[8];
		saveData[14] = (byte) player.state[9];
		
		graphs.setColor(0x000000);
		graphs.fillRect(0, 0, 128, 128);
		
		graphs.drawImage(scene, 0 - scrollX, 0 - scrollY, 0);
		
		for (lp = 0; lp < others.size(); lp++)
		{
			Sprite sprite = (Sprite) others.elementAt(lp);
			
			sprite.paint(graphs, scrollX, scrollY);
		}
		
		// The lose screen takes over on the next paint; this frame is still drawn with the HUD.
		if (player.health <= 0)
		{
			mode = 4;
			
			player.health = 0;
		}
		
		drawHud(graphs);
	}
	
	public void clampScroll(int x, int y)
	{
		if (x < scrollX + 40) { scrollX = x - 40; }
		if (x > scrollX + 88) { scrollX = x - 88; }
		if (scrollX > 0) { scrollX = 0; }
		if (scrollX < 0) { scrollX = 0; }
		
		if (y < scrollY + 30) { scrollY = y - 30; }
		if (y > scrollY + 98) { scrollY = y - 98; }
		if (scrollY > 0) { scrollY = 0; }
		if (scrollY < 0) { scrollY = 0; }
	}
	
	public void keyPressed(int keyCode)
	{
		action = getGameAction(keyCode);
		
		// -6 and -7 are the values of FullCanvas.KEY_SOFTKEY1 and KEY_SOFTKEY2. The left soft key
		// acts as FIRE. The right soft key or '*' during gameplay opens the in-game menu, and
		// clearing action stops that menu from reading the press.
		if (keyCode == -6)
		{
			action = Canvas.FIRE;
		}
		else if (keyCode == -7)
		{
			if (mode == 3)
			{
				mode = 1;
				action = 0;
			}
		}
		else if (keyCode == '*')
		{
			if (mode == 3)
			{
				mode = 1;
				action = 0;
			}
		}
	}
	
	protected void keyRepeated(int keyCode)
	{
		// A held key is treated as a fresh press each time it repeats.
		keyPressed(keyCode);
	}
	
	protected void keyReleased(int keyCode)
	{
		action = 0;
	}
	
	public void drawHud(Graphics graphs)
	{
		// health*256/800 equals health*8/25, so 50 gives 16 and 100 gives 32, which is cut to 31
		// so the bar stays inside the frame.
		int healthWidth = (player.health * 256) / 800;
		
		if (healthWidth == 32)
		{
			healthWidth = 31;
		}

		graphs.setClip(1, 118, 38, 9);
		graphs.drawImage(objectSheet2, 1 - 128, 118 - 19, 0);

		graphs.setColor(0xDDFFB9);
		graphs.drawLine(1 + 3, 118 + 3, 1 + 3 + healthWidth, 118 + 3);
		graphs.setColor(0x82FF00);
		graphs.drawLine(1 + 3, 118 + 4, 1 + 3 + healthWidth, 118 + 4);
		graphs.drawLine(1 + 3, 118 + 5, 1 + 3 + healthWidth, 118 + 5);

		// saveData[13] mirrors player.state[8]. A nonzero value draws an icon whose frame is
		// value-1 in 8-pixel steps: a value of 2 reads the sheet from x 84.
		if (saveData[13] != 0)
		{
			graphs.setClip(1, 1, 14, 13);
			graphs.drawImage(objectSheet2, -176, -17, 0);

			graphs.setClip(4, 4, 8, 8);
			graphs.drawImage(objectSheet2, -76 - (8 * (saveData[13] - 1)), 4 - 32, 0);
		}

		graphs.setClip(72, 1, 55, 9);
		graphs.drawImage(objectSheet2, 72 - 136, 1 - 31, 0);
		
		// saveData[5..10] mirror player.state[0..5]; each nonzero one shows a 7×3 mark taken from
		// sheet column 128+7*lp.
		for (int lp = 0; lp < 6; lp++)
		{
			if (saveData[5 + lp] != 0)
			{
				graphs.setClip(76 + (8 * lp), 4, 7, 3);
				graphs.drawImage(objectSheet2, 76 + (8 * lp) - (128 + (7 * lp)), 4 - 28, 0);
			}
		}
		
		if (timeLeft != 0)
		{
			long timeLeftWas = timeLeft;
			long now = System.currentTimeMillis();
			
			// The timer is cut by the real time since the last frame, and reaching zero moves to
			// the lose screen.
			timeLeft -= now - lastTick;
			lastTick = now;
			
			if (timeLeft <= 0)
			{
				mode = 4;
				timeLeft = 0;
			}
			
			// A vibration fires each time a 5-second boundary is crossed: going from 10,020 to
			// 9,980 ms changes 2 to 1.
			if ((timeLeft / 5000) != (timeLeftWas / 5000))
			{
				if (settings[1] == 1)
				{
					try
					{
						DeviceControl.startVibra(90, 300);
					}
					catch (Exception e) { }
				}
			}
			
			int time = (int) (timeLeft / 1000);			
			
			// Seconds in base 128: 180 s is stored as 52 and 1.
			saveData[19] = (byte) (time % 128);
			saveData[20] = (byte) (time / 128);
			
			drawText(graphs, "" + time, 108, 118);
		}
	}
	
	void startGame(boolean mapReset)
	{
		// Must run first, because it fills saveData and objectData, which the rest of this method
		// and scrollMap read.
		loadGame(mapReset);
		
		sprites.removeAllElements();
		removedSprites.removeAllElements();
		
		player = new Sprite(this, (byte) 0, (byte) 85);

		sprites.addElement(player);
		
		mapPos = saveData[0];
		mapPos += saveData[1] * 128;

		player.posX = saveData[2];
		player.posY = saveData[3];
		player.health = saveData[4];

		player.state[0] = saveData[5];
		player.state[1] = saveData[6];
		player.state[2] = saveData[7];
		player.state[3] = saveData[8];
		player.state[4] = saveData[9];
		player.state[5] = saveData[10];
		player.state[6] = saveData[11];
		player.state[7] = saveData[12];
		player.state[8] = saveData[13];
		player.state[9] = saveData[14];
		
		// The seconds are rebuilt from base 128 and turned into milliseconds: 52 + 1*128 = 180,
		// giving 180,000 ms.
		timeLeft = saveData[19];
		timeLeft += (saveData[20] * 128);
		timeLeft *= 1000;
		
		// Amount 0 loads the saved map without writing the empty sprite list back over its
		// objects.
		scrollMap(0);
		
		if (mapReset)
		{
			// A new game opens the story at script entry 64, whose progress byte sits at
			// saveData[85].
			scriptPos = 21 + 64;
			mode = 2;
		}
		else
		{
			mode = 3;
		}
	}
	
	void drawBackground(Graphics graphs)
	{
		graphs.setColor(0x000000);
		graphs.fillRect(0, 0, 128, 128);
	
		int numGraves = 21;
	
		// The fixed seed gives the same 21 grave positions and frames on every call.
		Main.random.setSeed(11);
		
		for (int lp = 0; lp < numGraves; lp++)
		{
			int xPos = Math.abs(Main.random.nextInt()) % 16 * 8;
			int yPos = Math.abs(Main.random.nextInt()) % 16 * 8;
			int xFrame = Math.abs(Main.random.nextInt()) % 3 * 8;
	
			graphs.setClip(xPos, yPos, 8, 7);
			graphs.drawImage(objectSheet2, xPos - (128 + xFrame), yPos - (16 - 4), 0);
		}
	}
	
	void drawMenu(Graphics graphs)
	{
		try
		{
			// Action stays set while a key is held, so this 150 ms pause decides how fast the
			// selection moves.
			Thread.sleep(150);
		}
		catch (Exception exception) { }

		drawBackground(graphs);

		if (action == Canvas.UP)
		{
			menuIndex--;
	
			if (menuIndex < 0)
			{
				menuIndex = menuItems.size() - 1;
			}
		}

		if (action == Canvas.DOWN)
		{
			menuIndex++;
		
			if (menuIndex == menuItems.size())
			{
				menuIndex = 0;
			}
		}
		
		for (int lp = 0; lp < menuItems.size(); lp++)
		{
			String line = "";
			
			if (lp == menuIndex)
			{
				line = ">" + menuItems.elementAt(lp) + "<";
			}
			else
			{
				line = (String) menuItems.elementAt(lp);
			}

			// Lines are centred at 7 pixels per character and stacked 8 pixels apart around y 64:
			// ">New<" has 5 characters, so it starts at x 47, and with three items the first line
			// sits at y 52.
			drawText(graphs, line, 64 - (line.length() * 7) / 2, 64 - (menuItems.size() * 4) + (lp * 8));
		}
	}
	
	void drawTitle(Graphics graphs)
	{
		// The melody is started again on every title frame as long as sound is on.
		playSound(0);
		drawMenu(graphs);
		
		if (action != Canvas.FIRE) { return; }
		action = 0;
		
		switch (menuIndex)
		{
			case 0:
				graphs.setColor(0x000000);
				graphs.fillRect(0, 0, 128, 128);
				
				startGame(true);
				break;
				
			case 1:
				
				// With three items the second one is "Load"; otherwise the case falls through to
				// quitting.
				if (menuItems.size() == 3)
				{
					graphs.setColor(0x000000);
					graphs.fillRect(0, 0, 128, 128);
			
					startGame(false);
					
					break;
				}
				
				// Without a saved game the second item is "Quit"
				
			case 2:
				Main.instance.destroyApp(false);
				Main.instance.notifyDestroyed();
			
				return;
		}
		
		// After a game starts, the list becomes the four-item in-game menu that drawGameMenu
		// expects.
		menuIndex = 0;
		
		menuItems.removeAllElements();
		
		menuItems.addElement("Options");
		menuItems.addElement("Main menu");
		menuItems.addElement("Back");
		menuItems.addElement("Quit");
	}
	
	void drawGameMenu(Graphics graphs)
	{
		drawMenu(graphs);
		
		if (action != Canvas.FIRE) { return; }
		action = 0;
		
		int itemNumber = menuIndex;
		
		// With four items, indexes 0..3 become cases 1..4: Options, Main menu, Back, Quit.
		if (menuItems.size() == 4)
		{
			itemNumber++;
		}
		
		switch (itemNumber)
		{
			case 1:
				mode = 6;
				
				menuItems.removeAllElements();
				
				String txt = "";
		
				if (settings[0] == 1)
				{
					txt = "Sound [*]";
				}
				else
				{
					txt = "Sound [ ]";
				}

				menuItems.addElement(txt);

				if (settings[1] == 1)
				{
					txt = "Vibra [*]";
				}
				else
				{
					txt = "Vibra [ ]";
				}

				menuItems.addElement(txt);
				menuItems.addElement("Back");

				break;
				
			case 2:
				// A plain save, not a checkpoint, then back to the title screen with "Load"
				// selected.
				saveGame(false);
				mode = 0;
				
				menuItems.removeAllElements();
				
				menuItems.addElement("New");
				menuItems.addElement("Load");
				menuItems.addElement("Quit");
				
				menuIndex = 1;
				
				return;
				
			case 3:
				mode = 3;
				break;
				
			case 4:
				saveGame(false);
				Main.instance.destroyApp(false);
				Main.instance.notifyDestroyed();			
			
				return;
		}
		
		menuIndex = 0;
	}
	
	void drawOptions(Graphics graphs)
	{
		drawMenu(graphs);
		
		if (action != Canvas.FIRE) { return; }
		action = 0;
		
		switch (menuIndex)
		{
			case 0:
				String txt = "";
				
				// The sound is stopped first, so switching sound off also silences the melody that
				// is playing.
				stopSound();
				
				if (settings[0] == 0)
				{
					settings[0] = 1;

					txt = "Sound [*]";
				}
				else
				{
					settings[0] = 0;
					
					txt = "Sound [ ]";
				}
	
				menuItems.setElementAt(txt, 0);

				break;

			case 1:
				if (settings[1] == 0)
				{
					settings[1] = 1;

					txt = "Vibra [*]";
				}
				else
				{
					settings[1] = 0;

					txt = "Vibra [ ]";
				}

				menuItems.setElementAt(txt, 1);
				break;
				
			case 2:
				mode = 1;
				
				menuItems.removeAllElements();

				menuItems.addElement("Options");
				menuItems.addElement("Main menu");
				menuItems.addElement("Back");
				menuItems.addElement("Quit");
			
				menuIndex = 0;

				break;
		}
	}
	
	void drawWin(Graphics graphs)
	{
		// Moves one pixel per frame and wraps at 0. The three copies at -128, 0 and +128 cover the
		// screen at every offset.
		scrollX--;
		
		if (scrollX < 0)
		{
			scrollX = 127;
		}
		
		graphs.drawImage(scene, scrollX - 128, 0, 0);
		graphs.drawImage(scene, scrollX, 0, 0);
		graphs.drawImage(scene, scrollX + 128, 0, 0);

		drawText(graphs, "You did it!", 26, 44);
		drawText(graphs, "Press Fire!", 26, 74);
		
		graphs.setClip(60, 60, 8, 4);
		graphs.drawImage(objectSheet2, -92, 60 - 12, 0);

		if (action != Canvas.FIRE) { return; }
		action = 0;
		
		// The checkpoint position becomes the live position, health is reset to 100, and the timer
		// and script entry 41's progress byte are cleared before saving.
		saveData[4] = 100;
		saveData[0] = saveData[15];
		saveData[1] = saveData[16];
		saveData[2] = saveData[17];
		saveData[3] = saveData[18];
		saveData[19] = 0;
		saveData[20] = 0;
		saveData[62] = 0;
		timeLeft = 0;
		
		saveGame(false);
		
		mode = 0;
		
		menuItems.removeAllElements();
		menuItems.addElement("New");
		menuItems.addElement("Load");
		menuItems.addElement("Quit");
	
		menuIndex = 1;
	}
	
	void drawGameOver(Graphics graphs)
	{
		drawText(graphs, "Game over!", 29, 60);
		
		if (action != Canvas.FIRE) { return; }
		action = 0;
		
		// Same reset as the win screen, so the next Load resumes from the checkpoint.
		saveData[4] = 100;
		saveData[0] = saveData[15];
		saveData[1] = saveData[16];
		saveData[2] = saveData[17];
		saveData[3] = saveData[18];
		saveData[19] = 0;
		saveData[20] = 0;
		saveData[62] = 0;
		timeLeft = 0;
		
		saveGame(false);
		
		mode = 0;
		
		menuItems.removeAllElements();
		menuItems.addElement("New");
		menuItems.addElement("Load");
		menuItems.addElement("Quit");
	
		menuIndex = 1;
	}

	public void drawText(Graphics graphs, String text, int x, int y)
	{
		try
		{
			for (int lp = 0; lp < text.length(); lp++)
			{
				graphs.setClip(x, y, 7, 7);
				
				char c = text.charAt(lp);
				
				if (c == ' ')
				{
					// A space only moves the pen 4 pixels and draws nothing.
					x += 4;
				}
				else
				{
					// Glyphs start at character 32 and sit 36 to a 252-pixel row. 'A' gives 231,
					// which is column 231 of row 0; 'a' gives 455, which is column 203 of row 1,
					// so y shifts by 7.
					int newOffs = (c - 32) * 7;

					graphs.drawImage(fontSheet, x - (newOffs % 252), y - ((newOffs / 252) * 7), 0);

					x += 7;
				}
			}
				
			graphs.setClip(0, 0, 128, 128);
		}
		catch (Exception exception) { }
	}
	
	public void saveGame(boolean checkpoint)
	{
		int lp = 1, index = 0;
		int pos = mapOffsets[mapPos], endPos = mapOffsets[mapPos + 1];
		
		// Fills the current map's slots in the same way as scrollMap, but walks both lists forward
		// without removing anything, so the live map is left as it was.
		while (pos != endPos)
		{
			if (lp < sprites.size())
			{
				Sprite sprite = (Sprite) sprites.elementAt(lp);
			
				if (sprite.kind != 24)
				{
					objectData[pos++] = sprite.typeCode;
					objectData[pos++] = sprite.attrCode;
				}
				
				lp++;
			}
			else if (index < removedSprites.size())
			{
				Sprite sprite = (Sprite) removedSprites.elementAt(index);
			
				objectData[pos++] = sprite.typeCode;
				objectData[pos++] = sprite.attrCode;
				
				index++;
			}
			else
			{
				objectData[pos++] = 0;
				objectData[pos++] = 0;
			}
		}
	
		// A checkpoint copies the current map and position into 15-18 and resets the live health
		// to 100.
		if (checkpoint)
		{
			saveData[15] = (byte) (mapPos % 128);
			saveData[16] = (byte) (mapPos / 128);
			saveData[17] = (byte) player.posX;
			saveData[18] = (byte) player.posY;
			
			saveData[2] = (byte) player.posX;
			saveData[3] = (byte) player.posY;
			saveData[4] = 100;
		}
		
		try
		{
			writeRecord("MB1ObjInfo", objectData, mapOffsets[64]);
			writeRecord("MB1UserInfo", saveData, 7 + 90);
		}
		catch (Exception exception) { }
	}

	/**
	 * Writes over the single record of a store in place, or adds it to an empty store, so a write
	 * that fails leaves the last save whole.
	 */
	void writeRecord(String name, byte [] data, int length) throws Exception
	{
		RecordStore store = RecordStore.openRecordStore(name, true);

		if (store.getNumRecords() == 0)
		{
			store.addRecord(data, 0, length);
		}
		else
		{
			store.setRecord(store.enumerateRecords(null, null, true).nextRecordId(), data, 0, length);
		}
		store.closeRecordStore();
	}

	public void loadGame(boolean startNew)
	{
		try
		{
			RecordStore store = null;
		
			// A missing object store throws here, and this turns the load into a new game.
			if (!startNew)
			{
				try
				{
					store = RecordStore.openRecordStore("MB1ObjInfo", false);
					store.closeRecordStore();
				}
				catch (Exception exception)
				{
					startNew = true;
				}
			}

			if (startNew)
			{
				try
				{
					// Both stores are deleted so that the addRecord calls below create the only
					// record in each.
					RecordStore.deleteRecordStore("MB1ObjInfo");
					RecordStore.deleteRecordStore("MB1UserInfo");
				}
				catch (Exception exception) { }
			
				store = RecordStore.openRecordStore("MB1ObjInfo", true);
				objectData = new byte [mapOffsets[64]];

				InputStream input = null;

				while (input == null)
				{
					input = getClass().getResourceAsStream("/obj.dat");
				}

				// Skips the 64 count bytes, so objectData holds only the object slots.
				input.skip(64);
				input.read(objectData, 0, mapOffsets[64]);
				
				store.addRecord(objectData, 0, mapOffsets[64]);
				store.closeRecordStore();
				input.close();

				store = RecordStore.openRecordStore("MB1UserInfo", true);
				
				int lp = 0;
				
				for (lp = 0; lp < 7 + 90; lp++)
				{
					saveData[lp] = 0;
				}

				saveData[0] = 0;
				saveData[1] = 0;
				// A fresh save starts on map 0 at (48, 64) with 100 health, and the checkpoint is
				// set to the same place.
				saveData[2] = 48;
				saveData[3] = 64;
				saveData[4] = 100;
				saveData[15] = saveData[0];
				saveData[16] = saveData[1];
				saveData[17] = saveData[2];
				saveData[18] = saveData[3];
				saveData[19] = 0;
				saveData[20] = 0;
	
				store.addRecord(saveData, 0, 7 + 90);
				store.closeRecordStore();
			
				scrollX = 0;
				scrollY = 0;
			}
			else
			{
				store = RecordStore.openRecordStore("MB1ObjInfo", true);
				int recordId = store.enumerateRecords(null, null, true).nextRecordId();
			
				// Takes the first record of each store, and saveData becomes that stored array.
				objectData = store.getRecord(recordId);
				store.closeRecordStore();

				store = RecordStore.openRecordStore("MB1UserInfo", true);

				recordId = store.enumerateRecords(null, null, true).nextRecordId();

				saveData = store.getRecord(recordId);
				store.closeRecordStore();
			}
		}
		catch (Exception exception) { }
	}

	public void drawStory(Graphics graphs)
	{
		// Each entry's progress byte in saveData[scriptPos] means: 0 not started, so the text is
		// loaded; k means k characters are shown; -1 means finished and waiting for a key.
		int counter = 0;
		
		if (saveData[scriptPos] == -1)
		{
			if (action != 0)
			{
				action = 0;
				
				// Entries in the first group chain to the next entry. Entry 43 starts gameplay
				// with a 180-second timer. Entry 48 jumps back to entry 44. Entry 75 opens the win
				// screen over a new grave background. Entries 56, 62 and 63 reset their progress
				// so they replay. Every other entry returns to gameplay.
				switch (scriptPos)
				{
					case 21 + 16:
					case 21 + 17:
					case 21 + 18:
					case 21 + 19:
					case 21 + 21:
					case 21 + 22:
					case 21 + 23:
					case 21 + 25:
					case 21 + 27:
					case 21 + 29:
					case 21 + 31:
					case 21 + 32:
					case 21 + 34:
					case 21 + 37:
					case 21 + 38:
					case 21 + 39:
					case 21 + 41:
					case 21 + 42:
					case 21 + 64:
					case 21 + 65:
					case 21 + 66:
					case 21 + 67:
					case 21 + 68:
					case 21 + 69:
					case 21 + 70:
					case 21 + 71:
					case 21 + 73:
					case 21 + 74:
						
						scriptPos++;
						return;
						
						
					case 21 + 43:
						mode = 3;
						timeLeft = 180000;

						return;

					case 21 + 48:
						scriptPos = 21 + 44;						
						return;

					
					case 21 + 75:
						mode = 5;
						
						drawBackground(scene.getGraphics());
						
						scrollX = 0;

						return;

					
					case 21 + 56:
					case 21 + 62:
					case 21 + 63:
						
						saveData[scriptPos] = 0;
				}
				
				mode = 3;
			}

			return;
		}
		
		if (saveData[scriptPos] == 0)
		{
			graphs.setColor(0x000000);
			graphs.fillRect(0, 0, 128, 128);

			textX = 3;
			textY = 3;
		
			InputStream input = null;
		
			try
			{
				while (input == null)
				{
					input = getClass().getResourceAsStream("/script.dat");
				}
			
				// The span includes the zero terminator, so only length-1 bytes are read into the
				// text.
				int length = scriptOffsets[scriptPos - 21 + 1] -
				scriptOffsets[scriptPos - 21];

				input.skip(scriptOffsets[scriptPos - 21]);

				byte [] buffer = new byte [length];

				input.read(buffer, 0, length - 1);
			
				text = new String(buffer, 0, length - 1);
			
				input.close();
			}
			catch (Exception exception) { }
		}
		
		// One character is shown per frame; FIRE shows the rest of the entry at once.
		int stopAt = 1;

		if (action == Canvas.FIRE)
		{
			stopAt = text.length();
			action = 0;
		}

		for (int lp = 0; lp < stopAt; lp++)
		{
			if (saveData[scriptPos] == text.length())
			{
				saveData[scriptPos] = -1;
				
				return;
			}
			
			char c = text.charAt(saveData[scriptPos]);
			
			switch (c)
			{
				case ' ':
					int nextSpace = text.indexOf(' ', saveData[scriptPos] + 1);
					
					if (nextSpace == -1)
					{
						nextSpace = text.length();
					}
					
					// Checks whether the next word fits before the right edge. With textX 100, a
					// space at 10 and the next space at 15, the word is 4 characters: 100 + 28 =
					// 128 > 123, so the text wraps and the space takes no width.
					if (textX + ((nextSpace - 1) - saveData[scriptPos]) * 7 > 128 - 5)
					{
						textX = 3;
						textY += 7;
					}
					else
					{
						textX += 7;
					}
					
					break;
				
				default:
					graphs.setClip(textX, textY, 7, 7);

					int newOffs = (c - 32) * 7;

					graphs.drawImage(fontSheet, textX - (newOffs % 252),
					textY - ((newOffs / 252) * 7), 0);

					textX += 7;
			}
			
			saveData[scriptPos]++;
		}
	}
}
