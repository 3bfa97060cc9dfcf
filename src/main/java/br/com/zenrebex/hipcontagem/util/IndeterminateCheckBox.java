/*
 * Extends the Material checkbox with a third, indeterminate state, exposed as a nullable Boolean:
 * true, false, or null for indeterminate. The indeterminate flag is kept alongside the inherited
 * checked value. Changing either one refreshes the drawable state, which adds state_indeterminate
 * so the tinted checkmark takes the indeterminate color. Changes reach OnStateChangedListener
 * through a single notify method, which the broadcasting flag guards against re-entry. The flag
 * survives instance-state saving through IndeterminateSavedState.
 */
package br.com.zenrebex.hipcontagem.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewDebug;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import br.com.zenrebex.hipcontagem.R;

import com.google.android.material.checkbox.MaterialCheckBox;

import java.util.Objects;

public class IndeterminateCheckBox
        extends MaterialCheckBox
        implements IndeterminateCheckable {

    /**
     * Merged into the drawable state by onCreateDrawableState whenever getState returns null.
     */
    private static final int[] INDETERMINATE_STATE_SET = {R.attr.state_indeterminate};

    /**
     * Set while a listener call or a superclass restore is running, so nested state changes do not
     * fire the listener again.
     */
    private transient boolean broadcasting;
    private boolean indeterminate;
    private transient OnStateChangedListener onStateChangedListener;

    public IndeterminateCheckBox(Context context) {
        super(context);
        init(context, null);
    }

    public IndeterminateCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public IndeterminateCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Installs the tinted drawable first, then reads the styleable entry at index 1 as the initial
     * flag. Only true triggers setIndeterminate, because false is already the field's default.
     */
    private void init(Context context, AttributeSet attrs) {
        setButtonDrawable(tintDrawable(this));
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IndeterminateCheckable);
        try {
            boolean indeterminate = a.getBoolean(1, false);
            if (indeterminate) {
                setIndeterminate(true, true);
            }
        } finally {
            a.recycle();
        }
    }

    @Override
    public void toggle() {
        // Tapping an indeterminate box always makes it checked, rather than flipping the checked
        // value hidden underneath.
        if (indeterminate) {
            setChecked(true);
        } else {
            super.toggle();
        }
    }

    @Override
    public void setChecked(boolean checked) {
        // changed is computed before super.setChecked updates the value, and the old indeterminate
        // flag is captured before it is cleared. This way, leaving indeterminate for an unchanged
        // checked value still notifies, while notify=false keeps this call to a single
        // notification.
        boolean changed = isChecked() != checked;
        super.setChecked(checked);
        final boolean indeterminate = isIndeterminate();
        setIndeterminate(false, false);
        if (indeterminate || changed) {
            notifyStateListener();
        }
    }

    @ViewDebug.ExportedProperty
    public boolean isIndeterminate() {
        return indeterminate;
    }

    public void setIndeterminate(boolean indeterminate, boolean notify) {
        // Does nothing when the flag is unchanged, so repeated calls neither refresh the drawable
        // nor notify.
        if (this.indeterminate != indeterminate) {
            this.indeterminate = indeterminate;
            refreshDrawableState();
            if (notify) {
                notifyStateListener();
            }
        }
    }

    @ViewDebug.ExportedProperty
    @Override
    public Boolean getState() {
        // Indeterminate takes priority over the checked value, which stays untouched underneath.
        return indeterminate ? null : isChecked();
    }

    @Override
    public void setState(Boolean state) {
        // Null maps to indeterminate; a Boolean goes through setChecked, which also clears the
        // indeterminate flag.
        if (state != null) {
            setChecked(state);
        } else {
            setIndeterminate(true, true);
        }
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        this.onStateChangedListener = listener;
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        return IndeterminateCheckBox.class.getName();
    }

    private void notifyStateListener() {
        if (broadcasting) {
            return;
        }
        broadcasting = true;
        if (onStateChangedListener != null) {
            onStateChangedListener.onStateChanged(this, getState());
        }
        broadcasting = false;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Reserves one extra slot so that state_indeterminate can be merged in.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (getState() == null) {
            mergeDrawableStates(drawableState, INDETERMINATE_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        IndeterminateSavedState ss = new IndeterminateSavedState(super.onSaveInstanceState(), indeterminate);
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Expects the Parcelable produced by onSaveInstanceState above; any other type throws
        // ClassCastException.
        IndeterminateSavedState ss = (IndeterminateSavedState) state;
        // broadcasting is raised so that the superclass restoring the checked value does not
        // notify through setChecked. A single notification follows if the restored box is checked
        // or indeterminate.
        broadcasting = true;
        super.onRestoreInstanceState(ss.getSuperState());
        broadcasting = false;
        indeterminate = ss.isIndeterminate();
        refreshDrawableState();
        if (indeterminate || isChecked()) {
            notifyStateListener();
        }
    }

    private static Drawable tintDrawable(View view) {
        if (!(view instanceof IndeterminateCheckable)) {
            throw new IllegalArgumentException("view must implement IndeterminateCheckable");
        }
        final ColorStateList tint = createIndeterminateColorStateList(view.getContext());
        Drawable button = ContextCompat.getDrawable(view.getContext(), R.drawable.btn_checkmark);
        button = DrawableCompat.wrap(Objects.requireNonNull(button));
        DrawableCompat.setTintList(button, tint);
        return button;
    }

    private static ColorStateList createIndeterminateColorStateList(Context context) {
        // Order matters because ColorStateList uses the first matching entry: disabled beats
        // indeterminate, indeterminate beats checked, and the wildcard catches every other state.
        int[][] states = new int[4][];
        states[0] = new int[]{-android.R.attr.state_enabled};
        states[1] = new int[]{R.attr.state_indeterminate};
        states[2] = new int[]{android.R.attr.state_checked};
        states[3] = StateSet.WILD_CARD;
        // Each color falls back to the given value when the theme lacks the attribute; the
        // indeterminate color defaults to the activated color.
        final int colorControlNormal = resolveColor(context, R.attr.colorControlNormal, 0xFF444444);
        final int colorControlActivated = resolveColor(context, R.attr.colorControlActivated, 0xFF00FFFF);
        final int colorControlIndeterminate = resolveColor(context, R.attr.colorControlIndeterminate, colorControlActivated);
        final int[] colors = new int[]{
                applyAlpha(colorControlNormal, resolveFloat(context, android.R.attr.disabledAlpha, 0.25f)),
                colorControlIndeterminate,
                colorControlActivated,
                colorControlNormal,
        };
        return new ColorStateList(states, colors);
    }

    @ColorInt
    private static int applyAlpha(@ColorInt int color, @FloatRange(from = 0.0, to = 1.0) float alphaMod) {
        // Scales only the alpha channel; for example, an opaque color (alpha 255) with alphaMod
        // 0.25 gets alpha round(63.75) = 64.
        return Color.argb(Math.round(Color.alpha(color) * alphaMod), Color.red(color), Color.green(color), Color.blue(color));
    }

    @ColorInt
    private static int resolveColor(Context context, @AttrRes int attr, @ColorInt int fallback) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }

    private static float resolveFloat(Context context, @AttrRes int attr, float fallback) {
        TypedValue value = new TypedValue();
        // Falls back when the theme does not define the attribute.
        final boolean resolved = context.getTheme().resolveAttribute(attr, value, true);
        return resolved ? value.getFloat() : fallback;
    }

    public interface OnStateChangedListener {
        void onStateChanged(IndeterminateCheckBox cb, Boolean state);
    }
}
