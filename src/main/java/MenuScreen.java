/*
 * Runs a set of full-screen menu and information screens on a MIDP Canvas, picked by the integer
 * mode given to the constructor or to setMode. setMode loads the images and text for that mode and
 * sets start and target positions. handleKey and handleKeyRelease change the selection, the scroll
 * flags or the animation state. paint runs once per frame: it advances the animation, draws the
 * screen, and writes the number of the following screen into nextScreen, which the caller reads
 * through getNextScreen. Positions are fixed point with 5 fractional bits (32 units per pixel),
 * and clip and fill calls scale logical pixels by 3.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Instances hold per-screen state. Static fields such as savedIndex, cheatDone, introPlaying,
 * waiting and pauseUntil carry over between instances, so one screen can affect the next.
 */
public final class MenuScreen
{
    /**
     * Text read from config entry 9 in the menu modes. It is drawn only after the main menu's exit
     * animation has finished.
     */
    public String title;

    /**
     * Logical display height, read once when the class loads; vertical layout values below are
     * measured against it.
     */
    public static final int screenHeight;

    static
    {
        screenHeight = GameMidlet.getDisplayHeight();
    }

    public int    scrollOffset;
    /**
     * Eight-step wobble for the selection highlight. paint takes dx at frame mod 8 and dy two
     * steps later, so frame 0 gives dx 1, dy 2 and frame 2 gives dx 2, dy -1, tracing a loop.
     */
    public static final int[]  jumpOffsets = {1, 2, 2, 1, -1, -2, -2, -1};
    /**
     * Read by paint for the highlight wobble, the soft-key blink in mode 6 and the arrow blink in
     * mode 7.
     */
    public int    frame = 0;
    /**
     * labels and widths are parallel to enabled: widths[i], measured by drawText with a null
     * Graphics, centres labels[i] and sizes its touch box, so all three arrays must have the same
     * length.
     */
    private String[] labels;
    private int[]  widths;
    // 0: slide in, 1: slide out, 2: idle, 3: finished
    public int    state;
    /**
     * Touch-drag state for the scrolling text screen. dragging is set on a pointer press and
     * cleared on a tap release; dragStartX anchors the horizontal swipe test and dragLastY the
     * per-frame vertical delta.
     */
    public boolean dragging;
    public int    dragStartX;
    public int    dragLastY;
    public static final int[] cheatCode = {42, 54, 57, 54, 57, 42};  // key codes for * 6 9 6 9 *
    /**
     * Static, so once the sequence has been entered it stays spent for every later menu instance.
     */
    public static boolean cheatDone;
    /**
     * Index into cheatCode of the next key expected. A key that does not match resets it to 0 and
     * is not tried against the first code, so typing * twice and then 6 9 6 9 * does not complete
     * the sequence.
     */
    public int     cheatPos;
    /**
     * Set when the sequence completes; the next paint in mode 2, 3 or 12 fills the screen white
     * once and clears it.
     */
    public boolean flashPending;
    /**
     * Remembers the main-menu cursor across instances: written when an item is chosen, restored
     * when mode 3 is entered.
     */
    public static int savedIndex;
    public String   leftLabel;
    public String   rightLabel;
    /**
     * Set by the title slide-in (mode 2). The next menu setMode keeps the images where the intro
     * left them instead of sliding them in, then clears the flag.
     */
    public static boolean introPlaying;
    /**
     * Number of the screen to switch to, read by the caller through getNextScreen; it stays 0
     * until a mode sets it.
     */
    public int      nextScreen;
    /**
     * Default start position of the back image: a level byte turned into fixed point, so a byte of
     * 3 gives 96.
     */
    public static final int slotWidth = GameCanvas.getLevelByte(0) << 5;
    public SpriteSheet backImage;
    public SpriteSheet     titleImage;
    public SpriteSheet     footerImage;
    /**
     * posX and targetPosX are the vertical position and goal of backImage, and posY and targetPosY
     * those of titleImage, all in 1/32 pixel; paint eases each toward its target.
     */
    public int      posY;
    public int      targetPosY;
    /**
     * Where the back image begins when the menu follows the intro; setMode(2) may reset it to sit
     * introGap above the title.
     */
    public int      startX;
    public int      posX;
    public int      targetPosX;
    public static final int topMargin    = GameCanvas.getLevelByte(1);
    public static final int fontHeight   = GameCanvas.getLevelByte(2);
    public static final int padding      = GameCanvas.getLevelByte(3);
    public static final int itemGap      = GameCanvas.getLevelByte(4);
    public static final int clipX        = GameCanvas.getLevelByte(5);
    public static final int clipY        = GameCanvas.getLevelByte(6);
    /**
     * Twice clipX, because the highlight clip is inset by clipX on both sides.
     */
    public static final int clipLeft     = clipX + clipX;
    /**
     * Twice clipY: the margin above plus the margin below the selected row in the highlight clip.
     */
    public static final int listHeight   = clipY + clipY;
    public static final int cursorOffset = GameCanvas.getLevelByte(7);
    public static final int border       = GameCanvas.getLevelByte(8);
    public static final int textHeight   = GameCanvas.getLevelByte(9);
    public static final int rowGap       = GameCanvas.getLevelByte(10);
    /**
     * Pitch of one text line. With textHeight 10 and rowGap 2, rowHeight is 12 and scrollStep is
     * 384, one row in fixed point, which is how far the scroll target moves per frame while an
     * arrow key is held.
     */
    public static final int rowHeight    = textHeight + rowGap;
    public static final int scrollStep   = rowHeight * 32;
    public static final int pageMargin   = GameCanvas.getLevelByte(11);
    public SpriteSheet[] layers;
    public SpriteSheet disabledFont;
    public SpriteSheet enabledFont;
    /**
     * Wrapped text lines and the x that centres each one, used by modes 7 and 9.
     */
    public String[] items;
    public int[]  itemX;
    /**
     * Top of the first menu row in pixels, before scrolling and slide offsets; it is centred in
     * the list area when all rows fit.
     */
    public int      listY;
    /**
     * Horizontal offset of the text in mode 7, in 1/32 pixel; it starts one screen width to the
     * right.
     */
    public int      scrollStart;
    /**
     * Vertical text offset in 1/32 pixel; 0 shows the first line at the top of the band.
     */
    public int      scrollPos;
    public SpriteSheet scrollArrow;
    /**
     * scrollSpan is how far the text can scroll in fixed point. scrollTarget is kept within
     * [-scrollSpan, 0], and scrollPos eases toward it.
     */
    public int      scrollSpan;
    public int      scrollTarget;
    /**
     * Per-frame step of the text slide-out; it grows by 33 each frame, so the text speeds up as it
     * leaves.
     */
    public int      speed;
    public boolean  scrollUp;
    public boolean  scrollDown;
    /**
     * Menu slide offset in 1/32 pixel: large while the rows are off screen, near 0 when the menu
     * is idle.
     */
    public int     scrollVel;
    public int  selected;
    private boolean[] enabled;
    public static final int screenWidth=GameMidlet.getDisplayWidth();
    public static final int spacing    = GameCanvas.getLevelByte(12);
    public static final int bottomPad  = GameCanvas.getLevelByte(13);
    public static final int gap        = GameCanvas.getLevelByte(14);
    /**
     * Packs three level bytes as 0xRRGGBB: the bytes 0x10, 0x20 and 0x30 give 0x102030.
     */
    public static final int bgColor    =(GameCanvas.getLevelByte(15)<<16) + (GameCanvas.getLevelByte(16)<<8) + GameCanvas.getLevelByte(17);
    /**
     * Level bytes count tenths of a second, so a byte of 5 gives a 500 ms pause.
     */
    public static final long startDelay    =GameCanvas.getLevelByte(18)*100;
    public static final long completeDelay =GameCanvas.getLevelByte(19)*100;
    public static final int introGap = GameCanvas.getLevelByte(28)<<5;
    public boolean blink;

    /**
     * Pixel extent of the selected row as last drawn; the idle state scrolls to keep it between
     * contentTop and contentBottom. The constructor sets selectionTop to 1000 so the highlight
     * stays hidden until the first draw records real values.
     */
    public int selectionBottom;
    public int selectionTop;

    /**
     * Resource name with a two-digit id: backdropId 7 gives /k07.hex and 12 gives /k12.hex.
     */
    public static final String frameFile="/k" + (GameCanvas.backdropId<10?"0":"")+GameCanvas.backdropId+".hex";
    public int  mode;
    /**
     * Shared pause. While waiting is set, paint in modes 2, 3 and 12 draws nothing until the clock
     * passes pauseUntil, so a delay set by one screen also holds the next.
     */
    public static boolean waiting = false;
    public static long pauseUntil = 0;
    /**
     * Current page in mode 6; handleKey keeps it between 1 and unlockedLevel - 1.
     */
    public int    pageIndex  = 0;

    /**
     * Resets selection, scroll and cheat progress, then leaves all mode-specific loading to
     * setMode.
     */
    public MenuScreen( int which)
    {
        // Two image slots. layers[0] holds the highlight or the current page; layers[1] holds the
        // background, or in mode 6 an incoming page.
        layers = new SpriteSheet[2];
        selected = 0;
        pageIndex = 0;
        scrollOffset = 0;
        selectionTop = 1000;
        startX = slotWidth;
        cheatPos = 0;
        flashPending = false;
        scrollStart = 0;
        scrollPos = 0;
        scrollTarget = 0;
        speed = 32;
        scrollUp = false;
        scrollDown = false;
        blink = false;
        setMode(which);
    }

    /**
     * Loads resources and sets start positions for the given mode; any other value only resets
     * mode and scrollOffset. It may run again on a live instance, which is why the menu case
     * checks the layers before reloading them.
     */
    public final void setMode(int which)
    {
        mode = which;
        scrollOffset = 0;

        switch (which)
        {
        case 1:
            titleImage=SpriteSheet.get("/k50.hex");
            // Falls back to the shared title sheet when the first one has no frames.
            if (titleImage.getFrameCount()==0) {titleImage=SpriteSheet.get("/k14.hex");}

            break;
        case 2:
            introPlaying=true;
            backImage=new SpriteSheet(0,"/l16.hex");
            titleImage=new SpriteSheet(0,"/l14.hex");
            // Same fallback for both intro images when their own sheets are empty.
            if (backImage.getFrameCount()==0) {backImage=SpriteSheet.get("/k16.hex");}
            if (titleImage.getFrameCount()==0) {titleImage=SpriteSheet.get("/k14.hex");}
            footerImage=SpriteSheet.get("/k12.hex");
            layers[0]=SpriteSheet.getOrLoad(frameFile,64);
            // Entry 0 of this file holds the entry count. A null read leaves entryCount unchanged,
            // and a non-numeric one makes Integer.parseInt throw NumberFormatException.
            String entryText = GameMidlet.readEntry(0,"/k60.hex");
            if (entryText !=null)
            {
                GameMidlet.entryCount = Integer.parseInt(entryText);
            }
            // Both images start below the screen: the title rises to shownY and the back image to
            // startX.
            posY=screenHeight<<5;
            targetPosY=shownY()<<5;
            // With a non-zero introGap, the back image stops introGap plus its own height above
            // the title's resting row. For example, a title target of 100 px, a gap of 4 px and an
            // image height of 20 px give 2432 units, which is 76 px.
            if (introGap!=0) startX = targetPosY - introGap - (backImage.frameHeight<<5);
            posX=screenHeight<<5;
            targetPosX=startX;
            break;
        case 12:
        case 3:
            {
                // Slide-in state; scrollVel set below pushes the rows off screen first.
                state = 0;
                title=GameMidlet.readConfigEntry(9);
                if (layers[0]==null)
                {
                    layers[0]=SpriteSheet.getOrLoad(frameFile,80);
                }
                GameMidlet.clearFonts();
                if (layers[1]==null)
                {
                    layers[1]=loadBackdrop();
                }
                GameMidlet.clearFonts();
                enabledFont=GameMidlet.plainFont;
                disabledFont=GameMidlet.paletteFont;
                backImage=SpriteSheet.get("/k16.hex");
                titleImage=SpriteSheet.get("/k14.hex");

                // Mode 3 builds five fixed items from config entries 0 to 4 and restores the saved
                // cursor.
                if (mode==3)
                {
                    selected=savedIndex;
                    labels = new String[5];
                    widths = new int[5];
                    enabled = new boolean[5];
                    for (int i = 0;i < 5;i++)
                    {
                        loadLabel(0+i,i,null);
                    }
                    // Until level 2 is unlocked, items 0 and 2 are drawn in the disabled font and
                    // ignore FIRE.
                    if (which==3&&GameMidlet.unlockedLevel<2)
                    {
                        enabled[2]=false;
                        enabled[0]=false;
                    }
                }
                if (mode==12)
                {
                    // One row per entry, with labels taken from the odd entry indices 1, 3, 5 and
                    // so on; the even index after each holds the value read when that row is
                    // chosen.
                    labels = new String[GameMidlet.entryCount];
                    widths = new int[GameMidlet.entryCount];
                    enabled = new boolean[GameMidlet.entryCount];
                    for (int i = 0;i<GameMidlet.entryCount;i++)
                    {
                        loadLabel(1+(i<<1),i,"/k60.hex");
                    }
                }

                // Pixel height of the list: the rows, the gaps between them and a border at each
                // end. Five rows with fontHeight 10, padding 4 and border 2 give 5 × 14 - 4 + 4 =
                // 70, so in a 100 px area listY becomes contentTop + 15.
                int totalVisible = labels.length * (fontHeight + padding) - padding + border + border;
                if (totalVisible< availableHeight())
                {
                    listY = contentTop() + (availableHeight() - totalVisible) / 2;
                }
                else
                {
                    listY = contentTop();
                }
                // Start offset large enough to put the first row below the screen bottom plus
                // cursorOffset; state 0 then shrinks it by a quarter each frame.
                scrollVel = (screenHeight - listY + cursorOffset) << 5;
                targetPosX = topMargin << 5;
                targetPosY = shownY() << 5;
                // After the intro only the back image is moved, to startX. Otherwise both images
                // start off screen, the back image above and the title below.
                if (introPlaying)
                {
                    posX = startX;
                    posY = shownY() << 5;
                }
                else
                {
                    posX = hiddenX();
                    posY = lowerY();
                    // In this case the back image's goal is one pixel (32 units) lower.
                    targetPosX += 32;
                }
                // Cleared so that later menu entries slide in.
                introPlaying = false;
                break;
            }
        case 6:
            GameCanvas.setFrameDelay(200);
            // Pages run from 1 to unlockedLevel - 1; page 1's image goes straight into layers[0].
            pageIndex=1;
            layers[0] = SpriteSheet.getNumbered(1,64);
            layers[1] = null;
            leftLabel = GameMidlet.readConfigEntry(12);
            rightLabel= GameMidlet.readConfigEntry(13);
            break;
        case 7:
            {
                state = 0;
                scrollArrow = SpriteSheet.get("/k15.hex");
                layers[1] = loadBackdrop();
                int maxWidth = screenWidth - 16;
                if (which==7)
                {
                    items = GameMidlet.splitText(GameMidlet.readConfigEntry(19), maxWidth);
                }
                // x that centres each wrapped line; drawText with a null Graphics is called only
                // for the width it returns.
                itemX = new int[items.length];
                for (int idx=0;idx<items.length;idx++)
                {
                    itemX[idx]=(screenWidth - GameMidlet.drawText(null,items[idx],0,0))/2;
                }
                // Fixed-point scroll range: total text height minus the visible band between the
                // two page margins.
                scrollSpan = ((items.length * rowHeight) - rowGap - (screenHeight - pageMargin - pageMargin))<<5;
                scrollStart = screenWidth<<5;
                // Text shorter than the band is centred and scrolling is off. With 60 px of text
                // in a 100 px band, scrollSpan is -40 px, so scrollPos becomes +20 px and
                // scrollSpan becomes 0.
                if (scrollSpan < 0)
                {
                    scrollPos = 0 - (scrollSpan >> 1);
                    scrollSpan = 0;
                }
                else
                {
                    scrollPos = 0;
                }
                break;
            }
        case 9:
            {
                GameCanvas.setFrameDelay(200);
                layers[1] = loadBackdrop();
                // Two soft-key labels plus wrapped body text.
                labels = new String[2];
                labels[0] = GameMidlet.readConfigEntry(15);
                labels[1] = GameMidlet.readConfigEntry(16);
                items = GameMidlet.splitText(GameMidlet.readConfigEntry(17),screenWidth-16);
                itemX = new int[items.length];
                for (int idx=0;idx<items.length;idx++)
                {
                    // Shift binds looser than subtraction, so this is (screenWidth - width) / 2,
                    // the same centring as in mode 7.
                    itemX[idx] = screenWidth - GameMidlet.drawText(null,items[idx],0,0)>>1;
                }
                break;
            }
        }
    }

    /**
     * Reads the label from the config table when key is null, otherwise reads entry index of the
     * named resource; it records the width and marks the slot enabled.
     */
    public final void loadLabel(int index, int slot, String key )
    {
        labels[slot] = (key == null) ? GameMidlet.readConfigEntry(index) : GameMidlet.readEntry(index,key);
        widths[slot] = GameMidlet.drawText(null, labels[slot], 0, 0);
        enabled[slot] = true;
    }

    /**
     * List area inset by border at the top and bottom; the selected row is kept between these two
     * edges.
     */
    public final int contentTop()
    {
        return listTop() + border;
    }

    public final int contentBottom()
    {
        return listTop() + availableHeight() - border;
    }

    /**
     * Fixed-point y that puts backImage fully above the screen, with spacing to spare.
     */
    public final int hiddenX()
    {
        return (0 - backImage.frameHeight - spacing) << 5;
    }

    /**
     * Fixed-point y just below the screen bottom, spacing beyond it.
     */
    public final int lowerY()
    {
        return (screenHeight + spacing) << 5;
    }

    /**
     * Pixel row where the title image rests, bottomPad above the screen bottom.
     */
    public final int shownY()
    {
        return screenHeight - titleImage.frameHeight - bottomPad;
    }

    /**
     * The list starts below the top margin, the back image and one gap.
     */
    public final int listTop()
    {
        return topMargin + backImage.frameHeight + gap;
    }

    /**
     * Height from listTop down to one gap above the title's resting row.
     */
    public final int availableHeight()
    {
        return shownY() - listTop() - gap;
    }

    /**
     * Stops the canvas thread when a canvas exists; it is run by the fifth main-menu item.
     */
    public final void runCommand()
    {
        if (GameMidlet.canvas != null)
        {
            GameMidlet.canvas.stopThread();
        }
    }

    /**
     * Handles a key press according to the mode. keyCode is the raw code and action its game
     * action; calls from inside this class pass keyCode 0 to act as a press.
     */
    public final void handleKey(int keyCode, int action)
    {
        switch (mode)
        {
        case 3:
        case 12:
            if (!cheatDone)
            {
                if (cheatCode[cheatPos] == keyCode)
                {
                    cheatPos++;
                    if (cheatPos == cheatCode.length)
                    {
                        cheatDone = true;
                        flashPending = true;
                    }
                }
                else
                {
                    cheatPos = 0;
                }
            }
            switch (action)
            {
            // The cursor moves only while sliding in or idle, and it stops at the first and last
            // row without wrapping.
            case Canvas.DOWN:
                if (state == 2 || state == 0)
                    selected = Math.min(selected + 1, labels.length - 1);
                break;
            case Canvas.UP:
                if (state == 2 || state == 0)
                    selected = Math.max(selected - 1, 0);
                break;
            case Canvas.FIRE:
                // FIRE on an enabled row starts the slide-out and sends both images off screen;
                // paint acts on the row when state 3 is reached.
                if (enabled[selected])
                {
                    state = 1;
                    // State 1 grows scrollVel by a quarter of itself, so 0 would never grow; 32
                    // starts it at one pixel.
                    if (scrollVel == 0)
                    {
                        scrollVel = 32;
                    }
                    targetPosX = hiddenX();
                    targetPosY = lowerY();
                }
                break;
            }
            break;
        case 6:
            // Select returns to the menu. RIGHT counts as the back key and turns forward, LEFT
            // turns back, and both wrap: with unlockedLevel 4, pages cycle 1, 2, 3.
            if (isSelectKey(keyCode,action))
            {
                nextScreen = 3;
                break;
            }
            boolean flipped = false;
            if (action == Canvas.LEFT)
            {
                flipped = true;
                pageIndex--;
                if (pageIndex < 1)
                    pageIndex = GameMidlet.unlockedLevel - 1;
            }
            if (isBackKey(keyCode,action))
            {
                flipped = true;
                pageIndex++;
                if (pageIndex >= GameMidlet.unlockedLevel)
                    pageIndex = 1;
            }
            if (flipped)
            {
                // The new page is only staged in layers[1]; paint moves it into layers[0] on the
                // next frame.
                layers[1] = SpriteSheet.getNumbered(pageIndex,64);
                GameMidlet.clearFonts();
                break;
            }
            break;
        case 7:
            switch (action)
            {
            // UP and DOWN only raise flags; paint scrolls one step per frame while a flag is set,
            // and handleKeyRelease clears it.
            case Canvas.UP:
                scrollUp = true;
                break;
            case Canvas.LEFT:
            case Canvas.FIRE:
                // Starts the slide-out only after the slide-in has finished.
                if (state == 2)
                {
                    state = 1;
                }
                break;
            case Canvas.DOWN:
                scrollDown = true;
                break;
            }
            break;
        case 9:
            // Select runs the game action and then asks for screen 5; the back key asks for screen
            // 3.
            if (isSelectKey(keyCode,action))
            {
                onSelect();
                nextScreen = 5;
            }
            if (isBackKey(keyCode,action))
                nextScreen = 3;
            break;
        }
    }

    public final boolean isSelectKey(int keyCode, int action)
    {
        // A key selects if it is the left soft key or maps to FIRE, but never if it is the right
        // soft key.
        return (keyCode== GameCanvas.leftSoftKey || action == Canvas.FIRE) && keyCode != GameCanvas.rightSoftKey;
    }

    public final boolean isBackKey(int keyCode, int action)
    {
        return keyCode == GameCanvas.rightSoftKey || action == Canvas.RIGHT;
    }

    /**
     * Sets pendingAction to 1 and runs GameMidlet.performAction immediately.
     */
    public final void onSelect()
    {
        GameMidlet.pendingAction = 1;
        GameMidlet.performAction();
    }

    /**
     * Only mode 7 reacts, clearing the scroll flag its key press set.
     */
    public final void handleKeyRelease(int keyCode, int action )
    {
        switch (mode)
        {
        case 7:
            switch (action)
            {
            case Canvas.UP:
                scrollUp=false;
                break;
            case Canvas.DOWN:
                scrollDown=false;
                break;
            }
            break;
        }
    }

    /**
     * Clips in device pixels, three per logical pixel: clipTo(g, 0, 10, 40, 20) sets the clip (0,
     * 30, 120, 60).
     */
    public static final void clipTo(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(x * 3, y * 3, w * 3, h * 3);
    }

    public final SpriteSheet loadBackdrop()
    {
        return SpriteSheet.getOrLoad(frameFile,320);
    }

    /**
     * Draws one frame and advances that mode's animation. Modes 1, 6, 7 and 9 return inside the
     * switch; modes 2, 3 and 12 go on to ease and draw the two images, check the end of the intro
     * and draw the cheat flash.
     */
    public final void paint(Graphics g)
    {
        switch (mode)
        {
        case 1:
            g.setColor(bgColor);
            g.fillRect(0,0,screenWidth*3,screenHeight*3);
            // Centred splash, held until the canvas's clipFrames count reaches zero.
            titleImage.drawFrame(g,0,(screenWidth-titleImage.frameWidth)/2,(screenHeight-titleImage.frameHeight)/2);
            if (GameMidlet.canvas.clipFrames>0)
            {
                return;
            }
            // Then asks for the intro screen, which waits startDelay before drawing.
            nextScreen=2;
            waiting=true;
            pauseUntil=System.currentTimeMillis()+startDelay;
            return;
        case 2:
        case 3:
        case 12:
            if (mode==2)
            {
                // Draws nothing, leaving the previous frame, until the shared pause ends.
                if (waiting && System.currentTimeMillis() < pauseUntil) return;
                waiting=false;
                layers[0].drawFrame(g,0,0,0);
                if (footerImage.getFrameCount()>0)
                {
                    footerImage.drawFrame(g,0,0,0);
                }
            }
            else
            {
                if (waiting && System.currentTimeMillis() < pauseUntil) return;
                waiting=false;
                layers[1].drawFrame(g,0,0,0);
                switch (state)
                {
                case 1:
                    // Slide menu out
                    if ((scrollVel >> 5) < screenHeight - listY - (scrollOffset >> 5) + cursorOffset)
                    {
                        // Grows by a quarter each frame, until the first row, including
                        // scrollOffset, is below the screen bottom plus cursorOffset.
                        scrollVel += scrollVel / 4;
                    }
                    else
                    {
                        state = 3;
                    }
                    break;
                case 0:
                    // Slide menu in after page appears
                    if ((scrollVel >> 5) > 0)
                    {
                        // Shrinks by a quarter each frame, 3200 to 2400 to 1800; the state turns
                        // idle once the value is under 32, less than a pixel.
                        scrollVel -= scrollVel / 4;
                    }
                    else
                    {
                        state = 2;
                    }
                    break;
                case 2:
                    // Scroll the list so the selected item stays visible
                    if (selectionTop < contentTop())
                    {
                        // Closes a fifth of the overshoot each frame: a row 10 px above contentTop
                        // moves scrollOffset by 64 units, which is 2 px.
                        scrollOffset += ((contentTop() - selectionTop) << 5) / 5;
                    }
                    if (selectionBottom > contentBottom())
                    {
                        scrollOffset -= ((selectionBottom - contentBottom()) << 5) / 5;
                    }
                    break;
                case 3:
                    // Animation finished — navigate to selected screen
                    if (mode==3) // only in main menu mode
                    {
                        // Stored so that returning to the menu restores the cursor.
                        savedIndex=selected;
                        switch (selected)
                        {
                        case 0:
                            nextScreen=5;
                            break;
                        case 1:
                            nextScreen=9;
                            // While level 2 is locked, item 1 leads to screen 5 instead of 9.
                            if (GameMidlet.unlockedLevel<2)
                            {
                                nextScreen=5;
                            }
                            break;
                        case 2:
                            nextScreen=6;
                            break;
                        case 3:
                            nextScreen=7;
                            break;
                        case 4:
                            // Item 4 stops the canvas thread and leaves nextScreen unchanged.
                            runCommand();
                            break;
                        }
                        // The y centres the current font's height on the screen, then moves up by
                        // half of fontHeight.
                        int titleY = (screenHeight - GameMidlet.currentFont.frameHeight)>>1;
                        GameMidlet.drawText(g, title, 10000, titleY - (fontHeight>>1));
                    }
                    if (mode==12)
                    {
                        nextScreen=3;
                        // Value for the chosen row, read from entry 2 + 2 × selected, the even
                        // entry after its label; row 1 reads entry 4.
                        GameMidlet.resourcePath=GameMidlet.readEntry(2+(selected<<1),"/k60.hex");
                    }
                    break;
                }
                // Fixed-point y of row 0: the slide offset, the list top and the scroll offset
                // added together.
                int yPos=scrollVel+(listY<<5) + scrollOffset;
                clipTo(g,0,listTop(),screenWidth,availableHeight());
                int dx = jumpOffsets[frame%jumpOffsets.length];
                int dy = jumpOffsets[(frame+(jumpOffsets.length/4))%jumpOffsets.length];
                // The highlight starts clipY above the selected row, shifted by the wobble; it is
                // skipped while selectionTop is still off screen, as with its initial 1000.
                int clipTop = selectionTop - clipY - dy;
                if (clipTop<screenHeight)
                {
                    // clipRect intersects with the list clip, so layers[0] shows only as a box
                    // around the selected row, widened by 2·dx and 2·dy; the list clip is then
                    // restored.
                    g.clipRect((clipX - dx)*3,clipTop*3,(screenWidth - clipLeft + dx + dx)*3,(fontHeight + listHeight + dy + dy)*3);
                    layers[0].drawFrame(g, 0,0,0);
                    clipTo(g,0,listTop(),screenWidth,availableHeight());
                }
                for (int idx=0;idx<labels.length;idx++)
                {
                    String lbl=labels[idx];
                    int y = yPos >> 5;
                    // The selected row's drawn position feeds the next frame's highlight and the
                    // idle-state scroll check.
                    if (selected==idx)
                    {
                        selectionTop=y;
                        selectionBottom=y+fontHeight;
                    }
                    // Sets the shared current font, so disabled rows are drawn with disabledFont.
                    GameMidlet.currentFont = enabled[idx]?enabledFont:disabledFont;
                    GameMidlet.drawText(g,lbl,(screenWidth-widths[idx])/2,y);
                    // Touch box: 6 px wider than the label on each side, starting 4 px above its
                    // top, 15 px tall.
                    int left = ((screenWidth-widths[idx])/2)-6;
                    int top = y-4;
                    int right = left+widths[idx]+12;
                    int bottom = top+15;
                    if (state==2)
                    {
                        // Touch counts only in the idle state: a press moves the cursor, and a tap
                        // release also selects.
                        if (GameMidlet.canvas.pointerX>left&&GameMidlet.canvas.pointerY>top && GameMidlet.canvas.pointerX<right&&GameMidlet.canvas.pointerY<bottom)
                        {
                            if (GameMidlet.canvas.pointerDown)
                            {
                                selected=idx;

                            }
                            if (GameMidlet.canvas.pointerTapped)
                            {
                                // A tap release acts as the select key; because keyCode is 0, it also
                                // resets any cheat sequence in progress.
                                handleKey(0,Canvas.FIRE);
                            }
                        }
                    }
                    // Adding scrollVel again for each row puts row i (i+1)·scrollVel lower, so the
                    // rows fan out during a slide.
                    yPos+=scrollVel+((fontHeight+padding)<<5);
                }
                // The tap is used up once per frame, whether or not it hit a row.
                GameMidlet.canvas.pointerTapped=false;
                clipTo(g,0,0,screenWidth,screenHeight);
            }
            break;
        case 6:
            if (layers[1]!=null)
            {
                // Adopts a page staged by handleKey.
                layers[0] =layers[1];
                layers[1] =null;
            }
            layers[0].drawFrame(g, 0,0,0);
            int ypos = screenHeight-fontHeight-itemGap;
            // Soft keys show on odd frames only, and the right one only when there is more than
            // one page.
            if ((frame&1)==1)
            {
                GameMidlet.drawLeftSoftKey(g,leftLabel,1,screenHeight-fontHeight-1);
                if (GameMidlet.unlockedLevel>2)
                {
                    GameMidlet.drawRightSoftKey(g,rightLabel,screenWidth-GameMidlet.drawText(null,rightLabel,0,0)-1,screenHeight-fontHeight-1);
                }
            }
            return;
        case 7:
            layers[1].drawFrame(g,0,0,0);
            // After a pause the held-scroll flags are cleared, so scrolling does not go on by
            // itself.
            if (GameMidlet.paused)
            {
                GameMidlet.paused=false;
                scrollUp=false;
                scrollDown=false;
            }
            switch (state)
            {
            case 1:
                // Slide text out, then return to the menu
                if (scrollStart<screenWidth<<5)
                {
                    // speed starts at 32 and grows by 33 each frame, so the steps are 32, 65, 98
                    // units and so on.
                    scrollStart+=speed;
                    speed+=33;
                }
                else
                {
                    nextScreen=3;
                    break;
                }
                break;
            case 0:
                // Decay slide-in offset
                if ((scrollStart >> 5) > 0)
                {
                    // Shrinks the offset by a fifth each frame until it is under a pixel.
                    scrollStart -= scrollStart / 5;
                } else
                {
                    state = 2;
                }
                break;
            case 2:
                // Ease towards the scroll target
                if (scrollSpan > 0)
                {
                    if (scrollPos < scrollTarget)
                    {
                        // (gap + 3) / 4 rounds up, so a gap of 1 still moves 1 and scrollPos lands
                        // exactly on the target.
                        scrollPos += (scrollTarget - scrollPos + 3) / 4;
                    }
                    if (scrollPos > scrollTarget)
                    {
                        scrollPos -= (scrollPos - scrollTarget + 3) / 4;
                    }
                }
                break;
            }
            clipTo(g, 0, pageMargin, screenWidth, screenHeight - (pageMargin * 2));
            int dy=0;
            int yPos=scrollPos>>5;
            int xPos=scrollStart>>5;
            // Draws lines from the scroll position down, skipping lines wholly above the band and
            // stopping past its bottom or after the last line.
            while (yPos<screenHeight-pageMargin-pageMargin&&dy<items.length)
            {
                if (yPos+textHeight>=0)
                {
                    GameMidlet.drawText(g,items[dy],xPos+itemX[dy],pageMargin+yPos);
                }
                yPos+=rowHeight;
                dy++;
            }
            clipTo(g, 0, 0, screenWidth, screenHeight); // restore full clip
            if (state == 2 && scrollSpan>0)
            {
                // scrollUp moves the target toward 0 (start of text) and scrollDown toward
                // -scrollSpan, one row per frame while held.
                if (scrollUp)
                {
                    scrollTarget=Math.min(scrollTarget+scrollStep,0);
                }
                if (scrollDown)
                {
                    scrollTarget=Math.max(scrollTarget-scrollStep,-scrollSpan);
                }
                // A press starts a drag and is used up so it is recorded only once; the tap
                // release ends the drag.
                if (GameMidlet.canvas.pointerDown)
                {
                    dragging=true;
                    dragStartX=GameMidlet.canvas.pointerX;
                    dragLastY=GameMidlet.canvas.pointerY;
                    GameMidlet.canvas.pointerDown=false;
                }
                if (GameMidlet.canvas.pointerTapped)
                {
                    dragging = false;
                    GameMidlet.canvas.pointerTapped = false;
                }
                if (dragging)
                {
                    // Horizontal swipe exits screen
                    if (Math.abs(GameMidlet.canvas.pointerX-dragStartX) > screenWidth>>2)
                    {
                        handleKey(0,Canvas.LEFT);
                    }
                    // Vertical swipe scrolls list
                    yPos=GameMidlet.canvas.pointerY;
                    // Finger movement maps one to one onto the target, clamped to [-scrollSpan,
                    // 0].
                    scrollTarget = Math.max(Math.min(scrollTarget + ((yPos - dragLastY) << 5), 0),-scrollSpan);
                    dragLastY=yPos;
                }
                // The arrows blink, drawn on frames 4 to 7 of every 8. Frame 0 appears when the
                // text can scroll back toward its start, and frame 1 while more text lies below.
                if ((frame&7)>3)
                {
                    if (scrollTarget>>5<0)
                    {
                        scrollArrow.drawFrame(g,0,(screenWidth-scrollArrow.frameWidth)>>1,3);
                    }
                    if (scrollTarget>-scrollSpan)
                    {
                        scrollArrow.drawFrame(g,1,(screenWidth-scrollArrow.frameWidth)>>1,screenHeight-3-scrollArrow.frameHeight);
                    }
                    scrollArrow.drawFrame(g,2,3,(screenHeight-scrollArrow.frameHeight)*3>>2);
                }
            }
            return;
        case 9:
            layers[1].drawFrame(g,0,0,0);
            // Centres the block of lines vertically.
            ypos=(screenHeight-(rowHeight*items.length))>>1;
            for (int idx=0;idx<items.length;idx++)
            {
                GameMidlet.drawText(g,items[idx],itemX[idx],ypos);
                ypos+=rowHeight;
            }
            if (blink)
            {
                GameMidlet.drawLeftSoftKey(g,labels[0],1,screenHeight-fontHeight-1);
                GameMidlet.drawRightSoftKey(g,labels[1],screenWidth-GameMidlet.drawText(null,labels[1],0,0)-1,screenHeight-fontHeight-1);
            }
            // Flips on every paint, so the soft keys show every other frame.
            blink=!blink;
            return;
        default:
            return;
        }
        // Each image moves a fifth of its remaining distance per frame; an image 320 units away
        // moves 64.
        posX+=(targetPosX-posX)/5;
        posY+=(targetPosY-posY)/5;
        backImage.drawFrame(g,0,(screenWidth-backImage.frameWidth)/2,posX>>5);
        titleImage.drawFrame(g,0,(screenWidth-titleImage.frameWidth)/2,posY>>5);
        // The intro ends when both images reach their targets to the pixel. It then asks for the
        // entry list if there is more than one entry, otherwise for the main menu, after
        // completeDelay.
        if (mode==2&&posX>>5==targetPosX>>5&&posY>>5==targetPosY>>5)
        {
            if (GameMidlet.entryCount>1)
            {
                nextScreen=12;
            }else
            {
                nextScreen=3;
            }
            waiting=true;
            pauseUntil=System.currentTimeMillis()+completeDelay;
        }
        // One full-screen white frame after the cheat sequence completes.
        if (flashPending)
        {
            flashPending = false;
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screenWidth * 3, screenHeight * 3);
        }
    }

    /**
     * Polled by the caller; it stays at its last value until a mode sets a new one.
     */
    public final int getNextScreen()
    {
        return nextScreen;
    }
}
