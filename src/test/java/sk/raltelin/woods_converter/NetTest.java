/*
 * Drives the licence, coupon and registration screens through Robolectric against a server process
 * that is started once for the class and stopped after it. The static standIn is shared by all
 * tests: it starts in startStandIn, the app is pointed at it again before every test, and it stops
 * last. Each test clicks views, fills dialogs with enterInDialog, then waits in assertToast for
 * the answer, since the replies arrive later. Preference reads confirm that a refusal stored
 * nothing.
 */
package sk.raltelin.woods_converter;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import sk.raltelin.woods_converter.activity.FullVerActivity;
import sk.raltelin.woods_converter.activity.LicenseActivity;
import sk.raltelin.woods_converter.activity.LicenseWorldActivity;
import sk.raltelin.woods_converter.activity.RegistrationActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The network jobs against the server stand-in (stubs/server/server.py), started here on a free
 * port with a fresh data folder; App's API is pointed at it before each test. The sync thread's
 * passes are tested in SyncTest.
 */
@RunWith(RobolectricTestRunner.class)
public class NetTest {
    private static StandIn standIn;

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = new StandIn("net").start();
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        // The null check skips stop when start threw, so a failed start reports its own error
        // instead of a NullPointerException.
        if (standIn != null) standIn.stop();
    }

    @Before
    public void pointAppAtStandIn() throws Exception {
        standIn.pointApp();
    }

    @Test
    public void licenceLogInIsRefusedAndTheRefusalShown() throws Exception {
        // The permission is granted before setup() builds the screen, so it is already in place
        // when the screen is created.
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Activity screen = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        screen.findViewById(R.id.llLogin).performClick();
        enterInDialog("nobody@example.org");
        screen.findViewById(R.id.llPassword).performClick();
        enterInDialog("secret99");
        screen.findViewById(R.id.btnSubmit).performClick();
        assertToast(screen.getString(R.string.msgLicWrong));
        // An absent "reg" entry shows the refused log-in saved nothing.
        assertNull(prefs().getString("reg", null));
    }

    @Test
    public void couponIsRefusedOnBothCouponScreens() throws Exception {
        Activity world = Robolectric.buildActivity(LicenseWorldActivity.class).setup().get();
        world.findViewById(R.id.btnCoupon).performClick();
        enterInDialog("SPRING-2026");
        assertToast(world.getString(R.string.couponInvalid));

        // Both screens show the same couponInvalid text, so without this reset the second
        // assertToast could pass on the first screen's toast.
        ShadowToast.reset();
        Activity full = Robolectric.buildActivity(FullVerActivity.class).setup().get();
        full.findViewById(R.id.btnCoupon).performClick();
        enterInDialog("SPRING-2026");
        assertToast(full.getString(R.string.couponInvalid));
        assertFalse(prefs().getBoolean("isCoupon", false));
    }

    @Test
    public void registrationReachesStep2AndTheSameEmailIsRefused() throws Exception {
        final ActivityController<RegistrationActivity> first = register("anna@example.org");
        // waitFor polls for up to 10000 ms; the test fails here if the step2 fragment never
        // appears.
        assertTrue("step 2 shown", AppDriver.waitFor(
                () -> first.get().getSupportFragmentManager().findFragmentByTag("step2") != null, 10000));
        first.recreate(); // a rotation keeps step 2
        // Idling runs the work the recreated activity posted, so the fragment lookup sees the
        // restored state.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(first.get().getSupportFragmentManager().findFragmentByTag("step2"));

        ShadowToast.reset();
        // The address differs from the first one only by a capital A, and the test expects it to
        // count as already registered.
        AppCompatActivity second = register("Anna@example.org").get();
        assertToast("This e-mail address is already registered.");
        assertNull(second.getSupportFragmentManager().findFragmentByTag("step2"));
    }

    private ActivityController<RegistrationActivity> register(String email) {
        ActivityController<RegistrationActivity> controller = Robolectric.buildActivity(RegistrationActivity.class).setup();
        AppCompatActivity screen = controller.get();
        // Idling first lets the posted setup work finish before the fields are looked up and
        // filled.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.findViewById(R.id.edName)).setText("Anna Muster");
        ((EditText) screen.findViewById(R.id.edEmail)).setText(email);
        ((EditText) screen.findViewById(R.id.edPass)).setText("secret99");
        ((EditText) screen.findViewById(R.id.edPass2)).setText("secret99");
        screen.findViewById(R.id.btnRegister).performClick();
        // The controller, not the activity, is returned so the caller can recreate the screen.
        return controller;
    }

    // --- helpers

    private static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppDriver.app());
    }

    /** Types the text into the dialog the screen just opened and presses its OK button. */
    private static void enterInDialog(String text) {
        // Only the most recently shown dialog is used, so this must run right after the click that
        // opens it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog with no EditText gives null here and fails with a NullPointerException.
        findEditText(dialog.getWindow().getDecorView()).setText(text);
        // Screens may show either the framework or the support AlertDialog, and each needs its own
        // cast to reach the OK button.
        if (dialog instanceof android.app.AlertDialog)
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else
            ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the OK click posted to the main thread before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText findEditText(View view) {
        // The search is depth-first and returns the first EditText it meets.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    private static void assertToast(String expected) throws Exception {
        // The result of waitFor is ignored; the assertEquals that follows reports expected against
        // actual text if the wait timed out.
        AppDriver.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }
}
