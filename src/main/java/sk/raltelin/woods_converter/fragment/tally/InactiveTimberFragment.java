/*
 * Menu fragment for when no calc_id 70 tally is active. "New" opens the header screen with calcId
 * 70 only and finishes the host. "Saved" opens the timber volume history on top of it.
 */
package sk.raltelin.woods_converter.fragment.tally;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import sk.raltelin.woods_converter.R;
import sk.raltelin.woods_converter.activity.SelectTallyActivity;
import sk.raltelin.woods_converter.activity.tally.HeaderLogSetActivity;
import sk.raltelin.woods_converter.activity.tally.TimberVolumeHistory;

public class InactiveTimberFragment extends android.support.v4.app.Fragment
implements View.OnClickListener{
	/**
	 * Assigned in onAttach only when the host is a SelectTallyActivity. It is used solely to
	 * finish that host.
	 */
	private SelectTallyActivity selectActivity;
	@Override public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof SelectTallyActivity) {
			selectActivity = (SelectTallyActivity) context;
		}
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_record_timber_inactive, null);
		v.findViewById(R.id.llSavedRecord).setOnClickListener(this);
		v.findViewById(R.id.llNewRecord).setOnClickListener(this);
		return v;
	}

	@Override public void onClick(View v) {
		switch(v.getId()){
			case R.id.llNewRecord:
                Intent intent = new Intent(getActivity(), HeaderLogSetActivity.class);
                // Only calcId is sent. The active fragments add a tallyId when they open this
                // screen for an existing tally.
                intent.putExtra("calcId", 70);
                startActivity(intent);
                // With any other host the new-tally screen still starts, and the current one is
                // left open.
                if (selectActivity != null) {
					selectActivity.finish();
				}
                break;
            case R.id.llSavedRecord:
                // Not finished here, so back returns to this menu.
                startActivity(new Intent(getActivity(), TimberVolumeHistory.class));
                break;
		}
	}
}
