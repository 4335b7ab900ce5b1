/*
 * Builds an on-screen keyboard in code and lays it over the bottom of the activity's content. Each
 * accepted key edits the static inputValue buffer and reports the new text and length to
 * KeyBoardJsImpl, as plain text or, on a password keyboard, as AES ciphertext. The setters must
 * run before typing: inputMaxLength starts at 0, so a non-amount keyboard accepts nothing until it
 * is set. An amount keyboard needs the left and right lengths, and a password keyboard needs key.
 */
package com.brinevik.mbank.util.security.activity.keyboard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.brinevik.mbank.util.security.AESToCoder;
import com.brinevik.mbank.util.security.CrypKeyUtil;

/**
 * 自定义键盘：全键盘("0")、数字键盘("9")、金额键盘("11")，显示在页面底部
 */
public class AllKeyToBoard {
    /** 键盘视图的标记，同一时刻页面上只留一个键盘 */
    private static final String BOARD_TAG = "AllKeyToBoard.board";
    /**
     * onKey compares key labels against these two strings, so a key with either label acts as
     * delete or done instead of being typed.
     */
    private static final String KEY_DELETE = "删除";
    private static final String KEY_DONE = "完成";

    /** 键入的内容（明文） */
    public static StringBuffer inputValue = new StringBuffer();

    private final Activity activity;
    private final boolean isPwd;
    private final int type;
    private final KeyBoardJsImpl jsImpl;
    private final boolean isRandom; // 保留，未使用
    private final String keyBoardType;
    private final WebView webView;
    private final LinearLayout boardView;

    /**
     * Reset from the buffer length after every accepted key; for non-amount keyboards the length
     * limit is checked against this field, so a value given through setCurrentLength is what
     * counts until the next key.
     */
    private int currentLength;
    private int inputMaxLength;
    /**
     * Amount-keyboard limits: leftLength caps the characters before the point, rightLength caps
     * the digits after it.
     */
    private int leftLength;
    private int rightLength;
    private String key;

    /**
     * @param type 1 字母和数字，2 数字
     * @param keyBoardType "0" 全键盘，"9" 数字键盘，"11" 金额键盘
     */
    public AllKeyToBoard(Activity activity, boolean isPwd, int type, KeyBoardJsImpl jsImpl,
            boolean isRandom, String keyBoardType, WebView webView) {
        this.activity = activity;
        this.isPwd = isPwd;
        this.type = type;
        this.jsImpl = jsImpl;
        this.isRandom = isRandom;
        this.keyBoardType = keyBoardType;
        this.webView = webView;
        this.boardView = buildBoard();
    }

    public void setCurrentLength(int currentLength) { this.currentLength = currentLength; }

    public void setInputMaxLength(int inputMaxLength) { this.inputMaxLength = inputMaxLength; }

    /**
     * The text is trimmed before parsing; anything that is not a whole number throws
     * NumberFormatException.
     */
    public void setLeftLength(String leftLength) { this.leftLength = Integer.parseInt(leftLength.trim()); }

    public void setRightLength(String rightLength) { this.rightLength = Integer.parseInt(rightLength.trim()); }

    public void setKey(String key) { this.key = key; }

    public LinearLayout getBoardView() { return boardView; }

    /**
     * 显示键盘：收起系统软键盘，加到页面底部
     */
    public void showKeyboard() {
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(webView.getWindowToken(), 0);
        // The board is attached only once. Any view already tagged BOARD_TAG, such as another
        // instance's board, is removed first, so one keyboard shows at a time.
        if (boardView.getParent() == null) {
            FrameLayout content = activity.findViewById(android.R.id.content);
            content.removeView(content.findViewWithTag(BOARD_TAG));
            // Full width, its own height, and bottom gravity place the board over the lower edge
            // of the page.
            content.addView(boardView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        boardView.setVisibility(View.VISIBLE);
    }

    /** 隐藏键盘 */
    public void hideKeyboard() {
        // GONE keeps the board attached, so the next showKeyboard only makes it visible again.
        boardView.setVisibility(View.GONE);
    }

    private boolean isMoney() { return "11".equals(keyBoardType); }

    private LinearLayout buildBoard() {
        // Each row is a space-separated list of labels. type 1 gives letters and digits; any other
        // type gives a 3x3 digit pad plus this last row, which starts with a point key only on an
        // amount keyboard.
        String last = (isMoney() ? ". 0 " : "0 ") + KEY_DELETE + " " + KEY_DONE;
        String[] rows = type == 1
                ? new String[] {"1 2 3 4 5 6 7 8 9 0", "a b c d e f g h i j", "k l m n o p q r s t",
                        "u v w x y z " + KEY_DELETE + " " + KEY_DONE}
                : new String[] {"1 2 3", "4 5 6", "7 8 9", last};
        LinearLayout board = new LinearLayout(activity);
        board.setOrientation(LinearLayout.VERTICAL);
        board.setBackgroundColor(Color.rgb(0xD2, 0xD5, 0xDB));
        board.setClickable(true); // 键间空隙的点击不落到页面上
        board.setTag(BOARD_TAG);
        for (String row : rows) {
            LinearLayout line = new LinearLayout(activity);
            line.setOrientation(LinearLayout.HORIZONTAL);
            for (final String word : row.split(" ")) {
                Button button = new Button(activity);
                button.setText(word);
                button.setAllCaps(false);
                button.setTextColor(Color.BLACK);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onKey(word);
                    }
                });
                // Width 0 with weight 1 shares each row's width equally, so the four keys of ". 0
                // 删除 完成" each get a quarter.
                line.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            board.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return board;
    }

    /** 按键处理 */
    private void onKey(String word) {
        if (KEY_DONE.equals(word)) {
            // Done only hides the board; the page gets no callback for it.
            hideKeyboard();
            return;
        }
        if (KEY_DELETE.equals(word)) {
            // Delete on an empty buffer changes nothing but still falls through and reports the
            // unchanged text.
            if (inputValue.length() > 0) {
                inputValue.deleteCharAt(inputValue.length() - 1);
            }
        } else if (accept(word)) {
            inputValue.append(word);
        } else {
            // A rejected key returns before the length update, so the page hears nothing.
            return; // 拒绝该键
        }
        currentLength = inputValue.length();
        jsImpl.updateDigitNumber(outValue(), currentLength, isPwd);
    }

    /** 能否键入该字符 */
    private boolean accept(String word) {
        if (!isMoney()) {
            // Non-amount keyboards cap the length only: with a maximum of 6, the seventh key is
            // refused.
            return currentLength < inputMaxLength;
        }
        String text = inputValue.toString();
        int point = text.indexOf('.');
        if (".".equals(word)) {
            // A point is allowed once, and only after at least one character, so ".5" cannot be
            // typed.
            return text.length() > 0 && point < 0;
        }
        // Before a point, left 5 refuses a sixth character after "12345"; after the point, right 2
        // refuses a third digit after "12345.67". The amount keyboard ignores inputMaxLength.
        return point < 0 ? text.length() < leftLength : text.length() - point - 1 < rightLength;
    }

    /** 交给页面的内容：密码键盘只给密文 */
    private StringBuffer outValue() {
        if (!isPwd) {
            // The live static buffer itself is handed over, so a caller that keeps it sees later
            // edits.
            return inputValue;
        }
        if (inputValue.length() == 0) {
            // Empty input is reported as empty text rather than as the ciphertext of an empty
            // string.
            return new StringBuffer();
        }
        // The whole text is encrypted again on every key, so the page always gets the ciphertext
        // of the full input. A null key throws here, and a key that is not 16, 24 or 32 bytes
        // throws IllegalArgumentException from CrypKeyUtil.
        return new StringBuffer(CrypKeyUtil.encryptAll(inputValue.toString(), AESToCoder.toKey(key.getBytes())));
    }
}
