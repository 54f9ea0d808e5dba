/*
 * Backs a help screen with three tappable views, each wired in onCreateView to this fragment's
 * onClick, which dispatches on the view id. One view copies a bundled example PDF into the app's
 * private files folder and opens it, choosing the French or default copy from the device language.
 * Another opens a tutorial URL in a browser, and the last hands off to AppHelper to show an apps
 * page.
 */
package com.syronex.syronex_eclair;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;

public class HelpFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View fragmentView = inflater.inflate(R.layout.fragment_help, container, false);
        fragmentView.findViewById(R.id.text4).setOnClickListener(this);
        fragmentView.findViewById(R.id.text5).setOnClickListener(this);
        fragmentView.findViewById(R.id.visitUs).setOnClickListener(this);
        return fragmentView;
    }

    private void exportExamplePdf() {
        final File file;
        try {
            // French locales get the French example document
            InputStream inputStream = getResources().openRawResource(Locale.getDefault().getLanguage().equalsIgnoreCase("fr") ? R.raw.exemple1 : R.raw.example1);
            // The buffer is sized from available(), and one read() call must fill it completely.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            int bytes = inputStream.read(buffer);
            inputStream.close();

            // A short read would leave the buffer part-empty, so no file is written and an alert
            // is shown instead.
            if (bytes != size) {
                AppHelper.showAlert(AppHelper.getString2(R.string.display_example_error));
                return;
            }

            // Every export writes to the same file name, so a new copy replaces the previous one.
            file = new File(AppHelper.getActivity().getFilesDir(), "syronex.pdf");
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                fileOutputStream.write(buffer);
                fileOutputStream.flush();
            }

        } catch (Exception e) {
            // Any failure while reading or writing shows the same alert and skips opening the PDF.
            AppHelper.showAlert(AppHelper.getString2(R.string.display_example_error));
            return;
        }

        // This is reached only after the write finished, so the file is complete here.
        AppHelper.openPdf(AppHelper.getString2(R.string.example_pdf), file.getAbsolutePath());
    }

    private void openTutorial() {
        String url = AppHelper.getString2(R.string.tutorial_url);
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.text4) {
            exportExamplePdf();
            return;
        }
        if (id == R.id.text5) {
            openTutorial();
            return;
        }
        // Views with any other id are ignored.
        if (id == R.id.visitUs) {
            AppHelper.openAppsPage();
        }
    }
}
