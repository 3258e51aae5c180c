/*
 * Runs the front end as a state machine kept in state. It shows an operator logo, then a splash
 * image, for up to 20 frames each, then an animated splash with two bouncing sprites, then a
 * single-entry rotating main menu. From the menu it opens options, best times, text from /help.txt
 * and /about.txt, and a gallery. update advances timers and loads images lazily for the current
 * state, paint draws that state, and keyPressed moves between states, filling dialogLines and a
 * Menu for the options and text views. activate loads the font and music, and deactivate and
 * dispose release them; a null music object counts as no music.
 */
package unnamed;

import app.App;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainScreen extends BaseScreen{

    /**
     * Current stage, one of the byte constants below; SPLASH_IMAGE and the negative values are
     * intro stages that update walks through once, in order.
     */
    private  byte state= 1;
    private static final byte SPLASH_IMAGE = 0;
    private static final byte OPERATOR_LOGO = -1;
    private static final byte ANIMATED_SPLASH = -2;
    private static final byte MENU = 1;
    private static final byte SUBMENU = 2;
    private static final byte TEXT_VIEWER = 3;
    private static final byte GALLERY = 4;

    /**
     * Frames left for the logo or splash image stage; it is zeroed when the image fails to load,
     * so that stage ends on the next update.
     */
    private  short logoFrames = 20;

    /**
     * One image slot shared by the logo, splash and menu stages; each stage loads it when it is
     * null and clears it on leaving.
     */
    public  Image titleImage;
    public  Image previewImage;
    /**
     * Gallery preview scroll: its y position, the span it may scroll, and the step per frame. A
     * previewDir of 0 means the image fits and does not move.
     */
    public  int previewY;
    public  int previewRange;
    public  int previewDir;

    /**
     * Exists only in SUBMENU and TEXT_VIEWER; it is released and nulled on every return to MENU.
     */
    public  Menu menuView;

    /**
     * Handle from loadMusic. When it is null, musicOn is forced off and the music row of the
     * options menu is disabled.
     */
    public Object music;
    public  Font font;
    /**
     * In MENU it is the entry index and also the labels index of the entry's text; in GALLERY it
     * is reused as slot 0 to 3.
     */
    public  byte selected;

    /**
     * Last selectable menu index; init sets it to 7, so the menu wraps over entries 0 to 7.
     */
    public  byte maxSelected;
    public String[] labels;

    /**
     * Arrow wiggle: cursorOffset changes by cursorStep on each MENU frame and reverses at plus or
     * minus 2.
     */
    public  byte cursorOffset;
    public  byte cursorStep;

    /**
     * init sets it to 0, and keyPressed acts on menu choices only in mode 0.
     */
    public  byte mode;
    public BitmapFont bitmapFont;
    public byte[] flags;
    /**
     * While true, keyPressed ignores every key.
     */
    public  boolean inputLocked = false;
    /**
     * Lines handed to menuView, shared by the options, best times, help and about views;
     * clearDialog empties it on return to MENU.
     */
    public String[] dialogLines = null;

    public  Image background;
    /**
     * Frames the animated splash keeps showing after both sprites come to rest; set in initSplash.
     */
    public  int splashDelay;

    /**
     * The sprite is drawn twice, each copy with its own y and velocity, and both bounce on a floor
     * at y 13.
     */
    public  Image sprite;
    public  int spriteY1;
    public  int spriteVelocity1;
    public  int spriteY2;
    public  int spriteVelocity2;

    /**
     * Static tiled background: drawBackground changes the scroll by one pixel per call and loads
     * the tile on its first draw.
     */
    public static int tileSize = 128;
    public static int scrollX = 0;
    public static int scrollY = 0;

    public static Image backgroundTile = null;

    /**
     * Labels from /menu.txt: entries 0 to 7 are menu texts, and later indices supply the option,
     * best time and gallery words used below.
     */
    public MainScreen() {
        selected = 0;
        cursorOffset = 2;
        cursorStep = 1;
        // Starts at OPERATOR_LOGO, so first come the "/operador" logo, then "/splash", the
        // animated splash and the menu.
        state = OPERATOR_LOGO;
        labels = App.loadLines("/menu.txt", null, 0);
        font = Font.getFont(Font.FACE_SYSTEM,Layout.fontStyle, Font.SIZE_SMALL);

        font.getHeight();

        selected = 0;
    }

    /**
     * Resets the transition, mode and menu range. With a game in progress the cursor starts on
     * entry 1, which key handling otherwise skips. Always returns true.
     */
    public  boolean init() {
        GameCanvas.canvas.transition = 0;
        mode = 0;
        maxSelected = 7;
        if (App.game.inProgress) {
            selected = 1;
        }
        flags = new byte[10];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = 0;
        }
        return true;
    }

    /**
     * Loads the bitmap font and music each time the screen becomes active; playback starts later,
     * when MENU reloads its title image.
     */
    public  void activate() {
        super.activate();
        bitmapFont = new BitmapFont("/fontgris.fnt");
        music=GameCanvas.canvas.loadMusic("/main.mid", "audio/midi");
        
        //if music fails to load, disable music
        if (music == null) {
            App.game.musicOn = false;
        }
    }

    /**
     * Stops the music and drops the font arrays, title and background tile. With titleImage null,
     * MENU reloads its image and restarts the music on the next activation.
     */
    public  void deactivate() {
        super.deactivate();
        // Any exception from stopping is ignored, so the cleanup below still runs.
        try {
            GameCanvas.canvas.stopMusic(music);
        } catch (Exception e) {
        }

        music = null;
        if (bitmapFont != null) {
            bitmapFont.atlas = null;
            bitmapFont.charIndex = null;
            bitmapFont.glyphData = null;
        }
        titleImage = null;
        backgroundTile= null;

    }

    /**
     * Releases the music through the static helper instead of only stopping it; ignoring failures
     * lets music still be nulled.
     */
    public  void dispose() {
        titleImage = null;

        try {
            GameCanvas.releaseMusic(music);
        } catch (Exception e) {
        }

        music = null;
    }

    /**
     * Dispatches on state and compares key with entries of GameCanvas.canvas.keyCodes; any
     * exception, such as a short labels array, is swallowed here.
     */
    public  void keyPressed(int key) {
        try {
            if (inputLocked) {
                return;
            }
            if (state == MENU) {
                if (key == GameCanvas.canvas.keyCodes[10]) {
                    // Moves up and wraps from 0 to maxSelected. In mode 0 with no game in
                    // progress, entry 1 is skipped, so from 2 the cursor lands on 0.
                    selected--;
                    if (selected < 0) {
                        selected = maxSelected;
                    }
                    if ((mode == 0) && (selected == 1) && (!App.game.inProgress)) {
                        selected--;
                    }
                }
                if (key == GameCanvas.canvas.keyCodes[11]) {
                    // Moves down and wraps from maxSelected to 0; with no game in progress, 0 goes
                    // straight to 2.
                    selected++;
                    if (selected > maxSelected) {
                        selected = 0;
                    }
                    if ((mode == 0) && (selected == 1) && (!App.game.inProgress)) {
                        selected++;
                    }
                }
                // Confirm keys.
                if (key == GameCanvas.canvas.keyCodes[12] || key == GameCanvas.canvas.keyCodes[13] || key == GameCanvas.canvas.keyCodes[14] || key == GameCanvas.canvas.keyCodes[4]) {
                    switch (mode) {
                        case 0:
                            // Entries 0 and 1 hand control to the game through setState 0 or 2;
                            // entry 1 resets selected to 0 first.
                            switch (selected) {
                                case 0:
                                    App.game.setState(0);
                                    break;
                                case 1:
                                    selected = 0;
                                    App.game.setState(2);
                                    break;
                                case 2:
                                    // Kept so closing the options can tell whether the level
                                    // changed and only then save settings.
                                    App.game.previousLevel = App.game.level;
                                    buildMenuLabels();
                                    // Options menu is 140 wide with style 0 and no bitmap font.
                                    // With no music, the music row is disabled and the selection
                                    // moves off it.
                                    menuView = new Menu(dialogLines, 140, 0, (byte) 0, null);
                                    if (music == null) {
                                        menuView.disabled[0] = 1;
                                        menuView.selectNext();
                                    }
                                    state = SUBMENU;
                                    break;
                                case 3:
                                    System.out.println("GALERIA");
                                    // From here selected indexes the four gallery slots until the
                                    // gallery is left.
                                    state = GALLERY;
                                    selected = 0;
                                    break;
                                case 4:
                                    // Best times: a header, a blank line, then three lines per
                                    // level (name, time, blank), so 2 + 4 × 3 = 14 lines. Times
                                    // are whole seconds from milliseconds; for example 65432 gives
                                    // 65.
                                    dialogLines = new String[14];
                                    dialogLines[0] = labels[29] + ":";
                                    dialogLines[1] = "";
                                    for (int i = 0; i < 4; i++) {
                                        dialogLines[2 + (i * 3)] = labels[28] + " " + labels[22 + i];
                                        dialogLines[3 + (i * 3)] = (App.game.bestTimes[i] / 1000) + " " + labels[21];
                                        dialogLines[4 + (i * 3)] = "";
                                    }
                                    menuView = new Menu(dialogLines, Layout.dialogWidth, Layout.dialogHeight, (byte) 2, bitmapFont);
                                    state = TEXT_VIEWER;
                                    break;
                                case 5:
                                    // Passes the bitmap font and width 140 to loadLines, the same
                                    // values the viewer below uses to draw.
                                    dialogLines = App.loadLines("/help.txt", bitmapFont, 140);
                                    menuView = new Menu(dialogLines, Layout.dialogWidth, Layout.textHeight, (byte) 1, bitmapFont);
                                    state = TEXT_VIEWER;
                                    break;
                                case 6:
                                    dialogLines = App.loadLines("/about.txt", bitmapFont, 140);
                                    menuView = new Menu(dialogLines, Layout.dialogWidth, Layout.textHeight, (byte) 1, bitmapFont);
                                    state = TEXT_VIEWER;
                                    break;
                                case 7:
                                    // Saves before the canvas exits.
                                    App.game.save();
                                    GameCanvas.canvas.exit(true);
                                    break;
                            }
                            break;
                    }
                }
            } else if (state == SUBMENU) {
                if ((key == GameCanvas.canvas.keyCodes[8]) || (key == GameCanvas.canvas.keyCodes[0])) {
                    // Up and down move within the options menu; only the confirm keys below change
                    // a setting.
                    menuView.selectPrev();
                } else if ((key == GameCanvas.canvas.keyCodes[9]) || (key == GameCanvas.canvas.keyCodes[1])) {
                    menuView.selectNext();
                } else if ((key == GameCanvas.canvas.keyCodes[12]) || (key == GameCanvas.canvas.keyCodes[13]) || (key == GameCanvas.canvas.keyCodes[4])) {
                    // Option rows in buildMenuLabels order: 0 music, 1 level, 2 input mode, 3
                    // back.
                    switch (menuView.selectedIndex) {
                        case 0:
                            // Toggles music, then resumes or pauses it, and rebuilds the labels so
                            // the row shows the new on or off word.
                            App.game.musicOn = !App.game.musicOn;
                            if (App.game.musicOn) {
                                GameCanvas.canvas.playMusic(music, -1, 0);
                            } else {
                                GameCanvas.canvas.pauseMusic(music);
                            }
                            buildMenuLabels();
                            break;
                        case 1:
                            App.game.level++;
                            // Four levels, 0 to 3, matching label entries 14 to 17.
                            if (App.game.level == 4) {
                                App.game.level = 0;
                            }
                            buildMenuLabels();
                            break;
                        case 2:
                            App.game.inputMode++;
                            // Three input modes, 0 to 2, matching label entries 18 to 20.
                            if (App.game.inputMode == 3) {
                                App.game.inputMode = 0;
                            }
                            buildMenuLabels();
                            break;
                        case 3:
                            if (App.game.previousLevel != App.game.level) {
                                App.game.save();
                            }
                            // Releases the menu and clears the shared lines before the main menu
                            // draws again.
                            state = MENU;
                            menuView.release();
                            menuView = null;
                            clearDialog();
                            break;
                    }
                }
            } else if (state == TEXT_VIEWER){
                // Only the confirm keys act here, closing the viewer; scrolling comes from
                // menuView.update in update.
                if ((key == GameCanvas.canvas.keyCodes[12]) || (key == GameCanvas.canvas.keyCodes[13]) ||  (key == GameCanvas.canvas.keyCodes[4])) {
                    state = MENU;
                    menuView.release();
                    menuView = null;
                    clearDialog();
                }
            } else if (state == GALLERY) {
                if ((key == GameCanvas.canvas.keyCodes[12]) || (key == GameCanvas.canvas.keyCodes[13]) || (key == GameCanvas.canvas.keyCodes[4])) {
                    // Leaving puts the cursor back on menu entry 3, the gallery; dropping
                    // previewImage and calling System.gc frees the large preview.
                    selected = 3;
                    previewImage = null;
                    System.gc();
                    state = MENU;
                } else if ((key == GameCanvas.canvas.keyCodes[10]) || (key == GameCanvas.canvas.keyCodes[2])) {
                    // Steps back through slots 0 to 3 with wraparound; clearing previewImage makes
                    // paint load the new slot's image.
                    selected--;
                    if (selected < 0) {
                        selected = 3;
                    }
                    previewImage = null;
                }
                // A separate if rather than an else-if, so forward keys are checked even after the
                // keys above.
                if ((key == GameCanvas.canvas.keyCodes[11]) || (key == GameCanvas.canvas.keyCodes[3])) {
                    selected++;
                    if (selected > 3) {
                        selected = 0;
                    }
                    previewImage = null;
                }
            }
        } catch (Exception ex) {
        }
    }
    /**
     * Nulls each line and then the array. buildMenuLabels allocates only when dialogLines is null,
     * so the next options visit gets a new 4-line array.
     */
    private void clearDialog() {
        if (dialogLines != null) {
            for (int i = 0; i < dialogLines.length; i++) {
                dialogLines[i] = null;
            }
            dialogLines = null;
        }
    }

    /**
     * Fills dialogLines from label entries 8 onward: entry 8 plus a music on or off word, 9 plus
     * the level name, 10 plus the input mode name, and any further line its plain label. A 4
     * line array gives entries 8 to 11.
     */
    private void buildMenuLabels() {
        if (dialogLines == null) {
            dialogLines = new String[4];
        }
        int l = 8;
        for (int i = 0; i < dialogLines.length; i++) {
            switch (l) {
                case 8:
                    String suffix = ((App.game.musicOn) ? labels[12] : labels[13]);
                    dialogLines[i] = labels[l] + " " + suffix;
                    break;
                case 9:
                    dialogLines[i] = labels[l] + " " + labels[14 + App.game.level];
                    break;
                case 10:
                    dialogLines[i] = (labels[l] + " " + labels[18 + App.game.inputMode]);
                    break;
                default:
                    dialogLines[i] = labels[l];
                    break;
            }
            l++;
        }
    }

    /**
     * Advances the current stage by one frame. Image loads happen only while titleImage is null,
     * so each load runs once per entry into a stage.
     */
    public  void update() {
        switch (state) {
            case ANIMATED_SPLASH:
                if (updateSplash() == true) {
                    // When the splash ends, its images are freed; MENU then loads its title image
                    // and starts the music on the next update.
                    titleImage = null;
                    freeSplash();
                    state = MENU;
                }
                break;
            case OPERATOR_LOGO:
                if (titleImage == null) {
                    try {
                        // A thrown error or a null result both lead to logoFrames 0, so the stage
                        // ends on this same update.
                        titleImage = GameCanvas.loadImage("/operador");
                    } catch (Exception e) {
                    }
                    if (titleImage == null) {
                        logoFrames = 0;
                    }
                }
                // Post-decrement with <= 0: a count of 20 is checked at 20, 19 and so on down to
                // 0, giving 21 updates; a zeroed count moves on at once.
                if (logoFrames-- <= 0) {
                    titleImage = null;
                     state = SPLASH_IMAGE;
                     // Reset so the SPLASH_IMAGE stage gets its own count of 20.
                     logoFrames = 20;
                }
                break;
            case SPLASH_IMAGE:
                if (titleImage == null) {
                    titleImage = GameCanvas.loadImage("/splash");
                    if (titleImage == null) {
                        logoFrames = 0;
                    }
                }
                // Works with == 0 because the count enters this stage at 20 or 0 and falls by one
                // per update, so it meets 0 exactly.
                if (logoFrames-- == 0) {
                    titleImage = null;
                    initSplash();
                    state = ANIMATED_SPLASH;
                }
                break;
            case MENU:
                if (titleImage == null) {
                    titleImage = GameCanvas.loadImage("/portada");
                    // Music starts only when the title image is loaded, that is on the first MENU
                    // frame after the splash or after a reactivation.
                    if ((App.game.musicOn) && (music != null)) {
                        GameCanvas.canvas.playMusic( music, -1, 0);
                    }
                }
                // From offset 2 and step 1, the first frame flips the step to -1, so the offset
                // runs 2, 1, 0, -1, -2, -1, and stays between -2 and 2.
                if ((cursorOffset == 2) || (cursorOffset == -2)) {
                    cursorStep = (byte)(-cursorStep);
                }
                cursorOffset = (byte)(cursorOffset + cursorStep);
                break;
            case TEXT_VIEWER:
                menuView.update();
            break;
        }
    }

    /**
     * Draws the current stage. Exceptions are discarded, so a failed draw only leaves that frame
     * partly drawn.
     */
    public  void paint(Graphics graphics) {
        try {
            switch (state) {
                case ANIMATED_SPLASH:
                    drawSplash(graphics);
                    break;
                case OPERATOR_LOGO:
                case SPLASH_IMAGE:
                    graphics.setColor(16777215);
                    // Both image stages fill the whole screen before centering their image, so no
                    // earlier content stays visible.
                    graphics.fillRect(0, 0, GameCanvas.canvas.getWidth(), GameCanvas.canvas.getHeight());
                    if (titleImage != null) {
                        drawCentered(titleImage, graphics);
                    }
                    break;
                case MENU:
                    drawBackground(graphics);
                    graphics.setFont(font);
                    if (titleImage != null) {
                        // Only the selected entry's text is drawn, centered, with its middle at
                        // Layout.textMiddleY; each arrow sits 5 pixels away plus cursorOffset.
                        graphics.drawImage( titleImage, GameCanvas.canvas.getWidth() >> 1, Layout.logoY, Graphics.HCENTER | Graphics.TOP);
                        String text = labels[selected];
                        int width = font.stringWidth(text);
                        // Shift binds more loosely than minus, so this is (canvas width - text
                        // width) / 2; for example (176 - 60) >> 1 = 58.
                        int startX = GameCanvas.canvas.getWidth() - width >> 1;
                        int leftArrowX = startX - font.charWidth('<') - 5 - cursorOffset;
                        int rightArrowX = startX + width + 5 + cursorOffset;
                        int midHeight = Layout.textMiddleY - font.getHeight() / 2;
                        // Four copies one pixel away on the diagonals, drawn before the final
                        // text, outline the label.
                        graphics.setColor( 596501);
                        graphics.drawString(text, startX - 1, midHeight - 1, 0);
                        graphics.drawString(text, startX - 1, midHeight + 1, 0);
                        graphics.drawString(text, startX + 1, midHeight - 1, 0);
                        graphics.drawString(text, startX + 1, midHeight + 1, 0);
                        graphics.setColor(16777215);
                        graphics.setColor( 16776960);
                        graphics.drawString("<", leftArrowX, midHeight, 0);
                        graphics.drawString(">", rightArrowX, midHeight, 0);
                        graphics.drawString(text,startX,midHeight, 0);
                    }
                    break;
                case SUBMENU:
                case TEXT_VIEWER:
                    menuView.paint(graphics);
                    break;
                case GALLERY:
                    String galleryText;
                    // Only slots whose level has 9 wins have a preview; other slots show the
                    // placeholder label.
                    if ((previewImage == null) && (App.game.winCounts[selected] == 9)) {
                        previewImage =GameCanvas.loadImage("/d" + selected);

                        // A taller image scrolls: it starts at y 0 moving up over previewRange
                        // pixels, for example 300 - 208 = 92. A shorter one is centered and stays
                        // still.
                        if (GameCanvas.canvas.getHeight() < previewImage.getHeight()) {
                            previewY = 0;
                            previewDir = -1;
                            previewRange = previewImage.getHeight() - GameCanvas.canvas.getHeight();
                        } else {
                            previewY = GameCanvas.canvas.getHeight() - previewImage.getHeight() >> 1;
                            previewDir = 0;
                        }
                    }
                     graphics.setColor( 8999590);
                     graphics.fillRect(0, 0, GameCanvas.canvas.getWidth(), GameCanvas.canvas.getHeight());
                    graphics.setFont(font);
                    int midW = GameCanvas.canvas.getWidth() >> 1;
                    int midH = Layout.textMiddleY - (font.getHeight() >> 1);
                    if (previewImage != null) {
                        graphics.drawImage(previewImage, GameCanvas.canvas.getWidth() >> 1, previewY, Graphics.HCENTER | Graphics.TOP);
                        if (previewDir != 0) {
                            previewY += previewDir;
                            // Reverses direction at either limit, so previewY stays within
                            // -previewRange and 0 and the preview always fills the screen.
                            if (previewY < -previewRange) {
                                previewY = -previewRange;
                                previewDir = -previewDir;
                            }
                            if (previewY > 0) {
                                previewY = 0;
                                previewDir = -previewDir;
                            }
                        }
                    }else {
                        // A slot with no preview shows labels[27] centered on screen, with a
                        // shadow one pixel left and down.
                        galleryText = labels[27];
                        graphics.setColor( 5308539);
                        graphics.drawString(galleryText, midW - 1, (GameCanvas.canvas.getHeight() - font.getHeight() >> 1) + 1, Graphics.HCENTER | Graphics.TOP);
                        graphics.setColor( 16776960);
                        graphics.drawString(galleryText, midW, GameCanvas.canvas.getHeight() - font.getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
                    }
                    // The slot number shown starts at 1, so selected 0 reads 1, between arrow
                    // marks.
                    galleryText = "< " + labels[26] + " " + (selected + 1) + " >";
                     graphics.setColor(5308539);
                    graphics.drawString(galleryText, midW - 1, midH + 1, Graphics.HCENTER | Graphics.TOP);
                    graphics.setColor( 16776960);
                    graphics.drawString(galleryText, midW, midH, Graphics.HCENTER | Graphics.TOP);
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same shift precedence: (canvas size - image size) / 2 on each axis; an image larger than the
     * canvas gets a negative offset and is cropped equally on both sides.
     */
    private static void drawCentered(Image image, Graphics g) {
        g.drawImage(image, GameCanvas.canvas.getWidth() - image.getWidth() >> 1, GameCanvas.canvas.getHeight() - image.getHeight() >> 1, 0);
    }
    /**
     * Resets the transition and sets canvas.running to the opposite of paused.
     */
    public  void setPaused(boolean paused)
    {
        GameCanvas.canvas.transition = 0;
        GameCanvas.canvas.running = !paused;
    }


   /**
    * Starts the two sprites at different heights above the floor so they land at different times.
    * splashDelay is two seconds in frames; for example a frameDelay of 50 ms gives 2 × 20 = 40.
    */
   private void initSplash() {
       try {
           background = Image.createImage("/m.png");
           sprite = Image.createImage("/p.png");
       } catch (Exception e) {}
       spriteY1 = -100;
       spriteVelocity1 = 0;
       spriteY2 = -150;
       spriteVelocity2 = 0;
       splashDelay = (int)(2L * (1000L / GameCanvas.canvas.frameDelay));
   }

   /**
    * Drops both splash images once the menu takes over.
    */
   private void freeSplash() {
       sprite = null;
       background = null;
   }
   /**
    * Per frame, velocity grows by 1 up to 9. Past y 13 a sprite is clamped and bounces back at
    * three quarters of its speed, truncated: 9 gives -27 / 4 = -6.
    */
   private boolean updateSplash() {
       if (++spriteVelocity1 > 9) spriteVelocity1 = 9;
       if ((spriteY1 += spriteVelocity1) > 13) {
           spriteY1 = 13;
           spriteVelocity1 = -spriteVelocity1 * 3 / 4;
       }
       if (++spriteVelocity2 > 9) spriteVelocity2 = 9;
       if ((spriteY2 += spriteVelocity2) > 13) {
           spriteY2 = 13;
           spriteVelocity2 = -spriteVelocity2 * 3 / 4;
       }
       // The delay counts down only on frames when both sprites rest on the floor with zero
       // velocity.
       if ((spriteY1 == 13) && (spriteVelocity1 == 0) && (spriteY2 == 13) && (spriteVelocity2 == 0)) {
           splashDelay--;
       }
       // Returns true when the delay reaches 0, or at once if a canvas transition is nonzero.
       if ((splashDelay != 0) && (GameCanvas.canvas.transition == 0)) {
           return false;
       } else {
           return true;
       }
   }

   /**
    * Centers the background on an orange fill and draws the sprites at x offsets 103 and 137 from
    * its left edge, at their bounce heights.
    */
   private void drawSplash(Graphics g) {
       int canvasWidth = GameCanvas.canvas.getWidth();
       int canvasHeight = GameCanvas.canvas.getHeight();
       int bgX = canvasWidth - background.getWidth() >> 1;
       int bgY = canvasHeight - background.getHeight() >> 1;
       g.setColor(16737792);
       g.fillRect(0, 0, canvasWidth, canvasHeight);
       g.drawImage(background, bgX, bgY, 0);
       g.drawImage(sprite, bgX + 103, bgY + spriteY1, 0);
       g.drawImage(sprite, bgX + 137, bgY + spriteY2, 0);
   }

    /**
     * Tiles the screen from an origin aligned to tileSize, then moves the scroll by one pixel. The
     * pattern drifts left and down on each paint, and the static offsets keep the drift going
     * across calls.
     */
    public static void drawBackground(Graphics g) {
        int startTileX = scrollX / tileSize;
        // Division truncates toward zero, so a negative scroll lowers the tile index by one to
        // round down. For example, scrollY -1 gives tile -1 and startY 1 - 128 = -127, so the top
        // row still covers y 0.
        if (scrollX < 0) {
            startTileX--;
        }
        int startTileY = scrollY / tileSize;
        if (scrollY < 0) {
            startTileY--;
        }

        int startX = -scrollX + startTileX * tileSize;
        int startY = -scrollY + startTileY * tileSize;

        // Loaded on the first draw and again after deactivate nulls it; a failure is printed and
        // no tiles are drawn.
        if (backgroundTile == null) {
            try {
                backgroundTile= Image.createImage("/fondo.png");
            } catch (Exception e) {
                System.out.println("BG:" + e.toString());
            }
        }

        int canvasWidth = GameCanvas.canvas.getWidth();
        int canvasHeight = GameCanvas.canvas.getHeight();

        if (backgroundTile != null) {
            for (int i = startY; i < canvasHeight; i += tileSize) {
                for (int j = startX; j < canvasWidth; j += tileSize) {
                    g.drawImage(backgroundTile, j, i, 0);
                }
            }
        }

        // Changed after drawing, so the next call shows the shifted pattern.
        scrollX++;
        scrollY--;
    }


}
