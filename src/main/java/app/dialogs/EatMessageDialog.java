/*
 * Asks whether the most recent scheduled pill day has been taken, then records the answer. onStart
 * runs LoadEatDataTask once, and that task reads the pill type and note for the last scheduled
 * midnight. If no pill is due or the day is already marked taken, the dialog closes itself;
 * otherwise it shows the message and enables the buttons. Yes runs SaveEatDataTask, which marks
 * the day taken, refreshes reminders, cancels the eat reminder alarm and may open
 * MainPagerActivity, with both tasks disabling the buttons and showing the progress bar while they
 * run.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tallevel.pillreminder.R;
import com.tallevel.pillreminder.activities.MainPagerActivity;

import java.util.Calendar;

import app.alarms.AlarmScheduler;
import app.alarms.DateFormatter;
import app.alarms.PillDates;
import app.alarms.ReminderDialogs;
import consent.ConsentManager;
import consent.ConsentStatus;
import app.data.Note;
import ui.fragments.DismissibleDialog;
import app.prefs.ReminderPrefs;
import app.reminders.ReminderManager;

public class EatMessageDialog extends DismissibleDialog {

    protected View dialogView;

    protected TextView messageText;
    protected ProgressBar progressBar;
    protected CheckBox showVirtualPackCheckBox;
    /**
     * onStart can run more than once, and this flag limits the load to one per onCreate.
     */
    protected boolean loadStarted = false;

    @Override
    public void onStart() {
        super.onStart();

        // super.onStart() shows the dialog first, so the AlertDialog buttons exist by the time the
        // task's onPreExecute disables them.
        if (!loadStarted) {
            new LoadEatDataTask().execute();
            loadStarted = true;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The no-op listeners are replaced after loading by listeners set directly on the button
        // views. That bypasses AlertDialog's automatic dismiss on click, so Yes can keep the
        // dialog open while SaveEatDataTask runs.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setTitle(DateFormatter.formatTitle(getActivity()))
            .setView(dialogView)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            })
            .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            });

        Dialog dialog = builder.create();
        // The dialog is not cancelable, so it ends only through its buttons or dismissAllowingStateLoss().
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        LayoutInflater inflater = LayoutInflater.from(getContext());

        // Inflated in onCreate, which runs before onCreateDialog hands this view to the builder.
        dialogView = inflater.inflate(R.layout.dialog_fragment_eat_message, null);

        messageText = (TextView)dialogView.findViewById(R.id.contentText);
        progressBar = (ProgressBar)dialogView.findViewById(R.id.progressBar);
        showVirtualPackCheckBox = (CheckBox)dialogView.findViewById(R.id.showPillPackCheckBox);

        // The label is formatted with the Yes string, which ties the checkbox to that button.
        showVirtualPackCheckBox.setText(String.format(getString(R.string.eatShowVirtualPack), getString(R.string.yes)));
        // Every change writes the preference, including the programmatic setChecked in
        // LoadEatDataTask.onPreExecute.
        showVirtualPackCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ReminderPrefs.setShowPillPackAfterSelect(getActivity(), b);
            }
        });

        loadStarted = false;
    }

    /**
     * The constructor and onPreExecute write these fields on the UI thread, doInBackground reads
     * them, and onPostExecute consumes the results.
     */
    class LoadEatDataTask extends AsyncTask<Void, Void, Void>{
        private Context appContext;
        private Calendar calendar;
        private PillDates.PillType pillStatus;
        private Note dayInfo;

        public LoadEatDataTask() {
            // Resolved when the task is built, while getActivity() still returns the host
            // activity.
            calendar = PillDates.getLastScheduleMidnight(getActivity());
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // appContext was set in onPreExecute, which runs on the UI thread before this method.
            pillStatus = PillDates.getPillTypeForDate(appContext, calendar);
            dayInfo = Note.load(appContext, calendar, true);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Cleared before the isAdded() check, so it is dropped on every path.
            appContext = null;

            // The fragment may have been removed while loading; in that case nothing is shown.
            if (!isAdded()) {
                return;
            }

            // The prompt appears only for a day that has a pill (not NO_PILL) and is not yet
            // marked taken; a NO_PILL day or an already taken day closes the dialog with no
            // prompt.
            boolean shouldDoIt = (pillStatus != PillDates.PillType.NO_PILL && !dayInfo.isTaken());

            if (!shouldDoIt) {
                // The AllowingStateLoss variant is used because this can run after the activity
                // has saved its state, when a plain dismiss throws.
                dismissAllowingStateLoss();
            }
            else {
                // A note, when present, is appended after a blank line with a localized label.
                messageText.setText(DateFormatter.formatMessage(getActivity(), calendar) + (dayInfo.getNote() != null ? "\n\n" + getActivity().getString(R.string.note) + ": " + dayInfo.getNote() : ""));
                messageText.setVisibility(View.VISIBLE);
                showVirtualPackCheckBox.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

                ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);

                ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // SaveEatDataTask.onPreExecute disables both buttons right away, so one
                        // tap starts one save.
                        new SaveEatDataTask(calendar).execute();
                    }
                });

                ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This only closes the dialog; nothing is recorded for No.
                        dismiss();
                    }
                });
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs synchronously inside execute() on the UI thread, before doInBackground.
            messageText.setVisibility(View.GONE);
            showVirtualPackCheckBox.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);

            showVirtualPackCheckBox.setChecked(ReminderPrefs.isShowPillPackAfterSelect(getActivity()));

            // Captured here for doInBackground and cleared in onPostExecute.
            appContext = getActivity().getApplicationContext();
        }
    }

    /**
     * Marks the given day taken, then updates reminders and decides whether to open the pill pack
     * screen.
     */
    class SaveEatDataTask extends AsyncTask<Void, Void, Void> {
        private Context appContext;
        private Calendar calendar;

        public SaveEatDataTask(Calendar calendar) {
            this.calendar = calendar;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // calendar is the same day that LoadEatDataTask prompted for.
            Note.setTaken(appContext, calendar, true);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The refresh and the reminder cancel run before the isAdded() check, so they happen even
            // when the UI part is skipped.
            ReminderManager.refresh(appContext);
            AlarmScheduler.cancelEatReminderAlarm(appContext);

            appContext = null;

            if (!isAdded()) {
                return;
            }

            // The pack screen opens when the box is ticked, or when reminder dialogs are active
            // and the consent status is anything but UNKNOWN.
            boolean mustShowPillPack = showVirtualPackCheckBox.isChecked() ||
                (ReminderDialogs.getReminderDialogs(getActivity()).isActive(getActivity()) && ConsentManager.getInstance().getStatus() != ConsentStatus.UNKNOWN);
            if (mustShowPillPack) {
                Intent intent = new Intent(getActivity(), MainPagerActivity.class);
                getActivity().startActivity(intent);
            }

            // Both branches close the dialog, after any activity launch.
            dismissAllowingStateLoss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            messageText.setVisibility(View.GONE);
            showVirtualPackCheckBox.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);

            // Set before doInBackground uses it; onPostExecute also passes it to the reminder
            // refresh and alarm cancel.
            appContext = getActivity().getApplicationContext();
        }
    }
}
