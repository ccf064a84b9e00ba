/*
 * Implements one on-screen UI element whose behaviour depends on the integer type: a container (1)
 * holding child widgets in a circular sibling ring with a focus pointer and a scroll rectangle, a
 * word-wrapped text block (4) cached as per-row images, a multi-tap text field (5) with optional
 * digit mask, a sprite group (7), selectable labels (9, 11) and a horizontal choice selector (10).
 * Both paint and handleInput dispatch on type, and nearly every path first calls adjustView, which
 * turns the parent-relative rect into screen bounds using the parent's origin and scroll offset.
 * Input comes from global FlagSet flags; handlers return 4, 8 or 16, and a result of 8 adds the
 * widget's bounds to GameCanvas.dirtyRect. Children are attached with addChild, and release tears
 * a tree down, cancelling the text-field blink timer and restoring GameCanvas.useAltKeys.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Widget {
    /**
     * Position relative to the parent's scrolled content area; for a widget with no parent it is
     * used as the screen position.
     */
    public Rect rect;
    public int type;
    public String text;
    public int font;
    public StatusBar screen;
    /**
     * Per-sprite transform values passed to drawRegion; filled only by setTransforms, and only for
     * type 7.
     */
    private int[] spriteTransforms;
    public int inputMode;
    public boolean selectable;
    /**
     * Index in text where the next typed character goes; in overwrite mode (inputMode bit 32) it
     * is moved past mask positions that are not '#' or '*'.
     */
    private int cursorPos;
    /**
     * Time of the last cursor blink toggle, compared against a 500 ms period in handleTextInput.
     */
    private long lastBlinkTime;
    /**
     * Time of the last keystroke; while it is non-zero, blinking waits for 1000 ms of idle time,
     * and a repeat of the same key within 1000 ms cycles the last character instead of inserting
     * one.
     */
    private long lastTypeTime;
    private boolean cursorVisible;
    /**
     * Position inside keyChars of the character currently shown for a repeated key.
     */
    private int cycleIndex;
    /**
     * maxText and minText give per-position upper and lower bounds laid out like the text, and
     * mask marks digit positions with '#' or '*'; isValidInput reads all three.
     */
    public String maxText;
    public String minText;
    public String mask;
    /**
     * Text length limit; in overwrite mode the constructor sets it to the initial text length.
     */
    public int maxLength;
    public boolean active;
    public boolean visible;
    public String[] choices;
    public int choiceIndex;
    public int blinkTimer;
    /**
     * For containers, the extent of all children plus the viewport, in content coordinates; its
     * top goes to zero or below as the content scrolls up, and adjustView adds its left and top to
     * every child's position.
     */
    public Rect scroll;
    public int highlightColor;
    public int scrollColor;
    public int scrollThickness;
    public int scrollBarWidth;
    public boolean upperCase;
    /**
     * Starts at -2 so the first key press, whose index is -1 or above, never counts as a repeat.
     */
    private int prevKey;
    private int lastKey;
    /**
     * Characters the current key cycles through, already filtered by inputMode in getKeyChars.
     */
    private String keyChars;
    /**
     * Container option bits kept to the low 8 bits: 32 shows the scroll bar, 2 scrolls by the
     * focused child's edge, and 128 scrolls in pages of GameCanvas.rowsPerCol rows of 22 pixels.
     */
    public int flags;
    public Widget focus;
    /**
     * Fixed 60-slot array, created only for containers; childCount counts the filled slots.
     */
    public Widget[] children;
    public int childCount;
    /**
     * nextSibling and prevSibling form a circular ring over the parent's children, so focus moves
     * wrap from last to first and back.
     */
    public Widget nextSibling;
    public Widget prevSibling;
    public int backColor;
    public Widget parent;
    /**
     * Cached row images for a type 4 text block; layoutItems keeps only the rows near the visible
     * area non-null.
     */
    private Image[] itemImages;
    public int align;
    public int itemCount;
    /**
     * Wrapped lines produced by layoutText, with a matching font per line in itemFonts; itemCount
     * says how many entries are filled.
     */
    private String[] itemTexts;
    private byte[] itemFonts;
    public Rect bounds;
    /**
     * Grid position used by type 11 navigation through Tables.permutations and by the marker
     * offset in paintLabel.
     */
    public int index;
    public int[] spriteIds;
    /**
     * Row 0 holds X offsets and row 1 holds Y offsets, one per sprite, added to bounds when
     * sprites are drawn.
     */
    public int[][] spriteOffsets;
    /**
     * Number of text rows layoutItems renders ahead, derived from the parent height in 11-pixel
     * steps plus 2.
     */
    public int visibleCount;

    /**
     * Same as the main constructor but also fills per-sprite offsets; widgetIds must be non-null,
     * and offsetsX and offsetsY need at least as many entries as widgetIds.
     */
    public Widget(StatusBar newScreen, Rect newRect, String newText, int[] widgetIds, int[] offsetsX, int[] offsetsY, int widgetType, int inputFlags, int textFont, int newAlign, int newBackColor) {
        this(newScreen, newRect, newText, widgetIds, widgetType, inputFlags, textFont, newAlign, newBackColor);
        // The delegated constructor leaves both offset rows null, and paintSprites indexes them,
        // so a sprite widget needs this constructor.
        this.spriteOffsets[0] = new int[widgetIds.length];
        this.spriteOffsets[1] = new int[widgetIds.length];
        for (int idx = 0; idx < widgetIds.length; idx++) {
            this.spriteOffsets[0][idx] = offsetsX[idx];
            this.spriteOffsets[1][idx] = offsetsY[idx];
        }
    }

    /**
     * General constructor for every type except containers and choice selectors; type-specific
     * setup happens after the shared defaults.
     */
    public Widget(StatusBar newScreen, Rect newRect, String newText, int[] widgetIds, int widgetType, int inputFlags, int textFont, int newAlign, int newBackColor) {
        this.selectable = false;
        this.backColor = 0;
        this.bounds = new Rect(0, 0, 0, 0);
        this.spriteOffsets = new int[2][];
        this.spriteTransforms = null;
        this.itemImages = null;
        this.align = 1;
        this.itemCount = 0;
        this.itemTexts = null;
        this.itemFonts = null;
        this.maxLength = 15;
        this.inputMode = 7;
        this.cursorPos = 0;
        this.lastBlinkTime = 0;
        this.lastTypeTime = 0;
        this.cursorVisible = true;
        this.cycleIndex = 0;
        this.active = true;
        this.visible = true;
        this.choiceIndex = 0;
        this.choices = null;
        this.blinkTimer = -1;
        this.scrollColor = 16777215;
        this.highlightColor = 12002817;
        this.scrollThickness = 1;
        this.scrollBarWidth = 3;
        this.upperCase = false;
        this.prevKey = -2;
        this.lastKey = -1;
        this.keyChars = "";
        this.focus = null;
        this.nextSibling = null;
        this.prevSibling = null;
        this.childCount = 0;
        this.scroll = null;
        // The rect must be set before setText, since type 4 wraps its text to rect.width() and
        // then resizes rect.
        this.rect = new Rect(newRect);
        this.screen = newScreen;
        this.backColor = newBackColor;
        if (widgetIds != null) {
            this.spriteIds = new int[widgetIds.length];
            for (int idx = 0; idx < widgetIds.length; idx++) {
                this.spriteIds[idx] = widgetIds[idx];
            }
        }
        this.type = widgetType;
        this.align = newAlign;
        this.font = textFont;
        // Called after type and font are assigned because setText branches on type and measures
        // text with font; parent is still null here, so the parent-scroll centering inside setText
        // does not happen yet.
        setText(newText);
        if (this.type == 9 || this.type == 11) {
            this.selectable = true;
        }
        // A text field turns off GameCanvas.useAltKeys until release sets it back, and allocates
        // and resumes a SlotTimer that release cancels through blinkTimer.
        if (this.type == 5) {
            GameCanvas.useAltKeys = false;
            this.blinkTimer = SlotTimer.allocate(500, 41, 500);
            SlotTimer.resume(this.blinkTimer);
            this.inputMode = inputFlags;
            // The cursor starts after the initial text, so typing appends.
            this.cursorPos = this.text.length();
            // Bit 8 selects a date mask and bit 16 a time mask; the bounds strings share the
            // mask's layout, so, for example, the first two positions of the date range limit the
            // leading field to 01 through 12.
            if ((this.inputMode & 8) != 0) {
                this.mask = "##/##/####";
                this.minText = "01.01.1999";
                this.maxText = "12.31.2100";
            } else if ((this.inputMode & 16) != 0) {
                this.mask = "##/##";
                this.minText = "00.00";
                this.maxText = "23.59";
            }
            // Overwrite mode: the initial text is a template of fixed length, so maxLength becomes
            // its length and editing starts at position 0.
            if ((this.inputMode & 32) != 0) {
                this.maxLength = newText.length();
                this.cursorPos = 0;
            }
            this.selectable = true;
        }
    }

    /**
     * Builds a container (type 1) or a choice selector (type 10); for any other type, rect and
     * screen stay unset.
     */
    public Widget(StatusBar newScreen, Rect newRect, int widgetType, int flags, String[] newChoices) {
        this.selectable = false;
        this.backColor = 0;
        this.bounds = new Rect(0, 0, 0, 0);
        this.spriteOffsets = new int[2][];
        this.spriteTransforms = null;
        this.itemImages = null;
        this.align = 1;
        this.itemCount = 0;
        this.itemTexts = null;
        this.itemFonts = null;
        this.maxLength = 15;
        this.inputMode = 7;
        this.cursorPos = 0;
        this.lastBlinkTime = 0;
        this.lastTypeTime = 0;
        this.cursorVisible = true;
        this.cycleIndex = 0;
        this.active = true;
        this.visible = true;
        this.choiceIndex = 0;
        this.choices = null;
        this.blinkTimer = -1;
        this.scrollColor = 16777215;
        this.highlightColor = 12002817;
        this.scrollThickness = 1;
        this.scrollBarWidth = 3;
        this.upperCase = false;
        this.prevKey = -2;
        this.lastKey = -1;
        this.keyChars = "";
        this.focus = null;
        this.nextSibling = null;
        this.prevSibling = null;
        this.childCount = 0;
        this.scroll = null;
        this.type = widgetType;
        this.flags = flags & 255;
        if (widgetType == 1) {
            this.selectable = true;
            this.rect = new Rect(newRect);
            this.screen = newScreen;
            // A container can hold at most 60 children, since insertChild writes straight into
            // this array.
            this.children = new Widget[60];
            return;
        }
        if (this.type == 10) {
            this.selectable = false;
            this.rect = new Rect(newRect);
            this.screen = newScreen;
            this.choices = newChoices;
            this.choiceIndex = 0;
            // paintChoices draws spriteIds[0] next to the selected entry and spriteIds[1] next to
            // the others.
            this.spriteIds = new int[2];
            this.spriteIds[0] = 14;
            this.spriteIds[1] = 13;
            this.font = 6;
        }
    }

    /**
     * Appends a child to this container and links it into the sibling ring; index is the child's
     * grid index, or its slot number when negative.
     */
    private void insertChild(Widget widget, int index) {
        // The child's own screen is cleared, so label painting reads the screen id through
        // parent.screen instead.
        widget.screen = null;
        widget.parent = this;
        if (index >= 0) {
            widget.index = index;
        } else {
            widget.index = this.childCount;
        }
        Widget[] itemList = this.children;
        int itemCount = this.childCount;
        this.childCount = itemCount + 1;
        itemList[itemCount] = widget;
        // The first selectable child added becomes the initial focus; non-selectable children
        // never get focus here.
        if (this.focus == null && widget.selectable) {
            this.focus = widget;
        }
        // The new child goes between the last child and the first. For example, adding C after A
        // and B gives childCount 3 and i = 1, so C.prev = B and C.next = A, then B.next = C and
        // A.prev = C; a sole child becomes its own previous and next sibling.
        widget.nextSibling = this.children[0];
        int i = this.childCount - 2;
        if (i < 0) {
            i = 0;
        }
        widget.prevSibling = this.children[i];
        widget.prevSibling.nextSibling = widget;
        widget.nextSibling.prevSibling = widget;
        // The scroll extent starts as the viewport moved to the origin and grows with each child's
        // rect, so it always covers the viewport and every child.
        if (this.scroll == null) {
            this.scroll = new Rect(this.rect);
            this.scroll.moveTo(0, 0);
        }
        this.scroll.union(widget.rect);
    }

    /**
     * Adds the child at the end, with its slot number as its index.
     */
    public final void addChild(Widget widget) {
        insertChild(widget, -1);
    }

    /**
     * Checks the numeric field that ends at index against the same span of minText and maxText.
     * It walks back over digit positions of the mask to find the start of the field.
     */
    private boolean isValidInput(String str, int index) {
        // endIndex is the exclusive end of the field, one past the character just typed.
        int endIndex = index + 1;
        boolean flag = false;
        int i = endIndex;
        while (true) {
            i--;
            if (i <= 0) {
                break;
            }
            if (this.mask.charAt(i - 1) != '#' && this.mask.charAt(i - 1) != '*') {
                break;
            }
            // A non-digit anywhere in the field means it is not filled in yet, so the input is
            // accepted without a range check.
            if (str.charAt(i) < '0' || str.charAt(i) > '9') {
                return true;
            }
        }
        // The three strings are compared position by position, so minText and maxText must use
        // the same layout as the text. For example, "13" in the month field of a date is over "12"
        // and is rejected.
        int intValue = Integer.valueOf(this.minText.substring(i, endIndex)).intValue();
        int intValue2 = Integer.valueOf(this.maxText.substring(i, endIndex)).intValue();
        int intValue3 = Integer.valueOf(str.substring(i, endIndex)).intValue();
        if (intValue <= intValue3 && intValue3 <= intValue2) {
            flag = true;
        }
        return flag;
    }

    /**
     * Releases children first, then clears links and arrays; useAltKeys is set back to true
     * whatever the widget type.
     */
    public final void release() {
        if (this.type == 1) {
            for (int idx = 0; idx < this.childCount; idx++) {
                children[idx].release();
                children[idx] = null;
            }
        }
        if (this.blinkTimer != -1) {
            SlotTimer.cancel(this.blinkTimer);
        }
        this.itemImages = null;
        this.children = null;
        this.childCount = 0;
        this.prevSibling = null;
        this.nextSibling = null;
        this.focus = null;
        GameCanvas.useAltKeys = true;
        System.gc();
    }

    /**
     * Widgets with active false draw nothing; visible has no effect on painting, only on
     * handleInput.
     */
    public final void paint(Graphics g) {
        if (!this.active) {
            return;
        }
        // savedClip is built from g before the type painter runs and applied back afterwards,
        // because those painters narrow the clip with clipTo or widen it with setClip.
        Rect savedClip = new Rect(g);
        switch (this.type) {
            case 1:
                paintScrollBar(g);
                break;
            case 4:
                paintItems(g);
                break;
            case 5:
                paintTextField(g);
                break;
            case 7:
                paintSprites(g);
                break;
            case 9:
            case 11:
                paintLabel(g);
                break;
            case 10:
                paintChoices(g);
                break;
        }
        savedClip.applyClip(g);
    }

    /**
     * Draws every sprite whose image is loaded, each full image at bounds plus its own offset;
     * anchor 20 is TOP|LEFT in MIDP.
     */
    private void paintSprites(Graphics g) {
        adjustView();
        if (!this.bounds.clipTo(g)) {
            return;
        }
        // With no sprite ids the widget acts as a plain colored box filled with backColor.
        if (this.spriteIds == null) {
            g.setColor(this.backColor);
            g.fillRect(this.bounds.left, this.bounds.top, this.bounds.width(), this.bounds.height());
            return;
        }
        for (int idx = 0; idx < this.spriteIds.length; idx++) {
            if (GameCanvas.getImage2(this.spriteIds[idx]) != null) {
                // spriteTransforms must be set through setTransforms before painting, since its
                // entries are used as the drawRegion transform for each sprite.
                g.drawRegion(GameCanvas.getImage2(this.spriteIds[idx]), 0, 0, GameCanvas.imageWidths[this.spriteIds[idx]], GameCanvas.imageHeights[this.spriteIds[idx]], this.spriteTransforms[idx], this.bounds.left + this.spriteOffsets[0][idx], this.bounds.top + this.spriteOffsets[1][idx], 20);
            }
        }
    }

    /**
     * Draws focus decorations from spriteIds, then centers or indents the text; the focused state
     * and the parent's screen id pick the font passed to drawText.
     */
    private void paintLabel(Graphics g) {
        adjustView();
        Rect tempRect = new Rect(this.bounds);
        if (!tempRect.intersect(this.parent.rect)) {
            return;
        }
        if (this.parent != null) {
            if (this.parent.focus == this) {
                if (this.spriteIds != null) {
                    if (this.type != 11) {
                        // Focus frame for types other than 11: spriteIds[1] is right-aligned to
                        // bounds.right and two copies of spriteIds[0] sit to its left. With widths
                        // 10 and 8 and right edge 100, they land at x 90, 82 and 74.
                        g.drawImage(GameCanvas.getImage2(this.spriteIds[1]), this.bounds.right - GameCanvas.imageWidths[this.spriteIds[1]], this.bounds.top, 20);
                        g.drawImage(GameCanvas.getImage2(this.spriteIds[0]), ((this.bounds.right - GameCanvas.imageWidths[this.spriteIds[1]]) - GameCanvas.imageWidths[this.spriteIds[0]]), this.bounds.top, 20);
                        g.drawImage(GameCanvas.getImage2(this.spriteIds[0]), (((this.bounds.right - GameCanvas.imageWidths[this.spriteIds[1]]) - GameCanvas.imageWidths[this.spriteIds[0]]) - GameCanvas.imageWidths[this.spriteIds[0]]), this.bounds.top, 20);
                        // The clip is widened to the whole screen so the marker drawn left of the
                        // label is not cut off. Its X offset comes from POS.cursorOffsets by the
                        // label's place relative to GameCanvas.selectBase.
                        g.setClip(0, 0, 176, 209);
                        // The marker is centered vertically on the spriteIds[0] piece: its top is
                        // bounds.top minus half its own height plus half that piece's height.
                        g.drawImage(GameCanvas.getImage2(this.spriteIds[2]), (this.bounds.left - 20) + POS.cursorOffsets[(this.index - GameCanvas.selectBase) % POS.cursorOffsets.length], (this.bounds.top - (GameCanvas.imageHeights[this.spriteIds[2]] / 2)) + (GameCanvas.imageHeights[this.spriteIds[0]] / 2), 20);
                    } else {
                        // A focused type 11 widget draws spriteIds[0] shifted 6 left and 9 up,
                        // then spriteIds[1] at the widget's top-left.
                        g.drawImage(GameCanvas.getImage2(this.spriteIds[0]), this.bounds.left - 6, this.bounds.top - 9, 20);
                        g.drawImage(GameCanvas.getImage2(this.spriteIds[1]), this.bounds.left, this.bounds.top, 20);
                    }
                }
            } else if (this.spriteIds != null && this.spriteIds.length > 0 && this.spriteIds[0] > 0 && this.type == 11) {
                g.drawImage(GameCanvas.getImage2(this.spriteIds[1]), this.bounds.left, this.bounds.top, 20);
            }
        }
        if (this.text != null) {
            int textOffset = 0;
            int widthText = GameCanvas.textWidth(this.text, this.font);
            // Align bit 4 centers the text within rect width, bit 1 indents it 5 pixels, and
            // anything else starts it at the left edge; the font field is used only to measure the
            // width here.
            if ((this.align & 4) != 0) {
                textOffset = (this.rect.width() - widthText) / 2;
            } else if ((this.align & 1) != 0) {
                textOffset = 5;
            }
            if (this.parent.focus == this) {
                // Text is placed 5 pixels above the vertical middle of the rect.
                GameCanvas.drawText(this.text, this.bounds.left + textOffset, (this.bounds.top + (this.rect.height() / 2)) - 5, g, 6);
            } else if (this.parent.screen.screenId == 49) {
                GameCanvas.drawText(this.text, this.bounds.left + textOffset, (this.bounds.top + (this.rect.height() / 2)) - 5, g, 8);
            } else {
                GameCanvas.drawText(this.text, this.bounds.left + textOffset, (this.bounds.top + (this.rect.height() / 2)) - 5, g, 1);
            }
        }
    }

    /**
     * Container painter: the container's own rect is its screen area, then the children paint
     * through the same clip and the optional scroll bar goes on top.
     */
    private void paintScrollBar(Graphics g) {
        this.bounds = this.rect;
        if (!this.bounds.clipTo(g)) {
            return;
        }
        // Each child calls adjustView on its own, so child order in the array is also the drawing
        // order.
        for (int idx = 0; idx < this.childCount; idx++) {
            this.children[idx].paint(g);
        }
        // The bar appears only with flag 32 and when the content is taller than the viewport.
        if ((this.flags & 32) != 0 && this.scroll.height() > this.rect.height()) {
            g.setColor(this.highlightColor);
            g.fillRect(this.bounds.right - this.scrollBarWidth, this.bounds.top, this.scrollBarWidth, this.bounds.height());
            // The handle size is the viewport's share of the content, and its offset is the
            // scrolled fraction. With height 100, content 200 and scroll.top -50, handleHeight =
            // 98 * 100 / 200 = 49 and handleTop = 1 + 100 * 50 / 200 = 26.
            int handleHeight = ((this.rect.height() - 2) * this.rect.height()) / this.scroll.height();
            int handleTop = 1 + ((this.rect.height() * (-this.scroll.top)) / this.scroll.height());
            // Keeps the handle inside the track at the bottom end: with scroll.top -100 in the
            // example above, 51 + 49 reaches the bottom, so the top becomes 50.
            if ((this.bounds.top + handleTop) + handleHeight >= this.bounds.bottom) {
                handleTop--;
            }
            g.setColor(this.scrollColor);
            // The handle is scrollThickness wide and centered in the track; with width 3 and
            // thickness 1 it sits 2 pixels left of the right edge.
            g.fillRect(this.bounds.right - (((this.scrollBarWidth - this.scrollThickness) / 2) + this.scrollThickness), this.bounds.top + handleTop, this.scrollThickness, handleHeight);
            // Screens with the listed ids get the bar but no arrow images; image 4 marks hidden
            // content above, and image 5, anchored BOTTOM|RIGHT (40), marks hidden content below.
            if (this.screen.screenId != 33 && this.screen.screenId != 68 && this.screen.screenId != 65 && this.screen.screenId != 66 && this.screen.screenId != 67 && this.screen.screenId != 31) {
                if (this.scroll.top < this.rect.top) {
                    g.drawImage(GameCanvas.getImage2(4), this.rect.left + 2, this.rect.top, 20);
                }
                if (this.scroll.bottom > this.rect.bottom) {
                    g.drawImage(GameCanvas.getImage2(5), (this.rect.right - this.scrollThickness) - 3, this.rect.bottom, 40);
                }
            }
        }
    }

    /**
     * Draws the text vertically centered for an 11-pixel line, and then, during the visible half
     * of the blink, a two-pixel-wide cursor after the first cursorPos characters.
     */
    private void paintTextField(Graphics g) {
        adjustView();
        if (!this.bounds.clipTo(g)) {
            return;
        }
        GameCanvas.drawText(this.text, this.bounds.left, ((this.bounds.top + this.bounds.bottom) - 11) / 2, g, this.font);
        if (this.cursorVisible) {
            int xPos = this.bounds.left + GameCanvas.textWidth(this.text.substring(0, this.cursorPos), this.font);
            int yPos = this.bounds.bottom - 1;
            int height = 8;
            g.setColor(16711680);
            // In upper-case mode the cursor is 5 pixels taller and 1 pixel lower, so the mode can
            // be seen while typing.
            if (this.upperCase) {
                yPos++;
                height = 8 + 5;
            }
            g.drawLine(xPos, yPos, xPos, yPos - height);
            g.drawLine(xPos + 1, yPos, xPos + 1, yPos - height);
        }
    }

    /**
     * Lays the choices out in a row at the X starts from Tables.pageStarts, so there must be no
     * more choices than it has entries; each marker is VCENTER|LEFT anchored (6) and its text
     * starts 12 pixels to the right.
     */
    private void paintChoices(Graphics g) {
        adjustView();
        if (!this.bounds.clipTo(g)) {
            return;
        }
        if (this.choices != null) {
            for (int idx = 0; idx < this.choices.length; idx++) {
                if (idx == this.choiceIndex) {
                    if (this.spriteIds != null && this.spriteIds.length > 1 && this.spriteIds[1] > 0) {
                        g.drawImage(GameCanvas.getImage2(this.spriteIds[0]), this.bounds.left + Tables.pageStarts[idx], (this.bounds.top + this.bounds.bottom) / 2, 6);
                    }
                } else if (this.spriteIds != null && this.spriteIds.length > 0 && this.spriteIds[0] > 0) {
                    g.drawImage(GameCanvas.getImage2(this.spriteIds[1]), this.bounds.left + Tables.pageStarts[idx], (this.bounds.top + this.bounds.bottom) / 2, 6);
                }
                GameCanvas.drawText(this.choices[idx], this.bounds.left + Tables.pageStarts[idx] + 12, this.bounds.top + ((this.rect.height() - 11) / 2), g, this.font);
            }
        }
    }

    /**
     * Draws the wrapped rows either straight as text or from the images cached by layoutItems;
     * rows without a cached image are skipped.
     */
    private void paintItems(Graphics g) {
        adjustView();
        if (!this.bounds.clipTo(g)) {
            return;
        }
        for (int i = 0; i < this.itemCount; i++) {
            // This backColor value switches the block into direct text drawing: layoutItems builds
            // no images for it, and rows are always 11 pixels apart here, whatever the font.
            if (this.backColor == 16711935) {
                int widthText = GameCanvas.textWidth(this.itemTexts[i], this.itemFonts[i]);
                // An align of 1 is left-aligned and any other value centers the row; shifting
                // right by one halves the spare width.
                int textOffset = this.align == 1 ? 0 : (this.rect.width() - widthText) >> 1;
                GameCanvas.drawText(this.itemTexts[i], this.bounds.left + textOffset, this.bounds.top + (i * 11), g, this.itemFonts[i]);
            } else if (this.itemImages[i] != null) {
                // Image rows are 20 pixels apart for fonts 2, 3 and 5 and 11 pixels otherwise,
                // matching the image height made in layoutItems.
                g.drawImage(this.itemImages[i], this.bounds.left, this.bounds.top + (i * ((this.font == 2 || this.font == 3 || this.font == 5) ? 20 : 11)), 20);
            }
        }
    }

    /**
     * The visible flag gates only handleInput; for a container it is copied to the direct children
     * and not further down.
     */
    public final void setVisible(boolean isVisible) {
        this.visible = isVisible;
        if (this.type == 1) {
            for (int idx = 0; idx < this.childCount; idx++) {
                this.children[idx].visible = isVisible;
            }
            return;
        }
    }

    /**
     * Filters the key's character string from GameCanvas.texts[20]: letter mode (bit 1) keeps a to
     * z, plus space when bit 4 is set, and otherwise digit mode (bit 2) keeps 0 to 9. If an entry
     * read "2abc", letter mode would give "abc" and digit mode "2".
     */
    private String getKeyChars(int keyIndex) {
        String result = "";
        if (keyIndex == -1) {
            return "";
        }
        int length = GameCanvas.texts[20][keyIndex].length();
        if (length == 0) {
            return "";
        }
        for (int idx = 0; idx < length; idx++) {
            char currChar = GameCanvas.texts[20][keyIndex].charAt(idx);
            if ((this.inputMode & 1) != 0) {
                if ((currChar >= 'a' && currChar <= 'z') || (currChar == ' ' && (this.inputMode & 4) != 0)) {
                    result = result + currChar;
                }
            } else if ((this.inputMode & 2) != 0 && currChar >= '0' && currChar <= '9') {
                result = result + currChar;
            }
        }
        return result;
    }

    /**
     * Turns the first set key flag into an index into GameCanvas.texts[20]: flags 1 to 9 give 0 to
     * 8, flag 11 gives 9, flag 0 gives 10 and flag 10 gives 11, with -1 when none is set.
     */
    private int readKeyIndex() {
        this.lastKey = -1;
        if (FlagSet.isFlagSet(1)) {
            this.lastKey = 0;
        } else if (FlagSet.isFlagSet(2)) {
            this.lastKey = 1;
        } else if (FlagSet.isFlagSet(3)) {
            this.lastKey = 2;
        } else if (FlagSet.isFlagSet(4)) {
            this.lastKey = 3;
        } else if (FlagSet.isFlagSet(5)) {
            this.lastKey = 4;
        } else if (FlagSet.isFlagSet(6)) {
            this.lastKey = 5;
        } else if (FlagSet.isFlagSet(7)) {
            this.lastKey = 6;
        } else if (FlagSet.isFlagSet(8)) {
            this.lastKey = 7;
        } else if (FlagSet.isFlagSet(9)) {
            this.lastKey = 8;
        } else if (FlagSet.isFlagSet(11)) {
            this.lastKey = 9;
            // In letter mode, each press of this key also flips upperCase, which later upper-cases
            // inserted characters.
            if ((this.inputMode & 1) != 0) {
                this.upperCase = !this.upperCase;
            }
        } else if (FlagSet.isFlagSet(0)) {
            this.lastKey = 10;
        } else if (FlagSet.isFlagSet(10)) {
            this.lastKey = 11;
        }
        // Indices with no entry in the key table count as no key.
        if (this.lastKey >= GameCanvas.texts[20].length) {
            this.lastKey = -1;
        }
        return this.lastKey;
    }

    // кэширует видимые строки текста в изображения, остальные освобождает
    private void layoutItems() {
        // Example: a parent 110 pixels tall gives 2 + 10 = 12 rows kept ready, counted in 11-pixel
        // steps even when rows are 20 pixels tall.
        this.visibleCount = 2 + ((this.parent != null ? this.parent.rect : GameCanvas.fullScreen).height() / 11);
        if (this.type == 4) {
            // Blocks in direct text mode have no images to manage.
            if (this.backColor == 16711935) {
                return;
            }
            Rect clipRect = new Rect(GameCanvas.fullScreen);
            if (this.parent != null) {
                clipRect.intersect(this.parent.rect);
                adjustView();
            }
            int idx = 0;
            int widthText = 0;
            int rowHeight = (this.font == 2 || this.font == 3 || this.font == 5) ? 20 : 11;
            // Rows whose top is more than one row above the clip are freed. With bounds.top -50,
            // clip top 0 and 11-pixel rows, rows 0 to 3 (tops -50 to -17) are freed and row 4 (top
            // -6) is the first one kept.
            while (idx < this.itemCount && this.bounds.top + (idx * rowHeight) < clipRect.top - rowHeight) {
                this.itemImages[idx] = null;
                idx++;
            }
            int nextIndex = idx + this.visibleCount;
            if (nextIndex > this.itemCount) {
                nextIndex = this.itemCount;
            }
            while (idx < nextIndex) {
                if (this.itemImages[idx] == null) { //если null отрисовываем текст как изображение
                    widthText = GameCanvas.textWidth(this.itemTexts[idx], this.itemFonts[idx]);
                    int textOffset = this.align == 1 ? 0 : (this.rect.width() - widthText) >> 1;
                    // Each missing row is rendered once into an image of row width and row height
                    // filled with backColor, then reused until it scrolls out of range.
                    this.itemImages[idx] = Image.createImage(this.rect.width(), rowHeight);
                    Graphics imgGraphics = this.itemImages[idx].getGraphics();
                    imgGraphics.setColor(this.backColor);
                    imgGraphics.fillRect(0, 0, this.rect.width(), rowHeight);
                    GameCanvas.drawText(this.itemTexts[idx], textOffset, 0, imgGraphics, this.itemFonts[idx]);
                }
                idx++;
            }
            // Rows past the kept window are freed too, so at most visibleCount images exist at
            // once.
            while (idx < this.itemCount) {
                this.itemImages[idx] = null;
                idx++;
            }
        } else if (this.type == 1) {
            // For a container, each child refreshes its own row window; handleFocus calls this
            // after scrolling.
            for (int idx2 = 0; idx2 < this.childCount; idx2++) {
                this.children[idx2].layoutItems();
            }
        }
        System.gc();
    }

    /**
     * For a text block, rewraps the text, resizes the widget to its row count and rebuilds the row
     * images; for other types it only stores the string. It always marks the new bounds dirty.
     */
    public final void setText(String widgetText) {
        if (this.type == 4) {
            layoutText(widgetText);
            // The height becomes the row count times the row height, for example 3 rows of font 0
            // give 33.
            this.rect.resize(-1, this.itemCount * ((this.font == 2 || this.font == 3 || this.font == 5) ? 20 : 11));
            // When the parent has at most one child, its scroll extent is rebuilt from this block
            // alone, and a short block is centered: with a parent 100 pixels tall and 33 pixels of
            // text, the scroll moves to y = 67 >> 1 = 33.
            if (this.parent != null && this.parent.children[1] == null) {
                this.parent.scroll = new Rect(0, 0, 0, 0);
                this.parent.scroll.union(this.rect);
                if (this.parent.scroll.height() < this.parent.rect.height()) {
                    this.parent.scroll.moveTo(0, (this.parent.rect.height() - this.parent.scroll.height()) >> 1);
                }
                this.rect.moveTo(0, 0);
            }
            // A text block keeps its content only in itemTexts; text is cleared, so text-based
            // code does not apply to type 4.
            this.text = null;
            this.itemImages = null;
            System.gc();
            this.itemImages = new Image[this.itemCount];
            layoutItems();
        } else {
            this.text = widgetText;
        }
        adjustView();
        GameCanvas.dirtyRect.union(this.bounds);
    }

    /**
     * Only sprite widgets take transforms; a null array gives one zero transform per sprite, which
     * needs spriteIds to be set.
     */
    public final void setTransforms(int[] newTransforms) {
        if (this.type != 7) {
            return;
        }
        int idx;
        if (newTransforms != null) {
            this.spriteTransforms = new int[newTransforms.length];
            for (idx = 0; idx < this.spriteTransforms.length; idx++) {
                this.spriteTransforms[idx] = newTransforms[idx];
            }
        } else {
            this.spriteTransforms = new int[this.spriteIds.length];
            for (idx = 0; idx < this.spriteTransforms.length; idx++) {
                this.spriteTransforms[idx] = 0;
            }
        }
        adjustView();
        GameCanvas.dirtyRect.union(this.bounds);
    }

    /**
     * Unlike setVisible, this also marks the area dirty, because active controls painting.
     */
    public final void setActive(boolean isActive) {
        this.active = isActive;
        if (this.type == 1) {
            for (int idx = 0; idx < this.childCount; idx++) {
                this.children[idx].active = isActive;
            }
        }
        adjustView();
        GameCanvas.dirtyRect.union(this.bounds);
    }

    /**
     * Routes input to the container, text field or choice handler; other types and widgets with
     * visible false return 4 at once.
     */
    public final int handleInput() {
        if (!this.visible) {
            return 4;
        }
        int result = 0;
        adjustView();
        switch (this.type) {
            case 1:
                result = handleFocus();
                break;
            case 5:
                result = handleTextInput();
                break;
            case 10:
                result = handleChoice();
                break;
            default:
                return 4;
        }
        // A 16 is returned as it is, without touching the dirty region.
        if (result == 16) {
            return 16;
        }
        // On 8, the area marked dirty is the bounds cut to the parent's rect, so a partly
        // scrolled-out child does not dirty space outside the container.
        if (result == 8) {
            if (this.parent != null) {
                this.bounds.intersect(this.parent.rect);
            }
            GameCanvas.dirtyRect.union(this.bounds);
        }
        return result;
    }

    /**
     * Moves focus among children or, with no focus, scrolls the content; anything it does not
     * handle is passed to the focused child.
     */
    private int handleFocus() {
        int focusIndex;
        if (this.focus != null) {
            if (FlagSet.isFlagSet(40)) {
                // Type 11 children form a grid: flags 15, 14, 12 and 13 pick one of four rows of
                // Tables.permutations, and the child in the first 10 slots whose index matches the
                // entry for the current index gets focus.
                if (this.focus.type == 11) {
                    focusIndex = 0;
                    if (FlagSet.isFlagSet(15)) {
                        focusIndex = 0;
                    } else if (FlagSet.isFlagSet(14)) {
                        focusIndex = 1;
                    } else if (FlagSet.isFlagSet(12)) {
                        focusIndex = 2;
                    } else if (FlagSet.isFlagSet(13)) {
                        focusIndex = 3;
                    } else {
                        return 4;
                    }
                    for (int idx = 0; idx < 10; idx++) {
                        if (this.children[idx].index == Tables.permutations[focusIndex][this.focus.index]) {
                            this.focus = this.children[idx];
                            return 8;
                        }
                    }
                } else {
                    // Flag 13 goes forward around the ring to the next selectable sibling; if the
                    // walk comes back to the current focus there is none, and the result is 8 with
                    // focus unchanged.
                    if (FlagSet.isFlagSet(13)) {
                        Widget currFocus = this.focus;
                        while (currFocus.nextSibling != this.focus && !currFocus.nextSibling.selectable) {
                            currFocus = currFocus.nextSibling;
                        }
                        if (currFocus.nextSibling == this.focus) {
                            return 8;
                        }
                        this.focus = currFocus.nextSibling;
                        if (this.focus.selectable) {
                            if ((this.flags & 2) != 0) {
                                // Flag 2 mode aligns the focused child's bottom with the viewport
                                // bottom: with height 100, scroll.top 0 and focus bottom 130, the
                                // scroll moves to -30. Wrapping to a child above the view resets
                                // to the top.
                                if (this.focus.rect.bottom > (-this.scroll.top) + this.rect.height()) {
                                    this.scroll.moveTo(0, this.rect.height() - this.focus.rect.bottom);
                                } else if (this.focus.rect.top < (-this.scroll.top)) {
                                    this.scroll.moveTo(0, 0);
                                }
                            } else if ((this.flags & 128) != 0) {
                                // Flag 128 mode scrolls one page of rowsPerCol rows of 22 pixels
                                // whenever focus leaves the bottom.
                                if (this.focus.rect.bottom > (-this.scroll.top) + this.rect.height()) {
                                    this.scroll.moveBy(0, (-GameCanvas.rowsPerCol) * 22);
                                } else if (this.focus.rect.top < (-this.scroll.top)) {
                                    this.scroll.moveTo(0, 0);
                                }
                            }
                        }
                        // For the listed screen ids, 10 pixels above and 5 below the container are
                        // repainted as well.
                        if (this.screen.screenId == 21 || this.screen.screenId == 22 || this.screen.screenId == 46 || this.screen.screenId == 49) {
                            Rect temp = new Rect(this.rect);
                            temp.top -= 10;
                            temp.bottom += 5;
                            GameCanvas.dirtyRect.union(temp);
                            System.gc();
                        } else {
                            GameCanvas.dirtyRect.union(this.rect);
                        }
                        return 8;
                    } else if (FlagSet.isFlagSet(12)) {
                        Widget currFocus2 = this.focus;
                        while (currFocus2.prevSibling != this.focus && !currFocus2.prevSibling.selectable) {
                            currFocus2 = currFocus2.prevSibling;
                        }
                        if (currFocus2.prevSibling == this.focus) {
                            return 8;
                        }
                        this.focus = currFocus2.prevSibling;
                        if (this.focus.selectable) {
                            if ((this.flags & 2) != 0) {
                                if (this.focus.rect.top < (-this.scroll.top)) {
                                    // Flag 2 mode: a child above the view is scrolled to the top
                                    // edge, and a child below, which happens when focus wraps to
                                    // the end, is bottom-aligned.
                                    this.scroll.moveTo(0, -this.focus.rect.top);
                                } else if (this.focus.rect.bottom > (this.rect.height() - this.scroll.top)) {
                                    this.scroll.moveTo(0, (-this.focus.rect.bottom) + this.rect.height());
                                }
                            } else if ((this.flags & 128) != 0) {
                                if (this.focus.rect.top < (-this.scroll.top)) {
                                    this.scroll.moveBy(0, GameCanvas.rowsPerCol * 22);
                                } else {
                                    // After a backward wrap to the bottom, flag 128 mode pages
                                    // down until the focused child's bottom is within 17 pixels
                                    // past the viewport's height from the scroll position.
                                    while (this.focus.rect.bottom > ((this.rect.height() - this.scroll.top) + 22) - 5) {
                                        this.scroll.moveBy(0, (-GameCanvas.rowsPerCol) * 22);
                                    }
                                }
                            }
                        }
                        if (this.screen.screenId == 21 || this.screen.screenId == 22 || this.screen.screenId == 46 || this.screen.screenId == 49) {
                            Rect temp = new Rect(this.rect);
                            temp.top -= 10;
                            temp.bottom += 5;
                            GameCanvas.dirtyRect.union(temp);
                            System.gc();
                        } else {
                            GameCanvas.dirtyRect.union(this.rect);
                        }
                        return 8;
                    }
                }
            }
        } else if (FlagSet.isFlagSet(40)) {
            // Without focus, a container whose content fits returns 16, so the input goes unused.
            if (this.scroll.height() <= this.rect.height()) {
                return 16;
            }
            if (FlagSet.isFlagSet(13)) {
                // Scrolls down 11 pixels and clamps: with height 100 and scroll.bottom 105, moving
                // by -11 gives 94, which is pulled back by 6 to end exactly at 100.
                if (this.scroll.bottom - this.rect.height() > 0) {
                    this.scroll.moveBy(0, -11);
                    if (this.scroll.bottom < this.rect.height()) {
                        this.scroll.moveBy(0, this.rect.height() - this.scroll.bottom);
                    }
                    for (int idx2 = 0; idx2 < this.childCount; idx2++) {
                        // Scrolling changes which rows are visible, so each child rebuilds its
                        // cached row images.
                        this.children[idx2].layoutItems();
                    }
                }
                GameCanvas.dirtyRect.union(this.rect);
                GameCanvas.dirtyRect.union(GameCanvas.bottomBar);
                return 8;
            } else if (FlagSet.isFlagSet(12)) {
                // Scrolls up 11 pixels, clamping scroll.top at 0.
                if (this.scroll.top < 0) {
                    this.scroll.moveBy(0, 11);
                    if (this.scroll.top > 0) {
                        this.scroll.moveBy(0, -this.scroll.top);
                    }
                    for (int idx2 = 0; idx2 < this.childCount; idx2++) {
                        this.children[idx2].layoutItems();
                    }
                }
                GameCanvas.dirtyRect.union(this.rect);
                GameCanvas.dirtyRect.union(GameCanvas.bottomBar);
                return 8;
            }
        }
        if (this.focus != null) {
            return this.focus.handleInput();
        }
        return 4;
    }

    /**
     * Handles blink timing on flag 41 ticks, then, on flag 40, backspace, cursor moves and
     * multi-tap typing. Returns 16 for a rejected action and 8 when the field changed.
     */
    private int handleTextInput() {
        int result = 4;
        if (FlagSet.isFlagSet(41)) {
            long currTime = System.currentTimeMillis();
            // Within 1000 ms of a keystroke the cursor stays hidden; after that it reappears and
            // the 500 ms toggling starts again.
            if (this.lastTypeTime > 0) {
                if (currTime - this.lastTypeTime > 1000) {
                    this.cursorVisible = true;
                    this.lastTypeTime = 0;
                    this.lastBlinkTime = currTime;
                    result = 8;
                }
            } else {
                if (currTime - this.lastBlinkTime > 500) {
                    this.cursorVisible = !this.cursorVisible;
                    this.lastBlinkTime = currTime;
                    result = 8;
                }
            }
        }
        if (!FlagSet.isFlagSet(40)) {
            return result;
        }
        int prevCursorPos = this.cursorPos;
        if (FlagSet.isFlagSet(19)) { //backspace
            if (this.cursorPos > 0) {
                // Removes the character before the cursor; setText then marks the field dirty.
                this.text = this.text.substring(0, this.cursorPos - 1) + this.text.substring(this.cursorPos, this.text.length());
                this.cursorPos--;
                this.lastTypeTime = 0;
                setText(this.text);
                return 8;
            }
            return 16;
        }
        if (FlagSet.isFlagSet(14)) {
            // Moves left; in overwrite mode it goes on past separator positions, so with mask
            // "##/##" and the cursor at 3, it stops at 1. Going below 0 restores the old position
            // and returns 16.
            do {
                this.cursorPos--;
                if ((this.inputMode & 32) == 0) {
                    break;
                }
            } while ((this.cursorPos < 0 || this.mask.charAt(this.cursorPos) == '#' || this.mask.charAt(this.cursorPos) == '*') ? false : true);
            if (this.cursorPos < 0) { //позиция курсора
                this.cursorPos = prevCursorPos;
                return 16;
            }
            // Clearing lastTypeTime means the next press of the same key inserts a new character
            // instead of cycling the old one.
            this.lastTypeTime = 0;
            return 8;
        }
        if (FlagSet.isFlagSet(15)) {
            // Moves right; in overwrite mode it skips separators but stops at maxLength - 1, so
            // with "##/##" and the cursor at 1 it goes to 3. Going past the end of the text is
            // undone with 16.
            do {
                this.cursorPos++;
                if ((this.inputMode & 32) == 0) {
                    break;
                }
            } while ((this.cursorPos >= this.maxLength - 1 || this.mask.charAt(this.cursorPos) == '#' || this.mask.charAt(this.cursorPos) == '*') ? false : true);
            if (this.cursorPos > this.text.length()) {
                this.cursorPos = prevCursorPos;
                return 16;
            }
            this.lastTypeTime = 0;
            return 8;
        }
        this.lastKey = readKeyIndex();
        if (this.lastKey != -1) {
            long currTime = System.currentTimeMillis();
            // Same key again within 1000 ms cycles the character before the cursor: with keyChars
            // "abc", presses give a, then b, c and a again because the index wraps modulo 3.
            if (this.lastKey == this.prevKey) {
                if (this.keyChars.length() > 1) {
                    if (currTime - this.lastTypeTime < 1000) {
                        StringBuffer textBuffer = new StringBuffer(this.text);
                        this.cycleIndex = (this.cycleIndex + 1) % this.keyChars.length();
                        String tmpChar = "" + this.keyChars.charAt(this.cycleIndex);
                        if (this.upperCase) {
                            tmpChar = tmpChar.toUpperCase();
                        }
                        textBuffer.setCharAt(this.cursorPos - 1, tmpChar.charAt(0));
                        setText(textBuffer.toString());
                        this.lastTypeTime = currTime;
                        return 8;
                    }
                    // After the 1000 ms window, the same key starts a fresh character from the
                    // first entry of keyChars.
                    cycleIndex = 0;
                    cursorVisible = false;
                }
            } else {
                // In insert mode, a new key on a full field is rejected before its characters are
                // loaded.
                if (this.text.length() == this.maxLength && (this.inputMode & 32) == 0) {
                    return 16;
                }
                this.keyChars = getKeyChars(this.lastKey);
                this.prevKey = this.lastKey;
                this.cycleIndex = 0;
                this.cursorVisible = false;
            }
            // Insert mode stops at maxLength characters; overwrite mode only stops once the cursor
            // reaches maxLength.
            if (this.text.length() >= this.maxLength && ((this.inputMode & 32) == 0 || this.cursorPos >= this.maxLength)) {
                return 16;
            }
            // Keys that give no characters in the current mode, such as letters in digit mode, are
            // rejected.
            if (this.keyChars.length() <= 0) {
                return 16;
            }
            String tmpText = this.text.substring(0, this.cursorPos);
            String tmpChar2 = "" + this.keyChars.charAt(0);
            if (this.upperCase) {
                tmpChar2 = tmpChar2.toUpperCase();
            }
            // Overwrite mode drops one character after the cursor so the typed one replaces it;
            // insert mode keeps them all.
            tmpText += tmpChar2.charAt(0) + this.text.substring(this.cursorPos + ((this.inputMode & 32) != 0 ? 1 : 0), this.text.length());
            this.lastTypeTime = currTime;
            // In overwrite mode the edited field must pass isValidInput, otherwise the text stays
            // as it was and 16 is returned.
            if ((this.inputMode & 32) != 0 && !isValidInput(tmpText, this.cursorPos)) {
                return 16;
            }
            setText(tmpText);
            // Moves the cursor after the typed character and, in overwrite mode, past separators:
            // typing at 1 in "##/##" leaves it at 3.
            do {
                this.cursorPos++;
                if ((this.inputMode & 32) == 0) {
                    return 8;
                }
            } while ((this.cursorPos >= this.maxLength - 1 || this.mask.charAt(this.cursorPos) == '#' || this.mask.charAt(this.cursorPos) == '*') ? false : true);
            return 8;
        }
        return 8;
    }

    /**
     * Flags 15 and 14 step the selection forward or back with wrap-around; it always returns 8, so
     * the selector is marked dirty on every call.
     */
    private int handleChoice() {
        if (FlagSet.isFlagSet(40)) {
            if (FlagSet.isFlagSet(15) && this.type == 10) {
                this.choiceIndex++;
                if (this.choiceIndex == this.choices.length) {
                    this.choiceIndex = 0;
                }
            } else if (FlagSet.isFlagSet(14) && this.type == 10) {
                this.choiceIndex--;
                if (this.choiceIndex < 0) {
                    this.choiceIndex = this.choices.length - 1;
                }
            }
        }
        return 8;
    }

    /**
     * Splits text into lines at '\n' and wraps each one at spaces to fit rect.width(), storing up
     * to 300 lines with one font each; a line being measured may hold at most 100 characters.
     */
    private void layoutText(String text) {
        int lastWidth;
        this.itemTexts = new String[300];
        this.itemFonts = new byte[300];
        char[] tmpChars = new char[100];
        char[] printChars = new char[100];
        int tmpLength = 0;
        int lineDone = 0;
        int textLength;
        int lineStart = 0;
        boolean lastItem = false;
        int printFont = this.font;
        char[] buff = new char[text.length()];
        for (int i = 0; i < buff.length; i++) {
            buff[i] = text.charAt(i);
        }
        int lineCount = 0;
        int textPos = 0;
        int endOfLine = 0;
        int textEnd = text.length();

        do {
            // '^' в начале строки переключает на шрифт 0, '#' на шрифт 2
            if (text.indexOf(94, textPos) == textPos) {
                textPos++;
                printFont = 0;
            } else if (text.indexOf(35, textPos) == textPos) {
                textPos++;
                printFont = 2;
            }
            // The end of the current paragraph is searched for only once textPos has passed the
            // cached one; with no newline it is the end of the text.
            if (endOfLine <= textPos && (endOfLine = text.indexOf(10, textPos)) == -1) {
                endOfLine = textEnd;
            }
            tmpLength = 0;
            lineDone = 0;
            int spaceIndex = 0;
            lineStart = textPos;
            do {
                // Each step widens the candidate line from lineStart up to the next space, or to
                // the paragraph end, which also finishes the line.
                spaceIndex = text.indexOf(32, textPos);
                if (spaceIndex == -1) {
                    spaceIndex = textEnd;
                }
                if (spaceIndex >= endOfLine) {
                    spaceIndex = endOfLine;
                    lineDone = 1;
                    if (endOfLine == textEnd) {
                        lastItem = true;
                    }
                }
                textLength = spaceIndex - lineStart;
                System.arraycopy(buff, lineStart, tmpChars, 0, textLength);
                lastWidth = GameCanvas.textWidth(tmpChars, textLength, printFont);
                // The first too-wide candidate ends the line with the last one that fit. With
                // width 50, "aa bb" at 35 pixels fits and "aa bb cc" at 55 does not, so the line
                // is "aa bb" and the next starts at "cc". Because the test is >=, an exact fit
                // counts as too wide, and a single word wider than the line is kept since nothing
                // fit before it.
                if (lastWidth >= this.rect.width() && tmpLength != 0) {
                    lineDone = 1;
                    // Reset because the paragraph end may have set it while words still remain for
                    // another line.
                    lastItem = false;
                } else {
                    tmpLength = textLength;
                    System.arraycopy(tmpChars, 0, printChars, 0, tmpLength);
                    // Skips the space after the accepted word, so lines never start with it.
                    textPos = spaceIndex + 1;
                }
            } while (lineDone == 0);
            this.itemFonts[lineCount] = (byte) printFont;
            this.itemTexts[lineCount++] = new String(printChars, 0, tmpLength);
            if (lineCount % 20 == 0) {
                System.gc();
            }

            if (textPos >= textEnd) {
                lastItem = true;
            }

        } while (!lastItem);
        this.itemCount = lineCount;
        System.gc();
    }

    /**
     * Screen bounds are the rect shifted by the parent's origin and scroll. With parent left 10,
     * top 40 and scroll top -30, a child at top 100 lands at 110. It needs parent.scroll, which
     * insertChild creates.
     */
    public final void adjustView() {
        this.bounds.set(this.rect);
        if (this.parent != null) {
            this.bounds.moveBy(this.parent.rect.left + this.parent.scroll.left, this.parent.rect.top + this.parent.scroll.top);
        }
    }
}
