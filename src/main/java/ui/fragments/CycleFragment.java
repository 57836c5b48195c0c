/*
 * Shows one pill cycle as CycleView nodes, picking the cycle from the page stored in the
 * fragment's arguments relative to today's page. Each onResume, each pill-eaten broadcast and each
 * save in the edit dialog starts a CycleLoadTask. That task builds the nodes on a background
 * thread and hands them to the view. All running tasks share loadingCount, which drives the
 * activity's indeterminate progress indicator: a task raises it in onPreExecute and lowers it in
 * onPostExecute or onCancelled.
 */
package ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tallevel.pillreminder.R;
import com.tallevel.pillreminder.customviews.CycleView;

import app.data.Note;

import app.dialogs.PillEditDialog;

import app.alarms.PillDates;

import java.util.Calendar;

import app.prefs.ReminderPrefs;

import app.util.AppUtil;
import app.util.DateTimeUtil;

public class CycleFragment extends Fragment {
	/**
	 * Bundle key that newInstance writes and onCreate reads back.
	 */
	private static String currentPageKey = "current_page";
	
	/**
	 * Counts load tasks started but not yet finished; the progress indicator stays visible while
	 * it is above zero.
	 */
	protected int loadingCount = 0;
	
	protected int currentPage;
	
	protected CycleView cycleView;
	
	/**
	 * Clicking a node opens the edit dialog for that node's date, and a save reloads the whole
	 * cycle so the change shows.
	 */
	protected CycleView.OnNodeClickedListener nodeClickListener = new CycleView.OnNodeClickedListener() {
		@Override
		public void onNodeClicked(final CycleView.Node node) {
			PillEditDialog.newInstance(node.date).setListener(new PillEditDialog.PillEditListener() {
				@Override
				public void onCancel() {}
				
				@Override
				public void onSaved() {
					new CycleLoadTask().execute();					
				}
			}).show(getActivity().getSupportFragmentManager(), "pillEdit");							
		}
	};
	
	protected BroadcastReceiver wearEatenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			AppUtil.doNothing("mWearableBroadcastReceiver -> onReceive");
			// Only the pill-eaten action triggers a reload; any other action that reaches this
			// receiver is ignored.
			if ("WearActionReceiver.broadcast.PILL_EATEN".equals(intent.getAction())) {
				new CycleLoadTask().execute();							
			}
		}
	};
	
	/**
	 * Today's page index, which CycleLoadTask subtracts from currentPage to decide how many whole
	 * cycles to shift.
	 */
	public static int getTodayPage(final Context context) {
		final int cycleLength = getCycleLength(context);
		// Gives 0 or 1. For example, with a 28-day cycle a start 30 days ago gives 1,
		// and a start 10 days ago gives 0.
		return (DateTimeUtil.daysBetween(ReminderPrefs.getStartDate(context), DateTimeUtil.todayAt(0, 0).getTime()) >= cycleLength) ? 1 : 0;
	}

	/**
	 * The cycle is the pill type's total count capped at 28; for example 21 pills give 21 and 91
	 * give 28.
	 */
	public static int getCycleLength(final Context context) {
		return Math.min(ReminderPrefs.getPillType(context).getTotalPills(), 28);
	} 
	
	/**
	 * Use this factory instead of the constructor, because onCreate reads the page from the
	 * arguments and fails without them.
	 */
	public static CycleFragment newInstance(final int currentPage) {
		final CycleFragment fragment = new CycleFragment();
		
		final Bundle args = new Bundle();
		args.putInt(CycleFragment.currentPageKey, currentPage);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The receiver is registered in onResume and removed here. Keep these two calls paired.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.wearEatenReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume picks up changes made while the fragment was hidden.
		new CycleLoadTask().execute();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.wearEatenReceiver, new IntentFilter("WearActionReceiver.broadcast.PILL_EATEN"));
	}

	@Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.currentPage = getArguments().getInt(CycleFragment.currentPageKey);
    }
	
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_cycle, container, false);

        this.cycleView = rootView.findViewById(R.id.cycle_view);
        this.cycleView.setOnNodeClickedListener(this.nodeClickListener);
        
        return rootView;
    }

	/**
	 * Builds one node per day of the selected cycle, starting from the first day of that cycle.
	 */
	class CycleLoadTask extends AsyncTask<Void, Void, CycleView.Node[]> {
		protected FragmentActivity activity;

		// Before running code in separate thread
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The activity is captured on the UI thread and reused by doInBackground and the
			// completion callbacks.
			this.activity = CycleFragment.this.getActivity();

			if (this.activity != null) {
				CycleFragment.this.loadingCount++;
				this.activity.setProgressBarIndeterminateVisibility(CycleFragment.this.loadingCount > 0);
			} else {
				// Without an activity nothing was counted, so onCancelled sees a null activity and
				// leaves loadingCount alone.
				this.cancel(false);
			}
		}

		// The code to be executed in a background thread.
		@Override
		protected CycleView.Node[] doInBackground(final Void... params) {
			if (!ReminderPrefs.isActive(this.activity)) {
				// The null result still reaches onPostExecute and is passed to setNodes.
				return null; // No pills if the reminder is deactivated
			}
			
			final int todayPage = getTodayPage(this.activity);
			final Calendar date = PillDates.getPeriodStart(this.activity);
			final int cycleLength = getCycleLength(this.activity);
			
			// Moves the period start forward in whole cycles until today falls inside the cycle.
			// For example, a start 60 days ago with length 28 moves to 32 days ago and then to 4
			// days ago. A start in the future leaves the loop without running.
			while(DateTimeUtil.daysBetween(date.getTime(), DateTimeUtil.todayAt(0, 0).getTime()) >= cycleLength) {
				DateTimeUtil.addDaysAtHour(date, cycleLength, 0);
			}
			
			// Shifts by whole cycles from the current cycle. For example, page 2 with a value of 1
			// from getTodayPage gives +28 days.
			final int cycleOffset = CycleFragment.this.currentPage - todayPage;
			
			if (cycleOffset != 0) {
				final int daysOffset = cycleOffset * cycleLength;
				DateTimeUtil.addDaysAtHour(date, daysOffset, 0);
			}
			
			// If the loop stops early, the rest of the entries stay null.
			final CycleView.Node[] nodes = new CycleView.Node[cycleLength];
			
			for (int i = 0; i < cycleLength; i++) {
				if (this.isCancelled()) {
					break;
				}
				
				// Stops when the fragment has lost its activity during the load.
				if (CycleFragment.this.getActivity() == null)
				{
					cancel(false);
					break;
				}

				final PillDates.PillType pillType = PillDates.getPillTypeForDate(this.activity, date);
				
				final Note pillRecord = Note.load(this.activity, date, true);

				nodes[i] = new CycleView.Node();
				// The clone is needed because date is advanced on every pass; without it all nodes
				// would share one Calendar that ends up past the cycle.
				nodes[i].date = (Calendar)date.clone();
				nodes[i].enabled = (pillType != PillDates.PillType.NO_PILL);
				nodes[i].pending = (pillType == PillDates.PillType.PLACEBO_PILL);
				// A day with no pill never counts as taken, even if its record says so.
				nodes[i].taken = nodes[i].enabled && pillRecord.isTaken();
				nodes[i].hasNote = (pillRecord.getNote() != null);
				
				DateTimeUtil.addDaysAtHour(date, 1, 0);
			}
			
			return nodes;
		}

		// After getting the result
		@Override
		protected void onPostExecute(final CycleView.Node[] result) {
			super.onPostExecute(result);

			// A cancelled task is handled in onCancelled, which also lowers the count.
			if (this.isCancelled()) {
				return;
			}

			CycleFragment.this.loadingCount--;
			this.activity.setProgressBarIndeterminateVisibility(CycleFragment.this.loadingCount > 0);

			CycleFragment.this.cycleView.setNodes(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			
			// The activity is null only when onPreExecute cancelled the task before raising the
			// count.
			if (this.activity != null) {
				CycleFragment.this.loadingCount--;
				this.activity.setProgressBarIndeterminateVisibility(CycleFragment.this.loadingCount > 0);
			}
		};
	}
}
