/*
 * Player-controlled unit: handleKey turns key codes into actions, facing and direction turns, or
 * throttle changes, depending on controlMode. paint draws a base sprite chosen by facing and
 * variant and a second sprite chosen by direction and kind, placed at per-kind offsets from
 * mapGrid. paintStatusBar draws health and reload bars. updateStats sets max health and speed from
 * patternTable and gridTable. overlaps supplies the fixed hit box that enemies test against.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

/**
 * controlMode 1 makes direction keys pick an action at full speed. With 0, left and right turn
 * and up and down throttle.
 */
public class MenuScreen extends Enemy2 {

    byte controlMode = 1;
    int score;
    int bonus;
    public static final int STAGE_COUNT = 6;

    public MenuScreen(GameMap gameMap) {
        super(gameMap);
    }

    void die() {
        // Death ends the level with result code 1.
        this.game.host.endLevel((byte) 1);
    }

    /**
     * Key 0 means no key is held. Codes 49 to 56 are the characters '1' to '8', paired with the
     * negative directional and fire codes.
     */
    void handleKey(int key, boolean frameStepped) {
        int action = -1;
        switch (key) {
            case 0:
                // On an empty key, the action is reset to the current facing, and only when the
                // frame stepped and state[10] is nonzero.
                if (frameStepped && this.state[10] != 0) {
                    this.setAction(this.facing, 0);
                }
                break;
            default:
                // While state[10] is 4, every key other than 0 is ignored.
                if (this.state[10] == 4) {
                    return;
                }

                switch (key) {
                    case -7:
                        this.game.host.runLoadout();
                        break;
                    case -5:
                    case 53:
                        this.fire();
                        if (this.kind != 6) {
                            this.game.host.resetInput();
                            // Clearing key makes the end-of-method check stop the unit in mode 1
                            // after a shot, except for kind 6.
                            key = 0;
                        }
                        break;
                    case -4:
                    case 54:
                        if (this.controlMode == 0) {
                            // facing and direction wrap within 0..3 and turn together: 0 becomes
                            // 3.
                            --this.facing;
                            if (this.facing < 0) {
                                this.facing = 3;
                            }

                            --this.direction;
                            if (this.direction < 0) {
                                this.direction = 3;
                            }

                            this.game.host.resetInput();
                        } else {
                            action = 1;
                            this.moveSpeed = this.speed;
                            this.setAction(action, 0);
                        }
                        break;
                    case -3:
                    case 52:
                        if (this.controlMode == 0) {
                            ++this.facing;
                            if (this.facing > 3) {
                                this.facing = 0;
                            }

                            ++this.direction;
                            if (this.direction > 3) {
                                this.direction = 0;
                            }

                            this.game.host.resetInput();
                        } else {
                            action = 3;
                            this.moveSpeed = this.speed;
                            this.setAction(action, 0);
                        }
                        break;
                    case -2:
                    case 56:
                        if (this.controlMode == 0) {
                            // Throttle moves in steps of 2 within 0..speed: with speed 5, pressing
                            // up goes 0, 2, 4, 5.
                            this.moveSpeed -= 2;
                            if (this.moveSpeed < 0) {
                                this.moveSpeed = 0;
                            }
                        } else {
                            action = 0;
                            this.moveSpeed = this.speed;
                            this.setAction(action, 0);
                        }
                        break;
                    case -1:
                    case 50:
                        if (this.controlMode == 0) {
                            this.moveSpeed += 2;
                            if (this.moveSpeed > this.speed) {
                                this.moveSpeed = this.speed;
                            }
                        } else {
                            action = 2;
                            this.moveSpeed = this.speed;
                            this.setAction(action, 0);
                        }
                        break;
                    case 49:
                        // Keys '1' and '3' turn only direction, leaving facing and the movement
                        // sprite alone.
                        ++this.direction;
                        if (this.direction > 3) {
                            this.direction = 0;
                        }

                        this.game.host.resetInput();
                        break;
                    case 51:
                        --this.direction;
                        if (this.direction < 0) {
                            this.direction = 3;
                        }

                        this.game.host.resetInput();
                }
        }

        // In direct mode the unit moves only while a key is held.
        if (this.controlMode == 1 && key == 0) {
            this.moveSpeed = 0;
        }

    }

    public void paint(Graphics graphics, short[] clip) {
        if (this.state[7] >= 0) {
            int screenX = this.position[0] + this.game.viewState[6];
            int screenY = this.position[1] + this.game.viewState[7];
            // In state[10] 5, one animation set replaces the two-layer drawing.
            if (this.state[10] == 5) {
                this.game.host.drawSpriteSet(graphics, this.frames[this.state[7]], screenX, screenY, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, clip);
            } else {
                // The base frame advances with the global tick only while moving; when stopped it
                // shows frame 0.
                this.game.host.drawSpriteSet(graphics, this.frames[this.facing + this.variant * 4], screenX, screenY, this.moveSpeed == 0 ? 0 : this.game.vars[0] % this.frames[this.facing + this.variant * 4].length, -1, clip);
                // Sets from (kind*2 + 6 + state[10]) * 4 on hold four directions each. mapGrid row
                // kind*2 gives the x offset and row kind*2+1 the y offset, indexed by variant*4 +
                // facing.
                this.game.host.drawSpriteSet(graphics, this.frames[this.direction + (this.kind * 2 + 6 + this.state[10]) * 4], screenX + this.game.mapGrid[this.kind * 2][this.variant * 4 + this.facing], screenY + this.game.mapGrid[this.kind * 2 + 1][this.variant * 4 + this.facing], Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, clip);
            }
        }
    }

    void paintStatusBar(Graphics graphics) {
        int[][] bars = new int[][]{{3, 90}, {141, 25}};
        int numberX = 104;
        if (this.frames != null) {
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, GameCanvas.screenHeight - 12, GameCanvas.screenWidth, 12);
            graphics.setColor(8948265);
            graphics.fillRect(0, GameCanvas.screenHeight - 11, GameCanvas.screenWidth, 1);
            graphics.fillRect(0, GameCanvas.screenHeight - 2, GameCanvas.screenWidth, 1);
            graphics.setColor(7929922);
            // Bar length scales to 90 pixels: health 30 of 60 gives 45. It is drawn in two rows
            // with different colours.
            graphics.fillRect(bars[0][0], GameCanvas.screenHeight - 7, this.health * bars[0][1] / this.maxHealth, 1);
            graphics.setColor(16253065);
            graphics.fillRect(bars[0][0], GameCanvas.screenHeight - 5, this.health * bars[0][1] / this.maxHealth, 1);
            graphics.setColor(16777215);
            // Reload bar is full when reloadTimer is 0, using gridTable[kind][4] as the full time.
            // With time 20 and timer 5 it is 15*25/20 = 18 pixels.
            graphics.fillRect(bars[1][0], GameCanvas.screenHeight - 7, (this.game.gridTable[this.kind][4] - this.reloadTimer) * bars[1][1] / this.game.gridTable[this.kind][4], 1);
            graphics.setColor(3092271);
            graphics.fillRect(bars[1][0], GameCanvas.screenHeight - 5, (this.game.gridTable[this.kind][4] - this.reloadTimer) * bars[1][1] / this.game.gridTable[this.kind][4], 1);
            // The number shown is maxHealth, not current health.
            this.game.host.drawNumber(graphics, numberX, GameCanvas.screenHeight - 9, this.maxHealth + "", false, this.game.viewRect);
        }
    }

    boolean overlaps(short[] rect) {
        // A fixed 60 by 40 box around the position, in the same screen coordinates that Enemy
        // builds its bounds in.
        short[] bounds = new short[]{(short) (this.position[0] - 30 + this.game.viewState[6]), (short) (this.position[1] - 20 + this.game.viewState[7]), (short) (this.position[0] + 30 + this.game.viewState[6]), (short) (this.position[1] + 20 + this.game.viewState[7])};
        return GameCanvas.intersectRects(bounds, rect);
    }

    void updateStats() {
        // Health is refilled to the new maximum. Speed is a tenth of the pattern value, rounded
        // down: 47 gives 4.
        this.maxHealth = (short)(this.game.patternTable[this.variant][2] + this.game.gridTable[this.kind][2]);
        this.health = this.maxHealth;
        this.speed = (byte)(this.game.patternTable[this.variant][1] / 10);
    }
}
