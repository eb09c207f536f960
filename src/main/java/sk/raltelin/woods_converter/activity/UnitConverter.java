/*
 * Converts one entered value into every unit of a single category (volume, area, length or weight)
 * and lists all the results. onCreate reads the category from the launching intent's "id" extra,
 * fills the unit spinner from the matching string array and stores the choice in conversionMode.
 * The submit button then goes through onClick to the matching convert method. Each convert method
 * parses the input, divides it by the selected unit's multiplier to reach a base value, multiplies
 * that base by every multiplier in turn, and rebuilds the result list from resultRows.
 */
package sk.raltelin.woods_converter.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;

import sk.raltelin.woods_converter.App;
import sk.raltelin.woods_converter.R;
import sk.raltelin.woods_converter.adapter.DropDownAdapter;

public class UnitConverter extends AppCompatActivity {

    /**
     * Category chosen in onCreate: 0 volume, 1 area, 2 length, 3 weight. onClick switches on the
     * same numbers, so the two switches must stay in step.
     */
    private int conversionMode;
    /**
     * Assigned in onCreate, which the activity lifecycle runs before onStart reads it.
     */
    private Tracker analyticsTracker;

    /**
     * Rows for the result list, each a map whose "value" and "unit" keys match the from array in
     * the convert methods. One list is reused by every conversion and cleared before it is
     * refilled.
     */
    ArrayList<HashMap<String, String>> resultRows = new ArrayList<>();

    @Override
    protected void onStart() {
        super.onStart();
        // Reports a screen view on every start, so coming back to this screen from another
        // activity is counted again.
        analyticsTracker.setScreenName("UnitConverter");
        analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unit_converter);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // An intent without the extra yields 0. That value, or any id matching no case below,
        // leaves the spinner without an adapter and conversionMode at its default 0.
        final int id = getIntent().getIntExtra("id", 0);

        switch (id) {
            case R.id.trVolume:
                setupVolumeUnits();
                conversionMode = 0;
                break;
            case R.id.trArea:
                setupAreaUnits();
                conversionMode = 1;
                break;
            case R.id.trLength:
                setupLengthUnits();
                conversionMode = 2;
                break;
            case R.id.trWeight:
                setupWeightUnits();
                conversionMode = 3;
                break;

        }
        analyticsTracker = ((App) getApplication()).getTracker();
    }

    //inflate toolbar menu
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.volume_weight_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The pref item opens the settings screen and the home item acts like the back button. Any
        // other item goes to the default handling.
        switch (item.getItemId()) {
            case R.id.pref:
                startActivity(new Intent(this, PrefActivity.class));
                return true;
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills the unit spinner with the weight names and preselects the first one. The spinner
     * position later indexes the multiplier array in convertWeightInput, so these names must be in
     * the same order as that array.
     */
    private void setupWeightUnits() {
        final Spinner spinner = (Spinner) findViewById(R.id.spinnerUnit);
        final DropDownAdapter adapter = new DropDownAdapter(this, R.layout.simple_spinner_item, getResources().getStringArray(R.array.unit_weight));
        spinner.setAdapter(adapter);
        spinner.setSelection(0);
    }

    /**
     * Same as the weight setup but with the length names, whose order must match the multipliers
     * in convertLengthInput.
     */
    private void setupLengthUnits() {
        final Spinner spinner = (Spinner) findViewById(R.id.spinnerUnit);
        final DropDownAdapter adapter = new DropDownAdapter(this, R.layout.simple_spinner_item, getResources().getStringArray(R.array.unit_length));
        spinner.setAdapter(adapter);
        spinner.setSelection(0);
    }

    /**
     * Same as the weight setup but with the area names, whose order must match the multipliers in
     * convertAreaInput.
     */
    private void setupAreaUnits() {
        final Spinner spinner = (Spinner) findViewById(R.id.spinnerUnit);
        final DropDownAdapter adapter = new DropDownAdapter(this, R.layout.simple_spinner_item, getResources().getStringArray(R.array.unit_area));
        spinner.setAdapter(adapter);
        spinner.setSelection(0);
    }

    /**
     * Same as the weight setup but with the volume names, whose order must match the multipliers
     * in convertVolumeInput.
     */
    private void setupVolumeUnits() {
        final Spinner spinner = (Spinner) findViewById(R.id.spinnerUnit);
        final DropDownAdapter adapter = new DropDownAdapter(this, R.layout.simple_spinner_item, getResources().getStringArray(R.array.unit_volume));
        spinner.setAdapter(adapter);
        spinner.setSelection(0);
    }

    public void onClick(final View v) {
        // Only the submit button is handled; clicks on other views routed here do nothing.
        if (v.getId() == R.id.btnSubmit) {
            switch (conversionMode) {
                case 0:
                    convertVolumeInput();
                    break;
                case 1:
                    convertAreaInput();
                    break;
                case 2:
                    convertLengthInput();
                    break;
                case 3:
                    convertWeightInput();
                    break;

            }
        }
    }

    private void convertWeightInput() {
        // Each entry is how many of that unit make one of the unit at index 1. Converting divides
        // by the selected entry and then multiplies by each entry: 500 at position 0 gives a base
        // of 500 / 1000 = 0.5, which lists as 500, 0.5, 0.0005, 17.636981 and 1.102311.
        final double[] unitMultiplier = {1000, 1, 0.001, 35.27396194958, 2.204622621849};//kilograms

        final Spinner spinner = (Spinner) findViewById(R.id.spinnerUnit);
        // The selected position is the index into unitMultiplier and into the unit name array, so
        // the spinner, the multipliers and the names must all list units in the same order.
        final int position = spinner.getSelectedItemPosition();

        double inputValue;

        try {
            // An empty or non-numeric field throws NumberFormatException. The method then shows an
            // error toast and returns before the list is touched, so the results already shown
            // stay.
            inputValue = Double.parseDouble(((EditText) findViewById(R.id.tvInput)).getText().toString());
        } catch (NumberFormatException es) {
            Toast.makeText(this, getString(R.string.errWrongNumberFormat), Toast.LENGTH_LONG).show();
            return;
        }

        // A zero input skips the computation and resultRows keeps its previous rows. The adapter
        // below then shows the last result again, or an empty list if there was none.
        if (inputValue != 0) {
            // Brings the input to the base unit (multiplier 1) before it is spread over all units.
            inputValue = inputValue / unitMultiplier[position];

            // Cleared only after parsing has succeeded, so a bad entry does not wipe the results
            // on screen.
            resultRows.clear();

            String formatted;
            double result;
            for (int i = 0; i < unitMultiplier.length; i++) {

                final HashMap<String, String> map = new HashMap<>();
                result = inputValue * unitMultiplier[i];

                // The pattern has no grouping, so large values print as plain digits, e.g.
                // 1000000.
                final DecimalFormat decimalFormat = new DecimalFormat("#.#");
                final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                // Forces '.' as the decimal separator whatever the device locale.
                symbols.setDecimalSeparator('.');
                decimalFormat.setDecimalFormatSymbols(symbols);
                decimalFormat.setMinimumIntegerDigits(1);
                // Allows at most six decimals and drops trailing zeros, so 0.5 prints as "0.5". A
                // value smaller than 0.0000005 rounds to "0".
                decimalFormat.setMaximumFractionDigits(6);

                formatted = "" + decimalFormat.format(result);

                map.put("value", formatted);
                // Index i must exist in unit_weight, so that array needs at least as many entries
                // as unitMultiplier.
                map.put("unit", getResources().getStringArray(R.array.unit_weight)[i]);

                resultRows.add(map);
            }
        }

        final String[] from = {"value", "unit"};
        final int[] to = {R.id.tvResult, R.id.tvUnit};
        // A new adapter is built on every click, even when nothing was computed. It binds "value"
        // to tvResult and "unit" to tvUnit in each row of unit_conv_res.
        final SimpleAdapter results = new SimpleAdapter(this, resultRows, R.layout.unit_conv_res, from, to);

        final ListView lvResults = (ListView) findViewById(R.id.lvResult);
        lvResults.setAdapter(results);
    }

    private void convertLengthInput() {
        // Uses the same scheme as the weight table, with index 1 as the base: 2 at position 1
        // lists as 200, 2, 78.740157, 6.56168 and 0.001243.
        final double[] unitMultiplier = {100, 1, 39.37007874016, 3.280839895013, 0.0006213711922373};//meters

        final Spinner spinner = (Spinner) findViewById(R.id.spinnerUnit);
        final int position = spinner.getSelectedItemPosition();

        double inputValue;

        try {
            inputValue = Double.parseDouble(((EditText) findViewById(R.id.tvInput)).getText().toString());
        } catch (NumberFormatException es) {
            Toast.makeText(this, getString(R.string.errWrongNumberFormat), Toast.LENGTH_LONG).show();
            return;
        }

        if (inputValue != 0) {
            // Dividing by the selected entry gives the amount in the unit whose multiplier is 1.
            inputValue = inputValue / unitMultiplier[position];

            resultRows.clear();

            String formatted;
            double result;
            for (int i = 0; i < unitMultiplier.length; i++) {

                final HashMap<String, String> map = new HashMap<>();
                result = inputValue * unitMultiplier[i];

                final DecimalFormat decimalFormat = new DecimalFormat("#.#");
                final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                symbols.setDecimalSeparator('.');
                decimalFormat.setDecimalFormatSymbols(symbols);
                decimalFormat.setMinimumIntegerDigits(1);
                decimalFormat.setMaximumFractionDigits(6);

                formatted = "" + decimalFormat.format(result);

                map.put("value", formatted);
                // unit_length must hold at least five names, in the same order as the multipliers
                // above.
                map.put("unit", getResources().getStringArray(R.array.unit_length)[i]);

                resultRows.add(map);
            }
        }

        final String[] from = {"value", "unit"};
        final int[] to = {R.id.tvResult, R.id.tvUnit};
        final SimpleAdapter results = new SimpleAdapter(this, resultRows, R.layout.unit_conv_res, from, to);

        final ListView lvResults = (ListView) findViewById(R.id.lvResult);
        lvResults.setAdapter(results);
    }

    private void convertAreaInput() {
        // Four entries, so the area list always has four rows: 1 at position 0 gives a base of
        // 0.0001, which lists as 1, 0.0001, 0.155 and 0.001076.
        final double[] unitMultiplier = {10000, 1, 1550.003100006, 10.76391041671};//square meters

        final Spinner spinner = (Spinner) findViewById(R.id.spinnerUnit);
        final int position = spinner.getSelectedItemPosition();

        double inputValue;

        try {
            inputValue = Double.parseDouble(((EditText) findViewById(R.id.tvInput)).getText().toString());
        } catch (NumberFormatException es) {
            Toast.makeText(this, getString(R.string.errWrongNumberFormat), Toast.LENGTH_LONG).show();
            return;
        }

        if (inputValue != 0) {
            // A zero input skips this block and leaves the previous rows in place.
            inputValue = inputValue / unitMultiplier[position];

            resultRows.clear();

            String formatted;
            double result;
            for (int i = 0; i < unitMultiplier.length; i++) {

                final HashMap<String, String> map = new HashMap<>();
                result = inputValue * unitMultiplier[i];

                final DecimalFormat decimalFormat = new DecimalFormat("#.#");
                final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                symbols.setDecimalSeparator('.');
                decimalFormat.setDecimalFormatSymbols(symbols);
                decimalFormat.setMinimumIntegerDigits(1);
                decimalFormat.setMaximumFractionDigits(6);

                formatted = "" + decimalFormat.format(result);

                map.put("value", formatted);
                // unit_area must hold at least four names, in the order of the multipliers above.
                map.put("unit", getResources().getStringArray(R.array.unit_area)[i]);

                resultRows.add(map);
            }
        }

        final String[] from = {"value", "unit"};
        final int[] to = {R.id.tvResult, R.id.tvUnit};
        final SimpleAdapter results = new SimpleAdapter(this, resultRows, R.layout.unit_conv_res, from, to);

        final ListView lvResults = (ListView) findViewById(R.id.lvResult);
        lvResults.setAdapter(results);
    }

    private void convertVolumeInput() {
        // multipliers relative to the unit at index 1
        final double[] unitMultiplier = {1000000, 1, 1000, 10, 423.776, 0.423776, 35.31466, 61023.744, 0.275896, 2.207167, 0.353146, 24.928, 10.5944, 6.7266, 27.7361, 0.554723, 264.172, 6.28981};

        final Spinner spinner = (Spinner) findViewById(R.id.spinnerUnit);
        final int position = spinner.getSelectedItemPosition();

        double inputValue;

        try {
            inputValue = Double.parseDouble(((EditText) findViewById(R.id.tvInput)).getText().toString());
        } catch (NumberFormatException es) {
            Toast.makeText(this, getString(R.string.errWrongNumberFormat), Toast.LENGTH_LONG).show();
            return;
        }

        if (inputValue != 0) {
            // The selected entry is the divisor, so picking the unit at index 1 leaves the input
            // unchanged as the base.
            inputValue = inputValue / unitMultiplier[position];

            resultRows.clear();

            String formatted;
            double result;
            for (int i = 0; i < unitMultiplier.length; i++) {

                final HashMap<String, String> map = new HashMap<>();
                result = inputValue * unitMultiplier[i];

                final DecimalFormat decimalFormat = new DecimalFormat("#.#");
                final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                symbols.setDecimalSeparator('.');
                decimalFormat.setDecimalFormatSymbols(symbols);
                decimalFormat.setMinimumIntegerDigits(1);
                decimalFormat.setMaximumFractionDigits(6);

                formatted = "" + decimalFormat.format(result);

                map.put("value", formatted);
                // unit_volume must hold at least 18 names, in the same order as unitMultiplier.
                map.put("unit", getResources().getStringArray(R.array.unit_volume)[i]);

                resultRows.add(map);
            }
        }

        final String[] from = {"value", "unit"};
        final int[] to = {R.id.tvResult, R.id.tvUnit};
        final SimpleAdapter results = new SimpleAdapter(this, resultRows, R.layout.unit_conv_res, from, to);

        final ListView lvResults = (ListView) findViewById(R.id.lvResult);
        lvResults.setAdapter(results);
    }
}
