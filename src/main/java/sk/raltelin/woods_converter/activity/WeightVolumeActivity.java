/*
 * Computes a volume from an entered weight and the selected wood species' score, the reverse of
 * the volume-to-weight screen. EventBus registration lasts from onStart to onStop. onResume reads
 * the unit preference and starts a species load task tagged 248842, and only WoodSpeciesList
 * events carrying that id fill the spinner. Submitting divides the weight by the score, scales the
 * result by a fixed factor for non-metric units, shows it formatted, then plays a sound and
 * vibrates.
 */
package sk.raltelin.woods_converter.activity;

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

public class WeightVolumeActivity extends AppCompatActivity {
    /**
     * Refreshed from preferences in each onResume. It decides the factor and the unit suffix in
     * convertWeightToVolume.
     */
    private boolean metricUnits = true;     //true = metric
    private Tracker analyticsTracker;

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and released in onStop, so species events arrive only while the activity
        // is started, which includes the whole time after onResume starts the load task.
        EventBus.getDefault().register(this);
        analyticsTracker.setScreenName("WeightVolume");
        analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onResume() {
        super.onResume();
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // Only the exact string "true", which is also the default when unset, selects metric
        // units.
        final String pref = sharedPref.getString("metricPref", "true");
        final EditText weight = (EditText) findViewById(R.id.edWeight);

        // Both branches set the same result hint; only the input hint and the flag differ.
        if (pref.equals("true")) {
            metricUnits = true;
            weight.setHint(R.string.kg);
            weight.setHintTextColor(getResources().getColor(R.color.buttonText));
            ((TextView) findViewById(R.id.edResult)).setHint(Html.fromHtml("<small><small>" + getString(R.string.lblVolumeWithoutBark) + "</small></small>"));
        } else {
            metricUnits = false;
            weight.setHint(R.string.lb);
            weight.setHintTextColor(getResources().getColor(R.color.buttonText));
            ((TextView) findViewById(R.id.edResult)).setHint(Html.fromHtml("<small><small>" + getString(R.string.lblVolumeWithoutBark) + "</small></small>"));
        }
        // The id passed here is the one onMessageEvent accepts; species lists carrying any other
        // id are ignored.
        new WoodSpeciesLoadTask((App) getApplication(), "t_green", 248842).execute();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final WoodSpeciesList event) {
        // Filters on the id, so only lists tagged 248842 replace this spinner's adapter.
        if (event.id != 248842) {
            return;
        }
        final WoodSpeciesAdapter adapter = new WoodSpeciesAdapter(this, R.layout.simple_spinner_item, event.species);
        final Spinner spinner = (Spinner) findViewById(R.id.spinnerVolumeWeight);
        spinner.setAdapter(adapter);
        // Preselects the first entry. If that entry has groupId -1 or -2, submitting still asks
        // for a species.
        spinner.setSelection(0);
    }

    @Override
    public void onStop() {
        super.onStop();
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
        setContentView(R.layout.weight_volume);
        ((EditText) findViewById(R.id.edWeight)).requestFocus();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        analyticsTracker = ((App) getApplication()).getTracker();
    }

    //btnSubmit click listener method
    public void onClick(final View v) {
        if (v.getId() == R.id.btnSubmit) {
            convertWeightToVolume();
        }
    }

    //convert weight to volume
    private void convertWeightToVolume() {
        // A float rather than a double, so input and result carry about seven significant digits.
        float amount;

        final Spinner spinner = (Spinner) findViewById(R.id.spinnerVolumeWeight);
        final ListItem item = (ListItem) spinner.getSelectedItem();

        // Entries with groupId -1 or -2, or no entry while the list is still loading, are refused
        // and the user is asked to pick a species.
        if (item == null || item.groupId == -1 || item.groupId == -2) {
            Toast.makeText(this, R.string.errSelectSpecies, Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // An empty or non-numeric field ends with an error toast and no result.
            amount = Float.parseFloat(((TextView) findViewById(R.id.edWeight)).getText().toString());
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.errWrongNumberFormat, Toast.LENGTH_LONG).show();
            return;
        }

        // A zero weight is rejected with the same message as a malformed number.
        if (amount == 0) {
            Toast.makeText(this, R.string.errWrongNumberFormat, Toast.LENGTH_LONG).show();
            return;
        }

        // In metric mode, 1200 with score 600 gives 2, shown as "2" plus the m3 string. In the
        // other mode, that quotient is multiplied by 192.223 before formatting.
        amount = amount / item.score;
        if (!metricUnits) amount = amount * 192.223F;

        final DecimalFormat decimalFormat = new DecimalFormat("#.#");
        final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        decimalFormat.setDecimalFormatSymbols(symbols);
        decimalFormat.setMinimumIntegerDigits(1);
        // Allows up to two decimals with '.' as separator whatever the locale, and drops trailing
        // zeros, so 2.0 prints as "2".
        decimalFormat.setMaximumFractionDigits(2);

        final String resultText = "" + decimalFormat.format(amount) + " " + (metricUnits ? getString(R.string.m3) : getString(R.string.boardFoot));

        ((EditText) findViewById(R.id.edResult)).setText(resultText);

        try {
            final Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // The sound plays only when the App holds a sound id other than -1 and a non-null
            // pool, followed by a 400 ms vibration. Any exception is caught and logged, leaving
            // the displayed result in place.
            if (((App) getApplication()).soundId != -1 && ((App) getApplication()).soundPool != null)
                ((App) getApplication()).soundPool.play(((App) getApplication()).soundId, 1.0f, 1.0f, 0, 0, 1.0f);
            if (v != null)
                v.vibrate(400);
        } catch (Exception e) {
            WoodsUtils.logPair("w201", "vibration error");
        }
    }
}
