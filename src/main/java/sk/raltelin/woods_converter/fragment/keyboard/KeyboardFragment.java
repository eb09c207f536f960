/*
 * Shows a submit/clear key bar and forwards each press to a ResultCallback by passing the pressed
 * view's tag to onString. setListener and setMode take effect only if they are called before the
 * view is created. mode starts as DECIMAL, and every mode inflates the same submit/clear layout.
 */
package sk.raltelin.woods_converter.fragment.keyboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import sk.raltelin.woods_converter.R;
import sk.raltelin.woods_converter.ResultCallback;

public class KeyboardFragment extends Fragment implements View.OnClickListener {
    private ResultCallback listener;
    private InputMode mode=InputMode.DECIMAL;


    public void setListener(ResultCallback listener) {
        this.listener = listener;
    }

    public void setMode(InputMode mode) {
        this.mode = mode;


    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootNumeric;
        switch (mode){
            case DECIMAL:
                rootNumeric=inflater.inflate(R.layout.fragment_keyboard_submit_clear,null);

                break;
            case INTEGER:
                rootNumeric=inflater.inflate(R.layout.fragment_keyboard_submit_clear,null);
                break;
            case BARCODE:
                rootNumeric=inflater.inflate(R.layout.fragment_keyboard_submit_clear,null);
                break;
            case NONE:
                rootNumeric=inflater.inflate(R.layout.fragment_keyboard_submit_clear,null);
                break;

            default:
                rootNumeric=inflater.inflate(R.layout.fragment_keyboard_submit_clear,null);
                break;
        }
        rootNumeric.findViewById(R.id.btnClear).setOnClickListener(this);
        rootNumeric.findViewById(R.id.btnSubmit).setOnClickListener(this);


        return  rootNumeric;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared on destroy, so a late click no longer reaches the screen that owned the
        // listener.
        listener=null;
    }

    @Override
    public void onClick(View v) {
        if (listener!=null){
            // The tag is cast to String; the barcode screen's listener acts on "submit" and
            // "clear" and ignores any other value.
            listener.onString((String) v.getTag());
        }
    }
}
