/*
 * Lets the user choose favourite wood species and keeps them in the fav_species table. onCreate
 * reads the saved ids, registers with EventBus and starts a species load task tagged 32422. The
 * matching WoodSpeciesList event is handled on the main thread, where items whose groupId is saved
 * are flagged and handed to a new adapter. The select-all checkbox toggles the adapter's
 * selection, and onDestroy rewrites the table from the adapter's selected items.
 */
package sk.raltelin.woods_converter.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sk.raltelin.woods_converter.App;
import sk.raltelin.woods_converter.EventBus.WoodSpeciesList;
import sk.raltelin.woods_converter.ListItem;
import sk.raltelin.woods_converter.R;
import sk.raltelin.woods_converter.adapter.FavoriteSpeciesAdapter;
import sk.raltelin.woods_converter.task.WoodSpeciesLoadTask;

public class PrefFavActivity extends Activity implements CompoundButton.OnCheckedChangeListener {
	/**
	 * Filled from fav_species in onCreate before the load task starts, so it is complete when the
	 * event is handled.
	 */
	private ArrayList<Integer> favoriteIds = new ArrayList<Integer>();
	
	private FavoriteSpeciesAdapter adapter;
	private SQLiteDatabase database;
	
	@Subscribe(threadMode = ThreadMode.MAIN)  
	public void onMessageEvent(WoodSpeciesList listEvent) { 
		Log.v("w201", "gotit: " + System.currentTimeMillis());
		// Events carrying any other id are ignored, so only the list from the task started in
		// onCreate is shown here.
		if (listEvent.id != 32422) return;
		ArrayList<ListItem> speciesList = listEvent.species;
		for (ListItem li:speciesList) {
			if (favoriteIds.contains(li.groupId)) li.favorite = true;
		}
		Log.v("w201", "gotit2: " + System.currentTimeMillis());
			adapter = new FavoriteSpeciesAdapter(this, speciesList);
			ListView lv = (ListView) findViewById(R.id.lvSpicesFav);
			lv.setAdapter(adapter);
			
			((CheckBox) findViewById(R.id.cbSelectAll)).setChecked(true);
			((CheckBox) findViewById(R.id.cbSelectAll)).setText(R.string.cbSelectAll);
			((CheckBox) findViewById(R.id.cbSelectAll)).setOnCheckedChangeListener(this);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		// without a loaded list there is nothing to save, and the stored favourites must stay
		if (database != null && adapter != null) {
			ArrayList<ListItem> selList = adapter.getSelected();
			// All existing rows are removed first, then the selected ids are inserted inside one
			// transaction.
			database.delete("fav_species", "1", null);
			database.beginTransaction();

			try{
		    
			    for (ListItem selItem:selList) {
			    	// Items with a groupId of zero or less are never stored.
			    	if (selItem.groupId > 0) {
			    		ContentValues cv = new ContentValues();
			    		cv.put("i_id_wood", selItem.groupId);
			    		database.insert("fav_species", null, cv);
			    	}
			    }
			    database.setTransactionSuccessful();
			}
			catch(Error e) {
				
			}
			finally {
			    database.endTransaction(); 
			}	    
		}
	}	
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.species_fav_pref);
		database = ((App) getApplication()).getDatabase();
		Cursor c = database.rawQuery("SELECT i_id_wood from fav_species", new String[] {});		
		if (c.moveToFirst()) {
			do {
				int i_id_wood = c.getInt(c.getColumnIndex("i_id_wood"));
				favoriteIds.add(i_id_wood);
			}
			while(c.moveToNext());
		}
		c.close();
		// The task posts its list from its background thread, so the activity listens first.
		EventBus.getDefault().register(this);
		WoodSpeciesLoadTask speciesTask = new WoodSpeciesLoadTask((App) getApplication(), null, 32422, true);
		Log.v("w201", "start: " + System.currentTimeMillis());
		speciesTask.execute();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The adapter exists here because this listener is attached only in onMessageEvent after
		// the adapter is set. Unchecking selects every item and checking deselects them, so each
		// label names the next action.
		if (!isChecked) {
			buttonView.setText(R.string.cbUnselectAll);
			adapter.selectAll();
			adapter.notifyDataSetChanged();
		}
		else {
			buttonView.setText(R.string.cbSelectAll);
			adapter.deselectAll();
			adapter.notifyDataSetChanged();
		}
	}
}
