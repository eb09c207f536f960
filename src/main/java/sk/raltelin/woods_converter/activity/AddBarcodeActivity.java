package sk.raltelin.woods_converter.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import sk.raltelin.woods_converter.R;
import sk.raltelin.woods_converter.fragment.keyboard.BarcodeInputBinder;

/**
 * Helper class to run Fragment in a separate Activity for Timber tally
 */

public class AddBarcodeActivity extends AppCompatActivity {

    /**
     * Copies tallyId from the launching intent to a new BarcodeInputBinder. The intent must carry
     * extras, and a missing tallyId reads as 0. A recreated activity keeps the fragment the
     * fragment manager restored.
     */
    public void showBarcodeFragment(){
        if (getSupportFragmentManager().findFragmentByTag("addBarcode") != null)
            return;
        Bundle b = new Bundle();
        b.putInt("tallyId",getIntent().getExtras().getInt("tallyId"));
        Log.v("w201","bc tallyId:"+getIntent().getExtras().getInt("tallyId"));

        Fragment f=new BarcodeInputBinder();
        f.setArguments(b);


        getSupportFragmentManager().beginTransaction().add(R.id.container,f,"addBarcode").commit();
    }
}
