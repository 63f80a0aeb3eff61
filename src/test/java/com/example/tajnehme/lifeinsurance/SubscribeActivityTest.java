/*
 * Drives SubscribeActivity under Robolectric against a new local StandInServer for each test, from
 * the SIM status check through the disclaimer, the SMS code and the subscription to the payment
 * request. start sets the SIM serial before it builds the activity. The server's status answer for
 * that serial decides the path: the form is kept, the form is hidden, or AlreadyInsured is opened.
 * The later tests build on acceptDisclaimer, reachCodeDialog and submitCode, which must run in
 * that order. AlreadyInsuredTest and AppLauncher share the static helpers.
 */
package com.example.tajnehme.lifeinsurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SubscribeActivityTest {
    /**
     * SIM serials that the server's list must hold. The tests expect REGISTERED to answer as
     * 076/100001 with mobile money, and UNREGISTERED as a number without it whose SMS goes to
     * 23278100003.
     */
    static final String REGISTERED = "89232761000000000107", UNREGISTERED = "8923278100000000036";

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(0, Path.of("stubs/sims.txt"));
        // Both URLs are set again before every test because System properties outlive a test, and
        // several tests point them at a dead port.
        System.setProperty("insurer.subscribe.url", server.url());
        System.setProperty("portal.url", server.url());
        // AsyncTask work runs on the calling thread, so each request ends inside the call that
        // starts it; its results still wait for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Granted for every test so the activity can read the SIM serial.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void idle() {
        // Runs everything queued on the paused main looper, such as AsyncTask results and dialogs
        // being shown.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        // The cast to TextView means it also reads buttons, e.g. the date shown on
        // btnBirthDatePick.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The screen closes itself about 3.5 s after the step that ends it. */
    static void assertClosesSoon(Activity activity) throws InterruptedException {
        // Polls every 100 ms for at most 50 rounds, 5 s of real time, which leaves a margin over
        // the 3.5 s close. It does not idle the main looper while it waits.
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
            Thread.sleep(100);
        }
        assertTrue(activity.isFinishing());
    }

    /**
     * Takes Object so that findViewById results need no cast where it is called.
     */
    static void type(Object view, String text) {
        ((EditText) view).setText(text);
    }

    /** Clicks the capture button and answers as the camera app would: a 2000 x 1200 photo into the given entry. */
    static void takePhoto(Activity activity, int button) throws Exception {
        activity.findViewById(button).performClick();
        // The click must have started the camera for a result; EXTRA_OUTPUT names the URI where
        // the photo has to go.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The JPEG is written to the URI the activity chose, because the result sent below carries
        // no data.
        try (OutputStream out = activity.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(2000, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // With RESULT_OK and null data, the activity can only find the photo at its own
        // EXTRA_OUTPUT URI.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    }

    private SubscribeActivity start(String simSerial) {
        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        // The serial must be set before the activity is built because the status check reads it;
        // null stands for no SIM.
        shadowOf(telephony).setSimSerialNumber(simSerial);
        SubscribeActivity activity = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
        // Lets the status check's answer be applied before the test reads the screen.
        idle();
        return activity;
    }

    @Test
    public void noSimShowsToastAndCloses() throws Exception {
        SubscribeActivity activity = start(null);
        assertEquals("No Sim Detected.", ShadowToast.getTextOfLatestToast());
        assertClosesSoon(activity);
    }

    @Test
    public void registeredNumberKeepsTheForm() {
        SubscribeActivity activity = start(REGISTERED);
        // With server status 1 the upper-case prompt stays, the form is shown and no SMS is sent.
        assertEquals("PLEASE FILL OUT ALL FIELDS.", text(activity, R.id.lblStatus));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtFirstName).getVisibility());
        assertTrue(server.sms.isEmpty());
    }

    @Test
    public void unregisteredNumberHidesTheFormAndGetsTheDescriptionBySms() {
        SubscribeActivity activity = start(UNREGISTERED);
        assertEquals("The number is not registered for mobile money.", text(activity, R.id.lblStatus));
        assertEquals(View.GONE, activity.findViewById(R.id.txtFirstName).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnSubscribe).getVisibility());
        // The server's description is also sent by SMS, and the server records it as
        // 'MSISDN/text'.
        assertEquals(List.of("23278100003/The number is not registered for mobile money."), server.sms);
    }

    @Test
    public void failedStatusCheckHidesTheForm() {
        // Set before start, so that the status check itself fails.
        System.setProperty("insurer.subscribe.url", "http://127.0.0.1:1");
        SubscribeActivity activity = start(REGISTERED);
        assertEquals("Failed", text(activity, R.id.lblStatus));
        assertEquals(View.GONE, activity.findViewById(R.id.btnSubscribe).getVisibility());
    }

    @Test
    public void insuredNumberOpensAlreadyInsured() {
        // With a record for 076/100001 the server answers status -3. It builds the text from the
        // beneficiary names that insure set.
        AlreadyInsuredTest.insure(server, "076", "100001");
        SubscribeActivity activity = start(REGISTERED);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlreadyInsured.class.getName(), next.getComponent().getClassName());
        // Filter holds NDC, SN and then the description, the same layout that AlreadyInsuredTest
        // starts its screen with.
        String[] filter = next.getStringArrayExtra("Filter");
        assertEquals("076", filter[0]);
        assertEquals("100001", filter[1]);
        assertEquals("You are already insured. Your beneficiary is Fatmata Sesay.", filter[2]);
        // The subscribe screen finishes once it has handed over to AlreadyInsured.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void birthDatePickerOffersEighteenToFortyFiveYearsAgoAndShowsThePick() {
        SubscribeActivity activity = start(REGISTERED);
        activity.findViewById(R.id.btnBirthDatePick).performClick();
        idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar bound = Calendar.getInstance();
        // getMinDate and getMaxDate are in milliseconds, and only their years are compared with
        // the current year.
        bound.setTimeInMillis(dialog.getDatePicker().getMinDate());
        int year = Calendar.getInstance().get(Calendar.YEAR);
        assertEquals(year - 45, bound.get(Calendar.YEAR));
        bound.setTimeInMillis(dialog.getDatePicker().getMaxDate());
        assertEquals(year - 18, bound.get(Calendar.YEAR));
        // DatePicker months count from 0, so month 4 appears as 5 in the button text.
        dialog.updateDate(year - 30, 4, 17);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals((year - 30) + " - 5 - 17", text(activity, R.id.btnBirthDatePick));
    }

    @Test
    public void idCardPhotoIsScaledAndShown() throws Exception {
        SubscribeActivity activity = start(REGISTERED);
        takePhoto(activity, R.id.btnCaptureIDCard);
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.camera_id_image)).getDrawable()).getBitmap();
        // A 2000 × 1200 photo is halved to 1000 × 600, which keeps its proportions.
        assertEquals(1000, shown.getWidth());
        assertEquals(600, shown.getHeight());
    }

    @Test
    public void saveWithAFieldMissingWarnsAndOpensNoDialog() {
        SubscribeActivity activity = start(REGISTERED);
        // There is no idle here: the check, the toast and the red colour all happen inside the
        // click.
        activity.findViewById(R.id.btnSubscribe).performClick();
        assertEquals("Please fill out all fields.", ShadowToast.getTextOfLatestToast());
        assertEquals(0xffff0000, ((TextView) activity.findViewById(R.id.lblStatus)).getCurrentTextColor());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Fills the form, saves and accepts the disclaimer. */
    private void acceptDisclaimer(SubscribeActivity activity) throws Exception {
        type(activity.findViewById(R.id.txtFirstName), "Aminata");
        type(activity.findViewById(R.id.txtMiddleName), "Isatu");
        type(activity.findViewById(R.id.txtLastName), "Kamara");
        type(activity.findViewById(R.id.txtBenFirstName), "Fatmata");
        type(activity.findViewById(R.id.txtBenMiddleName), "Hawa");
        type(activity.findViewById(R.id.txtBenLastName), "Sesay");
        ((TextView) activity.findViewById(R.id.btnBirthDatePick)).setText("1990 - 5 - 17");
        takePhoto(activity, R.id.btnCaptureIDCard);
        takePhoto(activity, R.id.btnCaptureBenIDCard);
        activity.findViewById(R.id.btnSubscribe).performClick();
        Dialog disclaimer = ShadowDialog.getLatestDialog();
        View next = disclaimer.findViewById(R.id.btnNext);
        // Next stays disabled until the checkbox is ticked.
        assertFalse(next.isEnabled());
        disclaimer.findViewById(R.id.chkIsEnabled).performClick();
        assertTrue(next.isEnabled());
        next.performClick();
        idle();
        // After Next the disclaimer closes and the code dialog becomes the latest dialog showing.
        assertFalse(disclaimer.isShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** As acceptDisclaimer, and returns the code that was sent by SMS. */
    private String reachCodeDialog(SubscribeActivity activity) throws Exception {
        acceptDisclaimer(activity);
        // The code SMS is the most recent one sent.
        String sms = server.sms.get(server.sms.size() - 1);
        // '23276100001/' is 12 characters long, so substring(12) returns the four digits, e.g.
        // '23276100001/4821' gives '4821'.
        assertTrue(sms, sms.matches("23276100001/\\d{4}"));
        return sms.substring(12);
    }

    private void submitCode(String code) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog.findViewById(R.id.txtVerificationCode), code);
        dialog.findViewById(R.id.submit).performClick();
        idle();
    }

    @Test
    public void saveOpensTheDisclaimerThenSendsACode() throws Exception {
        reachCodeDialog(start(REGISTERED));
        assertEquals("Code Sent", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rightCodeSubscribesAndAsksForThePayment() throws Exception {
        SubscribeActivity activity = start(REGISTERED);
        submitCode(reachCodeDialog(activity));
        assertTrue(ShadowToast.showedToast("Success"));
        // The server keeps the posted request as it is under 'NDC/SN', so every field the app sent
        // can be read back.
        Map<String, String> kept = server.insurances.get("076/100001");
        assertEquals(List.of("Aminata", "Isatu", "Kamara", "1990 - 5 - 17", "Fatmata", "Hawa", "Sesay", "Spouse", "APP"),
                List.of(kept.get("FirstName"), kept.get("MiddleName"), kept.get("lastName"), kept.get("DateOfBirth"),
                        kept.get("Beneficiary_FirstName"), kept.get("Beneficiary_MiddleName"),
                        kept.get("Beneficiary_lastName"), kept.get("Beneficiary_relation"), kept.get("RequestSource")));
        // The images are sent in Base64. A JPEG starts with the bytes 0xFF 0xD8, so these bytes
        // show that both photos arrived as JPEG.
        assertEquals((byte) 0xFF, Base64.decode(kept.get("IdImage"), 0)[0]);
        assertEquals((byte) 0xD8, Base64.decode(kept.get("Beneficiary_IdImage"), 0)[1]);
        assertEquals("The payment for the insurance of 23276100001 is requested and awaits the subscriber's confirmation.",
                text(activity, R.id.lblStatus));
        assertClosesSoon(activity);
    }

    @Test
    public void wrongCodeIsRefused() throws Exception {
        SubscribeActivity activity = start(REGISTERED);
        String code = reachCodeDialog(activity);
        // Picks a code that differs from the real one, whatever four digits were sent.
        submitCode(code.equals("1000") ? "1001" : "1000");
        assertEquals("Wrong Verification Code", ShadowToast.getTextOfLatestToast());
        // Nothing is kept, and the code dialog stays open for another try.
        assertTrue(server.insurances.isEmpty());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void subscriptionThatTheServerRefusesFailsAndCloses() throws Exception {
        SubscribeActivity activity = start(REGISTERED);
        String code = reachCodeDialog(activity);
        // Inserting the record after the code was sent makes the server's putIfAbsent find it, so
        // the server refuses the post with 400.
        AlreadyInsuredTest.insure(server, "076", "100001");
        submitCode(code);
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowToast.showedToast("Success"));
        assertClosesSoon(activity);
    }

    /** A code or a payment that can't be asked for is not told as sent or paid. */
    @Test
    public void unreachableGatewayOrPortalIsShownAsFailed() throws Exception {
        SubscribeActivity activity = start(REGISTERED);
        // Set after start, so the status check succeeds but sending the code fails.
        System.setProperty("insurer.subscribe.url", "http://127.0.0.1:1");
        acceptDisclaimer(activity);
        assertFalse(ShadowToast.showedToast("Code Sent"));
        // The server is restored and a second activity is started, so the code arrives and only
        // the payment request to portal.url fails.
        System.setProperty("insurer.subscribe.url", server.url());
        System.setProperty("portal.url", "http://127.0.0.1:1");
        submitCode(reachCodeDialog(start(REGISTERED)));
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void headerClosesTheScreen() {
        SubscribeActivity activity = start(REGISTERED);
        activity.findViewById(R.id.header).performClick();
        assertTrue(activity.isFinishing());
    }
}
