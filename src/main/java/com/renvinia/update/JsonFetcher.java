/*
 * Performs a blocking HTTP GET and parses the body as a JSON object. Its state lives in static
 * fields that are reset at the start of each call. The request uses HTTP/1.1, a UTF-8 content
 * charset and an 11-second connect timeout. The body is read line by line and rejoined with "\n"
 * before parsing. Errors are printed or logged rather than thrown, so the caller must expect null.
 */
package com.renvinia.update;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonFetcher {
	
    final String baseUrl = "";
	static InputStream stream = null;
    static JSONObject json = null;
    static String response = "";

    public JsonFetcher() {

    }

    /**
     * Because the state is static, calls running at the same time overwrite each other's stream,
     * response and result.
     */
    public static JSONObject fetchJson(String url) {

    	response = ""; json = null;
    	try {
    		
    		BasicHttpParams params  = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            // Only the connection is time-limited; reading the response is not.
            HttpConnectionParams.setConnectionTimeout(params, 11000);
            
            HttpClient httpClient = new DefaultHttpClient(params);
            HttpGet httpGet  = new HttpGet(url); 
            HttpResponse httpResponse = httpClient.execute(httpGet);
            HttpEntity httpEntity = httpResponse.getEntity();
            
            stream = httpEntity.getContent();
        }
    	catch (UnsupportedEncodingException e) {

            e.printStackTrace();
        }
    	catch (ClientProtocolException e) {

            e.printStackTrace();
        }
    	catch (IOException e) {
    		
            e.printStackTrace();
        }

    	// If the request failed, this read is expected to fail too. The error is logged and
    	// response keeps its reset value.
    	try {
    		
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
           
            String line = null;
            
            while ((line = reader.readLine()) != null) {

            	sb.append(line + "\n");
            }

            stream.close();
            response = sb.toString();
        }
    	catch (Exception e) {
    		
            Log.e("", "Error converting result " + e.toString());
        }

    	// parsing data
    	try {
    		
            // When no body was read, the JSONObject constructor rejects the text and the method
            // returns null.
            json = new JSONObject(response);
        }
    	catch (JSONException e) {
    		
            Log.e("", "Error parsing data " + e.toString());
        }

    	return json;
    }
}
