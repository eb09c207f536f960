/*
 * Runs a paged wizard for editing a tally header. It loads any existing tally row into
 * tallyHeader, then builds one page per header_settings entry for the chosen calcId, and always
 * adds a summary page at the end. The back key, the next and previous buttons and pager swipes all
 * keep position in step with the pager. Each of them saves the editable page being left. When the
 * settings include a gps entry, a Google Play services location client is started after the
 * permission check, and each fix overwrites the header's coordinates.
 */
package sk.raltelin.woods_converter.activity.tally;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

import sk.raltelin.woods_converter.App;
import sk.raltelin.woods_converter.ListItem;
import sk.raltelin.woods_converter.R;
import sk.raltelin.woods_converter.WoodsUtils;
import sk.raltelin.woods_converter.fragment.header.AssortmentFragment;
import sk.raltelin.woods_converter.fragment.header.BarkFragment;
import sk.raltelin.woods_converter.fragment.header.BranchesFragment;
import sk.raltelin.woods_converter.fragment.header.BuyerFragment;
import sk.raltelin.woods_converter.fragment.header.CarrierFragment;
import sk.raltelin.woods_converter.fragment.header.DefSpeciesFragment;
import sk.raltelin.woods_converter.fragment.header.LengthFragment;
import sk.raltelin.woods_converter.fragment.header.MoistureFragment;
import sk.raltelin.woods_converter.fragment.header.NotesFragment;
import sk.raltelin.woods_converter.fragment.header.OperatorsFragment;
import sk.raltelin.woods_converter.fragment.header.PhotoFragment;
import sk.raltelin.woods_converter.fragment.header.QuantityFragment;
import sk.raltelin.woods_converter.fragment.header.RecordFragment;
import sk.raltelin.woods_converter.fragment.header.SellerFragment;
import sk.raltelin.woods_converter.fragment.header.StockFragment;
import sk.raltelin.woods_converter.fragment.header.SummaryFragment;
import sk.raltelin.woods_converter.fragment.header.ThicknessFragment;
import sk.raltelin.woods_converter.fragment.header.TimberTypeFragment;
import sk.raltelin.woods_converter.fragment.tally.TallyLogFragment;
import sk.raltelin.woods_converter.model.TallyHeader;

public class HeaderLogSetActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
	/**
	 * Pages in display order: the header_settings rows sorted by ord, then the summary page. The
	 * index in this list equals the pager position, and the adapter reads pages straight from it.
	 */
	public ArrayList<TallyLogFragment> fragments = new ArrayList<TallyLogFragment>();
	/**
	 * Holds the values loaded from an existing tally row and the latest GPS coordinates.
	 */
	public TallyHeader tallyHeader = new TallyHeader();
	TextView nextButton, previousButton;
	/**
	 * Defaults to 1 when the intent lacks the extra. It selects the header_settings rows and is
	 * put into every page's arguments.
	 */
	int calcId;
	private ViewPager pager;
	private HeaderPagerAdapter pagerAdapter;
	private int startPage = 2;
	/**
	 * Index of the visible page in fragments. It is kept in step with the pager by showPage and by
	 * onPageSelected(int).
	 */
	int position;
	App app;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Request code 1 is the one ensureLocationPermission uses. The client connects only when
		// exactly that one fine-location permission came back granted.
		if(requestCode == 1) {
			if(permissions.length == 1 && Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0]) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				connectLocationClient();
			}
		}
	}

	/**
	 * Serves pages from fragments by index, so the list must be fully built before the adapter is
	 * attached in onCreate.
	 */
	private class HeaderPagerAdapter extends FragmentPagerAdapter {
		public HeaderPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}

	@Override
	public void onBackPressed() {
		// The first page leaves the activity. Any other page saves its input and steps back one
		// page, just as the previous button does.
		if (position == 0)
			super.onBackPressed();
		else {
			saveCurrentFragment();
			showPage(--position);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (App)getApplication();
		setContentView(R.layout.recorder_header);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		findViewById(R.id.llNext).setOnClickListener(this);
		findViewById(R.id.llPrevious).setOnClickListener(this);
		nextButton = findViewById(R.id.tvNext);
		previousButton = findViewById(R.id.tvPrevious);
		try {
			getSupportActionBar().hide();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 marks a new tally: no row is loaded and tallyHeader keeps its constructed values.
			tallyHeader.tallyId = intent.getIntExtra("tallyId", -1);
			calcId = intent.getIntExtra("calcId", 1);
		}
		// With no database, no pages are built and the pager is never given an adapter.
		if (app.getDatabase() != null) {
			// load previous tally values if tally already exists
			if (tallyHeader.tallyId != -1) {
				Cursor c = app.getDatabase().rawQuery("select * from tally where _id=" + tallyHeader.tallyId, new String[0]);
				// If no row matches the id, only tallyId is set and every other field stays as
				// constructed.
				if (c.moveToFirst()) {

					tallyHeader.gpsLat = c.getDouble(c.getColumnIndex("gps_lat"));
					tallyHeader.gpsLon = c.getDouble(c.getColumnIndex("gps_lon"));

					// species id as saved with the tally
					int selectedSpeciesId = c.getInt(c.getColumnIndex("selectedSpecies"));
					// An id of 0 or less leaves tallyHeader.species as it was constructed.
					if (selectedSpeciesId > 0) {
						// Species selected
						tallyHeader.species = new ListItem();
						tallyHeader.species.groupId = selectedSpeciesId;
						tallyHeader.species.displayName = c.getString(c.getColumnIndex("selectedSpeciesDesc"));
					} 

					tallyHeader.inStock = c.getInt(c.getColumnIndex("instock"));
					tallyHeader.branchId = c.getInt(c.getColumnIndex("branch_id"));
					tallyHeader.buyerId = c.getInt(c.getColumnIndex("buyer_id"));
					tallyHeader.sellerId = c.getInt(c.getColumnIndex("seller_id"));
					tallyHeader.carrierId = c.getInt(c.getColumnIndex("carrier_id"));
					tallyHeader.operatorId = c.getInt(c.getColumnIndex("operator_id"));
					// Any positive stored value counts as true. Zero or a negative value counts as
					// false; timberType maps to edged the same way.
					tallyHeader.withBark = c.getInt(c.getColumnIndex("withBark")) > 0;
					tallyHeader.note = c.getString(c.getColumnIndex("note"));
					tallyHeader.recorderName = c.getString(c.getColumnIndex("record"));
					tallyHeader.photo = c.getString(c.getColumnIndex("photo"));
					tallyHeader.moisture = c.getInt(c.getColumnIndex("moisture"));
					tallyHeader.edged = c.getInt(c.getColumnIndex("timberType")) > 0;
					tallyHeader.thickness = c.getFloat(c.getColumnIndex("thickness"));
					tallyHeader.assortmentId = c.getInt(c.getColumnIndex("ass"));
					tallyHeader.length = c.getFloat(c.getColumnIndex("length"));
					tallyHeader.quantity = c.getInt(c.getColumnIndex("qty"));
				}
				WoodsUtils.closeCursor(c);
			}
			Cursor c = app.getDatabase().rawQuery(
					"select * from header_settings where calcId=? order by ord", new String[] { "" + calcId });
			// One Bundle instance, holding only calcId, is handed to every page as its arguments.
			Bundle bundle = new Bundle();
			bundle.putInt("calcId", calcId);
			if (c.moveToFirst()) {
				do {
					String name = c.getString(c.getColumnIndex("name"));
					// Names are compared ignoring case. A row whose name matches none of these
					// branches adds no page.
					if (name.equalsIgnoreCase("operator")) {
						OperatorsFragment operatorsFragment = new OperatorsFragment();
						operatorsFragment.setTitle(getString(R.string.lblOperator));
						operatorsFragment.setArguments(bundle);
						fragments.add(operatorsFragment);
					} else if (name.equalsIgnoreCase("branch")) {
						BranchesFragment branchesFragment = new BranchesFragment();
						branchesFragment.setArguments(bundle);
						branchesFragment.setTitle(getString(R.string.lblStockBranch));
						fragments.add(branchesFragment);
					} else if (name.equalsIgnoreCase("carrier")) {
						CarrierFragment carrierFragment = new CarrierFragment();
						carrierFragment.setArguments(bundle);
						carrierFragment.setTitle(getString(R.string.lblCarrier));
						fragments.add(carrierFragment);
					} else if (name.equalsIgnoreCase("buyer")) {
						BuyerFragment buyerFragment = new BuyerFragment();
						buyerFragment.setArguments(bundle);
						buyerFragment.setTitle(getString(R.string.lblBuyer));
						fragments.add(buyerFragment);
					} else if (name.equalsIgnoreCase("seller")) {
						SellerFragment sellerFragment = new SellerFragment();
						sellerFragment.setTitle(getString(R.string.lblSeller));
						sellerFragment.setArguments(bundle);
						fragments.add(sellerFragment);
					} else if (name.equalsIgnoreCase("assortment")) {
						AssortmentFragment assortmentFragment = new AssortmentFragment();
						assortmentFragment.setTitle(getString(R.string.lblAssortment));
						assortmentFragment.setCalcId(calcId);
						assortmentFragment.setArguments(bundle);
						fragments.add(assortmentFragment);
					} else if (name.equalsIgnoreCase("def_thickness")) {
						ThicknessFragment thicknessFragment = new ThicknessFragment();
						thicknessFragment.setTitle(getString(R.string.lblThickness));
						thicknessFragment.setArguments(bundle);
						fragments.add(thicknessFragment);
					} else if (name.equalsIgnoreCase("def_length")) {
						LengthFragment lengthFragment = new LengthFragment();
						lengthFragment.setTitle(getString(R.string.lblLength));
						lengthFragment.setArguments(bundle);
						fragments.add(lengthFragment);
					} else if (name.equalsIgnoreCase("def_qty")) {
						QuantityFragment quantityFragment = new QuantityFragment();
						quantityFragment.setTitle(getString(R.string.lblQTY));
						quantityFragment.setArguments(bundle);
						fragments.add(quantityFragment);
					} else if (name.equalsIgnoreCase("def_species")) {
						DefSpeciesFragment fragment = new DefSpeciesFragment();
						fragment.setTitle(getString(R.string.lblDefSpecies));
						fragment.setArguments(bundle);
						fragments.add(fragment);
					} else if (name.equalsIgnoreCase("record")) {
						RecordFragment recordFragment = new RecordFragment();
						recordFragment.setTitle(getString(R.string.lblRecord));
						recordFragment.setArguments(bundle);
						fragments.add(recordFragment);
					} else if (name.equalsIgnoreCase("gps")) {
						// The gps entry adds no page. It only checks the permission and starts or
						// requests the location client, which then fills tallyHeader.gpsLat and
						// gpsLon.
						ensureLocationPermission();
					} else if (name.equalsIgnoreCase("photo")) {
						PhotoFragment photoFragment = new PhotoFragment();
						photoFragment.setTitle(getString(R.string.lblPhoto));
						photoFragment.setArguments(bundle);
						fragments.add(photoFragment);
					} else if (name.equalsIgnoreCase("note")) {
						NotesFragment noteFragment = new NotesFragment();
						noteFragment.setTitle(getString(R.string.lblNote));
						noteFragment.setArguments(bundle);
						fragments.add(noteFragment);
					} else if (name.equalsIgnoreCase("bark")) {
						BarkFragment barkFragment = new BarkFragment();
						barkFragment.setTitle(getString(R.string.bark));
						barkFragment.setArguments(bundle);
						fragments.add(barkFragment);
					} else if (name.equalsIgnoreCase("instock")) {
						StockFragment stockFragment = new StockFragment();
						stockFragment.setArguments(bundle);
						stockFragment.setTitle(getString(R.string.lblStock));
						fragments.add(stockFragment);
					} else if (name.equalsIgnoreCase("moistoure")) {
						MoistureFragment moistureFragment = new MoistureFragment();
						moistureFragment.setArguments(bundle);
						moistureFragment.setTitle(getString(R.string.lblWoodMoisture));
						fragments.add(moistureFragment);
					} else if (name.equalsIgnoreCase("timber_type")) {
						TimberTypeFragment timberTypeFragment = new TimberTypeFragment();
						timberTypeFragment.setArguments(bundle);
						timberTypeFragment.setTitle(getString(R.string.lblTimberType));
						fragments.add(timberTypeFragment);
					} 
				} while (c.moveToNext());
			}
			// Appended after the loop, so the list always ends with the summary and holds at least
			// one page, even when header_settings has no rows for calcId.
			SummaryFragment summaryFragment = new SummaryFragment();
			summaryFragment.setTitle(getString(R.string.lblSummary));
			summaryFragment.setArguments(bundle);
			fragments.add(summaryFragment);

			WoodsUtils.closeCursor(c);
			pager = findViewById(R.id.pager);
			position = 0;

			pagerAdapter = new HeaderPagerAdapter(getSupportFragmentManager());
			pager.setAdapter(pagerAdapter);
			// Start on the first page, then register for page changes and set the button labels
			// for it.
			pager.setCurrentItem(position);
			pager.addOnPageChangeListener(this);
			updateNavButtons();
		}
	}

	private void ensureLocationPermission(){
		// Without the permission, the request is answered in onRequestPermissionsResult under code
		// 1, which connects the client. With the permission, the client connects at once.
		if(!(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)){
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
		} else {
			connectLocationClient();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Updates stop while the activity is paused. onResume restarts them.
		stopLocationUpdates();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (locationClient != null)
			locationClient.disconnect();
	}

	public void updateNavButtons() {
		// Previous is hidden on page 0 and next on the last page. The visible buttons show the
		// titles of the neighbouring pages. For example, with three pages at position 1, previous
		// reads the title of page 0 and next reads the title of page 2. With only the summary
		// page, both buttons are hidden.
		findViewById(R.id.llPrevious).setVisibility((position == 0) ? View.INVISIBLE : View.VISIBLE);
		findViewById(R.id.llNext).setVisibility((position == (fragments.size() - 1)) ? View.INVISIBLE : View.VISIBLE);
		if (position != 0)
			previousButton.setText(fragments.get(position - 1).getTitle());
		if (position != (fragments.size() - 1))
			nextButton.setText(fragments.get(position + 1).getTitle());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		WoodsUtils.hideKeyboard(this, view);
		// The current page's canGoBack decides whether either button may move. When it returns
		// false, the page stays and an error toast is shown.
		if (fragments.get(position).canGoBack()) {
			switch (view.getId()) {
				case R.id.llNext:
					// Moving onto the summary page refreshes it, so it shows the values saved a
					// moment earlier.
					if (position != fragments.size() - 1) {
						saveCurrentFragment();
						showPage(++position);
						if (fragments.get(position) instanceof SummaryFragment)
							((SummaryFragment) fragments.get(position)).refreshSummary();
					}
					break;
				case R.id.llPrevious:
					// Saves even on page 0, where no move follows.
					saveCurrentFragment();
					if (position != 0)
						showPage(--position);
					break;
			}
		} else
			Toast.makeText(this, R.string.errWrongParam, Toast.LENGTH_LONG).show();
	}

	private void triggerCurrentFragment() {
		// Text-entry pages get refreshLog when the pager settles on them. Every other page only
		// hides the soft keyboard.
		if (fragments.get(position) instanceof RecordFragment ||
				fragments.get(position) instanceof NotesFragment ||
				fragments.get(position) instanceof ThicknessFragment ||
				fragments.get(position) instanceof LengthFragment||
				fragments.get(position) instanceof MoistureFragment)
			fragments.get(position).refreshLog(this);
		else
			WoodsUtils.hideKeyboard(this, findViewById(R.id.recorder_header));
	}

	private void saveCurrentFragment() {
		// Only these six page types hold input that must be pushed out before leaving. Other pages
		// are left untouched.
		TallyLogFragment fragment = fragments.get(position);
		if (fragment instanceof NotesFragment)
			((NotesFragment) fragment).saveNote();
		else if (fragment instanceof RecordFragment)
			((RecordFragment) fragment).saveRecord();
		else if (fragment instanceof MoistureFragment)
			((MoistureFragment) fragment).saveMoisture();
		else if (fragment instanceof ThicknessFragment)
			((ThicknessFragment) fragment).saveThickness();
		else if (fragment instanceof LengthFragment)
			((LengthFragment) fragment).saveLength();
		else if (fragment instanceof QuantityFragment)
			((QuantityFragment) fragment).saveQuantity();
	}

	public void showPage(int page) {
		// position is set before the pager moves. onPageSelected then sets it again to the same
		// page.
		position = page;
		pager.setCurrentItem(position);
	}

	@Override
	public void onPageScrolled(int pos, float offset, int offsetPixels) {
		WoodsUtils.logPair("w201", "position" + pos + " offset: " + offset);
		// Runs on every scroll callback, so the page at position is saved over and over while a
		// swipe is in progress.
		saveCurrentFragment();
		// An offset of 0 means the pager has come to rest on pos.
		if (offset == 0)
			triggerCurrentFragment();
		if (fragments.get(pos) instanceof SummaryFragment)
			((SummaryFragment) fragments.get(pos)).refreshSummary();
	}

	@Override
	public void onPageSelected(int page) {
		// Swipes reach this method too, so position and the button labels follow the pager
		// whichever way the page changed.
		position = page;
		updateNavButtons();
		WoodsUtils.logPair("w201", "position: " + page);
	}

	@Override
	public void onPageScrollStateChanged(int state){}

	/** GPS SECTION*/
	private GoogleApiClient locationClient;
	private LocationRequest locationRequest;

	protected void stopLocationUpdates() {
		// Does nothing before the client exists or while it is not connected.
		if (locationClient != null && locationClient.isConnected())
			LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, this);
	}

	protected void requestLocationUpdates() {
		// Needs locationRequest, which onConnected creates before its first call here. Does
		// nothing until the client is connected.
		if (locationClient != null && locationClient.isConnected())
			LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, locationRequest, this);
	}

	protected void createLocationRequest() {
		locationRequest = new LocationRequest();
		// Asks for fixes about every 10 s, accepts them as often as every 5 s, and requests high
		// accuracy.
		locationRequest.setInterval(10000L);
		locationRequest.setFastestInterval(5000L);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Each fix overwrites the coordinates, including ones loaded from the stored tally.
		tallyHeader.gpsLat = location.getLatitude();
		tallyHeader.gpsLon = location.getLongitude();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts again what onPause and onStop ended: the client reconnects (onConnected then
		// requests updates), and a client still connected requests them here.
		if (locationClient != null)
			locationClient.connect();
		// Does nothing while the client is still connecting; in that case onConnected requests the
		// updates once the connection is made.
		requestLocationUpdates();
	}

	public void connectLocationClient() {
		// Built once and reused. Later calls, from the permission result or
		// ensureLocationPermission, only connect it again.
		if (locationClient == null) {
			locationClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this)
					.addApi(LocationServices.API).build();
		}
		locationClient.connect();
	}

	@Override
	public void onConnectionSuspended(int cause){}

	@Override
	public void onConnected(Bundle bundle) {

		// Store the current location
		Location currentLocation = LocationServices.FusedLocationApi.getLastLocation(locationClient);
		if (currentLocation != null) {
			tallyHeader.gpsLat = currentLocation.getLatitude();
			tallyHeader.gpsLon = currentLocation.getLongitude();
		}

		// Built lazily, so the request survives reconnects after onStop and onResume.
		if (locationRequest == null)
			createLocationRequest();

		// Start the updates
		requestLocationUpdates();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult){}

	/** GPS SECTION*/

}
