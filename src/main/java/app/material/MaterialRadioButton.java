/*
 * A radio button that can tint its button drawable with colors taken from the current theme. The
 * constructor wraps the context in a theme overlay and reads two styled attributes: an explicit
 * button tint at index 0 and a theme-colors flag at index 1. When the view is attached,
 * onAttachedToWindow applies the theme-color tint only if the flag is set and no button tint
 * exists yet. setUseMaterialThemeColors switches between that lazily built list and no tint at
 * all.
 */
package app.material;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.s_2;

import net.dallevan.mrpstore.R;

import app.attrs.AttrReader;

import app.buttons.ButtonTintCompat;

import app.common.FileCleaner;

import app.resources.ColorResources;

import app.theme.ThemeOverlayWrapper;

public final class MaterialRadioButton extends s_2 {
    /**
     * Four state sets, in the same order in which getMaterialThemeColorsTintList fills its colors
     * array: enabled checked, enabled unchecked, disabled checked, disabled unchecked.
     * ColorStateList uses the first set that matches, so this order decides which color wins.
     */
    public static final int[][] ENABLED_CHECKED_STATES = {{android.R.attr.state_enabled, android.R.attr.state_checked}, {android.R.attr.state_enabled, -android.R.attr.state_checked}, {-android.R.attr.state_enabled, android.R.attr.state_checked}, {-android.R.attr.state_enabled, -android.R.attr.state_checked}};
    /**
     * Built on the first request and reused after that. The colors resolved at that first build
     * are kept.
     */
    public ColorStateList materialTintList;
    public boolean useMaterialThemeColors;

    public MaterialRadioButton(Context context, AttributeSet attrs) {
        // The overlay-wrapped context goes to super, so getContext() below resolves the attributes
        // against the overlay.
        super(ThemeOverlayWrapper.wrap(context, attrs, R.attr.radioButtonStyle, R.style.Widget_MaterialComponents_CompoundButton_RadioButton), attrs);
        Context context2 = getContext();
        TypedArray attributes = AttrReader.obtainStyledAttributes(context2, attrs, FileCleaner.RADIO_BUTTON_ATTRS, R.attr.radioButtonStyle, R.style.Widget_MaterialComponents_CompoundButton_RadioButton);
        // An explicit tint is applied only when the attribute is present. Otherwise the tint that
        // super set up is left alone.
        if (attributes.hasValue(0)) {
            ButtonTintCompat.setButtonTintList(this, ColorResources.getColorStateList(context2, attributes, 0));
        }
        this.useMaterialThemeColors = attributes.getBoolean(1, false);
        // The TypedArray is recycled only after both values have been read from it.
        attributes.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        if (this.materialTintList == null) {
            int radioColorControlActivated = FileCleaner.resolveColor(this, R.attr.colorControlActivated);
            int radioColorOnSurface = FileCleaner.resolveColor(this, R.attr.colorOnSurface);
            int colorSurface = FileCleaner.resolveColor(this, R.attr.colorSurface);
            int[][] states = ENABLED_CHECKED_STATES;
            int[] colors = new int[4];
            // The enabled checked entry uses the activated color with factor 1.0. The enabled
            // unchecked entry uses colorOnSurface with 0.54, and both disabled entries share
            // colorOnSurface with 0.38.
            colors[0] = FileCleaner.layerColor(1.0f, colorSurface, radioColorControlActivated);
            colors[1] = FileCleaner.layerColor(0.54f, colorSurface, radioColorOnSurface);
            colors[2] = FileCleaner.layerColor(0.38f, colorSurface, radioColorOnSurface);
            colors[3] = FileCleaner.layerColor(0.38f, colorSurface, radioColorOnSurface);
            this.materialTintList = new ColorStateList(states, colors);
        }
        return this.materialTintList;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The platform getter is used on API 21 and later, and the support getter below that. A
        // tint that is already set takes precedence over the theme colors.
        if (this.useMaterialThemeColors && (Build.VERSION.SDK_INT >= 21 ? getButtonTintList() : getSupportButtonTintList()) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors2) {
        this.useMaterialThemeColors = useMaterialThemeColors2;
        // Passing false clears the tint by setting null; it does not restore any earlier tint.
        ButtonTintCompat.setButtonTintList(this, useMaterialThemeColors2 ? getMaterialThemeColorsTintList() : null);
    }
}
