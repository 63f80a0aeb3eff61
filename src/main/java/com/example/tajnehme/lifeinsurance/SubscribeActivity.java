/*
 * Runs a phone-side subscription flow for a life insurance product, keyed to the SIM card's serial
 * number. On creation it asks the server for the SIM's status, and that reply fills SIMNDC and
 * SIMSN. It also decides whether the form stays usable, is hidden with an explanatory SMS, or
 * hands off to AlreadyInsured. The user fills in names, a birth date, a beneficiary relation and
 * two camera photos, which are shrunk and kept as Base64; saving then requires every field, a
 * ticked disclaimer and a four-digit code sent by SMS and typed back. Only a matching code sends
 * the JSON POST, and a 200 reply starts a payment GET whose XML text is shown; the AsyncTask inner
 * classes share the activity's fields, so each step relies on the one before having set them.
 */
package com.example.tajnehme.lifeinsurance;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds all flow state in instance fields that the UI handlers and the AsyncTask inner classes
 * read and write, so the order in which those run matters.
 */
public class SubscribeActivity extends AppCompatActivity {

    /**
     * These labels, together with the inputs below, are hidden by setVisibilityOff, which leaves
     * lblStatus as the only visible message.
     */
    TextView tfirstName, tmiddleName, tlastName,
            tbenFirstName, tbenMiddleName, tbenLastName, lblStatus,
            lblBenRelation, lblInsurancePeriod, lblVerificationCode;
    EditText firstName, middleName, lastName,
            benFirstName, benMiddleName, benLastName, txtVerificationCode;
    CheckBox chkIsEnabled;
    Spinner spinnerBenRelation;
    private ImageView mIdCard, mBenIdCard;
    Button btnNext;
    ImageButton btnSubscribe;
    Button btnCaptureIDCard, btnCaptureBenIDCard, submit;
    ArrayAdapter<CharSequence> adapterBenRelation, adapterInsurancePeriod;
    private Uri IdCardUri, BenIdCardUri;
    /**
     * The two request codes must differ, because onActivityResult uses them alone to tell which
     * capture came back.
     */
    private static final int CAMERA_PIC_REQUEST_IdCard = 1111;
    private static final int CAMERA_PIC_REQUEST_BenIdCard = 1112;
    /**
     * Output slot of decodeFile, read right after the call by onActivityResult; each capture
     * overwrites it.
     */
    private Bitmap bitmap;
    private String strIdCardURL, strBenIdCardURL;

    /**
     * Base64 JPEG text of each photo. It stays empty until a capture succeeds, and checkFields
     * treats empty as missing.
     */
    private String strIdCard, strBenIdCard;

    private AlertDialog verDialog,disclaimerDialog;
    /**
     * Set by generateVerificationCode, compared in onButtonSubmitVerCode and cleared there after a
     * match.
     */
    private String verificationCode;

    /**
     * Filled from the status reply; RequestStatusId "-3" and "1" select the branches in
     * HttpCheckStatusTask.
     */
    private String RequestStatusId, RequestStatusDesc;
    /**
     * Mirrors the disclaimer checkbox so onButtonNextClicked can refuse to continue while it is
     * unticked.
     */
    private boolean checkBoxChecked;
    private String checkStatusID;

    InsuranceReq insuranceReq;

    /**
     * Assigned only in HttpCheckStatusTask.onPostExecute; every SMS, subscribe and payment URL
     * builder reads them, so they must come from a successful status check, with SIMNDC at least
     * three characters long.
     */
    private String SIMNDC;
    private String SIMSN;
    private String strICC;

    /**
     * Closes the activity 3.5 seconds after it is started; it is started when no SIM is found and
     * at the end of a subscribe attempt, and a Thread object can be started only once.
     */
    private Thread thread;
    private String[] alreadyInsured;

    private int year;
    private int month;
    private int day;

    /**
     * Static so the static nested DatePickerDialogTheme can write the chosen date into it without
     * a reference to the activity.
     */
    static Button btnBirthDatePick;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Window features must be requested before content is set, which is why this comes ahead
        // of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribetest);

        thread = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3500);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // The SIM serial can be null when no SIM is readable, which the checks below handle.
        strICC = getMyICC();
        // Keeps at most the first 19 characters; for example, a 20-character serial loses its last
        // character, and a shorter one is used unchanged.
        if (strICC != null && strICC.length() >= 19) {
            strICC = strICC.substring(0, 19);
        }

        if (strICC != null && !strICC.isEmpty()) {
            // The base address can be overridden by the system property insurer.subscribe.url; a
            // serial "X" gives base + "/SubStatus/X/".
            final String HTTP_CheckStatus = System.getProperty("insurer.subscribe.url", "http://203.0.113.23:9797") + "/SubStatus/" + strICC + "/";
            final HttpCheckStatusTask mycheckStatus = new HttpCheckStatusTask();
            // execute returns at once, and onPostExecute runs on the UI thread only after onCreate
            // has finished, so the views bound below are ready when the reply is handled.
            mycheckStatus.execute(HTTP_CheckStatus);
        } else {
            Toast.makeText(getApplicationContext(), "No Sim Detected.", Toast.LENGTH_LONG).show();
            // Without a SIM there is nothing to look up, so the user sees the toast and the
            // activity closes after the delay.
            thread.start();
        }

        // Fonts

        Typeface custom_font_medium = Typeface.createFromAsset(getAssets(), "fonts/helveticaneue_medium.ttf");
        Typeface custom_font_bold = Typeface.createFromAsset(getAssets(), "fonts/helveticaneue_bold.ttf");

        firstName = (EditText) findViewById(R.id.txtFirstName);
        middleName = (EditText) findViewById(R.id.txtMiddleName);
        lastName = (EditText) findViewById(R.id.txtLastName);
        benFirstName = (EditText) findViewById(R.id.txtBenFirstName);
        benMiddleName = (EditText) findViewById(R.id.txtBenMiddleName);
        benLastName = (EditText) findViewById(R.id.txtBenLastName);

        tfirstName = (TextView) findViewById(R.id.lblFirstName);
        tmiddleName = (TextView) findViewById(R.id.lblMiddleName);
        tlastName = (TextView) findViewById(R.id.lblLastName);
        tbenFirstName = (TextView) findViewById(R.id.lblBenFirstName);
        tbenMiddleName = (TextView) findViewById(R.id.lblBenMiddleName);
        tbenLastName = (TextView) findViewById(R.id.lblBenLastName);
        lblBenRelation = (TextView) findViewById(R.id.lblBenRelation);
        lblInsurancePeriod = (TextView) findViewById(R.id.lblInsurancePeriod);
        lblStatus = (TextView) findViewById(R.id.lblStatus);

        spinnerBenRelation = (Spinner) findViewById(R.id.spinnerBenRelation);

        mIdCard = (ImageView) findViewById(R.id.camera_id_image);
        mBenIdCard = (ImageView) findViewById(R.id.camera_ben_id_image);
        btnBirthDatePick = (Button) findViewById(R.id.btnBirthDatePick);
        btnSubscribe = (ImageButton) findViewById(R.id.btnSubscribe);
        btnCaptureIDCard = (Button) findViewById(R.id.btnCaptureIDCard);
        btnCaptureBenIDCard = (Button) findViewById(R.id.btnCaptureBenIDCard);

        // Must run after spinnerBenRelation has been bound above, since it sets that spinner's
        // adapter.
        sFillBenRelation();
        lblStatus.setText("PLEASE FILL OUT ALL FIELDS.");

        lblStatus.setTypeface(custom_font_bold);
        tfirstName.setTypeface(custom_font_medium);
        tmiddleName.setTypeface(custom_font_medium);
        tlastName.setTypeface(custom_font_medium);
        tbenFirstName.setTypeface(custom_font_medium);
        tbenMiddleName.setTypeface(custom_font_medium);
        tbenLastName.setTypeface(custom_font_medium);
        lblBenRelation.setTypeface(custom_font_medium);
        btnCaptureIDCard.setTypeface(custom_font_medium);
        btnCaptureBenIDCard.setTypeface(custom_font_medium);
        btnBirthDatePick.setTypeface(custom_font_medium);

        // Starting these as empty strings lets checkFields call isEmpty on them before any photo
        // has been taken.
        strIdCard = "";
        strIdCardURL = "";
        strBenIdCard = "";
        strBenIdCardURL = "";

        checkBoxChecked = false;

    }

    /**
     * Fills the relation spinner from the benRelation_array string array; getBenRelation later
     * returns the selected entry's text.
     */
    private void sFillBenRelation() {
        adapterBenRelation = ArrayAdapter.createFromResource(this,
                R.array.benRelation_array,
                android.R.layout.simple_spinner_item);
        adapterBenRelation
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerBenRelation.setAdapter(adapterBenRelation);

    }

    // Datepick button

    public void showDatePickerDialog(View view) {

        // The fragment writes the picked date into btnBirthDatePick, whose text getDOB reads back.
        DialogFragment dialogfragment = new DatePickerDialogTheme();
        dialogfragment.show(getFragmentManager(), "Theme");
    }

    /**
     * Creates an empty MediaStore image entry and passes its URI as EXTRA_OUTPUT, so the camera
     * writes the full-size photo there. onActivityResult then reads that entry back under
     * CAMERA_PIC_REQUEST_IdCard.
     */
    public void CaptureIDCard(View V) {
        mIdCard = (ImageView) findViewById(R.id.camera_id_image);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "New ID Card Picture");
        values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
        IdCardUri = getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, IdCardUri);
        startActivityForResult(intent, CAMERA_PIC_REQUEST_IdCard);

    }

    /**
     * Same as CaptureIDCard, but it keeps its own URI field and request code, so the two photos
     * never overwrite each other's source.
     */
    public void CaptureBenIDCard(View V) {
        mBenIdCard = (ImageView) findViewById(R.id.camera_ben_id_image);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE,
                "New Beneficiary ID Card Picture");
        values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
        BenIdCardUri = getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, BenIdCardUri);
        startActivityForResult(intent, CAMERA_PIC_REQUEST_BenIdCard);

    }

    public void onButtonSaveClicked(View view) {
        // Every field must be filled before the disclaimer opens; otherwise the user gets a toast
        // and the status label turns red.
        if (checkFields()) {
            generateDisclaimer();
        } else {
            Toast.makeText(getApplicationContext(),
                    "Please fill out all fields.", Toast.LENGTH_LONG).show();
            lblStatus.setTextColor(Color.RED);
        }
    }

    public void onButtonHeader(View v) {
        finish();
    }

    // Ver Code

    public void generateDisclaimer() {


        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };
        // Builds the disclaimer dialog from its layout; its Next button is looked up inside
        // dialogView because it belongs to the dialog, not the activity.
        final AlertDialog.Builder disBuilder = new AlertDialog.Builder(this);
        final View dialogView = getLayoutInflater().inflate(R.layout.activity_disclaimer, null);
        disBuilder.setView(dialogView);
        chkIsEnabled = (CheckBox) findViewById(R.id.chkIsEnabled);
        btnNext = (Button)dialogView.findViewById(R.id.btnNext);
        // Next starts disabled and is enabled only by onchkIsEnabledClicked, so the user must tick
        // the box first.
        btnNext.setEnabled(false);

        disclaimerDialog = disBuilder.create();
        disclaimerDialog.show();


    }



    /**
     * Keeps checkBoxChecked and the Next button's enabled state in step with the checkbox; it
     * relies on generateDisclaimer having assigned btnNext.
     */
    public void onchkIsEnabledClicked(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        if(checked){
            checkBoxChecked=true;
            btnNext.setEnabled(true);
        }else{
            checkBoxChecked=false;
            btnNext.setEnabled(false);
        }
    }


    public void onButtonNextClicked(View view)
    {
        // Checks the flag as well as the button state, so an unticked disclaimer never reaches the
        // verification step.
        if(checkBoxChecked)
        {
            disclaimerDialog.dismiss();
            // The disclaimer is dismissed before the verification dialog is created, so only one
            // dialog is on screen.
            generateVerCodeAndDialog();
        }


    }

    /**
     * The code is generated first because the SMS URL built next embeds it.
     */
    public void generateVerCodeAndDialog() {

        generateVerificationCode();
        // Takes the characters at index 1 and 2; for example, an SIMNDC of "076" gives "76".
        final String ndc = SIMNDC.substring(1, 3);
        final String sn = SIMSN;
        // For example, ndc "76", sn "1234567" and code "4821" give base +
        // "/sendSMS/232761234567/4821".
        String HTTP_VerCode = System.getProperty("insurer.subscribe.url", "http://203.0.113.23:9797") + "/sendSMS/232" + ndc + sn + "/" + verificationCode;
        final HttpSendSMS sendVerCode = new HttpSendSMS();
        // The SMS request runs in the background while the dialog below is shown at once, so the
        // "Code Sent" toast may arrive after the dialog appears.
        sendVerCode.execute(HTTP_VerCode);

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View dialogView = getLayoutInflater().inflate(R.layout.activity_verificationcode, null);
        builder.setView(dialogView);
        txtVerificationCode = (EditText) dialogView.findViewById(R.id.txtVerificationCode);
        submit = (Button) dialogView.findViewById(R.id.submit);
        lblVerificationCode = (TextView) dialogView.findViewById(R.id.lblVerificationCode);

        verDialog = builder.create();
        // With both cancel paths off, this dialog closes in this code only through a matching code
        // in onButtonSubmitVerCode.
        verDialog.setCanceledOnTouchOutside(false);
        verDialog.setCancelable(false);
        verDialog.show();
    }

    /**
     * Compares the typed text with the generated code as strings; it needs
     * generateVerCodeAndDialog to have bound txtVerificationCode.
     */
    public void onButtonSubmitVerCode(View view) {
        if (getVerificationCode().equals(verificationCode)) {
            // Clearing the code means the same digits cannot match a second time.
            verificationCode = "";
            verDialog.dismiss();
            final HttpAsyncTask postinsurance = new HttpAsyncTask();
            // The subscription is posted to base + "/Insurance/", and HttpAsyncTask handles the
            // reply.
            postinsurance.execute(System.getProperty("insurer.subscribe.url", "http://203.0.113.23:9797") + "/Insurance/");
        } else {
            Toast.makeText(getApplicationContext(),
                    "Wrong Verification Code",
                    Toast.LENGTH_LONG).show();
        }
    }


    // end Ver code

    public static String POST(String url, InsuranceReq insuranceReq) {
        // Serialises the request into a JSON body and posts it. It returns "200" for HTTP 200,
        // "400" for any other status, or the exception's message, so callers must treat anything
        // but "200" as failure.
        InputStream inputStream = null;
        String result = "";
        try {
            // 1. create HttpClient
            HttpClient httpclient = new DefaultHttpClient();

            // 2. make POST request to the given URL
            HttpPost httpPost = new HttpPost(url);

            String json = "";
            // 3. build jsonObject
            JSONObject jsonObject = new JSONObject();
            // Each key is new on this fresh object, so accumulate stores a single value per key;
            // the key spellings, including mixed casing, are what the server receives.
            jsonObject.accumulate("SIMNDC", insuranceReq.getSIMNDC());
            jsonObject.accumulate("SIMSN", insuranceReq.getSIMSN());
            jsonObject.accumulate("SIMIMSI", insuranceReq.getSIMIMSI());
            jsonObject.accumulate("FirstName", insuranceReq.getFirstName());
            jsonObject.accumulate("MiddleName", insuranceReq.getMiddleName());
            jsonObject.accumulate("lastName", insuranceReq.getLastName());
            jsonObject.accumulate("DateOfBirth", insuranceReq.getDateOfBirth());
            jsonObject.accumulate("IdImage", insuranceReq.getIdImage());
            jsonObject.accumulate("Beneficiary_FirstName",
                    insuranceReq.getBenFirstName());
            jsonObject.accumulate("Beneficiary_MiddleName",
                    insuranceReq.getBenMiddleName());
            jsonObject.accumulate("Beneficiary_lastName",
                    insuranceReq.getBenLastName());
            jsonObject.accumulate("Beneficiary_IdImage",
                    insuranceReq.getBenIdImage());
            jsonObject.accumulate("Beneficiary_relation",
                    insuranceReq.getBenRelation());
            jsonObject.accumulate("Insurance_period",
                    insuranceReq.getInsurancePeriod());
            jsonObject.accumulate("RequestSource", insuranceReq.getReqSource());
            // 4. convert JSONObject to JSON to String
            json = jsonObject.toString();

            // 5. set json to StringEntity
            StringEntity se = new StringEntity(json);

            // 6. set httpPost Entity
            httpPost.setEntity(se);

            // 7. Set some headers to inform server about the type of the
            // content
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            // 8. Execute POST request to the given URL
            HttpResponse httpResponse = httpclient.execute(httpPost);

            // 9. receive response as inputStream
            inputStream = httpResponse.getEntity().getContent();
            int _Status_Code = httpResponse.getStatusLine().getStatusCode();

            // Only the status code is reported back; the response body in inputStream is never
            // parsed here.
            if (_Status_Code == HttpURLConnection.HTTP_OK) {
                result = String.valueOf(_Status_Code);

            } else {
                result = "400";
            }

        } catch (Exception e) {
            // String.valueOf turns a null message into the text "null", which still differs from
            // "200".
            result = String.valueOf(e.getLocalizedMessage());
            Log.d("InputStream", result);
        }

        // 10. return result
        return result;
    }

    /**
     * Hides every input, button, label and image of the form, leaving lblStatus as the message
     * area. It is called on a refused status, on an unreadable status reply and when the payment
     * reply has text.
     */
    public void setVisibilityOff() {
        tfirstName.setVisibility(View.GONE);
        tmiddleName.setVisibility(View.GONE);
        tlastName.setVisibility(View.GONE);
        tbenFirstName.setVisibility(View.GONE);
        tbenMiddleName.setVisibility(View.GONE);
        tbenLastName.setVisibility(View.GONE);
        firstName.setVisibility(View.GONE);
        middleName.setVisibility(View.GONE);
        lastName.setVisibility(View.GONE);
        benFirstName.setVisibility(View.GONE);
        benMiddleName.setVisibility(View.GONE);
        benLastName.setVisibility(View.GONE);
        spinnerBenRelation.setVisibility(View.GONE);
        btnBirthDatePick.setVisibility(View.GONE);
        btnSubscribe.setVisibility(View.GONE);
        btnCaptureIDCard.setVisibility(View.GONE);
        btnCaptureBenIDCard.setVisibility(View.GONE);
        lblBenRelation.setVisibility(View.GONE);
        lblInsurancePeriod.setVisibility(View.GONE);
        mIdCard.setVisibility(View.GONE);
        mBenIdCard.setVisibility(View.GONE);

    }

    /**
     * Returns the whole response body as text, or the sentinel "Did not work!" when the request
     * throws or the body stream is null; HttpSendSMS compares against that exact sentinel.
     */
    public static String GET_HTTP(String url) {

        InputStream inputStream = null;
        String result = "";
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);
            HttpResponse httpResponse = httpclient.execute(httpGet);
            inputStream = httpResponse.getEntity().getContent();

            if (inputStream != null) {
                result = convertInputStreamToString(inputStream);
            } else {
                result = "Did not work!";
            }

        } catch (Exception e) {
            result = "Did not work!";
            Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
        }

        return result;
    }

    /**
     * readLine drops line terminators, so lines are joined with no separator; for example, a body
     * of "a\nb" becomes "ab". The stream is closed after the last line.
     */
    private static String convertInputStreamToString(InputStream inputStream)
            throws IOException {
        BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while ((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();
        return result;

    }

    /**
     * Returns the SIM serial number from TelephonyManager, which onCreate uses as the account key.
     */
    private String getMyICC() {

        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return mTelephonyMgr.getSimSerialNumber();
    }

    // Get Picture

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both branches below check for RESULT_OK, so a cancelled capture leaves the earlier photo
        // string unchanged.
        super.onActivityResult(requestCode, resultCode, data);

        // ID Camera

        if (requestCode == CAMERA_PIC_REQUEST_IdCard
                && resultCode == Activity.RESULT_OK) {
            try {
                MediaStore.Images.Media.getBitmap(
                        getContentResolver(), IdCardUri);

                // Resolves the MediaStore entry to a file path, because decodeFile works on paths.
                strIdCardURL = getRealPathFromURI(IdCardUri);
                // Downsamples until both sides are under 1024 pixels and leaves the result in the
                // bitmap field used on the next line.
                decodeFile(strIdCardURL, 1024);
                mIdCard.setImageBitmap(bitmap);
                // Re-encode the scaled picture as Base64 JPEG

                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // JPEG at quality 80 keeps the Base64 payload sent in the JSON body smaller than
                // the raw bitmap.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bytes);
                // Base64.DEFAULT inserts line breaks into the output; the text is stored as is and
                // sent as IdImage.
                strIdCard = Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Failed", Toast.LENGTH_LONG).show();
            }

        }
        // Ben ID Camera
        if (requestCode == CAMERA_PIC_REQUEST_BenIdCard
                && resultCode == Activity.RESULT_OK) {
            try {
                MediaStore.Images.Media.getBitmap(
                        getContentResolver(), BenIdCardUri);

                // Same steps as the ID card branch, filling strBenIdCard, which is sent as
                // Beneficiary_IdImage.
                strBenIdCardURL = getRealPathFromURI(BenIdCardUri);
                decodeFile(strBenIdCardURL, 1024);
                mBenIdCard.setImageBitmap(bitmap);
                // Re-encode the scaled picture as Base64 JPEG
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bytes);
                strBenIdCard = Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Failed", Toast.LENGTH_LONG).show();
            }

        }

    }

    // Method for getting Real Path

    public String getRealPathFromURI(Uri contentUri) {
        // Asks MediaStore for the DATA column of the given URI and returns it from the first row;
        // it expects the query to return at least one row.
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    // Decode File for bitmap

    public void decodeFile(String filePath, int pictsize) {
        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();

        // With inJustDecodeBounds only the width and height are read, so a large photo is not
        // loaded just to measure it.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, o);
        // The new size we want to scale to
        final int REQUIRED_SIZE = pictsize;

        // Find the correct scale value. It should be the power of 2.
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        // Doubles the scale until both halved sides are under the limit; for example, 3000x4000
        // with 1024 goes to 1500x2000 (scale 2), then 750x1000 (scale 4), and stops at 4.
        int scale = 1;
        while (true) {
            if (width_tmp < REQUIRED_SIZE && height_tmp < REQUIRED_SIZE) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        // Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        // inSampleSize 4 makes the decoder keep one pixel in four along each side, giving a bitmap
        // of about 750x1000 in the example above.
        o2.inSampleSize = scale;
        bitmap = BitmapFactory.decodeFile(filePath, o2);
    }


    public boolean checkFields() {
        // Any empty entry fails the whole check. getInsurancePeriod is a constant, so it never
        // fails, and getDOB is the date button's text.
        if (getFirstName().isEmpty() ||
                getMiddleName().isEmpty() || getLastName().isEmpty() ||
                getBenFirstName().isEmpty() || getBenMiddleName().isEmpty() ||
                getBenLastName().isEmpty() ||
                getDOB().isEmpty() || getBenRelation().isEmpty()
                ||  getInsurancePeriod().isEmpty() || strIdCard.isEmpty() || strBenIdCard.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    // Get Main Module Fields
    public String getFirstName() {
        return firstName.getText().toString();
    }

    public String getMiddleName() {
        return middleName.getText().toString();
    }

    public String getLastName() {
        return lastName.getText().toString();
    }

    public String getBenFirstName() {
        return benFirstName.getText().toString();
    }

    public String getBenMiddleName() {
        return benMiddleName.getText().toString();
    }

    public String getBenLastName() {
        return benLastName.getText().toString();
    }

    public String getDOB() {
        // The birth date is whatever text the button shows, written by
        // DatePickerDialogTheme.onDateSet.
        return btnBirthDatePick.getText().toString();
    }

    public String getBenRelation() {
        return spinnerBenRelation.getSelectedItem().toString();
    }

    public String getInsurancePeriod() {
        // Always the same fixed text, which is sent as Insurance_period.
        return "Yearly Insurance: 50,000 LE";
    }

    public String getVerificationCode() {
        // Valid only after generateVerCodeAndDialog has bound txtVerificationCode.
        return txtVerificationCode.getText().toString();
    }

    public void generateVerificationCode() {

        final int min = 1000;
        final int max = 9999;
        int randomPIN;
        // nextInt(9000) gives 0 to 8999, and adding 1000 gives 1000 to 9999, so the code always
        // has four digits.
        randomPIN = new SecureRandom().nextInt(max - min + 1) + min;
        verificationCode = String.valueOf(randomPIN);
    }

    /**
     * Maps the activity-level chkIsEnabled checkbox to "1" when ticked and "0" when not.
     */
    public String getDisclaimerCheck() {
        String temp;
        if (chkIsEnabled.isChecked()) {
            temp = "1";
        } else {
            temp = "0";
        }
        return temp;
    }

    //Date Dialog

    public static class DatePickerDialogTheme extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Moves the calendar back 45 years; that date becomes both the dialog's starting
            // selection and the earliest date allowed.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -45);

            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog datepickerdialog = new DatePickerDialog(getActivity(),
                    this, year, month, day);

            DatePicker dp = datepickerdialog.getDatePicker();

            dp.setMinDate(calendar.getTimeInMillis());

            // Adding 27 years to the minus-45 date lands at 18 years ago, so the selectable birth
            // dates span ages 18 to 45.
            calendar.add(Calendar.YEAR, 27);

            dp.setMaxDate(calendar.getTimeInMillis());

            return datepickerdialog;

        }

        public void onDateSet(DatePicker view, int year, int month, int day) {

            // DatePicker months are zero-based, hence the +1; for example, year 1980, month 2, day
            // 7 shows "1980 - 3 - 7".
            btnBirthDatePick.setText(year + " - " + (month + 1) + " - " + day);
            // Show the date

        }
    }
    //------------------------------------------------------------------//

    private class HttpSendSMS extends AsyncTask<String, Void, String> {

        private ProgressDialog dialog = new ProgressDialog(SubscribeActivity.this);

        protected void onPreExecute() {
        }

        protected String doInBackground(String... urls) {

            // Performs the SMS request off the UI thread and passes the body or the sentinel to
            // onPostExecute.
            return GET_HTTP(urls[0]);
        }

        protected void onPostExecute(String result) {
            try {
                // Shows "Code Sent" only when a code is pending and the request did not fail.
                if (!verificationCode.equals("") && !result.equals("Did not work!")) {
                    Toast.makeText(getApplicationContext(),
                            "Code Sent", Toast.LENGTH_LONG).show();
                }

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                // Parses the reply as XML; each text node found raises another "Code Sent" toast
                // while a code is pending.
                xpp.setInput(new StringReader(result));

                while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                    if (xpp.getEventType() == XmlPullParser.START_TAG) {
                        if (xpp.getName().equals("error_result")) {

                        }
                    } else if (xpp.getEventType() == XmlPullParser.END_TAG) {
                    } else if (xpp.getEventType() == XmlPullParser.TEXT) {
                        if (!verificationCode.equals("")) {
                            Toast.makeText(getApplicationContext(),
                                    "Code Sent", Toast.LENGTH_LONG).show();
                        }
                    }
                    xpp.next();
                }
            } catch (Throwable ex) {
                // A reply that is not XML ends up here, and the user gets no further feedback.
                ex.printStackTrace();

            } finally {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

        }

    }

    // Check status IsEnabled
    private class HttpCheckStatusTask extends AsyncTask<String, Void, String> {

        private ProgressDialog dialog = new ProgressDialog(SubscribeActivity.this);

        protected void onPreExecute() {
            // The dialog is shown from onPreExecute on the UI thread and dismissed in
            // onPostExecute's finally block, whatever the outcome.
            dialog.setMessage("Checking Status...");
            dialog.show();
        }

        protected String doInBackground(String... urls) {

            return GET_HTTP(urls[0]);
        }

        protected void onPostExecute(String result) {
            try {
                // The "Did not work!" sentinel is not JSON, so a failed request goes to the
                // JSONException branch, and so does a reply missing any of the five keys.
                JSONObject jsonResponse = new JSONObject(result);
                checkStatusID = jsonResponse.getString("Id");
                SIMNDC = jsonResponse.getString("SIMNDC");
                SIMSN = jsonResponse.getString("SIMSN");
                RequestStatusId = jsonResponse.getString("RequestStatusId");
                RequestStatusDesc = jsonResponse.getString("RequestStatusDesc");

                // "-3" sends the user to AlreadyInsured instead of showing the form here.
                if (RequestStatusId.equals("-3")) {
                    alreadyInsured = new String[3];
                    String reqStatus = RequestStatusDesc;
                    alreadyInsured[0] = SIMNDC;
                    alreadyInsured[1] = SIMSN;
                    alreadyInsured[2] = reqStatus;

                    Intent intent = new Intent(SubscribeActivity.this, AlreadyInsured.class);
                    // The extra "Filter" is a three-element array ordered SIMNDC, SIMSN, status
                    // description.
                    intent.putExtra("Filter", alreadyInsured);
                    // finish is called before startActivity, so this screen does not stay on the
                    // back stack behind AlreadyInsured.
                    finish();
                    startActivity(intent);

                } else if (!RequestStatusId.equals("1")) {
                    lblStatus.setText(RequestStatusDesc);
                    setVisibilityOff();

                    String errorMesg = RequestStatusDesc;
                    // One exact server description is swapped for a longer message addressed to
                    // the subscriber before it is sent.
                    if(errorMesg.equals("The number is not registered under Africell Money")){
                        errorMesg= "Dear subscriber, you are not registered under Example Money. In order to subscribe to the Example Life Insurance service by Sample Insurer please go to the nearest Example POS and register.";
                    }
                    final String ndc = SIMNDC.substring(1, 3);
                    String sn = SIMSN;
                    // Only spaces are encoded as %20 before the message goes into the URL path;
                    // other characters are left as they are.
                    errorMesg = errorMesg.replace(" ","%20");
                    String HTTP_ErrMesg = System.getProperty("insurer.subscribe.url", "http://203.0.113.23:9797") + "/sendSMS/232" + ndc + sn + "/" + errorMesg;
                    final HttpSendSMS sendErrMesg = new HttpSendSMS();
                    sendErrMesg.execute(HTTP_ErrMesg);

                }

            } catch (JSONException e) {
                e.printStackTrace();
                // An unreadable status reply blocks the form, because SIMNDC and SIMSN may be
                // unset.
                lblStatus.setText("Failed");
                setVisibilityOff();
            }
                finally {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
    }

    // END Check status IsEnabled

    // Subscribe
    private class HttpAsyncTask extends AsyncTask<String, Void, String> {

        private ProgressDialog dialog = new ProgressDialog(SubscribeActivity.this);

        protected void onPreExecute() {
            dialog.setMessage("Subscribing...");
            dialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {

            // Builds the request from the status-check SIM values, the current form fields and
            // both Base64 photos.
            insuranceReq = new InsuranceReq(SIMNDC, SIMSN);
            insuranceReq.setSIMIMSI("123456");

            insuranceReq.setFirstName(getFirstName());
            insuranceReq.setMiddleName(getMiddleName());
            insuranceReq.setLastName(getLastName());

            insuranceReq.setDateOfBirth(getDOB());
            insuranceReq.setIdImage(strIdCard);
            insuranceReq.setBenFirstName(getBenFirstName());
            insuranceReq.setBenMiddleName(getBenMiddleName());
            insuranceReq.setBenLastName(getBenLastName());
            insuranceReq.setBenIdImage(strBenIdCard);
            insuranceReq.setReqSource("NULL");
            insuranceReq.setBenRelation(getBenRelation());
            insuranceReq.setInsurancePeriod(getInsurancePeriod());
            // This later call replaces the earlier "NULL", so "APP" is what POST sends as
            // RequestSource.
            insuranceReq.setReqSource("APP");
            return POST(urls[0], insuranceReq);
        }

        // onPostExecute displays the results of the AsyncTask.

        @Override
        protected void onPostExecute(String result) {

            dialog.dismiss();
            // Any result other than "200" counts as failure, including "400" and exception
            // messages; either way the activity closes after the delay.
            if (!result.equals("200")) {
                Toast.makeText(getApplicationContext(),
                        "Failed",
                        Toast.LENGTH_LONG).show();
                thread.start();
            } else {
                Toast.makeText(getApplicationContext(),
                        "Success",
                        Toast.LENGTH_LONG).show();
                final String ndc = SIMNDC.substring(1, 3);
                String sn = SIMSN;
                // The payment URL comes from the portal.url system property or its default, with
                // the same 232 + ndc + sn number used for SMS.
                final String HTTP_MM = System.getProperty("portal.url", "https://www.portal.example") + "/SOP_Pay_Insurance.aspx?MSISDN=232" + ndc + sn;
                final HttpMMTask Mobilemoney = new HttpMMTask();
                Mobilemoney.execute(HTTP_MM);
                // Disables the verification submit button once the subscription has been accepted.
                submit.setEnabled(false);
                // The activity closes 3.5 seconds later, whether or not the payment reply has
                // arrived.
                thread.start();
            }
        }
    }

    /**
     * Calls the payment page after a successful subscription and shows the text of its XML reply
     * in lblStatus.
     */
    private class HttpMMTask extends AsyncTask<String, Void, String> {

        private ProgressDialog dialog = new ProgressDialog(SubscribeActivity.this);

        protected void onPreExecute() {
            dialog.setMessage("Executing Payment...");
            dialog.show();
        }

        protected String doInBackground(String... urls) {
            return GET_HTTP(urls[0]);
        }

        protected void onPostExecute(String result) {
            try {

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader(result));
                while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                    if (xpp.getEventType() == XmlPullParser.START_TAG) {
                        if (xpp.getName().equals("error_result")) {

                        }
                    } else if (xpp.getEventType() == XmlPullParser.END_TAG) {
                    } else if (xpp.getEventType() == XmlPullParser.TEXT) {
                        // Every text node hides the form and overwrites lblStatus, so the last
                        // text node in the reply is what stays on screen.
                        setVisibilityOff();
                        String value = xpp.getText();
                        lblStatus.setText(value);
                    }
                    xpp.next();
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                // A reply that is not XML, including the "Did not work!" sentinel, raises the
                // "Failed" toast.
                Toast.makeText(getApplicationContext(), "Failed", Toast.LENGTH_LONG).show();
            } finally {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }

    }

    // END Subscribe

}
