/*
 * Two radio buttons edit tallyHeader.edged. onCreateView checks the button that matches the
 * current value before it attaches the listener, so that initial check never calls
 * onCheckedChanged.
 */
package sk.raltelin.woods_converter.fragment.header;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import sk.raltelin.woods_converter.R;
import sk.raltelin.woods_converter.fragment.tally.TallyLogFragment;

public class TimberTypeFragment extends TallyLogFragment implements RadioGroup.OnCheckedChangeListener  {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_header_timber_type, container, false);


        if (headerActivity.tallyHeader.edged)
            ((RadioButton) result.findViewById(R.id.rbEdged)).setChecked(true);
        else
            ((RadioButton) result.findViewById(R.id.rbNoEdget)).setChecked(true);


       ((RadioGroup)result. findViewById(R.id.rgEdget)).setOnCheckedChangeListener(this);


        return  result;
    }



    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any checked id other than rbEdged, including rbNoEdget, stores false.
        headerActivity.tallyHeader.edged=checkedId== R.id.rbEdged?true:false;
    }






}
