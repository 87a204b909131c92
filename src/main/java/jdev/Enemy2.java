/*
 * Drives an enemy tank through a per-tick AI loop in which tickAi advances animation, counts down
 * the reload, aim and cooldown timers, and dispatches on the action code in state[10]. In the idle
 * action, update moves the tank one step along facing and first calls attackAction. attackAction
 * picks a behavior from mode, steers with patrol, chase, flee or wander, then lets aimAndAttack
 * switch to aiming when lined up with the player. When the aim runs out, fire spawns a projectile;
 * lethal damage switches to the death action, and die runs when that animation loops.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

public class Enemy2 extends Actor {
	/**
	 * Ticks left before firing; nonzero also freezes movement choice, because attackAction returns
	 * early while it counts.
	 */
	public byte aimTimer;
	public byte mode;
	public byte slot;
	public byte direction;
	public byte facing;
	public boolean active;
	byte variant = MODE_ZERO;
	byte kind = KIND_BASIC;
	public static final byte DIR_RIGHT = 1;
	public static final byte DIR_LEFT_UP = 3;
	public static final byte DIR_NONE = 0;
	short health = 10;
	short maxHealth = 10;
	public byte speed;
	public byte moveSpeed;
	byte reloadTimer;
	public byte cooldown;
	byte behavior = BEHAVIOR_STOP;
	public static final byte BEHAVIOR_STOP = 0;
	byte patrolDirection;
	short patrolDistance;
	public byte fallbackBehavior;
	byte attackTimer;
	/**
	 * 1 while holding the patrol line set by patrolDirection, 0 while steering back toward
	 * targetX/targetY.
	 */
	byte pathLocked;
	short targetX;
	short targetY;
	public static final byte BEHAVIOR_PATROL = 1;
	public static final byte BEHAVIOR_CHASE = 2;
	public static final byte BEHAVIOR_FLEE = 3;
	public byte aimTime;
	public static final byte MODE_ZERO = 0;
	public static final byte KIND_BASIC = 0;
	public static final byte MODE_ONE = 1;
	public static final byte KIND_FAST = 1;
	public static final byte MODE_TWO = 2;
	public static final byte MODE_FOUR = 4;

    public Enemy2(GameMap game) {
        super(game, 0, 0);
        type = TYPE_TANK;
    }

    /**
     * dist comes from getRange; zero or negative never aims. Directions 1 and 3 are used for the
     * vertical iso axis and 0 and 2 for the horizontal one.
     */
    public void aimAndAttack(int dist)
 {
  if (dist <= 0)
   return;
  int sx = this.isoX(this.game.player.position[0], this.game.player.position[1]), sy = this.isoY(
    this.game.player.position[0], this.game.player.position[1]);
  int ss = this.isoX(this.position[0], this.position[1]), s2 = this.isoY(this.position[0], this.position[1]);
  int lg = this.game.gridTable[this.kind][3] * 30;
  int hh = this.game.player.halfWidth / 2 - 2;
  // Aims only when lined up with the player on one iso axis, within hh across and lg along.
  if (Math.abs(sx - ss) < hh && Math.abs(sy - s2) <= lg)
  {
   if (sy < s2)
    this.direction = 3;
   else
    this.direction = 1;
   this.setAction(this.direction, 0);
   // Movement stops and tickAi fires once the aim counts down to zero.
   this.startAim();
  }
  else if (Math.abs(sy - s2) < hh && Math.abs(sx - ss) <= lg)
  {
   if (sx < ss)
    this.direction = 2;
   else
    this.direction = 0;
   this.setAction(this.direction, 0);
   this.startAim();
  }
 }

	/**
	 * Other mode values keep the previous behavior; behavior 4 is a timed chase that falls back to
	 * wander once attackTimer is spent.
	 */
	void attackAction(int dist) {
		if (aimTimer > 0)
			return;
		if (frames == null)
			return;
		if (dist == 0)
			return;
		switch (mode) {
		case 0:
			behavior = inView ? BEHAVIOR_CHASE : fallbackBehavior;
			break;
		case 1:
			behavior = BEHAVIOR_CHASE;
			break;
		case 2:
			behavior = inView ? BEHAVIOR_FLEE : fallbackBehavior;
			break;

		case 3:
			behavior = inView ? BEHAVIOR_FLEE : fallbackBehavior;
			break;

		}
		switch (behavior) {
		case BEHAVIOR_STOP:
			moveSpeed = 0;
			break;
		case BEHAVIOR_PATROL:
			patrol(dist);
			break;
		case BEHAVIOR_CHASE:
			moveSpeed = speed;
			chase();
			break;
		case BEHAVIOR_FLEE:
			moveSpeed = speed;
			flee();
			break;
		case 4:
			if (attackTimer > 0) {
				moveSpeed = speed;
				chase();
				--attackTimer;
			} 
			else
				wander();
			break;
		}
		// Runs after the behavior step, so a line-up with the player overrides the chosen movement
		// with aiming.
		aimAndAttack(dist);
	}

	/**
	 * Setting state[7] to -1 hides the sprite in paint and lets chase, flee and patrol step onto
	 * its spot.
	 */
	void die() {
		state[7] = -1;
		game.activeEntities.removeElement(this);
		game.host.playTrackOnce(4);
		if (game.mode == 1) {
			++game.curCount;
			// Equality means the countdown event runs only on the kill that reaches remaining
			// exactly.
			if (game.curCount == game.remaining)game.runScript(game.levelData[0], GameMap.EVENT_COUNTDOWN, 1, 0, null,
					null);
		}
	}
	/**
	 * The stepped direction is the candidate plus one, wrapped to 0..3, and a turn is taken only
	 * when cooldown is zero, which then blocks turning again for 10 ticks.
	 */
	public void flee() {
		byte[] ar = { 0, 0, 0, 0 };
		fillDirectionsAt(ar, game.player.position[0], game.player.position[1]);
		// This scans candidates from last to first, the reverse of chase and patrol.
		for (int i = ar.length - 1; i >= 0; --i) {
			short[] coord = game.stepFrom(position[0], position[1], moveSpeed,
					(ar[i] + 1) % 4);
			short cx = coord[0], cy = coord[1];
			Actor t = game.findSprite(cx, cy,
					(packedInfo >> 0x10) & 0xff, (packedInfo >> 0x18) & 0xff,
					this, true);
			if ((t == null || t == game.player || t.state[7] < 0)
					&& facing != ar[i] && cooldown == 0) {
				// Same frame-set formula as setAction: action times four plus direction.
				state[7] = (byte) (((ar[i] + 1) % 4) + state[10] * 4);
				facing = (byte) ((ar[i] + 1) % 4);
				cooldown = 10;
				break;
			}
		}
	}

	/**
	 * The frame index is clamped to the last frame of the set, since state[6] can count up to the
	 * longer altFrames length.
	 */
	public void paint(Graphics g, short[] c) {
		if (state[7] < 0)
			return;
		int ax = position[0] + game.viewState[6];
		int ay = position[1] + game.viewState[7];
		game.host.drawSpriteSet(g, frames[state[7]], ax, ay, Math.min(
				state[6], frames[state[7]].length - 1), -1, c);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// The aim dial is a red disc overdrawn by a white arc that shrinks as aimTimer counts
		// down; it is hidden during the death action.
		if (aimTimer > 0 && state[10] != 5) {
			g.setColor(0xFF0000);
			g.fillArc(ax, ay, 10, 10, 90, 360);
			g.setColor(0xFFFFFF);
			// Integer division runs first: an aimTime of 7 gives 51 degrees per tick, so a
			// full timer draws 357.
			g.fillArc(ax, ay, 10, 10, 90, 360 / aimTime * aimTimer);
		}
	}

	/**
	 * The muzzle offset comes from a mapGrid column chosen by variant and facing, and a spawnTable
	 * offset whose sign pair ss is chosen by direction; for direction 2 the pair is (-1, -1).
	 */
	public void fire() {
		if (reloadTimer > 0)
			return;
		setAction(facing, 1);
		// Reload length per kind; tickAi decrements it each tick and fire does nothing until it is
		// zero.
		reloadTimer = game.gridTable[kind][4];
		byte[][] ss = { { 1, 1 }, { 1, -1 }, { -1, -1 }, { -1, 1 } };
		Projectile b = new Projectile(game, position[0]
				+ game.mapGrid[kind * 2][variant * 4 + facing]
				+ game.spawnTable[kind][0] * ss[direction][0], position[1]
				+ game.mapGrid[kind * 2 + 1][variant * 4 + facing]
				+ game.spawnTable[kind][1] * ss[direction][1], this, kind,
				direction);
		game.activeEntities.addElement(b);
	}

	/**
	 * Starting one past a random pick, it tries up to four directions in wrapping order; if
	 * randomInt gives 2, it tries 3, 0, 1, 2. When none is free, the last one tried is still
	 * returned.
	 */
	public int findFreeDirection() {
		int res = game.randomInt(4);
		int k = 0;
		boolean flag = false;
		while (!flag && k < 4) {
			++k;
			if (++res > 3)
				res = 0;
			short[] coord = game.stepFrom(position[0], position[1], moveSpeed,
					res);
			short cx = coord[0], cy = coord[1];
			Actor t = game.findSprite(cx, cy,
					(packedInfo >> 0x10) & 0xff, (packedInfo >> 0x18) & 0xff,
					this, true);
			// A sprite with no frames does not count as a blocker here.
			flag = t == null || t.frames == null;
		}
		return res;
	}

	/**
	 * Both boxes are centred on iso-projected points; without frames the tank uses half the map
	 * cell size plus 2 as its extents.
	 */
	boolean collidesWith(int xx, int yy, Actor other) {
		int w1 = halfWidth, h1 = halfHeight;
		int x1 = isoX(position[0], position[1]);
		int x2 = isoX(xx, yy);
		int y2 = isoY(xx, yy);
		int y1 = isoY(position[0], position[1]);
		if (frames == null) {
			w1 = (game.mapParams[10] >> 1) + 2;
			h1 = (game.mapParams[11] >> 1) + 2;
		} else if (isBlocked(false))
			return false;
		short[] rect1 = { (short) (x1 - w1), (short) (y1 - h1),
				(short) (x1 + w1), (short) (y1 + h1) };
		short[] rect2 = { (short) (x2 - other.halfWidth),
				(short) (y2 - other.halfHeight),
				(short) (x2 + other.halfWidth),
				(short) (y2 + other.halfHeight) };
		return GameCanvas.intersectRects(rect2, rect1);
	}

	/**
	 * Reaching zero only starts the death animation; die runs from tickAi when that loop ends.
	 */
	void takeDamage(int dmg) {
		health -= dmg;
		if (health <= 0) {
			setAction(0, 5);
		}
	}

	/**
	 * Returns true only when range is zero and the tile ahead holds a frameless sprite or one
	 * whose interact script reports it handled; otherwise the caller continues normally.
	 */
	public boolean update() {
		int range = getRange();
		if (range != 0) {
			attackAction(range);
		}
		if (moveSpeed == 0) {
			return false;
		}
		if (frames != null) {
			short rx, ry;
			{
				short[] coord = game.stepFrom(position[0], position[1],
						moveSpeed, facing);
				rx = coord[0];
				ry = coord[1];
			}
			Actor s = game.findSprite(rx, ry,
					(packedInfo >> 0x10) & 0xff, (packedInfo >> 0x18) & 0xff,
					this, true);
			if ((s != null) && (s != this)) {
				if (range == 0) {
					if (s.frames == null) {
						return true;
					}
					if (s.tickAi(GameMap.EVENT_INTERACT, 0)) {
						return true;
					}
				}
				if (s.frames == null) {
					s = null;
				}
			}
			// When the player runs into an infantry unit that is not movement locked, the unit
			// takes 100 damage.
			if (this == game.player && s != null && s.type == TYPE_INFANTRY) {
				CatUnit hero = (CatUnit) s;
				if (!hero.isMovementLocked()) {
					game.host.playTrackOnce(7);
					hero.takeDamage(100);
				}
			}
			// A successful step also refreshes the tile coordinates in state[0] and state[1] and
			// marks bit 2 of the redraw flags.
			if (s == null) {
				position[0] = rx;
				position[1] = ry;
				short[] coord = game.pixelToTile(position[0], position[1], null,
						true);
				state[0] = (byte) coord[0];
				state[1] = (byte) coord[1];
				game.dirtyFlags |= 2;
			}
			// Blocked while in range, so pick a fresh heading for the next tick.
			if ((s != null) && range > 0) {
				facing = (byte) findFreeDirection();
			}
		}
		return false;
	}

	/**
	 * When within 4 pixels of the target on both iso axes, the tank snaps exactly onto
	 * targetX/targetY and locks onto the patrol line.
	 */
	void patrol(int range) {
		moveSpeed = speed;
		byte[] ar = { 0, 0, 0, 0 };
		int tx = isoX(targetX, targetY), ty = isoY(targetX, targetY);
		int sx = isoX(position[0], position[1]), sy = isoY(position[0],
				position[1]);
		// The lock holds only while still on the same iso line as the target, within
		// patrolDistance.
		if (pathLocked == 1) {
			pathLocked = 0;
			if (patrolDirection % 2 == 0) {
				if (sy == ty && Math.abs(sx - tx) < patrolDistance) {
					pathLocked = 1;
				}
			} else {
				if (sx == tx && Math.abs(sy - ty) < patrolDistance) {
					pathLocked = 1;
				}
			}
		} else if ((Math.abs(sx - tx) < 4) && (Math.abs(sy - ty) < 4)) {
			position[0] = targetX;
			position[1] = targetY;
			pathLocked = 1;
		}
		// Off the line, the tank steers toward the target using the first candidate whose next
		// step is empty, the player, or a dead sprite.
		if (pathLocked == 0) {
			fillDirectionsAt(ar, targetX, targetY);
			for (int i = 0; i < ar.length; ++i) {
				short[] coord = game.stepFrom(position[0], position[1],
						moveSpeed, (ar[i] + 1) % 4);
				short cx = coord[0];
				short cy = coord[1];
				Actor t = game.findSprite(cx, cy,
						(packedInfo >> 0x10) & 0xff,
						(packedInfo >> 0x18) & 0xff, this, true);
				if ((t == null || t == game.player)
						|| t.state[7] < 0) {
					state[7] = (byte) (((ar[i] + 1) % 4) + state[10] * 4);
					facing = (byte) ((ar[i] + 1) % 4);
					return;
				}
			}
		} else {
			facing = patrolDirection;
		}
	}
	/**
	 * Unlike patrol, a turn also needs cooldown at zero and sets it to 10, so the tank cannot
	 * swing direction every tick.
	 */
	public void chase()
	{
		byte[] ar = { 0, 0, 0, 0 };
		fillDirectionsAt(ar, game.player.position[0], game.player.position[1]);
		for (int i = 0; i < ar.length; ++i) {
			short[] coord = game.stepFrom(position[0], position[1], moveSpeed,
					(ar[i] + 1) % 4);
			short cx = coord[0], cy = coord[1];
			Actor t = game.findSprite(cx, cy,
					(packedInfo >> 0x10) & 0xff, (packedInfo >> 0x18) & 0xff,
					this, true);
			if ((t == null || t == game.player || t.state[7] < 0)
					&& facing != ar[i] && cooldown == 0) {
				state[7] = (byte) (((ar[i] + 1) % 4) + state[10] * 4);
				cooldown = 10;
				facing = (byte) ((ar[i] + 1) % 4);
				break;
			}
		}
	
	}
	/**
	 * state[11] holds the ticks left before the next random turn.
	 */
	public void wander()
	{
		if (state[11] > 0)
		{
			state[11]--;
			return;
		}
		// Loops until the new direction differs from the current facing.
		int k = facing;
		while(k == facing)
			k=game.randomInt(4);
		state[11] = (byte)(game.randomInt(20) + 20);
		// When randomInt(3) returns 1, case 4 of attackAction runs chase for 20 to 39 ticks.
		if (game.randomInt(3) == 1)
			attackTimer = (byte)(game.randomInt(20) + 20);
		moveSpeed = speed;
		setAction(k, 0);
	}
	
	/**
	 * A nonnegative evType runs a script only when in range or frameless; state[8] selects the
	 * level script, and zero falls back to defaultScript.
	 */
	boolean tickAi(int evType, int key) {
		int range = getRange();
		if (cooldown > 0) {
			--cooldown;
		}
		if (evType >= 0) {
			if (range > 0 || frames == null) {
				if (state[8] > 0)
					return game.runScript(
							game.levelData[state[8]],
							evType,
							game.getStoreValue(-1,
									state[8], 0, false),
							game.getStoreValue(-1, 0, 0,
									false),
							game.textTable[state[8]], this);
				return game
						.runScript(
								defaultScript,
								evType,
								1,
								game.getStoreValue(-1,
										0, 0, false),
								game.textTable[0], this);
			}
			return false;
		}
		// Off-screen tanks that are not flagged active skip the whole tick.
		if ((!onScreen) && (!active)) {
			return false;
		}
		boolean isAniFrame = false;
		boolean isLoopEnd = false;
		if (state[7] >= 0 && frames != null) {
			// The low nibble of packedInfo slows animation: with 3, frames advance only when
			// vars[0] is a multiple of 3; kind 2 always animates.
			int div = packedInfo & 0xf;
			if (((div < 2) || (game.vars[0] % div == 0) || kind == 2)
					&& (state[10] != 0 || moveSpeed > 0)) {
				int fl = frames[state[7]].length;
				if ((altFrames != null) && fl < altFrames.length)
					fl = altFrames.length;
				if (state[6] + 1 < fl) {
					state[6]++;
				} else {
					state[6] = 0;
					isLoopEnd = true;
				}
				game.dirtyFlags |= 1;
				isAniFrame = true;
			}
		}
		if (reloadTimer > 0) {
			reloadTimer--;
			game.dirtyFlags |= 2;
		}
		// Action codes: 0 idle or aiming, 1 and 2 return to attackAction when their animation
		// loops, 4 waits out state[4], 5 dies at loop end.
		switch (state[10]) {
		case 0:
			if (aimTimer > 0) {
				aimTimer--;
				if (aimTimer == 0) {
					fire();
				}
			} else {
				setAction(facing, 0);
				if (update()) {
					return true;
				}
			}
			break;
		case 1:
			if (isLoopEnd) {
				setAction(facing, 0);
				attackAction(range);
			}
			break;
		case 2:
			if (isLoopEnd)
				attackAction(range);
			break;
		case 4:
			if (state[4] > 0) {
				state[4]--;
			} else
				setAction(facing, 0);
			break;
		case 5:
			if (isLoopEnd)
				die();
			break;
		}
		// Key handling runs only in the idle action.
		if (state[10] < 1) {
			handleKey(key, isAniFrame);
		}
		// position[2] serves as a countdown; reaching zero re-enters tickAi with the timer event.
		if (position[2] > 0) {
			position[2]--;
			if (position[2] <= 0) {
				return tickAi(GameMap.EVENT_TIMER, 0);
			}
		}
		return false;
	}
	public void startAim()
	{
		aimTimer = aimTime;
		moveSpeed = 0;
	}

	/**
	 * Directions above 3 are replaced by a random one. Changing the action restarts its animation
	 * at frame 0.
	 */
	void setAction(int dir, int st) {
		if (dir > 3)
			dir = game.randomInt(4);
		if (state[10] != st) {
			state[10] = (byte) st;
			state[6] = 0;
		}
		// Turning between the two axes swaps the half extents so the collision box follows the
		// sprite.
		if (facing != dir) {
			if ((facing % 2) != (dir % 2)) {
				int h = halfWidth;
				halfWidth = halfHeight;
				halfHeight = h;
			}
			facing = (byte) dir;
			direction = facing;
		}
		// The player uses fixed or kind-based frame sets. Other tanks use 8 for death and
		// otherwise action times four plus direction, so action 1 facing 2 gives 6.
		if (this == game.player) {
			switch (st) {
			case 0:
				state[7] = 4;
				break;
			case 1:
				state[7] = (byte) (24 + kind * 8 + direction + 4);
				break;
			case 5:
				state[7] = 88;
				break;
			}
		} else if (st == 5) {
			state[7] = 8;
		} else {
			state[7] = (byte) (st * 4 + dir);
		}
	}

	/**
	 * The spawn point becomes the patrol target. For non-player tanks the kind comes from bits 10
	 * to 15 of packedInfo.
	 */
	void init(int xx, int yy, int[][] a, int b, int c, byte[] rs) {
		super.init(xx, yy, a, b, c, rs);
		targetX = position[0];
		targetY = position[1];
		if (this != game.player) {
			variant = 1;
			kind = (byte) ((packedInfo >> 0xa) & 0x3f);
		}
		maxHealth = (short) (game.patternTable[variant][2] + game.gridTable[kind][2]);
		// Speed is a tenth of the pattern value, truncated: 35 gives 3.
		speed = (byte) (game.patternTable[variant][1] / 10);
		health = maxHealth;
		setAction(game.randomInt(4), 0);
	}
}
