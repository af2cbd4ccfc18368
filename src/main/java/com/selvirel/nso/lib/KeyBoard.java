/*
 * Draws an on-screen touch keyboard in the bottom strip of the screen and drives it, turning taps
 * into key events on GameCanvas. update() reads the shared pointer flags, sets selected, and
 * clears those flags so the same tap is not handled twice; paint() draws whatever state update()
 * left. Two layouts share the strip: a 4 by 2 main grid, and a 4 by 3 number pad while the static
 * numPadShown is true. A short tap on cell 2 opens the number pad, while holding it longer than
 * 0.4 s sends key 11 to the chat text field and refreshes the labels.
 */
package com.selvirel.nso.lib;

import base.game1.ChatTextField;
import base.game1.GameCanvas;
import base.lib.mFont;
import base.lib.mGraphics;

public class KeyBoard {
    /**
     * hw is the strip height; moveKeyW and moveKeyH size the main grid cells, and xSplit and
     * ySplit size the number pad cells.
     */
    private int hw, h, w, moveKeyW, moveKeyH;
    private int xPaint, yPaint, ySplit, xSplit;
    private int moveCols, moveRows, symCols, symRows;
    private String[] textMove, textLower, textUpper, textNum, currentText;
    /**
     * Key codes sent for main grid cells; a cell whose index is not below this length sends no key
     * event.
     */
    private byte[] inputTypes;
    /**
     * Index of the cell under the pointer, computed as row * columns + column, or -1 when no press
     * is active.
     */
    private int selected = -1;
    public static boolean numPadShown = false;

    // 长按相关变量
    private static boolean holdPending = false;  // 是否处于长按待处理状态
    /**
     * Compared only while holdPending is true, and the two are always set together, so the initial
     * -1 is never used.
     */
    private long holdStartTime;                 // 按下时的时间(百分之一秒)

    public static TextureBoard imgBoard;

    public KeyBoard() {
        // Shift binds looser than division, so this is (h / 6) * 2; for h = 600 the strip is 200
        // pixels tall.
        hw = GameCanvas.h / 6 << 1;
        // Shrinks the game's drawing height so the keyboard fills the freed bottom strip, which
        // starts at y = h.
        GameCanvas.h -= hw;
        h = GameCanvas.h;
        w = GameCanvas.w;
        moveKeyW = w / 4;
        moveKeyH = hw / 2;
        xPaint = 0;
        yPaint = h;
        // With w = 480 and hw = 200, number pad cells are 120 by 66 pixels, and integer division
        // leaves a 2 pixel band unused.
        ySplit = hw / 3;
        xSplit = w / 4;

        moveCols = 4;
        moveRows = 2;
        symCols = 4;
        symRows = 3;

        // 初始化按键标签
        textMove = new String[]{"", "", "", "", "", "", "", ""};
        textLower = new String[]{"", "", "", "", "", "", "", "", "", "", "", "0"};
        textUpper = new String[]{"", "", "", "", "", "", "", "", "", "", "", "0"};
        // Index 7 is the fourth-column key that closes the number pad, and index 11 sends zero.
        textNum = new String[]{"1", "2", "3", "", "4", "5", "6", "Xong", "7", "8", "9", "0"};

        inputTypes = new byte[]{};

        // 初始化长按状态
        holdStartTime = -1;
        // Picks currentText from the chat field's input mode before the first paint.
        updateLabels();
    }

    public void update() {
        // 动态计算 selected
        if (selected != -1) {
            // While a press is active, this recomputes the cell under the pointer, so sliding a
            // finger releases the old key and presses the new one.
            int colIndex = GameCanvas.px / moveKeyW;
            int rowIndex = (GameCanvas.py - h) / moveKeyH;
            int calculatedSelected = rowIndex * moveCols + colIndex;

            if (selected != calculatedSelected) {
                // Cell 2 never sent a press, so it gets no release either.
                if (selected != 2 && selected < inputTypes.length)
                    GameCanvas.gI().keyReleased(inputTypes[selected]);
                selected = calculatedSelected;

                if (selected == 2) {
                    holdStartTime = System.currentTimeMillis() / 10;
                    holdPending = true;
                } else if (selected < inputTypes.length)
                    GameCanvas.gI().keyPressed(inputTypes[selected]);

                // Clearing both flags consumes this pointer event, so the press branch below does
                // not handle it again in the same frame.
                GameCanvas.isPointerDown = GameCanvas.isPointerJustRelease = false;
            }
        }
        if (!numPadShown) {
            // The hold is resolved on release: a press at 1000 and a release at 1050 hundredths
            // gives 50 > 40, a long press; a release at 1030 gives 30, a short tap that opens the
            // number pad.
            if (holdPending && GameCanvas.isPointerJustRelease) { // 检查长按逻辑
                holdPending = false;
                if ((System.currentTimeMillis() / 10) - holdStartTime > 40) {
                    ChatTextField.gI().tfChat.keyPress(11);
                    updateLabels();
                } else {
                    selected = -1;
                    numPadShown = true;
                }
            }
            // Only touches inside the strip below h are handled here.
            if (GameCanvas.isPressIn(0, h, w, hw)) {
                if (GameCanvas.isPointerDown) {
                    // 动态计算 selected
                    int colIndex = GameCanvas.px / moveKeyW;
                    int rowIndex = (GameCanvas.py - h) / moveKeyH;
                    selected = rowIndex * moveCols + colIndex;

                    // 检查是否是功能键 (index=2) 并处理长按逻辑
                    if (selected == 2) {
                        holdStartTime = System.currentTimeMillis() / 10; // 记录按下时间(百分之一秒)
                        holdPending = true;
                    } else if (selected < inputTypes.length)
                        GameCanvas.gI().keyPressed(inputTypes[selected]);

                    // 重置指针状态
                    GameCanvas.isPointerDown = GameCanvas.isPointerJustRelease = false;
                }
                // Cell 2 is skipped because its press was deferred to the hold check instead of
                // being sent as a key.
                if (GameCanvas.isPointerJustRelease && selected != -1) {
                    if (selected != 2) { // 如果不是功能键，直接处理
                        if (selected < inputTypes.length)
                            GameCanvas.gI().keyReleased(inputTypes[selected]);
                    }
                    // 释放状态重置
                    selected = -1;
                    GameCanvas.isPointerJustRelease = false;
                }
            }
        } else {
            if (GameCanvas.isPressIn(xPaint, yPaint, w, hw)) {
                if (GameCanvas.isPointerDown) {
                    // 动态计算 selected
                    int colIndex = (GameCanvas.px - xPaint) / xSplit;
                    int rowIndex = (GameCanvas.py - yPaint) / ySplit;
                    // Cells are numbered across rows of four, so the digits sit at 0-2, 4-6 and
                    // 8-10, and column 3 holds the special keys.
                    selected = rowIndex * symCols + colIndex;

                    // Column 3 holds the close key (7), the zero key (11) and a key that does
                    // nothing (3).
                    switch (selected % symCols) {
                        case 3:
                            switch (selected) {
                                case 7: // 确定 (Xong)
                                    numPadShown = false; // 切换回原键盘
                                    break;
                                case 11: // 数字 0
                                    // 48 is the character code of '0'.
                                    GameCanvas.gI().keyPressed(49 - 1);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            // Subtracting the row number skips the column-3 keys: cell 5 (row 1)
                            // gives 49 + 5 - 1 = 53, the code of '5', and cell 8 gives 55, the
                            // code of '7'.
                            GameCanvas.gI().keyPressed(49 + selected - selected / symCols);
                            break;
                    }

                    // 重置指针状态
                    GameCanvas.isPointerDown = GameCanvas.isPointerJustRelease = false;
                }
                if (GameCanvas.isPointerJustRelease && selected != -1) {
                    selected = -1;
                    GameCanvas.isPointerJustRelease = false;
                }
            }
        }
    }

    /**
     * Modes 0 and 1 share the lower-case labels, and a mode outside 0 to 3 keeps the previous
     * array.
     */
    private void updateLabels() {
        switch (ChatTextField.gI().tfChat.inputMode) {
            case 0:
            case 1:
                currentText = textLower;
                break;
            case 2:
                currentText = textUpper;
                break;
            case 3:
                currentText = textNum;
                break;
            default:
                break;
        }
    }

    /**
     * Draws the active layout with the same cell sizes used for hit-testing, so drawn cells match
     * touch areas; translating by the negative of the current offset first moves the origin back
     * to the screen corner, because all coordinates here are absolute.
     */
    public void paint(mGraphics g) {
        // 重置坐标变换
        g.graphics.translate(-g.graphics.getTranslateX(), -g.graphics.getTranslateY());
        // 绘制键盘背景
        if (numPadShown) {
            g.graphics.setClip(xPaint, yPaint, w, hw);
            g.graphics.setColor(0xE5F4FB);
            g.graphics.fillRect(xPaint, yPaint, w, hw);
            g.graphics.setColor(0x1);
            g.graphics.drawRect(xPaint, yPaint, w - 1, hw - 1);
            // 绘制垂直分割线
            for (int i = 1; i < symCols; i++)
                g.graphics.fillRect(xPaint + i * xSplit, yPaint, 1, hw);

            // 绘制水平分割线
            for (int i = 1; i < symRows; i++)
                g.graphics.fillRect(xPaint, yPaint + i * ySplit, w, 1);
            // 绘制按键标签
            for (int i = 0; i < textUpper.length; i++) {
                int drawX = xPaint + (i % symCols) * xSplit;
                int drawY = yPaint + (i / symCols) * ySplit;

                // Each cell gets its own clip, extended 5 pixels upward to match the label's -5
                // offset, so a long label is cut at the cell's sides.
                g.graphics.setClip(drawX, drawY - 5, xSplit, ySplit + 5);
                // 绘制被选中项的背景
                if (selected == i) {
                    g.graphics.setColor(0xFBFC8A);
                    g.graphics.fillRect(xPaint + (i % symCols) * xSplit + 1, yPaint + (i / symCols) * ySplit + 1, xSplit - 2, ySplit - 2);
                }
                mFont.tahoma_7_red.drawString(g, currentText[i], xPaint + (i % symCols) * xSplit + xSplit / 2, yPaint + (i / symCols) * ySplit - 5 + ySplit / 2, 2);
            }
        } else {
            g.graphics.setClip(0, h, w, hw);
            g.graphics.setColor(0xE5F4FB);
            g.graphics.fillRect(0, h, w, hw);
            g.graphics.setColor(0x1);
            g.graphics.drawRect(0, h, w - 1, hw - 1);
            for (int i = 1; i < moveCols; i++)
                g.graphics.fillRect(i * moveKeyW, h, 1, hw);
            for (int i = 1; i < moveRows; i++)
                g.graphics.fillRect(0, h + i * moveKeyH, w, 1);

            // A cell whose textMove entry is empty shows the current input mode's name from
            // inputLabels instead.
            for (int i = 0; i < textMove.length; i++) {
                // 绘制被选中项的背景
                if (selected == i) {
                    g.graphics.setColor(0xFBFC8A);
                    g.graphics.fillRect((i % moveCols) * moveKeyW + 1, h + (i / moveCols) * moveKeyH + 1, moveKeyW - 2, moveKeyH - 2);
                }

                // 绘制按键标签
                if (textMove[i].equals(""))
                    mFont.tahoma_7_red.drawString(g, inputLabels[ChatTextField.gI().tfChat.inputMode], (i % moveCols) * moveKeyW + moveKeyW / 2, h + (i / moveCols) * moveKeyH - 5 + moveKeyH / 2, 2);
                else
                    mFont.tahoma_7_red.drawString(g, textMove[i], (i % moveCols) * moveKeyW + moveKeyW / 2, h + (i / moveCols) * moveKeyH - 5 + moveKeyH / 2, 2);
            }
        }
    }

    /**
     * Indexed by the chat field's input mode, so it has one entry for each mode from 0 to 3.
     */
    public static final String[] inputLabels = {"", "", "", "123"}; // 模式名称
}
