/*
 * Lists the notes of one year, picked from a spinner in the toolbar. onResume rebuilds the spinner
 * with the current year and the five before it. Each selection starts a LoadNotesTask, which loads
 * that year's notes off the main thread and fills or refills the NoteAdapter, showing an empty
 * message when there are none. Tapping a note opens PillEditDialog for the note's date, and saving
 * reloads the year last loaded. When ads are allowed, a banner is set up once in onCreate and is
 * paused, resumed and destroyed with the activity.
 */
package com.tallevel.pillreminder.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.tallevel.pillreminder.R;

import ads.AdManager;
import app.ads.AdsManager;
import app.dialogs.PillEditDialog;
import app.util.DateTimeUtil;
import app.util.DialogUtil;
import app.alarms.ThemeUtils;

import app.data.Note;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class NoteListActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    protected View adBannerBorder;
    protected ListView notesList;
    protected TextView noNotesTextView;
    protected Spinner yearSpinner;
    protected FrameLayout adWrapper;
    protected NoteAdapter adapter;

    /**
     * Holds -1 until the first load completes. onResume's range check fails for -1, so the spinner
     * stays on its first entry, the current year.
     */
    protected int selectedYear = -1;
    protected AdManager adManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setTheme(ThemeUtils.getCurrentTheme(this));

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_note_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        noNotesTextView = findViewById(R.id.noNotesTextView);
        // Built with the action bar's themed context so it matches the toolbar. It is added after
        // the title, which ends in a separator for it.
        yearSpinner = new Spinner(getSupportActionBar().getThemedContext());
        yearSpinner.setOnItemSelectedListener(this);
        toolbar.addView(yearSpinner);
        getSupportActionBar().setTitle(getString(R.string.notes) + " - ");

        notesList = findViewById(R.id.list);
        notesList.setOnItemClickListener(itemClickListener);

        adManager = new AdManager();

        // adWrapper and adBannerBorder are looked up only here, so they stay null when ads are not
        // shown; nothing else in this class reads them.
        if (AdsManager.shouldShowAds(this)) {
            adWrapper = findViewById(R.id.adWrapper);
            adBannerBorder = findViewById(R.id.adBannerBorder);

            adWrapper.setVisibility(View.VISIBLE);
            adBannerBorder.setVisibility(View.VISIBLE);

            if (adWrapper.getChildCount() == 0) {
                adManager.load(this, getString(R.string.ad_unit_banner_notes));

                ViewGroup.LayoutParams layoutParams = adWrapper.getLayoutParams();
                layoutParams.height = (int) DialogUtil.dpToPx(adManager.getHeight(this), this);
                adWrapper.setLayoutParams(layoutParams);

                adWrapper.addView(adManager.getView());
                adManager.start(this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (adManager != null) {
            adManager.destroy();
        }

        adManager = null;

        super.onDestroy();
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, View view, int position, long id) {
        // Spinner entries are the year strings built in onResume, so parsing them succeeds.
        final int pickedYear = Integer.parseInt((String) parent.getItemAtPosition(position));

        // The list is scrolled to the top only when the year changes. selectedYear is updated
        // after the load, so onSaved reloads the year actually shown.
        new LoadNotesTask(pickedYear) {

            @Override
            protected void onPostExecute(ArrayList<Note> notes) {
                super.onPostExecute(notes);

                if (pickedYear != selectedYear){
                    notesList.setSelectionAfterHeaderView();
                }

                selectedYear = pickedYear;
            }

        }.execute();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if(item.getItemId() == android.R.id.home){
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        if (adManager != null) {
            adManager.pause();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (adManager != null) {
            adManager.resume();
        }

        // With current year Y, the range is Y-5 to Y: six entries stored newest first, so year y
        // sits at index Y - y. For example, Y-2 is at index 2.
        int startYear = Calendar.getInstance().get(Calendar.YEAR) - 5;
        int endYear = Calendar.getInstance().get(Calendar.YEAR);

        String[] years = new String[endYear - startYear + 1];
        for (int i = endYear; i >= startYear; i--){
            years[endYear - i] = String.valueOf(i);
        }

        ArrayAdapter<String> yearAdapter = new ArrayAdapter<>(getSupportActionBar().getThemedContext(), R.layout.spinner_item, years);
        yearAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        // Rebuilt on every resume, so the range follows the current year. The year shown before
        // stays selected while it is in the range.
        yearSpinner.setAdapter(yearAdapter);
        // A year that has dropped below the range leaves the spinner on its default first entry.
        if (selectedYear >= startYear) yearSpinner.setSelection(endYear - selectedYear);
    }

    protected AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions follow the displayed order, and NoteAdapter.getItem maps them back to the
            // underlying list. The note's timestamp is turned into a date and passed to the
            // dialog.
            Note note = adapter.getItem(position);
            PillEditDialog dialog = PillEditDialog.newInstance(DateTimeUtil.fromDate(Note.toDate(note.getTimestamp())));

            dialog.setListener(new PillEditDialog.PillEditListener(){

                @Override
                public void onSaved(){
                    // Reloads the currently selected year so an edit shows in the list; cancelling
                    // changes nothing.
                    new LoadNotesTask(selectedYear).execute();
                }

                @Override
                public void onCancel(){

                }
            });

            dialog.show(getSupportFragmentManager(), "pillEdit");
        }
    };

    /**
     * Holds the loaded notes and presents them in reverse list order.
     */
    static class NoteAdapter extends ArrayAdapter<Note> {

        protected List<Note> items;

        public NoteAdapter(Context context, List<Note> items){
            super(context, R.layout.activity_note_list_row, R.id.titleTextView, items);

            this.items = items;
        }

        // Notes are shown newest first
        @Override
        public Note getItem(int position) {
            // With three notes, position 0 returns element 2 and position 2 returns element 0.
            // getView and the click listener both go through this method, so rows and clicks use
            // the same order.
            return super.getItem(getCount() - 1 - position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View row;
            ViewHolder holder;

            // Recycled rows are reused. The ViewHolder is kept in the row's tag, so the two text
            // views are looked up once per row view.
            if (convertView == null){
                row = inflater.inflate(R.layout.activity_note_list_row, parent, false);
            } else {
                row = convertView;
            }

            holder = (ViewHolder) row.getTag();
            if (holder == null) {
                holder = new ViewHolder(row);
                row.setTag(holder);
            }

            Note note = getItem(position);

            holder.titleView.setText(note.getTitle(getContext()));
            holder.descriptionView.setText(note.getNote());
            // The extra top space goes only above the first displayed row. It is set both ways
            // because a recycled row may carry the other state.
            row.findViewById(R.id.topSpace).setVisibility(position == 0 ? View.VISIBLE : View.GONE);

            return row;
        }

        class ViewHolder {
            TextView titleView;
            TextView descriptionView;

            ViewHolder(View view) {
                titleView = (TextView) view.findViewById(R.id.titleTextView);
                descriptionView = (TextView) view.findViewById(R.id.descTextView);
            }
        }
    }

    /**
     * doInBackground runs on a worker thread. onPreExecute, onPostExecute and onCancelled run on
     * the main thread, where the progress indicator is switched on and off.
     */
    class LoadNotesTask extends AsyncTask<Void, Void, ArrayList<Note>> {
        protected int year;

        public LoadNotesTask(int year){
            this.year = year;
        }

        @Override
        protected ArrayList<Note> doInBackground(Void... params) {
            return Note.loadForYear(NoteListActivity.this, year, true);
        }

        @Override
        protected void onPostExecute(ArrayList<Note> result){
            super.onPostExecute(result);

            // The first result builds the adapter around that list. Later results are copied into
            // the existing adapter after clear, so the ListView keeps one adapter.
            if (NoteListActivity.this.adapter == null){
                NoteListActivity.this.adapter = new NoteAdapter(NoteListActivity.this, result);
                NoteListActivity.this.notesList.setAdapter(adapter);
            } else {
                NoteListActivity.this.adapter.clear();
                for (Note note : result) {
                    NoteListActivity.this.adapter.add(note);
                }
                NoteListActivity.this.adapter.notifyDataSetChanged();
            }
            // The empty message and the list never show together; the result size decides which
            // one is visible.
            NoteListActivity.this.noNotesTextView.setVisibility(result.size() == 0 ? View.VISIBLE : View.GONE);
            NoteListActivity.this.notesList.setVisibility(result.size() != 0 ? View.VISIBLE : View.GONE);

            setProgressBarIndeterminateVisibility(false);
        }

        @Override
        protected void onCancelled(){
            super.onCancelled();
            setProgressBarIndeterminateVisibility(false);
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            setProgressBarIndeterminateVisibility(true);
        }
    }

}
