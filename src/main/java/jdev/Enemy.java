/*
 * Drives a stationary map object whose behaviour is picked by a kind field packed into packedInfo:
 * bits 0..3 hold the frame delay, 4..9 the kind, 10..15 a count that also marks the object idle
 * when zero, 16..23 the half width and 24..31 the half height. init unpacks these fields and sets
 * the starting countdown. tickAi advances the animation and, for kind 13, a timed firing cycle.
 * updateVisibility culls against the camera and the clip rectangle. takeDamage drains countdown
 * and, once it reaches zero, triggers the kind's destruction or state change.
 */
package jdev;

public class Enemy extends Actor {

    /**
     * Hit points left: takeDamage acts on the kind only once this reaches zero or below; init sets
     * it per kind.
     */
    public short countdown = 1;
    public Enemy partner;

    public Enemy(GameMap gameMap) {
        super(gameMap, 0, 0);
        this.type = TYPE_STRUCTURE;
    }

    /**
     * Idle objects ignore damage. After the first lethal hit, countdown stays at or below zero, so
     * every later hit repeats the kind's action.
     */
    void takeDamage(int amount) {
        if (!this.isIdle()) {
            this.countdown = (short)(this.countdown - amount);
            if (this.countdown > 0) {
                return;
            }

            // bits 4..9 of packedInfo hold the behaviour kind
            switch(this.packedInfo >> 4 & 63) {
                // Kind 10 jumps to animation set 4 only from sets 0 and 1, so a repeated lethal
                // hit does not restart it.
                case 10:
                    if (this.state[7] < 2) {
                        this.state[7] = 4;
                    }

                    this.game.host.playTrackOnce(5);
                    break;
                // The object is swapped for a wreck at the same position, and its partner, if any,
                // is removed with it.
                case 11:
                    this.game.activeEntities.removeElement(this);
                    this.game.activeEntities.addElement(this.game.spawnWreck(this.position[0], this.position[1]));
                    this.game.activeEntities.removeElement(this.partner);
                    break;
                case 13:
                    // Set 5 lets tickAi play the destruction animation before removing the object.
                    this.state[7] = 5;
            }
        }

    }

    /**
     * True when the count bits 10..15 are zero; for kind 11, init reads those same bits as its
     * count.
     */
    public boolean isIdle() {
        return (this.packedInfo >> 10 & 63) == 0;
    }

    boolean updateVisibility(short[] clip) {
        int kind = this.packedInfo >> 4 & 63;
        boolean visible = this.state[7] >= 0 && this.frames != null;
        if (visible) {
            visible = false;
            // state[0] and state[1] hold tile coordinates, tested against the camera rectangle
            // with a two-tile margin on each side.
            this.onScreen = this.state[0] >= this.game.cameraBounds[0] - 2 && this.state[0] < this.game.cameraBounds[2] + 2 && this.state[1] >= this.game.cameraBounds[1] - 2 && this.state[1] < this.game.cameraBounds[3] + 2;
            if (this.onScreen) {
                short[] bounds = new short[]{0, 0, 0, 0};
                int screenX = this.position[0] + this.game.viewState[6];
                int screenY = this.position[1] + this.game.viewState[7];
                int[] frameSet = null;

                try {
                    // An out-of-range animation set is printed and reported as not visible,
                    // leaving inView unchanged.
                    frameSet = this.frames[this.state[7]];
                } catch (Exception e) {
                    System.out.println(this.state[7]);
                    return false;
                }

                // Clamped because altFrames can let tickAi run state[6] past the end of this set.
                int frameIndex = Math.min(this.state[6], frameSet.length - 1);
                this.game.host.unionBounds(screenX, screenY, frameSet[frameIndex], bounds, -1);
                visible = GameCanvas.intersectRects(clip, bounds);
                if (kind == 10) {
                    if (this.game.player.overlaps(bounds) && this.game.player.position[1] < this.position[1] && this.state[7] < 4) {
                        // Player overlapping and above: an even set moves to the next odd one (0
                        // to 1, 2 to 3) and odd sets stay. Otherwise the else branch rounds back
                        // down to even (3 to 2).
                        this.state[7] = (byte)(this.state[7] + (this.state[7] + 1) % 2);
                    } else {
                        this.state[7] = (byte)(this.state[7] - this.state[7] % 2);
                    }
                }
            }
        }

        if (visible != this.inView) {
            // Bit value 4 of dirtyFlags marks that an object has entered or left the view.
            this.game.dirtyFlags |= 4;
            this.inView = visible;
        }

        return visible;
    }

    public boolean tickAi(int x, int y) {
        if (this.state[7] < 0) {
            // init leaves the set at -1, so the first tick starts animation set 0.
            this.state[7] = 0;
        }

        boolean animationDone = false;
        if (this.state[7] >= 0 && this.frames != null) {
            // low 4 bits of packedInfo: animation frame delay
            int frameDelay = this.packedInfo & 15;
            // With delay 3, the frame advances only on ticks where vars[0] is a multiple of 3;
            // delays 0 and 1 advance every tick.
            if (frameDelay < 2 || this.game.vars[0] % frameDelay == 0) {
                int frameCount = this.frames[this.state[7]].length;
                if (this.altFrames != null && frameCount < this.altFrames.length) {
                    frameCount = this.altFrames.length;
                }

                // Wrapping back to frame 0 sets animationDone, which the state machines below use
                // as the end of a one-shot animation.
                if (this.state[6] + 1 < frameCount) {
                    ++this.state[6];
                } else {
                    this.state[6] = 0;
                    animationDone = true;
                }

                this.game.dirtyFlags |= 1;
            }
        }

        int kind = this.packedInfo >> 4 & 63;
        // Kind 13 cycle: wait 40 ticks in set 0, play set 1, then wait 31 ticks in set 2. Because
        // state[11] is cleared on leaving set 0, the first two waits each lead to a volley in set
        // 3 and the third leads to set 4, which returns to set 0.
        if (kind == 13) {
            switch(this.state[7]) {
                case 0:
                    ++this.state[4];
                    if (this.state[4] >= 40) {
                        this.state[4] = 0;
                        this.state[7] = 1;
                        this.state[6] = 0;
                        this.state[11] = 0;
                    }
                    break;
                case 1:
                    if (animationDone) {
                        this.state[7] = 2;
                    }
                    break;
                case 2:
                    ++this.state[4];
                    if (this.state[4] > 30) {
                        ++this.state[11];
                        if (this.state[11] < 3) {
                            this.state[7] = 3;
                        } else {
                            this.state[7] = 4;
                        }

                        this.state[4] = 0;
                        this.state[6] = 0;
                    }
                    break;
                case 3:
                    if (animationDone) {
                        // One projectile spawns 16 pixels left of the object per completed
                        // animation loop; after 5 the cycle returns to the wait.
                        Projectile projectile = new Projectile(this.game, this.position[0] - 16, this.position[1], this, 3, 3);
                        this.game.activeEntities.addElement(projectile);
                        ++this.state[4];
                        if (this.state[4] == 5) {
                            this.state[4] = 0;
                            this.state[7] = 2;
                            this.state[6] = 0;
                        }
                    }
                    break;
                case 4:
                    if (animationDone) {
                        this.state[7] = 0;
                    }
                    break;
                case 5:
                    if (animationDone) {
                        this.game.activeEntities.removeElement(this);
                        this.game.activeEntities.addElement(this.game.spawnWreck(this.position[0], this.position[1]));
                        this.game.activeEntities.removeElement(this.partner);
                    }
                default:
                    break;
            }
        } else {
            switch(this.state[7]) {
                case 4:
                    // Other kinds go from set 4 to set 3 once set 4 has played through.
                    if (animationDone) {
                        this.state[7] = 3;
                    }
                default:
            }
        }

        // The result is always false.
        return false;
    }

    void init(int tileX, int tileY, int[][] frameSets, int info, int layer, byte[] extraData) {
        this.state[2] = this.state[0] = (byte)tileX;
        this.state[3] = this.state[1] = (byte)tileY;
        this.inView = false;
        this.altFrames = null;
        this.game.tileToPixel(this.state[2], this.state[3], this.position);
        this.state[8] = (byte)layer;
        // -1 keeps the object undrawn until the first tickAi.
        this.state[7] = -1;
        // With null frame sets, packedInfo, frames and countdown keep their previous values.
        if (frameSets != null) {
            this.packedInfo = info;
            this.frames = frameSets;
            int kind = this.packedInfo >> 4 & 63;
            if (kind == 11) {
                int count = this.packedInfo >> 10 & 63;
                if (count > 10) {
                    // Counts above 10 create a linked sprite using count + 1 and register it, so
                    // destroying this object can also remove it.
                    this.partner = (Enemy)this.game.createSprite(this.position[0], this.position[1], count + 1);
                    this.game.activeEntities.addElement(this.partner);
                } else {
                    // Smaller counts become hit points: count 3 gives countdown 30.
                    this.countdown = (short)(count * 10);
                }
            } else if (kind == 13) {
                this.countdown = 1000;
            } else {
                this.countdown = 40;
            }

            this.halfWidth = this.packedInfo >> 16 & 255;
            this.halfHeight = this.packedInfo >> 24 & 255;
            // state[11] starts at 2, so kind 13's first shot count is reset by the 0-to-1
            // transition.
            this.state[11] = 2;
        }

        this.position[2] = 0;
    }
}
