/*
 * Renders one troubleshooting page, chosen by the layout resource ID that newInstance stores and
 * onCreate requires. onCreateView inflates that layout and then, depending on the page, fills the
 * description's format placeholder, tints a button with the theme's colorPrimaryDark, or wires the
 * reminders-as-alarms button. onResume rechecks battery optimization or notification state for
 * those two pages, so exactly one of the action button or the confirmation text is shown.
 */
package ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tallevel.pillreminder.R;

import app.alarms.AlarmScheduler;
import app.alarms.ThemeUtils;

import app.prefs.PrefUtil;
import app.prefs.ReminderPrefs;

import app.util.AppUtil;

public class TroubleshootingFragment extends Fragment {
	/**
	 * Set in onCreate; onCreateView and onResume both branch on it.
	 */
	private int layoutResId;
	
	public static TroubleshootingFragment newInstance(final int layoutResId) {
		final TroubleshootingFragment fragment = new TroubleshootingFragment();
		
		final Bundle args = new Bundle();
		// This key must match the one onCreate checks, or creation throws.
		args.putInt("layout_res_id", layoutResId);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Visibility is recomputed on every onResume call. When getView() is null, nothing changes.
		if (this.layoutResId == R.layout.fragment_troubleshooting_battery_optimization) {
			if (this.getView() != null) {
				// When optimization is on, the disable button shows and the confirmation is
				// hidden; when it is off, the reverse.
				final boolean optimized = AppUtil.isBatteryOptimized(this.getActivity());

				this.getView().findViewById(R.id.disableBatteryOptimizationButton).setVisibility(optimized ? View.VISIBLE : View.GONE);
				this.getView().findViewById(R.id.batteryOptimizationAlreadyDisabledTextView).setVisibility(optimized ? View.GONE : View.VISIBLE);
			}
		} else if (this.layoutResId == R.layout.fragment_troubleshooting_notifications_disabled) {
			if (this.getView() != null) {
				final boolean notificationsEnabled = AppUtil.areNotificationsEnabled(this.getActivity());

				this.getView().findViewById(R.id.enableNotificationsButton).setVisibility(notificationsEnabled ? View.GONE : View.VISIBLE);
				this.getView().findViewById(R.id.notificationsAlreadyEnabledTextView).setVisibility(notificationsEnabled ? View.VISIBLE : View.GONE);
			}
		}
	}

    /**
     * A layout without the given button is skipped without error.
     */
    protected void setButtonTextColor(final View rootView, final int buttonId) {
		final Button button = rootView.findViewById(buttonId);
		
		if (button != null) {
			button.setTextColor(ThemeUtils.resolveColor(getContext(), com.huawei.hms.ads.fat.R.attr.colorPrimaryDark));
		}
    }
    
    /**
     * The layout must contain both views, since neither is checked for null. Once the setting is
     * on, the text shows; otherwise the button shows.
     */
    protected void setupAlarmsSetting(final View rootView) {
    	final Button button = rootView.findViewById(R.id.scheduleRemindersAsAlarmsButton);
    	final TextView settingText = rootView.findViewById(R.id.settingEnabledText);

    	final boolean enabled = ReminderPrefs.isScheduleRemindersAsAlarms(getContext());
    	button.setVisibility(enabled? View.GONE : View.VISIBLE);
    	settingText.setVisibility(enabled? View.VISIBLE : View.GONE);
    	
    	// A click listener is attached only while the button is visible.
    	if (button.getVisibility() == View.VISIBLE) {
    		this.setButtonTextColor(rootView, R.id.scheduleRemindersAsAlarmsButton);
    		
        	button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					PrefUtil.putBoolean(getContext(), "schedule_reminders_as_alarms", true);
					// Rescheduling right after storing the flag makes the existing reminders
					// follow the new setting. The views are then swapped in place without
					// inflating again.
					AlarmScheduler.rescheduleAllAlarms(getContext());
					button.setVisibility(View.GONE);
					settingText.setVisibility(View.VISIBLE);
				}
			});
    	}
    }
    
	/**
	 * The TextView's text from the layout is the format string; for example "%1$s" with the app
	 * name gives the name. Apply it only once per inflated view, because a second call would
	 * reformat text that is already filled in.
	 */
	protected void setFormattedText(final View rootView, final int id, final Object... params) {
		final TextView textView = rootView.findViewById(id);
		
		textView.setText(String.format(textView.getText().toString(), params));
	}
	
	@Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (!getArguments().containsKey("layout_res_id")) {
        	throw new RuntimeException("Fragment must contain a \"layout_res_id\" argument!");
        }
        this.layoutResId = getArguments().getInt("layout_res_id");
	}
	
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
		// Uses the activity's inflater, so the fragment must be attached here.
		final View rootView = this.getActivity().getLayoutInflater().inflate(this.layoutResId, container, false);

		// Layouts not listed here are shown just as they were inflated.
		switch (this.layoutResId) {
		case R.layout.fragment_troubleshooting_force_stop:
			this.setFormattedText(rootView, R.id.description, this.getString(com.huawei.hms.ads.fat.R.string.app_name));
			break;
		case R.layout.fragment_troubleshooting_battery_optimization:
			this.setFormattedText(rootView, R.id.description, this.getString(com.huawei.hms.ads.fat.R.string.app_name));
			this.setButtonTextColor(rootView, R.id.disableBatteryOptimizationButton);
			break;
		case R.layout.fragment_troubleshooting_task_killers:
			this.setFormattedText(rootView, R.id.description, this.getString(com.huawei.hms.ads.fat.R.string.app_name));
			break;
		case R.layout.fragment_troubleshooting_external_sd:
			this.setFormattedText(rootView, R.id.description, this.getString(com.huawei.hms.ads.fat.R.string.app_name));
			break;
		case R.layout.fragment_troubleshooting_reminders_as_alarms:
			final TextView settingTextView = rootView.findViewById(R.id.settingEnabledText);
			// The two strings go on separate lines, and the text is set before setupAlarmsSetting
			// decides whether it is visible.
			settingTextView.setText(String.format("%1$s\n%2$s", this.getString(R.string.setting_enabled),this.getString(R.string.can_change_value_settings)));
			this.setupAlarmsSetting(rootView);
			break;
		case R.layout.fragment_troubleshooting_more_info:
			this.setButtonTextColor(rootView, R.id.moreInfoButton);
			break;
		case R.layout.fragment_troubleshooting_reread:
			this.setFormattedText(rootView, R.id.description, this.getString(R.string.troubleshooting));
			break;
		}
	
		return rootView;
    }
}
