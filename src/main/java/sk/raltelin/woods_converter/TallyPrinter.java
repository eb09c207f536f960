/*
 * Renders printable HTML for one tally by reading an HTML template from the app assets line by
 * line and replacing brace-delimited placeholders with data from the tally row, related lookup
 * tables and the tally's item rows. Each build method opens a cursor on the tally row, passes
 * every template line to a replace method for its document, and closes the cursor at the end. The
 * replace methods first inline {HTML_...} includes, then fill the shared tally fields, then their
 * own placeholders. The woodlog summary and transport documents keep item totals in a static field
 * that is set when {ITEM_ROWS} is replaced, so in those templates the total placeholders must come
 * on or after the line holding {ITEM_ROWS}. The two dialog methods let the user pick a document
 * and send the built HTML to the print helper.
 */
package sk.raltelin.woods_converter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the HTML documents printed for a tally.
 */
public class TallyPrinter {

    // Static totals are populated while building item rows, then consumed by the
    // matching total placeholders in the summary/transport templates.
    private static WoodsUtils.ItemTotals totals = new WoodsUtils.ItemTotals();

    /**
     * Returns an empty string when no tally has the given id. Otherwise it returns the woodlog
     * delivery note template with every line passed through replaceSummaryLine. Because readLine
     * drops line terminators, the template lines are joined without newlines. On an IOException
     * the stack trace is printed and whatever was built before the failure is returned.
     */
    public static String buildSummaryHtml(App app, int tallyId) {
        StringBuilder result = new StringBuilder();
        Cursor cur = app.getDatabase().rawQuery("select * from tally where _id=" + tallyId, new String[]{});
        // moveToFirst positions the cursor on the tally row that every replace call reads. The
        // cursor must stay open until the whole template has been read, which is why it is closed
        // in the finally block and not earlier.
        if (!cur.moveToFirst()) {
            WoodsUtils.closeCursor(cur);
            return "";
        }

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(app.getAssets().open("html_templates/print_woodlog_delivery_note.html")));
            while(true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                result.append(replaceSummaryLine(line, cur, app, tallyId));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            WoodsUtils.closeCursor(cur);
        }

        return result.toString();
    }

    /**
     * Follows the same flow as buildSummaryHtml, but with the timber tally report template and
     * replaceTimberTallyLine. An unknown id yields an empty string.
     */
    public static String buildTimberTallyReportHtml(App app, int tallyId) {
        StringBuilder result = new StringBuilder();
        Cursor cur = app.getDatabase().rawQuery("select * from tally where _id=" + tallyId, new String[]{});
        if (!cur.moveToFirst()) {
            WoodsUtils.closeCursor(cur);
            return "";
        }

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(app.getAssets().open("html_templates/print_timber_tally_report.html")));
            while(true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                result.append(replaceTimberTallyLine(line, cur, app, tallyId));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            WoodsUtils.closeCursor(cur);
        }

        return result.toString();
    }

    /**
     * Builds the timber delivery note. It differs from buildTimberTallyReportHtml only in the
     * template asset, because the two replacers handle placeholders the same way.
     */
    public static String buildTimberDeliveryNoteHtml(App app, int tallyId) {
        StringBuilder result = new StringBuilder();
        Cursor cur = app.getDatabase().rawQuery("select * from tally where _id=" + tallyId, new String[]{});
        if (!cur.moveToFirst()) {
            WoodsUtils.closeCursor(cur);
            return "";
        }

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(app.getAssets().open("html_templates/print_timber_delivery_note.html")));
            while(true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                result.append(replaceTimberDeliveryLine(line, cur, app, tallyId));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            WoodsUtils.closeCursor(cur);
        }

        return result.toString();
    }

    /**
     * Builds the woodlog transport document. replaceWoodlogTransportLine refreshes the static
     * totals when it reaches {ITEM_ROWS}, so the printed totals belong to this tally only if that
     * placeholder comes first in the template.
     */
    public static String buildWoodlogTransportHtml(App app, int tallyId) {
        StringBuilder result = new StringBuilder();
        Cursor cur = app.getDatabase().rawQuery("select * from tally where _id=" + tallyId, new String[]{});
        if (!cur.moveToFirst()) {
            WoodsUtils.closeCursor(cur);
            return "";
        }

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(app.getAssets().open("html_templates/print_woodlog_transport.html")));
            while(true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                result.append(replaceWoodlogTransportLine(line, cur, app, tallyId));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            WoodsUtils.closeCursor(cur);
        }

        return result.toString();
    }

    /**
     * Fills one line of the woodlog delivery note. Includes are expanded before tally fields, so
     * placeholders inside included fragments are filled as well.
     */
    private static String replaceSummaryLine(String line, Cursor cur, App app, int tallyId) {
        // Numbers print with '.' as the decimal separator in any locale, with at least one integer
        // digit, at most two decimals and no trailing zeros. For example, 0.456 becomes "0.46" and
        // 3.0 becomes "3".
        DecimalFormat format = new DecimalFormat("#.#");
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        format.setDecimalFormatSymbols(symbols);
        format.setMinimumIntegerDigits(1);
        format.setMaximumFractionDigits(2);

        line = replaceTallyFields(expandHtmlIncludes(line, app), cur, app);

        // Item rows come from WoodsUtils.buildItemRows with prices shown. The totals it returns
        // are copied into the static field so that later lines of the same template can print
        // them.
        if (line.contains("{ITEM_ROWS}")) {
            WoodsUtils.ItemTotals tmp_tot = WoodsUtils.buildItemRows(cur.getInt(cur.getColumnIndex("instock")), app, tallyId, true);
            line = line.replace("{ITEM_ROWS}", tmp_tot.rowsHtml);
            totals.totalVolume = tmp_tot.totalVolume;
            totals.totalPriceTax = tmp_tot.totalPriceTax;
            totals.totalPrice = tmp_tot.totalPrice;
            totals.lastIsSi = tmp_tot.lastIsSi;
            totals.totalQuantity = tmp_tot.totalQuantity;
        }
        // Reads the static totals. A template line placed before {ITEM_ROWS} therefore gets the
        // values left by the previously built document, or the initial ItemTotals values.
        if (line.contains("{TOTAL_PIECES}")) {
            line = line.replace("{TOTAL_PIECES}", totals.totalQuantity+" "+app.getString(R.string.pcs));
        }
        if (line.contains("{TOTAL_VOLUME}")) {
            // The unit follows lastIsSi, which is the unit of the last item row: the cubic metre
            // label when SI, otherwise the MBF label.
            line = line.replace("{TOTAL_VOLUME}", ""+
                    format.format(totals.totalVolume)+" "+app.getString(totals.lastIsSi ? R.string.m3 : R.string.lblMBF));
        }
        if (line.contains("{TOTAL_PRICE_TAX}")) {
            // The currency suffix comes from the currencyKey preference and falls back to EUR. The
            // row prices in buildItemRows fall back to an empty string instead.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
            line = line.replace("{TOTAL_PRICE_TAX}", ""+
                    format.format(totals.totalPriceTax)+" "+prefs.getString("currencyKey", "EUR"));
        }
        return line;
    }

    /**
     * Builds the item rows of a tally and sums their totals.
     *
     * Prices are filled in only when showPrice is set.
     */
    public static WoodsUtils.ItemTotals buildItemRows(int instock, App app, int tallyId, boolean showPrice) {
        // The general format gives up to two decimals. formatP rounds to a whole number and is
        // used only for SI thickness, so 25.4 mm prints as "25".
        DecimalFormat format = new DecimalFormat("#.#");
        DecimalFormat formatP = new DecimalFormat("#");
        formatP.setMaximumFractionDigits(0);
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        format.setDecimalFormatSymbols(symbols);
        format.setMinimumIntegerDigits(1);
        format.setMaximumFractionDigits(2);
        // Three maps keyed by assortment _id hold the sale price, purchase price and tax
        // percentage of the assortments whose calcId is 70. A row whose assortment is not in them
        // is priced and taxed at 0.
        Map<Integer, Float> price_purchase = new HashMap<>();
        Map<Integer, Float> price = new HashMap<Integer, Float>();
        Map<Integer, Integer> tax = new HashMap<Integer, Integer>();
        // Currency suffix for row prices. It is empty when the preference is unset.
        String currency = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext()).getString("currencyKey", "");
        WoodsUtils.ItemTotals result = new WoodsUtils.ItemTotals();
        Cursor cur = app.getDatabase().rawQuery("select * from assortment where calcId=70", new String[]{});
        if (cur.moveToFirst()) {
            do {
                int tmp_id = cur.getInt(cur.getColumnIndex("_id"));
                price_purchase.put(tmp_id, cur.getFloat(cur.getColumnIndex("price_purchase")));
                price.put(tmp_id, cur.getFloat(cur.getColumnIndex("price")));
                tax.put(tmp_id, cur.getInt(cur.getColumnIndex("tax")));
            } while (cur.moveToNext());
        }
        WoodsUtils.closeCursor(cur);

        StringBuilder rows = new StringBuilder();
        // The row pattern is read once and copied for each tally row.
        StringBuilder row_pattern = WoodsUtils.readAssetText(app.getApplicationContext(), "html_templates/export_timber_source_item_row.html");
        // Rows with action 3 or 4 are left out.
        cur = app.getDatabase().rawQuery("select * from tv_tally where tally_id="+tallyId+" and action!=4 and action!=3 order by _id", new String[]{});
        // If the query returns no rows, rowsHtml is empty and the total fields keep their initial
        // ItemTotals values.
        if (cur.moveToFirst()) {
            // The counter numbers the printed rows from 1 in _id order, independent of the stored
            // ids, so excluded rows leave no gaps in the numbering.
            int counter = 1;
            int qty = 0;
            float totalVolume = 0;
            float totalPrice = 0;
            float totalPriceTax = 0;
            do {
                StringBuilder row = new StringBuilder(row_pattern);
                // isSi sets the units for each row. When set, length, thickness and width are in
                // millimetres. Otherwise length is in feet and thickness and width are in inches.
                int is_si = cur.getInt(cur.getColumnIndex("isSi"));
                String row_s = row
                        .toString()
                        // Rows keep the row pattern in one place and only substitute
                        // concrete measurements and totals here.
                        .replace("{ID_ITEM}", counter+"")
                        .replace("{LENGTH_ITEM}", format.format(cur.getFloat(cur.getColumnIndex("length")))+" "+app.getApplicationContext().getString(is_si > 0 ? R.string.mm : R.string.feet))
                        .replace("{THICKNESS_ITEM}", (is_si > 0 ? formatP.format(cur.getFloat(cur.getColumnIndex("thickness"))) :
                                format.format(cur.getFloat(cur.getColumnIndex("thickness"))))+" "+app.getApplicationContext().getString(is_si > 0 ? R.string.mm : R.string.inch))
                        .replace("{WIDTH_ITEM}", cur.getInt(cur.getColumnIndex("width"))+" "+
                                app.getApplicationContext().getString((is_si > 0 ? R.string.mm : R.string.inch)))
                        .replace("{QTY_ITEM}", cur.getInt(cur.getColumnIndex("qty"))+" "+
                                app.getApplicationContext().getString(R.string.pcs));
                // Pieces are summed over the same filtered rows, so quantities on action 3 and 4
                // rows are not counted.
                qty += cur.getInt(cur.getColumnIndex("qty"));
                // Objects.toString turns a null ass_text into an empty string rather than "null".
                row_s = row_s.replace("{SPECIES_ITEM}", WoodsUtils.getSpeciesName(app, cur.getInt(cur.getColumnIndex("i_id_wood")), null))
                        .replace("{ASSORTMENT_ITEM}", java.util.Objects.toString(cur.getString(cur.getColumnIndex("ass_text")), ""));
                // The stored result is used as-is for SI rows and divided by 1000 otherwise. For
                // example, a non-SI result of 2500 gives a volume of 2.5 with the MBF label.
                float volume = cur.getFloat(cur.getColumnIndex("result")) / (is_si > 0 ? 1 : 1000);
                row_s = row_s.replace("{VOLUME_ITEM}", format.format(volume)+" "+
                            (is_si > 0 ? app.getApplicationContext().getString(R.string.m3) : app.getApplicationContext().getString(R.string.lblMBF)));
                totalVolume += volume;
                // The assortment id from the ass column selects the price and tax entries for this
                // row.
                int assortment_id_ = cur.getInt(cur.getColumnIndex("ass"));
                float price_item = 0;
                // instock picks the price list: -1 uses the sale price, 1 uses the purchase price,
                // and any other value, such as 0, prices the row at 0.
                if (instock == -1) {
                    price_item = (price.containsKey(assortment_id_) ? price.get(assortment_id_) : 0f);
                }
                else if (instock == 1) {
                    price_item = (price_purchase.containsKey(assortment_id_) ? price_purchase.get(assortment_id_) : 0f);
                }
                // The row value is volume times unit price, for example 2.5 × 100 = 250. It is
                // added to totalPrice even when prices are hidden.
                float price_item_value = volume*price_item;
                totalPrice += price_item_value;
                if (showPrice) {
                    row_s = row_s.replace("{PRICE_ITEM}", format.format(price_item_value)+" "+currency);
                    int tax_item = (tax.containsKey(assortment_id_) ? tax.get(assortment_id_) : 0);
                    // Tax is a whole percentage added on top, so with tax 20 a row worth 250
                    // becomes 250 × 1.2 = 300. Only rows handled with showPrice add to
                    // totalPriceTax, so it stays 0 when prices are hidden.
                    float price_item_tax = price_item_value*(1+tax_item/100f);
                    totalPriceTax += price_item_tax;
                    row_s = row_s.replace("{PRICE_ITEM_TAX}", format.format(price_item_tax)+" "+currency);
                }
                else {
                    // With prices hidden, both price placeholders are blanked; the surrounding
                    // markup of the pattern stays in place.
                    row_s = row_s.replace("{PRICE_ITEM_TAX}", "").replace("{PRICE_ITEM}", "");
                }
                counter++;
                // Overwritten on every row, so after the loop it reflects only the last row's
                // unit. Callers use it to label the total volume.
                result.lastIsSi = is_si > 0;
                rows.append(row_s);
            } while (cur.moveToNext());
            // Totals are assigned only when at least one row exists.
            result.totalVolume = totalVolume;
            result.totalPrice = totalPrice;
            result.totalPriceTax = totalPriceTax;
            result.totalQuantity = qty;
        }
        WoodsUtils.closeCursor(cur);
        result.rowsHtml = rows.toString();
        return result;
    }

    /**
     * Fills one line of the timber tally report. Totals here are queried directly instead of read
     * from the static field, so the order of placeholders in the template does not matter.
     */
    private static String replaceTimberTallyLine(String line, Cursor cur, App app, int tallyId) {
        DecimalFormat format = new DecimalFormat("#.#");
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        format.setDecimalFormatSymbols(symbols);
        format.setMinimumIntegerDigits(1);
        format.setMaximumFractionDigits(2);

        line = replaceTallyFields(expandHtmlIncludes(line, app), cur, app);
        // buildTotalPrice gets the tax flag false here and true for {TOTAL_PRICE_TAX}. All other
        // arguments are the same in both calls.
        if (line.contains("{TOTAL_PRICE}")) {
            line = line.replace("{TOTAL_PRICE}", WoodsUtils.buildTotalPrice(app, tallyId, cur.getInt(cur.getColumnIndex("instock")), false, true, 70));
        }
        if (line.contains("{TOTAL_PRICE_TAX}")) {
            line = line.replace("{TOTAL_PRICE_TAX}", WoodsUtils.buildTotalPrice(app, tallyId, cur.getInt(cur.getColumnIndex("instock")), true, true, 70));
        }
        if (line.contains("{MOISTURE}")) {
            // Moisture prints as an integer percentage with a leading space.
            line = line.replace("{MOISTURE}", " "+cur.getInt(cur.getColumnIndex("moisture"))+"%");
        }
        if (line.contains("{NOTE_HEADER}")) {
            line = line.replace("{NOTE_HEADER}", " "+cur.getString(cur.getColumnIndex("note")));
        }
        if (line.contains("{TYPE}")) {
            // timberType 0 selects the unedged label; any other value selects the edged label.
            line = line.replace("{TYPE}", app.getString(cur.getInt(cur.getColumnIndex("timberType"))==0 ? R.string.lblUnEdged : R.string.lblEdged));
        }
        if (line.contains("{SPECIES_OVERVIEW}")) {
            line = line.replace("{SPECIES_OVERVIEW}", WoodsUtils.buildSpeciesOverview(cur.getInt(cur.getColumnIndex("instock")), app, tallyId, 70));
        }
        if (line.contains("{ITEM_ROWS}")) {
            // Uses this class's buildItemRows with prices shown. Only the row HTML is kept, and
            // the totals it computes are discarded.
            line = line.replace("{ITEM_ROWS}", buildItemRows(cur.getInt(cur.getColumnIndex("instock")), app, tallyId, true).rowsHtml);
        }
        if (line.contains("{TOTAL_PIECES}")) {
            // The piece total sums qty over every tv_tally row of the tally, without the action
            // filter used for the item rows. It can therefore differ from the sum of the printed
            // rows.
            Cursor tmp = app.getDatabase().rawQuery("select sum(qty) ss from tv_tally where tally_id="+tallyId, new String[]{});
            if (tmp.moveToFirst()) {
                line = line.replace("{TOTAL_PIECES}", ""+tmp.getInt(tmp.getColumnIndex("ss"))+" "+app.getString(R.string.pcs));
            }
            WoodsUtils.closeCursor(tmp);
        }
        if (line.contains("{TOTAL_VOLUME}")) {
            // One unit flag is read with the sum, and a non-SI sum is divided by 1000. For
            // example, a sum of 4500 prints as "4.5" with the MBF label.
            Cursor tmp = app.getDatabase().rawQuery("select sum(result) ss, isSi from tv_tally where tally_id="+tallyId, new String[]{});
            if (tmp.moveToFirst()) {
                float value = tmp.getFloat(tmp.getColumnIndex("ss"));
                boolean is_si = tmp.getInt(tmp.getColumnIndex("isSi")) > 0;
                if (!is_si) value = value / 1000f;
                line = line.replace("{TOTAL_VOLUME}", ""+format.format(value)+" "+app.getString(is_si ? R.string.m3 : R.string.lblMBF));
            }
            WoodsUtils.closeCursor(tmp);
        }
        return line;
    }

    /**
     * Fills one line of the timber delivery note. Its placeholder handling matches
     * replaceTimberTallyLine, so a change to placeholders has to be made in both to keep the two
     * documents alike.
     */
    private static String replaceTimberDeliveryLine(String line, Cursor cur, App app, int tallyId) {
        DecimalFormat format = new DecimalFormat("#.#");
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        format.setDecimalFormatSymbols(symbols);
        format.setMinimumIntegerDigits(1);
        format.setMaximumFractionDigits(2);

        line = replaceTallyFields(expandHtmlIncludes(line, app), cur, app);
        if (line.contains("{TOTAL_PRICE}")) {
            line = line.replace("{TOTAL_PRICE}", WoodsUtils.buildTotalPrice(app, tallyId, cur.getInt(cur.getColumnIndex("instock")), false, true, 70));
        }
        if (line.contains("{TOTAL_PRICE_TAX}")) {
            line = line.replace("{TOTAL_PRICE_TAX}", WoodsUtils.buildTotalPrice(app, tallyId, cur.getInt(cur.getColumnIndex("instock")), true, true, 70));
        }
        if (line.contains("{MOISTURE}")) {
            line = line.replace("{MOISTURE}", " "+cur.getInt(cur.getColumnIndex("moisture"))+"%");
        }
        if (line.contains("{NOTE_HEADER}")) {
            line = line.replace("{NOTE_HEADER}", " "+cur.getString(cur.getColumnIndex("note")));
        }
        if (line.contains("{TYPE}")) {
            line = line.replace("{TYPE}", app.getString(cur.getInt(cur.getColumnIndex("timberType"))==0 ? R.string.lblUnEdged : R.string.lblEdged));
        }
        if (line.contains("{SPECIES_OVERVIEW}")) {
            line = line.replace("{SPECIES_OVERVIEW}", WoodsUtils.buildSpeciesOverview(cur.getInt(cur.getColumnIndex("instock")), app, tallyId, 70));
        }
        if (line.contains("{ITEM_ROWS}")) {
            line = line.replace("{ITEM_ROWS}", buildItemRows(cur.getInt(cur.getColumnIndex("instock")), app, tallyId, true).rowsHtml);
        }
        if (line.contains("{TOTAL_PIECES}")) {
            Cursor tmp = app.getDatabase().rawQuery("select sum(qty) ss from tv_tally where tally_id="+tallyId, new String[]{});
            if (tmp.moveToFirst()) {
                line = line.replace("{TOTAL_PIECES}", ""+tmp.getInt(tmp.getColumnIndex("ss"))+" "+app.getString(R.string.pcs));
            }
            WoodsUtils.closeCursor(tmp);
        }
        if (line.contains("{TOTAL_VOLUME}")) {
            Cursor tmp = app.getDatabase().rawQuery("select sum(result) ss, isSi from tv_tally where tally_id="+tallyId, new String[]{});
            if (tmp.moveToFirst()) {
                boolean is_si = tmp.getInt(tmp.getColumnIndex("isSi")) > 0;
                float value = tmp.getFloat(tmp.getColumnIndex("ss"));
                if (!is_si) value = value / 1000f;
                line = line.replace("{TOTAL_VOLUME}", ""+format.format(value)+" "+app.getString(is_si ? R.string.m3 : R.string.lblMBF));
            }
            WoodsUtils.closeCursor(tmp);
        }
        return line;
    }

    /**
     * Fills one line of the woodlog transport document. Totals are read from the static field, so
     * {TOTAL_PCS} and {TOTAL_VOLUME} must come after {ITEM_ROWS} in the template.
     */
    private static String replaceWoodlogTransportLine(String line, Cursor cur, App app, int tallyId) {
        DecimalFormat format = new DecimalFormat("#.#");
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        format.setDecimalFormatSymbols(symbols);
        format.setMinimumIntegerDigits(1);
        format.setMaximumFractionDigits(2);

        line = replaceTallyFields(expandHtmlIncludes(line, app), cur, app);
        if (line.contains("{ITEM_ROWS}")) {
            WoodsUtils.ItemTotals tmp_tot = WoodsUtils.buildItemRows(cur.getInt(cur.getColumnIndex("instock")), app, tallyId, false);
            line = line.replace("{ITEM_ROWS}", tmp_tot.rowsHtml);
            // Totals are copied field by field into the shared static instance, which overwrites
            // the values from any previously printed document.
            totals.totalVolume = tmp_tot.totalVolume;
            totals.totalPriceTax = tmp_tot.totalPriceTax;
            totals.totalPrice = tmp_tot.totalPrice;
            totals.lastIsSi = tmp_tot.lastIsSi;
            totals.totalQuantity = tmp_tot.totalQuantity;
        }
        if (line.contains("{SPECIES_OVERVIEW}")) {
            // The species overview here comes from buildSpeciesOverviewRows, not the
            // buildSpeciesOverview used by the timber documents.
            line = line.replace("{SPECIES_OVERVIEW}", WoodsUtils.buildSpeciesOverviewRows(cur.getInt(cur.getColumnIndex("instock")), app, tallyId, 1, true));
        }

        // This template uses {TOTAL_PCS}, while the other documents use {TOTAL_PIECES}.
        if (line.contains("{TOTAL_PCS}")) {
            line = line.replace("{TOTAL_PCS}", totals.totalQuantity+" "+app.getString(R.string.pcs));
        }
        if (line.contains("{TOTAL_VOLUME}")) {
            line = line.replace("{TOTAL_VOLUME}", ""+
                    format.format(totals.totalVolume)+" "+app.getString(totals.lastIsSi ? R.string.m3 : R.string.lblMBF));
        }
        return line;
    }

    /**
     * Replace tally related placeholders.
     */
    public static String replaceTallyFields(String line, Cursor cur, App app) {
        // Both formatters use the device's default locale and time zone, and each call creates new
        // instances.
        SimpleDateFormat format_date = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat format_yyyy = new SimpleDateFormat("yyyy");


        // The current date is formatted as day/month/year at the moment of the call.
        if (line.contains("{CURRENT_DATE}")) {
            line = line.replace("{CURRENT_DATE}", format_date.format(new Date()));
        }
        if (line.contains("{CURRENT_YEAR}")) {
            line = line.replace("{CURRENT_YEAR}", format_yyyy.format(new Date()));
        }
        // Party placeholders read an id column from the tally row and look up a name or a named
        // column in the matching table. Each lookup runs only when the line contains its
        // placeholder.
        if (line.contains("{SELLER}")) {
            int item_id = cur.getInt(cur.getColumnIndex("seller_id"));
            line = line.replace("{SELLER}", WoodsUtils.getNameById(app.getDatabase(), "sellers", item_id));
        }
        if (line.contains("{BUYER_ADDRESS}")) {
            int item_id = cur.getInt(cur.getColumnIndex("buyer_id"));
            line = line.replace("{BUYER_ADDRESS}", WoodsUtils.getColumnById(app.getDatabase(), "buyers", item_id, "address"));
        }
        if (line.contains("{BUYER_COUNTRY}")) {
            int item_id = cur.getInt(cur.getColumnIndex("buyer_id"));
            line = line.replace("{BUYER_COUNTRY}", WoodsUtils.getColumnById(app.getDatabase(), "buyers", item_id, "country"));
        }
        if (line.contains("{SELLER_ADDRESS}")) {
            int item_id = cur.getInt(cur.getColumnIndex("seller_id"));
            line = line.replace("{SELLER_ADDRESS}", WoodsUtils.getColumnById(app.getDatabase(), "sellers", item_id, "address"));
        }
        if (line.contains("{SELLER_COUNTRY}")) {
            int item_id = cur.getInt(cur.getColumnIndex("seller_id"));
            line = line.replace("{SELLER_COUNTRY}", WoodsUtils.getColumnById(app.getDatabase(), "sellers", item_id, "country"));
        }
        if (line.contains("{BUYER}")) {
            int item_id = cur.getInt(cur.getColumnIndex("buyer_id"));
            line = line.replace("{BUYER}", WoodsUtils.getNameById(app.getDatabase(), "buyers", item_id));
        }
        if (line.contains("{OPERATOR}")) {
            int item_id = cur.getInt(cur.getColumnIndex("operator_id"));
            line = line.replace("{OPERATOR}", WoodsUtils.getNameById(app.getDatabase(), "operators", item_id));
        }
        if (line.contains("{CARRIER}")) {
            int item_id = cur.getInt(cur.getColumnIndex("carrier_id"));
            line = line.replace("{CARRIER}", WoodsUtils.getNameById(app.getDatabase(), "carriers", item_id));
        }
        // The warehouse name comes from the branches table through branch_id.
        if (line.contains("{WAREHOUSE}")) {
            int branch_id = cur.getInt(cur.getColumnIndex("branch_id"));
            line = line.replace("{WAREHOUSE}", WoodsUtils.getNameById(app.getDatabase(), "branches", branch_id));
        }
        if (line.contains("{CARRIER_ADDRESS}")) {
            int item_id = cur.getInt(cur.getColumnIndex("carrier_id"));
            line = line.replace("{CARRIER_ADDRESS}", WoodsUtils.getColumnById(app.getDatabase(), "carriers", item_id, "address"));
        }
        if (line.contains("{CARRIER_COUNTRY}")) {
            int item_id = cur.getInt(cur.getColumnIndex("carrier_id"));
            line = line.replace("{CARRIER_COUNTRY}", WoodsUtils.getColumnById(app.getDatabase(), "carriers", item_id, "country"));
        }
        if (line.contains("{TALLY_NAME}")) {
            // The tally name printed is the record column of the tally row.
            line = line.replace("{TALLY_NAME}", cur.getString(cur.getColumnIndex("record")));
        }
        if (line.contains("{TALLY_ID}")) {
            line = line.replace("{TALLY_ID}", ""+cur.getInt(cur.getColumnIndex("_id")));
        }
        if (line.contains("{STOCK}")) {
            // instock maps -1 to the sell inventory label, 0 to out of stock, 1 to the purchase
            // inventory label, and any other value to an empty string.
            int sellStock = cur.getInt(cur.getColumnIndex("instock"));
            String sStock = sellStock==-1 ? app.getString(R.string.SELL_INVENTORY) :
                    (sellStock==0 ? app.getString(R.string.lblOutOfStock) :
                            (sellStock==1 ? app.getString(R.string.PURCHASE_INVENTORY) : ""));
            line = line.replace("{STOCK}", sStock);
        }
        if (line.contains("{TALLY_DATE}")) {
            // date_time is parsed as "yyyy-MM-dd HH:mm" and printed as "dd/MM/yyyy", which drops
            // the time. If parsing fails, the placeholder becomes an empty string.
            SimpleDateFormat value_format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String date = "";
            try {
                date = format_date.format(value_format.parse(cur.getString(cur.getColumnIndex("date_time"))));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            line = line.replace("{TALLY_DATE}", date);
        }
        return line;
    }

    /**
     * Inline nested html assets inside templates.
     * @param line template line that can include nested html placeholders
     * @return expanded template line
     */
    public static String expandHtmlIncludes(String line, App app) {
        // Each include is written as {HTML_name}. The substring from idx+6 skips the six
        // characters of "{HTML_", so "{HTML_footer}" yields the name "footer".
        int idx = line.indexOf("{HTML_");
        while (idx != -1) {
            int last = line.indexOf("}", idx+1);
            if (last != -1) {
                String file_name = line.substring(idx+6, last);
                // String.replace fills every occurrence of the same include at once. The search
                // then restarts from the start of the line, so includes inside the inserted text
                // are expanded too.
                line = line.replace("{HTML_"+file_name+"}", WoodsUtils.getStringByName(file_name, app.getApplicationContext()));
                idx = line.indexOf("{HTML_");
            }
            else {
                // Stop at a placeholder without closing brace
                idx = -1;
            }
        }
        return line;
    }

    /**
     * Offers three documents: index 0 prints the report from WoodsUtils.buildHtmlReport, 1 the
     * woodlog delivery note from buildSummaryHtml, and 2 the transport document. The order of the
     * list must match the switch cases.
     */
    public static void showSummaryPrintDialog(final Activity activity, final int tally_id) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
        builder.setTitle(R.string.btnPrint);
        builder.setItems(new String[]{
                activity.getString(R.string.lblSummary),
                activity.getString(R.string.lblDeliveryNote),
                activity.getString(R.string.lblTransportation)
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        WoodsUtils.printHtmlContent(activity, WoodsUtils.buildHtmlReport( (App) activity.getApplication(), tally_id));
                        break;
                    case 1:
                        WoodsUtils.printHtmlContent(activity, buildSummaryHtml( (App) activity.getApplication(), tally_id));
                        break;
                    case 2:
                        WoodsUtils.printHtmlContent(activity, buildWoodlogTransportHtml( (App) activity.getApplication(), tally_id));
                        break;
                }
            }
        });
        // Cancel only closes the dialog. The empty listener is there because setNegativeButton
        // takes a listener argument.
        builder.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // NOOP
            }
        });
        builder.create().show();
    }

    /**
     * Offers the timber tally report at index 0 and the timber delivery note at index 1. Both go
     * through the same printHtmlContent path as the summary dialog, and the list order must match
     * the switch cases.
     */
    public static void showDeliveryPrintDialog(final Activity activity, final int tally_id) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
        builder.setTitle(R.string.btnPrint);
        builder.setItems(new String[]{
                activity.getString(R.string.lblSummary),
                activity.getString(R.string.lblDeliveryNote)
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        WoodsUtils.printHtmlContent(activity, buildTimberTallyReportHtml( (App) activity.getApplication(), tally_id));
                        break;
                    case 1:
                        WoodsUtils.printHtmlContent(activity, buildTimberDeliveryNoteHtml( (App) activity.getApplication(), tally_id));
                        break;
                }
            }
        });
        builder.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // NOOP
            }
        });
        builder.create().show();
    }



}
