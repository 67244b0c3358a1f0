/*
 * Runs a 15-by-10 same-color block-clearing game inside an mgui panel. Clicking a block selects
 * its 4-connected group of the same color, and clicking that group again removes it, adds its
 * score, lets the cells above fall and closes up empty columns. Once no group of two or more is
 * left, the share of emptied cells sets a bonus, which decides between the next level and game
 * over. The press handler changes state and calls repaint; paint draws the board and dialogs, adds
 * the bonus once and saves the high-score table. paint also records the bounds that clicks are
 * mapped against, so hit testing needs at least one paint first.
 */
package com.zennotec.cp.app.easter.impl;

import com.zalnoren.mgui.Desktop;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PPanel;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.MediaTracker;
import com.zalnoren.mgui.gfx.Rectangle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

public class Blocks extends PPanel {
    
    /**
     * Color codes stored in blocks; each one indexes COLORS and SELECTIONS, whose entries follow
     * this same order.
     */
    public final static int RED     = 0;
    public final static int BLUE    = 1;
    public final static int GREEN   = 2;
    public final static int GRAY    = 3;
    public final static int ORANGE  = 4;
    
    /**
     * Values of currentState: normal play, the level-complete dialog, or the game-over dialog.
     */
    public final static int PLAY       = 0;
    public final static int NEXT_LEVEL = 1;
    public final static int NEW_GAME   = 2;
    
    /**
     * Selects filled rectangles over images in drawGrid.
     */
    boolean plain;
    
    Color[] COLORS;
    
    /**
     * Lighter tints of COLORS, drawn for cells in the current selection.
     */
    Color[] SELECTIONS;
    
    Image[] COLORS_IMAGES;
    
    Image[] SELECTIONS_IMAGES;
    
    /**
     * Running total over all levels; the end-of-round bonus is added to it inside paint, not in
     * the mouse handler.
     */
    int score; 

    /**
     * Score at the start of the current level, subtracted in the level-complete dialog to show the
     * points earned in that level.
     */
    int previousScore;

    int level;

    int currentState;

    /**
     * Score threshold that score plus bonus must reach to advance; it starts at 1500 and
     * setNextLevel grows it.
     */
    int nextLevel;

    /**
     * Cell numbers of the selected group, encoded as x + y * 15, or null when nothing is selected;
     * a group is stored only if it has at least two cells.
     */
    int[] selection;
    
    /**
     * Parallel to names, kept in descending order of score.
     */
    int[] scores;
    
    /**
     * Grid indexed [column x 0..14][row y 0..9], holding a color code or -1 for an empty cell; row
     * 0 is drawn at the bottom and column 0 at the right.
     */
    int[][] blocks;
    
    /**
     * Ensures paint adds the bonus (and saves scores) only once per dialog, because paint can run
     * many times while a dialog is shown; it is set back to true whenever a new level or game
     * begins.
     */
    boolean toIncrement = true;
    
    Desktop desktop;
    
    Font font = Env.getShared().getFont("Arial", 16, 1);
    
    String[] names;

    /**
     * Bounds captured by paint and reused by getBlockForEvent to turn click coordinates into
     * cells.
     */
    Rectangle lastRect;
    
    public Blocks() {
        initGame();
        try {
            // A missing or unreadable score file leaves names and scores null, and the game still
            // starts.
            loadScores();
        } catch (Throwable t) {
            // ignore
        }
    }
    
    protected void initColors() {
        // Forcing plain means the colors are set up as Color objects and drawGrid fills
        // rectangles.
        plain = true;
    	if (plain) {
            COLORS = new Color[] {
                            new Color(255,  0, 0), new Color(0, 0, 255), new Color(0,255, 0), new Color(192,192,192), new Color(255,162,  0),
            };
            SELECTIONS = new Color[] {
                            new Color(255,136,136), new Color(137,137,255), new Color(151,255,151), new Color(215,220,220), new Color(255,211,140),
            };
        } else {
            COLORS_IMAGES = new Image[] {
                            MediaTracker.createImage(Blocks.class.getResourceAsStream("images/red.png"), null, "png"),
                            MediaTracker.createImage(Blocks.class.getResourceAsStream("images/green.png"), null, "png"),
                            MediaTracker.createImage(Blocks.class.getResourceAsStream("images/blue.png"), null, "png"),
                            MediaTracker.createImage(Blocks.class.getResourceAsStream("images/orange.png"), null, "png"),
                            MediaTracker.createImage(Blocks.class.getResourceAsStream("images/gray.png"), null, "png"), 
            };
            SELECTIONS_IMAGES = new Image[] {
                            MediaTracker.createImage(Blocks.class.getResourceAsStream("images/red_sel.png"), null, "png"),
                            MediaTracker.createImage(Blocks.class.getResourceAsStream("images/green_sel.png"), null, "png"),
                            MediaTracker.createImage(Blocks.class.getResourceAsStream("images/blue_sel.png"), null, "png"),
                            MediaTracker.createImage(Blocks.class.getResourceAsStream("images/orange_sel.png"), null, "png"),
                            MediaTracker.createImage(Blocks.class.getResourceAsStream("images/gray_sel.png"), null, "png"), 
            };
        }        
    }
    
    protected void initGame() {
        initColors();
        blocks = new int[15][10];
        // Resets score, level and threshold together so a new game never carries values over from
        // the last one.
        score = 0; previousScore = 0; level = 1; currentState = PLAY; nextLevel = 1500;
        toIncrement = true;
        generateBlocks();
    } 
    
    protected void generateBlocks() {
        for (int i=0; i<15; i++) {
            for (int j=0; j<10; j++) {
                // Math.random() * 100 truncates to 0..99, and modulo 5 maps twenty of those values
                // onto each color code 0..4, so the colors come out evenly.
                blocks[i][j] = (int) (Math.random() * 100) % 5;
            }
        }
    }

    public void startNewGame() {
        initGame();
        repaint();
    }

    /**
     * Turns the rounded percentage of empty cells into a bonus of 4000 * pers / 100 after scaling
     * pers. For example 100 becomes 200 (bonus 8000); 95..99 stay unchanged (97 gives 3880); 80
     * becomes 40 (bonus 1600); 50 becomes 2 (bonus 80). The compound *= on an int truncates the
     * product.
     */
    protected int getBonus(int pers) {
        if (pers == 100) { 
            pers *= 2; 
        } else if (pers <= 94) {
            if (pers > 84) { 
                pers *= 0.6; 
            } else if (pers > 74) { 
                pers *= 0.5; 
            } else if (pers > 64) { 
                pers *= 0.4; 
            } else if (pers > 54) { 
                pers *= 0.2; 
            } else if (pers < 55) { 
                pers *= 0.05; 
            }
        }
        return (int) (4000f * (pers / 100f));
    }

    protected void setNextLevel() {
        // Below 48000 the threshold grows by a factor of 1.6, otherwise by 1.4, and the result is
        // rounded down to a multiple of 10: 1500 gives 2400, then 3840, then 6144 rounded down to
        // 6140.
        nextLevel = nextLevel < 48000 ? ((int) (nextLevel * 2 * 0.8 / 10)) * 10 : ((int) (nextLevel * 2 * 0.7 / 10)) * 10;
    }
    
    protected void processMouseEvent(MouseEvent e) {
        // Events with ID 502 are only passed on; ID 501 drives the game.
        if (e.getID() == 502) {
            fireMouseEvent(e);
        } else if (e.getID() == 501) {
            // A click on the level-complete dialog refills the board and raises the threshold;
            // previousScore is taken from score, which by now includes the bonus paint added.
            if (currentState == NEXT_LEVEL) {
                generateBlocks();
                setNextLevel();
                currentState = PLAY;
                previousScore = score;
                toIncrement = true;
                level++;
                repaint();
            } else if (currentState == NEW_GAME) {
                toIncrement = true;
                startNewGame();
            } else {
                // A click first selects the group under the cursor; a second click on any cell of
                // that selection removes it.
                int block = -1;
                try {
                    // Fails when paint has not yet set lastRect, or when the panel is so small
                    // that a cell is zero pixels wide; the click then only triggers a repaint.
                    block = getBlockForEvent(e);
                } catch (Exception exc) {
                    repaint();
                    return;
                }
                if (block != -1) {
                    if(isInTheSelection(block)) {
                        // Each block is worth 10 more for every block beyond two, so 2 blocks
                        // score 10 * 2 = 20 and 5 blocks score 40 * 5 = 200.
                        int pointPerBlock = 10 + 10 * (selection.length - 2);
                        score += pointPerBlock * selection.length ;
                        removeSelectedBlocks();
                        if (checkForReady()) {
                            // Percentage of empty cells out of 150, rounded to the nearest
                            // integer; for example 120 empty cells give 80.
                            double clean = ((float)getCount()/150f)*100.0;
                            int pers = (int) (clean+0.5);
                            int bonus = getBonus(pers);
                            // Here the bonus only decides the next state; paint adds it to score
                            // afterwards, guarded by toIncrement.
                            if (bonus + score >= nextLevel) {
                                currentState = NEXT_LEVEL;
                            } else {
                                currentState = NEW_GAME;
                            }
                        }
                    } else {
                        // Clicking a cell outside the selection replaces it; a lone block or an
                        // empty cell gives null, which clears the selection.
                        selection = createSelection(block);
                    }
                    repaint();
                }
            }
        }
    }
    
    /**
     * Returns true when no two orthogonally adjacent cells share a color, meaning no move is left;
     * it flood-fills from each cell and stops at the first group of two or more.
     */
    boolean checkForReady() {
        Vector v = new Vector();
        int[] tmp = new int[2];
        for (int i=0; i<15; i++) {
            for (int j=0; j<10; j++) {
                v.removeAllElements();
                tmp[0] = i; tmp[1] = j;
                putBlocks(v, blocks[i][j], tmp);
                if (v.size() > 1) {
                    return false;
                }
            }
        }
        return true;
    }
    
    void removeSelectedBlocks() {
        if (selection == null) {
            return;
        }
        // Sorting the cells by descending row means higher cells are removed first, so the
        // coordinates of lower selected cells are still valid when their turn comes.
        Vector v = new Vector();// xy coord with j desc order
        int[] tmp = null;
        for (int i=0; i<selection.length; i++) {
            tmp = new int[] {selection[i] % 15, selection[i] / 15};
            boolean added = false;
            for (int j=0; j<v.size(); j++) {
                int[] b = (int[]) v.elementAt(j);
                // Inserts before the first stored cell with a smaller row, which keeps the list in
                // descending row order.
                if (tmp[1] > b[1]) {
                    v.insertElementAt(tmp, j);
                    added = true;
                    break;
                }
            }
            if (!added) {
                v.addElement(tmp);
            }
        }
        for (int i=0; i<v.size(); i++) {
            tmp = (int[]) v.elementAt(i);
            if (tmp[1] != 9) {
                int to = 9;
                // Scans down from the top for the highest occupied cell above the removed one; it
                // stays 9 when the rest of the column is empty.
                for (int j=9; j>tmp[1]; j--) {
                    if (blocks[tmp[0]][j] != -1) {
                        to = j; break;
                    }
                }
                // Shifts everything above the removed cell down one row; the copy leaves the old
                // top value in place, and clearing the vacated slot removes that duplicate.
                System.arraycopy(blocks[tmp[0]], tmp[1] + 1, blocks[tmp[0]], tmp[1], 9 - tmp[1]);
                blocks[tmp[0]][to] = -1;
            } else {
                blocks[tmp[0]][tmp[1]] = -1;
            }
        }
        // Gravity has already pulled each column down to row 0, so a column counts as empty when
        // its row-0 cell is -1. firstFull tracks the highest occupied column seen so far in this
        // downward scan.
        int firstFull = -1;
        for (int i=14; i>-1; i--) {
            // For an empty column below firstFull, the columns from i+1 to firstFull move down one
            // index and firstFull is cleared. This packs occupied columns toward index 0: with 14
            // empty, 13 full, 12 empty and 11 full, column 13 moves into 12.
            if (blocks[i][0] == -1 && firstFull > -1) {
                // remove column
                for (int j=i + 1; j<=firstFull; j++) {
                    System.arraycopy(blocks[j], 0, blocks[j - 1], 0, 10);
                }

                for (int k=0; k<10; k++) {
                    blocks[firstFull][k] = -1;
                }
                
                firstFull--;
            } else if (firstFull == -1 && blocks[i][0] > -1) {
                firstFull = i;
            }
        }
        selection = null;
    }
    
    /**
     * Repeats drawGrid's layout. The area inside the 3-pixel border, minus the 23-pixel status
     * bar, is split into whole cells with the leftover centered. For a 306-by-223 panel, cells are
     * 20 by 20 starting at (3, 3), and a click at (45, 30) gives screen column 2 and row 1, so x =
     * 12, y = 8 and block 132.
     */
    int getBlockForEvent(MouseEvent e) {
        if(e.getX() < 6) {
            return -1;
        }
        int width = lastRect.width - 6;
        int newWidth = width / 15;
        newWidth  = newWidth * 15;
        int from = ((width - newWidth ) / 2) + 3;
        int x = newWidth / 15;
        int h = lastRect.height - 23;
        int newH = (h / 10) * 10;
        int fromH = ((h - newH ) / 2) + 3;
        int y = newH / 10;
        int newX =  (e.getX() - from) / x;
        int newY = (e.getY() - fromH) / y;
        // Screen positions are mirrored because column 0 is drawn at the right and row 0 at the
        // bottom.
        return (newX > -1 && newX < 15 && newY > -1 && newY < 10) ? 14 - newX + (9 - newY) * 15 : -1;
    }
    
    // verifies if the selection with more than one elements
    int[] createSelection(int block) {
        // Decodes x + y * 15 back into column and row.
        int x = block % 15;
        int y = block / 15;
        int color = blocks[x][y];
        Vector v = new Vector();
        putBlocks(v, color, new int[]{x, y});
        int[] sel = new int[v.size()];
        if (!(sel.length == 0 || sel.length == 1)) {
            for (int i=0; i<sel.length; i++) {
                int[] b = (int[]) v.elementAt(i);
                sel[i] =  b[0] + b[1] * 15;
            }
            return sel;
        }
        
        return null;
    }
    
    /**
     * Recursive 4-neighbour flood fill that collects into v every cell connected to block with the
     * given color; the contains check stops cells from being revisited, and empty cells (-1) are
     * never collected.
     */
    void putBlocks(Vector v, int color, int[] block) {
        if (blocks[block[0]][block[1]] == color && color != -1) {
            if (contains(v, block)) return;
            v.addElement(block);
            
            if (block[0] > 0) 
                putBlocks(v, color, new int[]{block[0] - 1, block[1]});
            
            if (block[0] < 14) 
                putBlocks(v, color, new int[]{block[0] + 1, block[1]});
            
            if (block[1] > 0) 
                putBlocks(v, color, new int[]{block[0], block[1] - 1});
            
            if (block[1] < 9) 
                putBlocks(v, color, new int[]{block[0], block[1] + 1});
        }
    }
    
    /**
     * Linear scan comparing coordinates, because each cell is a fresh int[] and so reference
     * equality would never match.
     */
    boolean contains(Vector v , int[] block) {
        for (int i=0; i<v.size(); i++) {
            int[] tmp = (int[]) v.elementAt(i);
            if (tmp[0] == block[0] &&
                tmp[1] == block[1]) {
                return true;
            }
        }
        return false;
    }
    
    public void paint(Graphics g) {
        // Stored so that later clicks can be mapped with the same geometry the board was drawn
        // with.
        lastRect = _bounds;
        g.setColor(Color.black);
        g.fillRect(3, 3, lastRect.width - 6, lastRect.height - 6);
        g.setColor(Color.yellow);
        g.drawRect(0, 0, lastRect.width, lastRect.height);
        g.setColor(Color.gray);
        g.drawRect(1, 1, lastRect.width - 2, lastRect.height - 2);
        g.setColor(Color.yellow);
        g.drawRect(2, 2, lastRect.width - 4, lastRect.height - 4);
        g.setColor(Color.yellow);
        // A triple line (yellow, gray, yellow) separates the 23-pixel status bar from the grid,
        // and a matching vertical triple splits the bar into score and next-level halves.
        g.drawLine(2, lastRect.height - 24, lastRect.width - 4, lastRect.height - 24);
        g.setColor(Color.gray);
        g.drawLine(1, lastRect.height - 23, lastRect.width - 3, lastRect.height - 23);
        g.setColor(Color.yellow);
        g.drawLine(2, lastRect.height - 22, lastRect.width - 4, lastRect.height - 22);
        
        g.setColor(Color.yellow);
        g.drawLine(lastRect.width / 2 - 1, lastRect.height - 22, lastRect.width / 2 - 1, lastRect.height - 3);
        g.setColor(Color.gray);
        g.drawLine(lastRect.width / 2, lastRect.height - 22, lastRect.width / 2, lastRect.height - 3);
        g.setColor(Color.yellow);
        g.drawLine(lastRect.width / 2 + 1, lastRect.height - 22, lastRect.width / 2 + 1, lastRect.height - 3);

        g.setColor(Color.white);
        g.setFont(font);
        g.drawString("Current Score: ", 6, lastRect.height - 6);
        g.drawString("Next Level: ", (lastRect.width / 2) + 5, lastRect.height - 6);

        drawGrid(lastRect, g);

        // Repeats the mouse handler's bonus calculation on the same board, so the dialog shows the
        // same bonus that decided the level was passed.
        if (currentState == NEXT_LEVEL) {
            String line = "The level is compete.";
            double clean = ((float)getCount()/150f)*100.0;
            int pers = (int) (clean+0.5);
            int bonus = getBonus(pers);
            if (toIncrement) {
                score += bonus; toIncrement = false;
            }
           
            String line2 = "The bonus for cleaning " + pers + "% is " + bonus + ".";
            String line0 = "Total score for " + level + " level is " + (score - previousScore) + ".";
            String line3 = "Click anywhere to continue playing.";
            
            // The box is sized from the bonus line plus 14 pixels of padding and centered in the
            // panel, 100 pixels tall.
            int size = font.getStringWidth(line2) + 14;
            int startX = (lastRect.width - size) / 2;
            int startY = (lastRect.height - 100) / 2;
            
            g.setColor(Color.black);
            g.fillRoundRect(startX, startY, size, 100, 5, 5);
            g.setColor(Color.yellow);
            g.drawRoundRect(startX, startY, size, 100, 5, 5);
            g.setColor(Color.gray);
            g.drawRoundRect(startX + 1, startY + 1, size - 2, 98, 4, 4);
            g.setColor(Color.yellow);
            g.drawRoundRect(startX + 2, startY + 2, size - 4, 96, 3, 3);

            g.setColor(Color.white);
            
            int tmp = font.getStringWidth(line);
            g.drawString(line, startX + (size - tmp) / 2, startY + 25);
            tmp = font.getStringWidth(line2);
            g.drawString(line2, startX + (size - tmp) / 2, startY + 45);
            tmp = font.getStringWidth(line0);
            g.drawString(line0, startX + (size - tmp) / 2, startY + 65);
            tmp = font.getStringWidth(line3);
            g.drawString(line3, startX + (size - tmp) / 2, startY + 85);
        } else if (currentState == NEW_GAME) {
            double clean = ((float)getCount()/150f)*100.0;
            int pers = (int) (clean+0.5);
            int bonus = getBonus(pers);
            // Three fixed lines plus one per saved score; hei becomes 15 + count * 15 and then
            // gains 30, so with no saved scores count is 3 and hei is 90.
            int count = 3 + getScoresCount();
            int hei = 0; 
            if (toIncrement) {
                score += bonus; toIncrement = false;
                // Runs once per game over, because toIncrement is cleared on the line before; the
                // player name comes from the user.name property.
                saveScores(score, System.getProperty("user.name", "not defined"));
            }
            String line = "GAME OVER.";
            String line2 = "Your score is " + score + '.';
            String line3 = "    Click anywhere to start another game.    ";
            hei += count * 1 / (count) * 15 + count * 15;
            if (hei > 30)
                hei += 30;
            int size = font.getStringWidth(line3) + 14;
            int startX = (lastRect.width - size) / 2;
            int startY = (lastRect.height - hei) / 2;

            g.setColor(Color.black);
            g.fillRoundRect(startX, startY, size, hei + 5, 5, 5);
            g.setColor(Color.yellow);
            g.drawRoundRect(startX, startY - 2, size, hei, 5, 5);
            g.drawRoundRect(startX + 2, startY, size - 4, hei - 4, 3, 3);
            g.setColor(Color.gray);
            g.drawRoundRect(startX + 1, startY - 1, size - 2, hei - 2, 4, 4);

            g.setColor(Color.white);
            
            int tmp = font.getStringWidth(line);
            g.drawString(line, startX + (size - tmp) / 2, startY + 15);
            tmp = font.getStringWidth(line2);
            g.drawString(line2, startX + (size - tmp) / 2, startY + 30);

            int curr = 45;
            if (hei > 34) {
                String bb = "Best scores:";
                int w = font.getStringWidth(bb);
                g.drawString(bb, startX + (size - w) / 2, startY + curr);
                if (names != null) {
                    for (int i=0; i<names.length; i++) {
                        if (names[i] != null) {
                            String name = names[i];
                            g.drawString(name, startX + 20, startY + curr + 15);
                            String s = String.valueOf(scores[i]);
                            int f = font.getStringWidth(s);
                            // Since startX is about (width - size) / 2, this right-aligns each
                            // score about 20 pixels inside the box's right edge.
                            g.drawString(s, lastRect.width - f - 20 - startX, startY + curr + 15);
                            curr += 15;
                        }
                    }
                }
            }
            tmp = font.getStringWidth(line3);
            g.drawString(line3, startX + (size - tmp) / 2, startY + curr + 20);
        }
        g.setColor(Color.white);
        String scoreStr = String.valueOf(score);
        int tmp = font.getStringWidth(scoreStr);
        g.drawString(scoreStr, (lastRect.width / 2) - tmp - 5, lastRect.height - 6);
        scoreStr = String.valueOf(nextLevel);
        tmp = font.getStringWidth(scoreStr);
        g.drawString(scoreStr, lastRect.width - 10 - tmp, lastRect.height - 6);
        // Pushes the repainted panel area out to the display.
        Env.getShared().updateDisplay(lastRect.x, lastRect.y, lastRect.width, lastRect.height);
    }
    
    /**
     * Counts the empty cells on the board.
     */
    float getCount() {
        int count = 0;
        for (int i=0; i<15; i++) {
            for (int j=0; j<10; j++) {
                if (blocks[i][j] == -1) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Each cell is drawn at its mirrored screen position. In plain mode the fill is one pixel
     * smaller than the cell, which leaves a dark grid gap; in image mode images and black fills
     * cover the whole cell.
     */
    public void drawGrid(Rectangle rect, Graphics g) {
        g.setColor(Color.white);
        int width = rect.width - 6;
        int newWidth = width / 15;
        newWidth  = newWidth * 15;
        int from = ((width - newWidth ) / 2) + 3;
        int x = newWidth / 15;
        int h = rect.height - 23;
        int newH = (h / 10) * 10;
        int fromH = ((h - newH ) / 2) + 3;
        int y = newH / 10;

        for (int i=14; i>-1; i--) {
            for (int j=9; j>-1; j--) {
                int color = blocks[i][j];
                boolean selected = isInTheSelection(i, j);
                if (plain) {
                    g.setColor(color == -1 ? Color.black : selected ? SELECTIONS[color] : COLORS[color]);
                    g.fillRect(from + (14 - i) * x, fromH + (9 - j) * y, x - 1, y - 1);
                } else {
                    if (color == -1) {
                        g.setColor(Color.black);
                        g.fillRect(from + (14 - i) * x, fromH + (9 - j) * y, x, y);
                    } else {
                        g.drawImage(selected ? SELECTIONS_IMAGES[color] : COLORS_IMAGES[color], from + (14 - i) * x, fromH + (9 - j) * y, x, y);
                    }
                }
            }
        }
    }
    
    /**
     * Empty cells never count as selected, even if their number is still in the selection.
     */
    boolean isInTheSelection(int i, int j) {
        if (selection == null || blocks[i][j] == -1) {
            return false;
        }
        int number = i + j * 15;
        for (int k=0; k<selection.length; k++) {
            if (selection[k] == number) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Looks up a cell by its encoded number, whether or not the cell is empty.
     */
    boolean isInTheSelection(int number) {
        if (selection != null) {
            for (int k=0; k<selection.length; k++) {
                if (selection[k] == number) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Counts the non-null names, which is the number of filled slots in the high-score table.
     */
    int getScoresCount() {
        int c = 0;
        if (names != null) {
            for (int i=0; i<scores.length; i++) {
                if (names[i] != null) {
                    c++;
                }
            }
        }
        return c;
    }
    
    /**
     * Rewrites users.dat as an int count followed by UTF name and int score pairs, the layout that
     * loadScores reads. The arrays grow by one slot while fewer than six entries are stored, and
     * are trimmed to six above that.
     */
    protected void saveScores(int nscore, String name) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream("users.dat");
            DataOutputStream dos = new DataOutputStream(fos);
            int c = getScoresCount();
            if (c < 6) {
                dos.writeInt(c + 1);
                String[] newNames = new String[names == null ? 1 : names.length + 1];
                int[] newScores = new int[names == null ? 1 : names.length + 1]; 
                if (names != null) {
                    System.arraycopy(names, 0, newNames, 0, names.length);
                    System.arraycopy(scores, 0, newScores, 0, scores.length);
                    names = newNames;
                    scores = newScores;
                } else {
                    names = new String[1];
                    scores = new int[1];
                }
            } else if (c > 6) {
                dos.writeInt(6);
                String[] newNames = new String[6];
                int[] newScores = new int[6]; 
                if (names != null) {
                    System.arraycopy(names, 0, newNames, 0, 6);
                    System.arraycopy(scores, 0, newScores, 0, 6);
                    names = newNames;
                    scores = newScores;
                } else {
                    names = new String[1];
                    scores = new int[1];
                }
            } else {
                dos.writeInt(6);
            }
            // The new entry goes into the first slot whose stored score does not exceed the score
            // field; later entries shift one place right and the last one drops off, which keeps
            // the table in descending order.
            if (names != null) {
                for (int i=0; i<names.length; i++) {
                    if (scores[i] <= score) {
                        System.arraycopy(names, i, names, i + 1, names.length - i - 1);
                        System.arraycopy(scores, i, scores, i + 1, scores.length - i - 1);
                        scores[i] = nscore;
                        names[i] = name;
                        break;
                    }
                }
            } else {
                scores[0] = nscore;
                names[0] = name;
            }
            // Null names are left out, so empty slots are never written.
            for (int i=0; i<scores.length; i++) {
                if (names[i] != null) {
                    dos.writeUTF(names[i]);
                    dos.writeInt(scores[i]);
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception exc) {
                    // ignore
                }
            }
        }
    }
    
    /**
     * Reads the layout that saveScores writes. A missing file or a count of zero leaves names and
     * scores null, and read errors are printed rather than thrown.
     */
    protected void loadScores() {
        try {
            
            FileInputStream fis = null;
            File f = new File("users.dat");
            if (!f.exists()) {
                return;
            }
            try {
                fis = new FileInputStream(f);
                DataInputStream dis = new DataInputStream(fis);
                int count = dis.readInt();
                if (count == 0) {
                    return;
                }
                names = new String[count];
                scores = new int[count];
                for (int i=0; i<count; i++) {
                    names[i] = dis.readUTF();
                    scores[i] = dis.readInt();
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception exc) {
                        // ignore
                    }
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }
    
    /**
     * Creates a desktop, puts the game panel in it and makes that desktop the current one so the
     * game can run on its own.
     */
    public static void main(String[] args) {
        Desktop d = new Desktop();
        d.getContentPane().add(new Blocks());
        Env.getShared().setCurrentDesktop(d);
    }

}
