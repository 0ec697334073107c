/*
 * Runs the in-game side of a tilt-controlled bouncing-ball game on OpenGL ES 1.x. Each frame,
 * onDrawFrame either hands drawing to the menu overlay or calls updateFrame. updateFrame advances
 * a state machine (entry, drop, bouncing, miss, explosion, restart, finish), moves the ball with
 * tilt-driven gravity and quadratic drag, and draws board, ball, effects, HUD and panels. A
 * landing is resolved in processHits, which turns the block codes under the ball into score,
 * lives, multiplier, bonus mode and the next bounce. apply turns calibrated sensor tilt into
 * horizontal gravity; apply, updateFrame and the static menu handlers lock this object because
 * they share the same fields.
 */
package com.fenrelio.prism;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.Display;
import android.view.Surface;

import com.fenrelio.glu.GlMatrixUtil;
import com.fenrelio.glu.GlUtil;
import com.fenrelio.glu.Quaternion;
import com.fenrelio.glu.Vector3Fixed;
import com.fenrelio.glu.mesh.Mesh;
import com.fenrelio.glu.spritetext.LabelMaker;
import com.fenrelio.glu.text.NumberFont;
import com.fenrelio.glu.view.GLSurfaceView;
import com.fenrelio.glu.view.Renderer;
import com.fenrelio.prism.grid.Board;
import com.fenrelio.prism.grid.BoardSequence;
import com.fenrelio.util.FloatList;
import com.fenrelio.util.LowPassFilter;
import com.fenrelio.util.SoundManager;
import com.fenrelio.util.TextureCache;

import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public final class GameRenderer implements Renderer, FloatArrayConsumer {
    /**
     * Text sizes for the game label atlas built in onSurfaceCreated: BIG for score and lives,
     * NUMBER for clock, dot, colon and multiplier, LABEL for captions and the hint, TITLE for
     * outlined banners and level digits, BONUS for the time-bonus line.
     */
    private static final int BIG_SIZE = 30;
    private static final int NUMBER_SIZE = 22;
    private static final int LABEL_SIZE = 14;
    private static final int TITLE_SIZE = 38;
    private static final int BONUS_SIZE = 20;
    /**
     * Outline colour for title labels, opaque black in ARGB.
     */
    private static final int TITLE_OUTLINE = 0xff000000;
    private final Main activity;
    private final Display display;
    private final LabelMaker menuLabels;
    private final LabelMaker gameLabels;
    private final TextureCache textureCache;
    private MenuOverlay menuOverlay;
    private MenuRenderer activeMenu;
    private MenuRenderer pauseMenu;
    private MenuRenderer resultMenu;
    /**
     * Counts game frames from 0 to 99 and wraps; frameStart takes the uptime whenever the count is
     * 0.
     */
    private int frameCounter;
    private long frameStart;
    /**
     * -1 until the first onDrawFrame seeds it, so the first frame's delta is zero.
     */
    private long lastUptime = -1;
    /**
     * Game clock in milliseconds, advanced by frameDelta each frame; every "now" and every timer
     * field below is on this clock, not on uptime.
     */
    private long totalTime = 0L;
    private long frameDelta = 0;
    private boolean hasTimeBonus = false;
    /**
     * Game time of the previous updateFrame; Long.MAX_VALUE makes the next dt negative, which
     * updateFrame clamps to zero. recalibrate reads it, hence package access.
     */
    long lastTime = Long.MAX_VALUE;
    /**
     * Game-clock timestamps; a negative value means the timer is not running, and shiftTimers
     * moves only positive ones. finishTime is shared by level finish, the power-mode timeout and
     * the ball glow.
     */
    private long bonusFlashTime = -1;
    private long dropStartTime = -1;
    private long finishTime = -1;
    private long turnTime = -1;
    private long restartTime = -1;
    private long flashTime = -1;
    private long missTime = -1;
    private long explosionTime = -1;
    /**
     * Game time the pause began, or -1 so the first paused frame records it; onPause sets it to
     * lastTime instead.
     */
    private long pauseStart = -1;
    /**
     * Start of recalibrate's re-sampling window; shiftTimers leaves it alone.
     */
    long noticeTime = -1;
    /**
     * True while the menu overlay owns the screen; onDrawFrame branches on it.
     */
    private boolean started = true;
    private GameState state = GameState.ENTERING_LEVEL;
    /**
     * True once the result panel is up after game over or the last board; it blocks pausing and
     * sends MISSED and EXPLOSION to IDLE instead of a restart.
     */
    private boolean panelShown = false;
    /**
     * True while the pause panel is open or sliding; physics and boardRenderer.update stop and
     * timers are shifted each frame.
     */
    private boolean transitioning = false;
    /**
     * exiting fades to black and then returns to the menu. levelDone fades, then loads
     * sequence.current(). saveAllowed is the argument passed to resetLevel then, so false keeps
     * score and lives across boards.
     */
    boolean exiting = false;
    boolean levelDone = false;
    boolean saveAllowed = true;
    float exitProgress;
    /**
     * Runs 0 to 1 during level entry; it scales the board's height and lightens the black cover.
     */
    private float entryProgress;
    /**
     * Panel slide position, 0 hidden to 1 fully shown.
     */
    private float panelAnim;
    /**
     * 0 panel static, 1 sliding in, 2 sliding out, as handled at the end of updateFrame.
     */
    int panelMode;
    /**
     * Camera offset from the aim point when a miss or explosion ends, eased to zero while
     * RESTARTING.
     */
    private Vector3Fixed restartOffset = new Vector3Fixed();
    /**
     * Latest sensor x and y after apply maps them to the display rotation.
     */
    private float[] rawTilt = new float[2];
    private float bonusX;
    private float bonusY;
    /**
     * Tilt relative to tiltBase after tiltFilter; apply turns it into gravity.
     */
    private float[] tiltDelta = new float[2];
    /**
     * Tilt after the slower offsetFilter, used only to lean the camera's look-at point; held at
     * zero until calibrated.
     */
    private float[] tiltOffset = new float[2];
    /**
     * Resting tilt baseline, the trimmed mean of the collected samples.
     */
    private float[] tiltBase = new float[2];
    private boolean calibrated;
    /**
     * True when this drop's wait computed the baseline, so the hint fades out during FIRST_DROP.
     */
    private boolean sampled;
    /**
     * setSensitivity changes only tiltFilter's cutoff; offsetFilter keeps its own.
     */
    private LowPassFilter tiltFilter = new LowPassFilter(0.2f, 0.18f);
    private LowPassFilter offsetFilter = new LowPassFilter(0.0f, 0.05f);
    /**
     * Tilt samples shared by first-drop calibration and the recalibrate window; trimmedMean
     * empties them.
     */
    FloatList sampleX = new FloatList(1000);
    FloatList sampleY = new FloatList(1000);
    /**
     * False while recalibrate's re-sampling window is open.
     */
    boolean idle = true;
    private Quality quality;
    private int viewWidth;
    private int viewHeight;
    private BoardSequence sequence;
    private Board board;
    private float cameraX;
    private float cameraY;
    private Mesh quadMesh;
    private IntBuffer quadBuffer;
    private int textFinished;
    private int textBonus;
    private int textSurvivor;
    private int textCustomLevel;
    private int textLevel;
    private int textMissed;
    private int textMultiplier;
    private int textColon;
    private int textDot;
    private int labelLeft;
    private int labelRight;
    private int textCalibrateHint;
    private String glRenderer;
    /**
     * Size change of ball and shadow, eased toward tilt; tilt is 0.1 in bonus type 1, -0.1 in type
     * 2, else 0.
     */
    private float tiltCurrent = 0.0f;
    private float tilt = 0.0f;
    private BoardRenderer boardRenderer;
    private SphereMesh ballMesh;
    /**
     * 0 none, 1 and 2 the modes set by the left and right rotate blocks, 3 the power mode set by
     * the upgrade block; it changes drag, mass, sounds and ball texture.
     */
    private int bonusType = 0;
    /**
     * Capped at 100; reset to 1 when multiplierTimer runs out or a life is lost.
     */
    private int multiplier = 1;
    private float multiplierTimer = 0.0f;
    private int score = 0;
    private int lives = 3;
    /**
     * Seconds spent in NORMAL on this board; shown as the clock and used for the time bonus.
     */
    private float elapsedTime = 0.0f;
    private Random random = new Random();
    /**
     * Receives the block codes under the ball; processHits treats counts of 3 and 4 as combos.
     */
    private int[] hitBuffer = new int[4];
    private Vector3Fixed ballPos = new Vector3Fixed(0.0f, 0.0f, 10.0f);
    private Vector3Fixed ballVel = new Vector3Fixed();
    /**
     * z is a constant -320/9, about -35.6; apply overwrites x and y from tilt on every sensor
     * event.
     */
    private Vector3Fixed gravity = new Vector3Fixed(0.0f, 0.0f, -320.0f / 9);
    /**
     * spinQuat integrates the angular rate held in spinDelta; spinAngle and spinAxis are its
     * degrees-and-axis form for glRotatef.
     */
    private Quaternion spinTarget = new Quaternion();
    private Quaternion spinDelta = new Quaternion();
    private Quaternion spinQuat = Quaternion.identity();
    private float spinAngle = 0.0f;
    private Vector3Fixed spinAxis = new Vector3Fixed();
    private Vector3Fixed hitOffset = new Vector3Fixed();
    /**
     * Highest integer ball y reached at a landing; gains in it score points.
     */
    private int maxHeight;
    /**
     * -1 when the board gives no time bonus.
     */
    private int timeBonus;
    private NumberFont bigNumbers;
    private NumberFont smallNumbers;
    private NumberFont levelNumberFont;
    private NumberFont bonusNumberFont;
    /**
     * Camera height above the board; lightPos starts at the same height.
     */
    private float viewDistance = 18.0f;
    private float[] lightPos = new float[]{0.0f, 0.0f, this.viewDistance, 1.0f};
    /**
     * Set together from Quality: LOW draws with fixed-function lighting and without the
     * environment texture.
     */
    private boolean lowQuality = false;
    private boolean textured = true;
    private static final float[] FOG_COLOR = new float[]{0.0f, 0.0f, 0.0f, 1.0f};

    /**
     * The menus are built here, but their label textures come later in onSurfaceCreated.
     * setQuality runs before the view size is known, so it only clears the scene objects.
     */
    public GameRenderer(Main activity, GLSurfaceView view, Quality quality) {
        this.activity = activity;
        this.display = activity.getWindowManager().getDefaultDisplay();
        this.menuLabels = new LabelMaker(true, 512, 512);
        this.gameLabels = new LabelMaker(true, 256, 512);
        this.textureCache = new TextureCache();
        this.menuOverlay = new MenuOverlay(activity, this.menuLabels, this.textureCache);
        this.setQuality(quality);
        Resources resources = activity.getResources();
        // Pause items are 0 continue, 1 restart, 2 quit; onPause disables item 1 and onBackPressed
        // enables it only when calibrated.
        this.pauseMenu = new MenuRenderer(view, resources.getString(R.string.pause_title), new String[]{resources.getString(R.string.continue_action), resources.getString(R.string.restart), resources.getString(R.string.quit_action)}, new MainMenuActionHandler(this, activity));
        // Result panel: showPanel picks the title by index and enables item 0 (replay) only on
        // failure and item 1 (next level) only on success.
        this.resultMenu = new MenuRenderer(view, new String[]{resources.getString(R.string.next_action), resources.getString(R.string.save_quit_action)}, new String[]{resources.getString(R.string.replay_action), resources.getString(R.string.next_level_action), resources.getString(R.string.quit_action)}, new LevelEndHandler(this, activity));
    }

    /**
     * Averages the middle half of the samples so outliers drop out, then empties the list. It
     * sorts the first count values of samples.array() in place and sums indices count/4 up to
     * count/4 + count/2 - 1; with 10 samples it averages sorted positions 2 to 6.
     */
    private static float trimmedMean(FloatList samples) {
        int count = samples.size();
        int skip = count / 4;
        int use = count / 2;
        Arrays.sort(samples.array(), 0, count);
        float sum = 0.0f;
        for (int i = skip; i < use + skip; ++i) {
            sum += samples.get(i);
        }
        samples.clear();
        return sum / use;
    }

    /**
     * Keeps the camera's x on the ball and lets y only move forward, catching up by 1.5·dt·delta²
     * so a ball far ahead pulls harder. With the ball 2 units ahead and dt 0.02, cameraY gains 2 ×
     * 1.5 × 0.02 × 2 = 0.12.
     */
    private void smoothCameraY(float dt) {
        this.cameraX = this.ballPos.x;
        if (this.ballPos.y > this.cameraY) {
            float delta = this.ballPos.y - this.cameraY;
            this.cameraY = delta * (1.5f * dt * delta) + this.cameraY;
        }
    }

    /**
     * Resolves a landing when z drops below zero in FIRST_DROP or NORMAL. Every hit is first
     * folded into flags and points, which then apply in priority order: explosion, then level end,
     * then launch, upgrade and turns, then the score. With no hit the ball has missed and a life
     * is lost. In every case, when lives reach zero the result is placed in the sequence and the
     * failure panel slides in.
     */
    private void processHits(long now) {
        // Default next bounce: half the horizontal speed and an upward speed of 80/3; against
        // gravity -320/9 the ball stays up 2·(80/3)/(320/9) = 1.5 s.
        this.hitOffset.set(0.5f * this.ballVel.x, 0.5f * this.ballVel.y, 80.0f / 3);
        int[] hits = this.hitBuffer;
        int count = this.boardRenderer.findTouched(this.ballPos.x, this.ballPos.y, this.bonusType, hits);
        if (count > 0) {
            this.activity.vibrate(50);
            int points = 0;
            boolean bonusHit = false;
            boolean levelEnd = false;
            boolean raise = false;
            boolean launch = false;
            boolean rotateLeft = false;
            boolean rotateRight = false;
            boolean upgrade = false;
            boolean lower = false;
            boolean explode = false;
            boolean clear = true;
            boolean relocate = false;
            int nonSolid = 0;
            for (int i = 0; i < count; ++i) {
                int touched = hits[i];
                // low 5 bits hold the block kind, the next 3 bits its variant
                int cell = touched & 31;
                int blockIndex = (touched & 224) >> 5;
                // Blocks without the USED flag add one point each below; point and multiplier
                // handling can override this.
                boolean normal = (touched & BoardRenderer.USED) == 0;
                // nonSolid counts hits whose kind isSolidKind rejects; power mode scores 3 per
                // such hit.
                if (!BoardRenderer.isSolidKind(cell)) {
                    ++nonSolid;
                }
                switch (cell) {
                    // Point blocks: the variant picks 5, 10, 15, 25 or 50, and any other variant
                    // adds nothing; kind 3 subtracts the amount and marks hasTimeBonus.
                    case 2:
                    case 3: {
                        int sign = 3 == cell ? -1 : 1;
                        switch (blockIndex) {
                            case 0: {
                                points += sign * 5;
                                break;
                            }
                            case 1: {
                                points += sign * 10;
                                break;
                            }
                            case 2: {
                                points += sign * 15;
                                break;
                            }
                            case 3: {
                                points += sign * 25;
                                break;
                            }
                            case 4: {
                                points += sign * 50;
                                break;
                            }
                        }
                        if (3 == cell) {
                            this.hasTimeBonus = true;
                        }
                        bonusHit = true;
                        normal = false;
                        break;
                    }
                    case 4: {
                        relocate = true;
                        break;
                    }
                    case 5: {
                        raise = true;
                        break;
                    }
                    case 6: {
                        lower = true;
                        break;
                    }
                    // Direction blocks: the first one drops the half-speed carry-over, then each
                    // adds its Board.DIRECTIONS vector, so two arrows hit together add both. Their
                    // z adds onto the 80/3 already there.
                    case 7: {
                        if (clear) {
                            this.hitOffset.x = 0.0f;
                            this.hitOffset.y = 0.0f;
                            clear = false;
                        }
                        Vector3Fixed direction = Board.DIRECTIONS[blockIndex];
                        this.hitOffset.x += direction.x;
                        this.hitOffset.y += direction.y;
                        this.hitOffset.z = direction.z + this.hitOffset.z;
                        break;
                    }
                    case 8: {
                        launch = true;
                        break;
                    }
                    case 9: {
                        explode = true;
                        break;
                    }
                    case 10: {
                        rotateLeft = true;
                        break;
                    }
                    case 11: {
                        rotateRight = true;
                        break;
                    }
                    case 12: {
                        upgrade = true;
                        break;
                    }
                    case 13: {
                        this.lives += 1;
                        break;
                    }
                    // Variant 0, 1 or 2 multiplies by 2, 3 or 5 and restarts the 5 s timer;
                    // multipliers stack, so 2 then 5 gives 10.
                    case 14: {
                        this.multiplierTimer = 5.0f;
                        switch (blockIndex) {
                            case 0: {
                                this.multiplier *= 2;
                                break;
                            }
                            case 1: {
                                this.multiplier *= 3;
                                break;
                            }
                            case 2: {
                                this.multiplier *= 5;
                                break;
                            }
                        }
                        bonusHit = true;
                        break;
                    }
                    case 17: {
                        levelEnd = true;
                        break;
                    }
                }
                if (normal) {
                    ++points;
                }
            }
            // Clamped after all hits, so ×5 on 30 gives 100, not 150.
            if (this.multiplier > 100) {
                this.multiplier = 100;
            }
            // Height score, also on an explosion: one point per unit of new record height, doubled
            // for jumps over 3. From 4 to 9 the jump is 5 and adds 10.
            int oldHeight = this.maxHeight;
            this.maxHeight = Math.max(this.maxHeight, (int) this.ballPos.y);
            int heightJump = this.maxHeight - oldHeight;
            if (heightJump > 0) {
                if (heightJump > 3) {
                    this.score += heightJump * 2;
                } else {
                    this.score += heightJump;
                }
            }
            // Each setAchievement call passes this landing's condition as a boolean.
            this.activity.setAchievement("explode", explode);
            // Explosion: the bounce at the end of the other branch is skipped, the multiplier
            // resets and a life is lost; updateFrame holds EXPLOSION for 600 ms.
            if (explode) {
                if (3 == this.bonusType) {
                    SoundManager.getInstance().play(R.raw.power_bounce, 0.1f, 0.1f);
                } else {
                    SoundManager.getInstance().play(R.raw.bounce, 0.1f, 0.1f);
                }
                SoundManager.getInstance().play(R.raw.explosion, 0.4f, 0.4f);
                this.activity.vibrate(250);
                this.state = GameState.EXPLOSION;
                this.explosionTime = now;
                this.flashTime = now;
                this.multiplier = 1;
                this.multiplierTimer = 0.0f;
                --this.lives;
            } else {
                this.activity.setAchievement("multi", this.multiplier >= 20);
                this.activity.setAchievement("jump", heightJump >= 6);
                if (levelEnd) {
                    if (3 == this.bonusType) {
                        SoundManager.getInstance().play(R.raw.power_bounce, 0.1f, 0.1f);
                    } else {
                        SoundManager.getInstance().play(R.raw.bounce, 0.2f, 0.2f);
                    }
                    this.state = GameState.LEVEL_FINISHED;
                    this.finishTime = now;
                    this.flashTime = now;
                    // Ten points per second under board.getLevel(): with 60 and 45.3 s elapsed,
                    // (60 - 45.3) × 10 gives 147. Without a positive getLevel it stays -1 and no
                    // bonus line is drawn.
                    this.timeBonus = -1;
                    if (this.board.getLevel() > 0) {
                        this.timeBonus = (int) ((this.board.getLevel() - this.elapsedTime) * 10.0f);
                    }
                    if (this.timeBonus > 0) {
                        this.score += this.timeBonus;
                    }
                    // Index -2 is the board whose intro shows the endless title and gets no
                    // achievements here; -1 shows the custom-level title and unlocks only
                    // "customizer".
                    boolean more = this.sequence.canPlace(this.board, this.score);
                    int index = this.sequence.indexOf(this.board);
                    if (-2 != index) {
                        if (-1 == index) {
                            this.activity.unlockAchievement("customizer");
                        } else {
                            this.activity.unlockAchievement("first");
                            if (more) {
                                this.activity.unlockAchievement("five");
                                this.activity.unlockAchievement("all");
                            }
                            this.activity.setAchievement("time_bonuses", this.timeBonus > 0);
                            if (1 == index) {
                                this.activity.setAchievement("turtle", this.timeBonus <= 0);
                            }
                            this.activity.setAchievement("careful", !this.hasTimeBonus);
                        }
                    }
                } else {
                    // A launch block ends any bonus mode. Power plays its end sound and restarts
                    // finishTime for the glow; a turn mode resets tilt to 0 from now.
                    if (launch) {
                        if (3 == this.bonusType) {
                            SoundManager.getInstance().play(R.raw.power_bounce, 0.1f, 0.1f);
                            SoundManager.getInstance().play(R.raw.power_end, 0.9f, 0.9f);
                            this.finishTime = now;
                        } else if (this.bonusType != 0) {
                            SoundManager.getInstance().play(R.raw.bounce, 0.2f, 0.2f);
                            if (2 == this.bonusType) {
                                SoundManager.getInstance().play(R.raw.turn_left, 0.3f, 0.3f);
                            } else {
                                SoundManager.getInstance().play(R.raw.turn_right, 0.3f, 0.3f);
                            }
                            this.tilt = 0.0f;
                            this.turnTime = now;
                        } else {
                            SoundManager.getInstance().play(R.raw.bounce, 0.2f, 0.2f);
                        }
                        this.bonusType = 0;
                    } else {
                        // Whether power was already on before this landing, for the hit sound
                        // below.
                        boolean hadBonus = 3 == this.bonusType;
                        // Upgrade switches to power mode, first unwinding an active turn mode.
                        // finishTime restarts the 14549 ms power timeout and the 600 ms glow, both
                        // checked while drawing the ball.
                        if (upgrade) {
                            if (1 == this.bonusType || 2 == this.bonusType) {
                                this.tilt = 0.0f;
                                this.turnTime = now;
                            }
                            SoundManager.getInstance().play(R.raw.power_up, 0.9f, 0.9f);
                            if (3 == this.bonusType) {
                                SoundManager.getInstance().play(R.raw.power_bounce, 0.3f, 0.3f);
                            } else {
                                SoundManager.getInstance().play(R.raw.bounce, 0.2f, 0.2f);
                            }
                            this.bonusType = 3;
                            this.finishTime = now;
                        }
                        if (relocate) {
                            SoundManager.getInstance().play(R.raw.teleport, 0.3f, 0.3f);
                        }
                        if (3 == this.bonusType) {
                            if (!upgrade) {
                                SoundManager.getInstance().play(R.raw.power_bounce, 0.1f, 0.1f);
                            }
                            // power_hit plays unless the upgrade block was hit alone or power was
                            // only just switched on.
                            if (!(upgrade && (count <= 1 || !hadBonus))) {
                                SoundManager.getInstance().play(R.raw.power_hit, 0.1f, 0.1f);
                            }
                        } else {
                            SoundManager.getInstance().play(R.raw.bounce, 0.2f, 0.2f);
                            // Rotate blocks count only when just one side was hit and that mode is
                            // not already on. Left sets type 1 and grows the ball toward scale
                            // 0.6; right sets type 2 and shrinks it toward 0.4.
                            if (rotateLeft && !rotateRight && 1 != this.bonusType) {
                                this.tilt = 0.1f;
                                this.bonusType = 1;
                                this.turnTime = now;
                                SoundManager.getInstance().play(R.raw.turn_left, 0.3f, 0.3f);
                            }
                            if (rotateRight && !rotateLeft && 2 != this.bonusType) {
                                this.tilt = -0.1f;
                                this.bonusType = 2;
                                this.turnTime = now;
                                SoundManager.getInstance().play(R.raw.turn_right, 0.3f, 0.3f);
                            }
                        }
                    }
                    // Raise and lower add or remove 80/30, about 2.67, of upward speed, changing
                    // the hang time by 0.15 s.
                    if (raise) {
                        this.hitOffset.z += 80.0f / 30;
                    }
                    if (lower) {
                        this.hitOffset.z -= 80.0f / 30;
                    }
                    // Power mode replaces all block points with 3 per non-solid hit and lifts the
                    // bonus exclusion, so combos apply.
                    if (3 == this.bonusType) {
                        points = 3 * nonSolid;
                        bonusHit = false;
                    }
                    // Combo: 3 blocks double and 4 blocks quadruple a positive total unless a
                    // point or multiplier block was hit. With multiplier 2 and four plain blocks:
                    // 4 × 2 × 4 = 32.
                    int total = points * this.multiplier;
                    if (!bonusHit && total > 0) {
                        if (count == 3) {
                            total *= 2;
                        } else if (count == 4) {
                            total *= 4;
                        }
                    }
                    this.activity.setAchievement("spot", count == 4);
                    this.activity.setAchievement("score", total >= 100);
                    this.activity.setAchievement("big_score", total >= 200);
                    // Negative blocks can lower the score, but never below zero.
                    this.score = Math.max(0, total + this.score);
                    this.activity.setAchievement("impossible", this.score >= 50000);
                }
                // Bounce: put the ball on the surface, mark the flash ring at the landing point
                // and launch with hitOffset.
                this.ballPos.z = 0.0f;
                this.bonusFlashTime = now;
                this.bonusX = this.ballPos.x;
                this.bonusY = this.ballPos.y;
                this.ballVel.x = this.hitOffset.x;
                this.ballVel.y = this.hitOffset.y;
                this.ballVel.z = this.hitOffset.z;
            }
        } else {
            // Miss: the ball is shifted by hitOffset after computePush is called with it, its size
            // change is dropped, and MISSED lets it sink.
            this.activity.vibrate(150);
            this.boardRenderer.computePush(this.ballPos.x, this.ballPos.y, this.hitOffset);
            this.ballPos.x += this.hitOffset.x;
            this.ballPos.y += this.hitOffset.y;
            this.tiltCurrent = 0.0f;
            this.state = GameState.MISSED;
            this.missTime = now;
            this.flashTime = now;
            this.multiplier = 1;
            this.multiplierTimer = 0.0f;
            --this.lives;
        }
        // Game over. Once panelShown is set, the running MISSED or EXPLOSION state ends in IDLE.
        if (this.lives <= 0) {
            if (-2 == this.sequence.indexOf(this.board)) {
                this.activity.setAchievement("survivor", this.elapsedTime > 300.0f);
            }
            this.sequence.place(this.board, this.score);
            this.showPanel(false, 1);
        }
    }

    /**
     * Draws the ball mesh again, untextured and additively blended at grey level alpha, so
     * whatever it covers brightens. It leaves depth writes and fog off; callers set the transform
     * first.
     */
    private void drawOverlay(GL10 gl, float alpha) {
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE);
        gl.glDepthMask(false);
        gl.glColor4f(alpha, alpha, alpha, 1.0f);
        gl.glDisable(GL10.GL_FOG);
        this.ballMesh.draw(gl, -1, -1, false);
    }

    /**
     * Returns every per-board field to its start value; game true also restarts score at 0 and
     * lives at 3, while false keeps them for the next board. Calibration is cleared here, so
     * callers that keep the baseline set calibrated back to true afterwards. Vectors and
     * quaternions are replaced, not reset in place.
     */
    private void resetLevel(boolean game) {
        this.state = GameState.ENTERING_LEVEL;
        this.panelShown = false;
        this.transitioning = false;
        this.exiting = false;
        this.levelDone = false;
        this.saveAllowed = true;
        this.activeMenu = null;
        this.entryProgress = 0.0f;
        // The first dt comes out negative and is clamped to zero, so the new board starts without
        // a time jump.
        this.lastTime = Long.MAX_VALUE;
        this.bonusFlashTime = Long.MIN_VALUE;
        this.dropStartTime = -1;
        this.finishTime = -1;
        this.turnTime = -1;
        this.restartTime = -1;
        this.flashTime = -1;
        this.missTime = -1;
        this.explosionTime = -1;
        this.pauseStart = -1;
        if (game) {
            this.score = 0;
            this.lives = 3;
        }
        this.elapsedTime = 0.0f;
        this.bonusType = 0;
        this.multiplier = 1;
        this.multiplierTimer = 0.0f;
        this.ballPos = new Vector3Fixed(0.0f, 0.0f, 10.0f);
        this.ballVel = new Vector3Fixed();
        this.gravity = new Vector3Fixed(0.0f, 0.0f, -320.0f / 9);
        this.spinTarget = new Quaternion();
        this.spinDelta = new Quaternion();
        this.spinQuat = Quaternion.identity();
        this.spinAngle = 0.0f;
        this.spinAxis = new Vector3Fixed();
        this.calibrated = false;
        this.maxHeight = 0;
        this.sampleX.clear();
        this.sampleY.clear();
    }

    /**
     * Opens the result panel: mode 1 animates it in from panelAnim 0 over 0.5 s, mode 0 shows it
     * at once. While it is shown, back quits to the menu.
     */
    private void showPanel(boolean success, int mode) {
        this.panelShown = true;
        this.activeMenu = this.resultMenu;
        this.activeMenu.reset();
        this.activeMenu.setTitle(success ? 1 : 0);
        this.activeMenu.setItemEnabled(0, !success);
        this.activeMenu.setItemEnabled(1, success);
        this.activeMenu.setItemEnabled(2, true);
        this.panelMode = mode;
        if (1 == mode) {
            this.panelAnim = 0.0f;
        } else {
            this.panelAnim = 1.0f;
        }
    }

    /**
     * Advances one frame and draws it; returns false only when the quit fade completes, which
     * sends onDrawFrame back to the menu. Order: clock and pause bookkeeping, multiplier timer,
     * state machine, calibration, then 3D scene, effects, 2D labels, flash, HUD bar, panel and
     * fade cover.
     */
    private synchronized boolean updateFrame(GL10 gl, long now) {
        // dt in seconds from game-clock milliseconds.
        float dt = (float) (now - this.lastTime) / 1000.0f;
        if (dt < 0.0f) {
            dt = 0.0f;
        }
        this.lastTime = now;
        // Paused: the first paused frame records pauseStart and every paused frame shifts timers
        // by the time since, so states and effects resume where they stopped. The first unpaused
        // frame makes one last shift and clears pauseStart.
        if (!this.transitioning) {
            if (this.pauseStart > 0L) {
                this.shiftTimers(now);
                this.pauseStart = -1L;
            }
            this.boardRenderer.update(dt);
        } else {
            if (-1L == this.pauseStart) {
                this.panelAnim = 0.0f;
                this.pauseStart = now;
            }
            this.shiftTimers(now);
        }
        if (!this.transitioning) {
            // Power mode is heavier; turn mode 1 drags more and mode 2 less. drag/mass scales the
            // quadratic air resistance below.
            float mass = 3 == this.bonusType ? 0.8f : 0.6f;
            float drag = 1 == this.bonusType ? 0.6f : (2 == this.bonusType ? 0.4f : 0.5f);
            // The multiplier lapses 5 s after its last block, counted only while unpaused.
            if (this.multiplier > 1) {
                this.multiplierTimer -= dt;
                if (this.multiplierTimer < 0.0f) {
                    this.multiplier = 1;
                    this.multiplierTimer = 0.0f;
                }
            }
            // states that leave the switch with a plain break wait for the next drop
            stateUpdate:
            {
                switch (this.state) {
                    case ENTERING_LEVEL: {
                        // Entry lasts 2 s at 0.5 per second; meanwhile the camera is pinned to the
                        // ball.
                        this.entryProgress += 0.5f * dt;
                        if (this.entryProgress > 1.0f) {
                            // On the frame entry ends, the plain break falls through to the
                            // calibration and drop-wait code below.
                            System.gc();
                            this.state = GameState.INITIAL1;
                            break;
                        }
                        this.cameraX = this.ballPos.x;
                        this.cameraY = this.ballPos.y;
                        break stateUpdate;
                    }
                    case INITIAL1:
                    case INITIAL2: {
                        break;
                    }
                    case FIRST_DROP: {
                        // The first drop is purely vertical from height 10; tilt moves the ball
                        // only once the first landing switches to NORMAL.
                        this.ballVel.z += this.gravity.z * dt;
                        this.ballPos.z += this.ballVel.z * dt;
                        if (this.ballPos.z < 0.0f) {
                            this.processHits(now);
                            this.state = GameState.NORMAL;
                        }
                        this.smoothCameraY(dt);
                        break stateUpdate;
                    }
                    case NORMAL: {
                        // Horizontal motion: tilt gravity minus drag proportional to v², against
                        // the direction of v. For vx 4 at drag 0.5 and mass 0.6 that is 0.833 × 16
                        // ≈ 13.3 of deceleration.
                        this.ballVel.x += (this.gravity.x - Math.signum(this.ballVel.x) * (drag / mass) * this.ballVel.x * this.ballVel.x) * dt;
                        this.ballVel.y = (this.gravity.y - drag / mass * Math.signum(this.ballVel.y) * this.ballVel.y * this.ballVel.y) * dt + this.ballVel.y;
                        this.ballVel.z += this.gravity.z * dt;
                        this.ballPos.x += this.ballVel.x * dt;
                        this.ballPos.y += this.ballVel.y * dt;
                        this.ballPos.z += this.ballVel.z * dt;
                        if (this.ballPos.z < 0.0f) {
                            this.processHits(now);
                        }
                        // Rolling spin: the angular rate comes from horizontal velocity over 0.55.
                        // It is integrated as q += dt·½·ω·q and renormalised, then the axis angle
                        // is turned into degrees for glRotatef.
                        this.spinDelta.set(0.0f, -this.ballVel.y / 0.55f, this.ballVel.x / 0.55f);
                        Quaternion.scale(0.5f, Quaternion.multiply(this.spinDelta, this.spinQuat, this.spinTarget), this.spinTarget);
                        Quaternion.add(this.spinQuat, Quaternion.scale(dt, this.spinTarget, this.spinTarget), this.spinQuat);
                        this.spinQuat.normalize();
                        this.spinAngle = this.spinQuat.toAxisAngle(this.spinAxis);
                        this.spinAngle = (float) (180.0f * this.spinAngle / Math.PI);
                        // Turn modes end 14549 ms after turnTime.
                        if ((1 == this.bonusType || 2 == this.bonusType) && now - this.turnTime > 14549L) {
                            this.bonusType = 0;
                            this.tilt = 0.0f;
                            this.turnTime = now;
                        }
                        // tiltCurrent moves toward tilt by a step that grows with time since
                        // turnTime. 100 ms after a turn the step is 0.02 per frame, so 0.1 is
                        // reached within a few frames.
                        if (this.tiltCurrent < this.tilt) {
                            this.tiltCurrent = Math.min(this.tilt, (float) (now - this.turnTime) / 5000.0f + this.tiltCurrent);
                        } else if (this.tiltCurrent > this.tilt) {
                            this.tiltCurrent = Math.max(this.tilt, this.tiltCurrent - (float) (now - this.turnTime) / 5000.0f);
                        }
                        this.smoothCameraY(dt);
                        // Board time counts only in NORMAL.
                        this.elapsedTime += dt;
                        break stateUpdate;
                    }
                    case MISSED: {
                        // After a miss the ball sinks 10 units per second and keeps its last spin
                        // rate; from z 0 it passes -15 after 1.5 s.
                        this.ballPos.z -= 10.0f * dt;
                        Quaternion.scale(0.5f, Quaternion.multiply(this.spinDelta, this.spinQuat, this.spinTarget), this.spinTarget);
                        Quaternion.add(this.spinQuat, Quaternion.scale(dt, this.spinTarget, this.spinTarget), this.spinQuat);
                        this.spinQuat.normalize();
                        this.spinAngle = this.spinQuat.toAxisAngle(this.spinAxis);
                        this.spinAngle = (float) (180.0f * this.spinAngle / Math.PI);
                        this.smoothCameraY(dt);
                        if (this.ballPos.z < -15.0f) {
                            // Records the camera's offset from the aim point so RESTARTING can
                            // glide it back.
                            PointF point = this.boardRenderer.getAimPoint();
                            this.restartOffset.x = this.cameraX - point.x;
                            this.restartOffset.y = this.cameraY - point.y;
                            if (this.panelShown) {
                                this.state = GameState.IDLE;
                            } else {
                                this.state = GameState.RESTARTING;
                                this.restartTime = now;
                            }
                        }
                        break stateUpdate;
                    }
                    case EXPLOSION: {
                        this.smoothCameraY(dt);
                        // The state holds for 600 ms; the camera shake and the ring read
                        // explosionTime on their own.
                        if (now - this.explosionTime > 600L) {
                            PointF point = this.boardRenderer.getAimPoint();
                            this.restartOffset.x = this.cameraX - point.x;
                            this.restartOffset.y = this.cameraY - point.y;
                            if (this.panelShown) {
                                this.state = GameState.IDLE;
                            } else {
                                this.state = GameState.RESTARTING;
                                this.restartTime = now;
                            }
                        }
                        break stateUpdate;
                    }
                    case RESTARTING: {
                        // For 800 ms the camera eases linearly from the recorded offset to the aim
                        // point; at 400 ms s is 0.5 and half the offset remains.
                        if (now - this.restartTime < 800L) {
                            PointF point = this.boardRenderer.getAimPoint();
                            float s = 1.0f - (float) (now - this.restartTime) / 800.0f;
                            this.cameraX = point.x + this.restartOffset.x * s;
                            this.cameraY = point.y + s * this.restartOffset.y;
                            break stateUpdate;
                        }
                        // Respawn 10 units above the aim point with default gravity and no bonus
                        // mode, then wait in INITIAL2 for the next drop.
                        PointF point = this.boardRenderer.getAimPoint();
                        this.ballPos.x = point.x;
                        this.ballPos.y = point.y;
                        this.ballPos.z = 10.0f;
                        this.gravity.set(0.0f, 0.0f, -320.0f / 9);
                        this.bonusType = 0;
                        this.tiltCurrent = 0.0f;
                        this.tilt = 0.0f;
                        this.spinQuat.set(1.0f, 0.0f, 0.0f);
                        this.spinDelta.set(0.0f, 0.0f, 0.0f);
                        this.spinAngle = this.spinQuat.toAxisAngle(this.spinAxis);
                        this.spinAngle = (float) (180.0f * this.spinAngle / Math.PI);
                        this.state = GameState.INITIAL2;
                        this.dropStartTime = now;
                        break stateUpdate;
                    }
                    case LEVEL_FINISHED: {
                        // 2 s after finishing, the next board is fetched and levelDone starts the
                        // fade that loads it, keeping score and lives; on the last board the
                        // success panel slides in instead. Both flags keep this from running
                        // twice.
                        if (now - this.finishTime > 2000L && !this.panelShown && !this.levelDone) {
                            if (this.sequence.hasNext()) {
                                this.levelDone = true;
                                this.saveAllowed = false;
                                this.board = this.sequence.next();
                            } else {
                                this.showPanel(true, 1);
                            }
                        }
                        this.smoothCameraY(dt);
                        break stateUpdate;
                    }
                    default: {
                        break stateUpdate;
                    }
                }
                // Each wait for a drop lasts 1.5 s from dropStartTime. While uncalibrated, each
                // frame of the wait also collects tilt samples, and the baseline is computed once
                // at its end.
                if (!this.calibrated) {
                    this.sampleX.add(this.rawTilt[0]);
                    this.sampleY.add(this.rawTilt[1]);
                }
                if (this.dropStartTime < 0L) {
                    this.dropStartTime = now;
                } else if (now - this.dropStartTime > 1500L) {
                    this.sampled = !this.calibrated;
                    if (!this.calibrated) {
                        this.tiltBase[0] = GameRenderer.trimmedMean(this.sampleX);
                        this.tiltBase[1] = GameRenderer.trimmedMean(this.sampleY);
                        this.calibrated = true;
                    }
                    this.state = GameState.FIRST_DROP;
                    this.dropStartTime = now;
                }
                this.cameraX = this.ballPos.x;
                this.cameraY = this.ballPos.y;
            }
            if (!this.activity.cameraValid) {
                this.cameraX *= 10.0f;
            }
        }
        if (!this.idle) {
            // When not idle, playing or paused, the tilt is re-sampled for 1.5 s after noticeTime,
            // and then the baseline is replaced.
            if (now - this.noticeTime < 1500L) {
                this.sampleX.add(this.rawTilt[0]);
                this.sampleY.add(this.rawTilt[1]);
            } else {
                this.tiltBase[0] = GameRenderer.trimmedMean(this.sampleX);
                this.tiltBase[1] = GameRenderer.trimmedMean(this.sampleY);
                this.idle = true;
            }
        }
        // Fixed-function state is set again each frame because labels, panels and effects change
        // it.
        this.boardRenderer.followCamera(this.cameraY);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDisable(GL10.GL_BLEND);
        gl.glDisable(GL10.GL_CULL_FACE);
        gl.glDisable(GL10.GL_LIGHTING);
        gl.glDisable(GL10.GL_DITHER);
        gl.glShadeModel(GL10.GL_FLAT);
        gl.glDepthMask(true);
        gl.glDepthFunc(GL10.GL_LEQUAL);
        gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        gl.glClearDepthf(1.0f);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glViewport(0, 0, this.viewWidth, this.viewHeight);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        // Linear fog to black between 20 and 28.5 units fades out the board's far rows.
        gl.glFogf(GL10.GL_FOG_MODE, GL10.GL_LINEAR);
        gl.glFogfv(GL10.GL_FOG_COLOR, FOG_COLOR, 0);
        gl.glFogf(GL10.GL_FOG_START, 20.0f);
        gl.glFogf(GL10.GL_FOG_END, 28.5f);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        GlMatrixUtil.setPerspective(gl, 28.0f, (float) this.viewWidth / this.viewHeight, 1.0f, 50.0f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        // For the first 400 ms of an explosion the view jitters by up to 0.1 in x and y.
        if (GameState.EXPLOSION == this.state && now - this.explosionTime < 400L && dt >= 0.0f) {
            gl.glTranslatef(0.2f * this.random.nextFloat() - 0.1f, 0.2f * this.random.nextFloat() - 0.1f, 0.0f);
        }
        // The look-at point leans with the calibrated tilt, by 0.25 and 0.4 of the offset.
        GlMatrixUtil.lookAt(gl, this.cameraX, this.cameraY, this.viewDistance, this.cameraX + 0.25f * this.tiltOffset[0], this.cameraY + 0.4f * this.tiltOffset[1]);
        // During entry, world z is scaled about the plane z = -12: at entryProgress 0 everything
        // lies flat on it and rises to full height at 1.
        if (GameState.ENTERING_LEVEL == this.state) {
            gl.glTranslatef(0.0f, 0.0f, -12.0f);
            gl.glScalef(1.0f, 1.0f, this.entryProgress);
            gl.glTranslatef(0.0f, 0.0f, 12.0f);
        }
        gl.glEnable(GL10.GL_FOG);
        this.boardRenderer.draw(gl);
        // Shadow only in NORMAL: a unit quad centred on the ball, 0.75 wide plus 1.5 ×
        // tiltCurrent, fading from alpha 0.6 on the ground to 0.3 at height 10.
        if (GameState.NORMAL == this.state) {
            gl.glPushMatrix();
            gl.glTranslatef(this.ballPos.x, this.ballPos.y, 0.0f);
            gl.glScalef(0.75f + 1.5f * this.tiltCurrent, 0.75f + 1.5f * this.tiltCurrent, 1.0f);
            gl.glTranslatef(-0.5f, -0.5f, 0.0f);
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glDepthMask(false);
            gl.glDepthFunc(GL10.GL_GEQUAL);
            gl.glPolygonOffset(0.1f, 1.5f);
            gl.glEnable(GL10.GL_POLYGON_OFFSET_FILL);
            gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            gl.glColor4f(1.0f, 1.0f, 1.0f, 0.6f - 0.3f * this.ballPos.z / 10.0f);
            gl.glDisable(GL10.GL_FOG);
            this.quadMesh.bind(gl);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureCache.get(R.drawable.shadow));
            gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
            gl.glDisable(GL10.GL_POLYGON_OFFSET_FILL);
            gl.glDepthFunc(GL10.GL_LEQUAL);
            gl.glDepthMask(true);
            gl.glPopMatrix();
        }
        // The ball is hidden while restarting, exploding, entering and idle.
        if (!(GameState.RESTARTING == this.state || GameState.EXPLOSION == this.state || GameState.ENTERING_LEVEL == this.state || GameState.IDLE == this.state)) {
            // LOW quality lights the ball from a point above it and 10 units behind it in y.
            if (this.lowQuality) {
                this.lightPos[0] = this.ballPos.x;
                this.lightPos[1] = this.ballPos.y - 10.0f;
                gl.glEnable(GL10.GL_LIGHTING);
                gl.glEnable(GL10.GL_LIGHT0);
                gl.glShadeModel(GL10.GL_SMOOTH);
                gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, this.lightPos, 0);
            }
            // Ball centre raised 0.5 and lowered by tiltCurrent, with scale 0.5 + tiltCurrent on
            // every axis.
            gl.glTranslatef(this.ballPos.x, this.ballPos.y, this.ballPos.z + 0.5f - this.tiltCurrent);
            gl.glScalef(0.5f + this.tiltCurrent, 0.5f + this.tiltCurrent, 0.5f + this.tiltCurrent);
            gl.glRotatef(this.spinAngle, this.spinAxis.x, this.spinAxis.y, this.spinAxis.z);
            if (this.textured) {
                // Texture unit 1 carries the environment map; its matrix maps -1..1 to 0..1 and
                // turns with the ball. Power mode adds it instead of modulating.
                gl.glActiveTexture(GL10.GL_TEXTURE1);
                if (3 == this.bonusType) {
                    gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_ADD);
                } else {
                    gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
                }
                gl.glMatrixMode(GL10.GL_TEXTURE);
                gl.glLoadIdentity();
                gl.glTranslatef(0.5f, 0.5f, 0.5f);
                gl.glScalef(0.5f, 0.5f, 0.5f);
                gl.glRotatef(this.spinAngle, this.spinAxis.x, this.spinAxis.y, this.spinAxis.z);
                gl.glActiveTexture(GL10.GL_TEXTURE0);
                if (this.lowQuality) {
                    gl.glEnable(GL10.GL_COLOR_MATERIAL);
                }
                // A respawned ball fades in over 600 ms from dropStartTime.
                if (GameState.INITIAL1 == this.state || GameState.INITIAL2 == this.state) {
                    float anim = Math.min(1.0f, (float) (now - this.dropStartTime) / 600.0f);
                    gl.glEnable(GL10.GL_BLEND);
                    gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                    gl.glColor4f(1.0f, 1.0f, 1.0f, anim);
                } else {
                    gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                }
                gl.glEnable(GL10.GL_FOG);
                int resourceId = 3 == this.bonusType ? R.drawable.ball_power : R.drawable.ball;
                this.ballMesh.draw(gl, this.textureCache.get(resourceId), this.textureCache.get(R.drawable.ball_env), this.lowQuality);
            } else {
                if (this.lowQuality) {
                    gl.glEnable(GL10.GL_COLOR_MATERIAL);
                }
                if (GameState.INITIAL1 == this.state || GameState.INITIAL2 == this.state) {
                    float anim = Math.min(1.0f, (float) (now - this.dropStartTime) / 600.0f);
                    gl.glEnable(GL10.GL_BLEND);
                    gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                    gl.glColor4f(1.0f, 1.0f, 1.0f, anim);
                } else {
                    gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                }
                gl.glEnable(GL10.GL_FOG);
                int resourceId = 3 == this.bonusType ? R.drawable.ball_power : R.drawable.ball;
                this.ballMesh.draw(gl, this.textureCache.get(resourceId), -1, this.lowQuality);
            }
            gl.glDisable(GL10.GL_FOG);
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            if (this.lowQuality) {
                gl.glDisable(GL10.GL_LIGHTING);
                gl.glDisable(GL10.GL_LIGHT0);
            }
            // finishTime drives two effects. Power mode ends 14549 ms after it, and for 600 ms
            // after it the glow overlay fades as cos(π/2·t/600), 0.71 at 300 ms.
            int timeDiff = (int) (now - this.finishTime);
            if (3 == this.bonusType && timeDiff > 14549) {
                this.bonusType = 0;
                this.finishTime = now;
                SoundManager.getInstance().play(R.raw.power_end, 0.9f, 0.9f);
            }
            gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
            if (timeDiff < 600) {
                this.drawOverlay(gl, (float) Math.cos(1.5707963267948966 * timeDiff / 600.0));
            }
            // Flash ring at the last landing point for 800 ms, growing from 0.5 to 2.5 across
            // while fading additively.
            if (this.bonusFlashTime > 0L && now - this.bonusFlashTime < 800L) {
                float anim = (float) (now - bonusFlashTime) / 800.0f;
                gl.glLoadIdentity();
                GlMatrixUtil.lookAt(gl, this.cameraX, this.cameraY, this.viewDistance, this.cameraX + this.tiltOffset[0] * 0.25f, this.cameraY + this.tiltOffset[1] * 0.4f);
                gl.glTranslatef(this.bonusX, this.bonusY, 0.375f);
                gl.glScalef(0.5f + 2.0f * anim, 0.5f + 2.0f * anim, 1.0f);
                gl.glTranslatef(-0.5f, -0.5f, 0.0f);
                gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                gl.glEnable(GL10.GL_TEXTURE_2D);
                gl.glEnable(GL10.GL_BLEND);
                gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE);
                gl.glDepthMask(false);
                gl.glDepthFunc(GL10.GL_LEQUAL);
                gl.glColor4f(1.0f - anim, 1.0f - anim, 1.0f - anim, 1.0f);
                gl.glDisable(GL10.GL_FOG);
                this.quadMesh.bind(gl);
                gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureCache.get(R.drawable.flash_ring));
                gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
            } else {
                this.bonusFlashTime = Integer.MIN_VALUE;
            }
        }
        gl.glLoadIdentity();
        GlMatrixUtil.lookAt(gl, this.cameraX, this.cameraY, this.viewDistance, this.cameraX + 0.25f * this.tiltOffset[0], this.cameraY + 0.4f * this.tiltOffset[1]);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE);
        gl.glDepthMask(false);
        gl.glDepthFunc(GL10.GL_LEQUAL);
        gl.glColor4f(0.0f, 0.0f, 0.0f, 1.0f);
        gl.glDisable(GL10.GL_FOG);
        this.quadMesh.bind(gl);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureCache.get(R.drawable.flash_ring));
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
        // Explosion effect for 800 ms: a ring grows to 6.5 units and a bright sphere grows from
        // scale 0.5 to 1.8, both fading out.
        if (now - this.explosionTime < 800L) {
            int timeDiff = (int) (now - this.explosionTime);
            float anim = timeDiff / 800.0f;
            gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE);
            gl.glDepthMask(false);
            gl.glDepthFunc(GL10.GL_LEQUAL);
            gl.glColor4f(1.0f - anim, 1.0f - anim, 1.0f - anim, 1.0f);
            gl.glDisable(GL10.GL_FOG);
            this.quadMesh.bind(gl);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureCache.get(R.drawable.flash_ring));
            gl.glPushMatrix();
            gl.glTranslatef(this.ballPos.x, this.ballPos.y, 0.5f);
            gl.glScalef(0.5f + 6.0f * anim, 0.5f + 6.0f * anim, 1.0f);
            gl.glTranslatef(-0.5f, -0.5f, 0.0f);
            gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
            float alpha = (float) Math.cos(1.5707963267948966 * timeDiff / 800.0);
            gl.glPopMatrix();
            gl.glTranslatef(this.ballPos.x, this.ballPos.y, this.ballPos.z + 0.5f);
            gl.glScalef(0.5f + 1.3f * anim, 0.5f + 1.3f * anim, anim * 1.3f + 0.5f);
            this.drawOverlay(gl, alpha);
        }
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        // Label scale is relative to a 320-pixel-wide layout.
        float scale = this.viewWidth / 320.0f;
        this.gameLabels.beginDraw(gl, this.viewWidth, this.viewHeight);
        // The miss banner holds at full alpha until 400 ms into the restart, then fades to zero at
        // 800 ms: alpha is min(1, 2 - t/400).
        if (!this.panelShown && (GameState.MISSED == this.state || GameState.EXPLOSION == this.state || GameState.RESTARTING == this.state)) {
            gl.glColor4f(1.0f, 1.0f, 1.0f, GameState.RESTARTING == this.state ? Math.min(1.0f, 2.0f - (float) (now - this.restartTime) / 400.0f) : 1.0f);
            gl.glDisable(GL10.GL_FOG);
            this.gameLabels.drawLabelScaled(gl, this.viewWidth / 2, this.viewHeight / 2, scale, LabelMaker.Anchor.CENTER, this.textMissed);
        }
        if (GameState.ENTERING_LEVEL == this.state || GameState.INITIAL1 == this.state) {
            // The level banner fades in at 1.5 × entryProgress and out over the first 500 ms of
            // INITIAL1.
            gl.glColor4f(1.0f, 1.0f, 1.0f, GameState.INITIAL1 == this.state ? Math.max(0.0f, 1.0f - (float) (now - this.dropStartTime) / 500.0f) : Math.min(1.0f, 1.5f * this.entryProgress));
            gl.glDisable(GL10.GL_FOG);
            int index = this.sequence.indexOf(this.board);
            if (-2 == index) {
                this.gameLabels.drawLabelScaled(gl, this.viewWidth / 2, this.viewHeight / 2, scale, LabelMaker.Anchor.CENTER, this.textSurvivor);
            } else if (-1 == index) {
                this.gameLabels.drawLabelScaled(gl, this.viewWidth / 2, this.viewHeight / 2, scale, LabelMaker.Anchor.CENTER, this.textCustomLevel);
            } else {
                // Centres the label, a one-digit gap and a two-digit padded index; labelLen is
                // those three digit widths.
                float labelLen = 3.0f * scale * this.levelNumberFont.digitWidth();
                float textLen = scale * this.gameLabels.getWidth(this.textLevel);
                float start = (this.viewWidth - (textLen + labelLen)) / 2.0f;
                this.gameLabels.drawLabelScaled(gl, start, this.viewHeight / 2, scale, LabelMaker.Anchor.CENTER_LEFT, this.textLevel);
                start += this.levelNumberFont.digitWidth() * scale + textLen;
                this.levelNumberFont.drawPadded(gl, start, this.viewHeight / 2, scale, LabelMaker.Anchor.CENTER_LEFT, index, 2);
            }
        }
        if (GameState.LEVEL_FINISHED == this.state) {
            // The finish banner fades from 1800 to 2600 ms after finishTime, so it is at 0.75 when
            // the next board is fetched at 2000 ms.
            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f - Math.max(0.0f, (float) (now - (this.finishTime + 2000L - 200L)) / 800.0f));
            gl.glDisable(GL10.GL_FOG);
            this.gameLabels.drawLabelScaled(gl, this.viewWidth / 2, this.viewHeight / 2, scale, LabelMaker.Anchor.CENTER, this.textFinished);
            if (this.timeBonus > 0) {
                float len = this.gameLabels.getWidth(this.textBonus) * scale + this.bonusNumberFont.width(this.timeBonus) * scale;
                float y = this.viewHeight / 2 - 0.9f * scale * this.gameLabels.getHeight(this.textFinished);
                this.gameLabels.drawLabelScaled(gl, (this.viewWidth - len) / 2.0f, y, scale, LabelMaker.Anchor.CENTER_LEFT, this.textBonus);
                this.bonusNumberFont.draw(gl, this.viewWidth - (this.viewWidth - len) / 2.0f, y, scale, LabelMaker.Anchor.CENTER_RIGHT, this.timeBonus);
            }
        }
        // The calibration hint is steady while uncalibrated, then fades over 500 ms after the drop
        // that took the baseline.
        if (!this.calibrated) {
            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
            gl.glDisable(GL10.GL_FOG);
            this.gameLabels.drawLabelScaled(gl, this.viewWidth / 2, this.viewHeight * 0.85f, scale, LabelMaker.Anchor.CENTER, this.textCalibrateHint);
        } else if (GameState.FIRST_DROP == this.state && this.sampled) {
            float anim = (float) (now - this.dropStartTime) / 500.0f;
            if (anim < 1.0f) {
                gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f - anim);
                gl.glDisable(GL10.GL_FOG);
                this.gameLabels.drawLabelScaled(gl, this.viewWidth / 2, this.viewHeight * 0.85f, scale, LabelMaker.Anchor.CENTER, this.textCalibrateHint);
            }
        }
        this.gameLabels.endDraw(gl);
        // Orthographic screen space for full-screen quads; quadBuffer spans -1..1.
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        GlMatrixUtil.setOrtho(gl);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        // White screen flash for 600 ms after a miss, explosion or finish.
        if (now - this.flashTime < 600L) {
            float anim = (float) (now - this.flashTime) / 600.0f;
            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f - anim);
            gl.glDisable(GL10.GL_FOG);
            gl.glVertexPointer(3, GL10.GL_FIXED, 0, this.quadBuffer);
            gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
            gl.glDisable(GL10.GL_BLEND);
        }
        // HUD bar: the -1..1 quad scaled to 0.1 tall and moved down 0.9 covers -1 to -0.8, the
        // bottom tenth. While a panel slides, panelAnim stretches it until at 1 it spans -1 to
        // 1.2. A static shown panel uses the untransformed full-screen quad.
        if (this.transitioning || this.panelShown) {
            if (0 != this.panelMode) {
                gl.glTranslatef(0.0f, -0.9f + this.panelAnim, 0.0f);
                gl.glScalef(1.0f, 0.1f + this.panelAnim, 1.0f);
            }
        } else {
            gl.glTranslatef(0.0f, -0.9f, 0.0f);
            gl.glScalef(1.0f, 0.1f, 1.0f);
        }
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glColor4f(0.0f, 0.0f, 0.0f, 0.75f);
        gl.glDisable(GL10.GL_FOG);
        gl.glVertexPointer(3, GL10.GL_FIXED, 0, this.quadBuffer);
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
        gl.glDisable(GL10.GL_BLEND);
        // HUD text is sized to a 480-pixel-tall layout; score and lives sit in the bottom bar with
        // six and two padded digits.
        float hudScale = this.viewHeight / 480.0f;
        float margin = 4.0f * hudScale;
        float labelHeight = this.gameLabels.getHeight(this.labelLeft) * scale;
        float digitWidth = scale * this.smallNumbers.digitWidth();
        float periodWidth = scale * this.gameLabels.getWidth(this.textDot);
        float colonWidth = scale * this.gameLabels.getWidth(this.textColon);
        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        gl.glDisable(GL10.GL_FOG);
        this.gameLabels.beginDraw(gl, this.viewWidth, this.viewHeight);
        this.gameLabels.drawLabelScaled(gl, margin, this.viewHeight * 0.1f - margin, hudScale, LabelMaker.Anchor.TOP_LEFT, this.labelLeft);
        this.gameLabels.drawLabelScaled(gl, this.viewWidth - margin, this.viewHeight * 0.1f - margin, hudScale, LabelMaker.Anchor.TOP_RIGHT, this.labelRight);
        this.bigNumbers.drawPadded(gl, margin, this.viewHeight * 0.1f - 1.5f * margin - labelHeight, hudScale, LabelMaker.Anchor.TOP_LEFT, Math.max(this.score, 0), 6);
        this.bigNumbers.drawPadded(gl, this.viewWidth - margin, this.viewHeight * 0.1f - 1.5f * margin - labelHeight, hudScale, LabelMaker.Anchor.TOP_RIGHT, Math.max(this.lives, 0), 2);
        // The clock sits at the top right, built right to left as mm:ss.d. elapsedTime 125.37
        // gives 2, 5 and 3, drawn as 02:05.3.
        float right = this.viewWidth - 4.0f * scale;
        int elapsedSecs = (int) this.elapsedTime;
        int deciSecs = (int) (this.elapsedTime * 10.0f) % 10;
        int secs = elapsedSecs % 60;
        int mins = elapsedSecs / 60;
        this.smallNumbers.drawPadded(gl, right, this.viewHeight - margin, scale, LabelMaker.Anchor.TOP_RIGHT, deciSecs, 1);
        right -= 1.0f + digitWidth;
        this.gameLabels.drawLabelScaled(gl, right, this.viewHeight - margin, scale, LabelMaker.Anchor.TOP_RIGHT, this.textDot);
        right -= 1.0f + periodWidth;
        this.smallNumbers.drawPadded(gl, right, this.viewHeight - margin, scale, LabelMaker.Anchor.TOP_RIGHT, secs, 2);
        right -= 2.0f * (1.0f + digitWidth);
        this.gameLabels.drawLabelScaled(gl, right, this.viewHeight - margin, scale, LabelMaker.Anchor.TOP_RIGHT, this.textColon);
        this.smallNumbers.drawPadded(gl, right - (1.0f + colonWidth), this.viewHeight - margin, scale, LabelMaker.Anchor.TOP_RIGHT, mins, 2);
        // The multiplier shows at top left as x and its value, only above 1.
        if (this.multiplier > 1) {
            this.gameLabels.drawLabelScaled(gl, margin, this.viewHeight - margin, scale, LabelMaker.Anchor.TOP_LEFT, this.textMultiplier);
            float rel = margin + this.gameLabels.getWidth(this.textMultiplier) * scale;
            this.smallNumbers.draw(gl, rel, this.viewHeight - margin, scale, LabelMaker.Anchor.TOP_LEFT, this.multiplier);
        }
        // The recalibration hint is steady during the 1.5 s window, then fades over 500 ms.
        if (!this.idle) {
            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
            gl.glDisable(GL10.GL_FOG);
            this.gameLabels.drawLabelScaled(gl, this.viewWidth / 2, this.viewHeight * 0.85f, scale, LabelMaker.Anchor.CENTER, this.textCalibrateHint);
        } else if (now - this.noticeTime - 1500L < 500L) {
            float alpha = (float) (now - this.noticeTime - 1500L) / 500.0f;
            if (alpha < 1.0f) {
                gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f - alpha);
                gl.glDisable(GL10.GL_FOG);
                this.gameLabels.drawLabelScaled(gl, this.viewWidth / 2, this.viewHeight * 0.85f, scale, LabelMaker.Anchor.CENTER, this.textCalibrateHint);
            }
        }
        this.gameLabels.endDraw(gl);
        // Panels move at 2 per second, 0.5 s in all. Slide-in hands touch to the menu on arrival;
        // slide-out removes the panel, and if no result panel is up the pause ends.
        if (this.activeMenu != null) {
            if (0 != this.panelMode) {
                if (1 == this.panelMode) {
                    this.panelAnim += dt * 2.0f;
                    if (this.panelAnim >= 1.0f) {
                        this.panelMode = 0;
                        this.panelAnim = 1.0f;
                        this.activity.setTouchListener(this.activeMenu);
                    }
                    this.activeMenu.draw(gl, this.menuLabels, now, this.viewWidth, this.viewHeight, this.panelAnim);
                } else {
                    this.panelAnim -= 2.0f * dt;
                    if (this.panelAnim <= 0.0f) {
                        this.panelMode = 0;
                        this.activeMenu = null;
                        if (!this.panelShown) {
                            this.transitioning = false;
                        }
                    } else {
                        this.activeMenu.draw(gl, this.menuLabels, now, this.viewWidth, this.viewHeight, this.panelAnim);
                    }
                }
            } else {
                this.activeMenu.draw(gl, this.menuLabels, now, this.viewWidth, this.viewHeight, 1.0f);
            }
        }
        boolean keepGoing = true;
        // Black cover: the quit fade takes 1 s and the board-change fade about 0.67 s. During
        // entry the cover lightens as entryProgress rises.
        if (this.exiting || this.levelDone || GameState.ENTERING_LEVEL == this.state) {
            float alpha;
            if (this.exiting || this.levelDone) {
                if (this.exiting) {
                    this.exitProgress += dt;
                } else {
                    this.exitProgress += 1.5f * dt;
                }
                if (this.exitProgress > 1.0f) {
                    this.exitProgress = 1.0f;
                    if (this.exiting) {
                        keepGoing = false;
                    } else {
                        // Loads the next board while fully black, keeping calibration so the new
                        // board needs no new baseline.
                        this.resetLevel(this.saveAllowed);
                        this.calibrated = true;
                        this.loadLevel(gl);
                        System.gc();
                    }
                }
                alpha = this.exitProgress;
            } else {
                alpha = 1.0f - this.entryProgress;
            }
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();
            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            gl.glColor4f(0.0f, 0.0f, 0.0f, alpha);
            gl.glDisable(GL10.GL_FOG);
            gl.glVertexPointer(3, GL10.GL_FIXED, 0, this.quadBuffer);
            gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
            gl.glDisable(GL10.GL_BLEND);
        }
        return keepGoing;
    }

    /**
     * Moves every running timer forward by now - pauseStart, then moves pauseStart to now, so
     * calling it each paused frame keeps each timer's distance from now fixed. Example: flashTime
     * 1000 with pauseStart 5000 and now 5016 becomes 1016, and pauseStart becomes 5016. Timers at
     * zero or below are unset and stay as they are.
     */
    private void shiftTimers(long now) {
        if (this.bonusFlashTime > 0L) {
            this.bonusFlashTime += now - this.pauseStart;
        }
        if (this.dropStartTime > 0L) {
            this.dropStartTime += now - this.pauseStart;
        }
        if (this.finishTime > 0L) {
            this.finishTime += now - this.pauseStart;
        }
        if (this.turnTime > 0L) {
            this.turnTime += now - this.pauseStart;
        }
        if (this.restartTime > 0L) {
            this.restartTime += now - this.pauseStart;
        }
        if (this.flashTime > 0L) {
            this.flashTime += now - this.pauseStart;
        }
        if (this.missTime > 0L) {
            this.missTime += now - this.pauseStart;
        }
        if (this.explosionTime > 0L) {
            this.explosionTime += now - this.pauseStart;
        }
        this.pauseStart += now - this.pauseStart;
    }

    /**
     * Resets the sequence's current board, uploads it through the board renderer, and centres ball
     * and camera over the start cell. It takes the GL object, so it is called from onDrawFrame or
     * updateFrame.
     */
    private void loadLevel(GL10 gl) {
        this.board = this.sequence.current();
        this.board.reset();
        this.hasTimeBonus = false;
        this.boardRenderer.loadBoard(gl, this.activity, this.board);
        this.ballPos.x = this.board.getStart().x + 0.5f;
        this.ballPos.y = this.board.getStart().y + 0.5f;
        this.cameraX = this.ballPos.x;
        this.cameraY = this.ballPos.y;
    }

    /**
     * The board renderer takes the height-to-width ratio, so the view size must be known first;
     * sphere detail follows quality: 28, 22 or 18.
     */
    private void createScene() {
        this.boardRenderer = new BoardRenderer(this.activity, (float) this.viewHeight / this.viewWidth, this.textureCache, this.quality);
        switch (this.quality) {
            case HIGH: {
                this.ballMesh = new SphereMesh(28);
                break;
            }
            case MEDIUM: {
                this.ballMesh = new SphereMesh(22);
                break;
            }
            default: {
                this.ballMesh = new SphereMesh(18);
                break;
            }
        }
    }

    @Override
    public final void onPause() {
        // Acts only during a running game with no result panel.
        if (!this.started && !this.panelShown) {
            if (this.exiting) {
                // The exit fade ends at once, and the next frame goes back to the menu.
                this.exitProgress = 1.0f;
            } else if (GameState.LEVEL_FINISHED == this.state && !this.sequence.hasNext()) {
                this.showPanel(true, 0);
            } else {
                // The pause panel is shown at once with restart disabled. pauseStart = lastTime
                // makes the next frame shift timers by the time since the last drawn frame.
                this.transitioning = true;
                this.idle = true;
                this.activeMenu = this.pauseMenu;
                this.activeMenu.reset();
                this.activeMenu.setItemEnabled(1, false);
                this.pauseStart = this.lastTime;
                this.panelMode = 0;
                this.panelAnim = 1.0f;
            }
        }
    }

    public final void setSensitivity(int level) {
        // The cutoff rises 0.014 per level from 0.11; level 5 gives 0.18.
        this.tiltFilter.setCutoff(0.11f + 0.014f * level);
        this.menuOverlay.setSensitivity(level);
    }

    @Override
    public final void onSurfaceChanged(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        // The scene is built on the first size, or rebuilt here after setQuality cleared it.
        if (this.boardRenderer == null) {
            this.createScene();
        }
        this.menuOverlay.setViewSize(width, height);
    }

    public final void setSequence(BoardSequence sequence) {
        this.menuOverlay.setSequence(sequence);
    }

    /**
     * These values last into play, because starting a game calls loadLevel, which leaves score and
     * lives alone.
     */
    public final void restoreGame(BoardSequence sequence, int score, int lives) {
        this.menuOverlay.setSequence(sequence);
        this.score = score;
        this.lives = lives;
    }

    public final void setQuality(Quality quality) {
        this.quality = quality;
        this.textured = Quality.LOW != quality;
        this.lowQuality = Quality.LOW == quality;
        // Without a view size the scene objects are dropped, and onSurfaceChanged creates them.
        if (this.viewWidth > 0 && this.viewHeight > 0) {
            this.createScene();
        } else {
            this.boardRenderer = null;
            this.ballMesh = null;
        }
        this.menuOverlay.setQuality(quality);
        System.gc();
    }

    @Override
    public final void onDrawFrame(GL10 gl) {
        // Each frame adds the uptime gap to the game clock, but a gap of 200 ms or more, or a
        // backwards one, reuses the previous delta. After a 3 s stall between 16 ms frames the
        // clock moves only 16 ms, so physics never takes a big step.
        long uptime = SystemClock.uptimeMillis();
        if (this.lastUptime < 0L) {
            this.lastUptime = uptime;
        }
        if (uptime - this.lastUptime >= 0L) {
            long delta = uptime - this.lastUptime;
            // longer gaps (e.g. after a stall) keep the previous frame time
            if (delta < 200L) {
                this.frameDelta = delta;
            }
        }
        this.lastUptime = uptime;
        this.totalTime += this.frameDelta;
        long now = this.totalTime;
        if (this.started) {
            // menuOverlay.draw returns false once a game is chosen: the chosen sequence's board is
            // loaded and the touch listener is cleared.
            if (!this.menuOverlay.draw(gl, this.viewWidth, this.viewHeight, now)) {
                this.started = false;
                this.frameCounter = 0;
                this.activity.setTouchListener(null);
                this.sequence = this.menuOverlay.getSequence();
                this.loadLevel(gl);
                this.menuOverlay.onGameStarted();
                this.activity.gameRunning = true;
                System.gc();
                if (this.activity.highScoreUnique >= 0) {
                    throw new RuntimeException("Unexpected! HS unique >= 0 ??");
                }
            }
        } else {
            if (this.frameCounter == 0) {
                this.frameStart = SystemClock.uptimeMillis();
            }
            // updateFrame returns false after the quit fade: everything is reset for a fresh game
            // and the menu takes over input again.
            if (!this.updateFrame(gl, now)) {
                this.resetLevel(true);
                this.calibrated = false;
                this.started = true;
                this.activity.setTouchListener(this.menuOverlay);
                this.menuOverlay.reset();
                this.activity.onGameEnded();
                System.gc();
            }
            if (++this.frameCounter == 100) {
                this.frameCounter = 0;
            }
        }
    }

    @Override
    public final synchronized void apply(float[] values) {
        // Needs at least two values. In natural orientation both are negated; for any other
        // rotation the axes are swapped, with the new y negated.
        if (this.display.getOrientation() == Surface.ROTATION_0) {
            this.rawTilt[0] = -values[0];
            this.rawTilt[1] = -values[1];
        } else {
            float x = values[0];
            this.rawTilt[0] = values[1];
            this.rawTilt[1] = -x;
        }
        this.tiltDelta[0] = this.rawTilt[0] - this.tiltBase[0];
        this.tiltDelta[1] = this.rawTilt[1] - this.tiltBase[1];
        // Camera lean stays at zero until a baseline exists; tiltDelta is computed either way.
        if (this.calibrated) {
            this.tiltOffset[0] = this.rawTilt[0] - this.tiltBase[0];
            this.tiltOffset[1] = this.rawTilt[1] - this.tiltBase[1];
        } else {
            this.tiltOffset[0] = 0.0f;
            this.tiltOffset[1] = 0.0f;
        }
        this.tiltFilter.apply(this.tiltDelta, this.tiltDelta);
        this.offsetFilter.apply(this.tiltOffset, this.tiltOffset);
        float mass = 3 == this.bonusType ? 0.8f : 0.6f;
        // Dividing by mass weakens tilt in power mode: a filtered tilt of 0.4 gives 0.67 normally
        // and 0.5 with mass 0.8.
        this.gravity.x = this.tiltDelta[0] / mass;
        this.gravity.y = this.tiltDelta[1] / mass;
    }

    @Override
    public final void onSurfaceCreated(GL10 gl) {
        // Checked first, so a software renderer forces LOW before textures and scene objects are
        // set up.
        this.glRenderer = gl.glGetString(GL10.GL_RENDERER);
        if (this.isSoftwareRenderer()) {
            this.setQuality(Quality.LOW);
        }
        // A new surface means a new GL context, so textures, the quad mesh, quadBuffer and both
        // label atlases are built again.
        this.textureCache.clear();
        this.textureCache.load(gl, this.activity.getResources(), R.drawable.ball_env);
        this.textureCache.load(gl, this.activity.getResources(), R.drawable.ball);
        this.textureCache.load(gl, this.activity.getResources(), R.drawable.ball_power);
        this.textureCache.load(gl, this.activity.getResources(), R.drawable.flash_ring);
        this.textureCache.load(gl, this.activity.getResources(), R.drawable.shadow);
        if (this.boardRenderer != null) {
            this.boardRenderer.loadTextures(gl, this.activity);
        }
        // Unit quad with matching texture coordinates, drawn as a triangle fan for the shadow and
        // the flash rings.
        this.quadMesh = new Mesh(false);
        Mesh.addVertex(this.quadMesh, 0.0f, 0.0f, 0.0f, 0.0f);
        Mesh.addVertex(this.quadMesh, 1.0f, 0.0f, 1.0f, 0.0f);
        Mesh.addVertex(this.quadMesh, 1.0f, 1.0f, 1.0f, 1.0f);
        Mesh.addVertex(this.quadMesh, 0.0f, 1.0f, 0.0f, 1.0f);
        this.quadMesh.upload(gl);
        // Four vertices of three fixed-point ints each: the -1..1 square for full-screen quads in
        // ortho.
        this.quadBuffer = GlUtil.allocIntBuffer(12);
        new Vector3Fixed(-1.0f, -1.0f, 0.0f).writeTo(this.quadBuffer);
        new Vector3Fixed(-1.0f, 1.0f, 0.0f).writeTo(this.quadBuffer);
        new Vector3Fixed(1.0f, 1.0f, 0.0f).writeTo(this.quadBuffer);
        new Vector3Fixed(1.0f, -1.0f, 0.0f).writeTo(this.quadBuffer);
        ((Buffer) this.quadBuffer).position(0);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setTypeface(Typeface.createFromAsset(this.activity.getAssets(), "mo.ttf"));
        paint.setColor(Color.WHITE);
        // Each atlas must be filled between beginBuild and uploadTexture; the menu atlas takes the
        // overlay's and both panels' text.
        this.menuLabels.initTexture(gl);
        this.gameLabels.initTexture(gl);
        this.menuLabels.beginBuild(gl);
        this.menuOverlay.init(gl);
        this.pauseMenu.init(gl, this.activity, this.menuLabels);
        this.resultMenu.init(gl, this.activity, this.menuLabels);
        this.menuLabels.uploadTexture(gl);
        // Paint size is set before each group; the returned ids are the handles updateFrame draws
        // with.
        this.gameLabels.beginBuild(gl);
        paint.setTextSize(BIG_SIZE);
        this.bigNumbers = new NumberFont(gl, this.gameLabels, paint, (byte) 0);
        paint.setTextSize(NUMBER_SIZE);
        this.smallNumbers = new NumberFont(gl, this.gameLabels, paint);
        this.textDot = this.gameLabels.addText(gl, ".", paint);
        this.textColon = this.gameLabels.addText(gl, ":", paint);
        this.textMultiplier = this.gameLabels.addText(gl, "x", paint);
        paint.setTextSize(LABEL_SIZE);
        this.labelLeft = this.gameLabels.addResourceText(gl, this.activity.getResources(), R.string.score_label, paint);
        this.labelRight = this.gameLabels.addResourceText(gl, this.activity.getResources(), R.string.lives_label, paint);
        this.textCalibrateHint = this.gameLabels.addResourceText(gl, this.activity.getResources(), R.string.calibrate_hint, paint);
        paint.setTextSize(TITLE_SIZE);
        this.textMissed = this.gameLabels.addResourceTextOutlined(gl, this.activity.getResources(), R.string.missed_title, paint, TITLE_OUTLINE);
        this.textLevel = this.gameLabels.addResourceTextOutlined(gl, this.activity.getResources(), R.string.level_title, paint, TITLE_OUTLINE);
        this.textSurvivor = this.gameLabels.addResourceTextOutlined(gl, this.activity.getResources(), R.string.endless_title, paint, TITLE_OUTLINE);
        this.textCustomLevel = this.gameLabels.addResourceTextOutlined(gl, this.activity.getResources(), R.string.custom_level_title, paint, TITLE_OUTLINE);
        this.textFinished = this.gameLabels.addResourceTextOutlined(gl, this.activity.getResources(), R.string.finished_title, paint, TITLE_OUTLINE);
        this.levelNumberFont = new NumberFont(gl, this.gameLabels, paint);
        paint.setTextSize(BONUS_SIZE);
        this.textBonus = this.gameLabels.addResourceTextOutlined(gl, this.activity.getResources(), R.string.time_bonus_title, paint, TITLE_OUTLINE);
        this.bonusNumberFont = new NumberFont(gl, this.gameLabels, paint);
        this.gameLabels.uploadTexture(gl);
    }

    /**
     * With the pause panel open, back slides it out and play resumes. During play it opens the
     * pause panel, unless the last board is finished. With the result panel up it quits to the
     * menu. It returns true whenever a game is running.
     */
    public final synchronized boolean onBackPressed() {
        boolean handled;
        if (this.started) {
            handled = this.menuOverlay.onBackPressed();
        } else if (this.exiting) {
            handled = true;
        } else {
            if (this.transitioning) {
                this.panelMode = 2;
                this.activity.setTouchListener(null);
            } else if (!this.panelShown) {
                if (GameState.LEVEL_FINISHED == this.state && !this.sequence.hasNext()) {
                    return true;
                }
                this.activeMenu = this.pauseMenu;
                this.activeMenu.reset();
                // Restart is offered only once a baseline exists.
                this.activeMenu.setItemEnabled(1, this.calibrated);
                this.transitioning = true;
                this.idle = true;
                // -1 lets the first paused frame record the pause start.
                this.pauseStart = -1L;
                this.panelMode = 1;
                this.panelAnim = 0.0f;
            } else {
                this.activity.setTouchListener(null);
                this.exiting = true;
                this.exitProgress = 0.0f;
            }
            handled = true;
        }
        return handled;
    }

    public final void resetMenu() {
        this.menuOverlay.reset();
    }

    public final void restoreTouchListener() {
        // Hands touch input to whichever screen currently owns it.
        if (this.started) {
            this.activity.setTouchListener(this.menuOverlay);
        } else if (this.activeMenu != null) {
            this.activity.setTouchListener(this.activeMenu);
        }
    }

    public final boolean isSoftwareRenderer() {
        // "pixelflinger" is the renderer string of Android's software GL.
        return this.glRenderer != null && this.glRenderer.toLowerCase().contains("pixelflinger");
    }

    public final int getLives() {
        return this.lives;
    }

    /**
     * Pause panel's Continue: the panel slides out and play goes on.
     */
    static void resumeLevel(GameRenderer r) {
        synchronized (r) {
            r.panelMode = 2;
        }
    }

    /**
     * After a pause or a restart the tilt baseline is sampled again while the hint shows.
     */
    static void recalibrate(GameRenderer r) {
        synchronized (r) {
            r.idle = false;
            // noticeTime is on the game clock, so the window is measured like the other timers.
            r.noticeTime = r.lastTime;
        }
    }

    /**
     * Fades out and starts the sequence's current board again with a new score and three lives.
     */
    static void startLevel(GameRenderer r) {
        synchronized (r) {
            // Touch is cut so no second choice lands during the fade; updateFrame's levelDone path
            // does the rest.
            r.activity.setTouchListener(null);
            r.saveAllowed = true;
            r.levelDone = true;
            r.exitProgress = 0.0f;
        }
    }

    static void restartLevel(GameRenderer r) {
        // Restart from the pause panel takes the same path.
        startLevel(r);
    }

    /**
     * Result panel's Next after the last board: the level set starts over from its first level.
     */
    static void rewindSequence(GameRenderer r) {
        synchronized (r) {
            // Only a LevelListAdapter sequence is rewound; other sequences are left as they are.
            if (r.sequence instanceof LevelListAdapter) {
                ((LevelListAdapter) r.sequence).setSelectedIndex(0);
            }
        }
    }

    /**
     * Quit: fades out to the cube menu.
     */
    static void quitToMenu(GameRenderer r) {
        synchronized (r) {
            // Touch is cut while the 1 s fade runs, after which updateFrame returns false.
            r.activity.setTouchListener(null);
            r.exiting = true;
            r.exitProgress = 0.0f;
        }
    }
}
