/*
 * Menu fragment for when no calc_id 1 tally is active. One row starts a new tally by opening the
 * header screen with only calcId 1 and then closing the host. The other opens the saved tally
 * history.
 */
package sk.raltelin.woods_converter.fragment.tally;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import sk.raltelin.woods_converter.R;
import sk.raltelin.woods_converter.activity.SelectTallyActivity;
import sk.raltelin.woods_converter.activity.tally.HeaderLogSetActivity;
import sk.raltelin.woods_converter.activity.tally.TallyLogHistory;

public class InactiveTallyFragment extends Fragment 
implements View.OnClickListener{
	/**
	 * Set only for a SelectTallyActivity host. Intents use getActivity(), so only the finish step
	 * needs it.
	 */
	private SelectTallyActivity selectActivity;
	@Override public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof SelectTallyActivity) {
			selectActivity = (SelectTallyActivity) context;
		}
	}
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_record_log_inactive, null);
		v.findViewById(R.id.llSavedRecord).setOnClickListener(this);
		v.findViewById(R.id.llNewRecord).setOnClickListener(this);
		return v;
	}

	@Override public void onClick(View v) {
		switch(v.getId()){
			case R.id.llNewRecord:
				Intent intent = new Intent(getActivity(), HeaderLogSetActivity.class);
				// No tallyId is sent, unlike the active fragments that open this screen for an
				// existing tally.
				intent.putExtra("calcId", 1);
				startActivity(intent);
				// Under another host the header screen still opens, but the current screen stays.
				if (selectActivity != null) {
					selectActivity.finish();
				}
				break;
			case R.id.llSavedRecord:
				// The history opens on top, so back returns here.
				startActivity(new Intent(getActivity(), TallyLogHistory.class));
				break;
		}
	}
}
