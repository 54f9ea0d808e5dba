/*
 * Provides an on-screen keypad for entering a function and an interval, with a live MathML preview
 * in a WebView and a button that starts a search for the analysis. Keypad clicks pass through
 * onClick into insertText or deleteCharacter, which edit whichever of the two text boxes has
 * focus. Edits to the function box call refreshPreview, which parses the text quietly, converts it
 * with MathMlConverter and reloads the WebView only when the markup changed. The go button
 * validates both fields, stores functionExpr and intervalExpr, and checks network permissions
 * before startAnalysis runs a SearchTask whose result comes back through onLinkReady. The preview
 * checkbox state is saved to the default shared preferences in onPause and read back in
 * onCreateView.
 */
package com.syronex.syronex_eclair;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/* The view where the user enters a function and the interval to study it on.
 * The function typed in the first text-box is shown as a MathML preview. */
public class FunctionFragment extends Fragment
        implements View.OnClickListener, SearchTask.ResultListener
{
    /**
     * Renders the MathML preview with assets under mathscribe as the base URL; while it is GONE,
     * refreshPreview does no work at all.
     */
    private WebView webView;
    private EditText input, bounds;
    private Button go, inv, sin, cos, tan;
    private ProgressBar progressBar;
    private MathMlConverter converter;
    /**
     * True while the next sin, cos or tan press should insert the inverse function; onClick clears
     * it after one such insertion.
     */
    private boolean inverse;
    /**
     * functionExpr is written by refreshPreview on every edit and again by the go handler, and
     * startAnalysis reads whichever was stored last. mathMl holds the current preview body and
     * lastMl the body last loaded into the WebView, so equal values mean no reload is needed.
     */
    private String functionExpr, intervalExpr, lang, mathMl="", lastMl="";
    private FunctionParser parser;
    private CheckBox checkbox;
    private Activity activity;
    /**
     * Network permissions checked before each analysis; the ones not yet granted are requested
     * together in one call.
     */
    private final String[] requiredPermissions={android.Manifest.permission.INTERNET,
            android.Manifest.permission.ACCESS_NETWORK_STATE};

    /**
     * Acts as a backspace on whichever of the two text boxes holds focus; if focus is elsewhere or
     * nowhere, nothing happens.
     */
    private void deleteCharacter()
    {
        View view=activity.getCurrentFocus();
        if (view==null) return;

        if ((view.getId()==R.id.editText1)||
                    (view.getId()==R.id.editText2))
        {
            EditText text=(EditText)view;
            // The selection start can lie after its end when text is selected backwards, hence min
            // and max. With a collapsed cursor at 0 nothing is deleted; with the cursor at 4 in
            // "sin(" the "(" at index 3 is removed.
            int start=text.getSelectionStart();
            int end=text.getSelectionEnd();

            if (start!=end)
                text.getText().replace(Math.min(start, end),
                        Math.max(start, end), "", 0, 0);
            else
            if (start>0)
                text.getText().replace(start-1, start, "", 0, 0);
        }
    }

    /**
     * Keeps the system keyboard from appearing, so only the in-fragment keypad edits the box.
     * Before Lollipop the method is reached by reflection; if the lookup or the call throws, the
     * exception is dropped and the box keeps its default keyboard behaviour.
     */
    private void disableSoftInput(EditText edit)
    {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
            edit.setShowSoftInputOnFocus(false);
        else
            try
            {
                Method method=EditText.class.getMethod(
                        "setShowSoftInputOnFocus", boolean.class);

                method.setAccessible(true);
                method.invoke(edit, false);
            }
            catch (Exception e) {}
    }

    // Show a preview of the expression being entered.
    private void refreshPreview(boolean mustUpdate)
    {
        // A hidden preview is not rendered; the checkbox listener passes true when it becomes
        // visible again, so the skipped updates are caught up.
        if (webView.getVisibility()==View.GONE) return;

        String formula=input.getText().toString();

        // Empty input shows the grey hint with a sample formula rather than an empty preview.
        if (formula.length()==0)
        {
            webView.loadDataWithBaseURL("file:///android_asset/mathscribe/",
                    AppHelper.getHeader()+"<p style='color:#808080'>"+
                    AppHelper.getString2(R.string.funcHint)+
                    "<math><mrow>ln<mfrac><mrow><mrow><mrow><msup><mrow>"+
                    "<mi>x</mi></mrow><mrow><mn>2</mn></mrow></msup><mo>+</mo>"+
                    "<mi>x</mi></mrow><mo>+</mo><mn>1</mn></mrow><mo></mrow>"+
                    "<mrow></mo><mrow><mi>x</mi><mo>+</mo><mn>1</mn></mrow>"+
                    "</mrow></mfrac></mrow></math></p>"+AppHelper.getFooter(),
                    "text/html", "utf-8", null);

            // Clearing mathMl here keeps a later unparseable entry from showing "..." after a
            // formula the user has already erased; clearing lastMl makes the same formula typed
            // again replace the hint.
            mathMl="";
            lastMl="";
            return;
        }

        // An empty result from the quiet parse marks text that does not parse yet, such as "sin("
        // while it is still being typed.
        functionExpr=parser.parseFunctionQuietly(formula);
        // Parsed text replaces the preview with the converter output, and an empty conversion
        // clears it. Otherwise the last good markup stays with one trailing ellipsis: after "x"
        // typing "x+" shows x followed by an ellipsis, and further unparseable keystrokes keep a
        // single ellipsis because of the endsWith check.
        if (functionExpr.length()!=0)
        {
            String newMl=converter.convert(functionExpr, false);
            if (newMl.length()==0)
                mathMl="";
            else
                mathMl=newMl;
        }
        else
        if (!mathMl.endsWith("<mi>...</mi>"))
            mathMl=mathMl+"<mi>...</mi>";

        // Reloads only when the markup changed or the caller forces it, so keystrokes that leave
        // the preview identical do not reload the page; lastMl is updated only after a load.
        if ((!lastMl.equals(mathMl))||(mustUpdate))
        {
            webView.loadDataWithBaseURL("file:///android_asset/mathscribe/",
                    AppHelper.getHeader()+"<math>"+mathMl+
                    "</math>"+AppHelper.getFooter(), "text/html", "utf-8", null);
            lastMl=mathMl;
        }
    }

    private void checkPermissionsAndAnalyze()
    {
        // Collects only the permissions not yet granted; when none are missing the analysis starts
        // at once.
        List<String> permissions=new ArrayList<>();

        for (String permission: requiredPermissions)
            if (ContextCompat.checkSelfPermission(activity, permission)!=
                    PackageManager.PERMISSION_GRANTED)
                permissions.add(permission);

        if (permissions.size()==0)
        {
            startAnalysis();
            return;
        }

        final String[] permArray=permissions.toArray(new String[0]);

        // If the system says a rationale is due for any required permission, an explanation dialog
        // comes first: OK sends the request, while Cancel or dismissing only shows a toast and no
        // analysis starts.
        boolean showRationale=false;
        for (String perm : requiredPermissions)
            if (shouldShowRequestPermissionRationale(perm))
            {
                showRationale=true;
                break;
            }

        if (showRationale)
            new AlertDialog.Builder(activity).setTitle(
                    AppHelper.getString2(R.string.request)). setMessage(
                    AppHelper.getString2(R.string.explain_internet_access)).
                    setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Request code 64 is the one onRequestPermissionsResult checks
                                // before deciding to start the analysis.
                                requestPermissions(permArray, 64);
                                dialog.dismiss();
                            }
                        }).setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    Toast.makeText(activity, AppHelper.getString2(
                                            R.string.explain_no_analysis), Toast.LENGTH_SHORT).
                                            show();
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    Toast.makeText(activity, AppHelper.getString2(
                                            R.string.explain_no_analysis), Toast.LENGTH_SHORT).
                                            show();
                                }
                            }).create().show();
        else
            requestPermissions(permArray, 64);
    }

    // Insert a string entered by the user into the focused text-box.
    private void insertText(String str)
    {
        // Uses the same focus rule as deleteCharacter: only the function and interval boxes accept
        // keypad input.
        View view=activity.getCurrentFocus();
        if (view==null) return;

        if ((view.getId()==R.id.editText1)||
                    (view.getId()==R.id.editText2))
        {
            EditText text=(EditText)view;
            // An empty string is the clear command: it wipes the whole focused box instead of
            // inserting nothing.
            if (str.length()==0) text.setText("");
            else
            {
                // Replacing the selection covers both cases: with a collapsed cursor at 1 in "x1",
                // inserting "+" gives "x+1"; with "1" selected in "x+1", inserting "2" gives
                // "x+2".
                int start=text.getSelectionStart();
                int end=text.getSelectionEnd();

                text.getText().replace(Math.min(start, end),
                        Math.max(start, end), str, 0, str.length());
            }
        }
    }

    // Switch the trigonometric buttons between the direct and inverse functions.
    private void setInverseLabels(boolean invert)
    {
        // Sets the labels, the inv button's tint (green when on, red when off) and the inverse
        // flag together, so the three stay consistent.
        if (invert)
        {
            sin.setText(R.string.asin);
            cos.setText(R.string.acos);
            tan.setText(R.string.atan);
            inv.getBackground().setColorFilter(Color.GREEN,
                    PorterDuff.Mode.MULTIPLY);
            inverse=true;
        }
        else
        {
            sin.setText(R.string.sin);
            cos.setText(R.string.cos);
            tan.setText(R.string.tan);
            inv.getBackground().setColorFilter(Color.RED,
                    PorterDuff.Mode.MULTIPLY);
            inverse=false;
        }
    }

    private void startAnalysis()
    {
        // Disabling go keeps a second SearchTask from starting while one runs; onLinkReady
        // re-enables it and hides the progress bar. The fragment passes itself as the listener,
        // which is how the result reaches onLinkReady.
        go.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        // Uses functionExpr and intervalExpr as last set by the checks in the go handler.
        new SearchTask().execute(functionExpr, intervalExpr, 0, lang,
                0, this);
    }

    // Entry point for the view.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState)
    {
        // Builds the views and listeners; the fields set here (activity, parser, converter, lang
        // and the widgets) are used by every handler afterwards.
        final View view=inflater.inflate(R.layout.fragment_func,
                container, false);

        activity=getActivity();

        webView=view.findViewById(R.id.webView);
        // JavaScript is enabled for the rendering page loaded from the mathscribe assets; the
        // initial page is the same hint refreshPreview shows for empty input.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadDataWithBaseURL("file:///android_asset/mathscribe/",
                AppHelper.getHeader()+"<p style='color:#808080'>"+AppHelper.getString2(R.string.funcHint)+
                "<math><mrow>ln<mfrac><mrow><mrow><mrow><msup><mrow>"+
                "<mi>x</mi></mrow><mrow><mn>2</mn></mrow></msup><mo>+</mo>"+
                "<mi>x</mi></mrow><mo>+</mo><mn>1</mn></mrow><mo></mrow>"+
                "<mrow></mo><mrow><mi>x</mi><mo>+</mo><mn>1</mn></mrow>"+
                "</mrow></mfrac></mrow></math></p>"+AppHelper.getFooter(), "text/html", "utf-8", null);

        converter=new MathMlConverter();

        checkbox=view.findViewById(R.id.checkbox_webview);
        inverse=false;

        // clr and del stay local because only their colours are set here, while inv, go and the
        // trig buttons are fields since later code changes their labels, tint or enabled state.
        Button clr=view.findViewById(R.id.button_clr);
        Button del=view.findViewById(R.id.button_del);
        inv=view.findViewById(R.id.button_inv);
        go=view.findViewById(R.id.button_go);
        sin=view.findViewById(R.id.button_sin);
        cos=view.findViewById(R.id.button_cos);
        tan=view.findViewById(R.id.button_tan);

        // Every keypad button, including clr, del, go and inv, is routed to the single onClick
        // dispatcher.
        view.findViewById(R.id.button_ln).
                setOnClickListener(this);
        view.findViewById(R.id.button_exp).
                setOnClickListener(this);
        view.findViewById(R.id.button_square_root).
                setOnClickListener(this);
        view.findViewById(R.id.button_power).
                setOnClickListener(this);
        view.findViewById(R.id.button_sin).
                setOnClickListener(this);
        view.findViewById(R.id.button_cos).
                setOnClickListener(this);
        view.findViewById(R.id.button_tan).
                setOnClickListener(this);
        view.findViewById(R.id.button_open_par).
                setOnClickListener(this);
        view.findViewById(R.id.button_sinh).
                setOnClickListener(this);
        view.findViewById(R.id.button_cosh).
                setOnClickListener(this);
        view.findViewById(R.id.button_tanh).
                setOnClickListener(this);
        view.findViewById(R.id.button_close_par).
                setOnClickListener(this);
        view.findViewById(R.id.button_1).
                setOnClickListener(this);
        view.findViewById(R.id.button_2).
                setOnClickListener(this);
        view.findViewById(R.id.button_3).
                setOnClickListener(this);
        view.findViewById(R.id.button_plus).
                setOnClickListener(this);
        view.findViewById(R.id.button_4).
                setOnClickListener(this);
        view.findViewById(R.id.button_5).
                setOnClickListener(this);
        view.findViewById(R.id.button_6).
                setOnClickListener(this);
        view.findViewById(R.id.button_minus).
                setOnClickListener(this);
        view.findViewById(R.id.button_7).
                setOnClickListener(this);
        view.findViewById(R.id.button_8).
                setOnClickListener(this);
        view.findViewById(R.id.button_9).
                setOnClickListener(this);
        view.findViewById(R.id.button_multiply).
                setOnClickListener(this);
        view.findViewById(R.id.button_0).
                setOnClickListener(this);
        view.findViewById(R.id.button_pi).
                setOnClickListener(this);
        view.findViewById(R.id.button_e).
                setOnClickListener(this);
        view.findViewById(R.id.button_divide).
                setOnClickListener(this);
        view.findViewById(R.id.button_x).
                setOnClickListener(this);
        view.findViewById(R.id.button_infinite).
                setOnClickListener(this);
        view.findViewById(R.id.button_open_bra).
                setOnClickListener(this);
        view.findViewById(R.id.button_close_bra).
                setOnClickListener(this);
        view.findViewById(R.id.button_clr).
                setOnClickListener(this);
        view.findViewById(R.id.button_del).
                setOnClickListener(this);
        view.findViewById(R.id.button_dot).
                setOnClickListener(this);
        view.findViewById(R.id.button_vertical_bar).
                setOnClickListener(this);
        view.findViewById(R.id.button_semi_column).
                setOnClickListener(this);
        view.findViewById(R.id.button_go).
                setOnClickListener(this);
        view.findViewById(R.id.button_inv).
                setOnClickListener(this);
        view.findViewById(R.id.button_abs).
                setOnClickListener(this);

        // The tints multiply the button backgrounds: red for clear, delete and the inactive
        // inverse toggle, blue for go.
        clr.getBackground().setColorFilter(Color.RED,
                PorterDuff.Mode.MULTIPLY);
        clr.setTextColor(Color.WHITE);

        del.getBackground().setColorFilter(Color.RED,
                PorterDuff.Mode.MULTIPLY);
        del.setTextColor(Color.WHITE);

        inv.getBackground().setColorFilter(Color.RED,
                PorterDuff.Mode.MULTIPLY);
        inv.setTextColor(Color.WHITE);

        go.getBackground().setColorFilter(Color.BLUE,
                PorterDuff.Mode.MULTIPLY);
        go.setTextColor(Color.WHITE);

        // The language code of the device locale, passed to each SearchTask.
        lang=activity.getResources().getConfiguration().
                locale.getLanguage();

        parser=new FunctionParser();

        input=view.findViewById(R.id.editText1);
        bounds=view.findViewById(R.id.editText2);
        progressBar=view.findViewById(R.id.progressBar1);

        // Both boxes suppress the soft keyboard so that input comes only from the keypad.
        disableSoftInput(input);
        disableSoftInput(bounds);

        // Only the function box drives the preview; edits to the interval box never redraw it.
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                refreshPreview(false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                           int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start,
                           int before, int count) {}
        });

        // Showing the preview forces a refresh because refreshPreview returned early while the
        // view was GONE.
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton button,
                            boolean isChecked)
            {
                if (isChecked)
                {
                    webView.setVisibility(View.VISIBLE);
                    refreshPreview(true);
                }
                else
                    webView.setVisibility(View.GONE);
            }
        });

        SharedPreferences prefs=PreferenceManager.
                getDefaultSharedPreferences(activity);

        // The listener is attached before the saved state is applied, so a restored value that
        // differs from the layout's state runs it; with nothing saved yet the preview is shown.
        boolean checkState=prefs.getBoolean("FUNC_DISPLAY", true);
        checkbox.setChecked(checkState);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Forces a reload even when the markup is unchanged, so the page is redrawn each time the
        // fragment returns.
        refreshPreview(true);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the checkbox state under the same key that onCreateView reads.
        SharedPreferences prefs=PreferenceManager.
                getDefaultSharedPreferences(activity);

        SharedPreferences.Editor editor=prefs.edit();
        editor.putBoolean("FUNC_DISPLAY", checkbox.isChecked());
        editor.apply();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                int[] grantResults)
    {
        // For request code 64 the analysis runs only if every returned result is granted; a single
        // denial shows the no-analysis toast instead.
        boolean success=true;

        if (requestCode==64)
            for (int grantResult : grantResults)
                if (grantResult!=PackageManager.PERMISSION_GRANTED)
                {
                    success=false;
                    break;
                }

        if (success) startAnalysis();
        else
            Toast.makeText(activity, AppHelper.getString2(R.string.
                    explain_no_analysis), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLinkReady(String url, String path)
    {
        // Restores the ready state before handling the outcome, whether the search succeeded or
        // not.
        progressBar.setVisibility(View.INVISIBLE);
        go.setEnabled(true);

        // An empty url together with an empty path signals a failed search; any other pair is
        // handed to openPdf.
        if ((url.length()==0)&&(path.length()==0))
            AppHelper.showAlert(AppHelper.getString2(R.string.webError));
        else
            AppHelper.openPdf(url, path);
    }

    @Override
    public void onClick(View view)
    {
        // Each button maps to one action; function buttons insert the name with an opening
        // parenthesis, such as "ln(", and constants use Unicode symbols for pi, infinity and the
        // square root.
        int ID=view.getId();

        if (ID==R.id.button_ln) insertText("ln(");
        else
        if (ID==R.id.button_exp) insertText("e^(");
        else
        if (ID==R.id.button_square_root) insertText("\u221a(");
        else
        if (ID==R.id.button_power) insertText("^");
        else
        if (ID==R.id.button_sin)
        {
            // In inverse mode the inverse name is inserted and the mode switches back, so inv
            // lasts for one press only: inv, sin, sin gives "asin(sin(".
            if (inverse)
            {
                insertText("asin(");
                setInverseLabels(false);
            }
            else insertText("sin(");
        }
        else
        if (ID==R.id.button_cos)
        {
            if (inverse)
            {
                insertText("acos(");
                setInverseLabels(false);
            }
            else insertText("cos(");
        }
        else
        if (ID==R.id.button_tan)
        {
            if (inverse)
            {
                insertText("atan(");
                setInverseLabels(false);
            }
            else insertText("tan(");
        }
        else
        if (ID==R.id.button_open_par) insertText("(");
        else
        if (ID==R.id.button_sinh) insertText("sinh(");
        else
        if (ID==R.id.button_cosh) insertText("cosh(");
        else
        if (ID==R.id.button_tanh) insertText("tanh(");
        else
        if (ID==R.id.button_close_par) insertText(")");
        else
        if (ID==R.id.button_1) insertText("1");
        else
        if (ID==R.id.button_2) insertText("2");
        else
        if (ID==R.id.button_3) insertText("3");
        else
        if (ID==R.id.button_plus) insertText("+");
        else
        if (ID==R.id.button_4) insertText("4");
        else
        if (ID==R.id.button_5) insertText("5");
        else
        if (ID==R.id.button_6) insertText("6");
        else
        if (ID==R.id.button_minus) insertText("-");
        else
        if (ID==R.id.button_7) insertText("7");
        else
        if (ID==R.id.button_8) insertText("8");
        else
        if (ID==R.id.button_9) insertText("9");
        else
        if (ID==R.id.button_multiply) insertText("*");
        else
        if (ID==R.id.button_0) insertText("0");
        else
        if (ID==R.id.button_pi) insertText("\u03c0");
        else
        if (ID==R.id.button_e) insertText("e");
        else
        if (ID==R.id.button_divide) insertText("/");
        else
        if (ID==R.id.button_x) insertText("x");
        else
        if (ID==R.id.button_infinite) insertText("\u221e");
        else
        if (ID==R.id.button_open_bra) insertText("[");
        else
        if (ID==R.id.button_close_bra) insertText("]");
        else
        if (ID==R.id.button_clr) insertText("");
        else
        if (ID==R.id.button_del) deleteCharacter();
        else
        if (ID==R.id.button_dot) insertText(".");
        else
        if (ID==R.id.button_vertical_bar) insertText("|");
        else
        if (ID==R.id.button_semi_column) insertText(";");
        else
        if (ID==R.id.button_go)
        {
            // An empty result from either check stops the handler; the interval is checked only
            // after the function passes, and permissions only after both pass. Both results stay
            // in fields for startAnalysis.
            functionExpr=parser.checkFunction(input.getText().toString());
            if (functionExpr.length()==0) return;

            intervalExpr=parser.parseIntervalChecked(bounds.getText().
                            toString(), true);
            if (intervalExpr.length()==0) return;

            checkPermissionsAndAnalyze();
        }
        else
        if (ID==R.id.button_inv) setInverseLabels(!inverse);
        else
        if (ID==R.id.button_abs) insertText("abs(");
    }
}
