/*
 * Shows the latest stock snapshot from the sstat table for one wood type and one stock side: total
 * volume, count and value, a three-month value chart, and per-species tables for both stock sides.
 * onAttach reads the unit and currency preferences and the calcId argument, and onCreate loads
 * purchase and selling prices by assortment id from the assortment table. refresh then sets the
 * labels and runs loadSummary, which queries totals, values each quality by price, builds the
 * chart from loadChartEntries and fills both tables through fillTable. A calcId of 1 selects
 * 'POLE' rows and any other value selects 'TIMBER' rows. All values are quality volume times the
 * price for that quality, and a quality with no price adds nothing.
 */
package sk.raltelin.woods_converter.fragment.stock;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;

import sk.raltelin.woods_converter.App;
import sk.raltelin.woods_converter.R;
import sk.raltelin.woods_converter.WoodsUtils;

public class StockDetailFragment
  extends BaseStatFragment
{
  /**
   * Set from the "metricPref" preference in onAttach. It chooses between the m3 and MBF volume
   * labels.
   */
  private boolean metricUnits = true;
  private String currency = "EUR";
  TableLayout purchaseTable;
  TextView currencyLabel;
  TextView volumeUnitLabel;
  TextView quantityText;
  TextView valueText;
  TextView volumeText;
  TableLayout sellTable;
  LineChart chart;
  App app;
  int calcId = 1;
  /**
   * The pattern alone allows one decimal, but onCreate raises this to two and keeps at least one
   * integer digit. For example, 0.456 prints as "0.46" and 12.0 as "12".
   */
  DecimalFormat formatter = new DecimalFormat("#.#");
  /**
   * Chooses which side loadSummary totals and values: 1 uses purchase prices and -1 uses selling
   * prices.
   */
  int stockId = 1;
  /**
   * Chart points for the -1 and 1 sides, replaced by loadChartEntries only when its query returns
   * rows.
   */
  ArrayList<Entry> sellEntries;
  ArrayList<Entry> purchaseEntries;
  /**
   * Assortment id to price, filled once in onCreate. fillTable, loadChartEntries and loadSummary
   * all look qualities up here.
   */
  Hashtable<Integer, Float> purchasePrices = new Hashtable<>();
  Hashtable<Integer, Float> sellPrices = new Hashtable<>();
  
  public StockDetailFragment() {}
  
  public void onAttach(Context context)
  {
    super.onAttach(context);
    // onAttach runs before onCreate, so app is set by the time onCreate reads prices through it.
    this.app = ((App)getActivity().getApplication());
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
    // The preference is stored as text, and only the exact string "true" selects metric units.
    this.metricUnits = preferences.getString("metricPref", "true").equals("true");
    this.currency = preferences.getString("currencyKey", "EUR");
    Bundle arguments = getArguments();
    if (arguments != null) {
      this.calcId = arguments.getInt("calcId", 1);
    }
    try
    {
      // Log title for calcId 1 and timber title otherwise. A failure here is only printed.
      getActivity().setTitle(this.calcId == 1 ? R.string.lblLog : R.string.lblTimber);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Requires the view fields to be bound and onAttach and onCreate to have run, because the
   * labels, app and price maps are all used.
   */
  public void refresh()
  {
    this.volumeUnitLabel.setText(this.metricUnits ? R.string.m3 : R.string.lblMBF);
    this.currencyLabel.setText(this.currency);
    loadSummary();
  }
  
  private void loadSummary()
  {
    SQLiteDatabase database = this.app.getDatabase();
    // max(d_date) is taken over the whole table, not per type or stock. If the newest date has no
    // rows for this type and stock, the sums cover nothing.
    Cursor summaryCursor = database.rawQuery("select sum(n_volume) ss, sum(n_quantity) sa from sstat where d_date IN (SELECT max(d_date) FROM sstat) and s_type=" + (this.calcId == 1 ? "'POLE'" : "'TIMBER'") + " and s_stock=" + this.stockId, new String[0]);
    if (summaryCursor.moveToFirst())
    {
      this.volumeText.setText(this.formatter.format(summaryCursor.getFloat(summaryCursor.getColumnIndex("ss"))));
      this.quantityText.setText("" + summaryCursor.getInt(summaryCursor.getColumnIndex("sa")));
    }
    WoodsUtils.closeCursor(summaryCursor);
    // Same snapshot filter as the summary, but one row per record, so each volume can be priced by
    // its quality.
    Cursor valueCursor = this.app.getDatabase().rawQuery("select i_id_quality q, n_volume nv from sstat where d_date IN (SELECT max(d_date) FROM sstat) and s_type=" + (this.calcId != 1 ? "'TIMBER'" : "'POLE'") + " and s_stock=" + this.stockId, new String[0]);
    // Example with stockId 1: rows (quality 5, 2.5) and (quality 7, 1.0), with a purchase price of
    // 40 only for quality 5, give 2.5 * 40 = 100. Quality 7 adds nothing.
    if (valueCursor.moveToFirst())
    {
      float total = 0.0F;
      do
      {
        int qualityId = valueCursor.getInt(valueCursor.getColumnIndex("q"));
        float volume = valueCursor.getFloat(valueCursor.getColumnIndex("nv"));
        // stock 1 is valued at purchase prices, stock -1 at selling prices
        if ((this.stockId == -1) && (this.sellPrices.containsKey(qualityId))) {
          total += this.sellPrices.get(qualityId) * volume;
        } else if ((this.stockId == 1) && (this.purchasePrices.containsKey(qualityId))) {
          total += this.purchasePrices.get(qualityId) * volume;
        }
      } while (valueCursor.moveToNext());
      // With no rows, valueText keeps whatever it showed before.
      this.valueText.setText(this.formatter.format(total));
    }
    this.volumeUnitLabel.setText(this.metricUnits ? R.string.m3 : R.string.lblMBF);
    this.currencyLabel.setText(this.currency);
    WoodsUtils.closeCursor(valueCursor);
    // Fills both entry lists before the data sets are built. The chart always shows the purchase
    // line (1) and the selling line (-1), whatever stockId is.
    loadChartEntries(1);
    loadChartEntries(-1);
    LineData lineData = new LineData();
    // The lists passed here are whatever the last load that returned rows left in them.
    LineDataSet purchaseSet = new LineDataSet(this.purchaseEntries, getString(R.string.PURCHASE_INVENTORY));
    purchaseSet.setValueTextColor(getResources().getColor(R.color.white));
    purchaseSet.setColor(getResources().getColor(R.color.blue));
    purchaseSet.setCircleColor(getResources().getColor(R.color.blue));
    purchaseSet.setDrawValues(false);
    purchaseSet.setDrawCircles(false);
    LineDataSet sellSet = new LineDataSet(this.sellEntries, getString(R.string.SELL_INVENTORY));
    sellSet.setValueTextColor(getResources().getColor(R.color.white));
    sellSet.setColor(getResources().getColor(R.color.red));
    sellSet.setCircleColor(getResources().getColor(R.color.red));
    sellSet.setDrawValues(false);
    sellSet.setDrawCircles(false);
    lineData.addDataSet(purchaseSet);
    lineData.addDataSet(sellSet);
    this.chart.setData(lineData);
    this.chart.getXAxis().setDrawGridLines(false);
    this.chart.getXAxis().setTextColor(getResources().getColor(R.color.white));
    this.chart.getAxisLeft().setDrawGridLines(true);
    this.chart.getAxisLeft().setTextColor(getResources().getColor(R.color.white));
    this.chart.getLegend().setTextColor(getResources().getColor(R.color.white));
    // Forces a redraw with the new data.
    this.chart.invalidate();
    // The purchase table is filled from stock 1 and the sell table from stock -1, using the same
    // latest-date snapshot.
    fillTable(1);
    fillTable(-1);
  }
  
  private void fillTable(int stock)
  {
    // Grouped by wood and quality and ordered by wood, so all rows of one species arrive together.
    // The header logic below depends on that.
    Cursor stockCursor = this.app.getDatabase().rawQuery("select sum(n_volume) nv, i_id_wood, i_id_quality from sstat where d_date IN (SELECT max(d_date) FROM sstat) and s_type = " + (this.calcId == 1 ? "'POLE'" : "'TIMBER'") + " and s_stock=" + stock + " group by i_id_wood, i_id_quality order by i_id_wood", new String[0]);
    if (stockCursor.moveToFirst())
    {
      Hashtable<Integer, String> qualityNames = new Hashtable<>();
      // Quality names for this calcId, keyed by assortment id. Ids without a name show "-".
      Cursor assortmentCursor = this.app.getDatabase().rawQuery("select * from assortment where calcId=" + this.calcId, new String[0]);
      if (assortmentCursor.moveToFirst()) {
        do
        {
          qualityNames.put(assortmentCursor.getInt(assortmentCursor.getColumnIndex("_id")), assortmentCursor.getString(assortmentCursor.getColumnIndex("quality")));
        } while (assortmentCursor.moveToNext());
      }
      WoodsUtils.closeCursor(assortmentCursor);
      TableRow speciesRow = null;
      int currentWoodId = -1;
      float speciesTotal = 0.0F;
      // Example: rows (wood 2, q5), (wood 2, q6), (wood 3, q5) give header 2, two assortment rows,
      // then header 3 with header 2's total filled in, then one row. Header 3's total is set after
      // the loop.
      do
      {
        int woodId = stockCursor.getInt(stockCursor.getColumnIndex("i_id_wood"));
        int qualityId = stockCursor.getInt(stockCursor.getColumnIndex("i_id_quality"));
        // a new header row starts each wood species; the previous one gets its total
        if (woodId != currentWoodId)
        {
          if (speciesRow != null) {
            ((TextView)speciesRow.findViewById(R.id.tvTotalAmount)).setText(this.formatter.format(speciesTotal) + " " + this.currency);
          }
          speciesRow = (TableRow)LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.stock_stock_overview_species, null);
          currentWoodId = stockCursor.getInt(stockCursor.getColumnIndex("i_id_wood"));
          ((TextView)speciesRow.findViewById(R.id.tvSpeciesName)).setText(WoodsUtils.getSpeciesName(this.app, currentWoodId, null));
          // Stock 1 rows go into purchaseTable and the rest into sellTable. Each species header is
          // followed by a separator.
          if (stock == 1)
          {
            this.purchaseTable.addView(speciesRow);
            this.purchaseTable.addView(createSeparator());
          }
          else
          {
            this.sellTable.addView(speciesRow);
            this.sellTable.addView(createSeparator());
          }
          speciesTotal = 0.0F;
        }
        float volume = stockCursor.getFloat(stockCursor.getColumnIndex("nv"));
        float amount;
        // The table's own stock side chooses the price map. A quality missing from that map is
        // shown and counted as 0.
        if ((stock == 1) && (this.purchasePrices.containsKey(qualityId))) {
          amount = volume * this.purchasePrices.get(qualityId);
        } else if ((stock == -1) && (this.sellPrices.containsKey(qualityId))) {
          amount = volume * this.sellPrices.get(qualityId);
        } else {
          amount = 0.0F;
        }
        speciesTotal += amount;
        TableRow assortmentRow = (TableRow)LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.stock_stock_overview_ass, null);
        ((TextView)assortmentRow.findViewById(R.id.tvAmount)).setText(this.formatter.format(amount) + " " + this.currency);
        ((TextView)assortmentRow.findViewById(R.id.tvAssName)).setText(qualityNames.containsKey(qualityId) ? qualityNames.get(qualityId) : "-");
        if (stock == 1) {
          this.purchaseTable.addView(assortmentRow);
        } else {
          this.sellTable.addView(assortmentRow);
        }
      } while (stockCursor.moveToNext());
      // The loop only finishes a header when the next species starts, so the last species gets its
      // total here.
      if (speciesRow != null) {
        ((TextView)speciesRow.findViewById(R.id.tvTotalAmount)).setText(this.formatter.format(speciesTotal) + " " + this.currency);
      }
    }
    WoodsUtils.closeCursor(stockCursor);
  }
  
  private View createSeparator()
  {
    LinearLayout separator = new LinearLayout(getContext());
    // A full-width line one pixel high.
    separator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
    separator.setBackgroundColor(getResources().getColor(R.color.white));
    return separator;
  }
  
  private void loadChartEntries(int stock)
  {
    // Covers only dates from three months ago up to now. Rows are grouped per quality and date and
    // ordered by date.
    Cursor cursor = this.app.getDatabase().rawQuery("select d_date, i_id_quality, sum(n_volume) ss from sstat where s_type = " + (this.calcId == 1 ? "'POLE'" : "'TIMBER'") + " and d_date >= date('now','-3 month')  and s_stock = " + stock + " group by i_id_quality, d_date order by d_date", new String[0]);
    if (cursor.moveToFirst())
    {
      if (stock == 1) {
        this.purchaseEntries = new ArrayList<>();
      } else {
        this.sellEntries = new ArrayList<>();
      }
      // x is the row index, not a date. Each row moves it on, even a row skipped for lack of a
      // price. With qualities 5, 7, 5 and no price for 7, the points land at x = 0 and x = 2.
      float x = 0.0F;
      do
      {
        int qualityId = cursor.getInt(cursor.getColumnIndex("i_id_quality"));
        if (stock == 1)
        {
          if (this.purchasePrices.containsKey(qualityId)) {
            // Point value is the summed volume times the price, for example 3.0 at price 40
            // plotted as 120.
            this.purchaseEntries.add(new Entry(x, cursor.getFloat(cursor.getColumnIndex("ss")) * this.purchasePrices.get(qualityId)));
          }
        }
        else if (this.sellPrices.containsKey(qualityId))
        {
          this.sellEntries.add(new Entry(x, cursor.getFloat(cursor.getColumnIndex("ss")) * this.sellPrices.get(qualityId)));
        }
        x += 1.0F;
      } while (cursor.moveToNext());
    }
    WoodsUtils.closeCursor(cursor);
  }
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Turns "#.#" into up to two decimals with at least one integer digit, so 0.5 prints as "0.5"
    // rather than ".5".
    this.formatter.setMaximumFractionDigits(2);
    this.formatter.setMinimumIntegerDigits(1);
    // Loads both prices for every assortment, whatever its calcId. A repeated _id would overwrite
    // the earlier entry.
    Cursor cursor = this.app.getDatabase().rawQuery("select _id, price_purchase, price from assortment", new String[0]);
    if (cursor.moveToFirst()) {
      do
      {
        this.purchasePrices.put(cursor.getInt(cursor.getColumnIndex("_id")), cursor.getFloat(cursor.getColumnIndex("price_purchase")));
        this.sellPrices.put(cursor.getInt(cursor.getColumnIndex("_id")), cursor.getFloat(cursor.getColumnIndex("price")));
      } while (cursor.moveToNext());
    }
    WoodsUtils.closeCursor(cursor);
  }
  
  @Override
  public String getTitle(Context context)
  {
    return context.getString(R.string.lblStock);
  }
}
