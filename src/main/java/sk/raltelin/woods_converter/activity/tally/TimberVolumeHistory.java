/*
 * Lists the non-deleted tallies of calculation 70, newest first, each with its summed volume and
 * unit flag, and reloads the list on every resume. Tapping a row opens a menu with two choices.
 * One makes that tally the only active one and moves on to SelectTallyActivity. The other
 * soft-deletes the tally together with all its items. The list cursor is a shared field, closed
 * before each reload and on destroy.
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
import android.widget.Toast;

import io.reactivex.disposables.CompositeDisposable;

import sk.raltelin.woods_converter.App;
import sk.raltelin.woods_converter.R;
import sk.raltelin.woods_converter.WoodsUtils;
import sk.raltelin.woods_converter.activity.SelectTallyActivity;
import sk.raltelin.woods_converter.adapter.TimberHistoryAdapter;

public class TimberVolumeHistory extends AppCompatActivity implements AdapterView.OnItemClickListener {
	SQLiteDatabase database;
	Cursor cursor;
	TimberHistoryAdapter adapter;
	CompositeDisposable disposables = new CompositeDisposable();

	@Override
	public void onResume() {
		super.onResume();
		loadHistory();
	}

	@Override
	protected void onStop() {
		super.onStop();
		disposables.clear();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tally_hostory_tab);

		// The database is fetched once here; if it is null, loadHistory never builds the list.
		database = ((App)getApplication()).getDatabase();
	}

	public void loadHistory() {
		if (database != null) {
			// res sums the results of non-deleted items and is 0 when there are none. si sums isSi
			// over all items, deleted ones included, and is 1 when the tally has no items. For
			// example, three items with isSi 1 give si 3. The previous resume's cursor is closed
			// first, as its adapter is replaced below.
			WoodsUtils.closeCursor(cursor);
			cursor = database.rawQuery("SELECT _id,date_time, record, "+
				"(SELECT IFNULL(SUM(Result),0) FROM tv_tally WHERE tally_id=tally._id " +
					"and action<>3 and tally.calc_id=70) res, " +
				"(SELECT IFNULL(sum(isSi),1) from tv_tally WHERE tally_id=tally._id " +
					"and tally.calc_id=70) si " +
				"FROM tally where action<>3 and calc_id = 70 order by _id DESC", new String[]{});
			if(cursor != null) {
				adapter = new TimberHistoryAdapter(getApplicationContext(), cursor);
				((ListView) findViewById(R.id.lvTallyHistory)).setAdapter(adapter);
				((ListView) findViewById(R.id.lvTallyHistory)).setOnItemClickListener(this);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		WoodsUtils.closeCursor(cursor);
	}


	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {

		AlertDialog.Builder lBuilder = new AlertDialog.Builder(this);

		lBuilder.setItems(this.getResources().getStringArray(R.array.actionHistory), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// Menu entries come from the actionHistory array: index 0 activates the tapped
				// tally and index 1 deletes it after a confirmation.
				switch(which) {
					case 0:
						// Two updates run in one transaction. The first clears isActive on every
						// calculation 70 tally, and the second sets it on the chosen row, so at
						// most one stays active. For example, with tallies 5 and 8 active,
						// choosing 5 leaves only 5 active, which is the row the active screen's
						// isActive=1 query then finds.
						if(database != null && database.isOpen()) {
							Cursor cursor = (Cursor)adapter.getItem(position);
							cursor.moveToPosition(position);
							database.beginTransaction();
							ContentValues values = new ContentValues(1);
							values.put("isActive", false);
							database.update("tally", values, "calc_id=70", null);
							values.clear();
							values.put("isActive", true);
							database.update("tally", values, "_id=? and calc_id=70",
								new String[]{"" + cursor.getInt(cursor.getColumnIndex("_id"))});
							database.setTransactionSuccessful();
							database.endTransaction();
							Intent intent = new Intent(TimberVolumeHistory.this, SelectTallyActivity.class);
							intent.putExtra("fromTimber", true);
							startActivity(intent);
							finish();
						}
						break;
					case 1:
						AlertDialog.Builder lBuilder = new AlertDialog.Builder(TimberVolumeHistory.this);
						lBuilder.setTitle(R.string.btnDelete);
						lBuilder.setMessage(R.string.btnDeleteReally);

						lBuilder.setPositiveButton(R.string.btnDelete, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(database != null && database.isOpen()) {
									// The tally row and all of its items get action 3 and the same
									// mtime in one transaction. If either update throws, the
									// transaction is not marked successful, so both are rolled
									// back and a toast is shown.
									database.beginTransaction();
									try {
										Cursor cursor = (Cursor)adapter.getItem(position);
										cursor.moveToPosition(position);
										int id = cursor.getInt(cursor.getColumnIndex("_id"));
										ContentValues values = new ContentValues();
										values.put("action", 3);
										values.put("mtime", System.currentTimeMillis());
										database.update("tally", values,
											"_id=? and calc_id=70",
											new String[]{"" + id}
										);
										database.update("tv_tally", values,
											"tally_id=?",
											new String[]{"" + id}
										);
										database.setTransactionSuccessful();
									} catch(Exception e) {
										e.printStackTrace();
										Toast.makeText(TimberVolumeHistory.this, R.string.msgCantDelRec, Toast.LENGTH_LONG).show();
									}
									database.endTransaction();
									// The requery drops the deleted tally from the list, because
									// the history query skips rows with action 3.
									cursor.requery();
									adapter.notifyDataSetChanged();
								}

							}
						});
						lBuilder.setNegativeButton(R.string.btnCancel,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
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
}
