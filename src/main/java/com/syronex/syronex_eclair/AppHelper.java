package com.syronex.syronex_eclair;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Static helpers shared by the fragments: strings, alerts, the page around the MathML previews
 * and the intents that open a PDF or the store.
 */
class AppHelper
{
    private static Activity activity;

    /** Set by MainActivity before any fragment asks for a string. */
    static void setActivity(Activity mainActivity)
    {
        activity = mainActivity;
    }

    static Activity getActivity()
    {
        return activity;
    }

    static String getString2(int id)
    {
        return activity.getString(id);
    }

    static void showAlert(String message)
    {
        new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).create().show();
    }

    // The WebView renders MathML itself: the page needs no script.
    static String getHeader()
    {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'></head><body>";
    }

    static String getFooter()
    {
        return "</body></html>";
    }

    /** Views the PDF file at path through a chooser; an empty path means the download failed. */
    static void openPdf(String title, String path)
    {
        if (path.length() == 0)
        {
            showAlert(getString2(R.string.webError));
            return;
        }
        Uri uri = FileProvider.getUriForFile(activity,
                activity.getPackageName() + ".fileprovider", new File(path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, title));
    }

    static void openAppsPage()
    {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://search?q=pub:Syronex")));
    }
}
