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

import alarms.AlarmScheduler;
import app.alarms.DateFormatter;
import app.alarms.PillDates;
import app.alarms.ReminderDialogs;
import consent.ConsentManager;
import consent.ConsentStatus;
import data.Note;
import ui.fragments.DismissibleDialog;
import app.prefs.ReminderPrefs;
import refresh.StatusRefresher;

/**
 * Asks whether the pill for the last scheduled day was taken. It closes itself without asking when
 * no pill is due or the day is already marked taken.
 */
public class EatMessageDialog extends DismissibleDialog {

    protected View dialogView;

    protected TextView messageText;
    protected ProgressBar progressBar;
    protected CheckBox showVirtualPackCheckBox;
    /**
     * O0 can run more than once, and this flag limits the load to one per r0.
     */
    protected boolean loadStarted = false;

    @Override
    public void O0() {
        super.O0();

        if (!loadStarted) {
            new LoadEatDataTask().execute();
            loadStarted = true;
        }
    }

    @Override
    public Dialog X1(Bundle savedInstanceState) {
        // The listeners given to the builder do nothing. LoadEatDataTask sets the real button
        // handlers once the day is known.
        AlertDialog.Builder builder = new AlertDialog.Builder(n())
            .n(DateFormatter.formatTitle(n()))
            .o(dialogView)
            .k(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            })
            .i(T(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            });

        Dialog dialog = builder.a();
        // The dialog is not cancelable, so it ends only through its buttons or T1().
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void r0(Bundle savedInstanceState) {

        super.r0(savedInstanceState);

        LayoutInflater inflater = LayoutInflater.from(u());

        dialogView = inflater.inflate(R.layout.dialog_fragment_eat_message, null);

        messageText = (TextView)dialogView.findViewById(R.id.contentText);
        progressBar = (ProgressBar)dialogView.findViewById(R.id.progressBar);
        showVirtualPackCheckBox = (CheckBox)dialogView.findViewById(R.id.showPillPackCheckBox);

        // format puts the yes label into the checkbox text.
        showVirtualPackCheckBox.setText(String.format(T(R.string.eatShowVirtualPack), T(R.string.yes)));
        showVirtualPackCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Saved on every change, including the setChecked in LoadEatDataTask's
                // onPreExecute, which writes the stored value back.
                ReminderPrefs.setShowPillPackAfterSelect(n(), b);
            }
        });

        loadStarted = false;
    }

    class LoadEatDataTask extends AsyncTask<Void, Void, Void>{
        private Context appContext;
        private Calendar calendar;
        private PillDates.PillType pillStatus;
        private Note dayInfo;

        public LoadEatDataTask() {
            // Computed on the UI thread when the task is created.
            calendar = PillDates.getLastScheduleMidnight(n());
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // appContext is set in onPreExecute, which always runs before this.
            pillStatus = PillDates.getPillTypeForDate(appContext, calendar);
            dayInfo = Note.getForDay(appContext, calendar, true);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Cleared before the a0() check, so it is dropped on every path.
            appContext = null;

            if (!a0()) {
                return;
            }

            // Thanks to the short-circuit &&, dayInfo is only read when a pill is due.
            boolean shouldDoIt = (pillStatus != PillDates.PillType.NO_PILL && !dayInfo.isTaken());

            if (!shouldDoIt) {
                T1();
            }
            else {
                // A note, when present, is appended after a blank line.
                messageText.setText(DateFormatter.formatMessage(n(), calendar) + (dayInfo.getNote() != null ? "\n\n" + n().getString(R.string.note) + ": " + dayInfo.getNote() : ""));
                messageText.setVisibility(View.VISIBLE);
                showVirtualPackCheckBox.setVisibility(View.VISIBLE);
                // The buttons disabled in onPreExecute are enabled only here, after the day is
                // known.
                progressBar.setVisibility(View.GONE);

                ((AlertDialog) V1()).n(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                ((AlertDialog) V1()).n(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);

                ((AlertDialog) V1()).n(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the same calendar that was checked, so the taken mark goes to
                        // that day.
                        new SaveEatDataTask(calendar).execute();
                    }
                });

                ((AlertDialog) V1()).n(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        S1();
                    }
                });
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            messageText.setVisibility(View.GONE);
            showVirtualPackCheckBox.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            ((AlertDialog) V1()).n(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            ((AlertDialog) V1()).n(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);

            showVirtualPackCheckBox.setChecked(ReminderPrefs.isShowPillPackAfterSelect(n()));

            appContext = n().getApplicationContext();
        }
    }

    class SaveEatDataTask extends AsyncTask<Void, Void, Void> {
        private Context appContext;
        private Calendar calendar;

        public SaveEatDataTask(Calendar calendar) {
            this.calendar = calendar;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Note.setTaken(appContext, calendar, true);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The refresh and the reminder cancel run before the a0() check, so they happen even
            // when the UI part is skipped.
            StatusRefresher.refresh(appContext);
            AlarmScheduler.cancelEatReminderAlarm(appContext);

            appContext = null;

            if (!a0()) {
                return;
            }

            // The pack is shown when the checkbox is ticked, or when reminder dialogs are active
            // and the consent status is known.
            boolean mustShowPillPack = showVirtualPackCheckBox.isChecked() ||
                (ReminderDialogs.getReminderDialogs(n()).isActive(n()) && ConsentManager.getInstance().getStatus() != ConsentStatus.UNKNOWN);
            if (mustShowPillPack) {
                Intent intent = new Intent(n(), MainPagerActivity.class);
                n().startActivity(intent);
            }

            T1();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Hiding the content and disabling the buttons keeps a second save from starting while
            // this one runs.
            messageText.setVisibility(View.GONE);
            showVirtualPackCheckBox.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            ((AlertDialog) V1()).n(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            ((AlertDialog) V1()).n(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);

            appContext = n().getApplicationContext();
        }
    }
}
