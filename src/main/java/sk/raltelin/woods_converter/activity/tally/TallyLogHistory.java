/*
 * Lists every tally of calculator 1 that is not soft-deleted, newest first, each with its summed
 * record volume and a unit flag. The cursor is opened once in onCreate, refreshed with requery
 * after a delete, and closed in onDestroy. Tapping a tally offers either making it the only active
 * tally and opening SelectTallyActivity, or, after confirmation, soft-deleting the tally and all
 * its records by setting action to 3.
 */
package sk.raltelin.woods_converter.activity.tally;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import sk.raltelin.woods_converter.App;
import sk.raltelin.woods_converter.R;
import sk.raltelin.woods_converter.activity.SelectTallyActivity;
import sk.raltelin.woods_converter.adapter.TallyHistoryAdapter;

@SuppressWarnings("deprecation")
public class TallyLogHistory extends AppCompatActivity implements AdapterView.OnItemClickListener {

	SQLiteDatabase database;
	Cursor cursor;
	TallyHistoryAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tally_hostory_tab);
		database = ((App) getApplication()).getDatabase();
		if (database != null) {
			// res sums only the records that are not deleted, and IFNULL gives 0 when there are
			// none. si sums isSi over all records, deleted ones included, and gives 1 when there
			// are none. So records with isSi 0 and 0 give 0 (imperial), while a tally with no
			// records counts as metric.
			cursor = database.rawQuery("SELECT _id, record, date_time, "
							+ "(SELECT IFNULL(SUM(Result),0) FROM tally_record WHERE tally.calc_id=1 and tally_id=tally._id and action<>3) res, "
							+ "(SELECT IFNULL(sum(isSi),1) from tally_record WHERE tally.calc_id=1 and tally_id=tally._id) si "
							+ "FROM tally where tally.calc_id=1 and action<>3 order by _id DESC",
					new String[]{});
			if (null != cursor) {
				adapter = new TallyHistoryAdapter(this, cursor);
				
				((ListView)findViewById(R.id.lvTallyHistory)).setAdapter(adapter);
				((ListView) findViewById(R.id.lvTallyHistory)).setOnItemClickListener(this);
			}
		}

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.tabHistory);
        }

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



	public void onDestroy() {
		super.onDestroy();
		if (cursor != null) {
			cursor.close();
		}
	}




	@Override
	public void onItemClick(AdapterView<?> parent, View v, final int position,
			long id) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final String[] actions = getResources().getStringArray(R.array.actionHistory);
		
		final Cursor selectedCursor = (Cursor) adapter.getItem(position);
		
		// If the stored date cannot be parsed, the date part is left out of the title instead of
		// failing.
		SimpleDateFormat shownFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		SimpleDateFormat storedFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// No separator is set here, so the decimal mark follows the device locale, unlike the
		// active screen's fixed '.'.
		DecimalFormat volumeFormat = new DecimalFormat("#.#");
		volumeFormat.setMaximumFractionDigits(2);
		volumeFormat.setMinimumIntegerDigits(1);
		
		Date dt = null;
		try {
			dt = storedFormat.parse(selectedCursor.getString(selectedCursor.getColumnIndex("date_time")));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		int tally_id = selectedCursor.getInt(selectedCursor.getColumnIndex("_id"));
		// In imperial mode the stored value is divided by 1000 for MBF, so 2500 shows as "2.5".
		float result = selectedCursor.getFloat(selectedCursor.getColumnIndex("res"));
		boolean isMetric = selectedCursor.getInt(selectedCursor.getColumnIndex("si")) > 0;
		
		builder.setTitle("#"
				+ tally_id
				+ (dt != null ? " - " + shownFormat.format(dt) : "")
				+ " - "
				+ volumeFormat.format(isMetric ? result : result / 1000f) 
				+ " " + (isMetric ? getString(R.string.m3) : getString(R.string.lblMBF)));
		

		builder.setItems(
				actions,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {
						case 0:
							
							if (database != null && database.isOpen()) {
								final Cursor selCr = (Cursor) adapter.getItem(position);
								selCr.moveToPosition(position);
								
								// Clears isActive on every calculator 1 tally, then sets it on the
								// chosen one. The transaction makes both updates apply together,
								// so the selected tally ends up as the only active one.
								database.beginTransaction();
								ContentValues cv = new ContentValues(1);
								cv.put("isActive", false);
								database.update("tally", cv, "calc_id=1", null);
								cv.clear();
								cv.put("isActive", true);
								
								database.update("tally", cv, "_id=? and calc_id=1",
										new String[]{selCr.getInt(selCr.getColumnIndex("_id"))+""});
								
								database.setTransactionSuccessful();
								database.endTransaction();
								Intent i = new Intent(TallyLogHistory.this, SelectTallyActivity.class);
								i.putExtra("fromLog", true);
								startActivity(i);
								finish();
							}
							
							
							
							break;
						case 1:
							AlertDialog.Builder alert = new AlertDialog.Builder(TallyLogHistory.this);
							alert.setTitle(R.string.btnDelete);
							alert.setMessage(R.string.btnDeleteReally);
							alert.setPositiveButton(R.string.btnDelete,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int whichButton) {
											if (database != null && database.isOpen()) {
												// The tally and its records are marked together; if
												// either update throws, setTransactionSuccessful is
												// skipped and endTransaction rolls both back.
												database.beginTransaction();
												try {
													final Cursor selectedCr = (Cursor) adapter.getItem(position);
													selectedCr.moveToPosition(position);
													
													int tally_id = selectedCr.getInt(selectedCr.getColumnIndex("_id"));
													ContentValues cv = new ContentValues();
													cv.put("action", 3);
													cv.put("mtime", System.currentTimeMillis());
													database.update("tally", cv, "_id=? and calc_id=1",
															new String[]{""+tally_id});
													database.update("tally_record", cv,
															"tally_id=?",
															new String[]{""+tally_id});
													
													database.setTransactionSuccessful();
												} catch (Exception e) {
													e.printStackTrace();
													Toast.makeText(getApplicationContext(), 
															R.string.msgCantDelRec, Toast.LENGTH_LONG).show();
												}
												database.endTransaction();
												// Re-runs the list query so the deleted tally, now
												// with action 3, disappears from the list.
												cursor.requery();
												adapter.notifyDataSetChanged();
											}
										}
									});

							alert.setNegativeButton(R.string.btnCancel,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int whichButton) {
										}
									});
							alert.create().show();
							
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

}
