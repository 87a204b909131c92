/*
 * Drives one computer-controlled unit on the map: each tick, tickAi advances its animation, runs
 * the handler for the animation state held in state[10], and moves, turns or fires. attackAction
 * maps behavior and inView to an action, then calls aimAndAttack. Once the player is lined up
 * within range, resetCooldown starts a countdown that tickAi runs down until fire() launches a
 * Projectile. takeDamage either starts a recoil slide or lowers health, ending in a dying
 * animation whose wrap calls die(). The state array shared with Actor holds the frame set index,
 * frame, animation and several counters, and setAnimation keeps these consistent.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

public class CatUnit extends Actor
{
    /**
     * Values of the action field as attackAction handles them: 0 stops, 1 chases targetX/targetY,
     * 2 calls turnToOpenSide, 3 calls turnToFreeSide, and 4 continues a burst or wanders.
     */
    public static final byte ACTION_EVADE = 2;
    public static final byte ACTION_SIDESTEP = 3;
    public static final byte ACTION_IDLE = 0;
    public static final byte ACTION_CHASE = 1;
    /**
     * Values of routing. 1 means chaseTarget has snapped onto its target or is still lined up with
     * it, and keeps lastFacing; 0 means it picks a new direction.
     */
    public static final byte ROUTE_FREE = 0;
    /**
     * Animation numbers stored in state[10]. setAnimation also handles 5 (dying) and 6 (instant
     * death), which have no constant here.
     */
    public static final byte ANIM_SPECIAL = 3;
    public static final byte ROUTE_ALIGNED = 1;
    /**
     * Values of stance. setAnimation adds stance * 4 to the frame set index, so each stance has
     * its own walk, attack and dying frames.
     */
    public static final byte STANCE_PASSIVE = 0;
    public static final byte STANCE_ALERT = 1;
    public static final byte ANIM_ATTACK = 1;
    public static final byte ACTION_WANDER = 4;
    public static final byte ANIM_WALK = 0;
    public static final byte ANIM_RECOIL = 2;

    // Counts down before the unit fires; while > 0 the behaviour state machine is skipped.
    public byte cooldown;

    // Behaviour mode selecting the action picked in attackAction().
    public byte behavior;

    // 0 = passive, 1 = alerted (after being hit).
    public byte stance;

    /**
     * Set by tickAi while a unit with isMovementLocked() true is in view, and cleared by
     * attackAction. While it is set, tickAi keeps updating the unit even when it is off screen.
     */
    public boolean alerted;

    // Ticks to wait before turning again.
    public byte moveDelay;

    /**
     * Direction of the recoil slide. takeDamage sets it to facing plus 1 or plus 3, modulo 4, so
     * the slide always runs across the unit's facing axis.
     */
    byte nextDir;

    /**
     * Delay after a shot, loaded from gridTable[7][4] in fire() and lowered once per tickAi. While
     * it is above 0, both aimAndAttack and fire return at once.
     */
    byte actionTimer;

    public byte spare;

    /**
     * Byte hit points. init raises this to 100 when isMovementLocked() is true. takeDamage clamps
     * it at Byte.MIN_VALUE.
     */
    public byte health = 10;

    public byte reserve;

    /**
     * Direction from 0 to 3. In aimAndAttack, 0 and 2 lie along the iso x axis and 1 and 3 along
     * the iso y axis.
     */
    byte facing;

    byte action;

    byte lastFacing;

    short moveThreshold;

    /**
     * Action used by behaviours 0, 2 and 3 when the unit is out of view.
     */
    public byte defaultAction;

    /**
     * Chase state and target point. init sets the target to the spawn position.
     */
    byte routing;
    short targetX;
    short targetY;

    /**
     * Length of the attack countdown. init lowers it to 15 when isMovementLocked() is true. paint
     * divides 360 by it to size the countdown ring.
     */
    public byte maxCooldown = 20;

    /**
     * Remaining attackAction calls that keep turning with turnToOpenSide before wander() is used
     * again. wander() sets it to 20 plus randomInt(20).
     */
    byte burstCount;

    // 0 = standing, 2 = moving.
    public byte moveSpeed;

    /**
     * Starts at position 0,0 in the passive stance. init later places the unit and picks its
     * animation.
     */
    public CatUnit(GameMap vm)
    {
        super(vm, 0, 0);
        stance = 0;       // Starts passive
        action = 0;
        type = TYPE_INFANTRY;
    }

    /**
     * Compares iso projections of both positions. A unit lined up with the player on one axis
     * turns toward it and starts the countdown that leads to fire(). When both axes are within
     * tolerance, the first branch wins.
     */
    public void aimAndAttack(int ticks)
    {
        if (ticks <= 0) return;
        if (actionTimer > 0) return;

        int pi = isoX(game.player.position[0], game.player.position[1]);
        int pj = isoY(game.player.position[0], game.player.position[1]);
        int ci = isoX(position[0], position[1]);
        int cj = isoY(position[0], position[1]);

        // For example, a gridTable[7][3] of 5 gives a range of 100 along the other axis.
        int range = game.gridTable[7][3] * 20;
        // Tolerance for being lined up. For example, a player halfWidth of 16 gives 6 pixels
        // either side. Range is gridTable[7][3] times 20.
        int hw = game.player.halfWidth / 2 - 2;

        // Player lined up on one axis and within range: face it and start the attack countdown.
        if (Math.abs(pi - ci) < hw && Math.abs(pj - cj) <= range)
        {
            // A smaller player iso y means the player is on the facing-3 side. Otherwise the unit
            // faces 1.
            facing = pj < cj ? (byte) 3 : (byte) 1;
            setAnimation(facing, 0);
            resetCooldown();
        }
        else if (Math.abs(pj - cj) < hw && Math.abs(pi - ci) <= range)
        {
            facing = pi < ci ? (byte) 2 : (byte) 0;
            setAnimation(facing, 0);
            resetCooldown();
        }
    }

    /**
     * Picks and applies one action for this tick, only while no countdown runs. The alert reset
     * runs before the frames check, so frameless units still drop back to passive.
     */
    void attackAction(int ticks)
    {
        if (cooldown > 0) return;

        // Alert expired -> reset to passive.
        if (stance == 1 && !inView) stance = 0;

        // Units without frames never choose actions.
        if (frames == null) return;

        if (ticks == 0) return;

        if (stance == 0)
        {
            // Any behavior outside 0 to 4 leaves action at the value from the previous call.
            switch (behavior)
            {
                case 0:
                    action = inView ? (byte) 2 : defaultAction;
                    break;
                case 1:
                    action = 2;
                    break;
                case 2:
                    action = inView ? (byte) 3 : defaultAction;
                    break;
                case 3:
                    action = inView ? (byte) 3 : defaultAction;
                    break;
                case 4:
                    action = inView ? (byte) 4 : (byte) 2;
                    break;
            }

            // Out of view, every action except 2 clears the alert, unless isMovementLocked() is
            // true.
            if (!inView && action != 2 && !isMovementLocked()) alerted = false;

            switch (action)
            {
                case 0:
                    moveSpeed = 0;  // stop
                    break;
                case 1:
                    chaseTarget(ticks);
                    break;
                case 2:
                    moveSpeed = 2;
                    turnToOpenSide();
                    break;
                case 3:
                    moveSpeed = 2;
                    turnToFreeSide();
                    break;
                case 4:
                    if (burstCount > 0)
                    {
                        // Continue the current wander burst.
                        moveSpeed = 2;
                        turnToOpenSide();
                        burstCount--;
                    }
                    else
                    {
                        wander();
                    }
                    break;
            }
        }
        else
        {
            // An alerted unit stands still but still aims below.
            moveSpeed = 0;
        }

        // Runs in both stances, so a unit that stands still can still start an attack.
        aimAndAttack(ticks);
    }

    void die()
    {
        // A frame set index of -1 stops paint from drawing the unit. It also lets the turning
        // helpers treat the unit as open ground.
        state[7] = -1;
        if (isMovementLocked())
        {
            // Units with isMovementLocked() true also run event EVENT_COUNTDOWN of level script 0
            // when they die.
            game.runScript(game.levelData[0], GameMap.EVENT_COUNTDOWN, 1, 0, null, null);
        }
    }

    /**
     * Like turnToOpenSide, but scans the direction list from the last entry to the first. It only
     * turns the unit; moveOneStep does the moving.
     */
    public void turnToFreeSide()
    {
        byte[] dirs = {0, 0, 0, 0};
        fillDirectionsAt(dirs, game.player.position[0], game.player.position[1]);
        for (int i = dirs.length - 1; i >= 0; i--)
        {
            short[] next = game.stepFrom(position[0], position[1], moveSpeed, (dirs[i] + 1) % 4);
            short nx = next[0];
            short ny = next[1];
            Actor block = game.findSprite(nx, ny, packedInfo >> 16 & 0xFF, packedInfo >> 24 & 0xFF, this, true);
            // A side is open if nothing is there, the player is there, or a hidden unit is there.
            // The turn is also skipped while moveDelay runs.
            if ((block == null || block == game.player || block.state[7] < 0) && facing != dirs[i] && moveDelay == 0)
            {
                // dir + state[10] * 4 equals setAnimation's walk index while state[10] and stance
                // are both 0.
                state[7] = (byte) ((dirs[i] + 1) % 4 + state[10] * 4);
                facing = (byte) ((dirs[i] + 1) % 4);
                // tickAi lowers moveDelay by one each tick, so the unit cannot turn again for 10
                // ticks.
                moveDelay = 10;
                break;
            }
        }
    }

    public void paint(Graphics graphics, short[] drawArgs)
    {
        // Units hidden by die() are not drawn.
        if (state[7] < 0) return;

        // World position plus the view offset gives the screen position.
        int viewX = position[0] + game.viewState[6];
        int viewY = position[1] + game.viewState[7];

        // The frame counter can exceed the current set's length when altFrames is longer, so it is
        // capped at the set's last frame.
        game.host.drawSpriteSet(graphics, frames[state[7]], viewX, viewY,
                          Math.min(state[6], frames[state[7]].length - 1), -1, drawArgs);

        // Restores the full-screen clip before the ring is drawn.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // Countdown ring while the unit is charging its attack.
        if (cooldown > 0
                && state[10] != 5
                && state[10] != 2
                && state[10] != 3
                && state[10] != 6)
        {
            graphics.setColor(0xFF0000);
            graphics.fillArc(viewX, viewY, 10, 10, 90, 360);
            graphics.setColor(0xFFFFFF);
            // The white sector shrinks as the countdown runs. Integer division gives 360 / 20 =
            // 18, so a cooldown of 7 draws 126 degrees.
            graphics.fillArc(viewX, viewY, 10, 10, 90, 360 / maxCooldown * cooldown);
        }
    }

    /**
     * Plays the attack animation and launches one Projectile from the unit's own position in its
     * facing direction.
     */
    public void fire()
    {
        if (actionTimer > 0) return;
        setAnimation(facing, 1);
        // Blocks aimAndAttack and further shots until tickAi counts this back to 0.
        actionTimer = game.gridTable[7][4];

        Projectile g = new Projectile(game, position[0], position[1], this, 8, facing
        );

        // Registered in activeEntities so the game updates it from now on.
        game.activeEntities.addElement(g);
    }

    /**
     * Starts from a random direction and tries the next four in turn. If all four are blocked, it
     * returns the start direction. For example, a start of 2 tries 3, 0, 1, then 2.
     */
    public int pickRandomDirection()
    {
        int free = 0;
        int dir = game.randomInt(4);
        int attempts = 0;
        while (free == 0 && attempts < 4)
        {
            attempts++;
            dir++;
            if (dir > 3) dir = 0;
            short[] next = game.stepFrom(position[0], position[1], moveSpeed, dir);
            short nx = next[0];
            short ny = next[1];
            Actor block = game.findSprite(nx, ny, packedInfo >> 16 & 0xFF, packedInfo >> 24 & 0xFF, this, true);
            // Only actors that have frames block. Frameless ones count as free.
            if (block != null && block.frames != null)
            {
                free = 0;
                continue;
            }
            free = 1;
        }
        return dir;
    }

    /**
     * Tests overlap of two boxes in iso coordinates around this unit and the given point. Dying
     * units never collide, and framed units report no collision while isBlocked(false) holds.
     */
    @Override
    boolean collidesWith(int i, int j, Actor other)
    {
        // Dying units (animation 5/6) never collide.
        if (state[10] == 5 || state[10] == 6) return false;
        int halfW = halfWidth;
        int halfH = halfHeight;
        int myIsoX = isoX(position[0], position[1]);
        int oi = isoX(i, j);
        int oj = isoY(i, j);
        int myIsoY = isoY(position[0], position[1]);
        if (frames == null)
        {
            // Units without frames use a box derived from the map layout.
            halfW = (game.mapParams[10] >> 1) + 2;
            // For example, a mapParams[10] of 16 gives halfW = 8 + 2 = 10.
            halfH = (game.mapParams[11] >> 1) + 2;
        }
        else if (isBlocked(false))
        {
            return false;
        }
        short[] box1 = {(short) (myIsoX - halfW), (short) (myIsoY - halfH),
            (short) (myIsoX + halfW), (short) (myIsoY + halfH)
        };
        short[] box2 = {(short) (oi - other.halfWidth),
            (short) (oj - other.halfHeight),
            (short) (oi + other.halfWidth),
            (short) (oj + other.halfHeight)
        };
        // intersectRects takes each box as left, top, right, bottom.
        return GameCanvas.intersectRects(box2, box1);
    }

    /**
     * Damage has no effect once a dying animation has started. A unit with isMovementLocked() true
     * that is walking or recoiling loses no health; it recoils and starts a countdown instead.
     */
    void takeDamage(int damage)
    {
        if (state[10] == 5 || state[10] == 6) return;
        boolean b0 = false;
        // Damage of 200 or more is special. Exactly 200 leads to the instant-death animation 6,
        // and units with isMovementLocked() true take only 5 from such hits.
        if (damage >= 200)
        {
            b0 = (damage == 200);
            if (isMovementLocked()) damage = 5;
        }
        if (isMovementLocked() && (state[10] == 0 || state[10] == 2))
        {
            // Same axis as the player's direction: recoil keeps the current facing. Otherwise the
            // unit faces opposite the player's direction.
            if (facing % 2 == game.player.direction % 2)
            {
                setAnimation(facing, 2);
            }
            else
            {
                setAnimation((game.player.direction + 2) % 4, 2);
            }
            nextDir = (byte) ((facing + 1 + game.randomInt(2) * 2) % 4);
            // After the recoil, the countdown in tickAi fires a shot back.
            cooldown = maxCooldown;
        }
        else
        {
            // Clamp so large damage values cannot wrap the byte back to a positive value.
            health = (byte) Math.max(health - damage, Byte.MIN_VALUE);
            // A normal hit on a unit with isMovementLocked() false makes it stand still in
            // attackAction. A hit of exactly 200 does not.
            if (!isMovementLocked() && !b0) stance = 1;

            // For example, 10 health and 300 damage gives -290, clamped to -128, so animation 5
            // plays.
            if (health <= 0)
            {
                if (b0)
                {
                    setAnimation(facing, 6);
                }
                else
                {
                    setAnimation(facing, 5);
                }
            }
            else if (!isMovementLocked())
            {
                // Reapplying the current animation recomputes the frame set index with the new
                // stance.
                setAnimation(facing, state[10]);
            }
        }
    }

    /**
     * True exactly when bits 10 to 15 of packedInfo are all zero.
     */
    public boolean isMovementLocked()
    {
        if ((packedInfo >> 10 & 0x3F) != 0) return false;
        return true;
    }

    /**
     * Moves one step of moveSpeed in facing when the unit has frames. It returns true only when a
     * blocker stops it and bits 4 to 9 of packedInfo are zero; tickAi then returns that true.
     */
    public boolean moveOneStep()
    {
        // Bits 4 to 9 of packedInfo. When nonzero, they also serve as the tick count passed to
        // attackAction.
        int moveSteps = packedInfo >> 4 & 0x3F;

        if (frames != null)
        {
            short[] next = game.stepFrom(position[0], position[1], moveSpeed, facing);
            short nx = next[0];
            short ny = next[1];
            Actor blocker = game.findSprite(nx, ny, packedInfo >> 16 & 0xFF, packedInfo >> 24 & 0xFF, this, true);
            if (blocker != null && blocker != this)
            {
                // A frameless blocker stops the step at once. A framed one is sent EVENT_INTERACT,
                // and its true result stops the step as well.
                if (moveSteps == 0)
                {
                    if (blocker.frames == null)
                    {
                        return true;
                    }
                    if (blocker.tickAi(GameMap.EVENT_INTERACT, 0)) return true;
                }
                // Past this point, frameless blockers do not hold the unit back.
                if (blocker.frames == null) blocker = null;
            }
            if (blocker == null)
            {
                position[0] = nx;
                position[1] = ny;
                short[] tile = game.pixelToTile(position[0], position[1], null, true);
                state[0] = (byte) tile[0];
                state[1] = (byte) tile[1];
                // The view follows only units whose bits 4 to 9 are zero.
                if (moveSteps == 0) game.centerView(position[0], position[1], false, false);
                game.dirtyFlags |= 2;
            }

            // A unit with nonzero bits 4 to 9 that is blocked turns to a random free direction for
            // the next step.
            if (blocker != null && moveSteps > 0)
            {
                facing = (byte) pickRandomDirection();
            }
        }

        if (moveSteps != 0) attackAction(moveSteps);

        return false;
    }

    /**
     * Heads for targetX/targetY. Once snapped onto the target, it keeps lastFacing while it stays
     * lined up on that axis within moveThreshold. Unlike the turning helpers, it ignores
     * moveDelay.
     */
    void chaseTarget(int ticks)
    {
        moveSpeed = 2;

        int ti = isoX(targetX, targetY);
        int tj = isoY(targetX, targetY);
        int ci = isoX(position[0], position[1]);
        int cj = isoY(position[0], position[1]);

        // Routing stays 1 only if the unit is still on the target's line for lastFacing's axis.
        if (routing == 1)
        {
            routing = 0;
            if (lastFacing % 2 == 0)
            {
                if (cj == tj && Math.abs(ci - ti) < moveThreshold) routing = 1;
            }
            else
            {
                if (ci == ti && Math.abs(cj - tj) < moveThreshold) routing = 1;
            }
        }
        else
        {
            // Close enough: snap onto the target.
            if (Math.abs(ci - ti) < 4 && Math.abs(cj - tj) < 4)
            {
                // For example, ci = 100 and ti = 103 differ by 3, which is under 4, so the unit
                // snaps onto the target.
                position[0] = targetX;
                position[1] = targetY;
                routing = 1;
            }
        }

        // Takes the first listed direction toward the target that is not blocked. When all are
        // blocked, facing is left as it was.
        if (routing == 0)
        {
            byte[] dirs = {0, 0, 0, 0};
            fillDirectionsAt(dirs, targetX, targetY);

            for (int i = 0; i < dirs.length; i++)
            {
                short[] next = game.stepFrom(position[0], position[1], moveSpeed, (dirs[i] + 1) % 4);
                short nx = next[0];
                short ny = next[1];

                Actor block = game.findSprite(nx, ny, packedInfo >> 16 & 0xFF, packedInfo >> 24 & 0xFF, this, true);

                if (block == null || block == game.player || block.state[7] < 0)
                {
                    state[7] = (byte) ((dirs[i] + 1) % 4 + state[10] * 4);
                    facing = (byte) ((dirs[i] + 1) % 4);
                    break;
                }
            }
        }
        else
        {
            facing = lastFacing;
        }
    }

    /**
     * Counts down state[11], and when it reaches 0 turns to a new random direction. Sometimes it
     * also starts a burst of open-side turning.
     */
    public void wander()
    {
        //  state[11] is the countdown between direction changes
        if (state[11] > 0)
        {
            state[11]--;
            return;
        }

        // Choose a new direction that differs from the current facing.
        int newDir = facing;
        // Retries until the direction differs from the current facing.
        while (newDir == facing)
        {
            newDir = game.randomInt(4);
        }

        // The next turn comes after 20 plus randomInt(20) calls.
        state[11] = (byte) (game.randomInt(20) + 20);
        // A burst starts only when randomInt(3) returns 1.
        if (game.randomInt(3) == 1) burstCount = (byte) (game.randomInt(20) + 20);
        moveSpeed = 2;
        setAnimation(newDir, 0);
    }

    /**
     * With event 0 or above, runs the unit's script and returns its result. A negative event is
     * the per-tick update, which returns true only when moveOneStep is stopped or the timer
     * event's script returns true.
     */
    boolean tickAi(int event, int key)
    {
        // Bits 4 to 9 of packedInfo, passed to attackAction as its tick count.
        int downCount = packedInfo >> 4 & 0x3F;

        // Lowered once per call, event or not, so turning helpers wait 10 calls after a turn.
        if (moveDelay > 0) moveDelay--;

        // An event (0 or more): run the unit's script and return its result.
        if (event >= 0)
        {
            // Framed units with zero bits 4 to 9 run no scripts.
            if (downCount <= 0 && frames != null) return false;
            // state[8] selects the level script. When it is 0, defaultScript is used.
            if (state[8] > 0)
            {
                // The store values at state[8] and at 0 are passed as the script's two numeric
                // arguments.
                return game.runScript(game.levelData[state[8]], event,
                                          game.getStoreValue(-1, state[8], 0, false),
                                          game.getStoreValue(-1, 0, 0, false),
                                          game.textTable[state[8]], this);
            }

            // The default script gets a fixed 1 in place of a per-level value.
            return game.runScript(
                       Actor.defaultScript, event,
                       1,
                       game.getStoreValue(-1, 0, 0, false),
                       game.textTable[0],
                       this);
        }

        // Units off screen and not alerted skip the update. A unit with isMovementLocked() true
        // that is in view is always updated, and is marked alerted.
        if (!isMovementLocked() || !inView)
        {
            if (!onScreen && !alerted) return false;
        }
        else
        {
            alerted = true;
        }

        boolean animWrapped = false;
        boolean animAdvanced = false;

        // Animation frame advance.
        if (state[7] >= 0 && frames != null)
        {
            // The low 4 bits of packedInfo set how often the frame advances. For example, a pace
            // of 3 advances only when vars[0] is a multiple of 3, while a pace of 0 or 1 advances
            // every tick.
            int pace = packedInfo & 0xF;
            // Recoil on units with isMovementLocked() true always advances. A unit in the walk
            // animation that is not moving keeps its frame.
            if ((isMovementLocked() && state[10] == 2 || pace < 2 || game.vars[0] % pace == 0)
                    && (state[10] != 0 || moveSpeed > 0))
            {
                int maxF = frames[state[7]].length;
                // The cycle length is the longer of frames[state[7]] and altFrames.
                if (altFrames != null && maxF < altFrames.length) maxF = altFrames.length;
                if (state[6] + 1 < maxF)
                {
                    state[6]++;
                }
                else
                {
                    state[6] = 0;
                    // A wrap ends one-shot animations such as attack, recoil and dying in the
                    // handlers below.
                    animWrapped = true;
                }
                game.dirtyFlags |= 1;
                animAdvanced = true;
            }
        }

        // Fire cooldown after a shot. aimAndAttack and fire do nothing until it
        // reaches 0.
        if (actionTimer > 0) actionTimer--;

        // Per-animation state handling.
        stateHandled:
        {
            // Branch for units with isMovementLocked() true. Only animations 0 and 1 reach the
            // countdown and walk logic after the switch.
            if (isMovementLocked())
            {
                switch (state[10])
                {
                    case 0:
                        break;
                    case 1:
                        // When the attack animation finishes, the unit walks again and picks its
                        // next action.
                        if (!animWrapped) break stateHandled;
                        setAnimation(facing, 0);
                        attackAction(downCount);
                        break;
                    case 2:
                    {
                        // Recoil: slide towards nextDir until the animation wraps.
                        state[5]++;
                        // The slide lasts until the recoil animation wraps once.
                        if (animWrapped)
                        {
                            setAnimation(facing, 0);
                            break stateHandled;
                        }
                        moveSpeed = 2;
                        short[] next = game.stepFrom(position[0], position[1], moveSpeed, nextDir);
                        short nx = next[0];
                        short ny = next[1];
                        Actor blocker = game.findSprite(nx, ny, packedInfo >> 16 & 0xFF, packedInfo >> 24 & 0xFF, this, true);
                        // Frameless blockers are ignored, as in moveOneStep. The view is not moved
                        // here.
                        if (blocker != null && blocker != this && blocker.frames == null) blocker = null;
                        if (blocker == null)
                        {
                            position[0] = nx;
                            position[1] = ny;
                            short[] tile = game.pixelToTile(position[0], position[1], null, true);
                            state[0] = (byte) tile[0];
                            state[1] = (byte) tile[1];
                            game.dirtyFlags |= 2;
                        }
                        break stateHandled;
                    }
                    case 3:
                    {
                        // Special attack: drop projectiles at the target point for a while.
                        state[4]++;
                        // state[4] counts ticks since setAnimation started the special attack.
                        if (state[4] < 60)
                        {
                            // Drops happen only when reachTarget() is true, or on tick 59
                            // regardless.
                            if (!game.reachTarget() && state[4] != 59) break stateHandled;
                            // Screen y is world y plus viewState[7], so this world y puts the drop
                            // 10 pixels above the screen top.
                            Projectile drop = new Projectile(game,
                                    game.cursorX,
                                    -game.viewState[7] - 10,
                                    this,
                                    10,
                                    0
                            );
                            // The forced drop on tick 59 does no damage.
                            if (state[4] == 59) drop.damage = 0;
                            game.activeEntities.addElement(drop);
                            game.cursorX = -1;
                            game.cursorY = -1;
                            break stateHandled;
                        }
                        // After 90 ticks, the unit clears the target point and walks again.
                        if (state[4] > 90)
                        {
                            game.cursorX = -1;
                            game.cursorY = -1;
                            setAnimation(facing, 0);
                        }
                        break stateHandled;
                    }
                    // The dying unit is hidden once its death animation wraps.
                    case 5:
                    case 6:
                        if (animWrapped) die();
                        break stateHandled;
                    default:
                        break stateHandled;
                }

                // Walk and attack states end here.
                if (cooldown > 0)
                {
                    game.dirtyFlags |= 1;
                    cooldown--;
                    if (cooldown == 0) fire();
                }
                else
                {
                    // state[5] also grows during recoil. Once it reaches 100, the next tick
                    // without a countdown starts the special attack instead of a step, and
                    // state[5] ends at 1.
                    if (state[5] >= 100)
                    {
                        setAnimation(facing, 3);
                        state[5] = 0;
                    }
                    else
                    {
                        setAnimation(facing, 0);
                        if (moveOneStep()) return true;
                    }
                    state[5]++;
                }
            }
            else
            {
                // Branch for units with isMovementLocked() false. Here animation 3 does nothing.
                switch (state[10])
                {
                    case 0:
                    {
                        if (cooldown > 0)
                        {
                            cooldown--;
                            if (cooldown == 0) fire();
                            break;
                        }
                        setAnimation(facing, 0);
                        if (moveOneStep()) return true;
                        break;
                    }
                    case 1:
                    {
                        if (!animWrapped) break;
                        setAnimation(facing, 0);
                        attackAction(downCount);
                        break;
                    }
                    case 2:
                    {
                        // At the end of a recoil, the unit picks an action without leaving the
                        // recoil animation.
                        if (animWrapped) attackAction(downCount);
                        break;
                    }
                    case 5:
                    case 6:
                    {
                        if (animWrapped) die();
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        // Only the walking state, or a negative one, runs handleKey.
        if (state[10] < 1) handleKey(key, animAdvanced);

        // position[2] is a countdown that fires event 8 when it runs out.
        if (position[2] > 0)
        {
            position[2]--;
            // For example, a timer of 1 drops to 0 here, and event 8 runs this same tick.
            if (position[2] <= 0) return tickAi(GameMap.EVENT_TIMER, 0);
        }

        return false;
    }

    /**
     * Sets the animation, facing and frame set index in state[7]. The counters reset only when the
     * values change.
     */
    void setAnimation(int dir, int anim)
    {
        // Any direction above 3 means a random one.
        if (dir > 3) dir = game.randomInt(4);

        // Repeating instant death is ignored, so its randomly picked frame set stays.
        if (anim == 6 && state[10] == 6) return;

        // state[4] restarts on every call except one that keeps an existing recoil going.
        if (state[10] != anim || anim != 2) state[4] = 0;

        if (state[10] != anim)
        {
            state[10] = (byte) anim;
            state[6] = 0;  // reset frame counter on state change
        }

        facing = (byte) dir;

        switch (anim)
        {
            case 0:
            case 1:
                // Index layout: walk 0 to 7, attack 8 to 15, dying 16 to 23, instant death 24 to
                // 31, recoil 32 to 35, special 36 to 39. For example, stance 1, attack, direction
                // 2 gives 4 + 8 + 2 = 14.
                state[7] = (byte) (stance * 4 + anim * 8 + dir);
                break;
            case 2:
                state[7] = (byte) (32 + dir);
                break;
            case 3:
                state[7] = (byte) (36 + dir);
                // target point near the player for the special attack
                game.cursorX = (short) (game.player.position[0]
                                            + (game.randomInt(20) + 30) * (game.randomInt(2) == 0 ? 1 : -1));
                // Each axis is offset by 30 plus randomInt(20), with a random sign.
                game.cursorY = (short) (game.player.position[1]
                                            + (game.randomInt(20) + 30) * (game.randomInt(2) == 0 ? 1 : -1));
                break;
            case 5:  // dying: one frame set per direction
                // For example, stance 0 and direction 1 give 16 + 1 = 17.
                state[7] = (byte) (stance * 4 + (anim - 3) * 8 + dir);
                break;
            case 6:  // instant death: random frame set
                state[7] = (byte) (stance * 4 + (anim - 3) * 8 + game.randomInt(4));
                break;
        }
    }

    /**
     * After Actor's init, aims the chase target at the spawn point and starts walking in a random
     * direction. Units with isMovementLocked() true become tougher, faster-firing wanderers.
     */
    void init(int col, int row, int[][] info, int dir, int frame, byte[] mem)
    {
        super.init(col, row, info, dir, frame, mem);

        targetX = position[0];
        targetY = position[1];
        setAnimation(game.randomInt(4), 0);

        // Behaviour 4 wanders while in view and turns to open sides when out of view.
        if (isMovementLocked())
        {
            health = 100;
            maxCooldown = 15;
            behavior = 4;
        }
    }

    /**
     * Starts the attack countdown and stops the unit. tickAi lowers cooldown each tick and calls
     * fire() when it reaches 0.
     */
    public void resetCooldown()
    {
        cooldown = maxCooldown;
        moveSpeed = 0;
    }

    /**
     * Tries the directions from fillDirectionsAt, each turned one step by +1 mod 4, in list order.
     * It takes the first open one that passes the facing and moveDelay checks.
     */
    public void turnToOpenSide()
    {
        byte[] dirs = {0, 0, 0, 0};
        fillDirectionsAt(dirs, game.player.position[0], game.player.position[1]);

        for (int i = 0; i < dirs.length; i++)
        {
            // Test if neighboring cell is passable
            short[] next = game.stepFrom(position[0], position[1], moveSpeed, (dirs[i] + 1) % 4);
            short nx = next[0];
            short ny = next[1];

            Actor block = game.findSprite(nx, ny, packedInfo >> 16 & 0xFF, packedInfo >> 24 & 0xFF, this, true);

            if ((block == null || block == game.player || block.state[7] < 0) && facing != dirs[i] && moveDelay == 0)
            {
                state[7] = (byte) ((dirs[i] + 1) % 4 + state[10] * 4);
                facing = (byte) ((dirs[i] + 1) % 4);
                moveDelay = 10;
                break;
            }
        }
    }
}
