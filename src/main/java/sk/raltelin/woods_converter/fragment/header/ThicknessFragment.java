/*
 * Edits the header thickness as text. onCreateView reads the metricPref preference and shows
 * tallyHeader.thickness either as a whole number labelled mm or with up to two decimals labelled
 * inch. canGoBack accepts only text that parses as a non-negative float, and saveThickness writes
 * the parsed value back to tallyHeader.
 */
package sk.raltelin.woods_converter.fragment.header;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DecimalFormat;

import sk.raltelin.woods_converter.R;
import sk.raltelin.woods_converter.WoodsUtils;
import sk.raltelin.woods_converter.fragment.tally.TallyLogFragment;

public class ThicknessFragment extends TallyLogFragment   {

    EditText edThickness;
    DecimalFormat fractionFormat=new DecimalFormat("#.#") ,   wholeFormat = new DecimalFormat("#");

    {
        fractionFormat.setMaximumFractionDigits(2);
        fractionFormat.setMinimumIntegerDigits(1);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_header_thickness, container, false);


        edThickness =result.findViewById(R.id.edThickness);
        // Only the exact string "true" means metric; a missing preference defaults to "true".
        metric = PreferenceManager.getDefaultSharedPreferences(headerActivity).getString("metricPref", "true").equals("true");
        // In metric mode 12.6 shows as "13", because wholeFormat keeps no decimals. In inch mode
        // 0.75 stays "0.75".
        edThickness.setText((metric?wholeFormat:fractionFormat).format(headerActivity.tallyHeader.thickness));
        ((TextView)result.findViewById(R.id.tvThickness)).setText(getString(R.string.lblThickness) + " (" + getString(metric ? R.string.mm : R.string.inch) + ")");

        return  result;
    }



    boolean metric;
    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Stores the number as typed, with no unit conversion, so it is in whichever unit the label
     * shows.
     */
    public void saveThickness() {
        String temp = edThickness.getText().toString();
        float val = 0 ;
            val = Float.parseFloat(temp);
        headerActivity.tallyHeader.thickness = val;

    }

    @Override
    public boolean canGoBack() {
        String temp = edThickness.getText().toString();
        float val = 0 ;
        try {
            val = Float.parseFloat(temp);
        } catch (Exception e) {
            return false;
        }
// Empty text, non-numeric text and negative numbers block leaving the page; 0 is accepted.
return val<0?false:true;
    }

    @Override
    public void refreshLog(Context context) {
        WoodsUtils.toggleKeyboard(context,edThickness);
    }
}
