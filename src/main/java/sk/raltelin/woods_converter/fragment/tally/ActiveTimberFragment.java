/*
 * Menu fragment for the active calc_id 70 tally, hosted by SelectTallyActivity. onClick maps each
 * of seven rows to an action, querying the tally table for the row with calc_id=70 and isActive=1
 * and passing its id or defaults to the next screen. onAttach stores the host, and onCreate then
 * uses it to fetch the shared database, so the host must be a SelectTallyActivity. Finishing the
 * tally and starting the recorder both close the host.
 */
package sk.raltelin.woods_converter.fragment.tally;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import sk.raltelin.woods_converter.App;
import sk.raltelin.woods_converter.R;
import sk.raltelin.woods_converter.TallyPrinter;
import sk.raltelin.woods_converter.WoodsUtils;
import sk.raltelin.woods_converter.activity.OverviewTallyActivity;
import sk.raltelin.woods_converter.activity.RecorderActivity;
import sk.raltelin.woods_converter.activity.SelectTallyActivity;
import sk.raltelin.woods_converter.activity.tally.HeaderLogSetActivity;
import sk.raltelin.woods_converter.activity.tally.TimberVolumeActive;
import sk.raltelin.woods_converter.activity.tally.TimberVolumeHistory;

public class ActiveTimberFragment extends android.support.v4.app.Fragment implements View.OnClickListener{
	/**
	 * Null unless onAttach saw a SelectTallyActivity. onCreate and every click case dereference
	 * it.
	 */
	SelectTallyActivity selectActivity;
	/**
	 * Shared database from App, assigned in onCreate after onAttach has run.
	 */
	SQLiteDatabase db;
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_record_timber_active, null);
		v.findViewById(R.id.llAdd).setOnClickListener(this);
		v.findViewById(R.id.llFinishRecord).setOnClickListener(this);
		v.findViewById(R.id.llActiveRecord).setOnClickListener(this);
		v.findViewById(R.id.llEditHeader).setOnClickListener(this);
		v.findViewById(R.id.tallyActiveTimberPrint).setOnClickListener(this);
		v.findViewById(R.id.tallyActiveLogEmail).setOnClickListener(this);
		v.findViewById(R.id.llTallyActiveLogOverview).setOnClickListener(this);
		return v;
	}

	@Override public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof SelectTallyActivity) {
			selectActivity = (SelectTallyActivity) context;
		}
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db = ((App)selectActivity.getApplication()).getDatabase();
	}

	@Override public void onClick(View v) {
		switch(v.getId()){
			case R.id.llActiveRecord:
				startActivity(new Intent(selectActivity, TimberVolumeActive.class));
				break;
			case R.id.llFinishRecord:
				AlertDialog.Builder b = new AlertDialog.Builder(selectActivity);
				b.setTitle(R.string.finish);
				b.setMessage(R.string.finish_record);
				// Only the positive button acts. NO just dismisses the dialog.
				b.setPositiveButton("YES", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deactivates the calc 70 tally, shows the timber history, and finishes
						// the menu so it is not reopened for an inactive tally.
						WoodsUtils.deactivateTally(selectActivity.database, 70);
						Intent intent = new Intent(selectActivity, TimberVolumeHistory.class);
						startActivity(intent);
						selectActivity.finish();
					}
				});
				b.setNegativeButton("NO", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				b.create().show();
				break;
			case R.id.llEditHeader:
				// Queries the row here rather than calling getActiveTallyId. With no matching row
				// nothing opens, and the cursor is closed after the if on both paths.
				Cursor headerTally = db.rawQuery("select * from tally where calc_id=70 and isActive=1", new String[]{});
				if (headerTally.moveToFirst()) {
					Intent i = new Intent(selectActivity, HeaderLogSetActivity.class);
					i.putExtra("calcId", 70);
					i.putExtra("tallyId", headerTally.getInt(headerTally.getColumnIndex("_id")));
					startActivity(i);
				}
				WoodsUtils.closeCursor(headerTally);
				break;
			case R.id.llAdd:
				// The full active row supplies the recorder defaults. An empty result leads to the
				// toast branch.
				Cursor activeTally = db.rawQuery("select * from tally where calc_id=70 and isActive=1", new String[]{});
				if (activeTally.moveToFirst()) {
					Intent intent = new Intent(selectActivity, RecorderActivity.class);
					// Keeps a single RecorderActivity by clearing the activities above an existing
					// instance.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					intent.putExtra("calcId", 70);
					intent.putExtra("selectedSpecies", activeTally.getInt(activeTally.getColumnIndex("selectedSpecies")));
					intent.putExtra("ass", activeTally.getInt(activeTally.getColumnIndex("ass")));
					intent.putExtra("selectedSpeciesDesc", activeTally.getString(activeTally.getColumnIndex("selectedSpeciesDesc")));
					intent.putExtra("recorderName", activeTally.getString(activeTally.getColumnIndex("record")));
					intent.putExtra("tallyRecord", activeTally.getInt(activeTally.getColumnIndex("_id")));
					// Thickness is sent only from this fragment, in addition to the length and
					// quantity defaults.
					intent.putExtra("thickness", activeTally.getFloat(activeTally.getColumnIndex("thickness")));
					intent.putExtra("def_length", activeTally.getFloat(activeTally.getColumnIndex("length")));
					// qty is read with getFloat here, so def_qty is put as a float extra.
					intent.putExtra("def_qty", activeTally.getFloat(activeTally.getColumnIndex("qty")));
					startActivity(intent);
					// Closed only after every column has been copied. The host is finished because
					// the recorder replaces it.
					WoodsUtils.closeCursor(activeTally);
					selectActivity.finish();
				}else{
					WoodsUtils.closeCursor(activeTally);
					Toast.makeText(selectActivity, R.string.msgNoActiveTally, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.tallyActiveTimberPrint:
				TallyPrinter.showDeliveryPrintDialog(
						selectActivity,WoodsUtils.getActiveTallyId(70, db));
				break;
			case R.id.tallyActiveLogEmail:
				WoodsUtils.showEmailOrLicenceDialog(
						selectActivity,WoodsUtils.getActiveTallyId(70, db),
						70);
				break;
			case R.id.llTallyActiveLogOverview:
				int activeTallyId = WoodsUtils.getActiveTallyId(70, db);
				// A result of -1 means no active tally, and the click is ignored.
				if(activeTallyId != -1) {
					Intent intent = new Intent(selectActivity, OverviewTallyActivity.class);
					intent.putExtra("tallyId", activeTallyId);
					intent.putExtra("calcid", 70);
					startActivity(intent);
				}
				break;
		}
	}
}
