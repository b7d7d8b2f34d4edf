/*
 * Stand-in for the colour picker library com.azeesoft.lib.colorpicker (its ColorPickerDialog), which no registry
 * serves: a plain dialog with red, green and blue sliders over a preview of the colour; OK hands the chosen opaque
 * colour and its "#RRGGBB" text to the OnColorPickedListener.
 */
package com.azeesoft.lib.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.view.View;

public class ColorPickerDialog extends AlertDialog {
    public interface OnColorPickedListener {
        void onColorPicked(int color, String hexVal);
    }

    private final SeekBar[] sliders = new SeekBar[3];
    private final View preview;
    private OnColorPickedListener onColorPickedListener;

    public ColorPickerDialog(Context context) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        preview = new View(context);
        layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 120));
        for (int i = 0; i < 3; i++) {
            sliders[i] = new SeekBar(context);
            sliders[i].setMax(255);
            sliders[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    preview.setBackgroundColor(getColor());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            layout.addView(sliders[i]);
        }
        preview.setBackgroundColor(getColor());
        setView(layout);
        setButton(BUTTON_POSITIVE, "OK", (dialog, which) -> {
            if (onColorPickedListener != null) {
                int color = getColor();
                onColorPickedListener.onColorPicked(color, String.format("#%06X", color & 0xFFFFFF));
            }
        });
        setButton(BUTTON_NEGATIVE, "Cancel", (OnClickListener) null);
    }

    public void setOnColorPickedListener(OnColorPickedListener listener) {
        onColorPickedListener = listener;
    }

    private int getColor() {
        return Color.rgb(sliders[0].getProgress(), sliders[1].getProgress(), sliders[2].getProgress());
    }
}
