// Stand-in for com.xl.view.KeyPadLayout, the emulator's on-screen keypad view (not served by any registry).
// Type n shows child n-1 (1 = phone keypad, 2 = soft keys and direction pad only), 0 shows none; getKeyPad()
// reads the type from the visible child. Each key reports its MRP key code (keypad.KeyPadListener) on press
// and on release.
package com.xl.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import keypad.KeyPadListener;

public class KeyPadLayout extends FrameLayout {
    // key labels by code
    private static final String[] LABELS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "#",
            "上", "下", "左", "右", "挂机", "左软", "右软", "拨号", "确定"};
    // rows of key codes; -1 is an empty slot
    private static final int[][] PHONE_PAD = {{17, 12, 18}, {14, 20, 15}, {19, 13, 16},
            {1, 2, 3}, {4, 5, 6}, {7, 8, 9}, {10, 0, 11}};
    private static final int[][] MINI_PAD = {{17, 12, 18}, {14, 20, 15}, {-1, 13, -1}};

    private KeyPadListener padListener;

    public KeyPadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        addView(createPad(context, PHONE_PAD));
        addView(createPad(context, MINI_PAD));
        setKeyPad(1);
    }

    public void setKeyPad(int type) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(i == type - 1 ? View.VISIBLE : View.GONE);
        }
    }

    public int getKeyPad() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() == View.VISIBLE) {
                return i + 1;
            }
        }
        return 0;
    }

    public void setOnPadListener(KeyPadListener listener) {
        this.padListener = listener;
    }

    private LinearLayout createPad(Context context, int[][] rows) {
        LinearLayout pad = new LinearLayout(context);
        pad.setOrientation(LinearLayout.VERTICAL);
        for (int[] row : rows) {
            LinearLayout line = new LinearLayout(context);
            for (int code : row) {
                View key = code < 0 ? new View(context) : createKey(context, code);
                line.addView(key, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            pad.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return pad;
    }

    @SuppressLint("ClickableViewAccessibility")
    private Button createKey(Context context, final int code) {
        Button key = new Button(context);
        key.setText(LABELS[code]);
        key.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    v.setPressed(true);
                    if (padListener != null) {
                        padListener.onPadDown(code);
                    }
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    v.setPressed(false);
                    if (padListener != null) {
                        padListener.onPadUp(code);
                    }
                }
                return true;
            }
        });
        return key;
    }
}
