/*
 * Sends a math query to the server named by the syronex_url string as a form-encoded HTTP POST off
 * the main thread, and turns the reply into a PDF address. doInBackground reads six positional
 * arguments and picks one of four endpoints by the type and eq codes. Each fetch method builds its
 * own parameter map and then calls post. A failed request yields "none", which onPostExecute
 * reports to the listener as two empty strings. Any other reply names a server folder holding
 * syronex.pdf, which goes to a PdfDownloader with this task as its handler, and onResult then
 * passes the saved URL and the downloader's message on.
 */
package com.syronex.syronex_eclair;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** AsyncTask responsible for sending the requests to the server and receiving the responses. The response is either the path of the generated pdf file,
 * or the error message "none".
 */
public class SearchTask extends AsyncTask<Object, Integer, String>
implements PdfDownloader.ResultHandler
{
    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    /**
     * Set in onPostExecute just before the download starts, so that onResult can report it
     * together with the downloader's message.
     */
    private String pdfUrl = "";
    @Override
    public void onResult(String message)
    {
        // Forwards the URL saved before the download, not anything received from the downloader
        // except its message.
        callback.onLinkReady(pdfUrl, message);
    }

    public interface ResultListener
    {
        void onLinkReady(String url, String message);
    }

    /**
     * Assigned from the sixth execute argument in doInBackground, and both onPostExecute and
     * onResult rely on it having been set there.
     */
    private ResultListener callback;

    private String post(String requestURL, Map<String, String> params) throws IOException
    {
        URL url;
        String response = "";
        url = new URL(requestURL);

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setUseCaches(false);
        conn.setRequestProperty("Cache-Control", "no-cache");
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setDoInput(true);
        // Connecting and reading are each allowed three minutes (180000 ms) before post throws.
        conn.setConnectTimeout(180000);
        conn.setReadTimeout(180000);

        DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());

        Iterator<String> iterator = params.keySet().iterator();
        int i = 0;
        StringBuilder parameters = new StringBuilder();
        while(iterator.hasNext())
        {
            Object key = iterator.next();
            if(i != 0)
            {
                parameters.append("&");
            }
            // Keys are written as given and only values are URL-encoded as UTF-8, so x+1 for myeq1
            // becomes myeq1=x%2B1, and pairs are joined by & in HashMap iteration order.
            parameters.append(key).append("=").append(URLEncoder.encode(params.get(key), "UTF-8"));
            i += 1;
        }
        outputStream.writeBytes(parameters.toString());
        outputStream.flush();
        outputStream.close();
        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        String line = "";
        // Only the last line of the response is kept
        while((line = br.readLine()) != null)
        {
            response = line;
        }
        br.close();
        // A reply with no lines leaves an empty string, which is not treated as "none" later.
        response = response.replaceAll("[\n\r]", "");
        return response;
    }

    private String fetchEquation(String eq1, String eq2, String lang)
    {
        Map<String, String> params = new HashMap<>();
        params.put("myajax", "1");
        params.put("myeq1", eq1);
        params.put("myeq2", eq2);
        params.put("mylang", lang);
        // Kept when post throws, because the empty catch drops the exception, and onPostExecute
        // reads this value as failure.
        String response = "none";
        try
        {
            response = this.post(AppHelper.getString2(R.string.syronex_url) + "/and_eq.php", params);
        }
        catch(Exception e)
        {
        }
        return response;
    }

    private String fetchInequation(String ineq1, String ineq2, Integer ineqType, String lang)
    {
        Map<String, String> params = new HashMap<>();
        params.put("myajax", "1");
        params.put("myeq1", ineq1);
        params.put("myeq2", ineq2);
        // The inequality code is sent as its decimal text, so 2 is sent as "2".
        params.put("myeqtype", ineqType.toString());
        params.put("mylang", lang);
        String response = "none";
        try
        {
            response = this.post(AppHelper.getString2(R.string.syronex_url) + "/and_ineq.php", params);
        }
        catch(Exception e)
        {
        }
        return response;
    }

    private String fetchFunctions(String func, String interval, String lang)
    {
        Map<String, String> params = new HashMap<>();
        params.put("myajax", "3");
        params.put("myfunc", func);
        params.put("myinterval", interval);
        params.put("mylang", lang);
        String response = "none";
        try
        {
            response = this.post(AppHelper.getString2(R.string.syronex_url) + "/and.php", params);
        }
        catch(Exception e)
        {
        }
        return response;
    }

    private String fetchIntegral(String integrand, String limits, String lang)
    {
        Map<String, String> params = new HashMap<>();
        params.put("myajax", "3");
        params.put("myintegral", integrand);
        params.put("mylang", lang);
        // split drops trailing empty pieces, so "a,0,1,b" gives lower 0 and upper 1, while
        // "a,0,1," has only three pieces and sends both bounds empty.
        String[] bounds = limits.split(",");
        String lowerBound = "";
        String upperBound = "";
        if (bounds.length == 4 && bounds[1].length() > 0 && bounds[2].length() > 0) {
            lowerBound = bounds[1];
            upperBound = bounds[2];
        }

        params.put("mylowerbound", lowerBound);
        params.put("myupperbound", upperBound);
        String response = "none";
        try
        {
            response = this.post(AppHelper.getString2(R.string.syronex_url) + "/and_int.php", params);
        }
        catch(Exception e)
        {
        }
        return response;
    }

    @Override
    protected String doInBackground(Object... values)
    {
        String param1 = (String) values[0];
        String param2 = (String) values[1];
        // Used only for type 2, where zero selects the equation endpoint and any other value
        // selects the inequation endpoint and is passed as its type.
        Integer eq = (Integer) values[2];
        String lang = (String) values[3];
        Integer type = (Integer) values[4];
        // The expected argument order is two query strings, the eq code, the language, the type
        // code and the listener, and a wrong type here throws ClassCastException.
        callback = (ResultListener) values[5];

        String response = "";
        // Type codes are 0 for functions, 1 for integrals and 2 for equations or inequations, and
        // any other code returns the empty string.
        switch(type)
        {
            case 0:
                response = fetchFunctions(param1, param2, lang);
                break;
            case 1:
                response = fetchIntegral(param1, param2, lang);
                break;
            case 2:
                if(eq == 0)
                {
                    response = fetchEquation(param1, param2, lang);
                }
                else
                {
                    response = fetchInequation(param1, param2, eq, lang);
                }
                break;
        }
        return response;
    }

    @Override
    protected void onPostExecute(String response)
    {
        if(response.equals("none"))
        {
            callback.onLinkReady("", "");
        }
        else
        {
            // For a reply such as "tmp/ab12", the URL becomes the syronex_url value followed by
            // /tmp/ab12/syronex.pdf.
            pdfUrl = AppHelper.getString2(R.string.syronex_url) + "/" + response + "/syronex.pdf";
            new PdfDownloader().execute(AppHelper.getString2(R.string.syronex_url) + "/" + response +"/syronex.pdf", this);
        }
    }
}
