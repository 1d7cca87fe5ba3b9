/*
 * Runs a bullfighting game on a MIDP canvas as a state machine keyed by the static int state. A
 * thread started by the constructor loops in run: it stamps currentTime, calls the update method
 * for the current state and asks for a repaint. keyPressed, also reached through the soft-key
 * commands, changes state on input, and paint draws each state. Figure 0 is the bull model and
 * figure 1 the matador, with per-figure arrays for pose, position and animation timing. Play runs
 * grade select, technique choice, a judged approach or rush, an outcome animation, then another
 * choice or the round end, and scores persist in a record store.
 */
import com.vodafone.v10.graphics.j3d.ActionTable;
import com.vodafone.v10.graphics.j3d.AffineTrans;
import com.vodafone.v10.graphics.j3d.Effect3D;
import com.vodafone.v10.graphics.j3d.Figure;
import com.vodafone.v10.graphics.j3d.FigureLayout;
import com.vodafone.v10.graphics.j3d.Graphics3D;
import com.vodafone.v10.graphics.j3d.Texture;
import com.vodafone.v10.graphics.j3d.Vector3D;
import com.vodafone.v10.system.device.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Extends Canvas for drawing and key input, listens for its own soft-key commands, and is the
 * Runnable for the game thread. Nearly all fields are static, so every instance shares one game.
 */
final class MatadorCanvas extends Canvas implements CommandListener, Runnable
{
    /**
     * Reused by drawFigure for every figure. Each draw loads that figure's transform, screen
     * centre and scale into it just before drawing.
     */
    FigureLayout layout = new FigureLayout();
    /**
     * Passed unchanged to every 3D draw call in drawFigure.
     */
    Effect3D effect3D = new Effect3D();
    /**
     * A value of 1 marks a Yes/No dialog, where select goes to handleDialogAction or cancelDialog.
     * Any other value makes select just return to previousState. Reset to 0 when the dialog
     * closes.
     */
    private int dialogType;
    private String dialogTitle = new String();
    /**
     * The three body lines drawn by drawDialog, which reads every slot, so showDialog fills all
     * three and uses empty strings for unused lines.
     */
    private String[] dialogLines = new String[3];
    /**
     * State to return to when the dialog closes. showDialog sets it from the state that was active
     * when the dialog opened.
     */
    private int previousState;
    /**
     * What a Yes answer does in handleDialogAction: 2 exits the midlet and 1 returns to the title
     * through startGame.
     */
    private int dialogAction;
    /**
     * True while the left-hand Yes button is highlighted. showDialog clears it, so each dialog
     * opens on No.
     */
    private boolean dialogYesSelected = false;
    /**
     * Soft-key labels in force before a dialog opened. The dialog's select handler puts them back
     * before acting on the answer.
     */
    private String[] savedSoftLabels = new String[2];
    /**
     * One Player per sound clip, created from sound0.mid to sound7.mid in loadModels. playSound
     * and stopSound index into this range.
     */
    public static final int PLAYER_COUNT = 8;
    /**
     * Ends of the substring of controlsText shown as a scrolling ticker in state 5. paint moves
     * both ends one character per painted frame, and run resets them to 0 and 20 in every other
     * state, so the ticker restarts each time the choice screen appears.
     */
    private int tickerStart;
    private int tickerEnd;
    private int pendingCount = 0;
    /**
     * Set to 1 only after an ordinary cape pass with sound on, and to 2 on other paths. run
     * replays clip 6 every six seconds during an approach only while it is 1.
     */
    private static int musicState;
    /**
     * Bull distance as it stood after the last paint. The judging keys read this rather than the
     * live value, so the verdict matches the frame on screen.
     */
    private int paintedDistance;
    /**
     * Current label and Command of each soft key. commandAction compares a command's label text
     * with these labels to decide whether it acts as key 9 or key 10.
     */
    private String[] softLabels = new String[2];
    private Command[] softCommands = new Command[2];
    /**
     * Set before each repaint request and cleared by paint, which draws nothing while it is false.
     */
    private static boolean needsRepaint;
    private static mainApp midlet;
    /**
     * Static, so only the first canvas constructed starts a game thread.
     */
    private static Thread gameThread;
    private static Font font;
    private static int fontHeight;
    private static int unusedMenuRow;
    private static int textOffset;
    private static Image titleImage;
    private static Image pushAnyKeyImage;
    private static Image copyrightImage;
    /**
     * Index 0 is the arena background, 1 the panel drawn after a failed exchange, 2 the game-over
     * image and 3 the panel drawn after a perfect pass.
     */
    private static Image[] panelImages;
    /**
     * Track-bar icons and the sword marker: 0 and 2 are the matador icons for the two track
     * directions, 1 and 3 the bull icons chosen by the bull's Y rotation, and 4 the sword drawn on
     * the swing meter.
     */
    private static Image[] spriteImages;
    /**
     * Slot 0 is the meter frame and slot 1 the fill that drawClapMeter clips by swordMeter.
     */
    private static Image[] clapImages;
    private static Image toreroWhiteImage;
    /**
     * Direction pad sheet. In each pair below, index 0 is the image that blinks while a direction
     * is available and index 1 the image shown for the chosen direction.
     */
    private static Image buttonSheet;
    private static Image[] downButtonImages;
    private static Image[] upButtonImages;
    private static Image[] leftButtonImages;
    private static Image[] rightButtonImages;
    /**
     * Created and realized once in loadModels and reused for every play of the same clip.
     */
    private Player[] players = new Player[MatadorCanvas.PLAYER_COUNT];
    /**
     * Index of the clip last started by playSound and the time it started. stopSound acts on this
     * player, and run measures the six-second replay gap from this time.
     */
    private static int currentPlayer;
    private static long lastPlayTime;
    /**
     * Stored in the record store. The constructor sets both true, then loadModels reads the saved
     * values over them.
     */
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    /**
     * Top-left corner of the arena background, centred horizontally and vertically within a
     * 180-pixel band at the bottom of the screen.
     */
    private static int backgroundX;
    private static int backgroundY;
    /**
     * Position of the sliding success or failure panel. The start methods place it off screen and
     * the update methods move it toward the centre.
     */
    private static int panelX;
    private static int panelTop;
    /**
     * Public flag that becomes true once state 0 has finished loading; keyPressed in state 2 also
     * sets it false and back to true.
     */
    public static boolean ready;
    /**
     * Time stamp of the current loop pass. Updates and most key handlers measure against this
     * rather than reading the clock again, so one pass sees one time.
     */
    public static long currentTime;
    /**
     * Per figure, the time its current action started. setFigureAction stamps it and every
     * frame-progress formula measures from it.
     */
    private static long[] frameStart;
    /**
     * Screen and game phase. Values used: 0 loading, 2 grade select, 3 title, 4 main menu, 5
     * technique choice, 6 pause, 7 bull rush, 8 help menu, 9 about text, 10 controls text, 12
     * options, 13 ranking, 14 training approach, 15 lose screen, 16 exchange outcome, 17 sword
     * swing meter, 18 cape approach, 19 round end, 20 dialog.
     */
    public static int state;
    /**
     * State the pause menu resumes into. openPauseMenu stores it, and the first pause row or digit
     * 1 restores it.
     */
    private static int savedState;
    static final int FRAME_LIMIT = 20;
    /**
     * Two figures: index 0 is loaded from the bull model and index 1 from the matador model. Every
     * per-figure array below is sized to match.
     */
    private static Figure[] figures;
    private static Texture texture;
    /**
     * Animation tables for each figure, in the same order as figures.
     */
    private static ActionTable[] actionTables;
    /**
     * Rebuilt from the three camera vectors at the start of each drawFigure call.
     */
    private static AffineTrans viewTrans;
    private static final Vector3D cameraPosition;
    private static final Vector3D cameraDirection;
    private static final Vector3D cameraUp;
    /**
     * Current frame and frame count of each figure's action. Progress is elapsed milliseconds
     * times frames per second, divided by 1000 and then multiplied by 65536, so it advances in
     * whole frames.
     */
    private static int[] frameProgress;
    private static int[] frameCount;
    /**
     * actionIndex is the action a figure should play next and actionType the one it is playing.
     * The update loops restart actionIndex when an action ends, so changing actionIndex alone
     * switches the action only when the current one finishes.
     */
    private static int[] actionIndex;
    private static int[] actionType;
    /**
     * Current and base rotations per figure. resetFigure copies the base values, which
     * loadObjectTable reads from object.csv.
     */
    private static int[] rotationX;
    private static int[] rotationY;
    private static int[] rotationZ;
    private static int[] baseRotationX;
    private static int[] baseRotationY;
    private static int[] baseRotationZ;
    /**
     * Screen offsets and track distance per figure, with base values from object.csv. For the
     * bull, distance times the direction sign d is positive while it is still coming and negative
     * once it has gone past.
     */
    private static int[] offsetX;
    private static int[] offsetY;
    private static int[] distance;
    private static int[] baseOffsetX;
    private static int[] baseOffsetY;
    private static int[] baseDistance;
    /**
     * Per-figure draw scale. The grade screen sets the bull's scale 160 below or above its base.
     */
    private static int[] scale;
    private static int[] baseScale;
    /**
     * Text rows that fit on screen, computed in the constructor from the font height plus two
     * pixels of spacing.
     */
    private static int visibleRows;
    /**
     * Highlighted item and first shown item of the current list screen.
     */
    private static int menuCursor;
    private static int menuScroll;
    private static final String[] mainMenuItems;
    private static final String[] helpItems;
    private static final String[] optionItems;
    private static final String[] pauseMenuItems;
    private static final String[] rankingItems;
    /**
     * Misses left in a round, starting at 3. afterExchange takes one for each failed exchange and
     * shows the lose screen when none are left.
     */
    private static int chances;
    private static final String[] aboutLines;
    private static final String[] controlLines;
    /**
     * The leading spaces let the ticker scroll in from a blank window.
     */
    private static final String controlsText = "                    Up key (2) : Move a cape by standing. Down key (8) : Move a cape by squatting down. Left key (4) : Lance fighting. Right key (6) : Sword fighting. Lance fighting and sword fighting become available by meeting the specific condition.";
    /**
     * Grade 0 to 2 chosen in state 2. It sets the bull's scale, base speed and power, and which
     * bestScores slot the round updates.
     */
    private static int selectedGrade;
    /**
     * Animation frames per second and also the bull's travel rate, which is speed/200 distance
     * units per millisecond.
     */
    private static int speed;
    /**
     * Bull power, kept within 0 to maxPower by adjustPower. Its share of maxPower sets how many
     * target windows the sword meter offers.
     */
    private static int power;
    private static int maxPower;
    /**
     * Ranges from 0 to 1000. Each 100 adds 1 to the bull's speed, and 600 or more unlocks the
     * lance.
     */
    private static int lanceMeter;
    /**
     * Ranges from 0 to 1000. Above 800 it unlocks the sword, and drawClapMeter shows it as a
     * rising bar.
     */
    private static int swordMeter;
    /**
     * Chosen technique: 0 standing cape, 1 crouching cape, 2 lance, 4 sword, matching the key
     * pairs in the controls text.
     */
    private static int technique;
    /**
     * lastTechnique is the technique of the last scored pass. comboCount counts repeats of it from
     * 0 to 5 and trims each award by 10 percent per repeat.
     */
    private static int lastTechnique;
    private static int comboCount;
    /**
     * Figure indices in drawing order, rebuilt by sortFiguresByDepth.
     */
    private static int[] drawOrder;
    /**
     * passed and perfectHit hold the verdict, judgedDistance the bull distance when the key was
     * pressed, and judged whether the key has been pressed in this exchange.
     */
    private static boolean passed;
    private static int judgedDistance;
    private static volatile boolean judged;
    /**
     * Per-exchange result from resolveBullRush or resolveCapeHit. It is 0 at the start, 128 after
     * a pass and 255 after a failure. In a cape approach it is also 1 while the bull runs in, 3
     * once pass animations are under way and 4 once a turn is queued.
     */
    private static int resultCode;
    /**
     * Position of the sword marker, 0 to 100 across the swing meter.
     */
    private static int swingPosition;
    /**
     * Direction of play. Most movement formulas use d = -1 when this is true and d = 1 when it is
     * false.
     */
    private static boolean facingLeft;
    /**
     * Chosen direction shown by drawButtons: 0 down, 1 up, 2 left, 3 right.
     */
    private static boolean[] keysHeld;
    /**
     * Set by a technique key and acted on by updateTechniqueChoice in the next game-thread pass.
     */
    private static boolean techniqueChosen;
    /**
     * Scored cape passes in the current standing-cape series. After the fourth, the end of the
     * matador's pass returns play to the choice screen.
     */
    private static int passCount;
    /**
     * Which of the 12 swing-meter slots are red, set by startSwordTiming.
     */
    private static boolean[] swordSlots;
    /**
     * True once the swing marker has reached 100 and is sweeping back.
     */
    private static boolean reachedEnd;
    /**
     * Armed by a successful sword pass. It lets updateOutcome chain the finishing actions, makes
     * afterExchange end the round, and lifts adjustPower's floor.
     */
    private static boolean bonusEnabled;
    /**
     * Number of sword windows minus one: 0 gives one window, 1 two and 2 three.
     */
    private static int difficulty;
    /**
     * Gameplay clock and deadline offsets saved on pause or dialog, so resuming can rebase both
     * timers.
     */
    private static long savedElapsed;
    private static long savedDeadlineOffset;
    /**
     * timeBonus and basePoints add up to totalScore at the round end.
     */
    private static int timeBonus;
    private static int basePoints;
    private static int totalScore;
    /**
     * How far the pause and round-end curtains have closed, in pixels.
     */
    private static int curtainY;
    /**
     * panelOpen is true once the curtain has closed and its menu or results show. gameOverShown
     * replaces the results with the game-over image in state 19.
     */
    private static boolean gameOverShown;
    private static boolean panelOpen;
    /**
     * Best total per grade, persisted with the settings.
     */
    private static int[] bestScores;
    /**
     * Half-width and half-height of the growing red cursor bar.
     */
    private static int highlightWidth;
    private static int highlightHeight;
    private static boolean trainingMode;
    /**
     * Set by a key press inside the narrower perfect window. It doubles the pass award and shows
     * the success panel.
     */
    private static boolean perfectHit;
    /**
     * Run loops the bull may make past the matador before it turns. Each approach sets it to 3.
     */
    private static int loopsLeft;
    /**
     * Training passes in the current run and the best such count, which is saved.
     */
    private static int score;
    private static int highScore;
    /**
     * Clock time at which the round's limit ends, set to five minutes ahead when the grade is
     * confirmed.
     */
    private static long deadline;
    /**
     * Start time for the current state's timed motion. Pauses, dialogs and turns rebase it so
     * motion continues where it was.
     */
    private static long stateStart;
    /**
     * Time of the last scored cape pass, from which the success panel's slide is timed.
     */
    private static long lastHitTime;
    private static boolean loading;
    /**
     * Consecutive passed exchanges. Each one adds 10 percent to the next award.
     */
    private static int streak;
    
    public MatadorCanvas(final mainApp midlet) {
        MatadorCanvas.midlet = midlet;
        MatadorCanvas.ready = false;
        MatadorCanvas.needsRepaint = false;
        MatadorCanvas.font = Font.getDefaultFont();
        MatadorCanvas.fontHeight = MatadorCanvas.font.getHeight();
        // Each text row takes the font height plus 2 pixels. Example: a 240-pixel screen with a
        // 14-pixel font gives 15 rows.
        MatadorCanvas.visibleRows = this.getHeight() / (MatadorCanvas.fontHeight + 2);
        MatadorCanvas.loading = false;
        MatadorCanvas.trainingMode = false;
        MatadorCanvas.panelX = 0;
        MatadorCanvas.panelTop = 0;
        MatadorCanvas.streak = 0;
        MatadorCanvas.highlightWidth = 0;
        MatadorCanvas.highlightHeight = 0;
        MatadorCanvas.gameOverShown = false;
        MatadorCanvas.panelOpen = false;
        MatadorCanvas.soundEnabled = true;
        MatadorCanvas.vibrationEnabled = true;
        MatadorCanvas.passCount = 0;
        // These arrays are static, so a new canvas clears input and meter state left by any
        // earlier one.
        for (int i = 0; i < MatadorCanvas.keysHeld.length; ++i) {
            MatadorCanvas.keysHeld[i] = false;
        }
        for (int j = 0; j < 12; ++j) {
            MatadorCanvas.swordSlots[j] = false;
        }
        // State 0 makes the game thread load resources on its first pass.
        MatadorCanvas.state = 0;
        MatadorCanvas.savedState = MatadorCanvas.state;
        // The thread reference is static, so a second canvas does not start another thread.
        if (MatadorCanvas.gameThread == null) {
            MatadorCanvas.gameThread = new Thread(this);
            MatadorCanvas.gameThread.start();
        }
    }
    
    public void commandAction(final Command command, final Displayable displayable) {
        // Routes soft-key commands into keyPressed as codes 9 and 10, so each state handles them
        // with its other keys. Labels are compared as text, so when both soft keys carry the same
        // label, as with the two blank labels set when the grade is confirmed, either command acts
        // as key 9.
        final String label = command.getLabel();
        if (label.equals(this.softLabels[0])) {
            this.keyPressed(9);
        }
        else if (label.equals(this.softLabels[1])) {
            this.keyPressed(10);
        }
    }
    
    // Main loop: advance the current game state, handle background music, then request a repaint.
    public void run() {
        // The loop never sleeps. All motion is timed from currentTime rather than counted in
        // passes, so the pass rate changes smoothness, not speed.
        while (true) {
            MatadorCanvas.currentTime = System.currentTimeMillis();
            switch (MatadorCanvas.state) {
                // Shows the loading screen, loads everything, then startGame moves to the title in
                // state 3, so this case runs once.
                case 0: {
                    MatadorCanvas.needsRepaint = true;
                    this.repaint();
                    this.loadResources();
                    this.startGame();
                    MatadorCanvas.ready = true;
                    break;
                }
                case 19: {
                    this.updateCurtain();
                    break;
                }
                case 18: {
                    this.updateBullApproach();
                    break;
                }
                case 16: {
                    this.updateOutcome();
                    break;
                }
                case 6: {
                    this.updateCurtain();
                    break;
                }
                case 7: {
                    this.updateBullRush();
                    break;
                }
                case 14: {
                    this.updateBullApproach();
                    break;
                }
                case 5: {
                    this.updateTechniqueChoice();
                    break;
                }
                case 17: {
                    this.updateSwingMeter();
                    break;
                }
                // Menus and the dialog only animate the cursor highlight.
                case 4:
                case 8:
                case 12:
                case 20: {
                    this.updateHighlight();
                    break;
                }
            }
            // The title screen clears music state 1, so a later approach does not replay clip 6
            // left over from an earlier game.
            if (MatadorCanvas.state == 3) {
                MatadorCanvas.musicState = 2;
            }
            // Outside the choice screen the ticker window is reset, so it starts from the
            // beginning on the next visit.
            if (MatadorCanvas.state != 5) {
                this.tickerStart = 0;
                this.tickerEnd = 20;
            }
            // On the choice screen, the pause curtain and any dialog, the current clip is stopped
            // on every pass.
            if (MatadorCanvas.state == 5 || MatadorCanvas.state == 6 || MatadorCanvas.state == 20) {
                if (MatadorCanvas.soundEnabled) {
                    try {
                        this.stopSound();
                    }
                    catch (Exception ex) {}
                }
                if (MatadorCanvas.state == 5) {
                    MatadorCanvas.musicState = 2;
                }
            }
            else if ((MatadorCanvas.state == 18 || MatadorCanvas.state == 14) && MatadorCanvas.musicState == 1 && MatadorCanvas.currentTime - MatadorCanvas.lastPlayTime > 6000L && MatadorCanvas.soundEnabled) {
                this.playSound(6, false);
            }
            MatadorCanvas.needsRepaint = true;
            this.repaint();
        }
    }
    
    public void updateHighlight() {
        // Grows the cursor bar from the state's start time: half-width gains one pixel per 5 ms
        // and half-height one per 50 ms, each capped once reached. The test comes before the
        // assignment, so one pass may store a value past the cap before the next clamps it.
        // Example: 600 ms after a cursor move on a 240-wide screen gives 120, the cap.
        if (MatadorCanvas.highlightWidth < this.getWidth() / 2) {
            MatadorCanvas.highlightWidth = (int)(MatadorCanvas.currentTime - MatadorCanvas.stateStart) / 5;
        }
        else {
            MatadorCanvas.highlightWidth = this.getWidth() / 2;
        }
        if (MatadorCanvas.highlightHeight < MatadorCanvas.fontHeight / 2) {
            MatadorCanvas.highlightHeight = (int)(MatadorCanvas.currentTime - MatadorCanvas.stateStart) / 50;
        }
        else {
            MatadorCanvas.highlightHeight = MatadorCanvas.fontHeight / 2;
        }
    }
    
    public void updateBullRush() {
        // Moves the bull, judges the exchange, then orders figures by depth. resolveBullRush may
        // call finishExchange, which switches to state 16 and restarts both figures' actions.
        this.updateBullPosition();
        MatadorCanvas.resultCode = this.resolveBullRush(MatadorCanvas.resultCode);
        this.sortFiguresByDepth();
        for (int i = 0; i < MatadorCanvas.figures.length; ++i) {
            // Example: 500 ms into an action at speed 40 gives 500*40/1000 = 20, then 20*65536 =
            // 1310720. A very long run can overflow the int cast into a negative value, which the
            // next test treats as the action's end.
            MatadorCanvas.frameProgress[i] = (int)((MatadorCanvas.currentTime - MatadorCanvas.frameStart[i]) * MatadorCanvas.speed / 1000L * 65536L);
            if (MatadorCanvas.frameProgress[i] >= MatadorCanvas.frameCount[i] || MatadorCanvas.frameProgress[i] < 0) {
                // Result code 128 is a judged pass and 255 a failure, as returned by
                // resolveBullRush. Once either is set, the end of the animation ends the exchange
                // through afterExchange instead of looping.
                if (MatadorCanvas.resultCode == 128 || MatadorCanvas.resultCode == 255) {
                    this.afterExchange();
                    return;
                }
                // Otherwise the figure loops the action named by actionIndex, which
                // resolveBullRush keeps at 6 for the bull.
                this.setFigureAction(0, MatadorCanvas.actionIndex[i], i);
            }
        }
        // Time is up: the exchange is recorded as a failure with no chances left and no time
        // bonus.
        if (MatadorCanvas.currentTime > MatadorCanvas.deadline) {
            MatadorCanvas.chances = 0;
            MatadorCanvas.timeBonus = 0;
            MatadorCanvas.judged = true;
            MatadorCanvas.passed = false;
            MatadorCanvas.perfectHit = false;
            this.finishExchange();
        }
    }
    
    public void updateBullApproach() {
        // Shared by the cape approach in state 18 and training in state 14. resolveCapeHit returns
        // the codes described at resultCode.
        this.updateBullPosition();
        MatadorCanvas.resultCode = this.resolveCapeHit(MatadorCanvas.resultCode);
        this.sortFiguresByDepth();
        for (int i = 0; i < MatadorCanvas.figures.length; ++i) {
            MatadorCanvas.frameProgress[i] = (int)((MatadorCanvas.currentTime - MatadorCanvas.frameStart[i]) * MatadorCanvas.speed / 1000L * 65536L);
            if (MatadorCanvas.frameProgress[i] >= MatadorCanvas.frameCount[i] || MatadorCanvas.frameProgress[i] < 0) {
                // The bull's action has ended.
                if (i == 0) {
                    if (MatadorCanvas.actionType[i] == 7) {
                        // Action 7 is the bull's turn. It is frozen on its last frame and
                        // repainted before the approach restarts in the other direction with three
                        // loops allowed.
                        MatadorCanvas.frameProgress[i] = MatadorCanvas.frameCount[i];
                        MatadorCanvas.needsRepaint = true;
                        this.repaint();
                        MatadorCanvas.facingLeft = !MatadorCanvas.facingLeft;
                        MatadorCanvas.loopsLeft = 3;
                        if (MatadorCanvas.facingLeft) {
                            // This rebases stateStart so the distance formula in
                            // updateBullPosition resumes from the current distance after the
                            // direction flip. For d=-1 the formula gives elapsed*speed/200 - 768,
                            // so an elapsed time of (distance+768)*200/speed reproduces the same
                            // distance.
                            MatadorCanvas.stateStart = MatadorCanvas.currentTime - (MatadorCanvas.distance[0] + 768) * 200L / MatadorCanvas.speed;
                        }
                        else {
                            MatadorCanvas.stateStart = MatadorCanvas.currentTime + (MatadorCanvas.distance[0] - 768) * 200L / MatadorCanvas.speed;
                        }
                        if (MatadorCanvas.trainingMode) {
                            this.startTrainingApproach(false);
                        }
                        else {
                            this.startCapeApproach(false);
                        }
                        return;
                    }
                    // Each run loop that ends after the bull has crossed zero in its direction of
                    // travel uses up one loop, and resolveCapeHit allows a turn only after the
                    // last.
                    if (MatadorCanvas.actionType[i] == 6) {
                        if (MatadorCanvas.facingLeft) {
                            if (MatadorCanvas.distance[0] > 0) {
                                --MatadorCanvas.loopsLeft;
                            }
                        }
                        else if (MatadorCanvas.distance[0] < 0) {
                            --MatadorCanvas.loopsLeft;
                        }
                    }
                }
                else if (MatadorCanvas.actionType[i] == 0) {
                    MatadorCanvas.rotationY[1] = MatadorCanvas.baseRotationY[1] - (MatadorCanvas.facingLeft ? 2048 : 0);
                    if (MatadorCanvas.passCount >= 4 && !MatadorCanvas.trainingMode) {
                        MatadorCanvas.facingLeft = !MatadorCanvas.facingLeft;
                        this.startTechniqueChoice();
                    }
                }
                // Restarts the queued action. resolveCapeHit may have changed it in the meantime.
                this.setFigureAction(0, MatadorCanvas.actionIndex[i], i);
            }
        }
        // While the bull plays pass action 0, the success panel slides in from lastHitTime. x
        // moves speed/100 pixels per ms from one panel width off the left, and y rises speed/200
        // pixels per ms from (W+pw)/4 below centre. Both finish after (W+pw)*50/speed ms, so the
        // panel reaches the centre diagonally. Example: width 240, panel width 80 and speed 40
        // gives 400 ms.
        if (MatadorCanvas.actionType[0] == 0) {
            if (MatadorCanvas.panelX < (this.getWidth() - MatadorCanvas.panelImages[3].getWidth()) / 2) {
                MatadorCanvas.panelX = (int)(MatadorCanvas.currentTime - MatadorCanvas.lastHitTime) * MatadorCanvas.speed / 100 - MatadorCanvas.panelImages[3].getWidth();
            }
            else {
                MatadorCanvas.panelX = (this.getWidth() - MatadorCanvas.panelImages[3].getWidth()) / 2;
            }
            if (MatadorCanvas.panelTop > (this.getHeight() - MatadorCanvas.panelImages[3].getHeight()) / 2) {
                MatadorCanvas.panelTop = -(int)(MatadorCanvas.currentTime - MatadorCanvas.lastHitTime) * MatadorCanvas.speed / 200 + (this.getHeight() - MatadorCanvas.panelImages[3].getHeight()) / 2 + (this.getWidth() + MatadorCanvas.panelImages[3].getWidth()) / 4;
            }
            else {
                MatadorCanvas.panelTop = (this.getHeight() - MatadorCanvas.panelImages[3].getHeight()) / 2;
            }
        }
        // Training has no time limit, so the deadline is ignored there.
        if (MatadorCanvas.currentTime > MatadorCanvas.deadline && !MatadorCanvas.trainingMode) {
            MatadorCanvas.chances = 0;
            MatadorCanvas.timeBonus = 0;
            MatadorCanvas.judged = true;
            MatadorCanvas.passed = false;
            MatadorCanvas.perfectHit = false;
            this.finishExchange();
        }
    }
    
    // Synchronized with keyPressed: a select press there may have finished this exchange already.
    public synchronized void updateSwingMeter() {
        if (MatadorCanvas.state != 17) {
            return;
        }
        // The marker sweeps from 0 to 100 in 5000 ms, one unit per 50 ms, then back to 0 over
        // another 5000 ms. Reaching 0 without a press counts as a miss. Example: 2500 ms into the
        // forward sweep gives 1250/25 = 50, the middle of the meter.
        if (MatadorCanvas.reachedEnd) {
            MatadorCanvas.swingPosition = -(int)((MatadorCanvas.currentTime - MatadorCanvas.stateStart) / 2L) / 25 + 100;
            if (MatadorCanvas.swingPosition <= 0) {
                MatadorCanvas.reachedEnd = false;
                MatadorCanvas.passed = false;
                this.finishExchange();
                return;
            }
        }
        else {
            MatadorCanvas.swingPosition = (int)((MatadorCanvas.currentTime - MatadorCanvas.stateStart) / 2L) / 25;
            if (MatadorCanvas.swingPosition >= 100) {
                MatadorCanvas.reachedEnd = true;
                // Restarting the clock makes the return sweep start from 100.
                MatadorCanvas.stateStart = MatadorCanvas.currentTime;
            }
        }
        // Time is up: the exchange is recorded as a failure with no chances left and no time
        // bonus.
        if (MatadorCanvas.currentTime > MatadorCanvas.deadline) {
            MatadorCanvas.chances = 0;
            MatadorCanvas.timeBonus = 0;
            MatadorCanvas.judged = true;
            MatadorCanvas.passed = false;
            MatadorCanvas.perfectHit = false;
            this.finishExchange();
        }
    }
    
    public void updateCurtain() {
        // Once the curtain has closed, only the menu highlight grows, timed from the same
        // stateStart as the curtain.
        if (MatadorCanvas.panelOpen) {
            if (MatadorCanvas.highlightWidth < this.getWidth() / 2) {
                MatadorCanvas.highlightWidth = (int)(MatadorCanvas.currentTime - MatadorCanvas.stateStart) / 5;
            }
            else {
                MatadorCanvas.highlightWidth = this.getWidth() / 2;
            }
            if (MatadorCanvas.highlightHeight < MatadorCanvas.fontHeight / 2) {
                MatadorCanvas.highlightHeight = (int)(MatadorCanvas.currentTime - MatadorCanvas.stateStart) / 50;
            }
            else {
                MatadorCanvas.highlightHeight = MatadorCanvas.fontHeight / 2;
            }
        }
        else {
            // The curtain bands close at 0.2 pixels per ms.
            MatadorCanvas.curtainY = (int)(MatadorCanvas.currentTime - MatadorCanvas.stateStart) * 200 / 1000;
            // The curtain is fully drawn once curtainY - 0.8h >= h - curtainY, which means
            // curtainY >= 0.9h. At height 240 that is 216 px, about 1080 ms in.
            if (MatadorCanvas.curtainY - this.getHeight() * 8 / 10 >= this.getHeight() - MatadorCanvas.curtainY) {
                MatadorCanvas.panelOpen = true;
            }
        }
    }
    
    public void updateTechniqueChoice() {
        // Only the bull animates here, looping the waiting action 4 set by startTechniqueChoice.
        MatadorCanvas.frameProgress[0] = (int)((MatadorCanvas.currentTime - MatadorCanvas.frameStart[0]) * MatadorCanvas.speed / 1000L * 65536L);
        if (MatadorCanvas.frameProgress[0] >= MatadorCanvas.frameCount[0] || MatadorCanvas.frameProgress[0] < 0) {
            this.setFigureAction(0, MatadorCanvas.actionIndex[0], 0);
        }
        // Time is up: the exchange is recorded as a failure with no chances left and no time
        // bonus.
        if (MatadorCanvas.currentTime > MatadorCanvas.deadline) {
            MatadorCanvas.chances = 0;
            MatadorCanvas.timeBonus = 0;
            MatadorCanvas.judged = true;
            MatadorCanvas.passed = false;
            MatadorCanvas.perfectHit = false;
            this.finishExchange();
        }
        // techniqueChosen is set by a technique key in keyPressed. Its first update frame starts
        // the chosen action: the cape approach for technique 0 and the bull rush for any other.
        if (MatadorCanvas.techniqueChosen) {
            MatadorCanvas.needsRepaint = true;
            this.repaint();
            this.resetFigure(1);
            if (MatadorCanvas.technique == 0) {
                this.startCapeApproach(true);
            }
            else {
                this.startBullRush();
            }
        }
    }
    
    public void sortFiguresByDepth() {
        // Sorts drawOrder so that the smaller distance comes first. drawFigure enlarges and lowers
        // a figure as distance grows, so this paints the farther figure first and the nearer one
        // over it. With two figures it is a single compare and swap.
        int j = 0;
        for (int i = 0; i < MatadorCanvas.distance.length - 1; ++i) {
            for (j = i + 1; j < MatadorCanvas.distance.length; ++j) {
                if (MatadorCanvas.distance[MatadorCanvas.drawOrder[i]] > MatadorCanvas.distance[MatadorCanvas.drawOrder[j]]) {
                    final int temp = MatadorCanvas.drawOrder[i];
                    MatadorCanvas.drawOrder[i] = MatadorCanvas.drawOrder[j];
                    MatadorCanvas.drawOrder[j] = temp;
                }
            }
        }
    }
    
    public void updateOutcome() {
        // Moves the figures for the outcome, then orders them for drawing.
        this.updateOutcomeOffsets();
        this.sortFiguresByDepth();
        int frameIndex = 0;
        // Advances only while each checked figure's action is still running. The first finished
        // figure makes the pass return, so the panel slide below runs only while every action is
        // still playing.
        while (frameIndex < MatadorCanvas.figures.length) {
            // Matador action 6 plays at a fixed 30 frames per second instead of the grade speed.
            if (MatadorCanvas.actionType[1] == 6) {
                MatadorCanvas.frameProgress[frameIndex] = (int)((MatadorCanvas.currentTime - MatadorCanvas.frameStart[frameIndex]) * 30L / 1000L * 65536L);
            }
            else {
                MatadorCanvas.frameProgress[frameIndex] = (int)((MatadorCanvas.currentTime - MatadorCanvas.frameStart[frameIndex]) * MatadorCanvas.speed / 1000L * 65536L);
            }
            if (MatadorCanvas.frameProgress[frameIndex] < MatadorCanvas.frameCount[frameIndex] && MatadorCanvas.frameProgress[frameIndex] >= 0) {
                ++frameIndex;
            }
            else {
                // A successful sword thrust (matador action 5 while the bonus is armed) chains
                // into matador action 6 and bull action 8 rather than ending the exchange.
                if (MatadorCanvas.actionType[1] == 5 && MatadorCanvas.bonusEnabled) {
                    MatadorCanvas.actionIndex[1] = 6;
                    MatadorCanvas.actionIndex[0] = 8;
                    this.setFigureAction(0, MatadorCanvas.actionIndex[0], 0);
                    this.setFigureAction(0, MatadorCanvas.actionIndex[1], 1);
                    if (MatadorCanvas.soundEnabled) {
                        this.playSound(5, false);
                        return;
                    }
                    return;
                }
                else {
                    // Any other finished action ends the outcome, which stops vibration first.
                    if (MatadorCanvas.vibrationEnabled) {
                        DeviceControl.getDefaultDeviceControl().setDeviceActive(4, false);
                    }
                    // Training reaches an outcome only through a missed or failed pass. The score
                    // becomes the new high score if higher and no more than 65535, and the main
                    // menu opens on the training item.
                    if (MatadorCanvas.trainingMode) {
                        MatadorCanvas.needsRepaint = true;
                        this.repaint();
                        if (MatadorCanvas.highScore < MatadorCanvas.score && MatadorCanvas.score <= 65535) {
                            MatadorCanvas.highScore = MatadorCanvas.score;
                            this.saveRecords();
                        }
                        this.openMenu(1);
                    }
                    else if (MatadorCanvas.actionType[1] == 4) {
                        this.startSwordTiming();
                    }
                    else {
                        // Otherwise the exchange is over. afterExchange picks the next choice
                        // screen, the lose screen or the round end, and the direction flips for
                        // the next exchange.
                        MatadorCanvas.needsRepaint = true;
                        this.repaint();
                        this.afterExchange();
                        MatadorCanvas.facingLeft = !MatadorCanvas.facingLeft;
                    }
                    return;
                }
            }
        }
        // After a pass the success panel makes the same diagonal slide as in updateBullApproach,
        // timed from stateStart.
        if (MatadorCanvas.passed) {
            if (MatadorCanvas.panelX < (this.getWidth() - MatadorCanvas.panelImages[3].getWidth()) / 2) {
                MatadorCanvas.panelX = (int)(MatadorCanvas.currentTime - MatadorCanvas.stateStart) * MatadorCanvas.speed / 100 - MatadorCanvas.panelImages[3].getWidth();
            }
            else {
                MatadorCanvas.panelX = (this.getWidth() - MatadorCanvas.panelImages[3].getWidth()) / 2;
            }
            if (MatadorCanvas.panelTop > (this.getHeight() - MatadorCanvas.panelImages[3].getHeight()) / 2) {
                MatadorCanvas.panelTop = -(int)(MatadorCanvas.currentTime - MatadorCanvas.stateStart) * MatadorCanvas.speed / 200 + (this.getHeight() - MatadorCanvas.panelImages[3].getHeight()) / 2 + (this.getWidth() + MatadorCanvas.panelImages[3].getWidth()) / 4;
            }
            else {
                MatadorCanvas.panelTop = (this.getHeight() - MatadorCanvas.panelImages[3].getHeight()) / 2;
            }
        }
        else {
            if (MatadorCanvas.panelX > (this.getWidth() - MatadorCanvas.panelImages[1].getWidth()) / 2) {
                MatadorCanvas.panelX = -(int)(MatadorCanvas.currentTime - MatadorCanvas.stateStart) * MatadorCanvas.speed / 200 + this.getWidth();
            }
            else {
                MatadorCanvas.panelX = (this.getWidth() - MatadorCanvas.panelImages[1].getWidth()) / 2;
            }
            if (MatadorCanvas.panelTop < (this.getHeight() - MatadorCanvas.panelImages[1].getHeight()) / 2) {
                MatadorCanvas.panelTop = (int)(MatadorCanvas.currentTime - MatadorCanvas.stateStart) * MatadorCanvas.speed / 400 + (this.getHeight() - MatadorCanvas.panelImages[1].getHeight()) / 2 - (this.getWidth() + MatadorCanvas.panelImages[1].getWidth()) / 4;
            }
            else {
                MatadorCanvas.panelTop = (this.getHeight() - MatadorCanvas.panelImages[1].getHeight()) / 2;
            }
        }
    }
    
    public boolean loadResources() {
        // Models and sounds come first, because the per-figure arrays below take their length from
        // figures, which loadModels creates.
        this.loadModels();
        MatadorCanvas.frameStart = null;
        MatadorCanvas.frameProgress = null;
        MatadorCanvas.frameCount = null;
        MatadorCanvas.actionType = null;
        MatadorCanvas.actionIndex = null;
        MatadorCanvas.rotationX = null;
        MatadorCanvas.rotationY = null;
        MatadorCanvas.rotationZ = null;
        MatadorCanvas.baseRotationX = null;
        MatadorCanvas.baseRotationY = null;
        MatadorCanvas.baseRotationZ = null;
        MatadorCanvas.offsetX = null;
        MatadorCanvas.offsetY = null;
        MatadorCanvas.distance = null;
        MatadorCanvas.baseOffsetX = null;
        MatadorCanvas.baseOffsetY = null;
        MatadorCanvas.baseDistance = null;
        MatadorCanvas.scale = null;
        MatadorCanvas.baseScale = null;
        MatadorCanvas.drawOrder = null;
        // Every per-figure array is reallocated at the figure count before object.csv writes base
        // values into them.
        MatadorCanvas.frameStart = new long[MatadorCanvas.figures.length];
        MatadorCanvas.frameProgress = new int[MatadorCanvas.figures.length];
        MatadorCanvas.frameCount = new int[MatadorCanvas.figures.length];
        MatadorCanvas.actionType = new int[MatadorCanvas.figures.length];
        MatadorCanvas.actionIndex = new int[MatadorCanvas.figures.length];
        MatadorCanvas.rotationX = new int[MatadorCanvas.figures.length];
        MatadorCanvas.rotationY = new int[MatadorCanvas.figures.length];
        MatadorCanvas.rotationZ = new int[MatadorCanvas.figures.length];
        MatadorCanvas.baseRotationZ = new int[MatadorCanvas.figures.length];
        MatadorCanvas.baseRotationY = new int[MatadorCanvas.figures.length];
        MatadorCanvas.baseRotationX = new int[MatadorCanvas.figures.length];
        MatadorCanvas.offsetX = new int[MatadorCanvas.figures.length];
        MatadorCanvas.offsetY = new int[MatadorCanvas.figures.length];
        MatadorCanvas.distance = new int[MatadorCanvas.figures.length];
        MatadorCanvas.baseOffsetY = new int[MatadorCanvas.figures.length];
        MatadorCanvas.baseOffsetX = new int[MatadorCanvas.figures.length];
        MatadorCanvas.baseDistance = new int[MatadorCanvas.figures.length];
        MatadorCanvas.scale = new int[MatadorCanvas.figures.length];
        MatadorCanvas.baseScale = new int[MatadorCanvas.figures.length];
        MatadorCanvas.drawOrder = new int[MatadorCanvas.figures.length];
        this.loadObjectTable();
        // Retries until every image has been loaded.
        while (true) {
            try {
                MatadorCanvas.copyrightImage = Image.createImage("resources/BNW_HI_copyright.png");
                MatadorCanvas.toreroWhiteImage = Image.createImage("resources/torero_w.png");
                MatadorCanvas.clapImages[0] = Image.createImage("resources/claps_bar.png");
                MatadorCanvas.clapImages[1] = Image.createImage("resources/claps_color.png");
                MatadorCanvas.spriteImages[0] = Image.createImage("resources/torero.png");
                MatadorCanvas.spriteImages[1] = Image.createImage("resources/bull.png");
                MatadorCanvas.spriteImages[2] = Image.createImage("resources/torero_0.png");
                MatadorCanvas.spriteImages[3] = Image.createImage("resources/bull_0.png");
                MatadorCanvas.spriteImages[4] = Image.createImage("resources/sword.png");
                MatadorCanvas.buttonSheet = Image.createImage("resources/button_all.png");
                MatadorCanvas.downButtonImages[0] = Image.createImage("resources/dn_button_on.png");
                MatadorCanvas.downButtonImages[1] = Image.createImage("resources/dn_button_off.png");
                MatadorCanvas.upButtonImages[0] = Image.createImage("resources/up_button_on.png");
                MatadorCanvas.upButtonImages[1] = Image.createImage("resources/up_button_off.png");
                MatadorCanvas.leftButtonImages[0] = Image.createImage("resources/left_button_on.png");
                MatadorCanvas.leftButtonImages[1] = Image.createImage("resources/left_button_off.png");
                MatadorCanvas.rightButtonImages[0] = Image.createImage("resources/right_button_on.png");
                MatadorCanvas.rightButtonImages[1] = Image.createImage("resources/right_button_off.png");
                // Centres the background in a 180-pixel band at the bottom of the screen. Example:
                // a 240-pixel screen with a 160-pixel image gives y = 10 + 60 = 70.
                MatadorCanvas.backgroundX = (this.getWidth() - MatadorCanvas.panelImages[0].getWidth()) / 2;
                MatadorCanvas.backgroundY = (180 - MatadorCanvas.panelImages[0].getHeight()) / 2 + this.getHeight() - 180;
                // Textures each figure, moves it to its base pose, then starts it on action 0.
                if (MatadorCanvas.figures != null) {
                    for (int i = 0; i < MatadorCanvas.figures.length; ++i) {
                        MatadorCanvas.figures[i].setTexture(MatadorCanvas.texture);
                        this.resetFigure(i);
                    }
                }
                if (MatadorCanvas.actionTables != null) {
                    for (int j = 0; j < MatadorCanvas.figures.length; ++j) {
                        MatadorCanvas.actionIndex[j] = 0;
                        this.setFigureAction(0, MatadorCanvas.actionIndex[j], j);
                    }
                }
                return true;
            }
            catch (Throwable ex) {}
        }
    }
    
    public boolean loadObjectTable() {
        // Each row is a type, a figure index, then values. Type 1 sets base x offset, y offset and
        // distance, type 2 base X, Y and Z rotation, and type 4 base scale; other types are
        // skipped. The index must be below the figure count.
        final String[][] table = this.loadTable(false, "resource:///3D/object.csv");
        for (int i = 0; i < table.length; ++i) {
            switch (Integer.parseInt(table[i][0])) {
                case 1: {
                    MatadorCanvas.baseOffsetX[Integer.parseInt(table[i][1])] = Integer.parseInt(table[i][2]);
                    MatadorCanvas.baseOffsetY[Integer.parseInt(table[i][1])] = Integer.parseInt(table[i][3]);
                    MatadorCanvas.baseDistance[Integer.parseInt(table[i][1])] = Integer.parseInt(table[i][4]);
                    break;
                }
                case 2: {
                    MatadorCanvas.baseRotationX[Integer.parseInt(table[i][1])] = Integer.parseInt(table[i][2]);
                    MatadorCanvas.baseRotationY[Integer.parseInt(table[i][1])] = Integer.parseInt(table[i][3]);
                    MatadorCanvas.baseRotationZ[Integer.parseInt(table[i][1])] = Integer.parseInt(table[i][4]);
                    break;
                }
                case 4: {
                    MatadorCanvas.baseScale[Integer.parseInt(table[i][1])] = Integer.parseInt(table[i][2]);
                    // Scale is authored for a 180-pixel screen height and stretched to this one.
                    // Example: 512 on a 240-pixel screen becomes 512*240/180 = 682.
                    MatadorCanvas.baseScale[Integer.parseInt(table[i][1])] = MatadorCanvas.baseScale[Integer.parseInt(table[i][1])] * this.getHeight() / 180;
                    break;
                }
            }
        }
        return true;
    }
    
    public void loadRecords() {
        try {
            // Record 1 holds one leading byte, the three grade best scores, the training high
            // score, then the sound and vibration flags, the same layout saveRecords writes. An
            // empty store or any read failure leaves the current values.
            final RecordStore store = RecordStore.openRecordStore("HALLO", true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return;
            }
            final byte[] record = store.getRecord(1);
            store.closeRecordStore();
            final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
            final int magic = dis.readByte();
            MatadorCanvas.bestScores[0] = dis.readInt();
            MatadorCanvas.bestScores[1] = dis.readInt();
            MatadorCanvas.bestScores[2] = dis.readInt();
            MatadorCanvas.highScore = dis.readInt();
            MatadorCanvas.soundEnabled = dis.readBoolean();
            MatadorCanvas.vibrationEnabled = dis.readBoolean();
        }
        catch (Exception ex) {}
    }
    
    public boolean loadModels() {
        // Saved settings are read first, replacing the values the constructor set.
        this.loadRecords();
        try {
            MatadorCanvas.titleImage = Image.createImage("resources/matador_i_3D.png");
            MatadorCanvas.pushAnyKeyImage = Image.createImage("resources/matador_i_3D2.png");
            // Each clip is realized here, ahead of playback. A failure anywhere in this block
            // leaves the later images or players unset.
            for (int i = 0; i < MatadorCanvas.PLAYER_COUNT; ++i) {
                this.players[i] = Manager.createPlayer("resource:///sounds/sound" + i + ".mid");
                this.players[i].realize();
            }
        }
        catch (Throwable ex) {}
        try {
            MatadorCanvas.panelImages = new Image[4];
            MatadorCanvas.panelImages[0] = Image.createImage("resources/backtest2.png");
            MatadorCanvas.panelImages[1] = Image.createImage("resources/Booo.png");
            MatadorCanvas.panelImages[2] = Image.createImage("resources/gameover.png");
            MatadorCanvas.panelImages[3] = Image.createImage("resources/ole.png");
        }
        catch (Throwable ex) {}
        MatadorCanvas.figures = null;
        MatadorCanvas.texture = null;
        MatadorCanvas.actionTables = null;
        // The arrays are created before the loads, so figures.length is 2 even if a model fails;
        // drawFigure checks each entry for null.
        MatadorCanvas.figures = new Figure[2];
        MatadorCanvas.actionTables = new ActionTable[2];
        try {
            MatadorCanvas.texture = new Texture("resources/Level_3.bmp", true);
            MatadorCanvas.figures[0] = new Figure("3D/toro.mbac");
            MatadorCanvas.figures[1] = new Figure("3D/matador.mbac");
            MatadorCanvas.actionTables[0] = new ActionTable("3D/t_ac0.mtra");
            MatadorCanvas.actionTables[1] = new ActionTable("3D/m_ac0.mtra");
        }
        catch (Exception ex) {}
        return true;
    }
    
    public synchronized void keyPressed(final int keyCode) {
        // Serialized with paint and the game thread's synchronized methods. Codes 9 and 10 come
        // from the two soft keys through commandAction. 20 is select, paired with digit 5 when
        // judging. 1 and 6 move list cursors up and down, and 49 to 56 are the digit keys 1 to 8.
        switch (MatadorCanvas.state) {
            // Title screen: the second soft key asks whether to quit, and any other non-negative
            // code opens the main menu on its first item.
            case 3: {
                if (keyCode == 10) {
                    if (MatadorCanvas.soundEnabled) {
                        try {
                            this.stopSound();
                        }
                        catch (Exception ex) {}
                    }
                    this.dialogAction = 2;
                    this.showDialog(1, "Quit", "Quit the game?", "", "");
                    if (MatadorCanvas.soundEnabled) {
                        try {
                            this.playSound(2, false);
                        }
                        catch (Exception ex) {}
                    }
                    break;
                }
                if (keyCode >= 0) {
                    this.openMenu(0);
                    break;
                }
                break;
            }
            case 9: {
                if (keyCode == 1) {
                    if (MatadorCanvas.menuScroll > 0) {
                        --MatadorCanvas.menuScroll;
                    }
                }
                else if (keyCode == 6) {
                    if (MatadorCanvas.menuScroll < MatadorCanvas.aboutLines.length - MatadorCanvas.visibleRows + 2) {
                        ++MatadorCanvas.menuScroll;
                    }
                }
                else if (keyCode == 9 || keyCode == 20) {
                    this.openHelpMenu(0);
                }
                else if (keyCode == 10) {
                    this.dialogAction = 2;
                    this.showDialog(1, "Quit", "Quit the game?", "", "");
                }
                break;
            }
            // Controls text, scrolled like the about text and returning to help entry 1.
            case 10: {
                if (keyCode == 1) {
                    if (MatadorCanvas.menuScroll > 0) {
                        --MatadorCanvas.menuScroll;
                    }
                }
                else if (keyCode == 6) {
                    if (MatadorCanvas.menuScroll < MatadorCanvas.controlLines.length - MatadorCanvas.visibleRows + 2) {
                        ++MatadorCanvas.menuScroll;
                    }
                }
                else if (keyCode == 9 || keyCode == 20) {
                    this.openHelpMenu(1);
                }
                else if (keyCode == 10) {
                    this.dialogAction = 2;
                    this.showDialog(1, "Quit", "Quit the game?", "", "");
                }
                break;
            }
            // Help menu: the first soft key returns to the main menu on the HELP item, and select
            // opens the highlighted entry.
            case 8: {
                if (keyCode == 9) {
                    this.openMenu(3);
                }
                else if (keyCode == 1) {
                    if (MatadorCanvas.menuCursor > 0) {
                        --MatadorCanvas.menuCursor;
                        MatadorCanvas.stateStart = MatadorCanvas.currentTime;
                        MatadorCanvas.highlightWidth = 0;
                        MatadorCanvas.highlightHeight = 0;
                    }
                    if (MatadorCanvas.menuCursor - MatadorCanvas.menuScroll < 0) {
                        --MatadorCanvas.menuScroll;
                    }
                }
                else if (keyCode == 20) {
                    this.openInfo(MatadorCanvas.menuCursor);
                }
                else if (keyCode == 6) {
                    if (MatadorCanvas.menuCursor < MatadorCanvas.helpItems.length - 1) {
                        ++MatadorCanvas.menuCursor;
                        MatadorCanvas.stateStart = MatadorCanvas.currentTime;
                        MatadorCanvas.highlightWidth = 0;
                        MatadorCanvas.highlightHeight = 0;
                    }
                    if (MatadorCanvas.menuCursor - MatadorCanvas.menuScroll > MatadorCanvas.visibleRows - 1) {
                        ++MatadorCanvas.menuScroll;
                    }
                }
                else if (keyCode == 10) {
                    this.dialogAction = 2;
                    this.showDialog(1, "Quit", "Quit the game?", "", "");
                }
                break;
            }
            // Options: the cursor sits only on rows 1 and 3, the blank value rows under SOUND and
            // VIBRATION where paint writes ON or OFF, so it moves in steps of two.
            case 12: {
                if (keyCode == 1) {
                    if (MatadorCanvas.menuCursor > 1) {
                        MatadorCanvas.menuCursor -= 2;
                        MatadorCanvas.stateStart = MatadorCanvas.currentTime;
                        MatadorCanvas.highlightWidth = 0;
                        MatadorCanvas.highlightHeight = 0;
                    }
                }
                else if (keyCode == 6) {
                    if (MatadorCanvas.menuCursor + 1 < MatadorCanvas.optionItems.length - 1) {
                        MatadorCanvas.menuCursor += 2;
                        MatadorCanvas.stateStart = MatadorCanvas.currentTime;
                        MatadorCanvas.highlightWidth = 0;
                        MatadorCanvas.highlightHeight = 0;
                    }
                }
                else if (keyCode == 49) {
                    if (MatadorCanvas.menuCursor != 1) {
                        MatadorCanvas.menuCursor = 1;
                        MatadorCanvas.stateStart = MatadorCanvas.currentTime;
                        MatadorCanvas.highlightWidth = 0;
                        MatadorCanvas.highlightHeight = 0;
                    }
                    MatadorCanvas.soundEnabled = !MatadorCanvas.soundEnabled;
                    if (MatadorCanvas.soundEnabled) {
                        try {
                            this.stopSound();
                        }
                        catch (Exception ex) {}
                    }
                }
                else if (keyCode == 50) {
                    if (MatadorCanvas.menuCursor != 3) {
                        MatadorCanvas.menuCursor = 3;
                        MatadorCanvas.stateStart = MatadorCanvas.currentTime;
                        MatadorCanvas.highlightWidth = 0;
                        MatadorCanvas.highlightHeight = 0;
                    }
                    MatadorCanvas.vibrationEnabled = !MatadorCanvas.vibrationEnabled;
                }
                else if (keyCode == 20) {
                    if (MatadorCanvas.menuCursor == 1) {
                        MatadorCanvas.soundEnabled = !MatadorCanvas.soundEnabled;
                        if (MatadorCanvas.soundEnabled) {
                            try {
                                this.stopSound();
                            }
                            catch (Exception ex) {}
                        }
                    }
                    else if (MatadorCanvas.menuCursor == 3) {
                        MatadorCanvas.vibrationEnabled = !MatadorCanvas.vibrationEnabled;
                    }
                }
                else if (keyCode == 9) {
                    this.saveRecords();
                    this.openMenu(4);
                }
                else if (keyCode == 10) {
                    this.dialogAction = 2;
                    this.showDialog(1, "Quit", "Quit the game?", "", "");
                }
                break;
            }
            // Ranking list: scrolls like the help texts and returns to the main menu on the
            // RANKING item.
            case 13: {
                if (keyCode == 1) {
                    if (MatadorCanvas.menuScroll > 0) {
                        --MatadorCanvas.menuScroll;
                    }
                }
                else if (keyCode == 6) {
                    if (MatadorCanvas.menuScroll < MatadorCanvas.rankingItems.length - MatadorCanvas.visibleRows + 2) {
                        ++MatadorCanvas.menuScroll;
                    }
                }
                else if (keyCode == 9) {
                    this.openMenu(2);
                }
                else if (keyCode == 10) {
                    this.dialogAction = 2;
                    this.showDialog(1, "Quit", "Quit the game?", "", "");
                }
                break;
            }
            // Main menu. Select sets BACK and QUIT labels, then opens the game, training, ranking,
            // help or options screen for the highlighted item.
            case 4: {
                if (keyCode == 1) {
                    if (MatadorCanvas.menuCursor > 0) {
                        --MatadorCanvas.menuCursor;
                        MatadorCanvas.stateStart = MatadorCanvas.currentTime;
                        MatadorCanvas.highlightWidth = 0;
                        MatadorCanvas.highlightHeight = 0;
                    }
                    if (MatadorCanvas.menuCursor - MatadorCanvas.menuScroll < 0) {
                        --MatadorCanvas.menuScroll;
                    }
                }
                else if (keyCode == 6) {
                    if (MatadorCanvas.menuCursor < MatadorCanvas.mainMenuItems.length - 1) {
                        ++MatadorCanvas.menuCursor;
                        MatadorCanvas.stateStart = MatadorCanvas.currentTime;
                        MatadorCanvas.highlightWidth = 0;
                        MatadorCanvas.highlightHeight = 0;
                    }
                    if (MatadorCanvas.menuCursor - MatadorCanvas.menuScroll > MatadorCanvas.visibleRows - 1) {
                        ++MatadorCanvas.menuScroll;
                    }
                }
                else if (keyCode == 20) {
                    // 400 is the MMAPI started state, so only a clip that is playing gets stopped.
                    if (MatadorCanvas.soundEnabled && this.players[MatadorCanvas.currentPlayer].getState() == 400) {
                        try {
                            this.stopSound();
                        }
                        catch (Exception ex) {}
                    }
                    this.setSoftKey(0, "BACK");
                    this.setSoftKey(1, "QUIT");
                    switch (MatadorCanvas.menuCursor) {
                        case 0: {
                            MatadorCanvas.trainingMode = false;
                            this.openGradeSelect();
                            break;
                        }
                        case 1: {
                            MatadorCanvas.trainingMode = true;
                            this.setSoftKey(0, "MENU");
                            this.setSoftKey(1, "QUIT");
                            this.startTrainingApproach(true);
                            break;
                        }
                        case 2: {
                            this.openScoreScreen();
                            break;
                        }
                        case 3: {
                            this.openHelpMenu(0);
                            break;
                        }
                        case 4: {
                            MatadorCanvas.menuScroll = 0;
                            MatadorCanvas.menuCursor = 1;
                            MatadorCanvas.stateStart = MatadorCanvas.currentTime;
                            MatadorCanvas.highlightWidth = 0;
                            MatadorCanvas.highlightHeight = 0;
                            MatadorCanvas.state = 12;
                            break;
                        }
                    }
                }
                else if (keyCode == 10) {
                    this.dialogAction = 2;
                    this.showDialog(1, "Quit", "Quit the game?", "", "");
                }
                break;
            }
            // Dialog: key 2 highlights Yes on the left and key 5 No on the right. Select restores
            // the replaced soft keys, then acts on the answer.
            case 20: {
                if (keyCode == 2) {
                    this.dialogYesSelected = true;
                    break;
                }
                if (keyCode == 5) {
                    this.dialogYesSelected = false;
                    break;
                }
                if (keyCode == 20) {
                    this.setSoftKey(0, this.savedSoftLabels[0]);
                    this.setSoftKey(1, this.savedSoftLabels[1]);
                    if (this.dialogType == 1) {
                        if (this.dialogYesSelected) {
                            this.handleDialogAction(this.dialogAction);
                        }
                        else if (!this.dialogYesSelected) {
                            this.cancelDialog(this.dialogAction);
                        }
                    }
                    else {
                        MatadorCanvas.state = this.previousState;
                        this.dialogType = 0;
                    }
                    break;
                }
                break;
            }
            // Technique choice. Digit 2 picks the standing cape, 8 the crouching cape, 4 the lance
            // when lanceMeter is at least 600, and 6 the sword when swordMeter is over 800.
            // updateTechniqueChoice acts on the choice in the next game-thread pass.
            case 5: {
                if (keyCode == 6 || keyCode == 56) {
                    MatadorCanvas.technique = 1;
                    MatadorCanvas.keysHeld[0] = true;
                    MatadorCanvas.techniqueChosen = true;
                }
                else if (keyCode == 1 || keyCode == 50) {
                    MatadorCanvas.technique = 0;
                    MatadorCanvas.keysHeld[1] = true;
                    MatadorCanvas.techniqueChosen = true;
                    // A new standing-cape series starts its pass count from zero.
                    MatadorCanvas.passCount = 0;
                }
                else if (keyCode == 2 || keyCode == 52) {
                    if (MatadorCanvas.lanceMeter >= 600) {
                        MatadorCanvas.technique = 2;
                        MatadorCanvas.keysHeld[2] = true;
                        MatadorCanvas.techniqueChosen = true;
                    }
                }
                else if (keyCode == 5 || keyCode == 54) {
                    if (MatadorCanvas.swordMeter > 800) {
                        MatadorCanvas.technique = 4;
                        MatadorCanvas.keysHeld[3] = true;
                        MatadorCanvas.techniqueChosen = true;
                        if (MatadorCanvas.soundEnabled) {
                            this.playSound(4, false);
                        }
                    }
                }
                else if (keyCode == 9) {
                    this.openPauseMenu();
                }
                else if (keyCode == 10) {
                    this.dialogAction = 2;
                    this.showDialog(1, "Quit", "Quit the game?", "", "");
                }
                break;
            }
            case 7: {
                if (keyCode == 20 || keyCode == 53) {
                    if (!MatadorCanvas.judged) {
                        // judged is set last (here, in 18 and in 14): the game thread acts on it at
                        // once and reads passed and perfectHit with it.
                        MatadorCanvas.judgedDistance = this.paintedDistance;
                        // Pass window: bull distance from 220 to 340 on the incoming side, perfect
                        // when strictly between 270 and 290. Example facing right: 280 is perfect,
                        // 300 a plain pass and 350 a miss.
                        if (MatadorCanvas.facingLeft) {
                            if (MatadorCanvas.judgedDistance <= -220 && MatadorCanvas.judgedDistance >= -340) {
                                if (MatadorCanvas.judgedDistance < -270 && MatadorCanvas.judgedDistance > -290) {
                                    MatadorCanvas.perfectHit = true;
                                }
                                MatadorCanvas.passed = true;
                            }
                            else {
                                MatadorCanvas.passed = false;
                            }
                        }
                        else if (MatadorCanvas.judgedDistance <= 340 && MatadorCanvas.judgedDistance >= 220) {
                            if (MatadorCanvas.judgedDistance < 290 && MatadorCanvas.judgedDistance > 270) {
                                MatadorCanvas.perfectHit = true;
                            }
                            MatadorCanvas.passed = true;
                        }
                        else {
                            MatadorCanvas.passed = false;
                        }
                        MatadorCanvas.judged = true;
                    }
                }
                else if (keyCode == 9) {
                    this.openPauseMenu();
                }
                else if (keyCode == 10) {
                    this.dialogAction = 2;
                    this.showDialog(1, "Quit", "Quit the game?", "", "");
                }
                break;
            }
            // Pause. Until the curtain has closed, select only finishes it at once. Afterwards row
            // 0 resumes, row 1 asks to return to the title and row 2 asks to quit.
            case 6: {
                if (keyCode == 1) {
                    if (MatadorCanvas.panelOpen && MatadorCanvas.menuCursor > 0) {
                        --MatadorCanvas.menuCursor;
                        MatadorCanvas.stateStart = MatadorCanvas.currentTime;
                        MatadorCanvas.highlightWidth = 0;
                        MatadorCanvas.highlightHeight = 0;
                    }
                }
                else if (keyCode == 6) {
                    if (MatadorCanvas.panelOpen && MatadorCanvas.menuCursor < MatadorCanvas.pauseMenuItems.length - 1) {
                        ++MatadorCanvas.menuCursor;
                        MatadorCanvas.stateStart = MatadorCanvas.currentTime;
                        MatadorCanvas.highlightWidth = 0;
                        MatadorCanvas.highlightHeight = 0;
                    }
                }
                else if (keyCode == 20) {
                    if (MatadorCanvas.panelOpen) {
                        if (MatadorCanvas.menuCursor == 0) {
                            this.setSoftKey(0, "MENU");
                            this.setSoftKey(1, "QUIT");
                            // Resuming rebases the state clock and deadline by the saved offsets,
                            // so time spent paused is not counted. Example: paused with 120 s
                            // left, the deadline becomes 120 s after the resume.
                            MatadorCanvas.stateStart = MatadorCanvas.currentTime - MatadorCanvas.savedElapsed;
                            MatadorCanvas.deadline = MatadorCanvas.currentTime - MatadorCanvas.savedDeadlineOffset;
                            MatadorCanvas.state = MatadorCanvas.savedState;
                        }
                        else if (MatadorCanvas.menuCursor == 1) {
                            this.dialogAction = 1;
                            this.showDialog(1, "Game Over", "Are you sure to quit", "the game and back", "to the title screen?");
                        }
                        else if (MatadorCanvas.menuCursor == 2) {
                            this.dialogAction = 2;
                            this.showDialog(1, "Quit", "Quit the game?", "", "");
                        }
                    }
                    else {
                        MatadorCanvas.panelOpen = true;
                    }
                }
                else if (keyCode == 49) {
                    if (MatadorCanvas.panelOpen) {
                        MatadorCanvas.menuCursor = 0;
                        this.setSoftKey(0, "MENU");
                        this.setSoftKey(1, "QUIT");
                        MatadorCanvas.stateStart = MatadorCanvas.currentTime - MatadorCanvas.savedElapsed;
                        MatadorCanvas.deadline = MatadorCanvas.currentTime - MatadorCanvas.savedDeadlineOffset;
                        MatadorCanvas.state = MatadorCanvas.savedState;
                    }
                }
                else if (keyCode == 50) {
                    if (MatadorCanvas.panelOpen) {
                        MatadorCanvas.menuCursor = 1;
                        this.dialogAction = 1;
                        this.showDialog(1, "Game Over", "Are you sure to quit", "the game and back", "to the title screen?");
                    }
                }
                else if (keyCode == 51 && MatadorCanvas.panelOpen) {
                    MatadorCanvas.menuCursor = 2;
                    this.dialogAction = 2;
                    this.showDialog(1, "Quit", "Quit the game?", "", "");
                }
                break;
            }
            // Grade select: down and up cycle the grade through 0, 1 and 2 with wrap-around and
            // move the bull back to distance -768.
            case 2: {
                if (keyCode == 6) {
                    if (MatadorCanvas.selectedGrade < 2) {
                        ++MatadorCanvas.selectedGrade;
                    }
                    else {
                        MatadorCanvas.selectedGrade = 0;
                    }
                    MatadorCanvas.stateStart = MatadorCanvas.currentTime;
                    MatadorCanvas.distance[0] = -768;
                    // Higher grades use a larger bull, a higher base speed and more power.
                    // Example: grade 2 with lanceMeter 500 gives speed 48 + 5 = 53 and power 1200.
                    switch (MatadorCanvas.selectedGrade) {
                        case 0: {
                            MatadorCanvas.scale[0] = MatadorCanvas.baseScale[0] - 160;
                            MatadorCanvas.speed = 32 + MatadorCanvas.lanceMeter / 100;
                            MatadorCanvas.maxPower = 800;
                            MatadorCanvas.power = 800;
                            break;
                        }
                        case 1: {
                            MatadorCanvas.scale[0] = MatadorCanvas.baseScale[0];
                            MatadorCanvas.speed = 40 + MatadorCanvas.lanceMeter / 100;
                            MatadorCanvas.maxPower = 1000;
                            MatadorCanvas.power = 1000;
                            break;
                        }
                        case 2: {
                            MatadorCanvas.scale[0] = MatadorCanvas.baseScale[0] + 160;
                            MatadorCanvas.speed = 48 + MatadorCanvas.lanceMeter / 100;
                            MatadorCanvas.maxPower = 1200;
                            MatadorCanvas.power = 1200;
                            break;
                        }
                    }
                }
                else if (keyCode == 1) {
                    if (MatadorCanvas.selectedGrade > 0) {
                        --MatadorCanvas.selectedGrade;
                    }
                    else {
                        MatadorCanvas.selectedGrade = 2;
                    }
                    MatadorCanvas.stateStart = MatadorCanvas.currentTime;
                    MatadorCanvas.distance[0] = -768;
                    switch (MatadorCanvas.selectedGrade) {
                        case 0: {
                            MatadorCanvas.scale[0] = MatadorCanvas.baseScale[0] - 160;
                            MatadorCanvas.speed = 32 + MatadorCanvas.lanceMeter / 100;
                            MatadorCanvas.maxPower = 800;
                            MatadorCanvas.power = 800;
                            break;
                        }
                        case 1: {
                            MatadorCanvas.scale[0] = MatadorCanvas.baseScale[0];
                            MatadorCanvas.speed = 40 + MatadorCanvas.lanceMeter / 100;
                            MatadorCanvas.maxPower = 1000;
                            MatadorCanvas.power = 1000;
                            break;
                        }
                        case 2: {
                            MatadorCanvas.scale[0] = MatadorCanvas.baseScale[0] + 160;
                            MatadorCanvas.speed = 48 + MatadorCanvas.lanceMeter / 100;
                            MatadorCanvas.maxPower = 1200;
                            MatadorCanvas.power = 1200;
                            break;
                        }
                    }
                }
                else if (keyCode == 20) {
                    MatadorCanvas.loading = true;
                    MatadorCanvas.needsRepaint = true;
                    this.repaint();
                    MatadorCanvas.ready = false;
                    this.setSoftKey(0, " ");
                    this.setSoftKey(1, " ");
                    MatadorCanvas.ready = true;
                    MatadorCanvas.loading = false;
                    MatadorCanvas.deadline = System.currentTimeMillis() + 300000L;
                    this.startTechniqueChoice();
                }
                else if (keyCode == 9) {
                    this.startGame();
                }
                else if (keyCode == 10) {
                    this.dialogAction = 2;
                    this.showDialog(1, "Quit", "Quit the game?", "", "");
                }
                break;
            }
            // Lose screen: any non-negative key other than the quit soft key goes to the round-end
            // results.
            case 15: {
                if (keyCode == 10) {
                    this.dialogAction = 2;
                    this.showDialog(1, "Quit", "Quit the game?", "", "");
                    break;
                }
                if (keyCode >= 0) {
                    this.endRound();
                    break;
                }
                break;
            }
            case 18: {
                if (keyCode == 20 || keyCode == 53) {
                    if (!MatadorCanvas.judged) {
                        MatadorCanvas.judgedDistance = this.paintedDistance;
                        // Same windows as in the bull rush, read from the painted distance.
                        if (MatadorCanvas.facingLeft) {
                            if (MatadorCanvas.judgedDistance <= -220 && MatadorCanvas.judgedDistance >= -340) {
                                if (MatadorCanvas.judgedDistance < -270 && MatadorCanvas.judgedDistance > -290) {
                                    MatadorCanvas.perfectHit = true;
                                }
                                MatadorCanvas.passed = true;
                            }
                            else {
                                MatadorCanvas.passed = false;
                            }
                        }
                        else if (MatadorCanvas.judgedDistance <= 340 && MatadorCanvas.judgedDistance >= 220) {
                            if (MatadorCanvas.judgedDistance < 290 && MatadorCanvas.judgedDistance > 270) {
                                MatadorCanvas.perfectHit = true;
                            }
                            MatadorCanvas.passed = true;
                        }
                        else {
                            MatadorCanvas.passed = false;
                        }
                        MatadorCanvas.judged = true;
                    }
                }
                else if (keyCode == 9) {
                    this.openPauseMenu();
                }
                else if (keyCode == 10) {
                    this.dialogAction = 2;
                    this.showDialog(1, "Quit", "Quit the game?", "", "");
                }
                break;
            }
            // Training uses the same window but never marks a perfect hit.
            case 14: {
                if (keyCode == 9) {
                    this.openPauseMenu();
                }
                else if (keyCode == 20 || keyCode == 53) {
                    if (!MatadorCanvas.judged) {
                        MatadorCanvas.judgedDistance = this.paintedDistance;
                        if (MatadorCanvas.facingLeft) {
                            if (MatadorCanvas.judgedDistance <= -220 && MatadorCanvas.judgedDistance >= -340) {
                                MatadorCanvas.passed = true;
                            }
                            else {
                                MatadorCanvas.passed = false;
                            }
                        }
                        else if (MatadorCanvas.judgedDistance <= 340 && MatadorCanvas.judgedDistance >= 220) {
                            MatadorCanvas.passed = true;
                        }
                        else {
                            MatadorCanvas.passed = false;
                        }
                        MatadorCanvas.judged = true;
                    }
                }
                else if (keyCode == 10) {
                    this.dialogAction = 2;
                    this.showDialog(1, "Quit", "Quit the game?", "", "");
                }
                break;
            }
            // judged is set before the verdict, so a second press in this state is ignored.
            case 17: {
                if (keyCode == 20 || keyCode == 53) {
                    if (!MatadorCanvas.judged) {
                        MatadorCanvas.judged = true;
                        if (MatadorCanvas.difficulty == 0) {
                            // Swing positions run 0 to 100. Each window matches red slots from
                            // startSwordTiming, at roughly 8.3 units per slot.
                            if (MatadorCanvas.swingPosition >= 44 && MatadorCanvas.swingPosition <= 60) {
                                MatadorCanvas.passed = true;
                            }
                            else {
                                MatadorCanvas.passed = false;
                            }
                        }
                        else if (MatadorCanvas.difficulty == 1) {
                            if (MatadorCanvas.swingPosition >= 27 && MatadorCanvas.swingPosition <= 44) {
                                MatadorCanvas.passed = true;
                            }
                            else if (MatadorCanvas.swingPosition >= 60 && MatadorCanvas.swingPosition <= 77) {
                                MatadorCanvas.passed = true;
                            }
                            else {
                                MatadorCanvas.passed = false;
                            }
                        }
                        else if (MatadorCanvas.swingPosition >= 10 && MatadorCanvas.swingPosition <= 27) {
                            MatadorCanvas.passed = true;
                        }
                        else if (MatadorCanvas.swingPosition >= 44 && MatadorCanvas.swingPosition <= 60) {
                            MatadorCanvas.passed = true;
                        }
                        else if (MatadorCanvas.swingPosition >= 77 && MatadorCanvas.swingPosition <= 94) {
                            MatadorCanvas.passed = true;
                        }
                        else {
                            MatadorCanvas.passed = false;
                        }
                        this.finishExchange();
                    }
                }
                else if (keyCode == 9) {
                    this.openPauseMenu();
                }
                else if (keyCode == 10) {
                    this.dialogAction = 2;
                    this.showDialog(1, "Quit", "Quit the game?", "", "");
                }
                break;
            }
            // Outcome: both soft keys also stop the vibration a failure started. Pausing is not
            // offered in training.
            case 16: {
                if (keyCode == 9) {
                    if (MatadorCanvas.vibrationEnabled) {
                        DeviceControl.getDefaultDeviceControl().setDeviceActive(4, false);
                    }
                    if (!MatadorCanvas.trainingMode) {
                        this.openPauseMenu();
                    }
                }
                else if (keyCode == 10) {
                    if (MatadorCanvas.vibrationEnabled) {
                        DeviceControl.getDefaultDeviceControl().setDeviceActive(4, false);
                    }
                    this.dialogAction = 2;
                    this.showDialog(1, "Quit", "Quit the game?", "", "");
                }
                break;
            }
            // Round end. Select first opens the results if the curtain is still closing. After a
            // win, any non-negative key returns to the title. After a loss, a key once the results
            // show swaps them for the game-over image, and select then returns to the title.
            // Select on a closing curtain falls through to both steps in the same press.
            case 19: {
                if (keyCode == 20) {
                    if (MatadorCanvas.gameOverShown) {
                        this.startGame();
                    }
                    else if (!MatadorCanvas.panelOpen) {
                        MatadorCanvas.panelOpen = true;
                    }
                }
                if (keyCode == 10) {
                    this.dialogAction = 2;
                    this.showDialog(1, "Quit", "Quit the game?", "", "");
                    break;
                }
                if (keyCode >= 0) {
                    if (MatadorCanvas.passed) {
                        this.startGame();
                    }
                    if (MatadorCanvas.panelOpen && !MatadorCanvas.gameOverShown) {
                        MatadorCanvas.gameOverShown = true;
                        break;
                    }
                    break;
                }
                break;
            }
        }
    }
    
    public void handleDialogAction(final int kind) {
        // The previous state is restored first, so the state set by startGame is the one kept.
        MatadorCanvas.state = this.previousState;
        this.dialogType = 0;
        switch (kind) {
            case 2: {
                MatadorCanvas.midlet.exit();
                break;
            }
            case 1: {
                this.startGame();
                break;
            }
        }
    }
    
    public void cancelDialog(final int kind) {
        // No answer: returns to the prior state with its clock and deadline rebased, so time spent
        // in the dialog is not counted.
        MatadorCanvas.state = this.previousState;
        MatadorCanvas.stateStart = MatadorCanvas.currentTime - MatadorCanvas.savedElapsed;
        MatadorCanvas.deadline = MatadorCanvas.currentTime - MatadorCanvas.savedDeadlineOffset;
        this.dialogType = 0;
    }
    
    public synchronized void paint(final Graphics g) {
        // Skips repaints the game thread did not request.
        if (!MatadorCanvas.needsRepaint) {
            return;
        }
        MatadorCanvas.needsRepaint = false;
        g.setFont(MatadorCanvas.font);
        switch (MatadorCanvas.state) {
            case 0: {
                this.setColorRgb(g, 0, 0, 0);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                this.setColorRgb(g, 255, 255, 255);
                this.drawCenteredText(g, "Loading...", this.getHeight() / 2);
                break;
            }
            case 8: {
                // Style 1 draws the red highlight bar under the cursor row.
                this.drawMenuPanel(g, MatadorCanvas.mainMenuItems[3], MatadorCanvas.helpItems, 1);
                break;
            }
            // The option values are drawn over the blank value rows 1 and 3, using the same y
            // formula as drawMenuPanel.
            case 12: {
                this.drawMenuPanel(g, MatadorCanvas.mainMenuItems[4], MatadorCanvas.optionItems, 1);
                this.setColorRgb(g, 255, 255, 255);
                if (MatadorCanvas.soundEnabled) {
                    this.drawCenteredText(g, "O N", MatadorCanvas.fontHeight * 2 + MatadorCanvas.textOffset + 4);
                }
                else {
                    this.drawCenteredText(g, "O F F", MatadorCanvas.fontHeight * 2 + MatadorCanvas.textOffset + 4);
                }
                if (MatadorCanvas.vibrationEnabled) {
                    this.drawCenteredText(g, "O N", MatadorCanvas.fontHeight * 4 + MatadorCanvas.textOffset + 8);
                    break;
                }
                this.drawCenteredText(g, "O F F", MatadorCanvas.fontHeight * 4 + MatadorCanvas.textOffset + 8);
                break;
            }
            case 13: {
                // Style 2 marks the last row, the training score.
                this.drawMenuPanel(g, MatadorCanvas.mainMenuItems[2], MatadorCanvas.rankingItems, 2);
                break;
            }
            case 4: {
                this.drawTitleMenu(g, MatadorCanvas.mainMenuItems);
                g.drawImage(MatadorCanvas.copyrightImage, (this.getWidth() - MatadorCanvas.copyrightImage.getWidth()) / 2, this.getHeight() - MatadorCanvas.copyrightImage.getHeight() - 2, 0);
                break;
            }
            case 5: {
                g.drawImage(MatadorCanvas.panelImages[0], MatadorCanvas.backgroundX, MatadorCanvas.backgroundY + 23, 0);
                this.drawFigure(g, 0);
                this.drawPowerBar(g);
                this.drawTrackBar(g, false);
                this.drawClapMeter(g);
                this.setColorRgb(g, 0, 0, 0);
                // Remaining time as seconds and hundredths. Example: 83456 ms left shows 83.45.
                if (MatadorCanvas.deadline - MatadorCanvas.currentTime > 0L) {
                    this.drawOutlinedText(g, 0, String.valueOf(new StringBuffer(String.valueOf((MatadorCanvas.deadline - MatadorCanvas.currentTime) / 1000L)).append(".").append((MatadorCanvas.deadline - MatadorCanvas.currentTime) / 100L % 10L).append((MatadorCanvas.deadline - MatadorCanvas.currentTime) / 10L % 10L)), this.getWidth() / 10, this.getHeight() * 4 / 10);
                }
                else {
                    this.drawOutlinedText(g, 0, "0.00", this.getWidth() / 10, this.getHeight() * 4 / 10);
                }
                this.drawButtons(g);
                // Draws the ticker window, then advances it one character per frame. The end stops
                // at the last index first, then the start catches up, leaving an empty window
                // until run resets it.
                this.drawOutlinedText(g, 0, MatadorCanvas.controlsText.substring(this.tickerStart, this.tickerEnd), 1, this.getHeight() - 20);
                ++this.tickerStart;
                ++this.tickerEnd;
                if (this.tickerStart == MatadorCanvas.controlsText.length()) {
                    this.tickerStart = MatadorCanvas.controlsText.length() - 1;
                }
                if (this.tickerEnd == MatadorCanvas.controlsText.length()) {
                    this.tickerEnd = MatadorCanvas.controlsText.length() - 1;
                    break;
                }
                break;
            }
            // Pause screen: the curtain until it closes, then the menu with the training score or
            // the chances and points.
            case 6: {
                g.drawImage(MatadorCanvas.panelImages[0], MatadorCanvas.backgroundX, MatadorCanvas.backgroundY, 0);
                if (MatadorCanvas.panelOpen) {
                    this.drawPauseMenu(g, "M E N U", MatadorCanvas.pauseMenuItems, 1);
                    if (MatadorCanvas.trainingMode) {
                        this.drawCenteredOutlined(g, 65280, "Score: ".concat(String.valueOf(MatadorCanvas.score)), (this.getHeight() + this.getHeight() * 8 / 10) / 2 - 4 - MatadorCanvas.fontHeight + MatadorCanvas.textOffset);
                        break;
                    }
                    // The matador icon sits 4 pixels left of the centred chances-and-points text,
                    // measured with the same string.
                    g.drawImage(MatadorCanvas.toreroWhiteImage, (this.getWidth() - MatadorCanvas.font.stringWidth(String.valueOf(new StringBuffer("x").append(MatadorCanvas.chances - 1).append("   ").append(MatadorCanvas.basePoints).append("pt")))) / 2 - MatadorCanvas.toreroWhiteImage.getWidth() - 4, (this.getHeight() + this.getHeight() * 8 / 10) / 2 - 4 - MatadorCanvas.toreroWhiteImage.getHeight(), 0);
                    this.setColorRgb(g, 0, 255, 0);
                    this.drawCenteredOutlined(g, 65280, String.valueOf(new StringBuffer("x").append(MatadorCanvas.chances - 1).append("   ").append(MatadorCanvas.basePoints).append("pt")), (this.getHeight() + this.getHeight() * 8 / 10) / 2 - 4 - MatadorCanvas.fontHeight + MatadorCanvas.textOffset);
                    break;
                }
                this.drawCurtain(g);
                break;
            }
            // Figures are drawn in depth order from sortFiguresByDepth.
            case 14: {
                g.drawImage(MatadorCanvas.panelImages[0], MatadorCanvas.backgroundX, MatadorCanvas.backgroundY, 0);
                for (int j = 0; j < MatadorCanvas.figures.length; ++j) {
                    this.drawFigure(g, MatadorCanvas.drawOrder[j]);
                }
                this.drawTrackBar(g, true);
                break;
            }
            case 18: {
                g.drawImage(MatadorCanvas.panelImages[0], MatadorCanvas.backgroundX, MatadorCanvas.backgroundY, 0);
                for (int j = 0; j < MatadorCanvas.figures.length; ++j) {
                    this.drawFigure(g, MatadorCanvas.drawOrder[j]);
                }
                this.drawPowerBar(g);
                this.drawTrackBar(g, true);
                this.drawClapMeter(g);
                // The success panel shows only for a perfect pass while the bull plays pass action
                // 0.
                if (MatadorCanvas.passed && MatadorCanvas.actionType[0] == 0 && MatadorCanvas.perfectHit) {
                    g.drawImage(MatadorCanvas.panelImages[3], MatadorCanvas.panelX, MatadorCanvas.panelTop, 0);
                }
                break;
            }
            // Grade rows are two font heights apart, with the selected grade in red.
            case 2: {
                this.setColorRgb(g, 0, 0, 0);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                if (MatadorCanvas.loading) {
                    this.setColorRgb(g, 255, 255, 255);
                    this.drawCenteredText(g, "Loading...", this.getHeight() / 2);
                    break;
                }
                for (int j = 0; j < 3; ++j) {
                    if (MatadorCanvas.selectedGrade == j) {
                        this.setColorRgb(g, 255, 0, 0);
                    }
                    else {
                        this.setColorRgb(g, 255, 255, 255);
                    }
                    switch (j) {
                        case 0: {
                            this.drawCenteredText(g, "3rd grade bull", MatadorCanvas.fontHeight * 2 * (j + 1));
                            break;
                        }
                        case 1: {
                            this.drawCenteredText(g, "2nd grade bull", MatadorCanvas.fontHeight * 2 * (j + 1));
                            break;
                        }
                        case 2: {
                            this.drawCenteredText(g, "1st grade bull", MatadorCanvas.fontHeight * 2 * (j + 1));
                            break;
                        }
                    }
                }
                break;
            }
            // The prompt blinks: it shows for the first 500 ms of each second.
            case 3: {
                this.setColorRgb(g, 0, 0, 0);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                g.drawImage(MatadorCanvas.pushAnyKeyImage, (this.getWidth() - MatadorCanvas.pushAnyKeyImage.getWidth()) / 2, 0, 0);
                if (MatadorCanvas.currentTime / 100L % 10L < 5L) {
                    this.setColorRgb(g, 255, 255, 255);
                    this.drawCenteredOutlined(g, 636378, "Push any key", this.getHeight() / 2 + 15);
                    break;
                }
                break;
            }
            // The background is drawn 30 pixels higher during the outcome.
            case 16: {
                g.drawImage(MatadorCanvas.panelImages[0], MatadorCanvas.backgroundX, MatadorCanvas.backgroundY - 30, 0);
                for (int j = 0; j < MatadorCanvas.figures.length; ++j) {
                    this.drawFigure(g, MatadorCanvas.drawOrder[j]);
                }
                // After a pass the success panel shows only for a perfect hit while the bull plays
                // action 0 or 1. After a failure the failure panel is drawn.
                if (MatadorCanvas.passed) {
                    if (MatadorCanvas.actionType[0] != 0 && MatadorCanvas.actionType[0] != 1) {
                        break;
                    }
                    if (MatadorCanvas.perfectHit) {
                        g.drawImage(MatadorCanvas.panelImages[3], MatadorCanvas.panelX, MatadorCanvas.panelTop, 0);
                        break;
                    }
                    break;
                }
                else {
                    g.drawImage(MatadorCanvas.panelImages[1], MatadorCanvas.panelX, MatadorCanvas.panelTop, 0);
                    break;
                }
            }
            case 7: {
                g.drawImage(MatadorCanvas.panelImages[0], MatadorCanvas.backgroundX, MatadorCanvas.backgroundY, 0);
                for (int j = 0; j < MatadorCanvas.figures.length; ++j) {
                    this.drawFigure(g, MatadorCanvas.drawOrder[j]);
                }
                this.drawPowerBar(g);
                this.drawTrackBar(g, true);
                this.drawClapMeter(g);
                break;
            }
            case 9: {
                this.drawMenuPanel(g, MatadorCanvas.helpItems[0], MatadorCanvas.aboutLines, 0);
                break;
            }
            case 10: {
                this.drawMenuPanel(g, MatadorCanvas.helpItems[1], MatadorCanvas.controlLines, 0);
                break;
            }
            case 17: {
                g.drawImage(MatadorCanvas.panelImages[0], MatadorCanvas.backgroundX, MatadorCanvas.backgroundY, 0);
                for (int j = 0; j < MatadorCanvas.figures.length; ++j) {
                    this.drawFigure(g, MatadorCanvas.drawOrder[j]);
                }
                this.drawSwordMeter(g);
                this.drawTrackBar(g, false);
                this.drawClapMeter(g);
                break;
            }
            // Round end: the curtain, then the results, then the game-over image once
            // gameOverShown is set.
            case 19: {
                g.drawImage(MatadorCanvas.panelImages[0], MatadorCanvas.backgroundX, MatadorCanvas.backgroundY, 0);
                if (MatadorCanvas.gameOverShown) {
                    this.setColorRgb(g, 0, 0, 0);
                    g.fillRect(0, (this.getHeight() - this.getHeight() * 8 / 10) / 2, this.getWidth(), this.getHeight() * 8 / 10);
                    g.drawImage(MatadorCanvas.panelImages[2], (this.getWidth() - MatadorCanvas.panelImages[2].getWidth()) / 2, (this.getHeight() - MatadorCanvas.panelImages[2].getHeight()) / 2, 0);
                    break;
                }
                if (MatadorCanvas.panelOpen) {
                    this.setColorRgb(g, 0, 0, 0);
                    g.fillRect(0, (this.getHeight() - this.getHeight() * 8 / 10) / 2, this.getWidth(), this.getHeight() * 8 / 10);
                    this.drawCenteredOutlined(g, 65280, String.valueOf(MatadorCanvas.basePoints).concat("pt"), this.getHeight() / 2 - MatadorCanvas.fontHeight * 5 / 2 + MatadorCanvas.textOffset - 17);
                    this.drawCenteredOutlined(g, 65280, "Time", this.getHeight() / 2 - MatadorCanvas.fontHeight * 3 / 2 + MatadorCanvas.textOffset - 12);
                    // timeBonus is held in points and shown divided by ten beside x10pt. Example:
                    // 830 shows as 83.
                    this.drawCenteredOutlined(g, 65280, String.valueOf(MatadorCanvas.timeBonus / 10).concat("  x10pt"), this.getHeight() / 2 - MatadorCanvas.fontHeight / 2 + MatadorCanvas.textOffset - 10);
                    this.drawCenteredOutlined(g, 65280, "Total", this.getHeight() / 2 + MatadorCanvas.fontHeight * 3 / 2 + MatadorCanvas.textOffset + 2);
                    this.drawCenteredOutlined(g, 65280, String.valueOf(MatadorCanvas.totalScore).concat("pt"), this.getHeight() / 2 + MatadorCanvas.fontHeight * 3 / 2 + MatadorCanvas.textOffset + 21);
                    // Flags a best score when this total equals the stored best for the grade.
                    // endRound stores a total only when it is higher, so a tie with an older best
                    // is flagged as well.
                    if (MatadorCanvas.totalScore == MatadorCanvas.bestScores[MatadorCanvas.selectedGrade] && MatadorCanvas.totalScore != 0) {
                        this.drawCenteredOutlined(g, 16711680, "Best score!!", this.getHeight() / 2 + MatadorCanvas.fontHeight / 2 + MatadorCanvas.textOffset);
                        break;
                    }
                    break;
                }
                this.drawCurtain(g);
                break;
            }
            case 20: {
                this.drawDialog(g, this.dialogTitle, this.dialogLines, 2);
                break;
            }
            case 15: {
                this.setColorRgb(g, 0, 0, 0);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                this.drawCenteredOutlined(g, 255, "LOSE!!", this.getHeight() / 2);
                this.drawCenteredOutlined(g, 0, "Push Any Key", this.getHeight() / 2 + MatadorCanvas.fontHeight + MatadorCanvas.textOffset);
                break;
            }
        }
        // Recorded after drawing so the judging keys use the distance now on screen; distance
        // stays null until loading has allocated it.
        if (MatadorCanvas.distance != null) {
            this.paintedDistance = MatadorCanvas.distance[0];
        }
    }
    
    public void drawCurtain(final Graphics g) {
        // Two bands 0.8 of the screen high close from the top and bottom. The upper band ends at
        // curtainY and the lower starts at height minus curtainY. Each is filled with black lines
        // on every second row, and the lower set is one row lower.
        this.setColorRgb(g, 0, 0, 0);
        g.drawRect(0, MatadorCanvas.curtainY - this.getHeight() * 8 / 10, this.getWidth() - 1, this.getHeight() * 8 / 10);
        for (int i = 0; i < this.getHeight() * 8 / 10 / 2; ++i) {
            g.drawLine(0, MatadorCanvas.curtainY - i * 2, this.getWidth(), MatadorCanvas.curtainY - i * 2);
        }
        g.drawRect(0, this.getHeight() - MatadorCanvas.curtainY, this.getWidth() - 1, this.getHeight() * 8 / 10);
        for (int i = 0; i < this.getHeight() * 8 / 10 / 2; ++i) {
            g.drawLine(0, this.getHeight() - MatadorCanvas.curtainY + i * 2 + 1, this.getWidth(), this.getHeight() - MatadorCanvas.curtainY + i * 2 + 1);
        }
    }
    
    public void drawFigure(final Graphics g, final int index) {
        // Builds the figure's rotation from its X, Y and Z angles and joins it to the view
        // transform, then places and scales the figure by its offsets and distance.
        final AffineTrans trans = new AffineTrans();
        final AffineTrans transX = new AffineTrans();
        final AffineTrans transY = new AffineTrans();
        final AffineTrans transZ = new AffineTrans();
        // The paint Graphics must also implement Graphics3D for this cast to succeed.
        final Graphics3D g3 = (Graphics3D)g;
        if (MatadorCanvas.viewTrans != null) {
            MatadorCanvas.viewTrans.setViewTrans(MatadorCanvas.cameraPosition, MatadorCanvas.cameraDirection, MatadorCanvas.cameraUp);
        }
        if (transX != null) {
            transX.rotationX(MatadorCanvas.rotationX[index]);
        }
        if (transY != null) {
            transY.rotationY(MatadorCanvas.rotationY[index]);
        }
        if (transZ != null) {
            transZ.rotationZ(MatadorCanvas.rotationZ[index]);
        }
        if (trans != null) {
            // trans first takes the X and Y product, transX then combines Z with it, and trans
            // finally combines the view transform with that result.
            trans.multiply(transX, transY);
            transX.multiply(transZ, trans);
            trans.multiply(MatadorCanvas.viewTrans, transX);
        }
        this.layout.setAffineTrans(trans);
        // Distance lowers and enlarges the figure. Example: distance 768 adds 512/7/2 = 36 pixels
        // to y and 768 to the scale, while -768 subtracts 73 pixels and 1536.
        this.layout.setCenter(this.getWidth() / 2 + MatadorCanvas.offsetX[index], this.getHeight() - MatadorCanvas.offsetY[index] + (MatadorCanvas.distance[index] - 256) / 7 / 2);
        this.layout.setScale(MatadorCanvas.scale[index] + (MatadorCanvas.distance[index] - 256) * 3 / 2, MatadorCanvas.scale[index] + (MatadorCanvas.distance[index] - 256) * 3 / 2);
        this.layout.setAffineTrans(trans);
        // The posture is set from the current action and frame before each draw, so the animation
        // follows frameProgress.
        if (MatadorCanvas.figures[index] != null) {
            if (MatadorCanvas.actionTables[index] != null) {
                MatadorCanvas.figures[index].setPosture(MatadorCanvas.actionTables[index], MatadorCanvas.actionType[index], MatadorCanvas.frameProgress[index]);
            }
            g3.drawFigure(MatadorCanvas.figures[index], 0, 0, this.layout, this.effect3D);
        }
    }
    
    public void showDialog(final int type, final String title, final String line1, final String line2, final String line3) {
        // From the pause screen the saved timers already hold gameplay values from openPauseMenu,
        // so they are kept rather than overwritten with pause-screen time.
        if (MatadorCanvas.state != 6) {
            MatadorCanvas.savedElapsed = MatadorCanvas.currentTime - MatadorCanvas.stateStart;
            MatadorCanvas.savedDeadlineOffset = MatadorCanvas.currentTime - MatadorCanvas.deadline;
        }
        this.previousState = MatadorCanvas.state;
        MatadorCanvas.state = 20;
        this.dialogTitle = title;
        this.dialogLines[0] = line1;
        this.dialogLines[1] = line2;
        this.dialogLines[2] = line3;
        this.dialogType = type;
        this.dialogYesSelected = false;
        this.savedSoftLabels[0] = this.softLabels[0];
        this.savedSoftLabels[1] = this.softLabels[1];
        // Empty labels remove both soft keys while the dialog is up.
        this.setSoftKey(0, "");
        this.setSoftKey(1, "");
    }
    
    public void setColorIndex(final Graphics g, final int color) {
        // Takes 0xRRGGBB and MIDP ignores the top byte, so -16777216 in drawMenuPanel draws black.
        g.setColor(color);
    }
    
    public void setColorRgb(final Graphics g, final int red, final int green, final int blue) {
        g.setColor(red, green, blue);
    }
    
    public void drawText(final Graphics g, final String text, final int x, final int y) {
        g.drawString(text, x, y, 0);
    }
    
    public void drawOutlinedText(final Graphics g, final int fillColor, final String text, final int x, final int y) {
        // Eight white copies offset by one pixel in every direction form a one-pixel outline, then
        // the text is drawn on top in fillColor.
        this.setColorRgb(g, 255, 255, 255);
        g.drawString(text, x - 1, y - 1, 0);
        g.drawString(text, x - 1, y, 0);
        g.drawString(text, x, y - 1, 0);
        g.drawString(text, x + 1, y + 1, 0);
        g.drawString(text, x + 1, y, 0);
        g.drawString(text, x, y + 1, 0);
        g.drawString(text, x + 1, y - 1, 0);
        g.drawString(text, x - 1, y + 1, 0);
        this.setColorIndex(g, fillColor);
        g.drawString(text, x, y, 0);
    }
    
    public void drawCenteredText(final Graphics g, final String text, final int y) {
        // Centred by the font's width of the string. Anchor 0 means the top-left corner.
        g.drawString(text, (this.getWidth() - MatadorCanvas.font.stringWidth(text)) / 2, y, 0);
    }
    
    public void drawCenteredOutlined(final Graphics g, final int fillColor, final String text, final int y) {
        // Same outline as drawOutlinedText, at the centred x.
        final int x = (this.getWidth() - MatadorCanvas.font.stringWidth(text)) / 2;
        this.setColorRgb(g, 255, 255, 255);
        g.drawString(text, x - 1, y - 1, 0);
        g.drawString(text, x - 1, y, 0);
        g.drawString(text, x, y - 1, 0);
        g.drawString(text, x + 1, y + 1, 0);
        g.drawString(text, x + 1, y, 0);
        g.drawString(text, x, y + 1, 0);
        g.drawString(text, x + 1, y - 1, 0);
        g.drawString(text, x - 1, y + 1, 0);
        this.setColorIndex(g, fillColor);
        g.drawString(text, x, y, 0);
    }
    
    public void drawMenuPanel(final Graphics g, final String title, final String[] items, final int style) {
        // Black screen, then a blue title bar one font height tall.
        this.setColorRgb(g, 0, 0, 0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        if (title != null) {
            this.setColorRgb(g, 0, 0, 255);
            g.fillRect(0, 0, this.getWidth(), MatadorCanvas.fontHeight);
            this.setColorRgb(g, 255, 255, 255);
            this.drawCenteredText(g, title, MatadorCanvas.textOffset);
        }
        if (items == null) {
            return;
        }
        this.setColorIndex(g, 16777215);
        // At most visibleRows - 2 rows, which leaves room for the title bar and the scroll arrows.
        // Row i sits at fontHeight*(i+1) plus 2*(i+1) pixels.
        for (int i = 0; i < ((items.length > MatadorCanvas.visibleRows - 2) ? (MatadorCanvas.visibleRows - 2) : items.length); ++i) {
            if (style == 1) {
                if (MatadorCanvas.menuCursor == i + MatadorCanvas.menuScroll) {
                    this.setColorIndex(g, 16711680);
                    g.fillRect(this.getWidth() / 2 - MatadorCanvas.highlightWidth, MatadorCanvas.fontHeight * (i + 1) + MatadorCanvas.fontHeight / 2 + 2 * (i + 1) - MatadorCanvas.highlightHeight, MatadorCanvas.highlightWidth * 2 + 2, MatadorCanvas.highlightHeight * 2);
                    this.setColorIndex(g, 16777215);
                }
            }
            else if (style == 2 && i + MatadorCanvas.menuScroll == items.length - 1) {
                this.setColorIndex(g, -16777216);
                g.fillRect(this.getWidth() / 2 - MatadorCanvas.highlightWidth, MatadorCanvas.fontHeight * (i + 1) + MatadorCanvas.fontHeight / 2 + 2 * (i + 1) - MatadorCanvas.highlightHeight, MatadorCanvas.highlightWidth * 2 + 2, MatadorCanvas.highlightHeight * 2);
                this.setColorIndex(g, 16777215);
            }
            this.drawCenteredText(g, items[i + MatadorCanvas.menuScroll], MatadorCanvas.fontHeight * (i + 1) + MatadorCanvas.textOffset + 2 * (i + 1));
        }
        // The arrows blink every 500 ms while lines are hidden above or below.
        if (MatadorCanvas.menuScroll > 0 && MatadorCanvas.currentTime / 500L % 2L == 0L) {
            this.setColorRgb(g, 255, 0, 0);
            this.drawText(g, "|  UP  |", 1, this.getHeight() - 2 - MatadorCanvas.fontHeight + MatadorCanvas.textOffset);
        }
        if (MatadorCanvas.visibleRows + MatadorCanvas.menuScroll - 2 < items.length && MatadorCanvas.currentTime / 500L % 2L == 0L) {
            this.setColorRgb(g, 255, 0, 0);
            this.drawText(g, "|DOWN|", this.getWidth() - 38, this.getHeight() - 2 - MatadorCanvas.fontHeight + MatadorCanvas.textOffset);
        }
    }
    
    public void drawDialog(final Graphics g, final String title, final String[] items, final int style) {
        // A black frame 8 pixels in, a white body 10 pixels in and a grey title strip, then three
        // black text lines.
        this.setColorRgb(g, 0, 0, 0);
        g.fillRect(8, 8, this.getWidth() - 16, this.getHeight() - 16);
        this.setColorRgb(g, 255, 255, 255);
        g.fillRect(10, 10, this.getWidth() - 20, this.getHeight() - 20);
        if (title != null) {
            this.setColorRgb(g, 165, 165, 165);
            g.fillRect(10, 10, this.getWidth() - 20, MatadorCanvas.fontHeight + 5);
            this.setColorRgb(g, 0, 0, 0);
            this.drawCenteredText(g, title, MatadorCanvas.fontHeight - 3);
        }
        if (items == null) {
            return;
        }
        this.setColorIndex(g, 16777215);
        // Reads all three lines, so none of them may be null.
        for (int i = 0; i < 3; ++i) {
            this.setColorIndex(g, 0);
            if (i == 0) {
                this.drawCenteredText(g, items[i], MatadorCanvas.fontHeight + 17);
            }
            else {
                this.drawCenteredText(g, items[i], 13 + (MatadorCanvas.fontHeight * (i + 1) + MatadorCanvas.textOffset + 2 * (i + 1)));
            }
        }
        // For a Yes/No dialog both buttons are outlined, and the selected one is filled yellow.
        if (this.dialogType == 1) {
            this.setColorIndex(g, 16776960);
            if (this.dialogYesSelected) {
                g.fillRoundRect(30, this.getHeight() - 40, 40, 15, 5, 5);
            }
            else {
                g.fillRoundRect(this.getWidth() - 70, this.getHeight() - 40, 40, 15, 5, 5);
            }
            this.setColorIndex(g, 0);
            g.drawRoundRect(30, this.getHeight() - 40, 40, 15, 5, 5);
            g.drawRoundRect(this.getWidth() - 70, this.getHeight() - 40, 40, 15, 5, 5);
            g.drawString("Yes", 40, this.getHeight() - 40, 0);
            g.drawString("No", this.getWidth() - 60, this.getHeight() - 40, 0);
        }
    }
    
    public void drawTitleMenu(final Graphics g, final String[] items) {
        // Black screen with the title image at the top centre.
        this.setColorRgb(g, 0, 0, 0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.drawImage(MatadorCanvas.titleImage, (this.getWidth() - MatadorCanvas.titleImage.getWidth()) / 2, 0, 0);
        this.setColorIndex(g, 16777215);
        // Rows start just below the title image and are not reduced for scroll arrows.
        for (int i = 0; i < ((items.length > MatadorCanvas.visibleRows) ? MatadorCanvas.visibleRows : items.length); ++i) {
            if (MatadorCanvas.menuCursor == i + MatadorCanvas.menuScroll) {
                this.setColorIndex(g, 16711680);
                g.fillRect(this.getWidth() / 2 - MatadorCanvas.highlightWidth, MatadorCanvas.titleImage.getHeight() + MatadorCanvas.fontHeight * i + MatadorCanvas.fontHeight / 2 + 2 * (i + 1) - MatadorCanvas.highlightHeight, MatadorCanvas.highlightWidth * 2, MatadorCanvas.highlightHeight * 2);
                this.setColorIndex(g, 16777215);
            }
            this.drawCenteredText(g, items[i + MatadorCanvas.menuScroll], MatadorCanvas.titleImage.getHeight() + MatadorCanvas.fontHeight * i + MatadorCanvas.textOffset + 2 * (i + 1));
        }
    }
    
    public void drawPauseMenu(final Graphics g, final String title, final String[] items, final int style) {
        // Draws inside the same vertically centred band, 0.8 of the screen high, that the pause
        // curtain covers.
        this.setColorRgb(g, 0, 0, 0);
        g.fillRect(0, (this.getHeight() - this.getHeight() * 8 / 10) / 2, this.getWidth(), this.getHeight() * 8 / 10);
        if (title != null) {
            this.setColorRgb(g, 0, 0, 255);
            g.fillRect(0, (this.getHeight() - this.getHeight() * 8 / 10) / 2 + 2, this.getWidth(), MatadorCanvas.fontHeight);
            this.setColorRgb(g, 255, 255, 255);
            this.drawCenteredText(g, title, (this.getHeight() - this.getHeight() * 8 / 10) / 2 + 2 + MatadorCanvas.textOffset);
        }
        if (items == null) {
            return;
        }
        this.setColorIndex(g, 16777215);
        for (int i = 0; i < ((items.length > MatadorCanvas.visibleRows) ? MatadorCanvas.visibleRows : items.length); ++i) {
            if (style == 1 && MatadorCanvas.menuCursor == i + MatadorCanvas.menuScroll) {
                this.setColorIndex(g, 16711680);
                g.fillRect(this.getWidth() / 2 - MatadorCanvas.highlightWidth, (this.getHeight() - this.getHeight() * 8 / 10) / 2 + MatadorCanvas.fontHeight * (i + 1) + MatadorCanvas.fontHeight / 2 + 2 * (i + 2) - MatadorCanvas.highlightHeight, MatadorCanvas.highlightWidth * 2, MatadorCanvas.highlightHeight * 2);
                this.setColorRgb(g, 255, 255, 255);
            }
            this.drawCenteredText(g, items[i + MatadorCanvas.menuScroll], (this.getHeight() - this.getHeight() * 8 / 10) / 2 + MatadorCanvas.fontHeight * (i + 1) + MatadorCanvas.textOffset + 2 * (i + 2));
        }
    }
    
    public void drawPowerBar(final Graphics g) {
        // White frame across 0.8 of the width, filled in proportion to power over maxPower.
        // Example: width 240 with power 400 of 800 gives 400*240*8/10/800 = 96 of 192 pixels.
        this.setColorRgb(g, 255, 255, 255);
        g.fillRect((this.getWidth() - this.getWidth() * 8 / 10) / 2 - 1, 4, this.getWidth() * 8 / 10 + 2, MatadorCanvas.fontHeight / 2 + 2);
        // The colour follows lanceMeter: blue up to 500, then red rises and blue falls. Example:
        // 750 gives red 127 and blue 127, and 1000 gives pure red.
        if (MatadorCanvas.lanceMeter > 500) {
            this.setColorRgb(g, (MatadorCanvas.lanceMeter - 500) * 255 / 500, 0, (1000 - MatadorCanvas.lanceMeter) * 255 * 2 / 1000);
        }
        else {
            this.setColorRgb(g, 0, 0, 255);
        }
        g.fillRect((this.getWidth() - this.getWidth() * 8 / 10) / 2, 5, MatadorCanvas.power * this.getWidth() * 8 / 10 / MatadorCanvas.maxPower, MatadorCanvas.fontHeight / 2);
        this.setColorRgb(g, 0, 0, 0);
        g.drawRect((this.getWidth() - this.getWidth() * 8 / 10) / 2 - 1, 4, this.getWidth() * 8 / 10 + 1, MatadorCanvas.fontHeight / 2 + 1);
    }
    
    public void drawSwordMeter(final Graphics g) {
        // Twelve equal slots across 0.8 of the width, red where swordSlots is set. Example: width
        // 240 gives 16-pixel slots starting at x 24.
        for (int i = 0; i < 12; ++i) {
            if (MatadorCanvas.swordSlots[i]) {
                this.setColorRgb(g, 255, 0, 0);
            }
            else {
                this.setColorRgb(g, 255, 255, 255);
            }
            g.fillRect((this.getWidth() - this.getWidth() * 8 / 10) / 2 + this.getWidth() * 8 / 10 / 12 * i, 5, this.getWidth() * 8 / 10 / 12, MatadorCanvas.fontHeight / 2);
            this.setColorRgb(g, 0, 0, 0);
            g.drawRect((this.getWidth() - this.getWidth() * 8 / 10) / 2 + this.getWidth() * 8 / 10 / 12 * i - 1, 4, this.getWidth() * 8 / 10 / 12 + 1, MatadorCanvas.fontHeight / 2 + 1);
        }
        // The sword is centred on swingPosition mapped across the same span. Example: position 50
        // on width 240 lands at 96 + 24 = 120.
        g.drawImage(MatadorCanvas.spriteImages[4], MatadorCanvas.swingPosition * this.getWidth() * 8 / 10 / 100 + (this.getWidth() - this.getWidth() * 8 / 10) / 2 - MatadorCanvas.spriteImages[4].getWidth() / 2, 5 + MatadorCanvas.fontHeight / 2 - MatadorCanvas.spriteImages[4].getHeight(), 0);
    }
    
    public void drawTrackBar(final Graphics g, final boolean displayOpponents) {
        // Yellow track under the icons with a red target zone. With displayOpponents it also shows
        // the matador and bull icons and a green marker at the bull's distance, or at the judged
        // distance once judged.
        final int spriteHeight = MatadorCanvas.spriteImages[0].getHeight();
        boolean pointLeft = MatadorCanvas.facingLeft;
        this.setColorRgb(g, 255, 255, 0);
        g.fillRect((this.getWidth() - this.getWidth() * 8 / 10) / 2, 5 + spriteHeight + MatadorCanvas.fontHeight / 2 + 1, this.getWidth() * 8 / 10, MatadorCanvas.fontHeight / 2);
        this.setColorRgb(g, 0, 0, 0);
        g.drawRect((this.getWidth() - this.getWidth() * 8 / 10) / 2 - 1, 5 + spriteHeight + MatadorCanvas.fontHeight / 2 + 1 - 1, this.getWidth() * 8 / 10 + 1, MatadorCanvas.fontHeight / 2 + 1);
        // The zone side follows facingLeft unless the matador's Y rotation has the opposite sign.
        if (pointLeft) {
            if (MatadorCanvas.rotationY[1] < 0) {
                pointLeft = !pointLeft;
            }
        }
        else if (MatadorCanvas.rotationY[1] > 0) {
            pointLeft = !pointLeft;
        }
        // The left zone spans 0.35 to 0.45 of the width, with distance -768 at the right end and 0
        // at the left. Example at width 240: the pass window -340 to -220 maps to about 108 to 78,
        // and the zone covers 84 to 108.
        if (pointLeft) {
            this.setColorRgb(g, 255, 0, 0);
            g.fillRect(this.getWidth() - this.getWidth() * 11 / 20 - this.getWidth() / 10, 5 + spriteHeight + MatadorCanvas.fontHeight / 2 + 1, this.getWidth() / 10, MatadorCanvas.fontHeight / 2);
            this.setColorRgb(g, 0, 0, 0);
            g.drawRect(this.getWidth() - this.getWidth() * 11 / 20 - this.getWidth() / 10 - 1, 5 + spriteHeight + MatadorCanvas.fontHeight / 2 + 1 - 1, this.getWidth() / 10 + 1, MatadorCanvas.fontHeight / 2 + 1);
            if (displayOpponents) {
                g.drawImage(MatadorCanvas.spriteImages[2], (MatadorCanvas.distance[1] - 768 + 96) * this.getWidth() * 8 / 10 / 768 + (this.getWidth() + this.getWidth() * 8 / 10) / 2 - 1, 5 + MatadorCanvas.fontHeight / 2 + 1, 0);
                if (MatadorCanvas.rotationY[0] < 2048) {
                    g.drawImage(MatadorCanvas.spriteImages[1], (-768 - MatadorCanvas.distance[0]) * this.getWidth() * 8 / 10 / 768 + (this.getWidth() + this.getWidth() * 8 / 10) / 2 - 1, 5 + MatadorCanvas.fontHeight / 2 + 1, 0);
                }
                else {
                    g.drawImage(MatadorCanvas.spriteImages[3], (-768 - MatadorCanvas.distance[0]) * this.getWidth() * 8 / 10 / 768 + (this.getWidth() + this.getWidth() * 8 / 10) / 2 - 1, 5 + MatadorCanvas.fontHeight / 2 + 1, 0);
                }
                this.setColorRgb(g, 0, 128, 0);
                if (MatadorCanvas.judged) {
                    g.drawRect((-MatadorCanvas.judgedDistance - 768) * this.getWidth() * 8 / 10 / 768 + (this.getWidth() + this.getWidth() * 8 / 10) / 2 - 1, 5 + spriteHeight + MatadorCanvas.fontHeight / 2 + 1 - 1, 1, MatadorCanvas.fontHeight / 2 + 1);
                }
                else {
                    g.drawRect((-MatadorCanvas.distance[0] - 768) * this.getWidth() * 8 / 10 / 768 + (this.getWidth() + this.getWidth() * 8 / 10) / 2 - 1, 5 + spriteHeight + MatadorCanvas.fontHeight / 2 + 1 - 1, 1, MatadorCanvas.fontHeight / 2 + 1);
                }
            }
        }
        else {
            // The right zone spans 0.55 to 0.65 of the width, with distance 768 at the left end
            // and 0 at the right. Example at width 240: the pass window 340 to 220 maps to about
            // 130 to 160, and the zone covers 132 to 156.
            this.setColorRgb(g, 255, 0, 0);
            g.fillRect(this.getWidth() * 11 / 20, 5 + spriteHeight + MatadorCanvas.fontHeight / 2 + 1, this.getWidth() / 10, MatadorCanvas.fontHeight / 2);
            this.setColorRgb(g, 0, 0, 0);
            g.drawRect(this.getWidth() * 11 / 20 - 1, 5 + spriteHeight + MatadorCanvas.fontHeight / 2 + 1 - 1, this.getWidth() / 10 + 1, MatadorCanvas.fontHeight / 2 + 1);
            if (displayOpponents) {
                g.drawImage(MatadorCanvas.spriteImages[0], (MatadorCanvas.distance[1] + 768 - 96) * this.getWidth() * 8 / 10 / 768 + (this.getWidth() - this.getWidth() * 8 / 10) / 2 - 1 - MatadorCanvas.spriteImages[0].getWidth(), 5 + MatadorCanvas.fontHeight / 2 + 1, 0);
                if (MatadorCanvas.rotationY[0] < 2048) {
                    g.drawImage(MatadorCanvas.spriteImages[1], (768 - MatadorCanvas.distance[0]) * this.getWidth() * 8 / 10 / 768 + (this.getWidth() - this.getWidth() * 8 / 10) / 2 - 1 - MatadorCanvas.spriteImages[1].getWidth(), 5 + MatadorCanvas.fontHeight / 2 + 1, 0);
                }
                else {
                    g.drawImage(MatadorCanvas.spriteImages[3], (768 - MatadorCanvas.distance[0]) * this.getWidth() * 8 / 10 / 768 + (this.getWidth() - this.getWidth() * 8 / 10) / 2 - 1 - MatadorCanvas.spriteImages[1].getWidth(), 5 + MatadorCanvas.fontHeight / 2 + 1, 0);
                }
                this.setColorRgb(g, 0, 128, 0);
                if (MatadorCanvas.judged) {
                    g.drawRect((768 - MatadorCanvas.judgedDistance) * this.getWidth() * 8 / 10 / 768 + (this.getWidth() - this.getWidth() * 8 / 10) / 2 - 1, 5 + spriteHeight + MatadorCanvas.fontHeight / 2 + 1 - 1, 1, MatadorCanvas.fontHeight / 2 + 1);
                }
                else {
                    g.drawRect((768 - MatadorCanvas.distance[0]) * this.getWidth() * 8 / 10 / 768 + (this.getWidth() - this.getWidth() * 8 / 10) / 2 - 1, 5 + spriteHeight + MatadorCanvas.fontHeight / 2 + 1 - 1, 1, MatadorCanvas.fontHeight / 2 + 1);
                }
            }
        }
    }
    
    public void drawClapMeter(final Graphics g) {
        // Draws the frame, then clips to a window whose top rises with swordMeter, so only that
        // share of the fill shows. The clip is then reset to the full screen. Example: swordMeter
        // 500 with a 60-pixel image shows the lower 30 pixels.
        g.drawImage(MatadorCanvas.clapImages[0], this.getWidth() - 3 - MatadorCanvas.clapImages[0].getWidth(), this.getHeight() - 10 - MatadorCanvas.clapImages[1].getHeight(), 0);
        g.setClip(this.getWidth() - 3 - MatadorCanvas.clapImages[0].getWidth(), this.getHeight() - 10 - MatadorCanvas.swordMeter * MatadorCanvas.clapImages[1].getHeight() / 1000, MatadorCanvas.clapImages[0].getWidth(), MatadorCanvas.clapImages[1].getHeight());
        g.drawImage(MatadorCanvas.clapImages[1], this.getWidth() - 4 - MatadorCanvas.clapImages[0].getWidth(), this.getHeight() - 10 - MatadorCanvas.clapImages[1].getHeight(), 0);
        g.setClip(0, 0, this.getWidth(), this.getHeight());
    }
    
    public void drawButtons(final Graphics g) {
        // Before a choice, available directions blink every 500 ms, with lance and sword shown
        // only past the thresholds keyPressed checks. After a choice, the chosen direction shows
        // its pressed image.
        final int sheetX = 5;
        final int sheetY = this.getHeight() - 5 - MatadorCanvas.buttonSheet.getHeight();
        final int verticalOffset = -15;
        g.drawImage(MatadorCanvas.buttonSheet, sheetX, sheetY + verticalOffset, 0);
        if (MatadorCanvas.techniqueChosen) {
            if (MatadorCanvas.keysHeld[0]) {
                g.drawImage(MatadorCanvas.downButtonImages[1], sheetX + 8, sheetY + 11 + verticalOffset, 0);
            }
            if (MatadorCanvas.keysHeld[1]) {
                g.drawImage(MatadorCanvas.upButtonImages[1], sheetX + 8, sheetY + 0 + verticalOffset, 0);
            }
            if (MatadorCanvas.keysHeld[2]) {
                g.drawImage(MatadorCanvas.leftButtonImages[1], sheetX + 0, sheetY + 8 + verticalOffset, 0);
            }
            if (MatadorCanvas.keysHeld[3]) {
                g.drawImage(MatadorCanvas.rightButtonImages[1], sheetX + 11, sheetY + 8 + verticalOffset, 0);
            }
        }
        else if (MatadorCanvas.currentTime / 100L % 10L < 5L) {
            g.drawImage(MatadorCanvas.downButtonImages[0], sheetX + 8, sheetY + 11 + verticalOffset, 0);
            g.drawImage(MatadorCanvas.upButtonImages[0], sheetX + 8, sheetY + 0 + verticalOffset, 0);
            if (MatadorCanvas.lanceMeter >= 600) {
                g.drawImage(MatadorCanvas.leftButtonImages[0], sheetX + 0, sheetY + 8 + verticalOffset, 0);
            }
            if (MatadorCanvas.swordMeter > 800) {
                g.drawImage(MatadorCanvas.rightButtonImages[0], sheetX + 11, sheetY + 8 + verticalOffset, 0);
            }
        }
    }
    
    public void saveRecords() {
        // Writes the layout that loadRecords reads. A store with no records gets a new one, and a
        // store with one has record 1 replaced. Errors are ignored.
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(1);
            dos.writeInt(MatadorCanvas.bestScores[0]);
            dos.writeInt(MatadorCanvas.bestScores[1]);
            dos.writeInt(MatadorCanvas.bestScores[2]);
            dos.writeInt(MatadorCanvas.highScore);
            dos.writeBoolean(MatadorCanvas.soundEnabled);
            dos.writeBoolean(MatadorCanvas.vibrationEnabled);
            dos.close();
            baos.close();
            final byte[] data = baos.toByteArray();
            final RecordStore store = RecordStore.openRecordStore("HALLO", true);
            final int count = store.getNumRecords();
            if (count == 0) {
                store.addRecord(data, 0, data.length);
            }
            else if (count == 1) {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Throwable t) {}
    }
    
    // Reads a CSV resource into a table of cells, retrying until the read succeeds.
    public String[][] loadTable(final boolean returnAsString, final String resource) {
        // Reads the resource 128 bytes at a time into a growing array, then decodes it with the
        // platform default encoding.
        byte[] data = new byte[0];
        int cols = 0;
        int rows = 0;
        while (true) {
            try {
                final InputStream is = Connector.openInputStream(resource);
                final byte[] buf = new byte[128];
                int ret;
                while ((ret = is.read(buf)) != -1) {
                    final byte[] newData = new byte[data.length + ret];
                    System.arraycopy(data, 0, newData, 0, data.length);
                    System.arraycopy(buf, 0, newData, data.length, ret);
                    data = newData;
                }
                is.close();
                final String str = new String(data);
                int maxCols = cols;
                // The first pass sizes the table. A row ends at a carriage return, with an
                // optional line feed after it, and holds commas plus one cells; the widest row
                // sets the column count. Text after the last carriage return is not counted as a
                // row.
                for (int i = 0; i < str.length(); ++i) {
                    if (str.charAt(i) == ',') {
                        ++cols;
                    }
                    else if (str.charAt(i) == '\r') {
                        if (str.charAt(i + 1) == '\n') {
                            ++i;
                        }
                        if (maxCols < ++cols) {
                            maxCols = cols;
                        }
                        cols = 0;
                        ++rows;
                    }
                }
                final String[][] array = new String[rows][maxCols];
                rows = 0;
                cols = 0;
                int cellStart = 0;
                // The second pass cuts cells at commas and row ends. Example: 1,0,10,20,30
                // followed by CR LF gives cells 1, 0, 10, 20 and 30, untrimmed, so any spaces
                // would reach Integer.parseInt.
                for (int j = 0; j < str.length(); ++j) {
                    if (str.charAt(j) == ',') {
                        array[rows][cols] = str.substring(cellStart, j);
                        ++cols;
                        cellStart = j + 1;
                    }
                    else if (str.charAt(j) == '\r') {
                        array[rows][cols] = str.substring(cellStart, j);
                        cols = 0;
                        if (str.charAt(j + 1) == '\n') {
                            ++j;
                        }
                        cellStart = j + 1;
                        ++rows;
                    }
                }
                return array;
            }
            catch (Throwable t) {}
        }
    }
    
    public synchronized void setFigureAction(final int map, final int action, final int index) {
        // An action beyond the figure's table is ignored, and the current action keeps playing.
        if (action >= MatadorCanvas.actionTables[index].getNumAction()) {
            return;
        }
        // Restarts the animation clock at currentTime and takes the action's frame count from its
        // table, for the update loops to compare with frameProgress.
        MatadorCanvas.frameProgress[index] = 0;
        MatadorCanvas.actionType[index] = action;
        MatadorCanvas.frameCount[index] = MatadorCanvas.actionTables[index].getNumFrame(MatadorCanvas.actionType[index]);
        MatadorCanvas.frameStart[index] = MatadorCanvas.currentTime;
    }
    
    public void resetFigure(final int index) {
        // Copies the base pose, offsets, distance and scale read from object.csv.
        MatadorCanvas.rotationX[index] = MatadorCanvas.baseRotationX[index];
        MatadorCanvas.rotationY[index] = MatadorCanvas.baseRotationY[index];
        MatadorCanvas.rotationZ[index] = MatadorCanvas.baseRotationZ[index];
        MatadorCanvas.offsetX[index] = MatadorCanvas.baseOffsetX[index];
        MatadorCanvas.offsetY[index] = MatadorCanvas.baseOffsetY[index];
        MatadorCanvas.distance[index] = MatadorCanvas.baseDistance[index];
        MatadorCanvas.scale[index] = MatadorCanvas.baseScale[index];
    }
    
    public void adjustLance(final int delta) {
        // Clamps the meter to 0 to 1000. Example: 980 + 30 gives 1000, and 40 - 50 gives 0.
        if (delta > 0) {
            if (MatadorCanvas.lanceMeter < 1000 - delta) {
                MatadorCanvas.lanceMeter += delta;
            }
            else {
                MatadorCanvas.lanceMeter = 1000;
            }
        }
        else if (MatadorCanvas.lanceMeter > -delta) {
            MatadorCanvas.lanceMeter += delta;
        }
        else {
            MatadorCanvas.lanceMeter = 0;
        }
    }
    
    public void adjustSword(final int delta) {
        // Same clamping to 0 to 1000 as adjustLance. Example: 790 + 30 gives 820, which unlocks
        // the sword.
        if (delta > 0) {
            if (MatadorCanvas.swordMeter < 1000 - delta) {
                MatadorCanvas.swordMeter += delta;
            }
            else {
                MatadorCanvas.swordMeter = 1000;
            }
        }
        else if (MatadorCanvas.swordMeter > -delta) {
            MatadorCanvas.swordMeter += delta;
        }
        else {
            MatadorCanvas.swordMeter = 0;
        }
    }
    
    public void adjustPower(final int delta) {
        // Clamps power to 0 to maxPower. A delta of 0 takes the decrease branch, so it changes
        // nothing except applying the floor below.
        if (delta > 0) {
            if (MatadorCanvas.power < MatadorCanvas.maxPower - delta) {
                MatadorCanvas.power += delta;
            }
            else {
                MatadorCanvas.power = MatadorCanvas.maxPower;
            }
        }
        else {
            if (MatadorCanvas.power > -delta) {
                MatadorCanvas.power += delta;
            }
            else {
                MatadorCanvas.power = 0;
            }
            // Unless the sword bonus is armed, power cannot fall below 10 after a decrease.
            if (!MatadorCanvas.bonusEnabled && MatadorCanvas.power <= 0) {
                MatadorCanvas.power = 10;
            }
        }
    }
    
    public void startBullRush() {
        // Starts a bull rush in state 7 for techniques 1, 2 and 4, clearing the verdict and the
        // sword bonus. Speed is the grade's base plus lanceMeter/100. Example: grade 1 with
        // lanceMeter 650 gives 46.
        final int d = MatadorCanvas.facingLeft ? -1 : 1;
        MatadorCanvas.passed = false;
        MatadorCanvas.perfectHit = false;
        MatadorCanvas.judged = false;
        MatadorCanvas.resultCode = 0;
        MatadorCanvas.bonusEnabled = false;
        if (MatadorCanvas.selectedGrade == 0) {
            MatadorCanvas.speed = 32 + MatadorCanvas.lanceMeter / 100;
        }
        else if (MatadorCanvas.selectedGrade == 1) {
            MatadorCanvas.speed = 40 + MatadorCanvas.lanceMeter / 100;
        }
        else {
            MatadorCanvas.speed = 48 + MatadorCanvas.lanceMeter / 100;
        }
        MatadorCanvas.judgedDistance = 768 * d;
        // Facing right turns both figures 2048 from their base Y rotation; facing left keeps the
        // base.
        MatadorCanvas.rotationY[0] = MatadorCanvas.baseRotationY[0] - (MatadorCanvas.facingLeft ? 0 : 2048);
        MatadorCanvas.rotationY[1] = MatadorCanvas.baseRotationY[1] - (MatadorCanvas.facingLeft ? 0 : 2048);
        MatadorCanvas.actionIndex[0] = 6;
        // Matador actions follow the chosen technique: capes (0 and 1) use 7, lance uses 8 and
        // sword uses 9.
        switch (MatadorCanvas.technique) {
            case 0:
            case 1: {
                MatadorCanvas.actionIndex[1] = 7;
                break;
            }
            case 4: {
                MatadorCanvas.actionIndex[1] = 9;
                break;
            }
            case 2: {
                MatadorCanvas.actionIndex[1] = 8;
                break;
            }
        }
        // Bull travel in updateBullPosition is timed from here. Example: speed 40 covers 0.2 units
        // per ms, so the bull reaches 340 after 2140 ms, 220 after 2740 ms and the unjudged-miss
        // line at 192 after 2880 ms.
        MatadorCanvas.stateStart = MatadorCanvas.currentTime;
        for (int i = 0; i < MatadorCanvas.figures.length; ++i) {
            this.setFigureAction(0, MatadorCanvas.actionIndex[i], i);
        }
        MatadorCanvas.state = 7;
    }
    
    public void startCapeApproach(final boolean doSetTime) {
        // Starts a cape approach in state 18 with the verdict cleared. Speed is recomputed from
        // the grade and lanceMeter.
        final int d = MatadorCanvas.facingLeft ? -1 : 1;
        MatadorCanvas.passed = false;
        MatadorCanvas.perfectHit = false;
        MatadorCanvas.judged = false;
        MatadorCanvas.resultCode = 0;
        if (MatadorCanvas.selectedGrade == 0) {
            MatadorCanvas.speed = 32 + MatadorCanvas.lanceMeter / 100;
        }
        else if (MatadorCanvas.selectedGrade == 1) {
            MatadorCanvas.speed = 40 + MatadorCanvas.lanceMeter / 100;
        }
        else {
            MatadorCanvas.speed = 48 + MatadorCanvas.lanceMeter / 100;
        }
        MatadorCanvas.judgedDistance = 768 * d;
        MatadorCanvas.rotationY[0] = MatadorCanvas.baseRotationY[0] - (MatadorCanvas.facingLeft ? 0 : 2048);
        MatadorCanvas.rotationY[1] = MatadorCanvas.baseRotationY[1] - (MatadorCanvas.facingLeft ? 0 : 2048);
        // With doSetTime false, as after a turn, stateStart keeps its rebased value so the bull
        // continues from its current distance.
        if (doSetTime) {
            MatadorCanvas.stateStart = MatadorCanvas.currentTime;
        }
        MatadorCanvas.actionIndex[0] = 6;
        MatadorCanvas.actionIndex[1] = 7;
        // The success panel waits off the left edge and below centre for the next pass.
        MatadorCanvas.panelX = -MatadorCanvas.panelImages[3].getWidth();
        MatadorCanvas.panelTop = this.getHeight() - MatadorCanvas.panelImages[3].getHeight() / 2;
        for (int i = 0; i < MatadorCanvas.figures.length; ++i) {
            this.setFigureAction(0, MatadorCanvas.actionIndex[i], i);
        }
        MatadorCanvas.state = 18;
    }
    
    public void startTrainingApproach(final boolean doSetTime) {
        // Starts a training approach in state 14 with the clip stopped and three loops allowed.
        // Training always uses the standing cape.
        if (MatadorCanvas.soundEnabled) {
            try {
                this.stopSound();
            }
            catch (Exception ex) {}
        }
        final int d = MatadorCanvas.facingLeft ? -1 : 1;
        MatadorCanvas.passed = false;
        MatadorCanvas.perfectHit = false;
        MatadorCanvas.judged = false;
        MatadorCanvas.resultCode = 0;
        MatadorCanvas.loopsLeft = 3;
        MatadorCanvas.judgedDistance = 768 * d;
        MatadorCanvas.technique = 0;
        MatadorCanvas.actionIndex[0] = 6;
        MatadorCanvas.actionIndex[1] = 7;
        MatadorCanvas.panelX = -MatadorCanvas.panelImages[3].getWidth();
        MatadorCanvas.panelTop = this.getHeight() - MatadorCanvas.panelImages[3].getHeight() / 2;
        // On a first start the matador is reset, the bull is placed at 768 on the incoming side
        // with speed 40 and the score is cleared. After a turn only the verdict and actions
        // restart.
        if (doSetTime) {
            this.resetFigure(1);
            MatadorCanvas.offsetX[0] = -64 * d;
            MatadorCanvas.distance[0] = 768 * d;
            MatadorCanvas.speed = 40;
            MatadorCanvas.stateStart = MatadorCanvas.currentTime;
            MatadorCanvas.score = 0;
        }
        MatadorCanvas.rotationY[0] = MatadorCanvas.baseRotationY[0] - (MatadorCanvas.facingLeft ? 0 : 2048);
        MatadorCanvas.rotationY[1] = MatadorCanvas.baseRotationY[1] - (MatadorCanvas.facingLeft ? 0 : 2048);
        for (int i = 0; i < MatadorCanvas.figures.length; ++i) {
            this.setFigureAction(0, MatadorCanvas.actionIndex[i], i);
        }
        MatadorCanvas.state = 14;
    }
    
    public void startGame() {
        // Returns to the title in state 3: clears the round's points, resets both figures and the
        // draw order, and plays clip 2.
        MatadorCanvas.timeBonus = 0;
        MatadorCanvas.basePoints = 0;
        this.setSoftKey(0, " ");
        this.setSoftKey(1, "QUIT");
        for (int i = 0; i < MatadorCanvas.figures.length; ++i) {
            this.resetFigure(i);
            MatadorCanvas.drawOrder[i] = i;
        }
        if (MatadorCanvas.soundEnabled) {
            this.playSound(2, false);
        }
        MatadorCanvas.state = 3;
    }
    
    public void openMenu(final int cursor) {
        // Opens the main menu in state 4 with the given item highlighted, and resets the direction
        // and the streak.
        this.setSoftKey(0, " ");
        this.setSoftKey(1, "QUIT");
        MatadorCanvas.facingLeft = false;
        MatadorCanvas.menuCursor = cursor;
        MatadorCanvas.menuScroll = 0;
        MatadorCanvas.stateStart = MatadorCanvas.currentTime;
        MatadorCanvas.streak = 0;
        MatadorCanvas.highlightWidth = 0;
        MatadorCanvas.highlightHeight = 0;
        MatadorCanvas.state = 4;
    }
    
    public void openHelpMenu(final int cursor) {
        // Opens the help list in state 8 with the given entry highlighted.
        MatadorCanvas.menuCursor = cursor;
        MatadorCanvas.menuScroll = 0;
        MatadorCanvas.state = 8;
    }
    
    public void openInfo(final int menuType) {
        // 0 opens the about text in state 9 and 1 the controls in state 10. Any other value only
        // resets the cursor.
        MatadorCanvas.menuCursor = 0;
        MatadorCanvas.menuScroll = 0;
        if (menuType == 0) {
            MatadorCanvas.state = 9;
        }
        else if (menuType == 1) {
            MatadorCanvas.state = 10;
        }
    }
    
    public void openScoreScreen() {
        // Fills the value rows under each grade label, at indices 1, 4 and 7, and puts the
        // training high score in the last row.
        for (int i = 0; i <= 2; ++i) {
            MatadorCanvas.rankingItems[i * 3 + 1] = String.valueOf(MatadorCanvas.bestScores[i]).concat("pt");
        }
        MatadorCanvas.rankingItems[MatadorCanvas.rankingItems.length - 1] = "Score: ".concat(String.valueOf(MatadorCanvas.highScore));
        MatadorCanvas.menuScroll = 0;
        MatadorCanvas.menuCursor = 0;
        MatadorCanvas.state = 13;
    }
    
    public void finishExchange() {
        // Ends an exchange: scores the pass or resets the streak, applies the technique's meter
        // changes, queues the outcome actions and panel, and moves to state 16.
        if (MatadorCanvas.trainingMode) {
            this.setSoftKey(0, " ");
        }
        else {
            this.setSoftKey(0, "MENU");
        }
        this.setSoftKey(1, "QUIT");
        MatadorCanvas.rotationY[0] = MatadorCanvas.baseRotationY[0] - (MatadorCanvas.facingLeft ? 0 : 2048);
        MatadorCanvas.rotationY[1] = MatadorCanvas.baseRotationY[1] - (MatadorCanvas.facingLeft ? 0 : 2048);
        if (!MatadorCanvas.trainingMode) {
            if (MatadorCanvas.passed) {
                // Repeating the previous technique raises comboCount, capped at 5, which cuts the
                // points by up to half. A failure resets lastTechnique to -1, which no technique uses,
                // so the next pass does not count as a repeat.
                if (MatadorCanvas.lastTechnique == MatadorCanvas.technique) {
                    ++MatadorCanvas.comboCount;
                }
                else {
                    MatadorCanvas.comboCount = 0;
                }
                if (MatadorCanvas.comboCount > 5) {
                    MatadorCanvas.comboCount = 5;
                }
                // Example: a perfect hit with streak 3 and no combo gives 100*2*13/10*10/10 = 260,
                // and a combo of 2 cuts it to 208.
                MatadorCanvas.basePoints += 100 * (MatadorCanvas.perfectHit ? 2 : 1) * (MatadorCanvas.streak + 10) / 10 * (10 - MatadorCanvas.comboCount) / 10;
                MatadorCanvas.lastTechnique = MatadorCanvas.technique;
                ++MatadorCanvas.streak;
            }
            else {
                MatadorCanvas.streak = 0;
                MatadorCanvas.lastTechnique = -1;
                MatadorCanvas.comboCount = 0;
            }
        }
        switch (MatadorCanvas.technique) {
            // Technique 0 gets bull action 9 and matador action 10 here whatever passed is, since
            // its passes are scored in resolveCapeHit. Outside training this applies only the
            // power floor, sword -100 and lance -50 times passes plus one. Example: after two
            // passes lance drops 150.
            case 0: {
                MatadorCanvas.actionIndex[0] = 9;
                MatadorCanvas.actionIndex[1] = 10;
                if (!MatadorCanvas.trainingMode) {
                    this.adjustPower(0);
                    this.adjustSword(-100);
                    this.adjustLance(-50 * (MatadorCanvas.passCount + 1));
                    break;
                }
                break;
            }
            // Crouching cape: a pass costs power 10 and gains sword 30 and lance 70, while a miss
            // costs sword 150 and lance 50.
            case 1: {
                MatadorCanvas.actionIndex[0] = (MatadorCanvas.passed ? 0 : 9);
                MatadorCanvas.actionIndex[1] = (MatadorCanvas.passed ? MatadorCanvas.technique : 10);
                this.adjustPower(MatadorCanvas.passed ? (-10 * (MatadorCanvas.perfectHit ? 1 : 1)) : 0);
                this.adjustSword(MatadorCanvas.passed ? (30 * (MatadorCanvas.perfectHit ? 1 : 1)) : (-150));
                this.adjustLance(MatadorCanvas.passed ? (70 * (MatadorCanvas.perfectHit ? 1 : 1)) : (-50));
                break;
            }
            // Lance: a pass costs power 80 and lance 200 and gains sword 50, with matador action 3
            // for a perfect hit. A miss costs sword 150 and lance 50.
            case 2: {
                MatadorCanvas.actionIndex[0] = (MatadorCanvas.passed ? 1 : 9);
                MatadorCanvas.actionIndex[1] = (MatadorCanvas.passed ? (MatadorCanvas.perfectHit ? 3 : MatadorCanvas.technique) : 10);
                this.adjustPower(MatadorCanvas.passed ? (-80 * (MatadorCanvas.perfectHit ? 1 : 1)) : 0);
                this.adjustSword(MatadorCanvas.passed ? (50 * (MatadorCanvas.perfectHit ? 1 : 1)) : (-150));
                this.adjustLance(MatadorCanvas.passed ? (-200 * (MatadorCanvas.perfectHit ? 1 : 1)) : (-50));
                break;
            }
            // Sword: the judged rush passes with matador action 4, which later opens the swing
            // meter, and the swing result then plays action 5 or 10. A miss costs sword 400 and
            // lance 150.
            case 4: {
                MatadorCanvas.actionIndex[0] = (MatadorCanvas.passed ? 2 : 9);
                if (MatadorCanvas.bonusEnabled) {
                    MatadorCanvas.actionIndex[1] = (MatadorCanvas.passed ? 5 : 10);
                }
                else {
                    MatadorCanvas.actionIndex[1] = (MatadorCanvas.passed ? MatadorCanvas.technique : 10);
                }
                this.adjustPower(MatadorCanvas.passed ? 0 : 0);
                this.adjustSword(MatadorCanvas.passed ? 0 : (-400));
                this.adjustLance(MatadorCanvas.passed ? 0 : (-150));
                // Only a successful sword pass arms the bonus. This both allows the follow-up in
                // updateOutcome and removes the power floor.
                MatadorCanvas.bonusEnabled = MatadorCanvas.passed;
                break;
            }
        }
        // Success and failure panels start off opposite sides for their slides in updateOutcome.
        if (MatadorCanvas.passed) {
            MatadorCanvas.panelX = -MatadorCanvas.panelImages[3].getWidth();
            MatadorCanvas.panelTop = this.getHeight() - MatadorCanvas.panelImages[3].getHeight() / 2;
        }
        else {
            MatadorCanvas.panelX = this.getWidth() + MatadorCanvas.panelImages[1].getWidth();
            MatadorCanvas.panelTop = -MatadorCanvas.panelImages[1].getHeight() / 2;
        }
        MatadorCanvas.stateStart = MatadorCanvas.currentTime;
        this.setFigureAction(0, MatadorCanvas.actionIndex[0], 0);
        this.setFigureAction(0, MatadorCanvas.actionIndex[1], 1);
        MatadorCanvas.state = 16;
        // Chooses a clip by outcome: 0 on failure. On a pass, clip 3 plays for a perfect hit with
        // matador action 1 to 3; otherwise action 1 plays 7, actions 2 and 3 play 1, and actions 6
        // and 5 play their own numbers.
        if (MatadorCanvas.soundEnabled) {
            MatadorCanvas.musicState = 2;
            if (MatadorCanvas.passed) {
                switch (MatadorCanvas.actionType[1]) {
                    case 1: {
                        if (MatadorCanvas.perfectHit) {
                            this.playSound(3, false);
                            break;
                        }
                        this.playSound(7, false);
                        break;
                    }
                    case 2:
                    case 3: {
                        if (MatadorCanvas.perfectHit) {
                            this.playSound(3, false);
                        }
                        else {
                            this.playSound(1, false);
                        }
                        System.out.println("PLAY3");
                        break;
                    }
                    case 6: {
                        this.playSound(6, false);
                        break;
                    }
                    case 5: {
                        this.playSound(5, false);
                        break;
                    }
                }
            }
            else {
                this.playSound(0, false);
            }
        }
        // Vibration is started only on failure; updateOutcome or the state 16 keys switch it
        // off.
        if (MatadorCanvas.vibrationEnabled && !MatadorCanvas.passed) {
            DeviceControl.getDefaultDeviceControl().setDeviceActive(4, true);
        }
    }
    
    public void openGradeSelect() {
        // Prepares a new round in state 2: three chances, lanceMeter 500, swordMeter 300, grade 0
        // power 800 and speed 37, and the bull on action 6 at distance -768.
        if (MatadorCanvas.soundEnabled) {
            try {
                this.stopSound();
            }
            catch (Exception ex) {}
        }
        MatadorCanvas.selectedGrade = 0;
        MatadorCanvas.chances = 3;
        MatadorCanvas.lanceMeter = 500;
        MatadorCanvas.speed = 32 + MatadorCanvas.lanceMeter / 100;
        MatadorCanvas.maxPower = 800;
        MatadorCanvas.power = 800;
        MatadorCanvas.swordMeter = 300;
        MatadorCanvas.stateStart = MatadorCanvas.currentTime;
        MatadorCanvas.bonusEnabled = false;
        MatadorCanvas.distance[0] = -768;
        MatadorCanvas.actionIndex[0] = 6;
        this.setFigureAction(0, MatadorCanvas.actionIndex[0], 0);
        MatadorCanvas.state = 2;
    }
    
    public void startTechniqueChoice() {
        // Opens the choice screen in state 5: clears the previous choice and the button
        // highlights, resets the bull and starts its waiting action 4.
        this.setSoftKey(0, "MENU");
        this.setSoftKey(1, "QUIT");
        MatadorCanvas.menuCursor = 0;
        MatadorCanvas.menuScroll = 0;
        MatadorCanvas.technique = 0;
        MatadorCanvas.loopsLeft = 3;
        for (int i = 0; i < MatadorCanvas.keysHeld.length; ++i) {
            MatadorCanvas.keysHeld[i] = false;
        }
        MatadorCanvas.techniqueChosen = false;
        this.resetFigure(0);
        MatadorCanvas.actionIndex[0] = 4;
        this.setFigureAction(0, MatadorCanvas.actionIndex[0], 0);
        MatadorCanvas.state = 5;
    }
    
    public void afterExchange() {
        // passCount resets, so the next standing-cape series counts from zero.
        this.setSoftKey(0, " ");
        this.setSoftKey(1, "QUIT");
        MatadorCanvas.passCount = 0;
        // A judged exchange with the sword bonus armed ends the round as a win. Otherwise a
        // failure costs a chance, and with none left play goes to the lose screen in state 15.
        if (MatadorCanvas.bonusEnabled && MatadorCanvas.judged) {
            this.endRound();
        }
        else {
            if (!MatadorCanvas.passed) {
                --MatadorCanvas.chances;
            }
            if (MatadorCanvas.chances <= 0) {
                MatadorCanvas.state = 15;
            }
            else {
                this.startTechniqueChoice();
            }
        }
    }
    
    public void endRound() {
        // Opens the round-end curtain in state 19 with the clip stopped and the score totalled.
        this.setSoftKey(0, " ");
        this.setSoftKey(1, "QUIT");
        if (MatadorCanvas.soundEnabled) {
            try {
                this.stopSound();
            }
            catch (Exception ex) {}
        }
        MatadorCanvas.curtainY = 0;
        MatadorCanvas.stateStart = MatadorCanvas.currentTime;
        MatadorCanvas.gameOverShown = false;
        MatadorCanvas.panelOpen = false;
        if (MatadorCanvas.passed) {
            // The time bonus is ten points per whole second left, and only after a win. Example:
            // 83.4 s left gives 830.
            MatadorCanvas.timeBonus = (int)((MatadorCanvas.deadline - MatadorCanvas.currentTime) / 1000L) * 10;
        }
        else {
            MatadorCanvas.timeBonus = 0;
        }
        MatadorCanvas.totalScore = MatadorCanvas.basePoints + MatadorCanvas.timeBonus;
        // Capped at 65535.
        if (MatadorCanvas.totalScore > 65535) {
            MatadorCanvas.totalScore = 65535;
        }
        // A new best for the grade is saved at once.
        if (MatadorCanvas.totalScore > MatadorCanvas.bestScores[MatadorCanvas.selectedGrade]) {
            MatadorCanvas.bestScores[MatadorCanvas.selectedGrade] = MatadorCanvas.totalScore;
            this.saveRecords();
        }
        MatadorCanvas.state = 19;
    }
    
    public void openPauseMenu() {
        // Stores the state, its elapsed time and the deadline offset so resuming can rebase them,
        // then starts the pause curtain in state 6 with both soft keys removed.
        this.setSoftKey(0, "");
        this.setSoftKey(1, "");
        MatadorCanvas.savedState = MatadorCanvas.state;
        MatadorCanvas.savedElapsed = MatadorCanvas.currentTime - MatadorCanvas.stateStart;
        MatadorCanvas.savedDeadlineOffset = MatadorCanvas.currentTime - MatadorCanvas.deadline;
        MatadorCanvas.curtainY = 0;
        MatadorCanvas.panelOpen = false;
        MatadorCanvas.menuCursor = 0;
        MatadorCanvas.menuScroll = 0;
        MatadorCanvas.stateStart = MatadorCanvas.currentTime;
        MatadorCanvas.highlightWidth = 0;
        MatadorCanvas.highlightHeight = 0;
        MatadorCanvas.state = 6;
    }
    
    public void startSwordTiming() {
        // Opens the swing meter in state 17. Lower power gives more target windows: at least 70
        // percent of maxPower gives one, at least 20 percent two, and less gives three. Example:
        // 650 of 1000 gives two windows, slots 3-4 and 7-8.
        MatadorCanvas.judged = false;
        MatadorCanvas.reachedEnd = false;
        MatadorCanvas.stateStart = MatadorCanvas.currentTime;
        if (MatadorCanvas.power >= MatadorCanvas.maxPower * 7 / 10) {
            MatadorCanvas.difficulty = 0;
            for (int i = 0; i < MatadorCanvas.swordSlots.length; ++i) {
                if (i == 5 || i == 6) {
                    MatadorCanvas.swordSlots[i] = true;
                }
                else {
                    MatadorCanvas.swordSlots[i] = false;
                }
            }
        }
        else if (MatadorCanvas.power >= MatadorCanvas.maxPower * 2 / 10) {
            MatadorCanvas.difficulty = 1;
            for (int i = 0; i < MatadorCanvas.swordSlots.length; ++i) {
                if (i == 3 || i == 4 || i == 7 || i == 8) {
                    MatadorCanvas.swordSlots[i] = true;
                }
                else {
                    MatadorCanvas.swordSlots[i] = false;
                }
            }
        }
        else {
            MatadorCanvas.difficulty = 2;
            for (int i = 0; i < MatadorCanvas.swordSlots.length; ++i) {
                if (i == 1 || i == 2 || i == 5 || i == 6 || i == 9 || i == 10) {
                    MatadorCanvas.swordSlots[i] = true;
                }
                else {
                    MatadorCanvas.swordSlots[i] = false;
                }
            }
        }
        // The matador's action type is written directly, without restarting its frame clock.
        MatadorCanvas.actionType[1] = 5;
        MatadorCanvas.state = 17;
    }
    
    // Returns 128 after a successful pass, 255 after a failed one, otherwise the given code.
    public int resolveBullRush(final int currentCode) {
        // After a key press the exchange ends at once with that verdict. Without one, a bull
        // closer than 192 units counts as a miss, and until then the bull keeps action 6 queued.
        final int d = MatadorCanvas.facingLeft ? -1 : 1;
        if (MatadorCanvas.judged) {
            this.finishExchange();
            if (MatadorCanvas.passed) {
                return 128;
            }
            return 255;
        }
        else {
            if (MatadorCanvas.distance[0] * d < 192) {
                this.finishExchange();
                return 255;
            }
            MatadorCanvas.actionIndex[0] = 6;
            return currentCode;
        }
    }
    
    // Judges a cape pass by the bull's distance; returns the new result code for this exchange.
    public int resolveCapeHit(final int currentCode) {
        // A judged miss ends the exchange once. A bull more than 192 away keeps running with code
        // 1, and one more than 500 past with its loops used up queues the turn, action 7, as code
        // 4. Within that band an unjudged bull is a miss and a judged pass is handled below.
        final int d = MatadorCanvas.facingLeft ? -1 : 1;
        if (MatadorCanvas.judged && !MatadorCanvas.passed) {
            if (currentCode == 255) {
                return currentCode;
            }
            this.finishExchange();
            return 255;
        }
        else if (MatadorCanvas.distance[0] * d > 192) {
            if (currentCode == 1) {
                return currentCode;
            }
            MatadorCanvas.actionIndex[0] = 6;
            return 1;
        }
        else if (MatadorCanvas.distance[0] * d > 692 || MatadorCanvas.distance[0] * d < -500) {
            if (currentCode == 4) {
                return currentCode;
            }
            if (MatadorCanvas.loopsLeft <= 0) {
                MatadorCanvas.actionIndex[0] = 7;
                return 4;
            }
            return currentCode;
        }
        else {
            if (!MatadorCanvas.judged) {
                this.finishExchange();
                return 255;
            }
            if (MatadorCanvas.passed) {
                if (currentCode == 3) {
                    return currentCode;
                }
                // Once the pass animation is playing, the run and cape-ready actions are queued
                // for when it ends, and code 3 holds from then on.
                if (MatadorCanvas.actionType[1] == MatadorCanvas.technique) {
                    MatadorCanvas.actionIndex[0] = 6;
                    MatadorCanvas.actionIndex[1] = 7;
                    return 3;
                }
                if (currentCode == 128) {
                    return currentCode;
                }
                // First frame after a judged pass: both pass animations start and the pass is
                // scored once, and code 128 makes later frames skip this block.
                MatadorCanvas.actionIndex[0] = 0;
                MatadorCanvas.actionIndex[1] = MatadorCanvas.technique;
                for (int i = 0; i < MatadorCanvas.figures.length; ++i) {
                    this.setFigureAction(0, MatadorCanvas.actionIndex[i], i);
                }
                // Training speeds the bull by one per pass, up to 72, and counts the pass.
                if (MatadorCanvas.trainingMode) {
                    if (MatadorCanvas.speed < 72) {
                        ++MatadorCanvas.speed;
                    }
                    ++MatadorCanvas.score;
                }
                else {
                    // Each pass costs 10 power. Sword and lance grow by 30 and 30 on the first
                    // pass, 40 and 30 on the second, 50 and 30 on the third and 90 and 100 on the
                    // fourth.
                    ++MatadorCanvas.passCount;
                    this.adjustPower(-10 * (MatadorCanvas.perfectHit ? 1 : 1));
                    // The combo is checked on the series' first pass only.
                    if (MatadorCanvas.passCount == 1) {
                        if (MatadorCanvas.technique == MatadorCanvas.lastTechnique) {
                            ++MatadorCanvas.comboCount;
                        }
                        else {
                            MatadorCanvas.comboCount = 0;
                        }
                        if (MatadorCanvas.comboCount > 5) {
                            MatadorCanvas.comboCount = 5;
                        }
                        this.adjustSword(30 * (MatadorCanvas.perfectHit ? 1 : 1));
                        this.adjustLance(30 * (MatadorCanvas.perfectHit ? 1 : 1));
                    }
                    else if (MatadorCanvas.passCount == 2) {
                        this.adjustSword(40 * (MatadorCanvas.perfectHit ? 1 : 1));
                        this.adjustLance(30 * (MatadorCanvas.perfectHit ? 1 : 1));
                    }
                    else if (MatadorCanvas.passCount == 3) {
                        this.adjustSword(50 * (MatadorCanvas.perfectHit ? 1 : 1));
                        this.adjustLance(30 * (MatadorCanvas.perfectHit ? 1 : 1));
                    }
                    else if (MatadorCanvas.passCount == 4) {
                        this.adjustSword(90 * (MatadorCanvas.perfectHit ? 1 : 1));
                        this.adjustLance(100 * (MatadorCanvas.perfectHit ? 1 : 1));
                    }
                    MatadorCanvas.basePoints += 100 * (MatadorCanvas.perfectHit ? 2 : 1) * (MatadorCanvas.streak + 10) / 10 * (10 - MatadorCanvas.comboCount) / 10;
                    MatadorCanvas.lastTechnique = MatadorCanvas.technique;
                    ++MatadorCanvas.streak;
                }
                // Starts the timing of the success panel's slide.
                MatadorCanvas.lastHitTime = MatadorCanvas.currentTime;
                // An ordinary pass sets musicState 1, so run replays clip 6 for the rest of the
                // approach. A perfect pass plays clip 3 and sets 2.
                if (MatadorCanvas.soundEnabled) {
                    if (!MatadorCanvas.perfectHit) {
                        this.playSound(6, false);
                        MatadorCanvas.musicState = 1;
                    }
                    else {
                        this.playSound(3, false);
                        MatadorCanvas.musicState = 2;
                    }
                }
                return 128;
            }
            if (currentCode == 4) {
                return currentCode;
            }
            if (MatadorCanvas.loopsLeft <= 0) {
                MatadorCanvas.actionIndex[0] = 7;
                return 4;
            }
            return currentCode;
        }
    }
    
    public void updateBullPosition() {
        // While the bull turns with action 7, its distance is held and its side offset is eased by
        // animation progress until it passes the bound in the condition.
        final int d = MatadorCanvas.facingLeft ? -1 : 1;
        if (MatadorCanvas.actionType[0] == 7) {
            if (-MatadorCanvas.offsetX[0] * d < (-MatadorCanvas.distance[0] * -64 / 768 + (-MatadorCanvas.midlet.absoluteValue(MatadorCanvas.distance[0]) + 768) * 40 * d / 768) * d) {
                MatadorCanvas.offsetX[0] = MatadorCanvas.frameProgress[0] * (-MatadorCanvas.distance[0] * -64 / 768 + (-MatadorCanvas.midlet.absoluteValue(MatadorCanvas.distance[0]) + 768) * 40 * d / 768) / MatadorCanvas.frameCount[0] + (MatadorCanvas.distance[0] * -64 / 768 + (-MatadorCanvas.midlet.absoluteValue(MatadorCanvas.distance[0]) + 768) * 40 * d / 768);
            }
            return;
        }
        // Otherwise the bull runs from 768 on the incoming side at speed/200 units per ms and
        // stops updating once it is 768 past.
        if (MatadorCanvas.distance[0] * d > -768) {
            MatadorCanvas.distance[0] = -(int)(MatadorCanvas.currentTime - MatadorCanvas.stateStart) * MatadorCanvas.speed * d / 200 + 768 * d;
            // With a cape action playing, the side offset moves from -64 times d at 768 to 64
            // times d at -768, plus a term of 40*d scaled by 768 minus midlet.absoluteValue of the
            // distance, over 768. Other actions use only the straight part.
            if (MatadorCanvas.actionType[1] == 7 || MatadorCanvas.actionType[1] == 0 || MatadorCanvas.actionType[1] == 1) {
                MatadorCanvas.offsetX[0] = MatadorCanvas.distance[0] * -64 / 768 + (-MatadorCanvas.midlet.absoluteValue(MatadorCanvas.distance[0]) + 768) * 40 * d / 768;
            }
            else {
                MatadorCanvas.offsetX[0] = MatadorCanvas.distance[0] * -64 / 768;
            }
        }
    }
    
    public void updateOutcomeOffsets() {
        // Moves the figures during the outcome animation.
        final int d = MatadorCanvas.facingLeft ? -1 : 1;
        if (MatadorCanvas.actionType[1] == 6) {
            // Matador action 6 moves him forward at 60 units per second until he is 96 units
            // past his base distance.
            if (-MatadorCanvas.distance[1] * d < 96) {
                MatadorCanvas.distance[1] = (int)(MatadorCanvas.currentTime - MatadorCanvas.stateStart) * 30 * 2 * d / 1000 + MatadorCanvas.baseDistance[1];
            }
            return;
        }
        // The bull carries on from 230 on the incoming side at the approach rate. Its side offset
        // uses half the approach slope, plus 40*d for cape actions.
        MatadorCanvas.distance[0] = -(int)(MatadorCanvas.currentTime - MatadorCanvas.stateStart) * MatadorCanvas.speed * d / 200 + 230 * d;
        if (MatadorCanvas.actionType[1] == 7 || MatadorCanvas.actionType[1] == 0 || MatadorCanvas.actionType[1] == 1) {
            MatadorCanvas.offsetX[0] = MatadorCanvas.distance[0] * -64 / 768 / 2 + 40 * d;
        }
        else {
            MatadorCanvas.offsetX[0] = MatadorCanvas.distance[0] * -64 / 768 / 2;
        }
        // The matador steps up to 32 units aside at speed/750 units per ms: in the -d direction
        // for lance actions 2 and 3 and failure action 10, in the +d direction for sword actions 4
        // and 5. Example: speed 40 reaches 32 after 600 ms.
        if (MatadorCanvas.actionType[1] == 2 || MatadorCanvas.actionType[1] == 3) {
            if (-MatadorCanvas.offsetX[1] * d < 32) {
                MatadorCanvas.offsetX[1] = -(int)(MatadorCanvas.currentTime - MatadorCanvas.stateStart) * MatadorCanvas.speed * d / 750;
            }
        }
        else if (MatadorCanvas.actionType[1] == 4 || MatadorCanvas.actionType[1] == 5) {
            if (MatadorCanvas.offsetX[1] * d < 32) {
                MatadorCanvas.offsetX[1] = (int)(MatadorCanvas.currentTime - MatadorCanvas.stateStart) * MatadorCanvas.speed * d / 750;
            }
        }
        else if (MatadorCanvas.actionType[1] == 10 && -MatadorCanvas.offsetX[1] * d < 32) {
            MatadorCanvas.offsetX[1] = -(int)(MatadorCanvas.currentTime - MatadorCanvas.stateStart) * MatadorCanvas.speed * d / 750;
        }
    }
    
    public void setSoftKey(final int key, final String text) {
        // Replaces the command for this soft key; an empty label removes it without adding a new
        // one. New commands are screen commands with priority key + 1.
        this.removeCommand(this.softCommands[key]);
        this.softLabels[key] = text;
        if (!text.equals("")) {
            this.softCommands[key] = new Command(text, 1, key + 1);
            this.addCommand(this.softCommands[key]);
            this.setCommandListener(this);
        }
    }
    
    public void playSound(final int player, final boolean loop) {
        // Stops and deallocates the current clip first, so only one clip plays. loop true repeats
        // without end and false plays once. The clip is realized again because stopSound may have
        // deallocated it.
        try {
            this.stopSound();
            if (loop) {
                this.players[player].setLoopCount(-1);
            }
            else {
                this.players[player].setLoopCount(1);
            }
            this.players[player].realize();
            try {
                this.players[player].start();
            }
            catch (Exception ex) {}
            // Recorded even if start failed, so stopSound and the six-second replay act on this
            // clip.
            MatadorCanvas.currentPlayer = player;
            MatadorCanvas.lastPlayTime = MatadorCanvas.currentTime;
        }
        catch (Exception ex) {}
    }
    
    public void stopSound() {
        // deallocate is outside the try, so its exceptions reach the caller; every call in this
        // class wraps stopSound in its own try block.
        try {
            this.players[MatadorCanvas.currentPlayer].stop();
        }
        catch (Exception ex) {}
        this.players[MatadorCanvas.currentPlayer].deallocate();
    }
    
    public void pauseSound() {
        // Stops the current clip without deallocating it, so resumeSound can start it again.
        try {
            this.players[MatadorCanvas.currentPlayer].stop();
        }
        catch (Exception ex) {}
    }
    
    public void resumeSound() {
        try {
            this.players[MatadorCanvas.currentPlayer].start();
        }
        catch (Exception ex) {}
    }
    
    static {
        MatadorCanvas.panelImages = null;
        MatadorCanvas.spriteImages = new Image[5];
        MatadorCanvas.clapImages = new Image[4];
        MatadorCanvas.downButtonImages = new Image[2];
        MatadorCanvas.upButtonImages = new Image[2];
        MatadorCanvas.leftButtonImages = new Image[2];
        MatadorCanvas.rightButtonImages = new Image[2];
        MatadorCanvas.currentPlayer = 0;
        MatadorCanvas.lastPlayTime = 0L;
        MatadorCanvas.soundEnabled = false;
        MatadorCanvas.vibrationEnabled = false;
        MatadorCanvas.panelX = 0;
        MatadorCanvas.panelTop = 0;
        MatadorCanvas.ready = false;
        MatadorCanvas.currentTime = 0L;
        MatadorCanvas.frameStart = null;
        MatadorCanvas.state = 0;
        MatadorCanvas.savedState = 0;
        MatadorCanvas.figures = null;
        MatadorCanvas.texture = null;
        MatadorCanvas.actionTables = null;
        MatadorCanvas.viewTrans = new AffineTrans();
        // The camera sits at z 4096 looking along -z with y up, and drawFigure passes these
        // vectors to setViewTrans.
        cameraPosition = new Vector3D(0, 0, 4096);
        cameraDirection = new Vector3D(0, 0, -1);
        cameraUp = new Vector3D(0, 4096, 0);
        MatadorCanvas.frameProgress = null;
        MatadorCanvas.frameCount = null;
        MatadorCanvas.actionIndex = null;
        MatadorCanvas.actionType = null;
        MatadorCanvas.rotationX = null;
        MatadorCanvas.rotationY = null;
        MatadorCanvas.rotationZ = null;
        MatadorCanvas.baseRotationX = null;
        MatadorCanvas.baseRotationY = null;
        MatadorCanvas.baseRotationZ = null;
        MatadorCanvas.offsetX = null;
        MatadorCanvas.offsetY = null;
        MatadorCanvas.distance = null;
        MatadorCanvas.baseOffsetX = null;
        MatadorCanvas.baseOffsetY = null;
        MatadorCanvas.baseDistance = null;
        MatadorCanvas.scale = null;
        MatadorCanvas.baseScale = null;
        MatadorCanvas.visibleRows = 0;
        MatadorCanvas.menuCursor = 0;
        MatadorCanvas.menuScroll = 0;
        mainMenuItems = new String[] { "G A M E", "T R A I N I N G", "R A N K I N G", "H E L P", "O P T I O N" };
        helpItems = new String[] { "About the game", "Controls" };
        // The blank entries are the value rows where the options screen writes ON or OFF.
        optionItems = new String[] { "SOUND", "", "VIBRATION", "" };
        pauseMenuItems = new String[] { "Back to game", "Back to title screen", "Quit game" };
        // Each grade label is followed by its score row and a spacer. openScoreScreen fills rows
        // 1, 4 and 7 and the last row.
        rankingItems = new String[] { "Beginner", "", "", "Intermediate", "", "", "Advance", "", "", "Training", "" };
        MatadorCanvas.chances = 0;
        aboutLines = new String[] { "3D Matador is a", "bullfighting", "application.", "Make a show look", "sizzling by splendid", "action of passing a", "bull with a", "matador's cape", "and beautiful", "lance/sword", "techniques.", "", "There are two", "modes available:", "Normal mode -Fight", "with a bull in", "different difficulty", "levels.", "Training mode -Passing", "a bull with a cape." };
        controlLines = new String[] { "Select the grade", "of your bull and", "start the game. The", "technique option", "screen will", "appear. There is a", "[+] key shown at the", "bottom left of the", "screen, the blinking", "directions represent", "the techniques you can", "currently select. The", "corresponded keys", "are listed below.", "Up key (2): Move a", "cape by standing", "Down key (8): Move", "a cape by", "squatting down", "Left key (4):", "Lance fighting", "Right key (6):", "Sword fighting", "", "Lance fighting and", "sword fighting become ", "available by meeting", "the specific condition.", "Also the bull can be", "killed only if the", "matador's action is", "succeeded. If he", "succeeds, then the", "game is cleared.", "", "After selecting the", "technique, the action", "screen will appear.", "Press \"select\" button", " or 5 Key by", "referring to the action", "bar displayed onto the", "upper screen, hit the", "action, and kill the", "bull within the time", "limit (5 minutes).If ", "you fail to kill 3 ", "times, the", "game is over." };
        MatadorCanvas.selectedGrade = 0;
        MatadorCanvas.speed = 0;
        MatadorCanvas.power = 0;
        MatadorCanvas.maxPower = 0;
        MatadorCanvas.lanceMeter = 0;
        MatadorCanvas.swordMeter = 0;
        MatadorCanvas.technique = 0;
        MatadorCanvas.lastTechnique = 0;
        MatadorCanvas.comboCount = 0;
        MatadorCanvas.drawOrder = null;
        MatadorCanvas.passed = false;
        MatadorCanvas.judgedDistance = 0;
        MatadorCanvas.judged = false;
        MatadorCanvas.resultCode = 0;
        MatadorCanvas.swingPosition = 0;
        MatadorCanvas.facingLeft = false;
        // keysHeld and swordSlots are allocated here, before any constructor clears them.
        MatadorCanvas.keysHeld = new boolean[4];
        MatadorCanvas.techniqueChosen = false;
        MatadorCanvas.passCount = 0;
        MatadorCanvas.swordSlots = new boolean[12];
        MatadorCanvas.reachedEnd = false;
        MatadorCanvas.bonusEnabled = false;
        MatadorCanvas.difficulty = 0;
        MatadorCanvas.timeBonus = 0;
        MatadorCanvas.basePoints = 0;
        MatadorCanvas.totalScore = 0;
        MatadorCanvas.curtainY = 0;
        MatadorCanvas.gameOverShown = false;
        MatadorCanvas.panelOpen = false;
        MatadorCanvas.bestScores = new int[3];
        MatadorCanvas.highlightWidth = 0;
        MatadorCanvas.highlightHeight = 0;
        MatadorCanvas.trainingMode = false;
        MatadorCanvas.perfectHit = false;
        MatadorCanvas.loopsLeft = 0;
        MatadorCanvas.score = 0;
        MatadorCanvas.highScore = 0;
        MatadorCanvas.deadline = 0L;
        MatadorCanvas.loading = false;
        MatadorCanvas.streak = 0;
    }
}
