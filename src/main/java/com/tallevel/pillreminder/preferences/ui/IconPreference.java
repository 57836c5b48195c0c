/*
 * Lets the user pick a reminder icon from a five by five dialog grid and persists the choice as an
 * int. Icons come in pairs, odd values black and white and even values color. Each grid button
 * stands for one pair, and the radio group, shown only when the color_icons preference is on,
 * picks the half. Icons above the free limit are dimmed and open the buy dialog unless the icon
 * pack package is installed. Tapping an icon selects it and closes the dialog as if confirmed,
 * which persists the value and redraws the small preview in the preference row.
 */
package com.tallevel.pillreminder.preferences.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.alarms.ReminderDialogs;

import app.prefs.PrefUtil;

import app.util.StringUtil;

import com.tallevel.pillreminder.R;

import app.store.AppInstallUtils;

public class IconPreference extends DialogPreference {

    /**
     * Screen density, used to turn dp paddings into pixels.
     */
    protected float density = 0;
    protected View dialogView = null;
    protected View preferenceView = null;
    protected RadioGroup colorRadioGroup;
    protected RadioButton blackAndWhiteRadio;
    protected RadioButton colorRadio;
    /**
     * One button per icon pair, filled in onCreateDialogView; pair k (from 0) holds icons 2k+1 and
     * 2k+2, so 25 buttons cover icons 1 to 50.
     */
    protected ImageButton[] iconButtons = new ImageButton[25];
    /**
     * Grid position of the highlighted button; it stays -1 until selectIcon runs, and while it is
     * -1 getSelectedIconValue falls back to iconValue.
     */
    protected int selectedIndex = -1;
    /**
     * Last confirmed value, changed only when the initial value is set or the dialog closes
     * positively.
     */
    protected int iconValue = 1;

    /**
     * Constructor
     */
    public IconPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Resolves the drawable shown for an icon in the grid and in the row preview. With
     * widgetPreview set, a locked icon (above the free limit without the pack installed) is
     * replaced by icon 1; the grid passes false so locked icons still show their own picture.
     */
    public static int getPreviewResource(Context context, int icon, boolean widgetPreview){
        int resource = 0;
        int selIcon = icon;

        if (widgetPreview && !AppInstallUtils.isPackageInstalled(context, "com.tallevel.pillremindericons") && icon > getMaxFreeIcon(context)) {
            selIcon = 1;
        }


        // The drawable is looked up at runtime by a name built from the prefix and the padded
        // number; getIdentifier returns 0 when no drawable has that name, and that case falls back
        // to the first preview.
        resource = context.getResources().getIdentifier("icon_preview_" + StringUtil.padLeft(String.valueOf(selIcon),"0",3),"drawable",context.getPackageName());
        if (resource <= 0) resource = R.drawable.icon_preview_001;

        return(resource);
    }

    /**
     * Same lookup as getPreviewResource but for the status bar drawables, with the same
     * locked-icon and missing-name fallbacks.
     */
    public static int getStatusIconResource(Context context, int icon, boolean widgetPreview){
        int resource = 0;
        int selIcon = icon;

        if (widgetPreview && !AppInstallUtils.isPackageInstalled(context, "com.tallevel.pillremindericons") && icon > getMaxFreeIcon(context)) {
            selIcon = 1;
        }


        resource = context.getResources().getIdentifier("ic_stat_" + StringUtil.padLeft(String.valueOf(selIcon),"0",3),"drawable",context.getPackageName());
        if (resource <= 0) resource = R.drawable.ic_stat_001;

        return(resource);
    }

    /**
     * Lets callers redraw the grid, for example to re-check the lock state, while leaving it alone
     * when the dialog is closed.
     */
    public void updateIfShowing() {
        if (getDialog() != null && getDialog().isShowing()) {
            updateIconButtons();
        }
    }

    /**
     * Redraws every button for the half chosen by the parity of the current selection. Button i
     * shows icon 2i minus the selected value mod 2: with 7 selected, button 4 shows 7; with 8
     * selected it shows 8.
     */
    protected void updateIconButtons() {
        if (dialogView == null) return;

        int icon;
        // The pack check runs once per redraw rather than once per button.
        boolean purchased = AppInstallUtils.isPackageInstalled(getContext(), "com.tallevel.pillremindericons");

        for (int i = 1; i <= iconButtons.length; i++) {
            icon = i*2 - getSelectedIconValue() % 2;
            final ImageButton ib = iconButtons[i-1];

            if (!purchased && icon > getMaxFreeIcon(getContext())) {
                // Locked icons are shown dimmed and lead to the icon pack purchase
                Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), getPreviewResource(getContext(), icon, false)).copy(Bitmap.Config.ARGB_8888, true);
                Canvas c = new Canvas(bitmap);
                Paint p = new Paint();
                p.setColor(Color.BLACK);
                p.setAlpha(128);
                c.drawRect(0, 0, c.getWidth(), c.getHeight(), p);

                ib.setImageBitmap(bitmap);
                ib.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ReminderDialogs.getReminderDialogs(getContext()).getDialog("buyIconPack").show(getContext());
                    }
                });
            } else {
                ib.setImageResource(getPreviewResource(getContext(), icon, false));
                final int selIcon = icon;

                ib.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectIcon(selIcon);
                        // The dialog has no positive button, so the click is recorded as positive
                        // here; on dismiss DialogPreference then calls onDialogClosed(true), which
                        // persists the value.
                        IconPreference.this.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
                        getDialog().dismiss();
                    }
                });
            }
        }
    }

    protected void updateWidgetPreview(){
        if (preferenceView == null) return;
        // widget_frame is the standard slot at the end of a preference row; the preview replaces
        // whatever it holds.
        LinearLayout layout = ((LinearLayout)preferenceView.findViewById(android.R.id.widget_frame));
        if (layout == null) return;

        layout.setVisibility(View.VISIBLE);
        // Right padding of 8 dp, for example 16 pixels at density 2.
        layout.setPadding(layout.getPaddingLeft(), layout.getPaddingTop(), (int)(8 * density), layout.getPaddingBottom());
        int childCount = layout.getChildCount();
        if (childCount > 0) {
            layout.removeViews(0, childCount);
        }
        ImageView imageView = new ImageView(getContext());
        // Reads through the getPersistedInt override, so with color icons off the preview shows
        // the black-and-white twin.
        imageView.setImageResource(getPreviewResource(getContext(), getPersistedInt(1), true));
        imageView.setPadding((int)(5 * density), (int)(5 * density), (int)(5 * density), (int)(5 * density));
        imageView.setBackgroundColor(Color.BLACK);
        layout.addView(imageView);
        layout.setMinimumWidth(0);
    }

    @Override
    protected int getPersistedInt(int defaultReturnValue) {
        int value = super.getPersistedInt(defaultReturnValue);

        // Even values are color icons; fall back to the black and white one when color icons are off
        if (value % 2 == 0 && value > 1 && !PrefUtil.getBoolean(getContext(), "color_icons", false)) value--;

        return(value);
    }

    /**
     * Needs the dialog views to exist, since it touches the radios and buttons. A locked icon is
     * replaced by icon 1 here too.
     */
    protected void selectIcon(int icon) {
        int selIcon = icon;

        if (!AppInstallUtils.isPackageInstalled(getContext(), "com.tallevel.pillremindericons") && icon > getMaxFreeIcon(getContext())) {
            selIcon = 1;
        }

        // Clears the old highlight before moving it.
        if (selectedIndex != -1)
            iconButtons[selectedIndex].setBackgroundColor(0);
        // Maps the icon to its pair's grid position: 7 gives (7+1)/2-1 = 3 and 8 gives 8/2-1 = 3.
        selectedIndex = (selIcon + (selIcon % 2)) / 2 - 1;
        // Odd values check the black-and-white radio, even values the color one; the radio state
        // is what later decides the half in getSelectedIconValue.
        blackAndWhiteRadio.setChecked(selIcon % 2 == 1);
        colorRadio.setChecked(!blackAndWhiteRadio.isChecked());
        // 0x44FFFFFF is a faint translucent white behind the chosen button.
        iconButtons[selectedIndex].setBackgroundColor(0x44FFFFFF);
    }

    /**
     * Icons 1 to 6, the first three pairs, are free.
     */
    private static int getMaxFreeIcon(Context context) {
        return 6;
    }

    protected int getSelectedIconValue() {
        int value = iconValue;

        if (selectedIndex != -1) {
            // Inverse of the index mapping in selectIcon: index 3 gives 8, or 7 when black and
            // white is checked.
            value = (selectedIndex+1) * 2 - (blackAndWhiteRadio.isChecked() ? 1 : 0);
        }

        return(value);
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        // onCreateDialogView has already built the buttons, so the selection can be highlighted
        // before the pictures are set.
        selectIcon(iconValue);
        updateIconButtons();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        preferenceView = view;
        updateWidgetPreview();
    }

    @Override
    protected View onCreateDialogView() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialogView = inflater.inflate(R.layout.preference_icon, null);
        colorRadioGroup = (RadioGroup)dialogView.findViewById(R.id.blackOrColorRadio);
        blackAndWhiteRadio = (RadioButton)dialogView.findViewById(R.id.blackAndWhiteRadioButton);
        colorRadio = (RadioButton)dialogView.findViewById(R.id.colorRadioButton);
        // The black-or-color choice only appears when color icons are enabled.
        colorRadioGroup.setVisibility(PrefUtil.getBoolean(getContext(), "color_icons", false) ? View.VISIBLE : View.GONE);
        colorRadioGroup.setOnCheckedChangeListener(checkedChangeListener);

        LinearLayout iconsLayout = (LinearLayout)dialogView.findViewById(R.id.iconsLayout);

        LinearLayout row = null;
        for (int i = 1; i <= iconButtons.length; i++) {
            // A new row starts at buttons 1, 6, 11, 16 and 21, giving five rows of five; the first
            // row also gets a 20 pixel top margin.
            if (i % 5 == 1) {
                row = new LinearLayout(getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams lp  = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, i == 1 ? 20 : 0, 0, 20);
                row.setLayoutParams(lp);
                iconsLayout.addView(row);
            }

            inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout ll = (LinearLayout)inflater.inflate(R.layout.preference_icon_icon, null);
            // Width 0 with weight 1 splits each row evenly among its five cells.
            ll.setLayoutParams(new LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            ImageButton ib = (ImageButton)ll.findViewById(R.id.iconImageButton);
            iconButtons[i-1] = ib;
            row.addView(ll);
        }

        return(dialogView);
    }
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult){
            // The value comes from the grid state, not from the clicked button.
            iconValue = getSelectedIconValue();

            persistInt(iconValue);
            updateWidgetPreview();
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // Removes the OK button so that a tap on an icon is the only way to confirm.
        builder.setPositiveButton(null,null);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only this class's SavedState carries a selection; any other state goes straight to the
        // base class.
        if(state == null || !state.getClass().equals(SavedState.class)){
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        // The base class restores and reshows the dialog first, which creates the views selectIcon
        // needs.
        super.onRestoreInstanceState(myState.getSuperState());
        selectIcon(myState.selectedValue);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        // The selection is only saved while the dialog is open; otherwise the persisted value is
        // enough.
        if(getDialog() == null || !getDialog().isShowing()){
            return superState;
        }

        SavedState myState = new SavedState(superState);
        myState.selectedValue = getSelectedIconValue();
        return myState;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A missing XML default falls back to icon 1.
        return a.getInt(index, 1);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
    {
        // Read through the getPersistedInt override, so a color value turns into its
        // black-and-white twin when color icons are off. A default is persisted, so the preview
        // shows the icon the dialog marks.
        iconValue = restoreValue
                ? getPersistedInt(1)
                : (Integer)defaultValue;
        if (!restoreValue) persistInt(iconValue);
    }

    /**
     * Because getSelectedIconValue takes its parity from the radios, switching the radio moves the
     * selection to the other icon of the same pair, for example 7 to 8, and the grid is redrawn in
     * the other half.
     */
    private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            if (
                    (blackAndWhiteRadio.isChecked() && getSelectedIconValue()%2 == 0) ||
                    (colorRadio.isChecked() && getSelectedIconValue()%2 == 1)
            ) {
                selectIcon(getSelectedIconValue() + (blackAndWhiteRadio.isChecked() ? -1 : 1));
            }
            updateIconButtons();
        }
    };

    /**
     * Carries the selected icon value across a configuration change while the dialog is open; the
     * int is read back in the same order it is written, after the base state.
     */
    private static class SavedState extends BaseSavedState {
        int selectedValue;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel p) {
            super(p);
            selectedValue = p.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(selectedValue);
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

}
