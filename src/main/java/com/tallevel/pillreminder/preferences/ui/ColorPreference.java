/*
 * Lets the user pick one of twelve colours, stored as the strings "1" to "12", from a dialog of
 * round swatches, and shows the saved colour as a small square in the preference row. Each swatch
 * gets colorPrimary resolved from a theme chosen by its number through getColor. Tapping a swatch
 * marks it, reports a positive click and dismisses the dialog, so onDialogClosed persists the
 * value and redraws the preview. While the dialog is open, the pending choice is kept across state
 * saving by SavedState.
 */
package com.tallevel.pillreminder.preferences.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tallevel.pillreminder.R;

import app.alarms.ThemeUtils;
import app.util.DialogUtil;

/**
 * Color preference
 */
public class ColorPreference extends DialogPreference {
    /**
     * Display density used to turn dp sizes into pixels; for example 8 * 2.0 gives 16 px of right
     * padding on a 2.0 density screen.
     */
    protected float density = 0;

    protected View dialogView = null;
    protected View boundView = null;
    /**
     * Twelve slots, filled in onCreateDialogView; index i holds colour number i + 1.
     */
    protected View[] colorViews = new View[12];
    /**
     * Check marks parallel to colorViews, so one index finds both a swatch and its marker.
     */
    protected ImageView[] selectedMarkers = new ImageView[colorViews.length];
    /**
     * Index of the marked swatch, or -1 when none is marked yet; getSelectedValue falls back to
     * selectedValue in that case.
     */
    protected int selectedIndex = -1;
    /**
     * Last persisted or default value, used to mark a swatch each time the dialog view is bound.
     */
    protected String selectedValue = "1";

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Resolves colorPrimary from a context themed by colorName, so a colour number maps to that
     * theme's primary colour.
     */
    public static int getColor(Context context, String colorName){
        return ThemeUtils.resolveColor(ThemeUtils.getThemedContext(context, colorName), R.attr.colorPrimary);
    }

    /**
     * Returns early when the row is not bound yet or has no widget_frame; onBindView calls this
     * again once a row exists.
     */
    protected void refreshPreview() {
        View colorPreviewContainerWrapper = boundView;

        if (colorPreviewContainerWrapper == null) return;

        LinearLayout prefContainer = (LinearLayout) colorPreviewContainerWrapper
                .findViewById(android.R.id.widget_frame);

        if (prefContainer == null) return;

        prefContainer.setVisibility(View.VISIBLE);
        prefContainer.setPadding(prefContainer.getPaddingLeft(),
                prefContainer.getPaddingTop(), (int) (8 * density),
                prefContainer.getPaddingBottom());

        // Old children are removed first so repeated calls after each save leave a single preview
        // square.
        int childCount = prefContainer.getChildCount();

        if (childCount > 0) {
            prefContainer.removeViews(0, childCount);
        }

        View view = new View(getContext());

        int sizePx = (int) DialogUtil.dpToPx(32, getContext());
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(sizePx, sizePx);
        view.setLayoutParams(linearLayoutParams);

        // Reads the persisted value instead of selectedValue, so the preview shows what is
        // actually stored, with "1" when nothing is.
        view.setBackgroundColor(getColor(getContext(), getPersistedString("1")));
        view.setPadding((int) (5 * density), (int) (5 * density),
                (int) (5 * density), (int) (5 * density));

        prefContainer.addView(view);
        prefContainer.setMinimumWidth(0);
    }

    protected void selectColor(String value){
        if (selectedIndex != -1) selectedMarkers[selectedIndex].setVisibility(View.GONE);

        // The value must be a numeric string from "1" to "12"; "5", for example, gives index 4.
        // The markers must already exist, so the dialog view has to be created before this runs.
        selectedIndex = Integer.parseInt(value) - 1;
        selectedMarkers[selectedIndex].setVisibility(View.VISIBLE);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        selectColor(selectedValue);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        boundView = view;
        refreshPreview();
    }

    @Override
    protected View onCreateDialogView() {

        dialogView = LayoutInflater.from(getContext()).inflate(
                R.layout.preference_color, null);

        final LinearLayout colorsLayout = (LinearLayout) dialogView
                .findViewById(R.id.colorsLayout);

        LinearLayout row = null;

        // Builds a new horizontal row before colours 1, 5 and 9, giving three rows of four
        // equal-weight swatches.
        for (int i = 1; i <= colorViews.length; i++) {
            if ((i - 1) % 4 == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // Only the first row gets a top margin of 20, while every row gets a bottom margin
                // of 20, so rows are spaced by one margin each.
                layoutParams
                        .setMargins(0, i == 1 ? 20 : 0, 0, 20);
                row.setLayoutParams(layoutParams);
                colorsLayout.addView(row);
            }

            // Copied into a final local so the click listener below selects this swatch's own
            // number.
            final String value = Integer.toString(i);

            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout colorSquareLayout = (LinearLayout) inflater.inflate(
                    R.layout.preference_color_color, null);

            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

            colorSquareLayout.setLayoutParams(linearLayoutParams);

            View colorView = colorSquareLayout.findViewById(R.id.colorView);
            colorViews[i - 1] = colorView;
            selectedMarkers[i -1] = (ImageView) colorSquareLayout.findViewById(R.id.selectedColor);

            ShapeDrawable oval = new ShapeDrawable();
            oval.setShape(new OvalShape());

            // SRC_ATOP tints the oval with the colour resolved for this swatch's number.
            oval.setColorFilter(getColor(getContext(), Integer.toString(i)),
                    PorterDuff.Mode.SRC_ATOP);
            colorView.setBackgroundDrawable(oval);

            colorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectColor(value);

                    // Reports a positive click before dismissing, so the dismiss leads to
                    // onDialogClosed(true) and the choice is saved without an OK button.
                    ColorPreference.this.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
                    getDialog().dismiss();
                }
            });

            row.addView(colorSquareLayout);
        }

        return dialogView;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // A cancel or back press leaves the stored value and preview untouched.
        if (positiveResult){
            selectedValue = getSelectedValue();
            persistString(selectedValue);

            refreshPreview();
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // Removes the positive button, so tapping a swatch is the only way to choose a colour.
        builder.setPositiveButton(null, null);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The exact class check sends any other state type straight to the superclass.
        if(state == null || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
        }else {
            SavedState myState = (SavedState) state;
            super.onRestoreInstanceState(myState.getSuperState());
            selectColor(myState.savedValue);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();

        // Saves the extra state only while the dialog is showing, because that is the only time a
        // choice can be pending.
        if(getDialog() == null || !getDialog().isShowing())
            return superState;

        final SavedState myState = new SavedState(superState);
        myState.savedValue = getSelectedValue();

        return myState;
    }

    protected String getSelectedValue(){
        // Converts the marked index back to a value, for example index 4 gives "5".
        return (selectedIndex != -1) ? Integer.toString(selectedIndex + 1) : selectedValue;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The default comes from XML as a string, matching the stored colour numbers.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // A restored value falls back to "1" when nothing is persisted. A default is persisted, so
        // the preview shows the colour the dialog marks.
        selectedValue = restorePersistedValue ? getPersistedString("1") : (String) defaultValue;
        // Persisting the default lets refreshPreview, which reads the persisted string, show the
        // same colour.
        if (!restorePersistedValue) persistString(selectedValue);
    }

    /**
     * Carries the pending colour number through a Parcel next to the superclass state.
     */
    private static class SavedState extends BaseSavedState {
        String savedValue;

        public SavedState(Parcel source) {
            super(source);
            savedValue = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(savedValue);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @SuppressWarnings("unused")
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
