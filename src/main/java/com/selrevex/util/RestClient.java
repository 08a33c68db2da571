/*
 * Sends GET or POST requests through Apache HttpClient and returns the response body as text.
 * Execute builds the request: GET parameters go into the query string and POST parameters into a
 * UTF-8 form body. It also appends a Content-Type header to any supplied header list, then hands
 * off to executeRequest. executeRequest runs the call on the current thread and stores the status
 * code, reason phrase and body in the public fields. Those fields belong to the instance, so each
 * call overwrites what the previous call left there.
 */
package com.selrevex.util;

import android.os.StrictMode;
import android.util.Base64;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class RestClient {

    static String key = "YOUR_SHARED_KEY_HERE";

    public enum RequestMethod {
        GET, POST
    }

    /**
     * Stays 0 until a request receives a status line, and after a failed request it keeps the
     * previous call's value.
     */
    public int responseCode = 0;
    public String message;
    public String response;


    /**
     * Returns the body text. If the request fails, it returns the body stored by an earlier call.
     * A null method makes the switch throw NullPointerException before any request is built.
     */
    public String Execute(RequestMethod method, String url, ArrayList<Pair<String, String>> headers, ArrayList<Pair<String, String>> params) throws Exception {
        switch (method) {
            case GET: {
                //add parameters
                String combinedParams = "";
                if (params != null) {
                    // Any non-null list, even an empty one, starts the query with a question mark,
                    // so an empty list sends the url followed by a bare ?.
                    combinedParams += (!combinedParams.isEmpty()) ? "?" : "?";
                    for (Pair p : params) {
                        // Only values are URL-encoded, with spaces becoming +. Keys are used as
                        // given, so a key containing & or = changes the meaning of the query.
                        String paramString = p.first + "=" + URLEncoder.encode(p.second.toString(), "UTF-8");

                        // A length above 1 means a pair already follows the ?, so params
                        // [(a,1),(b,x y)] give ?a=1&b=x+y.
                        if (combinedParams.length() > 1) {
                            combinedParams += "&" + paramString;
                        } else {
                            combinedParams += paramString;
                        }
                    }
                }

                HttpGet request = new HttpGet(url + combinedParams);

                //add headers
                if (headers != null) {
                    // Appends to the caller's own list, so a list passed twice carries two
                    // Content-Type entries. With null headers, no Content-Type header is added at
                    // all.
                    headers = addCommonHeaderField(headers);
                    for (Pair h : headers) {
                        request.addHeader(h.first.toString(), h.second.toString());
                    }
                }

                return executeRequest(request, url);
            }
            case POST: {
                HttpPost request = new HttpPost(url);

                //add headers
                if (headers != null) {
                    // A null header list skips this Content-Type header even when a form body is
                    // set below.
                    headers = addCommonHeaderField(headers);
                    for (Pair h : headers) {
                        request.addHeader(h.first.toString(), h.second.toString());
                    }
                }

                // add parameters as form-encoded body
                if (params != null) {
                    // The pairs keep their list order, and null params send a POST with no body.
                    request.setEntity(new UrlEncodedFormEntity(convertToNameValuePairs(params), "UTF-8"));
                }

                return executeRequest(request, url);
            }
        }
        return null;
    }

    //private methods

    private ArrayList<NameValuePair> convertToNameValuePairs(ArrayList<Pair<String, String>> params) {
        ArrayList<NameValuePair> newParams = new ArrayList<NameValuePair>();
        for (Pair<String, String> p : params) {
            newParams.add(new BasicNameValuePair(p.first, p.second));
        }
        return newParams;
    }

    private ArrayList<Pair<String, String>> addCommonHeaderField(ArrayList<Pair<String, String>> _headers) {
        _headers.add(new Pair<String, String>("Content-Type", "application/x-www-form-urlencoded"));
        return _headers;
    }

    private String encryptToBase64(String str) {
        String tempString = "";
        for (int i = 0; i < str.length() && i < key.length(); ++i) {
            char x = str.charAt(i);
            char y = key.charAt(i);

            char c = (char) (((x + y - 64) % 96) + 32);
            tempString += c;
        }
        return new String(Base64.encode(tempString.getBytes(), Base64.DEFAULT));
    }

    private String decryptFromBase64(String str) {
        String tempString = new String(Base64.decode(str.getBytes(), Base64.DEFAULT));
        String returnString = "";
        for (int i = 0; i < tempString.length() && i < key.length(); ++i) {
            char x = tempString.charAt(i);
            char y = key.charAt(i);

            char c = (char) (((x - y + 96) % 96) + 32);

            returnString += c;
        }
        return returnString;
    }

    /**
     * Overwrites responseCode, message and response when a response arrives but never clears them.
     * A failed call, or a response without an entity, therefore returns the body left by an
     * earlier call on this instance, which is null at first.
     */
    private String executeRequest(HttpUriRequest request, String url) {

        HttpClient client = new DefaultHttpClient();
        HttpResponse httpResponse;
        try {
            // Bypass Strict Mode check
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            // Permits network access on the calling thread, where a policy that forbids network
            // calls, such as the main thread's, would otherwise reject it. The relaxed policy
            // stays in effect for that thread after this method returns.
            StrictMode.setThreadPolicy(policy);

            httpResponse = client.execute(request);
            responseCode = httpResponse.getStatusLine().getStatusCode();
            message = httpResponse.getStatusLine().getReasonPhrase();

            HttpEntity entity = httpResponse.getEntity();

            if (entity != null) {
                InputStream instream = entity.getContent();
                // convertStreamToString closes the stream itself, so the close below is a second
                // close of the same stream.
                response = convertStreamToString(instream);
                instream.close();
            }
        } catch (ClientProtocolException e) {
            // The connection manager is shut down only on these two failures, while any other
            // exception is only printed.
            client.getConnectionManager().shutdown();
            e.printStackTrace();
        } catch (IOException e) {
            client.getConnectionManager().shutdown();
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Reads with the platform default charset and ends every line with \n, so \r\n becomes \n and
     * a non-empty body always ends in \n. An I/O error partway through returns whatever was read
     * so far.
     */
    private static String convertStreamToString(InputStream inputStream) {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();
        String line = null;
        try {
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line + "\n");
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }
}
