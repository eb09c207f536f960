/*
 * Shows five tabs of partner tables (buyers, sellers, operators, carriers, branches), each a
 * TableListFragment given the shared database, a title and a table name. onCreate builds the
 * fragments and attaches them to a ViewPager through the inner adapter, which serves them by
 * position and takes tab labels from each fragment's title. onResume shows a demo-data message on
 * the first five resumes while a coupon flag is set. onStart moves the pager back to the first tab
 * once it has been laid out.
 */
package sk.raltelin.woods_converter.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;

import sk.raltelin.woods_converter.App;
import sk.raltelin.woods_converter.R;
import sk.raltelin.woods_converter.WoodsUtils;
import sk.raltelin.woods_converter.fragment.TableListFragment;

public class PartnersActivity extends AppCompatActivity {

    private SQLiteDatabase database;

    /**
     * Tab fragments in display order; the adapter indexes this list directly by position.
     */
    ArrayList<TableListFragment> fragments = new ArrayList<>();

    private ViewPager pager;

    private PartnersPagerAdapter adapter;

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
        int demoCount = preference.getInt("countDemo", 0);
        // While isCoupon is set, each resume raises countDemo and shows the demo dialog until the
        // count reaches 5. Counts 0 through 4 each show it, so it appears five times.
        if (preference.getBoolean("isCoupon", false)) {
            if (demoCount < 5) {
                SharedPreferences.Editor editor = preference.edit();
                editor.putInt("countDemo", ++demoCount);
                // commit writes synchronously, so the new count is stored before the dialog
                // appears.
                editor.commit();
                WoodsUtils.createMessageDialog(this, R.string.titleDemoData, R.string.msgDemoData).show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.partners_activity);
        TabLayout tabLayout;
        // Requires the theme to provide an action bar, since the result is used without a null
        // check.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        database = ((App)getApplication()).getDatabase();
        // After a recreation the fragment manager has restored the earlier tabs, and the pager
        // shows those: they get the database and title too.
        for (Fragment restored : getSupportFragmentManager().getFragments()) {
            ((TableListFragment) restored).setDatabase(database);
            ((TableListFragment) restored).setTitle(restored.getArguments().getString("title"));
        }
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);

        Bundle bundle = new Bundle();
        // Each tab repeats the same setup. The title goes both on the fragment and into the
        // arguments so that a restored instance can recover it, along with the name of the table
        // it lists.
        TableListFragment fragment = new TableListFragment();
        fragment.setTitle(getString(R.string.lblBuyer));
        fragment.setDatabase(database);
        bundle.putString("tableName","buyers");
        bundle.putString("title", getString(R.string.lblBuyer));
        fragment.setArguments(bundle);
        fragments.add(fragment);

        bundle = new Bundle();
        fragment = new TableListFragment();
        fragment.setTitle(getString(R.string.lblSeller));
        fragment.setDatabase(database);
        bundle.putString("tableName","sellers");
        bundle.putString("title", getString(R.string.lblSeller));
        fragment.setArguments(bundle);
        fragments.add(fragment);

        bundle = new Bundle();
        fragment = new TableListFragment();
        fragment.setTitle(getString(R.string.lblOperator));
        fragment.setDatabase(database);
        bundle.putString("tableName","operators");
        bundle.putString("title", getString(R.string.lblOperator));
        fragment.setArguments(bundle);
        fragments.add(fragment);

        bundle = new Bundle();
        fragment = new TableListFragment();
        fragment.setTitle(getString(R.string.lblCarrier));
        fragment.setDatabase(database);
        bundle.putString("tableName","carriers");
        bundle.putString("title", getString(R.string.lblCarrier));
        fragment.setArguments(bundle);
        fragments.add(fragment);

        bundle = new Bundle();
        fragment = new TableListFragment();
        fragment.setTitle(getString(R.string.lblStockBranch));
        fragment.setDatabase(database);
        bundle.putString("tableName","branches");
        bundle.putString("title", getString(R.string.lblStockBranch));
        fragment.setArguments(bundle);
        fragments.add(fragment);

        pager = (ViewPager) findViewById(R.id.pager);
        // The adapter reads the fragments list, so the list must be complete before setAdapter is
        // called.
        adapter = new PartnersPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        // Tab labels come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(pager);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.screen_title_background));
        actionBar.setTitle(R.string.TRADE_PARTNERS);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Posted so it runs after layout. Jumping to tab 1 and back to tab 0 without animation
        // leaves the first tab shown on every start and triggers a redraw.
        pager.post(new Runnable() {
            @Override
            public void run() {
                pager.setCurrentItem(1, false);
                pager.setCurrentItem(0, false);
                pager.postInvalidate();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The pref item opens settings, and home behaves like the back button.
            case R.id.pref:
                startActivity(new Intent(this,PrefActivity.class));
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onClick(View v) {
    }

    private class PartnersPagerAdapter extends FragmentPagerAdapter {

        public PartnersPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return ((TableListFragment) getItem(position)).getTitle();
        }
    }
}
