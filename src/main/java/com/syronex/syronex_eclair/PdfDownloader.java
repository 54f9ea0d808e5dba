package com.syronex.syronex_eclair;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/** AsyncTask that downloads the generated PDF into the app's files folder as syronex.pdf. The
 * handler gets the file's absolute path, or "" when the download fails.
 */
public class PdfDownloader extends AsyncTask<Object, Integer, String>
{
    public interface ResultHandler
    {
        void onResult(String message);
    }

    private ResultHandler handler;

    @Override
    protected String doInBackground(Object... values)
    {
        // values must hold the PDF URL as a String and the ResultHandler.
        String url = (String) values[0];
        handler = (ResultHandler) values[1];
        File file = new File(AppHelper.getActivity().getFilesDir(), "syronex.pdf");
        try (InputStream inputStream = new URL(url).openStream();
             FileOutputStream outputStream = new FileOutputStream(file))
        {
            byte[] buffer = new byte[8192];
            int count;
            while((count = inputStream.read(buffer)) != -1)
            {
                outputStream.write(buffer, 0, count);
            }
        }
        catch(Exception e)
        {
            return "";
        }
        return file.getAbsolutePath();
    }

    @Override
    protected void onPostExecute(String path)
    {
        handler.onResult(path);
    }
}
