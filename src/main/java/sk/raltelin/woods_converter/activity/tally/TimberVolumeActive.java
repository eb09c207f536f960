/*
 * Shows the single active tally of calculation 70 and lets the user work on it. On each resume,
 * loadActiveTally reads the active tally row, opens a cursor over its non-deleted items (action 3
 * marks an item deleted), binds that cursor to the list and calls showTotals. Tapping an item
 * either opens it in RecorderActivity for editing or soft-deletes it. The buttons print, email,
 * add a record, finish the tally or open the overview. The list cursor is a shared field that is
 * closed on pause and destroy and opened again on resume.
 */
package sk.raltelin.woods_converter.activity.tally;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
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
import java.util.Date;

import sk.raltelin.woods_converter.App;
import sk.raltelin.woods_converter.R;
import sk.raltelin.woods_converter.TallyPrinter;
import sk.raltelin.woods_converter.WoodsUtils;
import sk.raltelin.woods_converter.activity.OverviewTallyActivity;
import sk.raltelin.woods_converter.activity.RecorderActivity;
import sk.raltelin.woods_converter.adapter.TallyCursorAdapter;

public class TimberVolumeActive extends AppCompatActivity
	implements View.OnClickListener, AdapterView.OnItemClickListener {
	TallyCursorAdapter adapter;
	/**
	 * The list's cursor, which the adapter reads. onPause closes it and loadActiveTally replaces
	 * it, so any use outside a resumed state sees a closed cursor.
	 */
	Cursor cursor;
	SQLiteDatabase database;
	/**
	 * Taken from the isSi column of the newest item. If the tally has no items it keeps its
	 * earlier value, which is false on first load.
	 */
	private boolean metric;
	/**
	 * Set only when an active tally is found, so it stays 0 if none has been loaded yet; the
	 * overview button passes it on as is.
	 */
	int tallyId;
	private App app;
	DecimalFormat volumeFormat = new DecimalFormat("#.#");
	boolean fromSummary = false;
	/**
	 * Becomes true once the add-record or finish action has set the -3 result for a caller that
	 * opened this screen from the summary.
	 */
	private boolean resultChanged = false;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The result -3 is repeated only when both conditions hold. An ordinary back press leaves
		// the RESULT_OK set in onCreate.
		if(fromSummary && resultChanged) {
			setResult(-3);
			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		WoodsUtils.closeCursor(cursor);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The cursor is closed whenever the screen is hidden; onResume reopens it through
		// loadActiveTally, so the two calls must stay paired.
		WoodsUtils.closeCursor(cursor);
	}


	public void loadActiveTally() {
		database = ((App) getApplication()).getDatabase();
		if (database != null) {
			// Only the first matching row is used if several tallies are flagged active. The
			// stored date_time must match "yyyy-MM-dd HH:mm"; it is redisplayed as day-month-year,
			// and a value that fails to parse hides the date view.
			Cursor cursorTally = database.rawQuery("select _id, date_time from tally where isActive=1 and calc_id=70 and action<>3", new String[]{});
			if(cursorTally.moveToFirst()) {
				SimpleDateFormat sdfIn = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				try {
					Date date = sdfIn.parse(cursorTally.getString(cursorTally.getColumnIndex("date_time")));
					SimpleDateFormat sdfOut = new SimpleDateFormat("dd-MM-yyyy");
					((TextView)findViewById(R.id.tvDate)).setText(sdfOut.format(date));
					findViewById(R.id.tvDate).setVisibility(View.VISIBLE);
				} catch (ParseException e) {
					e.printStackTrace();
					findViewById(R.id.tvDate).setVisibility(View.INVISIBLE);
				}

				tallyId = cursorTally.getInt(cursorTally.getColumnIndex("_id"));
				((TextView)findViewById(R.id.tvTallyNumber)).setText("#" + tallyId);
				cursorTally.close();
				// Items are sorted newest first by _id, so the row at moveToFirst is the latest
				// item, and its isSi value decides the unit for the whole tally.
				cursor = database.rawQuery("select * from tv_tally where action<>3 and tally_id=? order by _id DESC", new String[]{"" + tallyId});
				// With no items, no adapter is set and the list visibility is left unchanged, but
				// totals are still shown below.
				if (cursor.moveToFirst()) {
					this.metric = cursor.getInt(cursor.getColumnIndex("isSi")) <= 0 ? false : true;
					adapter = new TallyCursorAdapter(getApplicationContext(), cursor, tallyId);
					((ListView)findViewById(R.id.lvTallyActive)).setAdapter(adapter);
					((ListView)findViewById(R.id.lvTallyActive)).setOnItemClickListener(this);
					findViewById(R.id.lvTallyActive).setVisibility(View.VISIBLE);
				}
				// This must run after metric is set above, because showTotals picks the unit and
				// precision from it.
				showTotals(tallyId);
			} else {
				((TextView)findViewById(R.id.tvTallyNumber)).setText(R.string.msgNoActiveTally);
				findViewById(R.id.rlTotal).setVisibility(View.INVISIBLE);
				findViewById(R.id.tvDate).setVisibility(View.INVISIBLE);
				findViewById(R.id.lvTallyActive).setVisibility(View.INVISIBLE);
				cursorTally.close();
			}

		}
	}

	@Override
	public void onResume() {
		super.onResume();

		loadActiveTally();
	}

	/**
	 * Shows the sums with '.' as the decimal separator whatever the locale. Metric volume keeps up
	 * to 2 decimals in cubic metres; otherwise the result is divided by 1000 and shown with no
	 * decimals as MBF. For example, metric 3.456 shows "3.46", while a non-metric sum of 12345
	 * becomes 12.345 and shows "12".
	 */
	private void showTotals(int tallyId) {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		volumeFormat.setDecimalFormatSymbols(symbols);
		if(metric) {
			volumeFormat.setMinimumIntegerDigits(1);
			volumeFormat.setMaximumFractionDigits(2);
		} else {
			volumeFormat.setMinimumIntegerDigits(1);
			volumeFormat.setMaximumFractionDigits(0);
		}

		// An aggregate query always returns one row, even for a tally with no items; its sums are
		// then null, so moveToFirst still succeeds.
		Cursor tallyCursor = database.rawQuery("select sum(qty) qtys, sum(result) results from tv_tally where action<>3 and tally_id=" + tallyId, new String[0]);

		if(tallyCursor.moveToFirst()){
			float result = tallyCursor.getFloat(tallyCursor.getColumnIndex("results"));
			if (!metric) {
				result = result / 1000.0f;
			}
			((TextView)findViewById(R.id.tvTotalVolume)).setText(volumeFormat.format(result) + " " + getString(metric ? R.string.m3 : R.string.lblMBF));
			((TextView)findViewById(R.id.tvQTY)).setText(tallyCursor.getInt(tallyCursor.getColumnIndex("qtys")) + " " + getString(R.string.pcs));
		}
		if(!tallyCursor.isClosed()) {
			tallyCursor.close();
		}
		findViewById(R.id.rlTotal).setVisibility(View.VISIBLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tally_active_tab);

		// RESULT_OK is the default result; only the add-record and finish actions change it to -3.
		setResult(RESULT_OK);
		Intent intent = getIntent();
		if(intent != null) {
			// The extra key is read exactly as spelled, so callers must use the same spelling.
			fromSummary = intent.getBooleanExtra("fromSummery", false);
		}
		app = (App)getApplication();

		findViewById(R.id.tallyNewLogRecord).setOnClickListener(this);
		findViewById(R.id.llFinishRecord).setOnClickListener(this);
		findViewById(R.id.tallyPrint).setOnClickListener(this);
		findViewById(R.id.tallyEmail).setOnClickListener(this);
		findViewById(R.id.llTallyOverview).setOnClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {

		// Menu entries come from the actionActive array: index 0 edits the tapped item and index 1
		// deletes it after a confirmation.
		AlertDialog.Builder lBuilder = new AlertDialog.Builder(this);

		lBuilder.setItems(this.getResources().getStringArray(R.array.actionActive), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case 0:
						// The adapter hands back the shared list cursor, so it is positioned
						// explicitly before columns are read.
						Cursor cursor = (Cursor) adapter.getItem(position);
						cursor.moveToPosition(position);
						long id = cursor.getInt(cursor.getColumnIndex("_id"));
						Intent intent = new Intent(TimberVolumeActive.this, RecorderActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("id", id);
						// The edit intent carries the item's own id, tally, species and ass, plus
						// the recorder name and thickness read from its parent tally row.
						intent.putExtra("calcId", 70);
						intent.putExtra("tallyRecord", cursor.getInt(cursor.getColumnIndex("tally_id")));
						intent.putExtra("selectedSpecies", cursor.getInt(cursor.getColumnIndex("i_id_wood")));
						intent.putExtra("ass", cursor.getInt(cursor.getColumnIndex("ass")));
						Cursor tallyCursor = app.getDatabase().rawQuery("select * from tally where _id=?", new String[]{"" + cursor.getInt(cursor.getColumnIndex("tally_id"))});
						tallyCursor.moveToFirst();
						intent.putExtra("recorderName", tallyCursor.getString(tallyCursor.getColumnIndex("record")));
						intent.putExtra("thickness", tallyCursor.getFloat(tallyCursor.getColumnIndex("thickness")));
						WoodsUtils.closeCursor(tallyCursor);
						// The list cursor is closed here because the activity finishes right after
						// starting the recorder.
						WoodsUtils.closeCursor(cursor);
						startActivity(intent);
						finish();
						break;
					case 1:
						AlertDialog.Builder lBuilder = new AlertDialog.Builder(TimberVolumeActive.this);
						lBuilder.setTitle(R.string.btnDelete);
						lBuilder.setMessage(R.string.btnDeleteReally);

						lBuilder.setPositiveButton(R.string.btnDelete, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Deletion is soft: the row gets action 3 and a new mtime inside a
								// transaction. If the update throws, setTransactionSuccessful is
								// skipped, so endTransaction rolls the change back and a toast is
								// shown.
								if (database != null && database.isOpen()) {
									database.beginTransaction();
									Cursor cursor = (Cursor) adapter.getItem(position);
									cursor.moveToPosition(position);
									// The tally id is read before the update so showTotals can
									// recompute the sums afterwards.
									int tallyId = cursor.getInt(cursor.getColumnIndex("tally_id"));
									try {
										int id = cursor.getInt(cursor.getColumnIndex("_id"));
										ContentValues values = new ContentValues();
										values.put("action", 3);
										values.put("mtime", System.currentTimeMillis());
										database.update("tv_tally", values,
												"_id=?",
												new String[]{"" + id}
										);
										database.setTransactionSuccessful();
									} catch (Exception e) {
										e.printStackTrace();
										Toast.makeText(getApplicationContext(), R.string.msgCantDelRec, Toast.LENGTH_LONG).show();
									}
									database.endTransaction();
									// requery reruns the list query, and its action<>3 filter
									// drops the deleted row; the totals and list are then
									// refreshed.
									TimberVolumeActive.this.cursor.requery();
									try {
										showTotals(tallyId);
										adapter.notifyDataSetChanged();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

							}
						});
						lBuilder.setNegativeButton(R.string.btnCancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								});
						lBuilder.create().show();
						break;
				}
			}
		});
		AlertDialog dialog = lBuilder.create();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.show();
	}

	@Override
	public void onClick(View view)
	{
		switch(view.getId()) {
			case R.id.tallyPrint:
				// Print and email look up the active tally id from the database again rather than
				// using the tallyId field.
				int currentTallyId = WoodsUtils.getActiveTallyId(70, database);
				TallyPrinter.showDeliveryPrintDialog(TimberVolumeActive.this, currentTallyId);
				break;
			case R.id.tallyEmail:
				WoodsUtils.showEmailOrLicenceDialog(TimberVolumeActive.this, WoodsUtils.getActiveTallyId(70, database), 70);
				break;
			case R.id.tallyNewLogRecord:
				SQLiteDatabase db = app.getDatabase();
				// A new record is started from the active tally's stored settings. No "id" extra
				// is passed, unlike the edit path.
				Cursor tally = db.rawQuery("select * from tally where calc_id=70 and isActive=1", new String[]{});
				if(tally.moveToFirst()) {
					Intent newIntent = new Intent(TimberVolumeActive.this, RecorderActivity.class);
					newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					newIntent.putExtra("calcId", 70);
					newIntent.putExtra("selectedSpecies", tally.getInt(tally.getColumnIndex("selectedSpecies")));
					newIntent.putExtra("selectedSpeciesDesc", tally.getString(tally.getColumnIndex("selectedSpeciesDesc")));
					newIntent.putExtra("recorderName", tally.getString(tally.getColumnIndex("record")));
					newIntent.putExtra("tallyRecord", tally.getInt(tally.getColumnIndex("_id")));
					newIntent.putExtra("ass", tally.getInt(tally.getColumnIndex("ass")));
					newIntent.putExtra("withBark", tally.getInt(tally.getColumnIndex("withBark")) > 0);
					newIntent.putExtra("thickness", tally.getFloat(tally.getColumnIndex("thickness")));
					startActivity(newIntent);
					WoodsUtils.closeCursor(tally);
					// For a caller that came from the summary, the result becomes -3 and the flag
					// is set so onBackPressed can repeat it.
					if(fromSummary) {
						setResult(-3);
						resultChanged = true;
					}
					finish();
				} else {
					WoodsUtils.closeCursor(tally);
					Toast.makeText(this, R.string.msgNoActiveTally, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.llFinishRecord:
				AlertDialog.Builder lBuilder = new AlertDialog.Builder(this);
				lBuilder.setTitle(R.string.finish);
				lBuilder.setMessage(R.string.finish_record);
				lBuilder.setPositiveButton(R.string.btnYes,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clears the active state for calculation 70, then moves to the
							// history list; this screen is closed in both cases.
							WoodsUtils.deactivateTally(app.getDatabase(), 70);
							Intent intent = new Intent(TimberVolumeActive.this, TimberVolumeHistory.class);
							startActivity(intent);
							if(fromSummary) {
								setResult(-3);
								resultChanged = true;
							}
							finish();
						}
					});
				lBuilder.setNegativeButton(R.string.btnNo,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which) {
						}
					});

				lBuilder.create().show();
				break;
			case R.id.llTallyOverview:
				Intent tallyOverviewIntent = new Intent(this, OverviewTallyActivity.class);
				tallyOverviewIntent.putExtra("tallyId", tallyId);
				tallyOverviewIntent.putExtra("calcid", 70);
				startActivity(tallyOverviewIntent);
				break;
		}
	}
}
