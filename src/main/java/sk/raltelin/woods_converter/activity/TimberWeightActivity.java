/*
 * Estimates the weight of a timber volume from a chosen wood species and humidity level: kilograms
 * for cubic metres, or pounds for board feet, as metricPref selects. onCreate fills the humidity
 * spinner from fixed string resources and opens it at the entry whose factor is .45. onResume sets
 * the unit hints and starts a background load of the species list, which arrives as a
 * WoodSpeciesList event and fills the species spinner. EventBus registration in onStart and
 * removal in onStop bracket onResume, so the event reaches the activity only while it is started.
 * calculateWeight reads both spinners and the volume field, then shows the result with a sound and
 * a vibration.
 */
package sk.raltelin.woods_converter.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sk.raltelin.woods_converter.App;
import sk.raltelin.woods_converter.EventBus.WoodSpeciesList;
import sk.raltelin.woods_converter.ListItem;
import sk.raltelin.woods_converter.R;
import sk.raltelin.woods_converter.WoodsUtils;
import sk.raltelin.woods_converter.adapter.DropDownAdapter;
import sk.raltelin.woods_converter.adapter.WoodSpeciesAdapter;
import sk.raltelin.woods_converter.task.WoodSpeciesLoadTask;

public class TimberWeightActivity extends AppCompatActivity {

    private Tracker tracker;
    /**
     * Labels for the humidity spinner. Their order must match the positions in humidityFactor,
     * since calculateWeight uses the selected position, not the label.
     */
    private ArrayList<String> humidityLabels = new ArrayList<String>();
    private boolean isMetric = true;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.volume_weight_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Start activity for monitoring
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so the species event from the load started
        // in onResume is received only while the activity is started.
        EventBus.getDefault().register(this);
        tracker.setScreenName("TimberWeight");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.pref:
                startActivity(new Intent(TimberWeightActivity.this, PrefActivity.class));
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        String unitType;
        EditText volumeInput = null;
        EditText resultField = null;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        unitType = prefs.getString("metricPref", "true");

        volumeInput = ((EditText) findViewById(R.id.edVolume));
        volumeInput.requestFocus();
        if (unitType.equals("true")) {
            isMetric = true;
            volumeInput.setHint(R.string.m3);
            resultField = (EditText) findViewById(R.id.edResult);
            resultField.setHint(Html.fromHtml("<small><small>" + getString(R.string.lblWeightKG) + "</small></small>"));
        } else {
            isMetric = false;
            resultField = (EditText) findViewById(R.id.edResult);
            resultField.setHint(Html.fromHtml("<small><small>" + getString(R.string.lblWeightFT) + "</small></small>"));

            volumeInput.setHint(R.string.boardFoot);
        }

        // A fresh load runs on every resume, and its result replaces the species adapter, which
        // resets the species selection.
        new WoodSpeciesLoadTask(((App) getApplication()), "t_specific_gravity", 88365).execute();

    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(WoodSpeciesList list) {

        // Only the list tagged with the id passed in onResume is used; lists with other ids are
        // ignored.
        if( list.id != 88365)
            return;

        WoodSpeciesAdapter adapter =
                new WoodSpeciesAdapter(
                        this,
                        R.layout.simple_spinner_item, list.species);

        Spinner spinner = (Spinner) findViewById(R.id.spinnerVolumeWeight);
        spinner.setAdapter(adapter);


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The labels must exist before the adapter below copies them into an array.
        addHumidityLevels();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.timber_weight);
        String[] result = new String[humidityLabels.size()];
        DropDownAdapter adapter = new DropDownAdapter(this, R.layout.simple_spinner_item, humidityLabels.toArray(result));
        Spinner spinner = (Spinner) findViewById(R.id.spinnerHum);
        spinner.setAdapter(adapter);
        spinner.setSelection(7);  // 45
        tracker = ((App) getApplication()).getTracker();


    }


    private void addHumidityLevels() {

        humidityLabels.add(getString(R.string.hum10));
        humidityLabels.add(getString(R.string.hum15));
        humidityLabels.add(getString(R.string.hum20));
        humidityLabels.add(getString(R.string.hum25));
        humidityLabels.add(getString(R.string.hum30));
        humidityLabels.add(getString(R.string.hum35));
        humidityLabels.add(getString(R.string.hum40));
        humidityLabels.add(getString(R.string.hum45));
        humidityLabels.add(getString(R.string.hum50));
        humidityLabels.add(getString(R.string.hum60));
        humidityLabels.add(getString(R.string.hum70));
        humidityLabels.add(getString(R.string.hum80));
        humidityLabels.add(getString(R.string.hum90));
        humidityLabels.add(getString(R.string.hum100));


    }

    public void onClick(View v) {

        if (v.getId() == R.id.btnSubmit) {
            calculateWeight();
        }

    }


    private void calculateWeight() {
        Spinner spinner = null;
        ListItem item = null;

        spinner = (Spinner) findViewById(R.id.spinnerVolumeWeight);
        // The selected item is cast to ListItem; its groupId and score come from the species list
        // delivered in onMessageEvent.
        item = (ListItem) spinner.getSelectedItem();

        Spinner humiditySpinner = (Spinner) findViewById(R.id.spinnerHum);

        // Entries with groupId -1 or -2, or none while the list is loading, are rejected with
        // errSelectSpecies.
        if (item == null || item.groupId == -1 || item.groupId == -2) {
            Toast.makeText(this, R.string.errSelectSpecies, Toast.LENGTH_LONG).show();
            return;
        }

        double volume = 0;
        double weight = 0;
        double volumeDivisor = 1;
        double weightFactor = 1;

        try {
            volume = Double.parseDouble(((TextView) findViewById(R.id.edVolume)).getText().toString());
            // A volume of 0 is rejected with the format error; negative values are not checked.
            if (volume == 0) {
                Toast.makeText(this, R.string.errWrongNumberFormat, Toast.LENGTH_LONG).show();
                return;
            }

           /*
            Imperial input is in board feet: it is divided by 423.776 (board feet per m3)
            and the resulting kilograms are multiplied by 2.2046 (pounds per kg).
            */

            if (isMetric) {
                // Metric factors of 1 leave cubic metres and kilograms unchanged.
                volumeDivisor = 1;
                weightFactor = 1;
            } else {
                volumeDivisor = 423.7760009765625;
                weightFactor = 2.2046000957489014;
            }

            weight = volume / volumeDivisor;

            float sg = item.score;
            // score is used as specific gravity, and multiplying by 1000 gives kilograms per cubic
            // metre: 2 m3 at 0.5 gives 1000 kg.
            weight = weight * sg * 1000d;
            float humidity = humidityFactor(humiditySpinner.getSelectedItemPosition());

            // Humidity raises the dry weight by its fraction: at position 7, 1000 kg × 1.45 = 1450
            // kg. In imperial mode, 847.552 board feet gives the same 1450 kg, and × 2.2046 ≈
            // 3196.67 lb.
            weight = weight * (humidity + 1);
            weight = weight * weightFactor;


        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.errWrongNumberFormat, Toast.LENGTH_LONG).show();
            return;
        }


        // Same formatting as the volume screen: '.' separator regardless of locale and at most two
        // fractional digits, so 1450 shows as "1450".
        DecimalFormat df = new DecimalFormat("#.#");
        DecimalFormatSymbols symbol = new DecimalFormatSymbols();
        symbol.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(symbol);
        df.setMinimumIntegerDigits(1);
        df.setMaximumFractionDigits(2);
        ((EditText) findViewById(R.id.edResult)).setText("" + df.format(weight) + " " + getString(isMetric ? R.string.kg : R.string.lb));


        /// vibration check
        try {
            // Sound plays only when the App holds a loaded sound id and pool. Errors here are only
            // logged, since the result is already shown.
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (((App) getApplication()).soundId != -1 && ((App) getApplication()).soundPool != null)
                ((App) getApplication()).soundPool.play(((App) getApplication()).soundId, 1, 1, 0, 0, 1);

            if (v != null) {
                v.vibrate(400);
            }

        } catch (Exception e) {
            WoodsUtils.logPair("w201", "vibration error");
        }


    }

    /**
     * Maps a humidity spinner position to a moisture fraction. Positions 0–8 step by .05 from .10
     * to .50, and 9–13 step by .10 from .60 to 1. Any other position returns -1, which makes the
     * (humidity + 1) multiplier zero.
     */
    private float humidityFactor(int pos) {

        switch (pos) {
            case 0:
                return .10f;
            case 1:
                return .15f;
            case 2:
                return .20f;
            case 3:
                return .25f;
            case 4:
                return .3f;
            case 5:
                return .35f;
            case 6:
                return .40f;
            case 7:
                return .45f;
            case 8:
                return .50f;
            case 9:
                return .60f;
            case 10:
                return .70f;
            case 11:
                return .80f;
            case 12:
                return .90f;
            case 13:
                return 1f;
            default:
                return -1;
        }

    }


}
