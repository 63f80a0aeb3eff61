/*
 * Drives the AlreadyInsured screen under Robolectric against a local StandInServer that already
 * holds an insurance for 077/100002, the same NDC and SN that the launching intent hands over.
 * Each test clicks a button, lets the synchronous AsyncTask work and then the main looper run, and
 * reads the status label, the latest toast or dialog, and the server's kept records and SMS list.
 * The beneficiary tests share changeBeneficiary and assertBeneficiaryChanged. The static insure
 * and the helpers borrowed from SubscribeActivityTest tie this class to that one.
 */
package com.example.tajnehme.lifeinsurance;

import static com.example.tajnehme.lifeinsurance.SubscribeActivityTest.assertClosesSoon;
import static com.example.tajnehme.lifeinsurance.SubscribeActivityTest.idle;
import static com.example.tajnehme.lifeinsurance.SubscribeActivityTest.takePhoto;
import static com.example.tajnehme.lifeinsurance.SubscribeActivityTest.text;
import static com.example.tajnehme.lifeinsurance.SubscribeActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AlreadyInsuredTest {
    /**
     * A new server for every test, on a port the OS picks; the asserts read its insurances and sms
     * directly.
     */
    private StandInServer server;
    private AlreadyInsured activity;

    /** An insurance held by the stand-in, as a subscription would have left it. */
    static void insure(StandInServer server, String ndc, String sn) {
        // Every key in KEYS gets its own name as its value, so the record passes the server's
        // containsAll check and no lookup of a key gives null. The lines after set the identity
        // and names the asserts read, e.g. the status text ending 'Your beneficiary is Fatmata
        // Sesay.'.
        Map<String, String> kept = new HashMap<>();
        for (String key : StandInServer.KEYS) {
            kept.put(key, key);
        }
        kept.put("SIMNDC", ndc);
        kept.put("SIMSN", sn);
        kept.put("FirstName", "Aminata");
        kept.put("Beneficiary_FirstName", "Fatmata");
        kept.put("Beneficiary_lastName", "Sesay");
        // The key must have the form 'NDC/SN', e.g. '077/100002', because the server's GET and
        // change handlers build that form.
        server.insurances.put(ndc + "/" + sn, kept);
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS choose a free port and url() reports the chosen one, so the
        // properties below can only be set after the server is built.
        server = new StandInServer(0, Path.of("stubs/sims.txt"));
        // Both URLs are set again before every test because System properties outlive a test, and
        // failedLookupOrPaymentIsShown points payportal.url at a dead port.
        System.setProperty("insurer.insured.url", server.url());
        System.setProperty("payportal.url", server.url());
        // AsyncTask work runs on the calling thread, so each HTTP call ends inside the click;
        // results posted to the main looper still need idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        insure(server, "077", "100002");
        // Filter holds NDC, SN and then the status text, the layout that
        // insuredNumberOpensAlreadyInsured expects SubscribeActivity to hand over.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlreadyInsured.class)
                .putExtra("Filter", new String[]{"077", "100002", "You are already insured."});
        // setup() runs create, start and resume, so the screen is already shown when a test body
        // begins.
        activity = Robolectric.buildActivity(AlreadyInsured.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Idles after the click so dialogs and results posted to the main looper appear. It returns
     * the most recently shown AlertDialog, which is the click's own dialog only if that click
     * opened one.
     */
    private AlertDialog click(int button) {
        activity.findViewById(button).performClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Presses the positive button and idles so the work it starts is done before the asserts.
     */
    private void yes(AlertDialog confirm) {
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void showsTheStatusHandedOver() {
        assertEquals("You are already insured.", text(activity, R.id.lblStatus));
        // The beneficiary fields stay hidden until one of the change buttons opens them.
        assertEquals(View.GONE, activity.findViewById(R.id.txtBenFirstName).getVisibility());
    }

    @Test
    public void renewAsksToConfirmTheFeeThenForThePayment() {
        AlertDialog confirm = click(R.id.btnRenew);
        // The renewal fee is 50,000LE; the change tests expect 5,000LE for a change and 55,000LE
        // for both.
        assertEquals("A fee of 50,000LE will be deducted from your Mobile Money Account. Would you like to continue?",
                shadowOf(confirm).getMessage());
        yes(confirm);
        // The server builds this text from the SOP_Renew_Insurance page and the MSISDN query, so
        // matching it proves that the app asked that page for 23277100002.
        String payment = "The payment for the renewal of 23277100002 is requested and awaits the subscriber's confirmation.";
        assertEquals(payment, text(activity, R.id.lblStatus));
        assertEquals(payment, ShadowToast.getTextOfLatestToast());
    }

    /** A lookup that finds no record hides the beneficiary form; a payment portal out of reach is shown. */
    @Test
    public void failedLookupOrPaymentIsShown() {
        // With no record the server answers 404 with '{}'. The screen must show this as 'Failed'
        // and keep the form closed.
        server.insurances.clear();
        click(R.id.btnChangeBen);
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.btnSubmit).getVisibility());
        insure(server, "077", "100002");
        // The tests start no server on port 1 of the loopback address, so the payment request
        // fails.
        System.setProperty("payportal.url", "http://127.0.0.1:1");
        // Without the reset, the 'Failed' toast from the lookup above would pass the last assert
        // by itself.
        ShadowToast.reset();
        yes(click(R.id.btnRenew));
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());
    }

    /** Opens the beneficiary fields with the given button, fills them, saves and confirms the fee. */
    private void changeBeneficiary(int button, String fee) throws Exception {
        // Opening the fields before typing matters: the assert below requires them to be visible.
        click(button);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtBenFirstName).getVisibility());
        type(activity.findViewById(R.id.txtBenFirstName), "Mariama");
        type(activity.findViewById(R.id.txtBenMiddleName), "Jeneba");
        type(activity.findViewById(R.id.txtBenLastName), "Conteh");
        // Supplies the beneficiary ID image; without it saving ends at 'Please fill out all
        // fields.' (see yesWithoutThePhotoWarnsInRed).
        takePhoto(activity, R.id.btnCaptureBenIDCard);
        AlertDialog confirm = click(R.id.btnSubmit);
        assertEquals("A fee of " + fee + " will be deducted from your Mobile Money Account. Would you like to continue?",
                shadowOf(confirm).getMessage());
        yes(confirm);
    }

    private void assertBeneficiaryChanged(String payment, String sms) throws Exception {
        assertEquals(payment, text(activity, R.id.lblStatus));
        // The server copies only the Beneficiary_ keys of a change onto the kept record, so the
        // subscriber's FirstName set by insure must remain.
        Map<String, String> kept = server.insurances.get("077/100002");
        assertEquals("Mariama", kept.get("Beneficiary_FirstName"));
        assertEquals("Jeneba", kept.get("Beneficiary_MiddleName"));
        assertEquals("Conteh", kept.get("Beneficiary_lastName"));
        // The test never types 'Spouse', so the value can only come from the app's request.
        assertEquals("Spouse", kept.get("Beneficiary_relation"));
        assertEquals("Aminata", kept.get("FirstName"));
        // No SMS is sent during setUp, so the first one must be the notice to the subscriber.
        assertEquals("23277100002/" + sms, server.sms.get(0));
        assertClosesSoon(activity);
    }

    @Test
    public void changeBeneficiaryPaysPostsAndTellsTheSubscriber() throws Exception {
        changeBeneficiary(R.id.btnChangeBen, "5,000LE");
        assertBeneficiaryChanged(
                "The payment for the change of beneficiary of 23277100002 is requested and awaits the subscriber's confirmation.",
                "Dear Aminata, your beneficiary details have been changed. Your new beneficiary is Mariama Conteh.");
    }

    @Test
    public void renewAndChangeBeneficiaryPaysPostsAndTellsTheSubscriber() throws Exception {
        // 55,000LE is the renewal fee of 50,000LE plus the change fee of 5,000LE.
        changeBeneficiary(R.id.btnRenewAndChange, "55,000LE");
        assertBeneficiaryChanged("The payment for the renewal and change of beneficiary of 23277100002 is requested"
                        + " and awaits the subscriber's confirmation.",
                "Dear Aminata, your insurance has been renewed and your beneficiary details have been changed."
                        + " Your new beneficiary is Mariama Conteh.");
    }

    @Test
    public void beneficiaryPhotoIsShown() throws Exception {
        click(R.id.btnChangeBen);
        takePhoto(activity, R.id.btnCaptureBenIDCard);
        ImageView image = activity.findViewById(R.id.camera_ben_id_image);
        // The 2000-pixel-wide photo from takePhoto is shown at half that width, 1000.
        assertEquals(1000, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void yesWithoutThePhotoWarnsInRed() {
        click(R.id.btnChangeBen);
        type(activity.findViewById(R.id.txtBenFirstName), "Mariama");
        type(activity.findViewById(R.id.txtBenMiddleName), "Jeneba");
        type(activity.findViewById(R.id.txtBenLastName), "Conteh");
        // The confirmation opens even without the photo, because the fields are checked only after
        // yes.
        yes(click(R.id.btnSubmit));
        assertEquals("Please fill out all fields.", text(activity, R.id.lblStatus));
        // 0xffff0000 is opaque red in ARGB.
        assertEquals(0xffff0000, ((TextView) activity.findViewById(R.id.lblStatus)).getCurrentTextColor());
        assertEquals("Please fill out all fields.", ShadowToast.getTextOfLatestToast());
        // The subscriber got no message, so the change did not go through.
        assertTrue(server.sms.isEmpty());
    }
}
