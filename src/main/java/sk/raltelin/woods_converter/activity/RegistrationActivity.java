package sk.raltelin.woods_converter.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import sk.raltelin.woods_converter.R;
import sk.raltelin.woods_converter.fragment.registration.RegistrationStep1Fragment;

@SuppressWarnings("deprecation")
public class RegistrationActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration);
		// Only a first creation starts the flow at step 1 under the tag "registration1"; after
		// rotation the fragment manager restores the step the user was on.
		if (savedInstanceState == null) {
			Fragment startFragment=new RegistrationStep1Fragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.registrationContainer, startFragment,"registration1").commit();
		}


        // Any failure here is only printed and the screen still opens.
        try {
            getSupportActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }

	}
}
