/*
 * Fragment hosted by HeaderLogSetActivity that holds a title, an adapter, a calc id and an enabled
 * flag as public fields. onAttach records the host and reads calcId from the arguments, keeping 1
 * when the arguments or the key are missing.
 */
package sk.raltelin.woods_converter.fragment.tally;

import android.content.Context;
import android.support.v4.app.Fragment;

import sk.raltelin.woods_converter.WoodsUtils;
import sk.raltelin.woods_converter.activity.tally.HeaderLogSetActivity;
import sk.raltelin.woods_converter.adapter.CarrierAdapter;

public class TallyLogFragment extends Fragment {
    public String title;
	public CarrierAdapter adapter;
    public int calcId = 1;
    public boolean enabled = true;
    public HeaderLogSetActivity headerActivity;

    /**
     * Public no-argument constructor the framework needs to recreate the fragment.
     */
    public TallyLogFragment(){ }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof HeaderLogSetActivity) {
			headerActivity = (HeaderLogSetActivity) context;
		}
		if(getArguments() != null) calcId = getArguments().getInt("calcId", 1);
	}

	/**
	 * Only toggles the soft keyboard for this fragment's view.
	 */
	public void refreshLog(Context ctx) {
		WoodsUtils.toggleKeyboard(ctx, getView());
	}

	public boolean canGoBack() {
		return true;
	}

}
