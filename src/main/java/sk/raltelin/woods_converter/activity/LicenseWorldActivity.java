package sk.raltelin.woods_converter.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.f;
import com.google.android.gms.analytics.e;
import com.google.android.gms.analytics.h;

import io.reactivex.b.a_2;
import io.reactivex.e_2;

import java.text.SimpleDateFormat;
import java.util.Date;

import sk.raltelin.woods_converter.App;
import sk.raltelin.woods_converter.R;
import sk.raltelin.woods_converter.WoodsUtils;
import sk.raltelin.woods_converter.network.IdName;
import sk.raltelin.woods_converter.network.POJO.CouponCodeCheckReply;

public class LicenseWorldActivity extends Activity {
	private f progressDialog;
    private android.support.v7.app.a_2 couponDialog;
	private h tracker;
    private  a_2 disposables;
	
	public LicenseWorldActivity(){
        disposables = new a_2();

    }
	Handler handler = new Handler(message -> handleReply(message));
	
	
	@Override
	protected void onStop() {
		  super.onStop();
		  if(progressDialog != null && progressDialog.isShowing()){
			  progressDialog.dismiss();
		  }
		  
		  if(couponDialog != null && couponDialog.isShowing()){
			  couponDialog.dismiss();
		  }
        disposables.c();
	 }
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
		  setContentView(R.layout.license_pref_world);
		  tracker = ((App) getApplication()).getTracker();
	 }
	 
	 private boolean handleReply(Message msg) {
		 switch (msg.what) {
		case -1:
			// coupon activation result
			IdName result = (IdName) msg.obj;
			if(result.id != 200){
				Toast.makeText(this, result.name, Toast.LENGTH_LONG).show();
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.remove("coupon_img");
				editor.commit();
			}else{
				Intent intent = new Intent(getApplicationContext(), PrefActivity.class);
				intent.putExtra("fromMain", false);
				startActivity(intent);
				finish();
			}
			break;
		default:
			break;
		}
			
		return true;
	}
	 
	
	 
	@Override
	protected void onStart() {
		  super.onStart();
		  tracker.a(new e.c().a());
	 }
	
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnFree:

			Intent intent = new Intent(this, PrefActivity.class);
			startActivity(intent);
			finish();
			break;
			
		case R.id.btnFull:
			Intent intent2 = new Intent(this, FullVerActivity.class);
			startActivity(intent2);
			finish();
			break;
		case R.id.btnRegistration:
			Intent intent3 = new Intent(this, RegistrationActivity.class);
			startActivity(intent3);
			finish();
			break;
		case R.id.btnCoupon:
			// show coupon activation
			android.support.v7.app.a_2.a_3 builder = new android.support.v7.app.a_2.a_3(this);
			builder.a(R.string.titleEnterCouponCode);
			final EditText input = new EditText(this);
			input.setHint(R.string.hintEnterCouponCode);
			builder.b(input);
			builder.a(R.string.btnOK, (dialog, which) ->  checkCoupon(input, dialog, which));
			builder.b(R.string.btnCancel, (dialog, which) -> doNothing(dialog, which));
			couponDialog = builder.b();
			couponDialog.show();
			break;
		case R.id.btnRegistered:
			Intent intent4 = new Intent(this, LicenseActivity.class);
			startActivity(intent4);
			finish();
			break;
		default:
			break;
		}


	}
private static void doNothing(DialogInterface dialog, int which) {
				
			}
	private void checkCoupon(EditText input, DialogInterface dialog, int which) {
		if(input.getText().toString().trim().equals("")){
			Toast.makeText(getApplicationContext(), R.string.couponEmpty, Toast.LENGTH_LONG).show();
		}else{
			progressDialog = new f.a_2(this).
					a(R.string.titleCheckLic).
					b(R.string.checkCoupon).
					a(true, 100).
					b();
			e_2<CouponCodeCheckReply> coupon  = App.getApi().checkCouponCode(input.getText().toString());
			progressDialog.show();
			disposables.a(coupon.a(io.reactivex.a.b.a_2.a()).b(io.reactivex.f.a_2.a()).a(resp -> {

				onCouponReply(resp);
			}, e ->  {

				onCouponError(e);
			}  ));
		}
	}

    private void onCouponReply(CouponCodeCheckReply resp) throws Exception {
        progressDialog.dismiss();
        try {
            if(resp != null &&  resp.valid.equals("1")){
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                Date fromDate = df.parse(resp.d_valid_from);
                Date toDate = df.parse(resp.d_valid_to);
                Date currentDate = new Date();
                if(currentDate.after(fromDate) && currentDate.before(toDate)){
                    App app = (App) getApplication();
                    WoodsUtils.insertFullDemoData(app.getDatabase(), getApplicationContext());
                    WoodsUtils.saveCouponActivation(LicenseWorldActivity.this, resp, handler);

                }else{
                    Toast.makeText(getApplicationContext(), R.string.couponExpired, Toast.LENGTH_LONG).show();
                }
            }else{
                Toast.makeText(getApplicationContext(), R.string.couponInvalid, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.couponInvalid, Toast.LENGTH_LONG).show();
        }
    }



    private void onCouponError(Throwable throwable) throws Exception {
        progressDialog.dismiss();
        Toast.makeText(this, getString(R.string.errServer), Toast.LENGTH_LONG).show();

    }
}
