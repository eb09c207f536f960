/*
 * Stock overview screen that shows pole and timber piece counts and volumes from the local sstat
 * table. It also requests newer stock and day-work rows from the server and opens the stock pager
 * and search screens. fetchSyncData uses the newest stored date in each table to choose where each
 * request starts. StockStatReply and DayworksReply events are received only between onStart and
 * onStop. Each is written to sstat or daystat in one transaction and followed by refreshTotals.
 * onAttach has to run first, since it sets app, the number format and metricUnits.
 */
package sk.raltelin.woods_converter.fragment.stock;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;

import sk.raltelin.woods_converter.App;
import sk.raltelin.woods_converter.R;
import sk.raltelin.woods_converter.WoodsUtils;
import sk.raltelin.woods_converter.network.ResponseCallback;
import sk.raltelin.woods_converter.network.POJO.DayworksData;
import sk.raltelin.woods_converter.network.POJO.DayworksReply;
import sk.raltelin.woods_converter.network.POJO.DayworksSync;
import sk.raltelin.woods_converter.network.POJO.StockStatReply;
import sk.raltelin.woods_converter.network.POJO.StockStatRow;

public class OverviewFragment extends BaseStatFragment
{
    ProgressBar progressBar;
    TextView tvPoleCount;
    TextView tvPoleVolume;
    TextView tvPoleUnit;
    TextView tvTimberUnit;
    TextView tvTimberVolume;
    TextView tvTimberCount;

    /**
     * Set in onAttach; every database access below goes through it.
     */
    App app;
    /**
     * The pattern allows one fraction digit, and onAttach raises the maximum to two.
     */
    DecimalFormat volumeFormat = new DecimalFormat("#.#");
    /**
     * Stays true unless the metricPref preference holds a string other than "true".
     */
    boolean metricUnits = true;

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = false)
    public void onMessageEvent(StockStatReply data)
    {
        // Counts the rows in the reply for the toast below.
        int recordsTotal = 0;

        // All rows go in inside one transaction, committed by setTransactionSuccessful followed by
        // endTransaction, instead of one commit per row.
        app.getDatabase().beginTransaction();
        for (StockStatRow row : data.syncResult)
        {
            recordsTotal++;
            ContentValues contentValues = new ContentValues(10);
            contentValues.put("i_id_record", row.i_id_record);
            contentValues.put("i_id_user", row.i_id_user);
            contentValues.put("d_date", row.d_date);
            contentValues.put("i_id_branch", row.i_id_branch);
            contentValues.put("s_stock", row.s_stock);
            contentValues.put("s_type", row.s_type);
            contentValues.put("i_id_wood", row.i_id_wood);
            contentValues.put("i_id_quality", row.i_id_quality);
            contentValues.put("n_quantity", row.n_quantity);
            contentValues.put("n_volume", row.n_volume);

            app.getDatabase().insert("sstat", null, contentValues);
        }
        app.getDatabase().setTransactionSuccessful();
        app.getDatabase().endTransaction();

        //when we finished download data, refresh again...
        refreshTotals();

        Toast.makeText(getContext(), "Total " + recordsTotal + " records inserted", Toast.LENGTH_LONG).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = false)
    public void onMessageEvent(DayworksReply data)
    {
        int recordsTotal=0;

        app.getDatabase().beginTransaction();
        for (DayworksSync row : data.getSyncResult())
        {
            recordsTotal++;
            // The capacity is only an initial size hint, so putting more columns than 20 is fine.
            ContentValues contentValues = new ContentValues(20);

            DayworksData dd = row.getData();
            contentValues.put("i_id_record", row.getRecordId());
            contentValues.put("dt", dd.dt);
            contentValues.put("mTime", dd.mTime);
            contentValues.put("isSi", dd.isSi);
            contentValues.put("method", dd.method);
            contentValues.put("tally_id", dd.tallyId);
            contentValues.put("thickness", dd.thickness);
            contentValues.put("width", dd.width);
            contentValues.put("d_big", dd.dBig);
            contentValues.put("d_mid", dd.dMid);
            contentValues.put("d_small", dd.dSmall);
            contentValues.put("length", dd.length);
            contentValues.put("qty", dd.qty);
            contentValues.put("result", dd.result);
            contentValues.put("result_bark", dd.resultBark);
            contentValues.put("i_id_wood", dd.iIdWood);
            contentValues.put("quality", dd.quality);
            contentValues.put("quality_id", dd.qualityId);
            contentValues.put("price", dd.price);
            contentValues.put("unit_price", dd.unitPrice);
            contentValues.put("tax", dd.tax);
            contentValues.put("discount", dd.discount);
            // The barcode is stored in its string form by concatenating it with an empty string.
            contentValues.put("barcode", "" + dd.barcode);
            contentValues.put("i_id_defwood", dd.iIdDefwood);
            contentValues.put("s_bark", dd.sBark);
            contentValues.put("operator_id", dd.operatorId);
            contentValues.put("branch_id", dd.branchId);
            contentValues.put("seller_id", dd.sellerId);
            contentValues.put("buyer_id", dd.buyerId);
            contentValues.put("carrier_id", dd.carrierId);
            contentValues.put("gps_lat", dd.gpsLat);
            contentValues.put("gps_lon", dd.gpsLon);
            contentValues.put("def_quality_id", dd.defQualityId);
            contentValues.put("def_thickness", dd.defThickness);
            contentValues.put("s_timbertype", dd.sTimbertype);
            contentValues.put("record", dd.record);
            contentValues.put("note", dd.note);
            contentValues.put("notes", dd.notes);
            contentValues.put("instock", dd.instock);
            contentValues.put("action", dd.action);
            contentValues.put("huminidity", dd.huminidity);

            app.getDatabase().insert("daystat", null, contentValues);
        }
        app.getDatabase().setTransactionSuccessful();
        app.getDatabase().endTransaction();

        //when we finished download data, refresh again...
        refreshTotals();

        Toast.makeText(getContext(), "Total day " + recordsTotal + " records inserted", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The cast requires the host to be an AppCompatActivity. The support action bar title is
        // set to overview.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar ab = activity.getSupportActionBar();
        ab.setTitle(R.string.overview);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        app = (App) getActivity().getApplication();
        // With these settings, 3.456 formats as "3.46", 12.0 as "12" and 0.5 as "0.5" rather than
        // ".5".
        volumeFormat.setMaximumFractionDigits(2);
        volumeFormat.setMinimumIntegerDigits(1);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The preference is stored as a string, so the default "true" means metric until it is set
        // otherwise.
        String unitType = sharedPref.getString("metricPref", "true");
        metricUnits = unitType.equals("true");

        // This sets the framework action bar title. Any exception it throws is printed and
        // attaching continues.
        try
        {
            getActivity().getActionBar().setTitle(R.string.lblStock);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    public void fetchSyncData()
    {
        String date = "";
        // The bar is set spinning before any request, and both enqueued calls below are given this
        // same bar.
        progressBar.setIndeterminate(true);
        // The totals already stored are shown at once, before any reply arrives.
        refreshTotals();

        // stock rows are requested from the day after the latest stored date, unless that is yesterday
        Cursor cur = app.getDatabase().rawQuery("select d_date from sstat order by d_date DESC", new String[0]);
        // yyyy-MM-dd text sorts in date order, so the first row of the DESC query is the newest
        // stored date. An empty table falls to the else branch and requests from the fixed early
        // date.
        if (cur.moveToFirst())
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, -1);
            // Despite its name, todayDate holds yesterday's date, so a table already filled
            // through yesterday sends no stock request.
            String todayDate = sdf.format(calendar.getTime());
            date = cur.getString(cur.getColumnIndex("d_date"));
            if (!date.equals(todayDate))
            {
                calendar = Calendar.getInstance();
                try
                {
                    Date latestDate = sdf.parse(date);
                    calendar.setTime(latestDate);
                    // For example, if the newest stored day is three days ago, the request starts
                    // two days ago.
                    calendar.add(Calendar.DATE, 1);
                    date = sdf.format(calendar.getTime());
                } catch (ParseException e)
                {
                    e.printStackTrace();
                    // A stored date that cannot be parsed clears date, and then no stock request
                    // is sent.
                    date = "";
                }
            }
            else date = "";
        }
        else
            date="1979-01-01";
        // The cursor is closed on every branch before the request is built.
        WoodsUtils.closeCursor(cur);

        if (!date.isEmpty())
        {
            // The stock request always sends the fixed user id 6 alongside the stored credentials.
            int userId = 6;
            String login = "";
            String password = "";
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
            // The login and password come from the default preferences and are trimmed before
            // sending; missing values are sent as empty strings.
            login = sharedPref.getString("edLogin", "");
            password = sharedPref.getString("edPass", "");
            Call<StockStatReply> syncCall = App.getApi().syncStockStat(login.trim(), password.trim(), date, userId);
            // The bar is made visible only when a request is actually sent.
            progressBar.setVisibility(View.VISIBLE);
            // The progress bar is passed in a WeakReference, so the pending call does not hold it
            // strongly.
            syncCall.enqueue(new ResponseCallback(new WeakReference<>(progressBar), getContext()));
        }

        // yyyy-MM-dd HH:mm:ss text also sorts in time order, so the first row here is the newest
        // dt.
        cur = app.getDatabase().rawQuery("select dt from daystat order by dt DESC", new String[0]);
        if (cur.moveToFirst())
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar calendar = Calendar.getInstance();
            // Compared to the second against the current time. The request starts one second
            // after the latest stored dt, as the server sends dt from startDate on, unless that dt
            // is the current second. An empty table uses the early date.
            String todayDate = sdf.format(calendar.getTime());
            date = cur.getString(cur.getColumnIndex("dt"));
            if (!date.equals(todayDate))
            {
                try
                {
                    calendar.setTime(sdf.parse(date));
                    calendar.add(Calendar.SECOND, 1);
                    // For example, a newest dt of 10:15:59 gives a start of 10:16:00, with
                    // Calendar carrying the minute and the hour over.
                    date = sdf.format(calendar.getTime());
                } catch (ParseException e)
                {
                    e.printStackTrace();
                    // An unparseable stored dt skips the day request.
                    date = "";
                }
            }
            else date = "";
        }
        else
            date="1979-01-01";
        WoodsUtils.closeCursor(cur);

        if (!date.isEmpty())
        {
            String login = "";
            String password = "";
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
            login = sharedPref.getString("edLogin", "");
            password = sharedPref.getString("edPass", "");
            // Unlike the stock request, the day-work request sends no user id.
            Call<DayworksReply> syncCall = App.getApi().syncDayworks(login.trim(), password.trim(), date);
            progressBar.setVisibility(View.VISIBLE);
            syncCall.enqueue(new ResponseCallback(new WeakReference<>(progressBar), getContext()));
        }
    }

    public void refreshTotals()
    {
        // Only rows dated with the newest d_date in the whole table are summed, so the totals show
        // the latest snapshot and not all history. An aggregate without GROUP BY returns one row
        // even when nothing matches.
        Cursor cur = app.getDatabase().rawQuery("select sum(n_quantity) ss, sum(n_volume) sa " +
                "from sstat where d_date IN (SELECT max(d_date) FROM sstat) "+
                "and s_type='POLE'", new String[0]);
        if (cur.moveToFirst())
        {
            // Alias ss is the summed piece count and sa the summed volume.
            tvPoleCount.setText(""+cur.getInt(cur.getColumnIndex("ss")));
            tvPoleVolume.setText(volumeFormat.format(cur.getFloat(cur.getColumnIndex("sa"))));
        }
        WoodsUtils.closeCursor(cur);
        // The label is m3 when metricUnits is true and the MDF_BOARD string otherwise. The volumes
        // themselves are not converted.
        tvPoleUnit.setText(metricUnits ? R.string.m3 : R.string.MDF_BOARD);

        // The same snapshot query as above, restricted to TIMBER rows.
        cur = app.getDatabase().rawQuery("select sum(n_quantity) ss, sum(n_volume) sa " +
                "from sstat where d_date IN (SELECT max(d_date) FROM sstat) " +
                "and s_type='TIMBER'", new String[0]);
        if (cur.moveToFirst())
        {
            tvTimberCount.setText(""+cur.getInt(cur.getColumnIndex("ss")));
            tvTimberVolume.setText(volumeFormat.format(cur.getFloat(cur.getColumnIndex("sa"))));
        }
        WoodsUtils.closeCursor(cur);
        tvTimberUnit.setText(metricUnits ? R.string.m3 : R.string.MDF_BOARD);
    }

    public void openLogStock()
    {
        // The pager is created as InjectedPagerFragment, and its arguments bundle carries calcId
        // 1.
        StockPagerFragment fragment = new InjectedPagerFragment();
        Bundle args = new Bundle(1);
        args.putInt("calcId", 1);
        fragment.setArguments(args);

        // Using add rather than replace keeps this overview underneath, and the back stack entry
        // lets Back remove the pager and show the overview again.
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.container, fragment, "Overview")
                .addToBackStack("Overview")
                .commit();
    }

    /**
     * Same as openLogStock, with calcId 70.
     */
    public void openTimberStock()
    {
        StockPagerFragment fragment = new InjectedPagerFragment();
        Bundle args = new Bundle(1);
        args.putInt("calcId", 70);
        fragment.setArguments(args);

        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.container, fragment, "Overview")
                .addToBackStack("Overview")
                .commit();
    }

    public void openLogSearch()
    {
        // Uses the same calcId as openLogStock.
        openSearch(1);
    }

    public void openTimberSearch()
    {
        // Uses the same calcId as openTimberStock.
        openSearch(70);
    }

    public void openSearch(int subType)
    {
        SearchFragment fragment = new InjectedSearchFragment();
        Bundle args = new Bundle(1);
        args.putInt("calcId", subType);
        fragment.setArguments(args);

        // The search fragment is added with a "Search" tag and back stack entry, so Back returns
        // to the overview.
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.container, fragment, "Search")
                .addToBackStack("Search")
                .commit();
    }

    @Override
    public String getTitle(Context context)
    {
        // The title is read from the context passed in rather than from this fragment, so the call
        // does not need the fragment to be attached.
        return context.getString(R.string.overview);
    }
}
