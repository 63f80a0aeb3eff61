/*
 * Shows an already insured subscriber three choices: renew the policy, change the beneficiary, or
 * do both. The subscriber is identified by the NDC, serial number and status text passed in the
 * launching intent. Each choice first fetches the subscriber's record as JSON into an
 * InsuranceReq. Confirming the dialog then starts a payment GET whose XML reply is shown to the
 * user. In the two change modes it also starts a JSON POST of the updated record. When that POST
 * returns 200, a GET sends an SMS built from the record, and a background thread closes the
 * activity 3.5 seconds later.
 */
package com.example.tajnehme.lifeinsurance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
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
 * The mode flags, the fetched record, the confirmation text and the captured photo are shared
 * fields. The button handlers, the dialog listener and the AsyncTask callbacks all read and write
 * them on the main thread. Only doInBackground and the close thread run elsewhere.
 */
public class AlreadyInsured extends Activity{

    public final static String EXTRA_MESSAGE = "com.unaids.unaids.MESSAGE";

    /**
     * Stays null until HttpGetSubscriberTask parses a record. The change branches of showAlert and
     * HttpAsyncTask both dereference it, so the fetch must have succeeded before Yes is pressed.
     */
    InsuranceReq insuranceReq;

    /**
     * The "Filter" extra from the launching intent. Index 0 is the NDC, 1 the serial number and 2
     * the status text, so the caller must pass at least three elements.
     */
    private String[] alreadyInsured;
    ArrayAdapter<CharSequence> adapterBenRelation;

    Button btnChangeBen;
    Button btnSubmit;
    Button btnCaptureBenIDCard;
    EditText benFirstName;
    EditText benMiddleName;
    EditText benLastName;
    Spinner spinnerBenRelation;

    TextView lblStatus;
    TextView lblBenRelation;

    TextView tbenFirstName;
    TextView tbenMiddleName;
    TextView tbenLastName;

    /**
     * Every MSISDN built here uses substring(1, 3) of this value, so it must be at least three
     * characters long.
     */
    private String SIMNDC;
    private String SIMSN;
    private String regStatus;
    /**
     * Confirmation text for the Yes/No dialog. The change handlers set it directly, while renew
     * sets it only after the subscriber fetch succeeds.
     */
    private String mesg;
    /**
     * Written in showAlert before the POST completes, then URL-encoded in
     * HttpAsyncTask.onPostExecute. It starts empty so a renew-only flow never sends stale text.
     */
    private String smsMessage;

    private ImageView mBenIdCard;
    private Uri BenIdCardUri;
    private String strBenIdCardURL;
    /**
     * Base64 JPEG of the captured beneficiary ID card. It stays empty until a capture succeeds,
     * and checkFields refuses to proceed while it is empty.
     */
    private String strBenIdCard;
    /**
     * Output slot of decodeFile, which onActivityResult reads right after calling it.
     */
    private Bitmap bitmap;

    /**
     * The three mode flags are set together by each button handler so that exactly one is true.
     * showAlert picks its branch from that combination.
     */
    private boolean renew;
    private boolean changeBen;
    private boolean renewAndChange;

    /**
     * Lets onActivityResult recognise the camera result started by CaptureBenIDCard.
     */
    private static final  int CAMERA_PIC_REQUEST_BenIdCard = 1112;
    /**
     * Started only from HttpAsyncTask.onPostExecute after the POST returns "200".
     */
    private Thread thread;

    /**
     * requestWindowFeature has to run before setContentView, which is why the window setup comes
     * before super.onCreate and the layout inflation.
     */
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alreadyinsured);

        alreadyInsured = getIntent().getStringArrayExtra("Filter");
        SIMNDC = alreadyInsured[0];
        SIMSN = alreadyInsured[1];
        regStatus = alreadyInsured[2];

        smsMessage = "";

        lblStatus = (TextView) findViewById(R.id.lblStatus);

        btnChangeBen = (Button) findViewById(R.id.btnChangeBen);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnCaptureBenIDCard = (Button) findViewById(R.id.btnCaptureBenIDCard);
        benFirstName = (EditText) findViewById(R.id.txtBenFirstName);
        benMiddleName = (EditText) findViewById(R.id.txtBenMiddleName);
        benLastName = (EditText) findViewById(R.id.txtBenLastName);

        tbenFirstName = (TextView) findViewById(R.id.lblBenFirstName);
        tbenMiddleName = (TextView) findViewById(R.id.lblBenMiddleName);
        tbenLastName = (TextView) findViewById(R.id.lblBenLastName);
        lblBenRelation = (TextView) findViewById(R.id.lblBenRelation);
        spinnerBenRelation = (Spinner) findViewById(R.id.spinnerBenRelation);
        mBenIdCard = (ImageView)findViewById(R.id.camera_ben_id_image);

        // Shows the status text that arrived in the intent until a payment or validation message
        // replaces it.
        lblStatus.setText(regStatus);

        renew = false;
        changeBen = false;
        renewAndChange = false;

        strBenIdCard = "";

        // Closes the activity a short while after a successful submission
        thread = new Thread()
        {
            // Runs off the main thread. It sleeps 3500 ms so the user can read the result toast
            // and label, then calls finish.
            @Override
            public void run() {
                try {
                    sleep(3500);
                    finish();
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Hides the beneficiary form, since renewing changes no beneficiary. It then fetches the
     * record. In this mode HttpGetSubscriberTask opens the confirmation dialog itself once the
     * record has loaded.
     */
    public void onButtonRenew(View view) {
        setVisibilityOff();

        renew = true;
        changeBen = false;
        renewAndChange = false;

        // The base URL comes from the "insurer.insured.url" system property, with a built-in
        // default. For example NDC "076" and SN "123456" give base + "/Insurance/076/123456/".
        String HTTP_GetSubscriber = System.getProperty("insurer.insured.url", "http://203.0.113.10:9797") + "/Insurance/" + SIMNDC + "/" + SIMSN + "/";
        new HttpGetSubscriberTask().execute(HTTP_GetSubscriber);
    }

    /**
     * Shows the beneficiary form and refills the relation spinner, then fetches the record. No
     * dialog opens automatically; the user fills the form, captures the ID card and presses Save,
     * which calls onButtonSaveClicked.
     */
    public void onButtonChangeBen(View view) {
        setVisibilityOn();
        sFillBenRelation();

        renew = false;
        changeBen = true;
        renewAndChange = false;

        mesg = "A fee of 5,000LE will be deducted from your Mobile Money Account. Would you like to continue?";

        String HTTP_GetSubscriber = System.getProperty("insurer.insured.url", "http://203.0.113.10:9797") + "/Insurance/" + SIMNDC + "/" + SIMSN + "/";
        new HttpGetSubscriberTask().execute(HTTP_GetSubscriber);
    }

    /**
     * Same flow as onButtonChangeBen but selects the combined renew-and-change mode. That mode
     * uses its own fee text, payment page and POST endpoint.
     */
    public void onButtonRenewAndChange(View view) {
        setVisibilityOn();
        sFillBenRelation();

        renew = false;
        changeBen = false;
        renewAndChange = true;

        mesg = "A fee of 55,000LE will be deducted from your Mobile Money Account. Would you like to continue?";

        String HTTP_GetSubscriber = System.getProperty("insurer.insured.url", "http://203.0.113.10:9797") + "/Insurance/" + SIMNDC + "/" + SIMSN + "/";
        new HttpGetSubscriberTask().execute(HTTP_GetSubscriber);
    }

    /**
     * Opens the confirmation dialog with whatever text the current mode stored in mesg.
     */
    public void onButtonSaveClicked(View view) {
       showAlert(mesg);
    }

    /**
     * Builds one listener shared by both buttons and branches on the which code. No only closes
     * the dialog. Yes runs the branch chosen by the mode flags.
     */
    private void showAlert(String message){
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:

                        // The change-beneficiary branch needs a complete form. The payment GET and
                        // the record POST start together and run independently. smsMessage is
                        // assigned in the same click handler, so it is set before
                        // HttpAsyncTask.onPostExecute can run on the main thread.
                        if((!renew) && (changeBen) && (!renewAndChange)) {
                            if (checkFields()) {
                                // MSISDN is "232", then characters 1–2 of the NDC, then the serial
                                // number. For example, NDC "076" and SN "123456" give
                                // MSISDN=23276123456.
                                String HTTP_MM = System.getProperty("payportal.url", "https://www.payportal.example") + "/SOP_Change_Beneficiary_Insurance.aspx?MSISDN=232" + SIMNDC.substring(1, 3) + SIMSN;
                                new HttpMMTask().execute(HTTP_MM);

                                // Posts to ChangeBenInsurance. HttpAsyncTask first copies the form
                                // values into insuranceReq.
                                new HttpAsyncTask().execute(System.getProperty("insurer.insured.url", "http://203.0.113.10:9797") + "/ChangeBenInsurance/");

                                smsMessage = "Dear " + insuranceReq.getFirstName() + ", your beneficiary details have been changed. Your new beneficiary is " + getBenFirstName() + " " + getBenLastName() + ".";
                            }
                            else{
                                Toast.makeText(getApplicationContext(), "Please fill out all fields.", Toast.LENGTH_LONG).show();
                                lblStatus.setText("Please fill out all fields.");
                                lblStatus.setTextColor(Color.RED);
                            }
                        }
                        else if((!renew) && (!changeBen) && (renewAndChange)) {
                            if (checkFields()) {
                                String HTTP_MM = System.getProperty("payportal.url", "https://www.payportal.example") + "/SOP_Change_Beneficiary_Renew_Insurance.aspx?MSISDN=232" + SIMNDC.substring(1, 3) + SIMSN;
                                new HttpMMTask().execute(HTTP_MM);

                                new HttpAsyncTask().execute(System.getProperty("insurer.insured.url", "http://203.0.113.10:9797") + "/RenewAndChangeBenInsurance/");

                                smsMessage = "Dear " + insuranceReq.getFirstName() + ", your insurance has been renewed and your beneficiary details have been changed. Your new beneficiary is " + getBenFirstName() + " " + getBenLastName() + ".";
                            }
                            else{
                                Toast.makeText(getApplicationContext(), "Please fill out all fields.", Toast.LENGTH_LONG).show();
                                lblStatus.setText("Please fill out all fields.");
                                lblStatus.setTextColor(Color.RED);
                            }
                        }
                        else if((renew) && (!changeBen) && (!renewAndChange)) {
                            String HTTP_MM = System.getProperty("payportal.url", "https://www.payportal.example") + "/SOP_Renew_Insurance.aspx?MSISDN=232" + SIMNDC.substring(1, 3) + SIMSN;
                            new HttpMMTask().execute(HTTP_MM);
                        }

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show();

    }

    /**
     * Creates a new adapter from R.array.benRelation_array on every call, which resets the spinner
     * to its first entry.
     */
    private void sFillBenRelation() {
        adapterBenRelation = ArrayAdapter.createFromResource(this, R.array.benRelation_array, android.R.layout.simple_spinner_item);
        adapterBenRelation.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerBenRelation.setAdapter(adapterBenRelation);
    }

    /**
     * VISIBLE restores the beneficiary inputs that setVisibilityOff removed from the layout.
     */
    public void setVisibilityOn(){
        tbenFirstName.setVisibility(TextView.VISIBLE);
        tbenMiddleName.setVisibility(TextView.VISIBLE);
        tbenLastName.setVisibility(TextView.VISIBLE);
        benFirstName.setVisibility(EditText.VISIBLE);
        benMiddleName.setVisibility(EditText.VISIBLE);
        benLastName.setVisibility(EditText.VISIBLE);
        spinnerBenRelation.setVisibility(Spinner.VISIBLE);
        lblBenRelation.setVisibility(TextView.VISIBLE);
        mBenIdCard.setVisibility(ImageView.VISIBLE);
        btnCaptureBenIDCard.setVisibility(Button.VISIBLE);
        btnSubmit.setVisibility(Button.VISIBLE);
    }

    /**
     * GONE removes the views from the layout entirely rather than leaving blank space.
     */
    public void setVisibilityOff(){
        tbenFirstName.setVisibility(TextView.GONE);
        tbenMiddleName.setVisibility(TextView.GONE);
        tbenLastName.setVisibility(TextView.GONE);
        benFirstName.setVisibility(EditText.GONE);
        benMiddleName.setVisibility(EditText.GONE);
        benLastName.setVisibility(EditText.GONE);
        spinnerBenRelation.setVisibility(Spinner.GONE);
        lblBenRelation.setVisibility(TextView.GONE);
        mBenIdCard.setVisibility(ImageView.GONE);
        btnCaptureBenIDCard.setVisibility(Button.GONE);
        btnSubmit.setVisibility(Button.GONE);
    }

    /**
     * Inserts an empty MediaStore image row to get a content URI. The camera app writes the
     * full-size photo to that URI, and onActivityResult reads it back from BenIdCardUri.
     */
    public void CaptureBenIDCard(View V){
        mBenIdCard = (ImageView)findViewById(R.id.camera_ben_id_image);

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "New Beneficiary ID Card Picture");
        values.put(MediaStore.Images.Media.DESCRIPTION,"From your Camera");
        BenIdCardUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, BenIdCardUri);
        startActivityForResult(intent, CAMERA_PIC_REQUEST_BenIdCard);
    }

    /**
     * Runs a blocking GET and returns the whole body. Any exception returns the text "Did not
     * work!", so callers see it as ordinary content. HttpGetSubscriberTask fails its JSON parse on
     * it, and the XML tasks fail or ignore it.
     */
    public static String GET_HTTP(String url){
        InputStream inputStream = null;
        String result = "";
        try {

            // create HttpClient
            HttpClient httpclient = new DefaultHttpClient();

            // make GET request to the given URL
            HttpResponse httpResponse = httpclient.execute(new HttpGet(url));

            // receive response as inputStream
            inputStream = httpResponse.getEntity().getContent();

            // convert inputstream to string
            if(inputStream != null)
                result = convertInputStreamToString(inputStream);
            else
                result = "Did not work!";

        } catch (Exception e) {
            result = "Did not work!";
            Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
        }

        return result;
    }

    /**
     * Reads line by line and appends without separators, so a multi-line body comes back as a
     * single line. The caller's stream is closed at the end.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException{
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();
        return result;
    }

    /**
     * Every beneficiary field must be non-empty and a photo must have been captured.
     * Whitespace-only names still count as filled.
     */
    public boolean checkFields() {
        return (!getBenFirstName().isEmpty() && !getBenMiddleName().isEmpty() && !getBenLastName().isEmpty() && !getBenRelation().isEmpty() && !strBenIdCard.isEmpty());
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

    /**
     * Reads the selected spinner entry. The spinner has an adapter in both change modes, because
     * their handlers call sFillBenRelation first.
     */
    public String getBenRelation() {
        return spinnerBenRelation.getSelectedItem().toString();
    }

    /**
     * Only a successful result for the ID-card request is handled. A cancelled capture leaves
     * strBenIdCard unchanged.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode,  resultCode,  data);

        if (requestCode == CAMERA_PIC_REQUEST_BenIdCard && resultCode == Activity.RESULT_OK){
            try{
                MediaStore.Images.Media.getBitmap(getContentResolver(), BenIdCardUri);
                // Resolves the content URI to a file path, so that decodeFile can downscale the
                // image.
                strBenIdCardURL = getRealPathFromURI(BenIdCardUri);

                //Decode the image file into a downscaled Bitmap
                decodeFile(strBenIdCardURL, 1024);
                mBenIdCard.setImageBitmap(bitmap);

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Stores the image as JPEG at quality 80. Base64.DEFAULT output contains line
                // breaks, and it is sent in the JSON as Beneficiary_IdImage.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                strBenIdCard = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Failed", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Queries the DATA column for the URI and returns it from the first row. The column must
     * exist, or getColumnIndexOrThrow throws into onActivityResult's catch.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Decodes in two passes. The first reads only the dimensions, and the second decodes with a
     * power-of-two inSampleSize. For a 4000x3000 image and pictsize 1024, the loop gives 2000x1500
     * (scale 2), then 1000x750 (scale 4) and stops. The bitmap is therefore about 1000x750.
     */
    public void decodeFile(String filePath, int pictsize) {
        //Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, o);

        //The new size we want to scale to
        final int REQUIRED_SIZE=pictsize;

        //Find the correct scale value. It should be the power of 2.
        int width_tmp=o.outWidth, height_tmp=o.outHeight;
        int scale=1;
        while(true){
            // The comparison is strict, so an image exactly 1024 pixels wide is still halved. If
            // the file cannot be read, outWidth is -1, so the loop stops at scale 1. decodeFile
            // then yields a null bitmap, and compress fails inside onActivityResult's catch.
            if(width_tmp<REQUIRED_SIZE && height_tmp<REQUIRED_SIZE)
                break;
            width_tmp/=2;
            height_tmp/=2;
            scale*=2;
        }

        //Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize=scale;
        bitmap = BitmapFactory.decodeFile(filePath, o2);
    }

    /**
     * Serialises insuranceReq under fixed JSON keys, whose casing matches what
     * HttpGetSubscriberTask reads, and posts it. It returns "200" for HTTP 200 and "400" for any
     * other status. On an exception it returns the exception message, or "null" if there is none.
     * Only "200" counts as success for the caller.
     */
    public static String POST(String url, InsuranceReq insuranceReq){
        String result = "";
        try {

            // create HttpClient
            HttpClient httpclient = new DefaultHttpClient();

            // make POST request to the given URL
            HttpPost httpPost = new HttpPost(url);

            String json = "";

            // 3. build jsonObject
            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("SIMNDC", insuranceReq.getSIMNDC());
            jsonObject.accumulate("SIMSN", insuranceReq.getSIMSN());
            jsonObject.accumulate("SIMIMSI", insuranceReq.getSIMIMSI());
            jsonObject.accumulate("FirstName", insuranceReq.getFirstName());
            jsonObject.accumulate("MiddleName", insuranceReq.getMiddleName());
            jsonObject.accumulate("lastName", insuranceReq.getLastName());
            jsonObject.accumulate("DateOfBirth", insuranceReq.getDateOfBirth());
            jsonObject.accumulate("IdImage", insuranceReq.getIdImage());
            jsonObject.accumulate("Beneficiary_FirstName", insuranceReq.getBenFirstName());
            jsonObject.accumulate("Beneficiary_MiddleName", insuranceReq.getBenMiddleName());
            jsonObject.accumulate("Beneficiary_lastName", insuranceReq.getBenLastName());
            jsonObject.accumulate("Beneficiary_IdImage", insuranceReq.getBenIdImage());
            jsonObject.accumulate("Beneficiary_relation", insuranceReq.getBenRelation());
            jsonObject.accumulate("Insurance_period", insuranceReq.getInsurancePeriod());
            jsonObject.accumulate("RequestSource", insuranceReq.getReqSource());

            // 4. convert JSONObject to JSON to String
            json = jsonObject.toString();

            // 5. set json to StringEntity
            StringEntity se = new StringEntity(json);

            // 6. set httpPost Entity
            httpPost.setEntity(se);

            // 7. Set some headers to inform server about the type of the content
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            // 8. Execute POST request to the given URL
            HttpResponse httpResponse = httpclient.execute(httpPost);

            httpResponse.getEntity().getContent();

            final int _Status_Code = httpResponse.getStatusLine().getStatusCode();
            if (_Status_Code == HttpURLConnection.HTTP_OK)
                result = String.valueOf(_Status_Code);
            else
                result = "400";
        } catch (Exception e) {
            result = String.valueOf(e.getLocalizedMessage());
            Log.d("InputStream", result);
        }

        // 11. return result
        return result;
    }

    /**
     * Sends the SMS GET and walks the XML reply without changing any state. The outcome of the SMS
     * request never reaches the user.
     */
    private class HttpSendSMS extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog = new ProgressDialog(AlreadyInsured.this);

        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... urls) {
            return AlreadyInsured.GET_HTTP(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader(result));
                int eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        if (xpp.getName().equals("error_result")){}

                    } else if(eventType == XmlPullParser.END_TAG) {
                    } else if(eventType == XmlPullParser.TEXT) {
                    }
                    eventType = xpp.next();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            dialog.dismiss();
        }
    }

    /**
     * Shows a progress dialog while the payment page is fetched. Every XML text node in the reply
     * is written to lblStatus and toasted in turn, so the label ends with the last one. A parse
     * error shows "Failed". The dialog is dismissed on both paths.
     */
    private class HttpMMTask extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog = new ProgressDialog(AlreadyInsured.this);

        protected void onPreExecute() {
            dialog.setMessage("Executing Payment...");
            dialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            return AlreadyInsured.GET_HTTP(urls[0]);
        }
        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader(result));
                int eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        if (xpp.getName().equals("error_result")){}

                    } else if(eventType == XmlPullParser.END_TAG) {
                    } else if(eventType == XmlPullParser.TEXT) {
                        String value = xpp.getText();
                        lblStatus.setText(value);
                        Toast.makeText(getApplicationContext(), value, Toast.LENGTH_LONG).show();
                    }
                    eventType = xpp.next();
                }
            } catch (Throwable t) {
                t.printStackTrace();
                Toast.makeText(getApplicationContext(), "Failed", Toast.LENGTH_LONG).show();
            }
            dialog.dismiss();
        }
    }

    /**
     * Fills in the loaded record with the form's beneficiary values and the captured photo, then
     * posts it. The record must already have been fetched by HttpGetSubscriberTask.
     */
    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog = new ProgressDialog(AlreadyInsured.this);

        protected void onPreExecute() {
            dialog.setMessage("Uploading...");
            dialog.show();
        }

        protected String doInBackground(String... urls) {
            insuranceReq.setBenFirstName(getBenFirstName());
            insuranceReq.setBenMiddleName(getBenMiddleName());
            insuranceReq.setBenLastName(getBenLastName());
            insuranceReq.setBenIdImage(strBenIdCard);
            insuranceReq.setBenRelation(getBenRelation());

            // Replaces the RequestSource value from the fetched record, so the server sees this
            // request as coming from the app.
            insuranceReq.setReqSource("APP");

            return AlreadyInsured.POST(urls[0], insuranceReq);
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            dialog.dismiss();

            // On success the message is encoded, the SMS is sent and the close timer starts. Any
            // other result only shows "Failed" and leaves the activity open.
            if (result.equals("200")) {
                // The message becomes a path segment of the SMS URL
                smsMessage = Uri.encode(smsMessage);

                // The SMS URL is base + "/sendSMS/" + the MSISDN built as in showAlert + "/" + the
                // encoded message text.
                String HTTP_SendSMS = System.getProperty("insurer.insured.url", "http://203.0.113.10:9797") + "/sendSMS/232" + SIMNDC.substring(1, 3) + SIMSN + "/" + smsMessage;
                new HttpSendSMS().execute(HTTP_SendSMS);

                thread.start();
            } else
                Toast.makeText(getApplicationContext(), "Failed", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fetches the subscriber and rebuilds insuranceReq from the JSON reply. Each key is read with
     * getString, so a missing key or a body that is not JSON throws JSONException.
     */
    private class HttpGetSubscriberTask extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog = new ProgressDialog(AlreadyInsured.this);

        protected void onPreExecute() {
            dialog.setMessage("Please wait...");
            dialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            return AlreadyInsured.GET_HTTP(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // The "Did not work!" text from GET_HTTP is not JSON and lands in the catch below.
                final JSONObject jsonResponse = new JSONObject(result);

                insuranceReq = new InsuranceReq(SIMNDC, SIMSN);
                insuranceReq.setSIMIMSI("123456");
                insuranceReq.setFirstName(jsonResponse.getString("FirstName"));
                insuranceReq.setMiddleName(jsonResponse.getString("MiddleName"));
                insuranceReq.setLastName(jsonResponse.getString("lastName"));
                insuranceReq.setDateOfBirth(jsonResponse.getString("DateOfBirth"));
                insuranceReq.setIdImage(jsonResponse.getString("IdImage"));
                insuranceReq.setBenFirstName(jsonResponse.getString("Beneficiary_FirstName"));
                insuranceReq.setBenMiddleName(jsonResponse.getString("Beneficiary_MiddleName"));
                insuranceReq.setBenLastName(jsonResponse.getString("Beneficiary_lastName"));
                insuranceReq.setBenIdImage(jsonResponse.getString("Beneficiary_IdImage"));
                insuranceReq.setBenRelation(jsonResponse.getString("Beneficiary_relation"));
                insuranceReq.setInsurancePeriod(jsonResponse.getString("Insurance_period"));
                insuranceReq.setReqSource(jsonResponse.getString("RequestSource"));

                // Only renew confirms immediately. The change modes wait for Save, because the
                // user must first fill in the form and capture the ID card.
                if (renew){
                    mesg = "A fee of 50,000LE will be deducted from your Mobile Money Account. Would you like to continue?";
                    showAlert(mesg);
                }

            } catch (JSONException e) {
                // On failure the beneficiary form is hidden in every mode, so the user cannot go
                // on to submit.
                setVisibilityOff();
                Toast.makeText(getApplicationContext(), "Failed", Toast.LENGTH_LONG).show();
            }

            // Placed after the try/catch so the progress dialog closes on both the success and
            // failure paths.
            dialog.dismiss();
        }
    }
}
