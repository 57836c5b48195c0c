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

import broadcast.BroadcastManager;

import com.tallevel.pillreminder.R;
import com.tallevel.pillreminder.customviews.CycleView;

import db.PillDatabase;
import db.PillRecord;

import app.dialogs.PillEditDialog;

import app.alarms.PillDates;

import java.util.Calendar;

import app.prefs.ReminderPrefs;

import app.util.AppUtil;
import app.util.DateTimeUtil;

public class CycleFragment extends Fragment {
	private static String currentPageKey = "current_page";
	
	/**
	 * Number of load tasks that started with an activity and have not finished. The progress
	 * indicator shows while this is above zero.
	 */
	protected int loadingCount = 0;
	
	protected int currentPage;
	
	protected CycleView cycleView;
	
	protected CycleView.OnNodeClickedListener nodeClickListener = new CycleView.OnNodeClickedListener() {
		@Override
		public void onNodeClicked(final CycleView.Node2 node) {
			PillEditDialog.newInstance(node.date).setListener(new PillEditDialog.PillEditListener() {
				@Override
				public void onCancel() {}
				
				@Override
				public void onSaved() {
					new CycleLoadTask().execute();					
				}
			}).e2(n().z(), "pillEdit");							
		}
	};
	
	protected BroadcastReceiver wearEatenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			AppUtil.doNothing("mWearableBroadcastReceiver -> onReceive");
			if ("WearActionReceiver.broadcast.PILL_EATEN".equals(intent.getAction())) {
				new CycleLoadTask().execute();							
			}
		}
	};
	
	public static int getPillsTakenToday(final Context context) {
		final int cycleLength = getCycleLength(context);
		// Gives 0 or 1, not a count. For example, with a 28-day cycle a start 30 days ago gives 1,
		// and a start 10 days ago gives 0.
		final int port = (DateTimeUtil.daysBetween(ReminderPrefs.getStartDate(context), DateTimeUtil.todayAt(0, 0).getTime()) >= cycleLength) ? 1 : 0;
		return port;
	}

	public static int getCycleLength(final Context context) {
		// Capped at 28, so no more than 28 nodes are ever built.
		final int cycleLength = Math.min(ReminderPrefs.getPillType(context).getCycleLength(), 28);
		return cycleLength;
	} 
	
	public static CycleFragment newInstance(final int currentPage) {
		final CycleFragment fragment = new CycleFragment();
		
		final Bundle args = new Bundle();
		args.putInt(CycleFragment.currentPageKey, currentPage);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void H0() {
		super.H0();
		// The receiver is registered in M0 and removed here. Keep these two calls paired.
		BroadcastManager.getInstance(n()).unregisterReceiver(this.wearEatenReceiver);
	}

	@Override
	public void M0() {
		super.M0();
		new CycleLoadTask().execute();
		BroadcastManager.getInstance(n()).registerReceiver(this.wearEatenReceiver, new IntentFilter("WearActionReceiver.broadcast.PILL_EATEN"));
	}

	@Override
    public void r0(final Bundle savedInstanceState) {
        super.r0(savedInstanceState);

        // Page value comes from the arguments set in newInstance.
        this.currentPage = s().getInt(CycleFragment.currentPageKey);
    }
	
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_cycle, container, false);

        this.cycleView = rootView.findViewById(R.id.cycle_view);
        this.cycleView.setOnNodeClickedListener(this.nodeClickListener);
        
        return rootView;
    }

	class CycleLoadTask extends AsyncTask<Void, Void, CycleView.Node2[]> {
		protected FragmentActivity activity;

		// Before running code in separate thread
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The activity is captured on the UI thread. Without one, the task is cancelled before
			// loadingCount is raised.
			this.activity = CycleFragment.this.n();

			if (this.activity != null) {
				CycleFragment.this.loadingCount++;
				this.activity.setProgressBarIndeterminateVisibility(CycleFragment.this.loadingCount > 0);
			} else {
				this.cancel(false);
			}
		}

		// The code to be executed in a background thread.
		@Override
		protected CycleView.Node2[] doInBackground(final Void... params) {
			if (!ReminderPrefs.isActive(this.activity)) {
				// A null result reaches setNodes in onPostExecute.
				return null; // No pills if the reminder is deactivated
			}
			
			final int pillsTakenToday = getPillsTakenToday(this.activity);
			final Calendar date = PillDates.getPeriodStart(this.activity);
			final int cycleLength = getCycleLength(this.activity);
			
			// Moves forward by whole cycles until today is inside the cycle. For example, a start
			// 60 days ago with length 28 moves twice and ends 4 days ago.
			while(DateTimeUtil.daysBetween(date.getTime(), DateTimeUtil.todayAt(0, 0).getTime()) >= cycleLength) {
				DateTimeUtil.addDays(date, cycleLength, 0);
			}
			
			// Shifts by whole cycles from the current cycle. For example, page 2 with a value of 1
			// from getPillsTakenToday gives +28 days.
			final int pillsOffset = CycleFragment.this.currentPage - pillsTakenToday;
			
			if (pillsOffset != 0) {
				final int daysOffset = pillsOffset * cycleLength;
				DateTimeUtil.addDays(date, daysOffset, 0);
			}
			
			final CycleView.Node2[] nodes = new CycleView.Node2[cycleLength];
			
			// Open and close happen under the shared lock. A break still reaches close.
			synchronized (PillDatabase.lock) {
				PillDatabase.open(this.activity);
				
				for (int i = 0; i < cycleLength; i++) {
					if (this.isCancelled()) {
						break;
					}
					
					// If the activity is gone, the task stops early and the remaining array slots
					// stay null.
					if (CycleFragment.this.n() == null)
					{
						cancel(false);
						break;
					}

					final PillDates.PillType pillType = PillDates.getPillTypeForDate(this.activity, date);
					
					final PillRecord pillRecord = PillRecord.getRecord(this.activity, date, true);

					nodes[i] = new CycleView.Node2();
					nodes[i].date = (Calendar)date.clone();
					nodes[i].enabled = (pillType != PillDates.PillType.NO_PILL);
					nodes[i].pending = (pillType == PillDates.PillType.PLACEBO_PILL);
					// Only enabled days can count as taken.
					nodes[i].taken = nodes[i].enabled && pillRecord.isTaken();
					nodes[i].hasNote = (pillRecord.getNote() != null);
					
					DateTimeUtil.addDays(date, 1, 0);
				}

				PillDatabase.close();
			}
			
			return nodes;
		}

		// After getting the result
		@Override
		protected void onPostExecute(final CycleView.Node2[] result) {
			super.onPostExecute(result);

			// A cancelled task adjusts the counter in onCancelled instead.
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
			
			// Decrements only when onPreExecute incremented, which happens only when the activity
			// was non-null.
			if (this.activity != null) {
				CycleFragment.this.loadingCount--;
				this.activity.setProgressBarIndeterminateVisibility(CycleFragment.this.loadingCount > 0);
			}
		};
	}
}
