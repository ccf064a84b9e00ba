import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu screen made of widgets, with a soft key bar at the bottom.
 */
public final class StatusBar
{
    /**
     * When false, the soft keys are neither drawn nor handled.
     */
    public static boolean softKeysEnabled = true;

    // //////////////////////////////////////////////////////////////////
    // Variables for status bar
    // //////////////////////////////////////////////////////////////////

    // array of menu items
    /**
     * Array of widgets, which are constructing status bar.
     */
    public Widget[] items;
    /**
     * Number of widgets in used widgets' array.
     */
    public int itemCount;
    /**
     * Prevents the form from being laid out more than once.
     */
    public boolean laidOut;
    /**
     * Set when the screen is registered with the level script.
     */
    public boolean registered;
    /**
     * Stores focused widget.
     */
    public Widget focus;
    /**
     * Parts of the screen that need repainting.
     */
    public char dirtyFlags = 0xFF;
    /**
     * Index in the texts table of the left softkey label.
     */
    public int leftIndex = -1;
    /**
     * Index in the texts table of the right softkey label.
     */
    public int rightIndex = -1;
    /**
     * Action of the left softkey, -1 for none.
     */
    public int leftKey = -1;
    /**
     * Action of the right softkey, -1 for none.
     */
    public int rightKey = -1;
    /**
     * Action of the middle softkey, -1 for none.
     */
    public int middleKey = -1;
    /**
     * Title text.
     */
    public String title;

    /**
     * Music track to play with this screen, -1 for none.
     */
    public int track = -1;

    /**
     * Bitmask of the level script's timer groups that start with this screen.
     */
    public int timerGroups;

    /**
     * Repeat interval of the track in milliseconds, as SoundManager.playTrack takes it.
     */
    public int trackInterval;

    /**
     * Background image drawn before the widgets.
     */
    public Image background = null;

    /**
     * Index of the screen, which corresponds to current status bar.
     */
    public int screenId = 0;

    // //////////////////////////////////////////////////////////////////
    // Methods related to the item handling
    // //////////////////////////////////////////////////////////////////

    /**
     * Creates an empty screen and marks the whole screen for repainting.
     *
     * @param canvas not used
     * @param screenId screen id
     * @param title    title text
     */
    public StatusBar(Rect canvas, int screenId, String title)
    {
        // Marks the whole screen as the area to repaint.
        GameCanvas.dirtyRect.union(GameCanvas.fullScreen);
        setTitle(title);
        items = new Widget[40];
        itemCount = 0;
        this.screenId = screenId;
    }

    /**
     * Gets initial focus - first of the `selectable' items.
     */
    public final void layout()
    {
        // Layout runs only once; after that focus changes come from input.
        if (laidOut)
            return;

        if (focus == null)
        {
            for (int i = 0; i < itemCount; i++)
            {
                // Focus goes to the first selectable widget only when addItem left none.
                if (items[i].selectable)
                {
                    focus = items[i];
                    break;
                }
            }
        }

        dirtyFlags = (char) 0xFF;

        laidOut = true;
    }

    /**
     * Sets the soft keys of this screen.
     *
     * @param iLeftSoft     int - action of the left softkey, -1 for none
     * @param iLeftSoftT    int - index of the left softkey label in the texts table
     * @param iRightSoft    int - action of the right softkey, -1 for none
     * @param iRightSoftT   int - index of the right softkey label in the texts table
     * @param iMiddleSoft   int - action of the middle softkey, -1 for none
     */
    public final void setSoftKeys(int iLeftSoft, int iLeftSoftT, int iRightSoft,
                                  int iRightSoftT, int iMiddleSoft)
    {
        this.leftIndex = iLeftSoftT;
        this.leftKey = iLeftSoft;
        this.rightIndex = iRightSoftT;
        this.rightKey = iRightSoft;
        this.middleKey = iMiddleSoft;

        // set dirty flag for paint next soft keys
        GameCanvas.dirtyRect.union(GameCanvas.bottomBar);
        return;
    }

    /**
     * Adds item to the item array, at most 40 items.
     *
     * @param item object to add in the menu
     */
    public final void addItem(Widget item)
    {
        // add to status bar
        if (itemCount < 40)
        {
            item.screen = this;
            item.index = itemCount;
            items[itemCount++] = item;

            // Each selectable widget takes focus as it is added, so the last one added wins unless
            // layout finds focus unset.
            if (item.selectable)
            {
                focus = item;
            }
        }
    }

    /**
     * Draws the background, all widgets and, when the dirty area reaches the
     * bottom bar, the soft keys.
     *
     * @param g Graphics object for paiting.
     */
    public final void paint(final Graphics g)
    {
        // //////////////////////////////////////////////////////////////////
        // Draw all item components
        // //////////////////////////////////////////////////////////////////

        // draw background image
        dirtyFlags = (char) 0xFF;
        if(background != null)
            g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);

        // check dirty states
        if ((dirtyFlags & 4) != 0)
        {
            // draw widgets

            for (int i = 0; i < itemCount; i++)
            {
                items[i].paint(g);
            }
            dirtyFlags &= ~4;
        }

        // check dirty states
        if (GameCanvas.dirtyRect.bottom > 209)
        {
            paintSoftKeys(g);
            dirtyFlags &= ~0x20;
        }

        // reset dirty flag
        dirtyFlags = 0x00;
    }

    /**
     * Draws the soft key bar: the key labels, the middle key mark and the
     * scroll arrows of the focused widget.
     *
     * @param g Graphics object for drawing.
     */
    private void paintSoftKeys(final Graphics g)
    {
        // Set clip for softkey text
        g.setClip(0, 209, 176, 11);

        // clear the bar background
        {
            g.setColor(0);

            // A negative state keeps the old bar contents.
            if (GameCanvas.state >= 0)
                g.fillRect(0, 209, 176, 11);
        }

        // Only states 0 and 4 show soft key labels, and only while softKeysEnabled is set.
        if ((GameCanvas.state != 0 && GameCanvas.state != 4) || !softKeysEnabled )
            return;

        // draw the softkeys text
        if (leftKey != -1)
        {
            // Labels come from the first column of the texts row chosen by the index.
            GameCanvas.drawText(GameCanvas.texts[leftIndex][0], 3, 209, g, 4);
        }
        if (rightKey != -1)
        {
            int rightWidth = GameCanvas.textWidth(GameCanvas.texts[rightIndex][0], 4);
            // The right label ends 3 pixels from the right edge of the 176 pixel screen.
            GameCanvas.drawText(GameCanvas.texts[rightIndex][0], 176 - rightWidth - 3,
                    209, g, 4);
        }

        if (middleKey != -1)
        {
            if (screenId == 45 || screenId == 47 || screenId == 50)
            {
                final String middleText = "SMS";
                GameCanvas.drawText(middleText, (176 - GameCanvas.textWidth(middleText, 4)) / 2, 209, g, 4);
            }
            else
            {
                g.drawImage(GameCanvas.getImage2(12), 88, 210, Graphics.TOP | Graphics.HCENTER);
            }
        }

        if (focus != null)
        {
            if (focus.active)
            {
                // scrollable area
                if (focus.scroll.height() > focus.rect.height() && (screenId == 37 || screenId == 42 || screenId == 49 || screenId == 46))
                {
                    final int arrowWidth = GameCanvas.imageWidths[4];

                    // Screens 49 and 46 always show both arrows; the others show one only where
                    // content lies beyond that edge.
                    if (screenId == 49 || screenId == 46 || focus.scroll.top < 0)
                    {
                        // draw top arrow
                        g.drawImage(GameCanvas.getImage2(4), (176 - arrowWidth) / 2, 209, Graphics.TOP | Graphics.LEFT);
                    }
                    if (screenId == 49 || screenId == 46 || focus.scroll.bottom > focus.rect.height())
                    {
                        // draw bottom arrow
                        g.drawImage(GameCanvas.getImage2(5), (176 - arrowWidth) / 2, 215, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }

    /**
     * Returns the index of the focused item; for a menu widget the index of
     * its focused entry. Returns -1 when nothing is focused.
     */
    public final int getFocusedId()
    {
        // check if any item focused
        if (focus != null)
        {
            // Type 1 widgets report the index of their own focused child.
            if (focus.type == 1)
                return (focus.focus != null) ? focus.focus.index : -1;
            else
                return focus.index;
        }
        return -1;
    }

    // //////////////////////////////////////////////////////////////////
    // Cleanup methods
    // //////////////////////////////////////////////////////////////////
    /**
     * Releases and removes all widgets of the screen.
     */
    public final void clear()
    {
        // A registered screen is detached from the level script before its widgets are released.
        if (registered)
            LevelScript.resetLevel(this);
        for (int i = 0; i < itemCount; i++)
        {
            // kill this widget
            items[i].release();
            items[i] = null;
        }

        itemCount = 0;
        System.gc();
    }

    /**
     * Sets title text for status bar; null or empty text is ignored.
     *
     * @param title title text
     */
    private void setTitle(String title)
    {
        if (title == null)
            return;

        // return, if the same
        if (title != null && title.length() != 0)
        {
            if (this.title != null && this.title.compareTo(title) == 0)
                return;
        }
        else
        {

            return;
        }
        this.title = title;
    }

    /**
     * Handles the key flags for this screen.
     *
     * @return action code for the menu handler
     */
    public final int getKeyAction()
    {
        // 4 is returned unchanged only when the level script runs.
        int next = 4;
        if (softKeysEnabled)
        {

            // track keypad if enabled
            if (FlagSet.isFlagSet(17)) // RIGHT
            {
                if (this.rightKey == 1)
                    return 2;
                else if (this.rightKey == 2)
                    return 6;
                else if (this.rightKey == 3)
                    return 1;
            }
            else if (FlagSet.isFlagSet(16)) // LEFT
            {
                if (this.leftKey == 1)
                    return 2;
                else if (this.leftKey == 2)
                    return 6;
                else if (this.leftKey == 3)
                    return 1;
            }
            else if (FlagSet.isFlagSet(18))
            {
                if (this.middleKey == 1)
                    return 2;
            }

            // On screens 33 and 36 the first type 10 widget gets the flags 14 and 15 even if
            // another widget has focus.
            if ((FlagSet.isFlagSet(15) || FlagSet.isFlagSet(14)) && (screenId == 33 || screenId == 36))
            {
                for (int i = 0; i < this.itemCount; i++)
                {
                    if (items[i].type == 10)
                    {
                        next = items[i].handleInput();
                        break;
                    }
                }
            }

            // update focused widget
            if (focus != null)
            {
                // The focused widget runs last and overrides the result from the type 10 widget.
                next = focus.handleInput();
            }
        }
        // check level script state
        if (registered && FlagSet.isFlagSet(64) && !LevelScript.updating)
        {
            if (LevelScript.update(this))
                return 8;
            return 4;
        }

        // Any widget result other than 8 is reported as 16.
        if (next == 8)
            return 8;
        return 16;
    }
}
