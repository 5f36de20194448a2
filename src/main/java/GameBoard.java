/*
 * Runs a swap-and-match puzzle on a hexagon of 61 cells stored in a 9 by 9 index space. Each tile
 * holds a color and a type whose bits the code tests: bit 8 for a tile present and bit 4 for a
 * tile that may be swapped. handleKey moves the selected pair or starts a swap. On each call,
 * updateState advances the animations in animQueue and, once the queue is empty, lets advancePhase
 * run the phases: banner, intro, selection, swap out and back, clearing, refilling by sliding
 * tiles, level end and out of moves. All state is static and shared, and a new phase is requested
 * through nextPhase and applied at the end of updateState, where its entry action runs once; paint
 * draws from the same arrays, and readState and writeState save and restore them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard extends Game {
    /**
     * Left edge of the progress bar, which layout centers on the bar image width.
     */
    static int barX;

    /**
     * Top of the progress bar, two bar heights above the footer; the grid and the out-of-moves
     * text are placed from it.
     */
    static int barY;

    /**
     * Origin for cellX, which adds 12 times (column + row), spanning 0 to 192 pixels, so gridX
     * centers that span.
     */
    static int gridX;

    /**
     * Origin for cellY, which adds 16 times (row - column), from -64 to 64, so gridY is the
     * vertical center of the hexagon.
     */
    static int gridY;

    /**
     * The six neighbors of a cell, where d and d + 3 are opposites. Through cellX and cellY,
     * direction 0 is up-right, 1 is right and 2 is down-right.
     */
    static final int[] directionOffsets = {1, 10, 9, -1, -10, -9};

    // Number of directions
    static final int directionCount = directionOffsets.length;

    // Per animation: frame count, first frame
    static final int[][] anims = {{0, 0}, {4, 0}, {4, 4}, {4, 7}, {4, 2}, {4, 8}, {9, 0}, {1, 7}};

    // Per cell: color, type, frame, animation, target cell of a slide, delay
    static short[][] cells = new short[81][6];

    /**
     * First cell of the selected pair, whose partner lies in selectedDirection (0 to 2); 40 is the
     * center cell, at row 4 and column 4.
     */
    static int selectedCell;

    // Direction of the partner from selectedCell
    static int selectedDirection;

    // Removed tiles this level, toward levelTarget
    static int progress;

    // Score multiplier, raised by each cascade
    static int comboMultiplier;

    /**
     * Count of 270 tiles removed by the running clearMatches; each scores 10 instead of joining
     * the squared count.
     */
    static int specialCount;

    /**
     * Starts at 1 for each clear and rises by one for each 264 tile removed; it is added to
     * comboMultiplier to form the score factor.
     */
    static int lockedBonus;

    /**
     * Cut by a tenth, rounded down, for each hint.
     */
    static int score;

    /**
     * Starts at 1 in play; it becomes 14 after level 13 ends, which is why drawHud caps the shown
     * value at 13.
     */
    static int level;

    // Game flow phase
    static int phase;

    /**
     * Phase requested for the end of updateState; a value that differs from phase makes that
     * phase's entry action run once.
     */
    static int nextPhase;

    static boolean swappingBack;

    // Cells playing an animation
    static Vector animQueue = new Vector();

    /**
     * Animated fill of the bar in units of 32. It moves up one unit per paint until within one
     * unit of the real fill, is reset by nextLevel and is not saved.
     */
    static int barAnimStep;

    /**
     * Consumed in phase 2, but only on a call where the animation queue is empty.
     */
    static boolean hintRequested;

    /**
     * Needs width, footerY() and image 16. Here 4 * w / 4 equals the image width w. Example with
     * barY 240: gridY = 240 - 80 - 40 = 120, so the lowest tile centers, at most gridY + 64, stay
     * above the bar.
     */
    static void layout() {
        Image image = getImage(16);
        barX = (width - 4 * image.getWidth() / 4 - 3) / 2;
        barY = footerY() - image.getHeight() * 2;
        gridX = (width - 192) / 2;
        gridY = barY - 80;
        gridY -= barY / 6;
    }

    /**
     * Resets for a new game. nextLevel then raises level to 1.
     */
    static void newGame() {
        level = 0;
        score = 0;
    }

    /**
     * Builds the board for the next level: centers the selection, clears progress and fills every
     * cell. The loop rerolls each cell that stands in a run until findMatches finds none, for at
     * most 101 passes, since tries is tested after each pass from 100 down to 0. The level ends up
     * in phase 0, where drawOverlay shows the level banner until handleKey gets a key.
     */
    static void nextLevel() {
        ++level;
        selectedCell = 40;
        selectedDirection = 0;
        progress = 0;
        barAnimStep = 0;
        swappingBack = false;

        for (int i = 0; i < 81; ++i) {
            initCell(i);
        }

        // Regenerates until no run of three stands ready
        int tries = 100;
        do {
            int[] matches = findMatches();
            for (int i = 0; i < matches.length; ++i) {
                initCell(matches[i]);
            }
            if (matches.length <= 0) {
                break;
            }
        } while (tries-- > 0);

        // Animations left from the previous level are dropped so they cannot end on the new board,
        // and phase equals nextPhase so no entry action runs.
        animQueue.removeAllElements();
        nextPhase = 0;
        phase = 0;
        markDirty();
    }

    /**
     * Resets all six fields and sets the slide target [4] to -1, meaning none. Cells where the
     * column and row differ by less than 5 form the hexagon and get a plain 269 tile with a random
     * color, drawn from eight values instead of seven from level 7 on. The rest get type 0 and are
     * never drawn or filled. Example: index 8 is column 8, row 0, and 8 < 0 + 5 fails, so it is
     * off the board.
     */
    private static void initCell(int index) {
        short[] cell = cells[index];
        for (int i = 0; i < cell.length; ++i) {
            cell[i] = 0;
        }
        int col = index % 9;
        int row = index / 9;
        cell[4] = -1;
        if (col < row + 9 - 4 && row < col + 9 - 4) {
            cell[1] = 269;
            cell[0] = (short) randomBelow(level >= 7 ? 8 : 7);
            return;
        }
        cell[1] = 0;
    }

    /**
     * Removes every cell of the current runs and scores them. With five or more matched cells and
     * no 270 tile among them, one random matched cell is kept as a new 270 tile and still counts
     * as removed. removeCell may add cells from blasts, or count none for a cell already
     * animating. Example: three plain tiles on the first clear of a move give (1 + 1) * (3 * 3) =
     * 18. Returns whether any cell matched.
     */
    private static boolean clearMatches() {
        int[] matches;
        int length = (matches = findMatches()).length;
        boolean hasSpecial = false;
        for (int i = 0; i < length; ++i) {
            if (cells[matches[i]][1] == 270) {
                hasSpecial = true;
                break;
            }
        }

        int specialIndex = -1;
        if (length >= 5 && !hasSpecial) {
            specialIndex = randomBelow(length);
        }

        int removed = 0;
        // Both are reset here because removeCell raises them while the loop below runs.
        specialCount = 0;
        lockedBonus = 1;

        for (int i = 0; i < length; ++i) {
            int index = matches[i];
            if (i == specialIndex) {
                cells[index][1] = 270;
                ++removed;
            } else {
                removed += removeCell(index);
            }
        }

        progress += removed;
        score += (lockedBonus + comboMultiplier) * ((removed - specialCount) * (removed - specialCount) + specialCount * 10);

        if (length > 0) {
            if (specialCount > 0) {
                SoundPlayer.play(4);
                SoundPlayer.requestVibrate();
            } else {
                SoundPlayer.play(0);
            }
        }

        if (length > 0) {
            return true;
        }
        return false;
    }

    /**
     * Runs one refill step and returns true only when no cell is empty (type 1). For each empty
     * cell, the tile in the next column (index + 1), or from level 10 in some areas the tile a row
     * back (index - 9), is told by [4] to slide in with anim 4. Empty edge cells get a new tile
     * instead. updateState moves the slid tile's data when anim 4 ends, and phase 7 calls this
     * again until it returns true.
     */
    private static boolean dropCells() {
        boolean settled = true;
        for (int i = 0; i < 81; ++i) {
            cells[i][4] = -1;
        }
        for (int i = 0; i < 81; ++i) {
            if (cells[i][1] == 1) {
                settled = false;
                int col = i % 9;
                int row = i / 9;
                // The edge is where column - row is 4, plus column 8 below level 10. Example:
                // index 4 (column 4, row 0) is on it since 4 == 0 + 4, so it is refilled, while
                // index 3 pulls its tile from index 4.
                if (col != row + 9 - 4 - 1 && (level > 9 || col != 8)) {
                    int target = i + directionOffsets[0];
                    if (level > 9 && (col < row && row < 9 - col || col >= row && row >= 9 - col)) {
                        target = i + directionOffsets[5];
                    }
                    // Only a tile can slide, and only into the first empty cell that claims it,
                    // because index + 1 of one cell can equal index - 9 of another.
                    if ((cellType(target) & 8) != 0 && cells[target][4] == -1) {
                        cells[target][4] = (short) i;
                        scheduleCell(target, 4, 0);
                    }
                } else {
                    // At the edge, the empty cell gets a new tile
                    initCell(i);
                    scheduleCell(i, 3, randomBelow(3));
                }
            }
        }
        return settled;
    }

    /**
     * Tiles to remove to finish a level: level 1 needs 27 and level 3 needs 61.
     */
    private static int levelTarget(int value) {
        return 17 * value + 10;
    }

    private static boolean isLevelComplete() {
        if (progress >= levelTarget(level)) {
            return true;
        }
        return false;
    }

    /**
     * Collects, without duplicates, each cell that lies in a run of three or more equal colors.
     * Only directions 0 to 2 are scanned, since each run is reached from its first cell along one
     * of them. A run of four found from its first cell is found again from its second, which the
     * contains check absorbs. Cells keep the order in which they were first found.
     */
    private static int[] findMatches() {
        Vector found = new Vector();
        for (int i = 0; i < 81; ++i) {
            for (int direction = 0; direction < 3; ++direction) {
                int length;
                if ((length = runLength(i, direction)) > 2) {
                    int step = 0;
                    int pos = i;
                    while (step < length) {
                        Integer key = new Integer(pos);
                        if (!found.contains(key)) {
                            found.addElement(key);
                        }
                        ++step;
                        pos += directionOffsets[direction];
                    }
                }
            }
        }
        int[] result = new int[found.size()];
        for (int i = 0; i < found.size(); ++i) {
            result[i] = (Integer) found.elementAt(i);
        }
        return result;
    }

    /**
     * Starts removing one cell and returns how many cells it counts. A cell already animating
     * returns 0, so each cell is counted once across matches and blasts. Anim 5 is set before the
     * neighbors are visited, so a neighboring 270 that recurses back here finds this cell busy and
     * the chain stops. A 270 tile blasts its six neighbors: another 270 is removed in turn, and
     * each other tile gets anim 6 after a delay of 2 plus randomBelow(3), counting only if it was
     * idle.
     */
    private static int removeCell(int index) {
        short[] cell;
        if ((cell = cells[index])[3] != 0) {
            return 0;
        }
        int removed = 1;
        if (cell[1] == 264) {
            ++lockedBonus;
        }
        scheduleCell(index, 5, randomBelow(3));
        if (cell[1] == 270) {
            ++specialCount;
            for (int direction = 0; direction < directionCount; ++direction) {
                int neighbor;
                if ((cellType(neighbor = index + directionOffsets[direction]) & 8) != 0) {
                    short[] other;
                    if ((other = cells[neighbor])[1] == 270) {
                        removed += removeCell(neighbor);
                    } else {
                        if (other[3] == 0) {
                            ++removed;
                        }
                        scheduleCell(neighbor, 6, 2 + randomBelow(3));
                    }
                }
            }
        }
        return removed;
    }

    /**
     * endAnim stops anim 1 on the old pair before the new pair gets it. The partner starts one
     * tick later, so the two blink out of step, and nextPhase 2 keeps or returns the game to
     * selection.
     */
    private static void selectPair(int cell, int direction) {
        nextPhase = 2;
        endAnim(selectedCell);
        endAnim(partnerCell());
        scheduleCell(cell, 1, 0);
        scheduleCell(cell + directionOffsets[direction], 1, 1);
        selectedCell = cell;
        selectedDirection = direction;
    }

    /**
     * A cell ending anim 5 or 6 becomes empty (type 1), which dropCells then fills. Only the type,
     * anim and frame change; the delay [5] and target [4] are left as they are.
     */
    private static void endAnim(int index) {
        short[] cell;
        if ((cell = cells[index])[3] == 5 || cell[3] == 6) {
            cell[1] = 1;
        }

        cell[3] = 0;
        cell[2] = 0;
    }

    // Finds a swap that makes a run of three: returns cell + (direction << 16), or -1 if none
    private static int findHint() {
        // Each pair is tried once, from its first cell in directions 0 to 2, and only when both
        // cells can be swapped. The trial swap is undone before either return, so the board comes
        // back unchanged. Besides runs that start at a swapped cell, the test starts at each
        // neighbor and looks back through the cell, which finds runs where the cell is second.
        // Example: cell 40 in direction 2 returns 40 + 2 * 65536 = 131112.
        for (int i = 0; i < 81; ++i) {
            for (int direction = 0; direction < directionCount / 2; ++direction) {
                int other = i + directionOffsets[direction];
                if ((cellType(i) & cellType(other) & 4) != 0) {
                    swapCells(i, other);
                    for (int d = 0; d < directionCount; ++d) {
                        if (runLength(i, d) > 2 || runLength(other, d) > 2
                                || runLength(i + directionOffsets[d], (d + directionCount / 2) % directionCount) > 2
                                || runLength(other + directionOffsets[d], (d + directionCount / 2) % directionCount) > 2) {
                            swapCells(i, other);
                            return i + (direction << 16);
                        }
                    }
                    swapCells(i, other);
                }
            }
        }
        return -1;
    }

    /**
     * Counts equal-colored tiles from start on in one direction, start included, and returns 0 if
     * start holds no tile. Types are not compared, so 264 and 270 tiles join runs by color.
     * Example: equal colors at 40, 41 and 42 with a different one at 43 give runLength(40, 0) = 3.
     */
    private static int runLength(int start, int direction) {
        int count = 0;
        if ((cellType(start) & 8) != 0) {
            int next = start;
            int current;
            do {
                current = next;
                ++count;
            } while ((cellType(next = current + directionOffsets[direction]) & 8) != 0
                    && cells[current][0] == cells[next][0]);
        }
        return count;
    }

    /**
     * Exchanges the row arrays, so all six fields, animation state included, move together, and a
     * second call restores the board exactly.
     */
    private static void swapCells(int first, int second) {
        short[] swap = cells[first];
        cells[first] = cells[second];
        cells[second] = swap;
    }

    /**
     * Indexes outside 0 to 80 read as type 2, which has neither bit 8 nor bit 4, so they count as
     * no tile and cannot be swapped.
     */
    private static int cellType(int index) {
        return index >= 0 && index < 81 ? cells[index][1] : 2;
    }

    static void requestHint() {
        hintRequested = true;
    }

    /**
     * Example: cell 40 (column 4, row 4) lies at gridX + 96, the horizontal center.
     */
    private static int cellX(int index) {
        int col = index % 9;
        int row = index / 9;
        return gridX + 12 * (col + row);
    }

    /**
     * Only cells holding a tile can animate; a request for any other cell is dropped.
     */
    private static void scheduleCell(int index, int anim, int delay) {
        if ((cellType(index) & 8) != 0) {
            // Anim 1 loops forever and never reports done. Queued, it would keep the queue from
            // draining and advancePhase would never run, so phase 2 ticks it through tickAnim
            // instead.
            if (anim != 1) {
                Integer key = new Integer(index);
                if (!animQueue.contains(key)) {
                    animQueue.addElement(key);
                }
            }

            setCellAnim(index, anim, delay);
        }
    }

    /**
     * The delay is stored plus one, so tickAnim waits at least one call before the first frame: a
     * delay of 2 makes three calls return 0.
     */
    private static void setCellAnim(int index, int anim, int delay) {
        short[] cell = cells[index];
        cell[5] = (short) (delay + 1);
        cell[3] = (short) anim;
        cell[2] = 0;
    }

    /**
     * Rows go down the screen and columns go up: cell 40 lies at gridY, and cell 4 (column 4, row
     * 0) at gridY - 64.
     */
    private static int cellY(int index) {
        int col = index % 9;
        int row = index / 9;
        return gridY + 16 * (row - col);
    }

    /**
     * Ticks each queued animation, drops those that finished or had none, and applies the phase
     * effects of the finished ones; only an empty queue lets advancePhase act. partner is read
     * first, so the swap steps use the pair as it stood. Afterwards a changed nextPhase becomes
     * phase, and its entry action runs once: intro animations, reselection, the partner's slide or
     * the swap itself.
     */
    static void updateState() {
        int partner = partnerCell();
        if (animQueue.size() == 0) {
            advancePhase();
        } else {
            int i = 0;
            // i moves on only for cells still running, since removeElementAt shifts the later
            // entries down.
            while (i < animQueue.size()) {
                int index = (Integer) animQueue.elementAt(i);
                short[] cell = cells[index];
                int result;
                if ((result = tickAnim(index)) == 0) {
                    ++i;
                    continue;
                }

                if (result > 0) {
                    // Read before endAnim, which zeroes cell[3].
                    short anim = cell[3];
                    endAnim(index);
                    // In the swap, the end of the selected cell's anim 2 starts phase 4, and the
                    // end of the partner's anim 4 starts phase 5.
                    if (phase == 3 && index == selectedCell) {
                        nextPhase = 4;
                    } else if (phase == 4 && index == partner) {
                        nextPhase = 5;
                    } else if (phase == 7 && anim == 4) {
                        // Slide finished: this tile's data, already reset to anim 0 by endAnim,
                        // lands in the cell stored in [4], and this cell becomes empty.
                        System.arraycopy(cell, 0, cells[cell[4]], 0, 6);
                        cell[1] = 1;
                    }
                }

                animQueue.removeElementAt(i);
            }
        }

        if (nextPhase != phase) {
            phase = nextPhase;
            switch (nextPhase) {
                // Every tile plays anim 3 after a random delay; once all have ended, advancePhase
                // selects the pair.
                case 1:
                    for (int i = 0; i < 81; ++i) {
                        scheduleCell(i, 3, randomBelow(7));
                    }
                    break;
                case 2:
                    selectPair(selectedCell, selectedDirection);
                    break;
                // While this runs, drawCells shows the partner moving toward the selected cell.
                case 4:
                    scheduleCell(partner, 4, 0);
                    break;
                // The arrays swap here, and the partner cell, now holding the selected tile, plays
                // anim 3.
                case 5:
                    swapCells(selectedCell, partner);
                    scheduleCell(partner, 3, 0);
                    break;
                default:
                    break;
            }
            markDirty();
        }
    }

    /**
     * Called only when no queued animation is left, so each phase's work starts after the earlier
     * animations end.
     */
    private static void advancePhase() {
        switch (phase) {
            case 1:
                selectPair(selectedCell, selectedDirection);
                return;
            case 2: {
                if (hintRequested) {
                    hintRequested = false;
                    // Example: a score of 1234 becomes 1234 * 9 / 10 = 1110.
                    score = score * 9 / 10;
                    int hint;
                    // A board with no matching swap is out of moves, as after a cascade in phase 7.
                    if ((hint = findHint()) < 0) {
                        nextPhase = 9;
                        return;
                    }
                    selectPair(hint & 0xffff, hint >> 16);
                }
                // Anim 1 is never queued, so the pair is ticked here; tickAnim loops it, and each
                // frame lasts two calls.
                tickAnim(selectedCell);
                tickAnim(partnerCell());
                return;
            }
            case 5:
                // Reset for each move; phase 7 raises it before each cascade, so the first cascade
                // scores with 2.
                comboMultiplier = 1;
                // swappingBack marks the return swap after a move made no match. When that swap
                // ends, input resumes without scoring.
                if (swappingBack) {
                    swappingBack = false;
                    nextPhase = 2;
                    return;
                }
                if (clearMatches()) {
                    nextPhase = 6;
                    return;
                }
                // No run of three, so the pair is swapped back
                swappingBack = true;
                startSwap();
                return;
            case 6: {
                // Checked after the removal animations end, so progress already counts this clear.
                if (isLevelComplete()) {
                    nextPhase = 8;
                    // Every tile becomes a plain 269 and plays anim 5, so paintCell draws them all
                    // the same way, and each cell ends empty.
                    for (int i = 0; i < 81; ++i) {
                        if ((cellType(i) & 8) != 0) {
                            cells[i][1] = 269;
                            scheduleCell(i, 5, randomBelow(20));
                        }
                    }
                    SoundPlayer.play(5);
                    return;
                }
                // Example: level 4 gives min(38, 15) = 15, and level 10 gives min(50, 45) = 45.
                int lockChance = Math.min(30 + 2 * level, (level - 1) * 5);
                if (level > 3 && chance(lockChance)) {
                    int locked = 0;
                    int total = 0;
                    for (int i = 0; i < 81; ++i) {
                        if ((cellType(i) & 8) != 0) {
                            ++total;
                        }
                        if (cellType(i) == 264) {
                            ++locked;
                        }
                    }
                    // Locking runs only while fewer than level / 25 of the tiles are 264; 61 tiles
                    // at level 5 give a limit of 12. tries is shared by all picks, and only plain
                    // 269 tiles are chosen.
                    if (locked < total * level / 25) {
                        int tries = 100;
                        int count = randomBelow(level * 3 / 2) / 9 + 1;
                        for (int k = 0; k < count; ++k) {
                            int index;
                            do {
                                index = randomBelow(81);
                            } while (--tries >= 0 && cellType(index) != 269);
                            if (tries >= 0) {
                                cells[index][1] = 264;
                                scheduleCell(index, 2, randomBelow(4));
                            }
                        }
                    }
                }
                // Starts the first slides; phase 7 repeats dropCells until the board is full.
                dropCells();
                nextPhase = 7;
                return;
            }
            case 7:
                // A full board closes the cascade. A new run clears again with a higher
                // multiplier; otherwise play resumes if a swap can still match, or else phase 9
                // ends the game.
                if (dropCells()) {
                    ++comboMultiplier;
                    nextPhase = clearMatches() ? 6 : findHint() >= 0 ? 2 : 9;
                    return;
                }
                break;
            case 8:
                // Some levels call goToState and return without calling nextLevel; level 1 does so
                // only when fullVersion is false.
                switch (level) {
                    case 1:
                        if (!fullVersion) {
                            goToState(59);
                            return;
                        }
                        break;
                    case 3:
                        goToState(20);
                        return;
                    case 6:
                        goToState(22);
                        return;
                    case 9:
                        goToState(23);
                        return;
                    case 12:
                        goToState(27);
                        return;
                    case 13:
                        SoundPlayer.play(6);
                        goToState(29);
                        ++level;
                        return;
                    default:
                        break;
                }
                nextLevel();
                break;
            default:
                break;
        }
    }

    private static int partnerCell() {
        return selectedCell + directionOffsets[selectedDirection];
    }

    /**
     * Returns -1 when no animation runs, 0 while delayed or playing, and 1 once the frame count in
     * anims is reached.
     */
    private static int tickAnim(int index) {
        short[] cell;
        if ((cell = cells[index])[3] == 0) {
            return -1;
        } else if (cell[5] > 0) {
            --cell[5];
            return 0;
        } else {
            ++cell[2];
            short anim;
            // Anim 1 wraps its frame and resets the delay to 1, so it never returns 1 and each
            // frame lasts two calls.
            if ((anim = cell[3]) == 1) {
                cell[2] = (short) (cell[2] % anims[anim][0]);
                cell[5] = 1;
            }

            // Example: anim 5 with delay 0 returns 0 on the delay call and on frames 1 to 3, then
            // returns 1 at frame 4, five calls in all.
            if (cell[2] >= anims[anim][0]) {
                // Anim 7 resets itself and returns -1, so updateState drops it without endAnim and
                // no phase effect follows.
                if (anim == 7) {
                    setCellAnim(index, 0, 0);
                    return -1;
                }
                return 1;
            }
            return 0;
        }
    }

    /**
     * Field order must match writeState exactly. barAnimStep and hintRequested are not
     * stored.
     */
    static void readState(DataInputStream in) throws IOException {
        score = in.readInt();
        int count = in.readInt();
        animQueue.removeAllElements();
        for (int i = 0; i < count; ++i) {
            animQueue.addElement(new Integer(in.readInt()));
        }
        for (int i = 0; i < 81; ++i) {
            for (int j = 0; j < 6; ++j) {
                cells[i][j] = in.readShort();
            }
        }
        selectedCell = in.readInt();
        selectedDirection = in.readInt();
        progress = in.readInt();
        comboMultiplier = in.readInt();
        specialCount = in.readInt();
        lockedBonus = in.readInt();
        level = in.readInt();
        phase = in.readInt();
        nextPhase = in.readInt();
        swappingBack = in.readBoolean();
    }

    /**
     * Layout: score, queue size and entries, 81 x 6 shorts, then the ints in order and swappingBack.
     */
    static void writeState(DataOutputStream out) throws IOException {
        out.writeInt(score);
        out.writeInt(animQueue.size());
        for (int i = 0; i < animQueue.size(); ++i) {
            out.writeInt((Integer) animQueue.elementAt(i));
        }
        for (int i = 0; i < 81; ++i) {
            for (int j = 0; j < 6; ++j) {
                out.writeShort(cells[i][j]);
            }
        }
        out.writeInt(selectedCell);
        out.writeInt(selectedDirection);
        out.writeInt(progress);
        out.writeInt(comboMultiplier);
        out.writeInt(specialCount);
        out.writeInt(lockedBonus);
        out.writeInt(level);
        out.writeInt(phase);
        out.writeInt(nextPhase);
        out.writeBoolean(swappingBack);
    }

    /**
     * Used for both the first swap and the swap back. The selected cell's anim 2 ending moves the
     * swap on in updateState.
     */
    private static void startSwap() {
        nextPhase = 3;
        scheduleCell(selectedCell, 2, 0);
        SoundPlayer.play(1);
    }

    /**
     * Phase 0 starts the intro and phase 9 calls goToState(32). In phase 2 a key moves or rotates
     * the selected pair, or FIRE starts a swap; other phases ignore keys.
     */
    static void handleKey(int key) {
        switch (phase) {
            case 0:
                SoundPlayer.play(2);
                nextPhase = 1;
                return;
            case 2: {
                if (cheatEnabled) {
                    if (key == Canvas.KEY_NUM3) {
                        nextPhase = 9;
                    }
                    if (key == Canvas.KEY_NUM1) {
                        nextPhase = 8;
                    }
                }

                int cell = selectedCell;
                int direction = selectedDirection;
                boolean oddCell = cell % 2 != 0;

                // UP and DOWN rotate the pair in place; for example, UP on cell 40 with direction
                // 0 gives cell 31, direction 1, partner 41. DOWN falls through to default and so
                // skips the remapping below.
                rotate:
                {
                    switch (key) {
                        case Canvas.UP:
                            if (direction == 0) {
                                direction = 1;
                                cell += directionOffsets[5];
                            } else if (direction == 2) {
                                direction = 1;
                            } else if (direction == 1) {
                                if (oddCell) {
                                    direction = 0;
                                } else {
                                    direction = 2;
                                    cell += directionOffsets[0];
                                }
                            }
                            break rotate;
                        // The old cell becomes the partner, and the pair mirrors to its left:
                        // direction 0 at c ends as c - 9 with direction 2, direction 2 as c - 1
                        // with direction 0, and direction 1 as c - 10 with direction 1.
                        case Canvas.LEFT:
                            break;
                        // The old partner becomes the cell, and the pair mirrors to its right:
                        // direction 0 at c ends as c + 1 with direction 2, direction 2 as c + 9
                        // with direction 0, and direction 1 as c + 10 with direction 1.
                        case Canvas.RIGHT:
                            cell += directionOffsets[1];
                            break;
                        case Canvas.DOWN:
                            if (direction == 0) {
                                direction = 1;
                            } else if (direction == 2) {
                                direction = 1;
                                cell += directionOffsets[3];
                            } else if (direction == 1) {
                                if (oddCell) {
                                    direction = 2;
                                } else {
                                    direction = 0;
                                    cell += directionOffsets[2];
                                }
                            }
                        default:
                            break rotate;
                    }

                    // Directions 0 and 2 become their opposites 5 and 3; the step below walks the
                    // cell along them and maps them back to 2 and 0.
                    if (direction == 0) {
                        direction = 5;
                    }

                    if (direction == 2) {
                        direction = 3;
                    }

                    if (direction == 1 && key == Canvas.LEFT) {
                        cell += directionOffsets[4];
                    }
                }

                if (direction >= 3) {
                    cell += directionOffsets[direction];
                    direction -= 3;
                }

                // Acts only on a change or on FIRE, and only when both cells hold tiles (type
                // above 2), so a move onto an empty or off-board cell is ignored.
                if (cell != selectedCell || direction != selectedDirection || key == Canvas.FIRE) {
                    int partner = cell + directionOffsets[direction];
                    if (cellType(cell) > 2 && cellType(partner) > 2) {
                        if (key == Canvas.FIRE) {
                            if ((cellType(cell) & cellType(partner) & 4) != 0) {
                                startSwap();
                                return;
                            }

                            // A cell that cannot be swapped shakes
                            if ((cellType(cell) & 4) == 0) {
                                scheduleCell(cell, 7, 2);
                            }

                            if ((cellType(partner) & 4) == 0) {
                                scheduleCell(partner, 7, 2);
                                return;
                            }
                        } else {
                            selectPair(cell, direction);
                        }
                    }
                }
                break;
            }
            case 9:
                SoundPlayer.play(3);
                goToState(32);
                return;
            default:
                break;
        }
    }

    /**
     * Draws a tile centered at x, y; types 0 and 1 draw nothing. The frame starts as the anim's
     * first frame plus its progress. Anim 3 counts down from 7, anims 4 and 7 hold one frame,
     * anims 5 and 6 may draw their own images and return, and anims 1 and 2 draw an overlay before
     * the tile. A 270 tile then maps frames up to 4 to 10 and frames 5 to 7 to 11 to 13, and a 264
     * tile shows frame 6 except during anims 2 and 7.
     */
    private static void paintCell(Graphics graphics, int index, int x, int y) {
        short[] cell;
        short type;
        if ((type = (cell = cells[index])[1]) != 0 && type != 1) {
            short anim = cell[3];
            short frame = cell[2];
            int baseFrame;
            int drawFrame = (baseFrame = anims[anim][1]) + frame;
            short color = cell[0];
            switch (anim) {
                case 1:
                case 2:
                    drawImageSprite(graphics, 11, x, y, frame % 2, 0, 2, 1, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                case 3:
                    drawFrame = baseFrame - frame;
                    break;
                case 4:
                case 7:
                    drawFrame = baseFrame;
                    break;
                case 5:
                    if (type == 270) {
                        drawImageSprite(graphics, 12, x, y, frame, 0, 3, 1, Graphics.HCENTER | Graphics.VCENTER);
                        return;
                    }
                    // Frames 0 and 1 still draw the tile, as frames 8 and 9; later frames switch
                    // to image 13.
                    if (frame >= 2) {
                        drawImageSprite(graphics, 13, x, y, frame - 2, color, 2, 8, Graphics.HCENTER | Graphics.VCENTER);
                        return;
                    }
                    break;
                case 6:
                    // While its delay runs, a blasted neighbor still draws as a normal tile.
                    if (cell[5] > 0) {
                        break;
                    }

                    if (frame >= 1 && frame <= 5) {
                        drawImageSprite(graphics, 14, x, y - getImage(15).getHeight() / 2, frame, 0, 5, 1, Graphics.BOTTOM | Graphics.HCENTER);
                    }

                    drawImageSprite(graphics, 15, x, y, Math.max(0, frame - 5), 0, 4, 1, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                default:
                    break;
            }

            if (type == 270) {
                if (drawFrame <= 4) {
                    drawFrame = 10;
                } else if (drawFrame < 8) {
                    drawFrame += 6;
                }
            } else if (type == 264 && anim != 2 && anim != 7) {
                drawFrame = 6;
            }

            drawImageSprite(graphics, 9, x, y, drawFrame, color, 14, 8, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * In phase 4 the partner is drawn alone, moved from its cell toward the selected one by frame
     * / 4, so it is halfway at frame 2. Sliding tiles move toward their [4] target the same way.
     */
    private static void drawCells(Graphics graphics) {
        int partner = partnerCell();
        if (phase == 4) {
            int selectedX = cellX(selectedCell);
            int selectedY = cellY(selectedCell);
            int partnerX = cellX(partner);
            int partnerY = cellY(partner);
            short[] cell = cells[partner];
            paintCell(graphics, partner, partnerX + (selectedX - partnerX) * cell[2] / anims[4][0],
                    partnerY + (selectedY - partnerY) * cell[2] / anims[4][0]);
        }

        for (int i = 0; i < 81; ++i) {
            short[] cell;
            // Skips empty and off-board cells, the swap pair in phase 4, and blasting 270 tiles in
            // phase 6, which are drawn last.
            if ((cell = cells[i])[1] != 0 && cell[1] != 1 && (phase != 4 || i != selectedCell && i != partner)
                    && (phase != 6 || cell[1] != 270 || cell[3] != 5)) {
                int x = cellX(i);
                int y = cellY(i);
                short target;
                if ((target = cell[4]) >= 0) {
                    int targetX = cellX(target);
                    int targetY = cellY(target);
                    x += (targetX - x) * cell[2] / anims[4][0];
                    y += (targetY - y) * cell[2] / anims[4][0];
                }

                paintCell(graphics, i, x, y);
            }
        }

        // Blasts of special cells are drawn on top
        if (phase == 6) {
            for (int i = 0; i < 81; ++i) {
                short[] cell;
                if ((cell = cells[i])[1] == 270 && cell[3] == 5) {
                    paintCell(graphics, i, cellX(i), cellY(i));
                }
            }
        }
    }

    static void paintBackground(Graphics graphics) {
        drawLevelBackground(graphics);
    }

    /**
     * Levels up to 9 use their own number, levels 10 to 12 map to 2, 5 and 8, and level 13 and
     * above use 10.
     */
    private static void drawLevelBackground(Graphics graphics) {
        int background;
        if ((background = level) >= 13) {
            background = 10;
        } else if (background > 9) {
            background = (background - 9 - 1) * 3 + 2;
        }

        Game.drawBackground(graphics, background);
    }

    /**
     * Score sits at the left and the level at the right, capped at 13 because level reaches 14
     * after the last level.
     */
    private static void drawHud(Graphics graphics) {
        setTextColors(palette[0], palette[1]);
        int right = width - 1;
        drawText(graphics, formatTextInt(29, score), 23, 1, Graphics.TOP | Graphics.LEFT);
        drawText(graphics, formatTextInt(28, Math.min(level, 13)), right, 1, Graphics.TOP | Graphics.RIGHT);
    }

    static void paint(Graphics graphics) {
        drawOverlay(graphics);
    }

    /**
     * Phase 0 shows only the level banner, and phase 9 shows text 26 in place of the progress bar.
     */
    private static void drawOverlay(Graphics graphics) {
        graphics.setFont(textFont);
        if (phase == 0) {
            setTextColors(0xFF0000, 0);
            drawText(graphics, formatTextInt(27, level), width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
        } else {
            drawHud(graphics);
            drawCells(graphics);
        }

        if (phase == 9) {
            setTextColors(0xFF0000, 0);
            drawText(graphics, Game.texts[26], width / 2, barY, Graphics.TOP | Graphics.HCENTER);
            return;
        }

        paintProgressBar(graphics);
    }

    /**
     * The bar holds 32 units in eight segments, two rows of four, with the second row shifted by
     * half a segment; phase 8 shows it full. When the real fill is more than one unit ahead,
     * barAnimStep moves up one per paint and is shown instead. Example: 10 units shown give the
     * first four segments frames 3, 3, 2 and 0, since each takes shown - 4 * index clamped to 0 to
     * 3. The line below grows with progress, capped at the level target.
     */
    private static void paintProgressBar(Graphics graphics) {
        int filled;
        if ((filled = phase == 8 ? 32 : progress * 32 / levelTarget(level)) - barAnimStep > 1) {
            filled = ++barAnimStep;
        }

        int shown = Math.min(filled, 32);
        Image image;
        int segmentWidth = (image = getImage(16)).getWidth() / 4;
        int barHeight = image.getHeight();

        for (int row = 0; row < 2; ++row) {
            for (int col = 0; col < 4; ++col) {
                int segmentFrame = Math.min(3, Math.max(0, shown - 4 * (4 * row + col)));
                drawSprite(graphics, image, barX + col * (segmentWidth + 4) + row * segmentWidth / 2,
                        barY + row * (barHeight - 3), segmentFrame, 0, 4, 1, Graphics.TOP | Graphics.LEFT);
            }
        }

        int lineWidth = (segmentWidth + 4) * 4;
        int lineY = barY + (barHeight + 1 * (barHeight - 3));
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(barX, lineY, lineWidth * Math.min(progress, levelTarget(level)) / levelTarget(level), 1);
    }
}
