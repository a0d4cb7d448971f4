/*
 * Models every actor on one 128-pixel map of 16 by 16 tiles. The constructor decodes a packed type
 * byte and position byte into a kind, a size, health, sheet offsets and a ten-slot state array.
 * tick drives cops through update and shots through strike, and handleKey moves the player. All of
 * them use move for wall collision against world.tiles and overlaps to find sprites in
 * world.sprites, then call collide on the sprite that was touched. collide applies the effect,
 * repaints uncovered tiles straight into world.scene and may start a script through
 * world.scriptPos and world.mode. The static alarmed flag is shared by every cop.
 */
package game;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Graphics;

public class Sprite {
	/**
	 * Pixel position of the top-left corner. move keeps it within 0 to 127 minus the sprite's
	 * size.
	 */
	int posX, posY;
	/**
	 * 0 up, 1 down, 2 left, 3 right, as used by move, handleKey and the sheet lookup in paint.
	 */
	int direction;
	/**
	 * Animation counter. paint uses frameCounter / 4 as the frame, so the walk cycle 4 to 11 gives
	 * frames 1 and 2. Firing resets it to 0, which makes it a cooldown as well.
	 */
	int frameCounter;
	/**
	 * update wraps the counter back to 4 here. Standing cops get restFrames, so their frame stays
	 * fixed.
	 */
	int frameLimit;
	int restFrames;
	/**
	 * Category decoded from the type byte: 0 player, 2 door, 3 box, 4 health, 8 weapon upgrade, 16
	 * item, 24 shot, 32 obstacle, 64 interior door, 128 cop.
	 */
	int kind;
	/**
	 * Zero or below marks the sprite as gone, and overlaps, tick and collide then ignore it.
	 */
	int health;
	int width, height;
	byte typeCode;
	byte attrCode;
	/**
	 * Slots per kind. Cops: [0] pattern, [1] chasing flag, [2] shot cooldown, [3] tick divider and
	 * alert timer, [4] sight radius, [5] level minus one. Shots: [0] damage. Pickups and
	 * obstacles: [0] subtype, [1] and [2] the tiles beneath them. Player: [0..7] item counts, [8]
	 * weapon level.
	 */
	int[] state;
	/**
	 * Sheet offset that paint subtracts so that the clip window shows this sprite's cell.
	 */
	int offsetX, offsetY;
	MainCanvas world;
	/**
	 * While this is set, update switches every patrolling cop into chase mode.
	 */
	static boolean alarmed;
	
	public Sprite(MainCanvas world, byte type, byte attr) {
		frameCounter = 4;
		frameLimit = 12;
		restFrames = 4;
		kind = 0;
		health = 0;
		width = 0;
		height = 0;
		state = new int[10];
		offsetX = 0;
		offsetY = 0;
		
		this.world = world;
		typeCode = type;
		attrCode = attr;
		
		// Bytes are signed, so values 128 to 255 arrive negative. Adding 256 restores the unsigned
		// range.
		int t = type;
		int a = attr;
		if(t < 0)
			t += 256;
		if(a < 0)
			a += 256;
		// High nibble is the tile column and low nibble the row, each times 8. Example: 0x35 gives
		// posX 24 and posY 40.
		posX = (a / 16) * 8;
		posY = (a % 16) * 8;
		// After subtracting 128, the high nibble is the patrol pattern and the low nibble packs
		// level and direction. Example: type 0x96 gives 22, pattern 1, level 2, direction 2,
		// health 27, sight radius 45 and state[5] 1.
		if(t >= 128) { //policemen
			kind = 128;
			t -= 128;
			state[0] = t / 16;
			// Pattern 4 never walks, so its animation is frozen too.
			if(state[0] == 4)
				frameLimit = restFrames;
			int diff = t % 16;
			int level = diff / 4 + 1;
			switch(level) {
			case 1:
				health = 9;
				break;
			case 2:
				health = 27;
				break;
			case 3:
				health = 90;
				break;
			default:
				health = 60;
				break;
			}
			state[4] = 15 * (level + 1);
			state[5] = level - 1;
			direction = diff % 4;
			width = 7;
			height = 7;
			offsetX = 0;
			// The sheet row block is chosen by level, 16 pixels per level.
			offsetY = level * 16;
		} else if(t >= 96) {
		} else if(t >= 64) {
			//interior doors
			kind = 64;
			// The subtype selects which saveData flag and script collide uses.
			state[0] = t - 64;
			width = 8;
			height = 8;
			health = 1;
		} else if(t >= 32) {
			//handicaps
			kind = 32;
			// Obstacle subtype is t / 4, from 0 to 7, and orientation is the low two bits.
			// Orientations 0 and 1 are 16 wide, 2 and 3 are 16 tall.
			t -= 32;
			state[0] = t / 4;
			direction = t % 4;
			offsetX = state[0] * 16;
			switch(direction) {
			case 0:
				width = 16;
				height = 8;
				// Records the tile under the second cell so that collide can repaint both cells
				// when the obstacle goes.
				state[2] = world.tiles[(posX / 8 + 1) + (posY / 8) * 16];
				offsetY = 16;
				break;
			case 1:
				width = 16;
				height = 8;
				state[2] = world.tiles[(posX / 8 + 1) + (posY / 8) * 16];
				offsetY = 24;
				break;
			// Falls through into case 2 with the sheet column shifted, sharing the vertical size
			// and the second-tile lookup.
			case 3:
				offsetX += 8;
			case 2:
				width = 8;
				height = 16;
				state[2] = world.tiles[(posX / 8) + (posY / 8 + 1) * 16];
				offsetY = 0;
				break;
			}
			// Tile index is column + row * 16 in the 16-wide tile array.
			state[1] = world.tiles[(posX / 8) + (posY / 8) * 16];
			health = 1;
		} else if(t >= 24) {
			//shots
			world.playSound(523);
			kind = 24;
			// state[0] first holds the shot type from 0 to 7, and the switch below replaces it
			// with damage for collide. Type 7 has no case and so deals 7.
			state[0] = t - 24;
			width = 4;
			height = 4;
			health = 1;
			offsetY = 8;
			offsetX = 32 * 4 + state[0] * 4;
			//shot type to damage
			switch(state[0]) {
			case 0:
				state[0] = 3;
				break;
			case 1:
				state[0] = 6;
				break;
			case 2:
				state[0] = 9;
				break;
			case 3:
				state[0] = 20;
				break;
			case 4:
				state[0] = 27;
				break;
			case 5:
				state[0] = 30;
				break;
			case 6:
				state[0] = 2000;
				break;
			}
		} else if(t >= 16) {
			//items
			kind = 16;
			// The subtype is also the player's counter slot that collide increments.
			state[0] = t - 16;
			width = 8;
			height = 8;
			offsetX = state[0] * 8;
			offsetY = 32;
			state[1] = world.tiles[(posX / 8) + (posY / 8) * 16];
			health = 1;
		} else if(t >= 8) {
			//weapon upgrades
			kind = 8;
			// Upgrade levels start at 1, so that 0 in the player's state[8] means no weapon.
			state[0] = t - 8 + 1;
			width = 8;
			height = 8;
			offsetX = 80 + (state[0] - 1) * 8;
			offsetY = 32;
			state[1] = world.tiles[(posX / 8) + (posY / 8) * 16];
			health = 1;
		} else if(t >= 4) {
			//health pickups
			kind = 4;
			// Subtype n later heals (n + 1) * 25.
			state[0] = t - 4;
			width = 8;
			height = 8;
			offsetX = 48 + state[0] * 8;
			offsetY = 32;
			state[1] = world.tiles[(posX / 8) + (posY / 8) * 16];
			health = 1;
		} else if(t == 3) {
			//box
			kind = 3;
			width = 8;
			height = 8;
			health = 1;
		} else if(t == 2) {
			//door
			kind = 2;
			width = 8;
			height = 8;
			health = 1;
		} else {
			//player
			kind = 0;
			direction = 3;
			width = 7;
			height = 7;
			health = 100;
		}
	}
	
	/**
	 * Half-open rectangle test, so edges that only touch do not count and dead sprites never
	 * overlap. Example: a sprite at posX 16 overlaps a box ending at x2 17 but not one ending at
	 * 16.
	 */
	boolean overlaps(int x1, int y1, int x2, int y2) {
		if(health <= 0)
			return false;
		if(x1 >= posX + width)
			return false;
		if(x2 <= posX)
			return false;
		if(y1 >= posY + height)
			return false;
		if(y2 <= posY)
			return false;
		return true;
	}
	
	/**
	 * Chooses the direction after a bump from the pattern in state[0]. Pattern 0 turns up, right,
	 * down, left in a cycle, pattern 1 cycles the other way, 2 and 5 reverse, and 3 picks from
	 * Main.random. Other patterns keep their direction.
	 */
	private void turn() {
		switch(state[0]) {
		case 0: switch(direction) {
				case 0:
					direction = 3; break;
				case 1:
					direction = 2; break;
				case 2:
					direction = 0; break;
				case 3:
					direction = 1; break;
			}
			break;
		case 1: switch(direction) {
				case 0:
					direction = 2; break;
				case 1:
					direction = 3; break;
				case 2:
					direction = 1; break;
				case 3:
					direction = 0; break;
			}
			break;
		case 2:
		case 5: switch(direction) {
				case 0:
					direction = 1; break;
				case 1:
					direction = 0; break;
				case 2:
					direction = 3; break;
				case 3:
					direction = 2; break;
			}
			break;
		case 3: direction = Math.abs(Main.random.nextInt()) % 4;
			break;
		}
	}
	
	/**
	 * Fires only once the cooldown in state[2] reaches 0, then resets it to 8 update calls. Shot
	 * type is 26 + state[5], so a level 1 cop fires type 2 (damage 9) and level 4 fires type 5
	 * (damage 30). Returning true tells update that the cop spent its step shooting.
	 */
	private boolean spawnShot() {
		if(state[2] == 0) {
			frameCounter = 0;
			state[2] = 8;
			
			byte type = (byte) (24 + state[5] + 2);

			Sprite shot = new Sprite(world, type, (byte) 0);
			shot.posX = posX;
			shot.posY = posY;
			shot.direction = direction;
			switch(direction) {
			case 0:
				shot.posY -= 2;
				shot.posX += 2;
				break;
			case 1:
				shot.posY += height;
				shot.posX += 2;
				break;
			case 2:
				shot.posX -= 2;
				break;
			case 3:
				shot.posX += width;
				break;
			}
			
			// Vector appends, so the indices of sprites a caller may be looping over stay valid.
			world.sprites.addElement(shot);
			
			return true;
		}
		return false;
	}
	
	/**
	 * One cop step. When chasing, the cop compares the gaps to the player. If it is within 5
	 * pixels on the smaller axis, it faces the player along the larger axis and shoots. Otherwise
	 * it steps 1 pixel to close the smaller gap, and on a wall bump it steps along the other axis
	 * instead. A patrolling cop walks, turns and then checks its sight.
	 */
	private void update() {
		// Counts down once per update call, and update runs only every other tick.
		if(state[2] != 0)
			state[2]--;
		frameCounter++;
		if(frameCounter >= frameLimit)
			frameCounter = 4;

		// Uses the same values as a sighting. state[3] = 16 makes tick skip update until it counts
		// back to 0, so an alerted cop pauses, and paint flashes its icon meanwhile.
		if(alarmed && state[1] != 1) {
			state[1] = 1;
			state[2] = 8;
			state[3] = 16;
		}
		
		if(state[1] == 1) {
			int diffX = posX - world.player.posX;
			int diffY = posY - world.player.posY;
			int newDir = 0;
			
			// The gaps are positive when the cop is right of or below the player. Example: cop at
			// (60,40) and player at (20,38) give diffX 40 and diffY 2, so the cop faces left and
			// fires. If the cooldown is still running, it steps up 1 pixel instead.
			if(diffX >= 0) {
				if(diffY >= 0) {
					if(diffX > diffY) {
						if(Math.abs(diffY) < 5) {
							direction = 2;
							if(spawnShot())
								return;
							else if(diffY == 0)
								return;
						}
						direction = 0;
						newDir = 2;
					} else {
						if(Math.abs(diffX) < 5) {
							direction = 0;
							if(spawnShot())
								return;
							else if(diffX == 0)
								return;
						}
						direction = 2;
						newDir = 0;
					}
				} else {
					if(diffX > Math.abs(diffY)) {
						if(Math.abs(diffY) < 5) {
							direction = 2;
							if(spawnShot())
								return;
							else if(diffY == 0)
								return;
						}
						direction = 1;
						newDir = 2;
					} else {
						if(Math.abs(diffX) < 5) {
							direction = 1;
							if(spawnShot())
								return;
							else if(diffX == 0)
								return;
						}
						direction = 2;
						newDir = 1;
					}
				}
			} else {
				if(diffY >= 0) {
					if(Math.abs(diffX) > diffY) {
						if(Math.abs(diffY) < 5) {
							direction = 3;
							if(spawnShot())
								return;
							else if(diffY == 0)
								return;
						}
						direction = 0;
						newDir = 3;
					} else {
						if(Math.abs(diffX) < 5) {
							direction = 0;
							if(spawnShot())
								return;
							else if(diffX == 0)
								return;
						}
						direction = 3;
						newDir = 0;
					}
				} else {
					if(Math.abs(diffX) > Math.abs(diffY)) {
						if(Math.abs(diffY) < 5) {
							direction = 3;
							if(spawnShot())
								return;
							else if(diffY == 0)
								return;
						}
						direction = 1;
						newDir = 3;
					} else {
						if(Math.abs(diffX) < 5) {
							direction = 1;
							if(spawnShot())
								return;
							else if(diffX == 0)
								return;
						}
						direction = 3;
						newDir = 1;
					}
				}
			}
			// move returns true only on a bump, and only then does the cop try the other axis in
			// the same step.
			if(move(1)) {
				direction = newDir;
				move(1);
			}
			// Pushes the cop out of any overlapping sprite along its final direction. A shot it
			// walked into also hits it.
			for(int s = 0; s < world.sprites.size(); s++) {
				Sprite other = (Sprite) world.sprites.elementAt(s);
				if(other == this)
					continue;
				if(other.overlaps(posX, posY, posX + width, posY + height)) {
					switch(direction) {
					case 0:
						posY = other.posY + other.height;
						break;
					case 1:
						posY = other.posY - height;
						break;
					case 2:
						posX = other.posX + other.width;
						break;
					case 3:
						posX = other.posX - width;
						break;
					}
					if(other.kind == 24)
						other.collide(this);
				}
			}
		} else {
			//standard movement, with turning/stopping
			if(state[0] != 4) {
				if(move(1))
					turn();
			}
			for(int s = 0; s < world.sprites.size(); s++) {
				Sprite other = (Sprite) world.sprites.elementAt(s);
				if(other == this)
					continue;
				if(other.overlaps(posX, posY, posX + width, posY + height)) {
					switch(direction) {
					case 0:
						posY = other.posY + other.height;
						break;
					case 1:
						posY = other.posY - height;
						break;
					case 2:
						posX = other.posX + other.width;
						break;
					case 3:
						posX = other.posX - width;
						break;
					}
					// Shots damage the cop and interior doors are only pushed against. Any other
					// sprite makes the cop turn as if it had met a wall.
					switch(other.kind) {
					case 24:
						other.collide(this);
						break;
					case 64:
						break;
					default:
						turn();
					}
				}
			}
			
			int diffX = posX - world.player.posX;
			int diffY = posY - world.player.posY;
			// Squared distance avoids a square root. With radius 30, a gap of 18 by 24 gives 900,
			// which is not below 900, so the player is unseen.
			if(diffX * diffX + diffY * diffY < state[4] * state[4]) {
				//in their sights, decide if an alarm needs to be called
				
				if(state[1] == 1)
					return;
				
				// A sighting needs the player inside the radius and in the half-plane the cop
				// faces. No test for walls in between is made.
				switch(direction) {
				case 0:
					if(world.player.posY < posY) {
						state[1] = 1;
						state[2] = 8;
						state[3] = 16;
					}
					break;
				case 1:
					if(world.player.posY > posY) {
						state[1] = 1;
						state[2] = 8;
						state[3] = 16;
					}
					break;
				case 2: 
					if(world.player.posX < posX) {
						state[1] = 1;
						state[2] = 8;
						state[3] = 16;
					}
					break;
				case 3:
					if(world.player.posX > posX) {
						state[1] = 1;
						state[2] = 8;
						state[3] = 16;
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Moves the shot 3 pixels, and a wall or map edge kills it. Only the first obstacle, cop or
	 * player it overlaps is hit, because later collide calls see the shot's health at 0. Shots
	 * pass over every other kind.
	 */
	private void strike() {
		if(move(3))
			health = 0;
		else
			for(int s = 0; s < world.sprites.size(); s++) {
				Sprite other = (Sprite) world.sprites.elementAt(s);
				if(other == this)
					continue;
				if(other.overlaps(posX, posY, posX + width, posY + height)) {
					switch(other.kind) {
					case 32: //obstacle
					case 128: //cop
					case 0: //player
						other.collide(this);
						health = 0;
						break;
					}
				}
			}
	}
	
	/**
	 * A cop whose state[3] is 0 sets it to 1 and updates, so it acts every second tick. A larger
	 * alert value, also one that update sets, is counted down first.
	 */
	public void tick() { //update or get handled
		if(health <= 0)
			return;
		switch(kind) {
		case 128: //cop
			if(state[3] == 0) {
				state[3] = 1;
				update();
			} else
				state[3]--;
			break;
		case 24: //bullet
			strike();
		}
	}
	
	public void handleKey(int k) { //player only
		//check for special events
		
		if(world.timeLeft != 0 && world.mapPos == 48) {
			if(posY < 64) {
				world.scriptPos = 94;
				world.mode = 2;
			}
		}
		
		if(k == world.FIRE) {
			// After a shot, each FIRE press only raises the counter, so the fifth press fires
			// again. Moves and other keys also raise it.
			if(frameCounter >= 4) {
				// Weapon level n fires shot type n - 1, and any player shot sets the global alarm.
				if(state[8] != 0) {
					alarmed = true;
					frameCounter = 0;
					byte type = (byte) (24 + state[8] - 1);
					Sprite shot = new Sprite(world, type, (byte) 0);
					shot.posX = posX;
					shot.posY = posY;
					shot.direction = direction;
					switch(direction) {
					case 0:
						shot.posY -= 2;
						shot.posX += 2;
						break;
					case 1:
						shot.posY += height;
						shot.posX += 2;
						break;
					case 2:
						shot.posX -= 2;
						break;
					case 3:
						shot.posX += width;
						break;
					}
					world.sprites.addElement(shot);
				}
			} else
				frameCounter++;
			return;
		}
		
		boolean move = false;
		if(k == world.UP) {
			direction = 0;
			move = true;
		}
		if(k == world.DOWN) {
			direction = 1;
			move = true;
		}
		if(k == world.LEFT) {
			direction = 2;
			move = true;
		}
		if(k == world.RIGHT) {
			direction = 3;
			move = true;
		}
		if(move) {
			frameCounter++;
			if(frameCounter == 12)
				frameCounter = 4;
			// A bump at the map edge switches maps: world.scrollMap gets -8 or +8 for vertical moves
			// and -1 or +1 for horizontal ones, and the player reappears on the opposite edge. A
			// wall bump instead continues with the position move already corrected.
			if(move(2)) { //moving to a different map?
				switch(direction) {
				case 0:
					if(posY <= 0) {
						posY = 127 - height;
						world.scrollMap(-8);
						return;
					}
					break;
				case 1:
					if(posY >= 127 - height) {
						posY = 0;
						world.scrollMap(8);
						return;
					}
					break;
				case 2:
					if(posX <= 0) {
						posX = 127 - width;
						world.scrollMap(-1);
						return;
					}
					break;
				case 3:
					if(posX >= 127 - width) {
						posX = 0;
						world.scrollMap(1);
						return;
					}
					break;
				}
			}
			// Starts at 1 and never compares against itself, so it relies on the player being
			// element 0.
			for(int s = 1; s < world.sprites.size(); s++) { //for any items we hit
				Sprite other = (Sprite) world.sprites.elementAt(s);
				if(other.overlaps(posX, posY, posX + width, posY + height)) {
					// Solid kinds push the player back along the facing. Every overlapped sprite
					// still gets collide, which handles pickups, doors and shots.
					if(other.kind == 128 || //cop
					   other.kind == 2 || //door
					   other.kind == 3 || //box
					   other.kind == 32) //obstacle
						switch(direction) { //stop moving and call it a bump
						case 0:
							posY = other.posY + other.height;
							break;
						case 1:
							posY = other.posY - height;
							break;
						case 2:
							posX = other.posX + other.width;
							break;
						case 3:
							posX = other.posX - width;
							break;
						}
					other.collide(this); //maybe make we get hurt, open door, etc
				}
			}
			world.clampScroll(posX, posY); //scroll
		} else if(frameCounter < 4)
			frameCounter++;
	}
	
	/**
	 * Steps d pixels and returns true on a bump. Past the map edge it clamps. Otherwise a tile
	 * below 107 under either corner of the leading edge counts as solid and snaps the sprite to
	 * the cell boundary. Example: moving up from 17 by 2 into a solid row 1 gives posY 16.
	 */
	boolean move(int d) { //returns true if bump, i.e. sets a wall to bump
		switch(direction) {
		case 0:
			posY -= d;
			if(posY < 0) {
				posY = 0;
				return true;
			} else if(world.tiles[(posY / 8) * 16 + (posX / 8)] < 107 ||
					world.tiles[(posY / 8) * 16 + ((posX + width) / 8)] < 107) {
				posY = ((posY / 8) + 1) * 8;
				return true;
			} else
				return false;
		case 1:
			posY += d;
			if(posY > 127 - height) {
				posY = 127 - height;
				return true;
			} else if(world.tiles[((posY + height) / 8) * 16 + (posX / 8)] < 107 ||
					world.tiles[((posY + height) / 8) * 16 + ((posX + width) / 8)] < 107) {
				// Example: with height 7, posY 10 puts the bottom at 17, in row 2. If row 2 is
				// solid, posY becomes 8 and the bottom edge 15.
				posY = (((posY + height) / 8) - 1) * 8 + (7 - height);
				return true;
			} else
				return false;
		case 2:
			posX -= d;
			if(posX < 0) {
				posX = 0;
				return true;
			} else if(world.tiles[(posY / 8) * 16 + (posX / 8)] < 107 ||
					world.tiles[((posY + height) / 8) * 16 + (posX / 8)] < 107) {
				posX = ((posX / 8) + 1) * 8;
				return true;
			} else
				return false;
		case 3:
			posX += d;
			if(posX > 127 - width) {
				posX = 127 - width;
				return true;
			} else if(world.tiles[(posY / 8) * 16 + ((posX + width) / 8)] < 107 ||
					world.tiles[((posY + height) / 8) * 16 + ((posX + width) / 8)] < 107) {
				// Example: with width 7, posX 10 puts the right edge at 17, in column 2. If column
				// 2 is solid, posX becomes 8.
				posX = (((posX + width) / 8) * 8) - (width + 1);
				return true;
			} else
				return false;
		default:
			return false;
		}
	}

	/**
	 * Applies what happens when caller touches this sprite, chosen by this sprite's kind, and only
	 * if both are alive. Removed sprites are erased by drawing the covered tile into world.scene.
	 * A script starts only while its saveData flag is 0. Any exception is caught and ignored.
	 */
	void collide(Sprite caller) {
		if(health <= 0)
			return;
		if(caller.health <= 0)
			return;
		int pos;
		Graphics g = world.scene.getGraphics();
		try {
		switch(kind) {
		case 0: //player
			// Vibrates only when settings[1] is 1, and a failing vibration call is ignored so the
			// damage still applies.
			if(world.settings[1] == 1)
				try {
					DeviceControl.startVibra(90, 300);
				} catch(Exception e) {
				}
			health -= caller.state[0];
			break;
		case 2: //door
			// While timeLeft is nonzero, this door only starts script 84. Otherwise it heals the
			// caller to 100, saves and starts script 83.
			if(world.timeLeft != 0) {
				world.scriptPos = 84;
				world.mode = 2;
			} else {
				world.playSound(0);
				caller.health = 100;
				world.saveGame(true);
				world.scriptPos = 83;
				world.mode = 2;
			}
			break;
		case 4: //health pickup
			g.setClip(posX, posY, 8, 8);
			// Draws the covered tile from the 128-wide sheet. Example: tile 35 is taken from sheet
			// x 24, y 16.
			g.drawImage(world.tileSheet, -(state[1] * 8) % 128 + posX, -(state[1] / 16) * 8 + posY, Graphics.TOP | Graphics.LEFT);
			health = 0;
			// Example: subtype 1 on 90 health gives 140, which is capped at 100.
			caller.health += (state[0] + 1) * 25;
			if(caller.health > 100)
				caller.health = 100;
			if(world.saveData[78 + state[0]] == 0) {
				world.scriptPos = 78 + state[0];
				world.mode = 2;
			}
			break;
		case 8: //weapon upgrade
			g.setClip(posX, posY, 8, 8);
			g.drawImage(world.tileSheet, -(state[1] * 8) % 128 + posX, -(state[1] / 16) * 8 + posY, Graphics.TOP | Graphics.LEFT);
			health = 0;
			// Only a higher level replaces the weapon. An equal or lower upgrade is still used up.
			if(caller.state[8] < state[0]) {
				caller.state[8] = state[0];
				if(world.saveData[69 + state[0] - 1] == 0) {
					world.scriptPos = 69 + state[0] - 1;
					world.mode = 2;
				}
			} else
				if(world.saveData[77] == 0) {
					world.scriptPos = 77;
					world.mode = 2;
				}
			break;
		case 16: //item
			g.setClip(posX, posY, 8, 8);
			g.drawImage(world.tileSheet, -(state[1] * 8) % 128 + posX, -(state[1] / 16) * 8 + posY, Graphics.TOP | Graphics.LEFT);
			caller.state[state[0]]++;
			health = 0;
			if(world.saveData[21 + state[0]] == 0) {
				world.scriptPos = 21 + state[0];
				world.mode = 2;
			}
			break;
		case 24: //shot
			// This sprite is the shot, and caller is the sprite that walked into it.
			caller.health -= state[0];
			health = 0;
			if(caller.kind == 128) { //cop
				if(caller.state[1] != 1) {
					alarmed = true;
					caller.state[1] = 1;
					caller.state[2] = 8;
					caller.state[3] = 16;
				}
				// A dead cop is drawn in its defeated form. A pattern 5 cop with state[5] 1 turns
				// into an item of subtype 3 in its own grid cell instead.
				if(caller.health <= 0) { //dead
					
					if(caller.state[0] == 5 &&
					   caller.state[5] == 1) { //leaves an item behind
						
						caller.kind = 16;
						caller.state[0] = 3;
						caller.width = 8;
						caller.height = 8;
						caller.offsetX = 3 * 8;
						caller.offsetY = 4 * 8;
						caller.posX = caller.posX & 0xf8;
						caller.posY = caller.posY & 0xf8;
						caller.state[1] = world.tiles[(caller.posX / 8) + (caller.posY / 8) * 16];
						caller.health = 1;
						g.setClip(caller.posX, caller.posY, 8, 8);
						g.drawImage(world.objectSheet2, caller.posX - caller.offsetX, caller.posY - caller.offsetY, 0);
						return;
					}
					g.setClip(caller.posX - 4, caller.posY, 16, 8);
					pos = 128 + caller.state[5] * 16;
					g.drawImage(world.objectSheet2, caller.posX - 4 - pos, caller.posY, 0);
				}
			}
			if(caller.kind == 0 && world.settings[1] == 1) //player
				try {
					DeviceControl.startVibra(90, 300);
					break;
				} catch(Exception e) {
					break;
				}
			break;
		case 32: //obstacle
			if(caller.kind == 24) { //shot
				// Subtype 6 falls to any shot, and subtype 7 only to damage 30 or more.
				if(state[0] == 6)
					health = 0;
				if(state[0] == 7 && caller.state[0] >= 30)
					health = 0;
				if(health == 0) {
					g.setClip(posX, posY, 8, 8);
					g.drawImage(world.tileSheet, -(state[1] * 8) % 128 + posX, -(state[1] / 16) * 8 + posY, Graphics.TOP | Graphics.LEFT);
					// Horizontal obstacles cover a second tile to the right and vertical ones a
					// tile below. Both tiles are repainted, then the clip returns to the full
					// screen.
					switch(direction) {
					case 0:
					case 1:
						g.setClip(posX + 8, posY, 8, 8);
						g.drawImage(world.tileSheet, -(state[2] * 8) % 128 + posX + 8, -(state[2] / 16) * 8 + posY, Graphics.TOP | Graphics.LEFT);
						break;
					case 2:
					case 3:
						g.setClip(posX, posY + 8, 8, 8);
						g.drawImage(world.tileSheet, -(state[2] * 8) % 128 + posX, -(state[2] / 16) * 8 + posY + 8, Graphics.TOP | Graphics.LEFT);
						break;
					}
					g.setClip(0, 0, 128, 128);
				}
				return;
			}
			// Without a shot, the player clears the obstacle by spending one matching item. With
			// none, script 29 + subtype starts.
			if(caller.state[state[0]] != 0) {
				g.setClip(posX, posY, 8, 8);
				g.drawImage(world.tileSheet, -(state[1] * 8) % 128 + posX, -(state[1] / 16) * 8 + posY, Graphics.TOP | Graphics.LEFT);
				switch(direction) {
				case 0:
				case 1:
					g.setClip(posX + 8, posY, 8, 8);
					g.drawImage(world.tileSheet, -(state[2] * 8) % 128 + posX + 8, -(state[2] / 16) * 8 + posY, Graphics.TOP | Graphics.LEFT);
					break;
				case 2:
				case 3:
					g.setClip(posX, posY + 8, 8, 8);
					g.drawImage(world.tileSheet, -(state[2] * 8) % 128 + (posX), -(state[2] / 16) * 8 + posY + 8, Graphics.TOP | Graphics.LEFT);
					break;
				}
				g.setClip(0, 0, 128, 128);
				caller.state[state[0]]--;
				health = 0;
			} else
				if(world.saveData[29 + state[0]] == 0) {
					world.scriptPos = 29 + state[0];
					world.mode = 2;
				}
			break;
		case 64: //sealed door
			// Opens on the first touch by the player, since cops only push against it.
			health = 0;
			if(world.saveData[37 + state[0]] == 0) {
				world.scriptPos = 37 + state[0];
				world.mode = 2;
			}
			break;
		case 128: //cop
			// A touch from the player or a hit from a shot starts the chase.
			if(state[1] != 1) {
				state[1] = 1;
				state[2] = 8;
				state[3] = 16;
			}
			if(caller.kind == 24) { //caller == shot
				health -= caller.state[0];
				alarmed = true;
				
				if(health > 0)
					return;

				// Same drop as in the shot case.
				if(state[0] == 5 && state[5] == 1) { //leaves an item behind
					kind = 16;
					state[0] = 3;
					width = 8;
					height = 8;
					offsetX = 3 * 8;
					offsetY = 4 * 8;
					posX = posX & 0xf8;
					posY = posY & 0xf8;
					state[1] = world.tiles[(posX / 8) + (posY / 8) * 16];
					health = 1;
					g.setClip(posX, posY, 8, 8);
					g.drawImage(world.objectSheet2, posX - offsetX, posY - offsetY, 0);
					break;
				}
				g.setClip(posX - 4, posY, 16, 8);
				pos = 128 + state[5] * 16;
				g.drawImage(world.objectSheet2, posX - 4 - pos, posY, 0);
			}
			break;
		}
		} catch(Exception e) {
			
		}
	}
	
	/**
	 * Draws the sprite with sX and sY subtracted as the scroll. Patrolling cops draw a dotted
	 * sight cone of radius state[4], and chasing cops draw a blinking icon. The player and cops
	 * share the body drawn at the end, and kinds other than shots draw nothing.
	 */
	void paint(Graphics g, int sX, int sY) {
		switch(kind) {
		case 0: //player
			break;
		case 24: //bullet
			g.setClip(posX - sX, posY - sY, width, height);
			g.drawImage(world.objectSheet2, posX - sX - offsetX, posY - sY - offsetY, Graphics.TOP | Graphics.LEFT);
			return;
		case 128: //cop
			if(state[1] != 1) {
				g.setStrokeStyle(Graphics.DOTTED);
				g.setColor(0x770000);
				g.setClip(0, 0, 128, 128);
				switch(direction) {
				case 0:
					// The arc box is 2 * radius centred just ahead of the cop, and the two lines
					// join the half circle's ends to it.
					g.drawArc(posX - sX - state[4] + 4, posY - sY - state[4] - 4, state[4] * 2, state[4] * 2, 0, 180);
					g.drawLine(posX - sX - state[4] + 4, posY - sY - 4, posX - sX + 4, posY - sY + 4);
					g.drawLine(posX - sX + state[4] + 4, posY - sY - 4, posX - sX + 4, posY - sY + 4);
					break;
				case 1:
					g.drawArc(posX - sX - state[4] + 4, posY - sY - state[4] + 12, state[4] * 2, state[4] * 2, 180, 180);
					g.drawLine(posX - sX - state[4] + 4, posY - sY + 12, posX - sX + 4, posY - sY + 4);
					g.drawLine(posX - sX + state[4] + 4, posY - sY + 12, posX - sX + 4, posY - sY + 4);
					break;
				case 2:
					g.drawArc(posX - sX - state[4] - 4, posY - sY - state[4] + 4, state[4] * 2, state[4] * 2, 90, 180);
					g.drawLine(posX - sX - 4, posY - sY - state[4] + 4, posX - sX + 4, posY - sY + 4);
					g.drawLine(posX - sX - 4, posY - sY + state[4] + 4, posX - sX + 4, posY - sY + 4);
					break;
				case 3:
					g.drawArc(posX - sX - state[4] + 12, posY - sY - state[4] + 4, state[4] * 2, state[4] * 2, 270, 180);
					g.drawLine(posX - sX + 12, posY - sY - state[4] + 4, posX - sX + 4, posY - sY + 4);
					g.drawLine(posX - sX + 12, posY - sY + state[4] + 4, posX - sX + 4, posY - sY + 4);
					break;
				}
				g.setStrokeStyle(Graphics.SOLID);
			} else if((state[3] % 4) >= 2) {
				if(state[3] > 0)
					state[3]--;
				g.setClip(posX - sX + 4, posY - sY - 12, 7, 7);
				g.drawImage(world.fontSheet, posX - sX + 4 - 7, posY - sY - 12, Graphics.TOP | Graphics.LEFT);
			}
			break;
		default:
			return;
		}
		
		// Each direction takes 48 pixels, three 16-pixel frames. Example: facing left with
		// frameCounter 9 reads from sheet x 96 + 32 = 128, plus offsetX.
		g.setClip(posX - sX - 4, posY - sY - 8, 16, 16);
		g.drawImage(world.objectSheet1, posX - sX - 4 - (direction * 48 + offsetX + (frameCounter / 4) * 16), posY - sY - 8 - offsetY, Graphics.TOP | Graphics.LEFT);
	}
}
