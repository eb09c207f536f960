/*
 * Hosts a tabbed screen. onCreate inflates a layout holding a ViewPager and a TabLayout, passes
 * the pager to setupPager when it is found, links the tabs to the pager and takes the analytics
 * tracker from the App. onStart runs after onCreate and reports the screen view with that tracker.
 * The options menu offers up navigation and the preferences screen.
 */
package sk.raltelin.woods_converter.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import sk.raltelin.woods_converter.App;
import sk.raltelin.woods_converter.R;

public class TimberVolumeTally extends AppCompatActivity {

    private Tracker tracker;
    ViewPager viewPager;
    /**
     * Start activity for monitoring
     */
    @Override
    protected void onStart() {
        super.onStart();
        tracker.setScreenName("TimberVolumeTally");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timber_volume_activity);
        viewPager = findViewById(R.id.viewpager);
        if (viewPager != null) {
            setupPager(viewPager);
        }
        TabLayout tabLayout = findViewById(R.id.tabs);
        // setupWithViewPager builds the tab titles from the pager's adapter, so it runs after
        // setupPager.
        tabLayout.setupWithViewPager(viewPager);

        tracker = ((App) getApplication()).getTracker();


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.volume_weight_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.pref:
                startActivity(new Intent(TimberVolumeTally.this, PrefActivity.class));
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    private void setupPager(ViewPager viewPager){


    }
}
