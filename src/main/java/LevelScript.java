/**
 * Runs the scripted animations for individual screens. setupLevel first resets the previous
 * script, then builds the screen's status-bar items and allocates its SlotTimer handles. start or
 * resume sets those timers running. update then reacts to numbered FlagSet flags by showing,
 * hiding, moving or toggling items at indexes recorded in firstIndex and slotTable. All state is
 * in static fields, so only one screen's script exists at a time. Once started is set,
 * captureTimerStates must run before resume, because resume reads the timerActive array that
 * capture fills.
 */
public final class LevelScript {
    /**
     * Handle of the timer allocated in start with 114 as its second argument; -1 means none is
     * allocated, and resetLevel cancels it and sets -1 again.
     */
    public static int extraTimer = -1;
    /**
     * Parallel to timerIds: entry i records whether timerIds[i] was running when
     * captureTimerStates paused it, so resume restarts only those.
     */
    public static boolean timerActive[];
    /**
     * Timer handles for the current screen, filled by setupLevel in a fixed layout per screen; the
     * bit tests in start and the handlers in update index into this layout directly, so reordering
     * the allocations breaks both.
     */
    public static int timerIds[];
    /**
     * swayLeft holds the shared direction for the flag 80 and flag 85 handlers; countUp and
     * countUpAlt hold the bounce direction of the counters used by flags 81 and 83.
     */
    public static boolean updating = false, swayLeft = true, countUp = true, countUpAlt = true;
    /**
     * stepCounters holds per-group tick counts that update advances. firstIndex holds the
     * status-bar item index of the first item in each animated group, so group member k is at
     * firstIndex[g] + k.
     */
    public static int stepCounters[] = null, firstIndex[];
    /**
     * Row 0 holds status-bar item indexes and row 1 their visible lifetimes in milliseconds,
     * column for column; both rows are null on screens without timed items, which start,
     * captureTimerStates and resume detect through slotTable[0].
     */
    public static int slotTable[][] = new int[2][];
    /**
     * pressTimes[i] is when the item in slotTable[0][i] was last shown; pausedAt is when
     * captureTimerStates paused extraTimer, used by resume to shift pressTimes forward.
     */
    public static long pausedAt = 0, pressTimes[] = null;
    public static boolean started = false;

    // ---- level/screen setup ----
    public static boolean setupLevel(StatusBar statusBar) {
        // Cancelling the previous screen's timers must happen before timerIds is replaced below,
        // otherwise those handles would be lost while their timers still run.
        resetLevel(statusBar);
        int lastItemIndex = 0;
        switch (statusBar.screenId) {
            case 3:
                // Screen 3 uses three groups: a three-frame sequence (flag 70), a row of steps
                // hidden one per tick (flag 69), and a final item (flag 71).
                timerIds = new int[3];
                firstIndex = new int[3];
                stepCounters = new int[2];
                GameCanvas.addItem(statusBar, null, POS.screen3Background[0][0], POS.screen3Background[0][1], POS.screen3Background[0][2], 17, true);
                {
                    int[] imgIdxs = new int[2];
                    int[] px = new int[2];
                    int[] py = new int[2];
                    int[] halign = new int[2];
                    // Each pass adds a pair: sequence image 23 + i at sequencePos and overlay
                    // image 20 + i at its own position. Only the first pair starts visible. Each
                    // addItemGroup call is treated as one item index, so the three groups occupy
                    // three consecutive indexes.
                    for (int i = 0; i < 3; i++) {
                        imgIdxs[0] = 23 + i;
                        imgIdxs[1] = 20 + i;
                        px[0] = POS.sequencePos[0][0];
                        px[1] = POS.screen3Overlays[i][0];
                        py[0] = POS.sequencePos[0][1];
                        py[1] = POS.screen3Overlays[i][1];
                        halign[0] = POS.sequencePos[0][2];
                        halign[1] = POS.screen3Overlays[i][2];
                        lastItemIndex = GameCanvas.addItemGroup(statusBar, null, px, py, halign, imgIdxs, i == 0);
                    }
                }
                // After three groups the last index is the third, so subtracting 2 gives the
                // first; for example, groups at 5, 6 and 7 give firstIndex[0] = 5.
                firstIndex[0] = lastItemIndex - 2;
                timerIds[0] = SlotTimer.allocate(3000, 70, 350);
                for (int i = 0; i < POS.screen3Steps.length; i++)
                    lastItemIndex = GameCanvas.addItem(statusBar, null, POS.screen3Steps[i][0], POS.screen3Steps[i][1], POS.screen3Steps[i][2], 16, true);
                // Index of the first step item. The arithmetic assumes consecutive addItem calls
                // return consecutive indexes; for example, four steps ending at index 12 start at
                // 9.
                firstIndex[1] = lastItemIndex - POS.screen3Steps.length + 1;
                timerIds[1] = SlotTimer.allocate(350, 69, 350);
                GameCanvas.addItem(statusBar, null, 0, 0, 0, 19, true);
                // The final item starts hidden, and flag 71 later makes it visible.
                firstIndex[2] = GameCanvas.addItem(statusBar, null, POS.screen3Final[0], POS.screen3Final[1], POS.screen3Final[2], 18, false);
                timerIds[2] = SlotTimer.allocate(5000, 71, 0);
                return true;

            case 43:
                firstIndex = new int[1];
                firstIndex[0] = -1;
                stepCounters = new int[1];
                // Ten icons, all hidden, using images 113 to 122; only the first returned index is
                // kept, and the flag 65 handler reveals the rest by offset from it.
                for (int i = 0; i < 10; i++) {
                    int tmp = GameCanvas.addItem(statusBar, null, POS.iconOffsets[0][i], POS.iconOffsets[1][i], 0, 113 + i, false);
                    if (firstIndex[0] == -1) firstIndex[0] = tmp;
                }
                timerIds = new int[1];
                timerIds[0] = SlotTimer.allocate(350, 65, 350);
                return true;

            case 33:
                // Screen 33 builds a different script per GameCanvas.chapter; any other chapter
                // returns true after the reset, with timerIds left null, so start returns without
                // doing anything.
                if (GameCanvas.chapter == 0) {
                    timerIds = new int[7];
                    stepCounters = new int[1];
                    slotTable[0] = new int[5];
                    slotTable[1] = new int[5];
                    pressTimes = new long[5];
                    firstIndex = new int[3];
                    int[] imgIdxs = new int[2];
                    imgIdxs[0] = 41;
                    imgIdxs[1] = 39;
                    int[] px = new int[2];
                    px[0] = 0;
                    px[1] = 0;
                    int[] py = new int[2];
                    py[0] = 0;
                    // Bottom-aligns image 39 on y = 209; for example, an image 30 pixels high is
                    // placed at y = 179.
                    py[1] = 209 - GameCanvas.imageHeights[39];
                    GameCanvas.addItemGroup(statusBar, null, px, py, null, imgIdxs, true);
                    for (int i = 0; i < 2; i++)
                        lastItemIndex = GameCanvas.addItem(statusBar, null, POS.chapter0Scrollers[i][0], POS.chapter0Scrollers[i][1], 0, 42 + i, true);
                    // The two scroller items take the indexes firstIndex[0] and firstIndex[0] + 1,
                    // which the flag 79 handler moves.
                    firstIndex[0] = lastItemIndex - 1;
                    timerIds[0] = SlotTimer.allocate(500, 79, 350);
                    for (int i = 0; i < 2; i++)
                        GameCanvas.addItem(statusBar, null, POS.chapter0Decor[i][0], POS.chapter0Decor[i][1], 0, 50 + i, true);
                    for (int i = 0; i < 3; i++)
                        lastItemIndex = GameCanvas.addItem(statusBar, null, POS.chapter0Swayers[i][0], POS.chapter0Swayers[i][1], POS.chapter0Swayers[i][2], 44, true);
                    firstIndex[1] = lastItemIndex - 2;
                    timerIds[1] = SlotTimer.allocate(250, 80, 250);
                    // Slot items start hidden; the handlers for flags 74 to 78 show them, and the
                    // flag 114 handler hides them again after their lifetimes.
                    for (int i = 0; i < POS.slotPositions[0].length; i++)
                        lastItemIndex = GameCanvas.addItem(statusBar, null, POS.slotPositions[0][i][0], POS.slotPositions[0][i][1], 0, 45 + i, false);
                    firstIndex[2] = lastItemIndex - POS.slotPositions[0].length + 1;
                    timerIds[2] = SlotTimer.allocate(250, 74, 2500);
                    timerIds[3] = SlotTimer.allocate(1000, 75, 3500);
                    timerIds[4] = SlotTimer.allocate(1000, 76, 8000);
                    timerIds[5] = SlotTimer.allocate(1500, 78, 8000);
                    timerIds[6] = SlotTimer.allocate(1500, 77, 8000);
                    // The table pairs each slot with a lifetime. Entries 0 to 4 match the items
                    // shown by flags 74, 75, 76, 77 and 78 (offsets 0, 2, 1, 3 and 4), with
                    // lifetimes of 150, 200, 1000, 700 and 3000 ms.
                    slotTable[0][0] = firstIndex[2];
                    slotTable[1][0] = 150;
                    slotTable[0][1] = firstIndex[2] + 2;
                    slotTable[1][1] = 200;
                    slotTable[0][2] = firstIndex[2] + 1;
                    slotTable[1][2] = 1000;
                    slotTable[0][3] = firstIndex[2] + 3;
                    slotTable[1][3] = 700;
                    slotTable[0][4] = firstIndex[2] + 4;
                    slotTable[1][4] = 3000;
                    return true;
                } else if (GameCanvas.chapter == 1) {
                    timerIds = new int[13];
                    firstIndex = new int[2];
                    slotTable[0] = new int[2];
                    slotTable[1] = new int[2];
                    pressTimes = new long[2];
                    stepCounters = new int[2];
                    int[] imgIdxs = new int[2];
                    imgIdxs[0] = 52;
                    imgIdxs[1] = 39;
                    int[] px = new int[2];
                    px[0] = 0;
                    px[1] = 0;
                    int[] py = new int[2];
                    py[0] = 0;
                    py[1] = 209 - GameCanvas.imageHeights[39];
                    GameCanvas.addItemGroup(statusBar, null, px, py, null, imgIdxs, true);
                    for (int i = 0; i < 2; i++)
                        lastItemIndex = GameCanvas.addItem(statusBar, null, POS.chapter1Blinkers[i][0], POS.chapter1Blinkers[i][1], 0, 56 + i, false);
                    firstIndex[0] = lastItemIndex - 1;
                    // Seven timers share 88 as their second argument and differ only in their
                    // first argument; the flag 88 handler blinks the two items at firstIndex[0].
                    timerIds[0] = SlotTimer.allocate(300, 88, 6000);
                    timerIds[1] = SlotTimer.allocate(600, 88, 6000);
                    timerIds[2] = SlotTimer.allocate(900, 88, 6000);
                    timerIds[3] = SlotTimer.allocate(1200, 88, 6000);
                    timerIds[4] = SlotTimer.allocate(1500, 88, 6000);
                    timerIds[5] = SlotTimer.allocate(1800, 88, 6000);
                    timerIds[6] = SlotTimer.allocate(5000, 88, 6000);
                    for (int i = 0; i < POS.slotPositions[1].length; i++)
                        lastItemIndex = GameCanvas.addItem(statusBar, null, POS.slotPositions[1][i][0], POS.slotPositions[1][i][1], 0, 53 + i, false);
                    firstIndex[1] = lastItemIndex - POS.slotPositions[1].length + 1;
                    timerIds[7] = SlotTimer.allocate(250, 74, 2500);
                    timerIds[8] = SlotTimer.allocate(1000, 89, 5000);
                    timerIds[9] = SlotTimer.allocate(1200, 89, 5000);
                    timerIds[10] = SlotTimer.allocate(1400, 89, 5000);
                    timerIds[11] = SlotTimer.allocate(1600, 89, 5000);
                    timerIds[12] = SlotTimer.allocate(1000, 75, 3500);
                    // Chapter 1 has two timed slots: offset 0 is shown by flag 74 and offset 2 by
                    // flag 75.
                    slotTable[0][0] = firstIndex[1];
                    slotTable[1][0] = 150;
                    slotTable[0][1] = firstIndex[1] + 2;
                    slotTable[1][1] = 200;
                    return true;
                } else if (GameCanvas.chapter == 2) {
                    firstIndex = new int[4];
                    timerIds = new int[13];
                    stepCounters = new int[4];
                    slotTable[0] = new int[3];
                    slotTable[1] = new int[3];
                    int[] imgIdxs = new int[2];
                    imgIdxs[0] = 58;
                    imgIdxs[1] = 39;
                    int[] px = new int[2];
                    px[0] = 0;
                    px[1] = 0;
                    int[] py = new int[2];
                    py[0] = 0;
                    py[1] = 209 - GameCanvas.imageHeights[39];
                    GameCanvas.addItemGroup(statusBar, null, px, py, null, imgIdxs, true);
                    for (int i = 0; i < 2; i++)
                        lastItemIndex = GameCanvas.addItem(statusBar, null, POS.chapter2Counters[i][0], POS.chapter2Counters[i][1], 0, 70 + i, false);
                    firstIndex[0] = lastItemIndex - 1;
                    timerIds[0] = SlotTimer.allocate(100, 81, 400);
                    for (int i = 0; i < 2; i++)
                        lastItemIndex = GameCanvas.addItem(statusBar, null, POS.chapter2Counters[2][0] + i * 1, POS.chapter2Counters[2][1], 0, 69, true);
                    firstIndex[1] = lastItemIndex - 1;
                    timerIds[1] = SlotTimer.allocate(300, 82, 1000);
                    for (int i = 0; i < 3; i++)
                        lastItemIndex = GameCanvas.addItem(statusBar, null, POS.chapter2Swayers[i][0], POS.chapter2Swayers[i][1], 0, 66 + i, true);
                    // The three swayers are at firstIndex[2] + 0..2; flag 85 moves the first two,
                    // and flag 86 moves the third.
                    firstIndex[2] = lastItemIndex - 2;
                    timerIds[2] = SlotTimer.allocate(500, 85, 1300);
                    timerIds[3] = SlotTimer.allocate(200, 85, 2000);
                    timerIds[4] = SlotTimer.allocate(200, 86, 1800);
                    for (int i = 0; i < POS.slotPositions[2].length; i++)
                        lastItemIndex = GameCanvas.addItem(statusBar, null, POS.slotPositions[2][i][0], POS.slotPositions[2][i][1], 0, 59 + i, i == 2);
                    firstIndex[3] = lastItemIndex - POS.slotPositions[2].length + 1;
                    timerIds[6] = SlotTimer.allocate(250, 74, 2500);
                    timerIds[7] = SlotTimer.allocate(500, 83, 8000);
                    timerIds[8] = SlotTimer.allocate(1000, 83, 8000);
                    timerIds[9] = SlotTimer.allocate(1500, 83, 8000);
                    timerIds[10] = SlotTimer.allocate(2000, 83, 8000);
                    timerIds[11] = SlotTimer.allocate(1000, 75, 3500);
                    timerIds[12] = SlotTimer.allocate(500, 87, 4000);
                    // Chapter 2 slots: offset 1 is shown by flag 74, offset 5 by flag 75 and
                    // offset 6 by flag 87, with lifetimes of 150, 200 and 1000 ms.
                    slotTable[0][0] = firstIndex[3] + 1;
                    slotTable[1][0] = 150;
                    slotTable[0][1] = firstIndex[3] + 5;
                    slotTable[1][1] = 200;
                    slotTable[0][2] = firstIndex[3] + 6;
                    slotTable[1][2] = 1000;
                    pressTimes = new long[3];
                    return true;
                } else return true;

            case 34:
                timerIds = new int[3];
                firstIndex = new int[4];
                stepCounters = new int[3];
                // Screen 34 uses backwards-cycling pairs (flag 73), a three-frame sequence (flag
                // 72), and a band item revealed during the four-step run driven by flag 97.
                GameCanvas.addItem(statusBar, null, 0, 0, 0, 26, true);
                {
                    int[] imgIdxs = new int[2];
                    int[] px = new int[2];
                    int[] py = new int[2];
                    int[] halign = new int[2];
                    // Each group mirrors one image twice on the same row, with halign 0 on one
                    // side and 2 on the other; all three groups start hidden.
                    for (int i = 0; i < 3; i++) {
                        imgIdxs[0] = 31 + i;
                        imgIdxs[1] = 31 + i;
                        px[0] = POS.screen34Pairs[2 * i][0];
                        px[1] = POS.screen34Pairs[2 * i + 1][0];
                        py[1] = py[0] = POS.screen34Pairs[2 * i][1];
                        halign[0] = 0;
                        halign[1] = 2;
                        lastItemIndex = GameCanvas.addItemGroup(statusBar, null, px, py, halign, imgIdxs, false);
                    }
                    firstIndex[0] = lastItemIndex - 2;
                    timerIds[0] = SlotTimer.allocate(350, 73, 350);
                    // The three frames are placed 10 pixels right of sequencePos, and only the
                    // first starts visible.
                    for (int i = 0; i < 3; i++)
                        lastItemIndex = GameCanvas.addItem(statusBar, null, POS.sequencePos[0][0] + 10, POS.sequencePos[0][1], POS.sequencePos[0][2], 23 + i, i == 0);
                    firstIndex[1] = lastItemIndex - 2;
                    timerIds[1] = SlotTimer.allocate(1500, 72, 350);
                    // Band 1 uses a single item with image 35, while every other band uses a group
                    // of image 34 + band and image 38. In both cases firstIndex[2] is one index,
                    // which flag 97 reveals at its fourth tick.
                    int band = GameCanvas.currentBand();
                    if (band != 1) {
                        {
                            int[] imgIdxs2 = new int[2];
                            imgIdxs2[0] = 34 + band;
                            imgIdxs2[1] = 38;
                            int[] px2 = new int[2];
                            px2[0] = POS.screen34Bands[band][0];
                            px2[1] = POS.screen34Bands[band][2];
                            int[] py2 = new int[2];
                            py2[0] = POS.screen34Bands[band][1];
                            py2[1] = POS.screen34Bands[band][3];
                            lastItemIndex = GameCanvas.addItemGroup(statusBar, null, px2, py2, null, imgIdxs2, false);
                        }
                        firstIndex[2] = lastItemIndex;
                    } else {
                        firstIndex[2] = GameCanvas.addItem(statusBar, null, POS.screen34Bands[1][0], POS.screen34Bands[1][1], 0, 35, false);
                    }
                    for (int i = 0; i < 4; i++)
                        lastItemIndex = GameCanvas.addItem(statusBar, null, POS.screen34Steps[i][0], POS.screen34Steps[i][1], 0, 27 + i, false);
                    // Four step images, 27 to 30, start hidden; subtracting 3 from the last index
                    // gives the first.
                    firstIndex[3] = lastItemIndex - 3;
                    timerIds[2] = SlotTimer.allocate(2500, 97, 250);
                    return true;
                }

            case 37:
                timerIds = new int[2];
                firstIndex = new int[2];
                stepCounters = new int[2];
                GameCanvas.addItem(statusBar, null, 0, 0, 0, 72, true);
                // Three spinner frames, images 76 to 78, share one position; only the first starts
                // visible, and flag 95 cycles them.
                for (int i = 0; i < 3; i++)
                    lastItemIndex = GameCanvas.addItem(statusBar, null, POS.screen37Spinner[0], POS.screen37Spinner[1], 0, 76 + i, i == 0);
                firstIndex[0] = lastItemIndex - 2;
                timerIds[0] = SlotTimer.allocate(300, 95, 300);
                // The door item is firstIndex[1]. The pair group added next takes firstIndex[1] +
                // 1, which the flag 96 handler shows before the door.
                firstIndex[1] = GameCanvas.addItem(statusBar, null, POS.screen37Door[0], POS.screen37Door[1], 0, 79, false);
                {
                    int[] imgIdxs = new int[2];
                    imgIdxs[0] = 75;
                    imgIdxs[1] = 75;
                    int[] px = new int[2];
                    px[0] = POS.screen37Pair[0][0];
                    px[1] = POS.screen37Pair[1][0];
                    int[] py = new int[2];
                    py[0] = POS.screen37Pair[0][1];
                    py[1] = POS.screen37Pair[1][1];
                    int[] halign = new int[2];
                    halign[0] = 0;
                    halign[1] = 2;
                    GameCanvas.addItemGroup(statusBar, null, px, py, halign, imgIdxs, false);
                }
                timerIds[1] = SlotTimer.allocate(2000, 96, 500);
                return true;

            case 36:
                timerIds = new int[9];
                firstIndex = new int[4];
                slotTable[0] = new int[8];
                slotTable[1] = new int[8];
                pressTimes = new long[8];
                stepCounters = new int[3];
                GameCanvas.addItem(statusBar, null, 0, 0, 0, 72, true);
                // Slot items use images 91 + i, and those at positions 0 and 7 start visible.
                for (int i = 0; i < POS.slotPositions[3].length; i++)
                    lastItemIndex = GameCanvas.addItem(statusBar, null, POS.slotPositions[3][i][0], POS.slotPositions[3][i][1], 0, 91 + i, i == 0 || i == 7);
                firstIndex[0] = lastItemIndex - POS.slotPositions[3].length + 1;
                timerIds[0] = SlotTimer.allocate(250, 74, 2500);
                timerIds[1] = SlotTimer.allocate(1000, 75, 3500);
                // Entries 2/3, 4/5 and 6/7 are alternatives: the flag 91, 93 and 94 handlers pick
                // the even or odd entry by GameCanvas.firstRun. Entries 0 and 1 are shown by flags
                // 74 and 75.
                slotTable[0][0] = firstIndex[0] + 1;
                slotTable[1][0] = 150;
                slotTable[0][1] = firstIndex[0] + 7;
                slotTable[1][1] = 200;
                timerIds[2] = SlotTimer.allocate(400, 90, 150);
                timerIds[3] = SlotTimer.allocate(600, 91, 0);
                slotTable[0][2] = firstIndex[0] + 4;
                slotTable[1][2] = 1500;
                slotTable[0][3] = firstIndex[0] + 10;
                slotTable[1][3] = 1500;
                timerIds[4] = SlotTimer.allocate(1000, 93, 0);
                slotTable[0][4] = firstIndex[0] + 3;
                slotTable[1][4] = 1500;
                slotTable[0][5] = firstIndex[0] + 9;
                slotTable[1][5] = 1500;
                timerIds[5] = SlotTimer.allocate(250, 94, 0);
                slotTable[0][6] = firstIndex[0] + 2;
                slotTable[1][6] = 1500;
                slotTable[0][7] = firstIndex[0] + 8;
                slotTable[1][7] = 1500;
                // Each column row carries its own image number in its third element, unlike the
                // other loops, which compute the image number.
                for (int i = 0; i < POS.screen36Columns.length; i++)
                    lastItemIndex = GameCanvas.addItem(statusBar, null, POS.screen36Columns[i][0], POS.screen36Columns[i][1], 0, POS.screen36Columns[i][2], false);
                firstIndex[1] = lastItemIndex - POS.screen36Columns.length;
                timerIds[6] = SlotTimer.allocate(400, 92, 100);
                for (int i = 0; i < 2; i++)
                    GameCanvas.addItem(statusBar, null, POS.screen36Decor[i][0], POS.screen36Decor[i][1], 0, 89 + i, true);
                for (int i = 0; i < 2; i++)
                    lastItemIndex = GameCanvas.addItem(statusBar, null, POS.screen36Blinkers[i][0], POS.screen36Blinkers[i][1], 0, 87 + i, false);
                firstIndex[2] = lastItemIndex - 1;
                timerIds[7] = SlotTimer.allocate(800, 67, 300);
                for (int i = 0; i < 2; i++)
                    GameCanvas.addItem(statusBar, null, POS.screen36Pads[i][0], POS.screen36Pads[i][1], 0, 73 + i, true);
                // Four lights share two positions through i / 2, and the fourth is shifted 2
                // pixels down. Lights 0 and 2 start visible, so each flag 68 toggle swaps the
                // visible pair with lights 1 and 3.
                for (int i = 0; i < 4; i++)
                    lastItemIndex = GameCanvas.addItem(statusBar, null, POS.screen36Lights[i / 2][0], POS.screen36Lights[i / 2][1] + (i == 3 ? 2 : 0), 0, 80 + i, i == 0 || i == 2);
                firstIndex[3] = lastItemIndex - 3;
                timerIds[8] = SlotTimer.allocate(200, 68, 0);
                return true;
        }
        // Unknown screen ids leave the level reset, with no items or timers added.
        return false;
    }

    // ---- timer manipulation methods ----
    public static void captureTimerStates() {
        // Only takes effect after start() has set started. It records which timers were running, so
        // resume restarts exactly those.
        if (!started) return;
        // A new array is built on each capture, so its length always matches the current timerIds.
        timerActive = new boolean[timerIds.length];
        for (int i = 0; i < timerIds.length; i++) {
            if (SlotTimer.isActive(timerIds[i])) {
                SlotTimer.pause(timerIds[i]);
                timerActive[i] = true;
            } else timerActive[i] = false;
        }
        // Pausing extraTimer also records pausedAt, so that resume can move every pressTimes entry
        // forward by the paused duration.
        if (slotTable[0] != null && extraTimer != -1) {
            SlotTimer.pause(extraTimer);
            pausedAt = System.currentTimeMillis();
        }
    }

    public static void resetLevel(StatusBar statusBar) {
        // Cancels rather than pauses, so the handles are released before the arrays are set to
        // null.
        if (timerIds != null)
            for (int i = 0; i < timerIds.length; i++)
                SlotTimer.cancel(timerIds[i]);
        if (extraTimer != -1) SlotTimer.cancel(extraTimer);
        // Clearing flag state here means a flag raised for the previous screen cannot trigger a
        // handler against the new screen's arrays.
        FlagSet.reset(1);
        timerIds = null;
        slotTable[0] = null;
        slotTable[1] = null;
        pressTimes = null;
        stepCounters = null;
        firstIndex = null;
        StatusBar.softKeysEnabled = true;
        // Restores the starting directions so that the bounce and sway animations always begin the
        // same way on a new screen.
        countUp = countUpAlt = swayLeft = true;
        started = false;
        extraTimer = -1;
    }

    public static void stopTimers() {
        if (timerIds != null) {
            // Pausing and then restarting each timer rewinds it while keeping its handle; unlike
            // resetLevel, the arrays and extraTimer stay in place.
            for (int i = 0; i < timerIds.length; i++) {
                SlotTimer.pause(timerIds[i]);
                SlotTimer.restart(timerIds[i]);
            }
        }
        FlagSet.reset(1);
        // Zeroing the counters makes each sequence replay from its first frame when the timers run
        // again.
        if (stepCounters != null) {
            for (int i = 0; i < stepCounters.length; i++) stepCounters[i] = 0;
        }
    }

    public static void resume(StatusBar statusBar) {
        // Before started is set, resume acts as the first start, using the screen's timer group
        // bitmask.
        if (!started) {
            start(statusBar.timerGroups);
            return;
        }
        // Requires timerActive from an earlier captureTimerStates; only timers that were running
        // at capture time are resumed.
        for (int i = 0; i < timerIds.length; i++) {
            if (timerActive[i]) SlotTimer.resume(timerIds[i]);
        }
        if (slotTable[0] != null && extraTimer != -1) {
            SlotTimer.resume(extraTimer);
            // Each press time is shifted forward by the pause length. For example, an item shown
            // at 1000 and paused from 1100 to 1600 gets pressTimes 1500, so with a 150 ms lifetime
            // it hides at 1650 instead of 1150.
            for (int i = 0; i < pressTimes.length; i++) pressTimes[i] += System.currentTimeMillis() - pausedAt;
        }
    }

    /**
     * groups is a bitmask of timer groups to start, and each bit indexes fixed timerIds slots. A
     * bit must never be set for a screen whose timerIds array is shorter than the slots it
     * touches.
     */
    public static void start(int groups) {
        // Screens that set up no timers, such as screen 33 in an unhandled chapter, never become
        // started.
        if (timerIds == null) return;
        started = true;
        // Bit 2 resumes every timer and allocates extraTimer only when the screen has timed slots.
        // Bit 4, handled next, resumes the first two timers and always allocates extraTimer.
        if ((groups & 2) != 0) {
            for (int i = 0; i < timerIds.length; i++) SlotTimer.resume(timerIds[i]);
            if (slotTable[0] != null) {
                extraTimer = SlotTimer.allocate(200, 114, 200);
                SlotTimer.resume(extraTimer);
            }
        }
        if ((groups & 4) != 0) {
            for (int i = 0; i < 2; i++) SlotTimer.resume(timerIds[i]);
            extraTimer = SlotTimer.allocate(200, 114, 200);
            SlotTimer.resume(extraTimer);
        }
        // The remaining bits resume fixed slots; for example, groups = 24 (bits 8 and 16) resumes
        // timerIds[2], timerIds[3] and timerIds[7].
        if ((groups & 8) != 0) SlotTimer.resume(timerIds[2]);
        if ((groups & 16) != 0) {
            SlotTimer.resume(timerIds[3]);
            SlotTimer.resume(timerIds[7]);
        }
        if ((groups & 32) != 0) {
            SlotTimer.resume(timerIds[6]);
            SlotTimer.resume(timerIds[3]);
            SlotTimer.resume(timerIds[7]);
        }
        if ((groups & 64) != 0) {
            SlotTimer.resume(timerIds[4]);
            SlotTimer.resume(timerIds[7]);
        }
        if ((groups & 128) != 0) SlotTimer.resume(timerIds[5]);
        if ((groups & 256) != 0) SlotTimer.resume(timerIds[3]);
    }

    public static boolean update(StatusBar statusBar) {
        // updating is true only while this method runs, and every flag below is tested on each
        // call, so several handlers can act on one call.
        updating = true;
        boolean didUpdate = false;
        long now = System.currentTimeMillis();

        // Hides each timed item whose lifetime has passed since its press time. Entries still at 0
        // are hidden on the first such call, because now is above 0 plus any lifetime.
        if (FlagSet.isFlagSet(114)) {
            if (pressTimes != null) {
                for (int idx = 0; idx < pressTimes.length; idx++) {
                    if (now > pressTimes[idx] + slotTable[1][idx])
                        statusBar.items[slotTable[0][idx]].setActive(false);
                }
                didUpdate = true;
            }
        }

        // Screen 3 steps: each call hides the next step item, skipping null slots, and cancels
        // timerIds[1] once the counter reaches the number of steps.
        if (FlagSet.isFlagSet(69)) {
            if (statusBar.items[firstIndex[1] + stepCounters[0]] != null)
                statusBar.items[firstIndex[1] + stepCounters[0]].setActive(false);
            stepCounters[0]++;
            if (stepCounters[0] == POS.screen3Steps.length)
                SlotTimer.cancel(timerIds[1]);
            didUpdate = true;
        }

        // Screen 3 sequence: the call with counter k hides frame k - 1 and shows frame k. After
        // the third call the counter is 3 and timerIds[0] is cancelled.
        if (FlagSet.isFlagSet(70)) {
            if (statusBar.items[firstIndex[0] + stepCounters[1]] != null) {
                if (stepCounters[1] > 0)
                    statusBar.items[firstIndex[0] + stepCounters[1] - 1].setActive(false);
                statusBar.items[firstIndex[0] + stepCounters[1]].setActive(true);
            }
            // Releases the previous frame's images once they are no longer drawn. The first tick
            // has no previous frame, and 22 and 19 are still shown.
            if (stepCounters[1] > 0) {
                GameCanvas.images[23 + stepCounters[1] - 1] = null;
                GameCanvas.images[20 + stepCounters[1] - 1] = null;
            }
            System.gc();
            stepCounters[1]++;
            if (stepCounters[1] == 3)
                SlotTimer.cancel(timerIds[0]);
            didUpdate = true;
        }

        // Shows the final screen 3 item and starts a fresh GameCanvas.pendingTimer with 66 as its
        // second argument.
        if (FlagSet.isFlagSet(71)) {
            statusBar.items[firstIndex[2]].setActive(true);
            GameCanvas.pendingTimer = SlotTimer.allocate(5000, 66, 100);
            SlotTimer.resume(GameCanvas.pendingTimer);
            didUpdate = true;
        }

        // Screen 34 sequence on firstIndex[1], with the same hide-previous/show-current steps as
        // flag 70. Each call releases image 23 + k - 1, where k is the counter before it is
        // incremented, and the third call cancels timerIds[1].
        if (FlagSet.isFlagSet(72)) {
            if (statusBar.items[firstIndex[1] + stepCounters[0]] != null) {
                if (stepCounters[0] > 0)
                    statusBar.items[firstIndex[1] + stepCounters[0] - 1].setActive(false);
                statusBar.items[firstIndex[1] + stepCounters[0]].setActive(true);
            }
            GameCanvas.images[23 + stepCounters[0] - 1] = null;
            System.gc();
            stepCounters[0]++;
            if (stepCounters[0] == 3)
                SlotTimer.cancel(timerIds[1]);
            didUpdate = true;
        }

        // Decrementing before the wrap makes the pairs cycle in the order 2, 1, 0, 2, starting
        // from a counter of 0, with exactly one pair visible.
        if (FlagSet.isFlagSet(73)) {
            stepCounters[1]--;
            if (stepCounters[1] < 0) stepCounters[1] = 2;
            for (int idx = 0; idx < 3; idx++)
                statusBar.items[firstIndex[0] + idx].setActive(idx == stepCounters[1]);
            didUpdate = true;
        }

        // Steps through the four items over seven calls. Calls 0 to 3 show step k and hide step k
        // - 1, and call 3 also reveals the band item. Call 4 only hides step 3. Calls 5 and 6 do
        // nothing, so the counter reaches 7, the timer is cancelled and the soft keys return.
        if (FlagSet.isFlagSet(97)) {
            if (stepCounters[2] > 0 && stepCounters[2] < 5)
                statusBar.items[firstIndex[3] + stepCounters[2] - 1].setActive(false);
            if (stepCounters[2] < 4)
                statusBar.items[firstIndex[3] + stepCounters[2]].setActive(true);
            if (stepCounters[2] == 3)
                statusBar.items[firstIndex[2]].setActive(true);
            if (stepCounters[2] > 0 && stepCounters[2] < 5) {
                GameCanvas.images[27 + stepCounters[2] - 1] = null;
                System.gc();
            }
            stepCounters[2]++;
            if (stepCounters[2] == 7) {
                SlotTimer.cancel(timerIds[2]);
                StatusBar.softKeysEnabled = true;
                GameCanvas.dirtyRect.union(GameCanvas.bottomBar);
            }
            didUpdate = true;
        }

        // Flags 74 and 75 show slot entries 0 and 1 and stamp their press times, so the flag 114
        // handler hides them after their lifetimes.
        if (FlagSet.isFlagSet(74)) {
            statusBar.items[slotTable[0][0]].setActive(true);
            pressTimes[0] = now;
            didUpdate = true;
        }

        if (FlagSet.isFlagSet(75)) {
            statusBar.items[slotTable[0][1]].setActive(true);
            pressTimes[1] = now;
            didUpdate = true;
        }

        // Scrolls both items left by one pixel. Once an item's right edge is below 0 it jumps 176
        // pixels right; for example, a right edge of -1 becomes 175.
        if (FlagSet.isFlagSet(79)) {
            for (int idx = 0; idx < 2; idx++) {
                statusBar.items[firstIndex[0] + idx].rect.moveBy(-1, 0);
                if (statusBar.items[firstIndex[0] + idx].rect.right < 0)
                    statusBar.items[firstIndex[0] + idx].rect.moveBy(176, 0);
                statusBar.items[firstIndex[0] + idx].setActive(true);
            }
            didUpdate = true;
        }

        // The first two swayers move vertically opposite to the third. Because the flip happens
        // when the counter exceeds 4, each direction lasts five calls.
        if (FlagSet.isFlagSet(80)) {
            stepCounters[0]++;
            for (int idx = 0; idx < 2; idx++) {
                statusBar.items[firstIndex[1] + idx].rect.moveBy(0, swayLeft ? -1 : 1);
                statusBar.items[firstIndex[1] + idx].setActive(true);
            }
            statusBar.items[firstIndex[1] + 2].rect.moveBy(0, !swayLeft ? -1 : 1);
            statusBar.items[firstIndex[1] + 2].setActive(true);
            if (stepCounters[0] > 4) {
                swayLeft = !swayLeft;
                stepCounters[0] = 0;
            }
        }

        // Flags 76, 77 and 78 show the items at offsets 1, 3 and 4 of the chapter 0 slot group,
        // the same items as slotTable entries 2, 3 and 4, and stamp the matching press times.
        if (FlagSet.isFlagSet(76)) {
            statusBar.items[firstIndex[2] + 1].setActive(true);
            pressTimes[2] = now;
            didUpdate = true;
        }

        if (FlagSet.isFlagSet(77)) {
            statusBar.items[firstIndex[2] + 3].setActive(true);
            pressTimes[3] = now;
            didUpdate = true;
        }

        if (FlagSet.isFlagSet(78)) {
            statusBar.items[firstIndex[2] + 4].setActive(true);
            pressTimes[4] = now;
            didUpdate = true;
        }

        if (FlagSet.isFlagSet(88)) {
            stepCounters[0]++;
            // Every seventh call hides both blinkers. Otherwise the call toggles the item selected
            // by the counter's parity: a counter of 1 toggles the second item and 2 the first.
            if (stepCounters[0] % 7 == 0) {
                for (int idx = 0; idx < 2; idx++) statusBar.items[firstIndex[0] + idx].setActive(false);
            } else {
                statusBar.items[firstIndex[0] + stepCounters[0] % 2].setActive(!statusBar.items[firstIndex[0] + stepCounters[0] % 2].active);
            }
            didUpdate = true;
        }

        // Blinks the second chapter 1 slot item, offset 1 of firstIndex[1].
        if (FlagSet.isFlagSet(89)) {
            statusBar.items[firstIndex[1] + 1].setActive(!statusBar.items[firstIndex[1] + 1].active);
            didUpdate = true;
        }

        // Shows the first n counter items and hides the rest, where n is the counter. The counter
        // then steps up or down, reversing at 3 and at 0, so it runs 0, 1, 2, 3, 2, 1, 0.
        if (FlagSet.isFlagSet(81)) {
            for (int idx = 0; idx < stepCounters[0]; idx++) statusBar.items[firstIndex[0] + idx].setActive(true);
            for (int idx = stepCounters[0]; idx < 2; idx++) statusBar.items[firstIndex[0] + idx].setActive(false);
            stepCounters[0] += countUp ? 1 : -1;
            if (stepCounters[0] == 3) countUp = false;
            else if (stepCounters[0] == 0) countUp = true;
            didUpdate = true;
        }

        if (FlagSet.isFlagSet(82)) {
            statusBar.items[firstIndex[1] + 1].setActive(!statusBar.items[firstIndex[1] + 1].active);
            didUpdate = true;
        }

        // Moves the first swayer vertically and the second diagonally. The counter is incremented
        // before the test, so the test passes on every call and the direction reverses each time.
        if (FlagSet.isFlagSet(85)) {
            stepCounters[1]++;
            statusBar.items[firstIndex[2]].rect.moveBy(0, swayLeft ? -1 : 1);
            statusBar.items[firstIndex[2] + 1].rect.moveBy(swayLeft ? 1 : -1, swayLeft ? -1 : 1);
            for (int idx = 0; idx < 2; idx++)
                statusBar.items[firstIndex[2] + idx].setActive(true);
            if (stepCounters[1] > 0) {
                swayLeft = !swayLeft;
                stepCounters[1] = 0;
            }
            didUpdate = true;
        }

        // Places the third swayer at its base position, or one pixel lower, by the counter's
        // parity, so it jitters between two rows.
        if (FlagSet.isFlagSet(86)) {
            stepCounters[2]++;
            statusBar.items[firstIndex[2] + 2].rect.moveTo(POS.chapter2Swayers[2][0], POS.chapter2Swayers[2][1] + stepCounters[2] % 2);
            statusBar.items[firstIndex[2] + 2].setActive(true);
            didUpdate = true;
        }

        // Shows chapter 2 slot entry 2 and stamps pressTimes[2].
        if (FlagSet.isFlagSet(87)) {
            statusBar.items[slotTable[0][2]].setActive(true);
            pressTimes[2] = now;
            didUpdate = true;
        }

        // Moves a single visible item along offsets 2 to 5, bouncing like flag 81 with its own
        // direction, and toggles the item at offset 0 on each call.
        if (FlagSet.isFlagSet(83)) {
            statusBar.items[firstIndex[3] + 2 + stepCounters[3]].setActive(false);
            stepCounters[3] += countUpAlt ? 1 : -1;
            if (stepCounters[3] == 3) countUpAlt = false;
            else if (stepCounters[3] == 0) countUpAlt = true;
            statusBar.items[firstIndex[3] + 2 + stepCounters[3]].setActive(true);
            statusBar.items[firstIndex[3]].setActive(!statusBar.items[firstIndex[3]].active);
            didUpdate = true;
        }

        // For 15 calls, randomly shows one of two items or neither. After that, the counter is
        // reset and timerIds[2] is rewound; the flag 68 handler is the one that resumes it.
        if (FlagSet.isFlagSet(90)) {
            if (stepCounters[2] < 15) {
                stepCounters[2]++;
                int baseOffset;
                // The pair's offset depends on the screen and on GameCanvas.firstRun: on screen 32
                // it is 2 or 5, and elsewhere 5 or 11.
                if (statusBar.screenId == 32) {
                    baseOffset = GameCanvas.firstRun ? 2 : 5;
                } else {
                    baseOffset = GameCanvas.firstRun ? 5 : 11;
                }
                for (int idx = 0; idx < 2; idx++)
                    statusBar.items[firstIndex[0] + baseOffset + idx].setActive(false);
                // randomInt(3) selects: 0 leaves both items hidden, 1 shows the first and 2 shows
                // the second.
                int rnd = GameCanvas.randomInt(3);
                if (rnd == 1) statusBar.items[firstIndex[0] + baseOffset].setActive(true);
                else if (rnd == 2) statusBar.items[firstIndex[0] + baseOffset + 1].setActive(true);
            } else {
                stepCounters[2] = 0;
                SlotTimer.pause(timerIds[2]);
                SlotTimer.restart(timerIds[2]);
            }
            didUpdate = true;
        }

        // Before showing a result slot, the random pair from flag 90 is hidden, using the same
        // non-32 offsets.
        if (FlagSet.isFlagSet(91) || FlagSet.isFlagSet(92) || FlagSet.isFlagSet(93) || FlagSet.isFlagSet(94)) {
            for (int idx = 0; idx < 2; idx++)
                statusBar.items[firstIndex[0] + (GameCanvas.firstRun ? 5 : 11) + idx].setActive(false);
        }

        // Flags 91, 93 and 94 choose the even slot entry (2, 4, 6) on a first run and the odd one
        // (3, 5, 7) otherwise.
        if (FlagSet.isFlagSet(91)) {
            if (GameCanvas.firstRun) {
                statusBar.items[slotTable[0][2]].setActive(true);
                pressTimes[2] = now;
            } else {
                statusBar.items[slotTable[0][3]].setActive(true);
                pressTimes[3] = now;
            }
            didUpdate = true;
        }

        // Shows a window of up to three items that moves forward. For example, counter 4 shows
        // items 1 to 3, counter 5 shows 2 to 4, and counter 7 shows 4 and 5. The hide loop covers
        // only items 0 to 4, so item 5 stays lit until the counter reaches 10.
        if (FlagSet.isFlagSet(92)) {
            stepCounters[0]++;
            int lo = stepCounters[0] - 3;
            if (lo < 1) lo = 1;
            int hi = stepCounters[0];
            if (hi > 6) hi = 6;
            if (stepCounters[0] < 10) {
                int baseIdx = firstIndex[1] + (GameCanvas.firstRun ? 5 : 0);
                for (int idx = 0; idx < 5; idx++)
                    statusBar.items[baseIdx + idx].setActive(false);
                for (int idx = lo; idx < hi; idx++)
                    statusBar.items[baseIdx + idx].setActive(true);
            } else {
                // Hides item 5, which the window left on, then rewinds timerIds[6] so the sweep
                // can run again.
                statusBar.items[firstIndex[1] + (GameCanvas.firstRun ? 5 : 0) + 5].setActive(false);
                stepCounters[0] = 0;
                SlotTimer.pause(timerIds[6]);
                SlotTimer.restart(timerIds[6]);
            }
            didUpdate = true;
        }

        if (FlagSet.isFlagSet(93)) {
            if (GameCanvas.firstRun) {
                statusBar.items[slotTable[0][4]].setActive(true);
                pressTimes[4] = now;
            } else {
                statusBar.items[slotTable[0][5]].setActive(true);
                pressTimes[5] = now;
            }
            didUpdate = true;
        }

        if (FlagSet.isFlagSet(94)) {
            if (GameCanvas.firstRun) {
                statusBar.items[slotTable[0][6]].setActive(true);
                pressTimes[6] = now;
            } else {
                statusBar.items[slotTable[0][7]].setActive(true);
                pressTimes[7] = now;
            }
            didUpdate = true;
        }

        if (FlagSet.isFlagSet(67)) {
            // Six ticks toggle the highlight when choiceIndex is 0. The tick after those six
            // rewinds timerIds[7] and starts either the follow-up timer or, on round 20, the pending
            // timer.
            if (stepCounters[1] < 6) {
                if (statusBar.items[GameCanvas.choicesItem].choiceIndex == 0) {
                    if (stepCounters[1] == 0) {
                        // On the first toggle call, the two score items are refreshed; the first
                        // shows winCounts[1] and the second winCounts[0].
                        statusBar.items[GameCanvas.scoreItem].children[0].setText(GameCanvas.winCounts[1] + "");
                        statusBar.items[GameCanvas.scoreItem + 1].children[0].setText(GameCanvas.winCounts[0] + "");
                    }
                    // Even rounds blink the second of the two items and odd rounds blink the
                    // first.
                    if (GameCanvas.pairRound % 2 == 0) statusBar.items[firstIndex[2] + 1].setActive(!statusBar.items[firstIndex[2] + 1].active);
                    else statusBar.items[firstIndex[2]].setActive(!statusBar.items[firstIndex[2]].active);
                }
                stepCounters[1]++;
            } else {
                stepCounters[1] = 0;
                SlotTimer.pause(timerIds[7]);
                SlotTimer.restart(timerIds[7]);
                int timerToStart;
                if (GameCanvas.pairRound == 20) {
                    GameCanvas.pendingTimer = SlotTimer.allocate(300, 66, 100);
                    timerToStart = GameCanvas.pendingTimer;
                } else {
                    timerToStart = timerIds[8];
                }
                SlotTimer.resume(timerToStart);
            }
            didUpdate = true;
        }

        // Flag 68 follows flag 67, whose final call resumes timerIds[8]. It toggles all four
        // lights, shows the choices with choice 1 preset on screen 33 and 0 elsewhere, and loads
        // the round's question text.
        if (FlagSet.isFlagSet(68)) {
            for (int idx = 0; idx < 4; idx++)
                statusBar.items[firstIndex[3] + idx].setActive(!statusBar.items[firstIndex[3] + idx].active);
            if (statusBar.screenId == 33) statusBar.items[GameCanvas.choicesItem].choiceIndex = 1;
            else statusBar.items[GameCanvas.choicesItem].choiceIndex = 0;
            statusBar.items[GameCanvas.choicesItem].setActive(true);
            statusBar.focus.children[0].setText(GameCanvas.readText(141 + GameCanvas.pairQuestions[GameCanvas.pairRound]));
            GameCanvas.dirtyRect.union(GameCanvas.screenArea);
            // Rewinds timerIds[8] for the next round and resumes timerIds[2], which starts the
            // flag 90 random display again.
            SlotTimer.pause(timerIds[8]);
            SlotTimer.restart(timerIds[8]);
            SlotTimer.resume(timerIds[2]);
            // Flipping firstRun changes the offsets and slot entries that flags 90 to 94 use for
            // the next round.
            GameCanvas.firstRun = !GameCanvas.firstRun;
            StatusBar.softKeysEnabled = true;
            didUpdate = true;
        }

        // Cycles the three spinner frames by counter modulo 3. From the fourth call on, the score
        // item is shown if it is still hidden.
        if (FlagSet.isFlagSet(95)) {
            stepCounters[0]++;
            for (int idx = 0; idx < 3; idx++) statusBar.items[firstIndex[0] + idx].setActive(false);
            statusBar.items[firstIndex[0] + stepCounters[0] % 3].setActive(true);
            if (stepCounters[0] > 3 && !statusBar.items[GameCanvas.scoreItem].active)
                statusBar.items[GameCanvas.scoreItem].setActive(true);
            didUpdate = true;
        }

        // The first call shows the pair at offset 1 and the second shows the door at offset 0.
        // Then focus is shown, the timer is cancelled and the soft keys are enabled.
        if (FlagSet.isFlagSet(96)) {
            statusBar.items[firstIndex[1] + 1 - stepCounters[1]].setActive(true);
            stepCounters[1]++;
            if (stepCounters[1] == 2) {
                statusBar.focus.setActive(true);
                SlotTimer.cancel(timerIds[1]);
                StatusBar.softKeysEnabled = true;
                GameCanvas.dirtyRect.union(GameCanvas.bottomBar);
            }
        }

        if (FlagSet.isFlagSet(65)) {
            // Reveals the next of the ten icons, in the order they were added.
            statusBar.items[firstIndex[0] + stepCounters[0]].setActive(true);
            stepCounters[0]++;
            // All ten items are now shown, so the sequence ends and hands off through a new
            // pending timer.
            if (stepCounters[0] == 10) {
                GameCanvas.pendingTimer = SlotTimer.allocate(300, 66, 100);
                SlotTimer.resume(GameCanvas.pendingTimer);
                SlotTimer.cancel(timerIds[0]);
            }
            didUpdate = true;
        }

        // The return value reports whether any handler other than the flag 80, 96 or 91–94
        // pre-hide ran, or whether flag 114 found pressTimes in place.
        updating = false;
        return didUpdate;
    }
}
