/*
 * Shows the settings screen and decides which licence panels to show. On creation it clears the
 * firstTime flag and decrypts the stored registration and expiry date from the default shared
 * preferences; the result switches between the licence-info panels and the free and full-version
 * panels. Taps go through the single onClick switch, which opens other activities, the browser, or
 * one of two single-choice dialogs; each dialog writes the chosen units or log scale back to the
 * same preferences together with a changed flag. onResume rechecks the licence through WoodsUtils
 * to show or hide the partners and assortment rows. Back navigation depends on the fromMain extra
 * read in onCreate.
 */
package sk.raltelin.woods_converter.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import sk.raltelin.woods_converter.R;
import sk.raltelin.woods_converter.WoodsUtils;
import sk.raltelin.woods_converter.AesCipher;

public class PrefActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Defaults to true, so back behaves normally unless the launching intent explicitly passes
	 * fromMain as false.
	 */
	private boolean fromMain = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.lblSettings);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.screen_title_background));
		Intent intent = getIntent();
		fromMain = intent.getBooleanExtra("fromMain", true);
		setContentView(R.layout.preferences);
		SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean valid = false;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date validDate = null;
		if (defaultPref != null) {
			SharedPreferences.Editor ed = defaultPref.edit();
			// Cleared on every opening of this screen, whatever the licence outcome; commit writes
			// the change synchronously.
			ed.putBoolean("firstTime", false);
			ed.commit();
			String encoded = defaultPref.getString("reg", null);
			if (encoded != null) {
				AesCipher aesCipher = new AesCipher("YOUR_LICENCE_KEY");
				try {
					// the licence counts only if the registration decodes correctly and the expiry date has not passed
					String decoded = new String(aesCipher.decrypt(encoded)).trim();
					if (decoded.equals("licence_is_ok_use_it")) {
						// The expiry uses the literal string "null" as its default, so a missing
						// key skips the date check and leaves valid false.
						encoded = defaultPref.getString("exp_reg", "null");
						if (!encoded.equals("null")) {
							decoded = new String(aesCipher.decrypt(encoded));
							// The decrypted expiry must be in yyyy-MM-dd form; a parse failure
							// jumps to the catch and leaves valid false.
							validDate = sdf.parse(decoded);
							Date now = new Date();
							// The parsed date is midnight at the start of the expiry day, so the
							// licence counts only until that midnight and the expiry day itself
							// already fails.
							if (now.compareTo(validDate) <= 0) {
								valid = true;
							}
						}
					}
				} catch (Exception e) {
					// Any decryption or parse error is only logged; valid stays false and the
					// unlicensed layout is shown.
					e.printStackTrace();
				}
			}
		}
		// The listener is attached before the visibility branch and stays set even when the coupon
		// row is hidden.
		findViewById(R.id.llcoupon).setOnClickListener(this);

		// validDate is non-null in this branch, because valid is set only after a successful
		// parse.
		if (valid) {
			((LinearLayout) findViewById(R.id.llLicenseInfo)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.tvValidDate)).setText(getString(R.string.lblValidity) + " " + sdf.format(validDate));
			((LinearLayout) findViewById(R.id.llRegistrationBad)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.llFreeAll)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.llFull)).setVisibility(View.GONE);
			
			// isCoupon is read only for licensed users; when set, it shows the coupon row and
			// replaces the first licence-info line with the coupon text.
			boolean isCoupon = defaultPref.getBoolean("isCoupon", false);
			if (isCoupon) {
				findViewById(R.id.llcoupon).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.tvLicenceInfo1)).setText(R.string.lblCoupon);
			}
			else findViewById(R.id.llcoupon).setVisibility(View.GONE);
			
		} else {
			((LinearLayout) findViewById(R.id.llLicenseInfo)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.tvValidDate)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.llRegistrationBad)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.llFreeAll)).setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.llFull)).setVisibility(View.VISIBLE);
			
			findViewById(R.id.llcoupon).setVisibility(View.GONE);
			
		}
				
		// Only llcoupon, llAssortment and tvTermOfUse get this activity as their listener in this
		// method; the other ids handled in onClick are not attached here.
		findViewById(R.id.llAssortment).setOnClickListener(this);
		findViewById(R.id.tvTermOfUse).setOnClickListener(this);
				
		Calendar c = Calendar.getInstance(); 			
		((TextView) findViewById(R.id.tvCopyright)).setText(getString(R.string.copyright, c.get(Calendar.YEAR))); 		
	}
	
	@Override
	public void onBackPressed() {
		// When not opened from the main screen, back instead brings MainActivity forward with
		// noDBStart set and clears the activities above it. It then closes this screen.
		if (fromMain) super.onBackPressed();
		else {
			Intent i = new Intent(this, MainActivity.class);
			i.putExtra("noDBStart", true);
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on each resume, unlike the panel setup in onCreate, so these two rows follow the
		// current result of WoodsUtils.isLicenceValid whenever the screen returns to the
		// foreground.
		boolean valid = WoodsUtils.isLicenceValid(this);
		
		findViewById(R.id.llPartners).setVisibility(valid ? View.VISIBLE : View.GONE);
		findViewById(R.id.llAssortment).setVisibility(valid ? View.VISIBLE : View.GONE);
	}

	
	  public static String getAppKey() { 
		  return "83m_26";
	  }

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llAssortment:
			startActivity(new Intent(this, AssortmentActivity.class));			
			break;
		case R.id.llContact:
			startActivity(new Intent(this, ContactActivity.class));
			break;
		// The coupon row and both full-version buttons open the same screen.
		case R.id.llcoupon:
		case R.id.btnFull:
		case R.id.btnFullCoupon:
			startActivity(new Intent(this, FullVerActivity.class));
			break;
		case R.id.llLogScale:
			showLogScaleDialog();
			break;
		case R.id.llPartners:
			startActivity(new Intent(this, PartnersActivity.class));
			break;
		case R.id.llPrefSpecies:
			startActivity(new Intent(this, PrefFavActivity.class));
			break;
		case R.id.llUnits:
			showUnitsDialog();
			break;
		case R.id.tvTermOfUse:
				// Opens the terms page in whatever app handles ACTION_VIEW for this URL.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.terms-site.example/faq_terms.php")));
			break;
		}	
		
	}
	
	private void showUnitsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Black));
		builder.setTitle(getString(R.string.lblUnits));	        

		builder.setCancelable(true);		
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String metricVal = pref.getString("metricPref", "");
		// An unset value or "true" checks the first entry and any other value checks the second,
		// so the first entry of metricArray is the default.
		int checkedItem = (metricVal.equals("") || metricVal.equals("true")) ? 0 : 1;

		builder.setSingleChoiceItems(getResources().getStringArray(R.array.metricArray), checkedItem, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int item) {
	        	SharedPreferences.Editor ed = pref.edit();
	        	// The chosen position indexes metricValue, so metricArray and metricValue must
	        	// keep the same order and length.
	        	String metricValue = getResources().getStringArray(R.array.metricValue)[item];
	    		ed.putString("metricPref", metricValue);
	    		// The flag is set on every selection, even when the already checked item is picked
	    		// again.
	    		ed.putBoolean("metricIsChanged", true);
	    		ed.commit();	    		
	          dialog.dismiss();
	        }
	    });

        AlertDialog alert = builder.create();
        alert.show();
			
		
	}
	private void showLogScaleDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Black));
		builder.setTitle(getString(R.string.tLogScale));	        

		builder.setCancelable(true);		
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String logScaleVal = pref.getString("logScale", "");
		String[] logScaleTabs = getResources().getStringArray(R.array.logScaleValue);
		int checkedItem = 0;
		// The stored value is matched against logScaleValue to find the checked position; an unset
		// or unknown value leaves the first entry checked.
		if (!logScaleVal.equals("")) {
			for (int i = 0; i < logScaleTabs.length; i++) {
				if (logScaleTabs[i].equals(logScaleVal)) {
					checkedItem = i;
					break;
				}
			}
		}

		builder.setSingleChoiceItems(getResources().getStringArray(R.array.logScaleArray), checkedItem, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int item) {
	        	SharedPreferences.Editor ed = pref.edit();
	    		// This uses the same index mapping, so the logScaleArray labels and the
	    		// logScaleValue entries must line up one to one.
	    		String logScaleVal = getResources().getStringArray(R.array.logScaleValue)[item];
	    		ed.putString("logScale", logScaleVal);
	    		ed.putBoolean("log_scale_is_changed", true);
	    		ed.commit();	    		
	          dialog.dismiss();
	        }
	    });

		AlertDialog alert = builder.create();
        alert.show();			
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();			
	}
}
