/*
 * Lets the user type or scan a barcode and look it up in barcode_data. showKeyboard places a
 * barcode keypad and a submit/clear bar in the host activity, and both report to keyListener.
 * Digits build the entry text, key -2 starts a ZXing one-dimensional scan whose result lands in
 * onActivityResult, and submit runs lookupBarcode. A match opens BarcodeResultBinder as a child
 * dialog with the barcode and tallyId, while no match shows an alert. app and tallyId are set in
 * onAttach and entryText by the view binding.
 */
package sk.raltelin.woods_converter.fragment.keyboard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.text.DecimalFormat;

import sk.raltelin.woods_converter.App;
import sk.raltelin.woods_converter.R;
import sk.raltelin.woods_converter.ResultCallback;
import sk.raltelin.woods_converter.WoodsUtils;

public class BarcodeInputFragment extends Fragment {
    TextView entryText;
    DecimalFormat decimalFormat=new DecimalFormat("#.#");
    private App app;
    private ResultCallback keyListener = new ResultCallback() {
        @Override
        public void onInt(int digit) {
            // "-" marks an empty entry
            boolean empty=entryText.getText().toString().equalsIgnoreCase("-");
            // This check runs before any branch, so at 17 or more characters both digits and the
            // scanner key are ignored. With the placeholder "-" shown, digit 5 gives "5", not
            // "-5".
            if (entryText.getText().length()>16) return;
                if (digit>=0){
                entryText.setText((empty?"":entryText.getText().toString())+digit);
            } else if (digit==-2) {
                    // -2 is the key that opens the barcode scanner
                    openScanner();
            }


        }

        @Override
        public void onString(String s) {
            if (s.equalsIgnoreCase("submit")){
                lookupBarcode();
            } else if (s.equalsIgnoreCase("clear")) {
                // Clearing restores the "-" placeholder rather than an empty string, and the next
                // digit replaces it.
                entryText.setText("-");
            }
        }

        @Override
        public void onIntString(int i, String s) {

        }
    };

    private void lookupBarcode(){
        // Matches the entry text exactly, so submitting the placeholder searches for "-". The
        // cursor only tests whether a row exists; the dialog runs its own query.
        Cursor cursor=app.getDatabase().rawQuery("select * from barcode_data where barcode = ?",new String[]{entryText.getText().toString()});
        if (cursor.moveToFirst()){
            BarcodeResultDialog dialog=new BarcodeResultBinder();
            Bundle b=new Bundle(1);
            b.putString("barcode",entryText.getText().toString());
            b.putInt("tallyId",tallyId);
            dialog.setArguments(b);
            dialog.show(getChildFragmentManager(),"results");
        } else {
            AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.msg_NoRecordsFound);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            builder.create().show();
        }
        WoodsUtils.closeCursor(cursor);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // parseActivityResult returns null for results that did not come from its scan request. A
        // cancelled scan has null contents and leaves the entry unchanged. A scanned value
        // replaces the entry with no length limit.
        IntentResult result=IntentIntegrator.parseActivityResult(requestCode,resultCode,intent);
        if (result!=null && result.getContents()!=null){
          entryText.setText(result.getContents());
        }
    }

    private void openScanner(){
        Display display=   getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The scan frame is sized as the screen divided by 2.5 and truncated by intValue, so a
        // 1080 by 1920 display gives 432 and 768.
        Double width=size.x/ 2.5;
        Double height=size.y/ 2.5;
        IntentIntegrator scanIntegrator = IntentIntegrator.forSupportFragment(this);
        scanIntegrator.addExtra("SCAN_WIDTH", height.intValue());
        scanIntegrator.addExtra("SCAN_HEIGHT", width.intValue());
        scanIntegrator.initiateScan(IntentIntegrator.ONE_D_CODE_TYPES);
    }

    /**
     * Stays 0 when no arguments are set, and becomes -1 when the arguments lack the key.
     */
    int tallyId;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With these limits, 0.456 formats as 0.46.
        decimalFormat.setMaximumFractionDigits(2);
        decimalFormat.setMinimumIntegerDigits(1);

        // Hiding the action bar throws when the host is not an AppCompatActivity or has no action
        // bar; the exception is logged and creation goes on.
        try {
            ((AppCompatActivity)getActivity()).getSupportActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        app=(App)getActivity().getApplication();
        Bundle b=getArguments();
        if(b!=null){
            tallyId=b.getInt("tallyId",-1);
        }
    }

    public void closeScreen(){
        getActivity().finish();
    }

    public void showKeyboard(){
       KeypadFragment keypad=new KeypadFragment();
        KeyboardFragment confirmKeys=new KeyboardFragment();
        keypad.setMode(InputMode.BARCODE);
            keypad.setListener(keyListener);
        confirmKeys.setListener(keyListener);
        // Uses the activity's fragment manager, so the keyboards go into the activity's
        // containers, and each call replaces the ones added under the same tags by an earlier
        // view.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.recorderKeyboard,keypad,"keyboard")
                .replace(R.id.recorderKeyboardConfirm,confirmKeys,"confirm")
                .commit();
    }
}
