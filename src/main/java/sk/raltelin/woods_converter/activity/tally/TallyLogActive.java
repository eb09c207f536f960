/*
 * Shows the active tally of calculator 1 (the tally row with isActive=1, calc_id=1 and action
 * other than 3), with its number, date, records newest first, and summed quantity, volume and bark
 * volume. onResume rebuilds the record cursor and totals on each return, and onPause and onDestroy
 * close that cursor. Tapping a record offers editing it in RecorderActivity or soft-deleting it by
 * setting action to 3, a value that every query here filters out. The buttons start a new record,
 * finish the tally and open TallyLogHistory, email, print, or open an overview. When the caller
 * set the summary flag, leaving through new record or finish sets result -3.
 */
package sk.raltelin.woods_converter.activity.tally;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import sk.raltelin.woods_converter.App;
import sk.raltelin.woods_converter.ListItem;
import sk.raltelin.woods_converter.R;
import sk.raltelin.woods_converter.TallyPrinter;
import sk.raltelin.woods_converter.WoodsUtils;
import sk.raltelin.woods_converter.activity.OverviewTallyActivity;
import sk.raltelin.woods_converter.activity.RecorderActivity;
import sk.raltelin.woods_converter.adapter.TallyItemAdapter;

@SuppressWarnings("deprecation")
public class TallyLogActive extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	TallyItemAdapter adapter;
	/**
	 * Opened in loadActiveTally and kept open as the adapter's data; onItemClick reads its current
	 * _id for the dialog title, and delete refreshes it with requery.
	 */
	Cursor recordCursor;
	private ArrayList<ListItem> recordList = new ArrayList<>();
	ArrayList<Map<String, String>> rows = new ArrayList<>();
	/**
	 * Set up in onCreate with a '.' separator, at least one integer digit and at most two fraction
	 * digits, so 0.456 shows as "0.46" and 12.0 as "12".
	 */
	DecimalFormat volumeFormat = new DecimalFormat("#.#");
	/**
	 * Taken from the isSi column of the newest record; when false, volumes are divided by 1000 and
	 * labelled MBF. It stays true when the tally has no records.
	 */
	boolean metric = true;
	/**
	 * finishedFromSummary is set only when this screen finishes itself after a new record or a
	 * finish while fromSummary is true; onBackPressed needs both to set result -3.
	 */
	boolean fromSummary = false, finishedFromSummary = false;
	/**
	 * Stays -1 until an active tally is found; email and overview send this value as it is.
	 */
	private int tallyId = -1;
	App app;

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (recordCursor != null)
			recordCursor.close();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (recordCursor != null && !recordCursor.isClosed())
			recordCursor.close();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Without a database the list keeps no data; load errors are only printed so that the
		// screen still opens.
		if (app.getDatabase() != null) {
			try {
				loadActiveTally();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		((ListView) findViewById(R.id.lvTallyActive)).setAdapter(adapter);
		((ListView) findViewById(R.id.lvTallyActive)).setOnItemClickListener(this);
	}

	private void loadActiveTally() {
		SQLiteDatabase db = app.getDatabase();
		// Only the first matching row is used.
		Cursor cursor = db.rawQuery("select _id, date_time from tally where isActive=1 and calc_id=1 and action<>3", new String[]{});
        if (cursor.moveToFirst()) {
            // Turns the stored year-month-day hour:minute text into day-month-year for display; if
            // parsing fails, the date view is hidden instead.
            SimpleDateFormat storedFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date dt;
            try {
                dt = storedFormat.parse(cursor.getString(cursor.getColumnIndex("date_time")));

                SimpleDateFormat shownFormat = new SimpleDateFormat("dd-MM-yyyy");
                ((TextView)findViewById(R.id.tvDate)).setText(shownFormat.format(dt));
                findViewById(R.id.tvDate).setVisibility(View.VISIBLE);
            } catch (ParseException e) {
                e.printStackTrace();
                findViewById(R.id.tvDate).setVisibility(View.INVISIBLE);
            }
            tallyId = cursor.getInt(cursor.getColumnIndex("_id"));
            ((TextView) findViewById(R.id.tvTallyNumber)).setText("#" + tallyId);
            // Closed early because only the id and date were needed from this row.
            cursor.close();

            // Sorted newest first and not closed here, because the adapter reads from it until
            // onPause or onDestroy.
            recordCursor = app.getDatabase().rawQuery("select * from tally_record where action<>3 and tally_id=? order by _id DESC",
                    new String[]{""+tallyId});

            if (recordCursor.moveToFirst()) {
                // The unit of the whole tally is taken from the newest record only.
                metric = recordCursor.getInt(recordCursor.getColumnIndex("isSi")) > 0;
                adapter = new TallyItemAdapter(this, recordCursor, tallyId);
            }
            showTotals(tallyId);
        } else {
            ((TextView) findViewById(R.id.tvTallyNumber)).setText(R.string.msgNoActiveTally);
            findViewById(R.id.rlTotal).setVisibility(View.INVISIBLE);
            findViewById(R.id.tvDate).setVisibility(View.INVISIBLE);
            findViewById(R.id.tvCalcName).setVisibility(View.INVISIBLE);
            cursor.close();
        }
	}

    private void showTotals(int tallyId) {
        // The tally id is appended straight into the SQL. The sums skip soft-deleted records
        // (action 3).
        Cursor totalCursor = app.getDatabase().rawQuery("select sum(qty) qtys, sum(result) results from tally_record where action<>3 and tally_id="
                + tallyId, new String[]{});
        if (totalCursor.moveToFirst()) {
            // In imperial mode the stored value is divided by 1000 for MBF, so 2500 shows as "2.5"
            // MBF, while metric 1.234 shows as "1.23" m3.
            float v = totalCursor.getFloat(totalCursor.getColumnIndex("results"));
            ((TextView) findViewById(R.id.tvTotalVolume)).setText(volumeFormat.format(metric ? v : v / 1000f) + " " +
                    (metric ? getString(R.string.m3) : getString(R.string.lblMBF)));
            ((TextView) findViewById(R.id.tvQTY)).setText(totalCursor.getInt(totalCursor.getColumnIndex("qtys")) + " "
                    + getString(R.string.pcs));
        }

        if (!totalCursor.isClosed())
            totalCursor.close();

        // Only records with a positive result_bark count toward the bark total.
        totalCursor = app.getDatabase().rawQuery("select sum(result_bark) barks from tally_record  where action<>3 "
                + "and tally_id=" + tallyId + " and result_bark>0", new String[]{});
        if (totalCursor.moveToFirst()) {
            float v = totalCursor.getFloat(totalCursor.getColumnIndex("barks"));
            ((TextView) findViewById(R.id.tvBark)).setText(volumeFormat.format(metric ? v : v / 1000f) + " "
                    + (metric ? getString(R.string.m3) : getString(R.string.lblMBF)));
        }

        if (!totalCursor.isClosed())
            totalCursor.close();
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Result -3 is set only when this screen was opened from the summary and has already been
		// finished by one of its own actions.
		if (fromSummary) {
			if (finishedFromSummary) {
				setResult(-3);
				finish();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (App) getApplication();
		final Intent intent = getIntent();
		if (null != intent) {
			// Reads the caller's boolean extra under the key exactly as spelled here; it defaults
			// to false when the extra is missing.
			fromSummary = intent.getBooleanExtra("fromSummery", false);
		}

		// The separator is forced to '.' whatever the device locale.
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		volumeFormat.setDecimalFormatSymbols(symbols);
		volumeFormat.setMinimumIntegerDigits(1);
		volumeFormat.setMaximumFractionDigits(2);

		// The layout must be set before the findViewById calls below, or they find no views.
		setContentView(R.layout.tally_active_tab);

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setTitle(R.string.tabActive);
		}

		findViewById(R.id.tallyNewLogRecord).setOnClickListener(this);
		findViewById(R.id.llFinishRecord).setOnClickListener(this);
		findViewById(R.id.tallyEmailIcon).setOnClickListener(this);
		findViewById(R.id.llTallyOverview).setOnClickListener(this);
		findViewById(R.id.tallyPrint).setOnClickListener(this);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {

		// Builds a dialog from R.array.actionActive, where index 0 edits the record and index 1
		// soft-deletes it.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final String[] actions = getResources().getStringArray(R.array.actionActive);
		final Cursor selectedCursor = (Cursor) adapter.getItem(position);
		// The number in the title comes from recordCursor's current row, while the volume and time
		// below come from the cursor returned by the adapter.
		final int id_log = recordCursor.getInt(recordCursor.getColumnIndex("_id"));
		final String id_log_active = id_log+"";
		float result = selectedCursor.getFloat(selectedCursor.getColumnIndex("result"));

		final String dateTime = selectedCursor.getString(selectedCursor.getColumnIndex("dt"));
		// Takes the 5 characters starting at index 11 of dt, the hour:minute part of a "yyyy-MM-dd
		// HH:mm" value, so dt must be at least 16 characters long.
		final String time = String.copyValueOf(dateTime.toCharArray(), 11, 5);
		final String title = "#"+id_log_active+" - " + volumeFormat.format(metric ? result : result / 1000f) + " "
				+ (metric ? getString(R.string.m3) : getString(R.string.lblMBF)) + " - "
				+ time;
		builder.setTitle(title);
		builder.setItems(actions, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {
						case 0:
							// The cursor is fetched again and moved to the tapped row, because it
							// may have moved since the dialog opened.
							final Cursor selCursor = (Cursor) adapter.getItem(position);
							selCursor.moveToPosition(position);
							long selRecordId = selCursor.getInt(selCursor.getColumnIndex("_id"));

							Intent i = new Intent(TallyLogActive.this, RecorderActivity.class);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							// Passing the existing record id, together with its tally, bark flag,
							// species and ass, makes RecorderActivity open that record rather than
							// a new one.
							i.putExtra("id", selRecordId);
							i.putExtra("calcId", 1);
							i.putExtra("tallyRecord", selCursor.getInt(selCursor.getColumnIndex("tally_id")));
							i.putExtra("withBark", selCursor.getInt(selCursor.getColumnIndex("withBark")) > 0);
							i.putExtra("selectedSpecies", selCursor.getInt(selCursor.getColumnIndex("i_id_wood")));
							i.putExtra("ass", selCursor.getInt(selCursor.getColumnIndex("ass")));
							Cursor cur = app.getDatabase().rawQuery("select * from tally where _id=?", 
									new String[]{selCursor.getInt(selCursor.getColumnIndex("tally_id"))+""});
							// Expects the parent tally row to exist; its record column becomes the
							// recorder name.
							cur.moveToFirst();
							i.putExtra("recorderName", cur.getString(cur.getColumnIndex("record")));
							WoodsUtils.closeCursor(cur);

							// Closes the record cursor before leaving; this activity finishes, so
							// the list is not reused.
							WoodsUtils.closeCursor(selCursor);

							startActivity(i);
							finish();
							break;
						case 1:
							if (app.getDatabase() != null && app.getDatabase().isOpen()) {
								final Cursor deleteCursor = (Cursor) adapter.getItem(position);
								deleteCursor.moveToPosition(position);
								try {
									int id_selRecord_active = deleteCursor.getInt(deleteCursor.getColumnIndex("_id"));
									ContentValues cv = new ContentValues();
									// Soft delete: the row stays in tally_record with action 3 and
									// a new mtime, and every query here then leaves it out.
									cv.put("action", 3);
									cv.put("mtime", System.currentTimeMillis());
									app.getDatabase().update("tally_record", cv, "_id=?",
											new String[]{"" + id_selRecord_active});
								} catch (Exception e) {
									e.printStackTrace();
									Toast.makeText(getApplicationContext(), R.string.msgCantDelRec, Toast.LENGTH_LONG).show();
								}
								// Re-runs the record query so the list drops the deleted row, then
								// the totals are summed again.
								recordCursor.requery();
								try {
									showTotals(tallyId);
									adapter.notifyDataSetChanged();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							break;
						default:
							break;
						}

					}
				});

		final AlertDialog dialog = builder.create();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.show();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tallyNewLogRecord:
			// Defaults for the new record (species, ass, thickness, length, quantity, bark flag
			// and recorder) come from the active tally row, so RecorderActivity starts prefilled.
			Cursor cursor = app.getDatabase().rawQuery("select * from tally where calc_id=1 and isActive=1", new String[]{});
			if (cursor.moveToFirst()) {
				Intent i = new Intent(this, RecorderActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("calcId", 1);
				i.putExtra("selectedSpecies", cursor.getInt(cursor.getColumnIndex("selectedSpecies")));
				i.putExtra("ass", cursor.getInt(cursor.getColumnIndex("ass")));
				i.putExtra("selectedSpeciesDesc", cursor.getString(cursor.getColumnIndex("selectedSpeciesDesc")));
				i.putExtra("recorderName", cursor.getString(cursor.getColumnIndex("record")));
				i.putExtra("tallyRecord", cursor.getInt(cursor.getColumnIndex("_id")));
				i.putExtra("withBark", cursor.getInt(cursor.getColumnIndex("withBark")) > 0);


				i.putExtra("thickness", cursor.getFloat(cursor.getColumnIndex("thickness")));
				i.putExtra("def_length", cursor.getFloat(cursor.getColumnIndex("length")));
				i.putExtra("def_qty", cursor.getInt(cursor.getColumnIndex("qty")));
				startActivity(i);
				WoodsUtils.closeCursor(cursor);
				// Tells the summary caller that this screen closed itself; see onBackPressed.
				if (fromSummary) {
					setResult(-3);
					finishedFromSummary = true;
				}
				finish();
			} else {
				WoodsUtils.closeCursor(cursor);
				Toast.makeText(this, R.string.msgNoActiveTally, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.llFinishRecord:
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.finish);
			alert.setMessage(R.string.finish_record);
			alert.setPositiveButton(R.string.btnYes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Deactivates the tally of calculator 1 through WoodsUtils and then shows the
					// history list.
					WoodsUtils.deactivateTally(app.getDatabase(), 1);
					Intent tab_intent = new Intent(TallyLogActive.this, TallyLogHistory.class);
					startActivity(tab_intent);
					if (fromSummary) {
						setResult(-3);
						finishedFromSummary = true;
					}
					finish();
				}
			});
			alert.setNegativeButton(R.string.btnNo, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			alert.create().show();
			break;
		case R.id.tallyEmailIcon:
		    SharedPreferences preferences =
		            PreferenceManager.getDefaultSharedPreferences(TallyLogActive.this);
		    // Email is allowed only for licence state 1 without a coupon; every other case just
		    // shows a toast.
		    boolean isFull = WoodsUtils.getLicenceState(preferences) == 1;
		    boolean withCoupon = preferences.getBoolean("isCoupon", false);

            if (isFull && !withCoupon) {
	            WoodsUtils.showEmailOrLicenceDialog(TallyLogActive.this, tallyId, 1);
            } else
                Toast.makeText(TallyLogActive.this, R.string.lblHaveFullVer, Toast.LENGTH_LONG).show();
			break;

		case R.id.tallyPrint:
		 	// Looks up the active tally id again instead of using the tallyId field.
		 	int tally_print_id = WoodsUtils.getActiveTallyId(1, app.getDatabase());
		 	TallyPrinter.showSummaryPrintDialog(this, tally_print_id);
		 	break;
		case R.id.llTallyOverview:
			Intent intent = new Intent(TallyLogActive.this,
					OverviewTallyActivity.class);
			// The overview gets the key "calcid" in lower case, while the recorder gets "calcId";
			// each key must match what its receiver reads.
			intent.putExtra("tallyId", this.tallyId);
			intent.putExtra("calcid", 1);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

}
