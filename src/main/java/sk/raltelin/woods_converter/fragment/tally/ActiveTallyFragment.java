/*
 * Menu fragment shown in SelectTallyActivity while a calc_id 1 tally is active. Each of its eight
 * rows goes through onClick, which finds the active tally in the database and then opens a screen,
 * prints, emails or finishes the tally. onAttach stores the host activity, and onCreate uses it to
 * get the shared database, so the host must be a SelectTallyActivity. Finishing the tally and
 * starting the recorder both close the host.
 */
package sk.raltelin.woods_converter.fragment.tally;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import sk.raltelin.woods_converter.App;
import sk.raltelin.woods_converter.R;
import sk.raltelin.woods_converter.TallyPrinter;
import sk.raltelin.woods_converter.WoodsUtils;
import sk.raltelin.woods_converter.activity.AddBarcodeActivity_;
import sk.raltelin.woods_converter.activity.OverviewTallyActivity;
import sk.raltelin.woods_converter.activity.RecorderActivity;
import sk.raltelin.woods_converter.activity.SelectTallyActivity;
import sk.raltelin.woods_converter.activity.tally.HeaderLogSetActivity;
import sk.raltelin.woods_converter.activity.tally.TallyLogActive;
import sk.raltelin.woods_converter.activity.tally.TallyLogHistory;

public class ActiveTallyFragment extends Fragment
implements View.OnClickListener{
	/**
	 * Host activity set in onAttach. It stays null under any other Context, and onCreate and
	 * onClick use it directly.
	 */
	SelectTallyActivity selectActivity;
	/**
	 * Application-wide database taken from App in onCreate and used for every active-tally lookup.
	 */
	SQLiteDatabase db;
	@Override public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof SelectTallyActivity) {
			selectActivity = (SelectTallyActivity) context;
		}
	}
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_record_log_active, null);
		v.findViewById(R.id.llAdd).setOnClickListener(this);
		v.findViewById(R.id.llFinishRecord).setOnClickListener(this);
		v.findViewById(R.id.llActiveRecord).setOnClickListener(this);
		v.findViewById(R.id.llEditHeader).setOnClickListener(this);
		v.findViewById(R.id.llTallyActiveLogOverview).setOnClickListener(this);
		v.findViewById(R.id.llTallyActiveLogEmail).setOnClickListener(this);
		v.findViewById(R.id.llTallyActiveLogPrint).setOnClickListener(this);
		v.findViewById(R.id.llAddBarcode).setOnClickListener(this);

		// The print row is hidden below API 19, so the print case in onClick only runs from KitKat
		// up.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			v.findViewById(R.id.llTallyActiveLogPrint).setVisibility(View.GONE);
		}
		return v;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Depends on onAttach having already set selectActivity, which the fragment lifecycle
		// ensures.
		db = ((App)selectActivity.getApplication()).getDatabase();
	}

	@Override public void onClick(View v) {
		switch(v.getId()){
			case R.id.llActiveRecord:
				startActivity(new Intent(selectActivity, TallyLogActive.class));
				break;
			case R.id.llFinishRecord:
				AlertDialog.Builder b = new AlertDialog.Builder(selectActivity);
				b.setTitle(R.string.finish);
				b.setMessage(R.string.finish_record);
				// Only the positive button changes data. The empty negative listener just lets the
				// dialog close.
				b.setPositiveButton(R.string.btnYes, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {

						// Deactivates the calc 1 tally through the host's own database field. It
						// then opens the history and finishes this screen, so the user cannot
						// return to a menu for a tally that is no longer active.
						WoodsUtils.deactivateTally(selectActivity.database, 1);
						Intent intent = new Intent(selectActivity, TallyLogHistory.class);
						startActivity(intent);
						selectActivity.finish();
					}
				});
				b.setNegativeButton(R.string.btnNo, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
					}
				});
				b.create().show();
				break;
			case R.id.llEditHeader:
				int activeId = WoodsUtils.getActiveTallyId(1, db);
				// getActiveTallyId returns -1 when nothing is active, and then the click does
				// nothing.
				if(activeId != -1) {
					Intent i = new Intent(selectActivity, HeaderLogSetActivity.class);
					i.putExtra("calcId", 1);
					i.putExtra("tallyId", activeId);
					startActivity(i);
				}
				break;
			case R.id.llAdd:
				// Reads the whole row because the recorder needs its defaults, not only the id.
				// moveToFirst is false when no row matches, which leads to the toast; if several
				// rows match, the first is used.
				Cursor activeTally = db.rawQuery("select * from tally where calc_id=1 and isActive=1", new String[]{});
				if (activeTally.moveToFirst()) {
					Intent intent = new Intent(selectActivity, RecorderActivity.class);
					// CLEAR_TOP reuses a RecorderActivity already in the task and drops the
					// activities above it.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					intent.putExtra("calcId", 1);
					intent.putExtra("selectedSpecies", activeTally.getInt(activeTally.getColumnIndex("selectedSpecies")));
					intent.putExtra("ass", activeTally.getInt(activeTally.getColumnIndex("ass")));
					intent.putExtra("selectedSpeciesDesc", activeTally.getString(activeTally.getColumnIndex("selectedSpeciesDesc")));
					intent.putExtra("recorderName", activeTally.getString(activeTally.getColumnIndex("record")));
					intent.putExtra("tallyRecord", activeTally.getInt(activeTally.getColumnIndex("_id")));
					// withBark is stored as an integer: 1 becomes true and 0 becomes false.
					intent.putExtra("withBark", activeTally.getInt(activeTally.getColumnIndex("withBark")) > 0);
					intent.putExtra("def_length", activeTally.getFloat(activeTally.getColumnIndex("length")));
					intent.putExtra("def_qty", activeTally.getInt(activeTally.getColumnIndex("qty")));
					startActivity(intent);

					// Closed only after every value has been copied into the intent. The else
					// branch closes it too.
					WoodsUtils.closeCursor(activeTally);
					selectActivity.finish();
				}else{
					WoodsUtils.closeCursor(activeTally);
					Toast.makeText(selectActivity, R.string.msgNoActiveTally, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.llAddBarcode:
				// Same query as the add case, but only _id is used. The close after the if runs
				// whether or not a row was found.
				Cursor barcodeTally = db.rawQuery("select * from tally where calc_id=1 and isActive=1", new String[]{});

				if (barcodeTally.moveToFirst()) {
					Intent i = new Intent(selectActivity, AddBarcodeActivity_.class);
					i.putExtra("tallyId", barcodeTally.getInt(barcodeTally.getColumnIndex("_id")));
					startActivity(i);
				}
				barcodeTally.close();
				break;
			case R.id.llTallyActiveLogPrint:
				// The id is passed straight through, so TallyPrinter gets -1 when no tally is
				// active.
				TallyPrinter.showSummaryPrintDialog(selectActivity, WoodsUtils.getActiveTallyId(1, db));
				break;
			case R.id.llTallyActiveLogEmail:
				// The last argument repeats calc id 1 from the lookup.
				WoodsUtils.showEmailOrLicenceDialog(selectActivity, WoodsUtils.getActiveTallyId(1, db), 1);
				break;
			case R.id.llTallyActiveLogOverview:
				int activeTallyId = WoodsUtils.getActiveTallyId(1, db);
				if(activeTallyId != -1) {
					Intent intent = new Intent(selectActivity, OverviewTallyActivity.class);
					intent.putExtra("tallyId", activeTallyId);
					intent.putExtra("calcid", 1);
					startActivity(intent);
				}
				break;
		}
	}
}
