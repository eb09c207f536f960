/*
 * Computes a weight from an entered volume and the selected wood species' score. On start the
 * activity registers with EventBus and reports a screen view. On resume it reads the unit
 * preference to set the hints and metricUnits, then starts a species load task. WoodSpeciesList
 * events, delivered on the main thread, fill the species spinner. Submitting multiplies the volume
 * by the species score, with fixed factors applied when metricUnits is false, then shows the
 * formatted result, plays a sound and vibrates.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sk.raltelin.woods_converter.App;
import sk.raltelin.woods_converter.EventBus.WoodSpeciesList;
import sk.raltelin.woods_converter.ListItem;
import sk.raltelin.woods_converter.R;
import sk.raltelin.woods_converter.WoodsUtils;
import sk.raltelin.woods_converter.adapter.WoodSpeciesAdapter;
import sk.raltelin.woods_converter.task.WoodSpeciesLoadTask;

public class VolumeWeightActivity extends AppCompatActivity {
    /**
     * Refreshed from preferences in every onResume. convertVolumeToWeight reads it to pick the
     * factors and the unit suffix.
     */
    private boolean metricUnits = true;
    private Tracker analyticsTracker;

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and released in onStop, so events reach this activity only while
        // it is started. Registration also comes before the load task that onResume starts.
        EventBus.getDefault().register(this);
        analyticsTracker.setScreenName("VolumeWeight");
        analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Accepts every WoodSpeciesList event without checking its id and replaces the spinner adapter
     * each time. MAIN thread mode lets it touch views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final WoodSpeciesList event) {
        final WoodSpeciesAdapter adapter = new WoodSpeciesAdapter(this, R.layout.simple_spinner_item, event.species);
        final Spinner spinner = (Spinner) findViewById(R.id.spinnerVolumeWeight);
        spinner.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //get units of measure from settings
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference is stored as a string. Only the exact value "true", which is also the
        // default when unset, selects metric; anything else selects the other units.
        final String pref = sharedPref.getString("metricPref", "true");

        final EditText volume = (EditText) findViewById(R.id.edWeight);

        if (pref.equals("true")) {
            metricUnits = true;
            volume.setHint(R.string.m3);
            volume.setHintTextColor(getResources().getColor(R.color.buttonText));
            ((TextView) findViewById(R.id.edResult)).setHint(Html.fromHtml("<small><small>" + getString(R.string.lblWeightKG) + "</small></small>"));
        } else {
            volume.setHint(R.string.boardFoot);
            volume.setHintTextColor(getResources().getColor(R.color.buttonText));
            ((TextView) findViewById(R.id.edResult)).setHint(Html.fromHtml("<small><small>" + getString(R.string.lblWeightFT) + "</small></small>"));
            metricUnits = false;
        }
        ((EditText) findViewById(R.id.edWeight)).requestFocus();

        // Without a database the user sees an error, the failure is logged to Crashlytics and the
        // activity is asked to finish.
        if (((App) getApplication()).getWoodsDatabase() == null) {
            Toast.makeText(this, R.string.errSQL, Toast.LENGTH_LONG).show();
            Crashlytics.log("Crypt DB can't open");
            finish();
        }

        // Runs on every resume, so the species load is started again each time the screen returns.
        new WoodSpeciesLoadTask((App) getApplication(), "t_green", 23488).execute();

    }

    @Override
    public void onStop() {
        super.onStop();
        // Matches the register call in onStart, so the bus drops its reference to this activity
        // once it stops.
        EventBus.getDefault().unregister(this);
    }


    //inflate toolbar menu
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.volume_weight_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.volume_weight);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        analyticsTracker = ((App) getApplication()).getTracker();
    }

    public void onClick(final View v) {

        if (v.getId() == R.id.btnSubmit) {
            convertVolumeToWeight();
        }
    }

    private void convertVolumeToWeight() {
        Double newVolume, weight;

        final Spinner spinner = (Spinner) findViewById(R.id.spinnerVolumeWeight);
        // Null while the spinner has no adapter or no selection, e.g. before a species list has
        // arrived.
        final ListItem item = (ListItem) spinner.getSelectedItem();

        // A missing entry, or one whose groupId is -1 or -2, produces a prompt to select a species
        // instead of a result.
        if (item == null || item.groupId == -1 || item.groupId == -2) {
            Toast.makeText(this, R.string.errSelectSpecies, Toast.LENGTH_LONG).show();
            return;
        }

        try {
            newVolume = Double.parseDouble(((TextView) findViewById(R.id.edWeight)).getText().toString());
            // A zero volume is reported as a format error and produces no result.
            if (newVolume == 0) {
                Toast.makeText(this, R.string.errWrongNumberFormat, Toast.LENGTH_LONG).show();
                return;
            }
            // When metricUnits is false, the entry is divided by a fixed factor before the score
            // is applied, and the weight is multiplied by a second factor afterwards. In metric
            // mode, 2.5 with score 600 gives 1500, shown as "1500" plus the kg string.
            if (!metricUnits) {
                newVolume = newVolume / 423.7760009765625;
            }
            weight = newVolume * item.score;
            if (!metricUnits) {
                weight = weight * 2.2046000957489014;
            }
        } catch (NumberFormatException es) {
            Toast.makeText(this, R.string.errWrongNumberFormat, Toast.LENGTH_LONG).show();
            return;
        }

        // Allows up to two decimals with '.' as separator whatever the locale, so 1234.567 becomes
        // "1234.57".
        final DecimalFormat decimalFormat = new DecimalFormat("#.#");
        final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        decimalFormat.setDecimalFormatSymbols(symbols);
        decimalFormat.setMinimumIntegerDigits(1);
        decimalFormat.setMaximumFractionDigits(2);

        final String resultText = "" + decimalFormat.format(weight) + " " + (metricUnits ? getString(R.string.kg) : getString(R.string.lb));

        ((EditText) findViewById(R.id.edResult)).setText(resultText);

        try {
            final Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            // The sound plays only when the App holds a sound id other than -1 and a non-null
            // pool, and the vibration lasts 400 ms. Any exception from either is caught and
            // logged, so the result already shown stays.
            if (((App) getApplication()).soundId != -1 && ((App) getApplication()).soundPool != null)
                ((App) getApplication()).soundPool.play(((App) getApplication()).soundId, 1.0f, 1.0f, 0, 0, 1.0f);
            if (vibrator != null)
                vibrator.vibrate(400);
        } catch (Exception e) {
            WoodsUtils.logPair("w201", "vibration error");
        }
    }
}
