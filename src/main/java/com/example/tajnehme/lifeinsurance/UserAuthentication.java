/*
 * Fetches an authentication JSON from a portal endpoint and exposes three result strings: a
 * status, its description and an app version code. Authenticate starts an AsyncTask whose
 * background thread runs the HTTP GET and writes the body into the static JsonResult. Meanwhile
 * the calling thread polls that field every 100 ms, then parses it with SetAuthentication or
 * records status -1 on timeout. JsonResult is shared and stays set after a response, so SetEmpty
 * must run before another Authenticate, or the old body is parsed at once.
 */
package com.example.tajnehme.lifeinsurance;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAuthentication {

    private String Us_APP_Version_Code = "";
    private String Ll_status = "";

    private String Ll_status_description = "";
    public String getUs_APP_Version_Code() {
        return Us_APP_Version_Code;
    }

    private void setUs_APP_Version_Code(String us_APP_Version_Code) {
        Us_APP_Version_Code = us_APP_Version_Code;
    }

    public String getLl_status() {
        return Ll_status;
    }

    private void setLl_status(String ll_status) {
        Ll_status = ll_status;
    }

    public String getLl_status_description() {
        return Ll_status_description;
    }

    private void setLl_status_description(String ll_status_description) {
        Ll_status_description = ll_status_description;
    }
    public void SetEmpty()
    {
        setLl_status("");
        setLl_status_description("");
        setUs_APP_Version_Code("");
        JsonResult = "";
    }
    public void Authenticate() {
        // The base comes from the portal.url system property, falling back to the default host;
        // the page path is appended in both cases.
        String HTTP_URL = System.getProperty("portal.url", "https://www.portal.example") + "/AuthenticationLifeInsurance.aspx/";


        setUs_APP_Version_Code(Us_APP_Version_Code);
        // execute returns immediately; the response reaches this method only through the shared
        // JsonResult that GET_HTTP_Json writes.
        new UserAuthentication.HttpAsyncTask().execute(HTTP_URL);
        //waiting till the server returns the values or time out
        int intCounter = 0;
        boolean tryAgain = true;
        while(tryAgain)
        {
            // An empty string means no response yet. A failed request also leaves it empty, so
            // failures end only at the timeout.
            if(!JsonResult.equals(""))
            {
                SetAuthentication(JsonResult);
                tryAgain = false;
            }
            else
            {
                intCounter+=1;
                try {
                    // 200 waits of 100 ms give the roughly 20 second limit; on the 201st empty
                    // check the counter is 201 and status becomes -1.
                    if(intCounter<=200) {
                        //waiting for 100 miliseconds
                        Thread.sleep(100);
                    }
                    else
                    {
                        //after about 20 seconds of sleep
                        tryAgain=false;
                        setLl_status("-1");
                        setLl_status_description("Unable to connect to server. Connection timed out.");
                    }
                }
                catch (InterruptedException exp) {
                    // An interrupt is only logged; the loop goes on and the counter has already
                    // advanced.
                    exp.printStackTrace();
                }

            }
        }
    }

    /**
     * getString throws when a key is missing or the text is not a JSON object. Keys read before
     * the failure keep their new values, but status is then set to -1 and the description holds
     * the exception text.
     */
    protected void SetAuthentication(String result) {
        try {
            JSONObject jsonResponse = new JSONObject(result);
            setLl_status(jsonResponse.getString("Ll_status"));
            setLl_status_description(jsonResponse.getString("Ll_status_description"));
            setUs_APP_Version_Code(jsonResponse.getString("Us_APP_Version_Code"));
        } catch (JSONException exp) {

            setLl_status("-1");
            setLl_status_description(exp.toString());
        }
    }
    /**
     * Static, so every instance shares one result; volatile, so the polling thread sees the write
     * from the background thread.
     */
    private static volatile String JsonResult="";
    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... urls) {

           // Only the first URL is used.
           return GET_HTTP_Json(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }
    /**
     * readLine drops line terminators, so lines are joined with nothing between them; the stream
     * is closed only when reading finishes without an exception.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while ((line = bufferedReader.readLine()) != null)
            result += line;
        inputStream.close();
        return result;

    }
    public static String GET_HTTP_Json(String url){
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
                return "Did not work!";
        } catch (Exception e) {
            // Any exception, including a failed connection, is only logged, and result stays
            // empty.
            Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
        }
        // Reached only by paths that do not return early; the null-stream return above skips this,
        // so the poller never sees that text.
        JsonResult = result;
        return result;
    }

}
