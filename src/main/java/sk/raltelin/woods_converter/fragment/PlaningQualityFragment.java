/*
 * Calculator screen that reads three whole numbers from the feeding speed, RPM and planer knife
 * fields, passes them to TimberCalculator.ratioPer1000 and writes the value, in millimetres, into
 * the result field. A calculation starts from the submit button or from the editor action on the
 * last field through onEditorDone. Both paths run validateInputs before calculate. The result
 * field also shows errors, so empty or unparseable input replaces any earlier result with the
 * format error message.
 */
package sk.raltelin.woods_converter.fragment;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.util.Locale;

import sk.raltelin.woods_converter.R;
import sk.raltelin.woods_converter.TimberCalculator;

public class PlaningQualityFragment extends BaseCalculatorFragment
{
    private static final String TAG = PlaningQualityFragment.class.getSimpleName();
    private EditText etFeedingSpeed;
    private EditText etRpm;
    private EditText etPlanerKnife;
    private EditText etResult;
    private Button btnSubmit;

    @Override
    public String getFragmentTag()
    {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_wood_planing_quality_calculator, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        etFeedingSpeed = view.findViewById(R.id.editFeedingSpeed);
        etRpm = view.findViewById(R.id.editRPM);
        etPlanerKnife = view.findViewById(R.id.editPlanerKnife);
        etResult = view.findViewById(R.id.edResult);
        btnSubmit = view.findViewById(R.id.btnSubmit);
        // Listeners are attached only after every findViewById above, so the click and editor
        // handlers never see unassigned fields.
        setupListeners();
        setResultHint();
    }

    private void setResultHint()
    {
        // The two nested small tags show the lblWidthMM hint in a smaller size than the field's
        // own text.
        etResult.setHint(Html.fromHtml("<small><small>" + getString(R.string.lblWidthMM) + "</small></small>"));
    }

    private void setupListeners()
    {
        btnSubmit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (validateInputs())
                {
                    // The keyboard is hidden only on the button path; the editor-done path in
                    // onEditorDone calculates without hiding it.
                    hideKeyboard(v);
                    calculate();
                }
            }
        });
        // Only the last input field gets the editor listener, so pressing done there is what
        // reaches onEditorDone.
        attachEditorListener(etPlanerKnife);
    }

    private void calculate()
    {
        int n1,n2,n3;
        try
        {
            // parseInt accepts only an optional sign and digits, so input such as "1.5", " 12" or
            // a value beyond the int range throws and ends with the error message instead of a
            // result.
            n1 = Integer.parseInt(etFeedingSpeed.getText().toString());
            n2 = Integer.parseInt(etRpm.getText().toString());
            n3 = Integer.parseInt(etPlanerKnife.getText().toString());
        }
        catch (NumberFormatException e)
        {
            showInputError();
            return;
        }

        // The arguments go in the order knife, feeding speed, RPM, which is not the order the
        // fields are read in.
        double result = TimberCalculator.ratioPer1000(n3, n1, n2);
        // The value is formatted with one decimal in the device locale, so 2.34 shows as "2.3"
        // followed by the mm string, with a decimal comma in locales that use one.
        etResult.setText(String.format(Locale.getDefault(), "%.1f %s", result, getString(R.string.mm)));
    }

    private boolean validateInputs()
    {
        boolean inputsOk=true;
        // Only emptiness is checked here; text that is present but not a whole number is caught
        // later in calculate.
        if (TextUtils.isEmpty(etFeedingSpeed.getText()) ||
                TextUtils.isEmpty(etRpm.getText()) ||
                TextUtils.isEmpty(etPlanerKnife.getText()))
            inputsOk =false;

        if (!inputsOk)
        {
            showInputError();
            return false;
        }

        return true;
    }

    private void showInputError()
    {
        etResult.setText(R.string.errWrongNumberFormat);
    }

    @Override
    protected boolean onEditorDone(View view)
    {
        // Returns true only when a calculation ran. On empty input the error is shown and false is
        // returned.
        if (validateInputs())
        {
            calculate();
            return true;
        }
        return false;
    }
}
