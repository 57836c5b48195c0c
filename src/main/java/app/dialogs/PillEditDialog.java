package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tallevel.pillreminder.R;

import java.util.Calendar;

import app.alarms.AlarmScheduler;
import app.alarms.PillDates;
import app.data.Note;
import app.prefs.ReminderPrefs;
import app.reminders.ReminderManager;
import app.util.DateTimeUtil;
import ui.fragments.DismissibleDialog;

/**
 * Edits the note and taken state of the pill for one date. Loading and saving run on background
 * tasks, and the controls stay hidden or disabled while either one runs.
 */
public class PillEditDialog extends DismissibleDialog {
    protected View dialogView;
    protected EditText noteField;
    protected CheckBox takenCheckBox;
    protected LinearLayout contentLayout;
    protected TextView infoText;
    protected Calendar date;
    protected PillDates.PillType pillStatus;
    protected Calendar takenDate;
    protected Note pill;
    protected PillEditListener listener;
    protected ProgressBar progressBar;
    /**
     * Reset in onCreate and set after the first LoadTask, so repeated onStart calls do not reload the pill.
     */
    protected boolean loadStarted = false;

    /**
     * Use this factory method to create a PillEditDialog.
     *
     * @param date Pill date.
     *
     * @return A new instance of a PillEditDialog.
     */
    public static PillEditDialog newInstance(Calendar date) {
        PillEditDialog dialog = new PillEditDialog();

        Bundle args = new Bundle();
        // Stored as epoch millis under "date". onCreate reads the same key back.
        args.putLong("date", date.getTimeInMillis());
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Hooks the positive button to the save task and starts loading once.
     */
    @Override
    public void onStart(){
        super.onStart();

        Button positiveButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new SaveTask starts on each click. Its onPreExecute disables both buttons,
                // which blocks a second save while one is running.
                new SaveTask().execute();
            }
        });

        // Execute load task.
        if (!loadStarted) {
            new LoadTask().execute();

            loadStarted = true;
        }
    }

    /**
     * Get the dialog to display.
     *
     * @return Dialog to display.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Build dialog.
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(DateTimeUtil.formatDate(date.getTime(), getActivity()))
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // The button's click listener is replaced in onStart() so the dialog stays open while saving.
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                })
                .create();
        // Back and outside touches cannot close the dialog. It closes after saving, or through the
        // negative button, which notifies the listener.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    /**
     * Populate fields.
     */
    protected void populateFields(){
        noteField.setText(pill.getNote() != null ? pill.getNote() : "");
        takenCheckBox.setChecked(pill.isTaken());

        // Kept apart from the pill so the checkbox can set or clear it before anything is saved.
        takenDate = pill.getTakenDate();

        updateInfo();
    }

    /**
     * Update info.
     */
    protected void updateInfo(){
        // Comparisons assume this.date is at midnight. A later time on today's date would count as
        // future.
        Calendar today = DateTimeUtil.todayAt(0, 0);

        String dateString = DateTimeUtil.formatDate(this.date.getTime(), getActivity());

        if (this.date.after(today)){
            if (pillStatus == PillDates.PillType.NO_PILL){
                infoText.setText(String.format(getString(R.string.no_need_to_eat_pill),dateString));
            }
            else{
                String timeString = DateTimeUtil.formatTime(ReminderPrefs.getReminderTime(getActivity()).toCalendar().getTime(), getActivity());

                infoText.setText(String.format(getString(R.string.pill_eat_scheduled), dateString, timeString));
            }
        }
        else{
            if (pillStatus == PillDates.PillType.NO_PILL){
                if (this.date.equals(today)){
                    infoText.setText(getString(R.string.no_need_to_eat_pill_today));
                }
                else{
                    infoText.setText(String.format(getString(R.string.no_need_to_eat_pill_past),dateString));
                }
            }
            else{
                // A null takenDate clears the text, and the visibility check below then hides the
                // info line.
                infoText.setText(takenDate == null ? null : String.format(
                        getString(R.string.pill_confirmation_datetime),
                        DateTimeUtil.formatDate(takenDate.getTime(), getContext()),
                        DateTimeUtil.formatTime(takenDate.getTime(), getContext())
                ));
            }
        }

        // Hidden when the text is null or empty.
        infoText.setVisibility(infoText.getText() != null && !infoText.getText().toString().equals("") ? View.VISIBLE : View.GONE);

        // Shown only for today or past days that need a pill. applyChanges treats a hidden
        // checkbox as not taken.
        takenCheckBox.setVisibility(this.date.after(today) || pillStatus == PillDates.PillType.NO_PILL ? View.GONE : View.VISIBLE);
    }

    /**
     * Show or hide progress bar.
     *
     * @param show True to show; False to hide.
     */
    protected void showProgress(boolean show){
        // While a task runs, the content is hidden and both buttons are disabled.
        contentLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!show);
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(!show);
    }

    /**
     * Apply taken / note changes to pill reference.
     */
    protected void applyChanges(){
        // A hidden checkbox never saves as taken, even if it is checked, so future and no-pill
        // days stay untaken.
        boolean taken = takenCheckBox.getVisibility() == View.VISIBLE && takenCheckBox.isChecked();

        pill.setTaken(taken);
        pill.setNote(noteField.getText().toString());
        // The taken date is dropped whenever the pill is not taken.
        pill.setTakenDate(taken ? takenDate : null);
    }

    /**
     * Reads the arguments, inflates the dialog view and binds its widgets.
     *
     * @param bundle Saved state.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Get parameters
        date = DateTimeUtil.fromMillis(getArguments().getLong("date"));

        // Get view and object references
        dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_fragment_pill_edit,null);
        noteField = dialogView.findViewById(R.id.noteEditText);
        takenCheckBox = dialogView.findViewById(R.id.pillTakenCheckBox);
        infoText = dialogView.findViewById(R.id.pillInfo);
        progressBar = dialogView.findViewById(R.id.progressBar);
        contentLayout = dialogView.findViewById(R.id.contentLayout);

        // Bind event handlers
        takenCheckBox.setOnCheckedChangeListener(takenChangeListener);

        // Reset so that onStart starts a fresh LoadTask after onCreate runs again.
        loadStarted = false;
    }

    protected CompoundButton.OnCheckedChangeListener takenChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // Ignores changes made in code, such as setChecked in populateFields, so loading does
            // not overwrite takenDate.
            if (!compoundButton.isPressed()){
                return;
            }

            if (b){
                // Re-checking a pill already saved as taken restores its original time. Otherwise
                // the current time is used.
                takenDate = pill.isTaken() ? pill.getTakenDate() : Calendar.getInstance();
            }
            else{
                takenDate = null;
            }

            updateInfo();
        }
    };

    /**
     * Set pill edit listener.
     *
     * @param listener Pill edit listener.
     *
     * @return This dialog for set chaining.
     */
    public PillEditDialog setListener(PillEditListener listener) {
        this.listener = listener;

        return this;
    }

    /**
     * Load task.
     */
    class LoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set on the main thread in onPreExecute and cleared in onPostExecute.
         */
        private Context context;
        private Calendar date;

        /**
         * Perform load in background thread.
         *
         * @param params Unused.
         *
         * @return No result required.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // Writes the dialog's fields from the background thread. Views read them only after
            // onPostExecute.
            pill = Note.load(context, date, true);
            pillStatus = PillDates.getPillTypeForDate(context, date);

            return null;
        }

        /**
         * Perform post load routines.
         *
         * @param result No result.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            context = null;
            date = null;

            // When isAdded() is false, the loaded data is kept but the views are not updated.
            if (isAdded() == false)
                return;

            populateFields();
            showProgress(false);
        }

        /**
         * Perform prior load routines.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgress(true);

            context = getActivity().getApplicationContext();
            date = PillEditDialog.this.date;
        }
    }

    /**
     * Save task.
     */
    class SaveTask extends AsyncTask<Void, Void, Void> {
        private Context context;
        private Note pill;
        /**
         * Captured before applyChanges changes the pill, so doInBackground can detect a change in
         * the taken state.
         */
        private boolean wasTaken;
        private Calendar date;

        /**
         * Perform save in background thread.
         *
         * @param params Unused.
         *
         * @return No result required.
         */
        @Override
        protected Void doInBackground(Void... params) {
            this.pill.save(context);

            // The reminder alarm is touched only when the taken state changed for the last
            // scheduled day. Unchecking reschedules the reminder, and checking cancels it.
            if (wasTaken != this.pill.isTaken() && date.equals(PillDates.getLastScheduleMidnight(context))){
                if (!this.pill.isTaken()){
                    AlarmScheduler.scheduleEatReminder(context);
                }
                else{
                    AlarmScheduler.cancelEatReminderAlarm(context);
                }
            }

            return null;
        }

        /**
         * Perform post save routines.
         *
         * @param result No result.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Runs before the context field is cleared below.
            ReminderManager.refresh(context);

            this.context = null;
            this.pill = null;
            this.date = null;

            // The dialog closes before the listener is told that the save finished.
            dismissAllowingStateLoss();

            if (listener != null) {
                listener.onSaved();
            }
        }

        /**
         * Perform prior save routines.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Must come before applyChanges, or wasTaken would already hold the new value.
            wasTaken = PillEditDialog.this.pill.isTaken();

            applyChanges();
            showProgress(true);

            this.context = getActivity().getApplicationContext();
            // The same Note object as the dialog's. The changes from applyChanges are what get
            // saved.
            this.pill = PillEditDialog.this.pill;
            this.date = PillEditDialog.this.date;
        }
    }

    /**
     * Callback for saving or cancelling the pill edit.
     */
    public interface PillEditListener {
        /**
         * On save.
         */
        void onSaved();

        /**
         * On cancel.
         */
        void onCancel();
    }
}
