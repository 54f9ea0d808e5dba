package com.syronex.syronex_eclair;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Equation screen: a custom keypad edits two sides, a spinner picks the relation, a WebView shows
 * the MathML preview, and GO sends both converted sides to SearchTask, which reports back through
 * onLinkReady.
 */
public class EquationFragment extends Fragment implements View.OnClickListener, SearchTask.ResultListener {
    final private String[] permissions = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE};
    private Activity activity;

    //the two most important parts:
    private FunctionParser parser;     //analyses the input
    private MathMlConverter formatter;   //converts parsing result into MathML

    private String firstConverted; //output from parser
    private String secondConverted; //output from parser
    private String language;
    private boolean inverseMode;

    //views:
    private WebView webView;         //displays maths
    private EditText firstInput;
    private EditText secondInput;
    private Button invButton;   //used in inverse mode in order to change button color
    private Button sinButton;   //in order to modify text to arcsin in inverse mode
    private Button cosButton;   //................. arccos ........................
    private Button tanButton;   //................. arctan ........................
    private Button goButton;    //Disable button for "GO" after it is pushed. To prevent multiple requests
    private ProgressBar progressBar; //indicate ongoing analysis to the user
    private CheckBox webViewCheckBox;
    private Spinner relationSpinner; //choose between =, <, <=, > or >=

    //for displaying maths in browser format:
    private String firstMathml = ""; //converted first equation, ready to display
    private String secondMathml = ""; //converted second equation, ready to display
    private String relationMathml = ""; //converted relation

    //last displayed maths, so that unchanged maths are not reloaded:
    private String lastFirstMathml = "";
    private String lastSecondMathml = "";
    /**
     * This starts different from relationMathml (empty), so the first non-forced render is never
     * skipped as unchanged.
     */
    private String lastRelationMathml = "<mo>=</mo>";

    private void showExample() { //Hint equation:
        webView.loadDataWithBaseURL("file:///android_asset/mathscribe/",
                AppHelper.getHeader() + "<p style='color:#808080'>" + AppHelper.getString2(R.string.eqHint)
                        //x^2 + 2x + 1 = 4
                        + "<math><mrow><mrow><msup><mrow><mi>x</mi></mrow><mrow><mn>2</mn>"
                        + "</mrow></msup><mo>+</mo><mrow><mn>2</mn><mo>&InvisibleTimes;</mo><mi>"
                        + "x</mi></mrow></mrow><mo>+</mo><mn>1</mn></mrow><mo>=</mo><mn>4</mn></math>"
                        + "</p>" + AppHelper.getFooter(), "text/html", "utf-8", null);
        //When example is displayed variables are empty:
        firstMathml = "";
        secondMathml = "";
        lastFirstMathml = "";
        lastSecondMathml = "";
    }

    //allows to delete in the active edittext (that is where the cursor is):
    private void deleteChar() {
        View view = activity.getCurrentFocus();
        if (view == null) return;
        // Only the two equation fields are edited. This check also guards the cast below.
        if (view.getId() != R.id.editText1 && view.getId() != R.id.editText2) return;
        EditText editText = (EditText) view;
        int selectionStart = editText.getSelectionStart();
        int selectionEnd = editText.getSelectionEnd();   //if a group of chars is selected
        // Start and end are ordered with min/max because a selection made backwards has start
        // greater than end.
        if (selectionStart != selectionEnd) {
            editText.getText().replace(Math.min(selectionStart, selectionEnd),  //start of selection
                    Math.max(selectionStart, selectionEnd),       //end of selection
                    "",     //no replacement text in this case
                    0, 0);
        } else if (selectionStart > 0)
            editText.getText().replace(selectionStart - 1, selectionStart, "", 0, 0);
    }


    //Forbid soft input to allow custom keyboard:
    private void disableSoftInput(EditText editText) {
        // API 21+ has a public setter. Older versions try reflection, and any failure is
        // swallowed, so there the system keyboard may still appear.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editText.setShowSoftInputOnFocus(false); //the new way...
        } else { //the old way, through reflection for API < 21
            try {
                Method method = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
                method.setAccessible(true);
                method.invoke(editText, false);
            } catch (Exception ignored) {
            }
        }
    }

    //generate html equation for browser, then feed it into webview:
    private void renderEquation(boolean forced) {
        // An empty side is drawn as 0 so the math element always has both operands. Typing only
        // "x" on the left renders as x = 0.
        if (firstMathml.length() == 0) firstMathml = "<mi>0</mi>";
        if (secondMathml.length() == 0) secondMathml = "<mi>0</mi>";
        //unless forced display, perform only when maths actually changed:
        if (forced || !lastFirstMathml.equals(firstMathml) || !lastSecondMathml.equals(secondMathml)
                || !lastRelationMathml.equals(relationMathml)) {
            webView.loadDataWithBaseURL("file:///android_asset/mathscribe/",
                    AppHelper.getHeader() + "<math>" + firstMathml + relationMathml +
                            secondMathml + "</math>" + AppHelper.getFooter(), "text/html", "utf-8", null);
            // This is recorded only after a load, so the next comparison is made against what is
            // actually displayed.
            lastFirstMathml = firstMathml;
            lastSecondMathml = secondMathml;
            lastRelationMathml = relationMathml;
        }
    }

    //=========== Check permissions ==========
    private void checkPermissionsAndSolve() {
        List<String> list = new ArrayList<>();
        for (String s : permissions)
            if (ContextCompat.checkSelfPermission(activity, s) != PackageManager.PERMISSION_GRANTED) list.add(s);
        if (list.size() == 0) {
            startAnalysis();
            return;
        } //no permissions needed, call next method to continue;
        //some permissions are not granted...
        final String[] array = list.toArray(new String[0]);
        boolean request = false;
        // A rationale is shown if any listed permission asks for one, that is, after an earlier
        // denial.
        for (String s : permissions) if (shouldShowRequestPermissionRationale(s)) {
            request = true;
            break;
        }
        if (request) {//If the user has denied the permission previously, explain what for, then re-request:
            new AlertDialog.Builder(activity)
                    .setTitle(AppHelper.getString2(R.string.request))
                    .setMessage(AppHelper.getString2(R.string.explain_internet_access))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The request code 64 must match the one tested in
                            // onRequestPermissionsResult.
                            requestPermissions(array, 64);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //user refused to analyse because access was denied:
                            Toast.makeText(activity, AppHelper.getString2(R.string.explain_no_analysis), Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {//same as click CANCEL
                            Toast.makeText(activity, AppHelper.getString2(R.string.explain_no_analysis), Toast.LENGTH_SHORT).show();
                        }
                    }).create().show();
        } else { //Network permissions are not granted yet, request them.
            requestPermissions(array, 64);
        }   //when request completes onRequestPermissionsResult() will be called
    }

    //==========================================================================
    //To be called every time the "=", "<", "<=", ">" or ">=" sign is changed:
    private void onRelationChanged() {
        // While the preview is hidden, nothing is recomputed. The checkbox listener refreshes the
        // relation and both sides when it is shown again.
        if (webView.getVisibility() == View.GONE) return; //don't waste time

        // Spinner positions map as 1 to ≤, 2 to <, 3 to ≥ and 4 to >. Position 0, and any other
        // value, gives "=". The position is also passed to SearchTask and selects the parser, so
        // the item order must stay consistent with these cases.
        switch (relationSpinner.getSelectedItemPosition()) {
            case 1:
                relationMathml = "<mo>&le;</mo>";
                break;
            case 2:
                relationMathml = "<mo>&lt;</mo>";
                break;
            case 3:
                relationMathml = "<mo>&ge;</mo>";
                break;
            case 4:
                relationMathml = "<mo>&gt;</mo>";
                break;
            default:
                relationMathml = "<mo>=</mo>";
                break;
        }
        //re-tag equation:
        String firstText = firstInput.getText().toString();
        String secondText = secondInput.getText().toString();
        if (firstText.length() == 0 && secondText.length() == 0) showExample();
        else renderEquation(false);
    }

    //Every time first equation is changed, we must re-check it and display:
    private void onFirstInputChanged() {
        // Hidden preview: nothing to compute. The checkbox listener catches up when it is shown
        // again.
        if (webView.getVisibility() == View.GONE) return; //don't waste time
        String firstText = firstInput.getText().toString();
        String secondText = secondInput.getText().toString();

        if (firstText.length() == 0 && secondText.length() == 0) //both empty:
            showExample();
        else { //Generate new MathML of the first side:
            String mathml;
            if (firstText.length() == 0) mathml = "<mi>0</mi>";
            else {
                String parsed;
                // Position 0 ('=') parses as an expression and any other relation as a second
                // order form. An empty result means the input cannot be parsed yet.
                if (relationSpinner.getSelectedItemPosition() == 0) //if relation is '='
                    //from expresion variant:
                    parsed = parser.checkExpressionQuietly(firstText);
                else //                                else, parse to 2nd order equation:
                    parsed = parser.checkSecondOrderQuietly(firstText);
                if (parsed.length() != 0) //input could be parsed:
                    mathml = formatter.convert(parsed, false);
                else mathml = "";
            }
            // An unparsable side keeps its last good MathML with one dots marker appended. For
            // example "<mn>2</mn>" becomes "<mn>2</mn><mi>...</mi>", and further invalid
            // keystrokes leave it unchanged thanks to the endsWith check.
            if (mathml.length() == 0) {
                //input not valid yet: keep previous display, marked with dots(...) once:
                if (!firstMathml.endsWith("<mi>...</mi>"))
                    firstMathml += "<mi>...</mi>";
            } else firstMathml = mathml;
            //refresh view:
            renderEquation(false);
        }
    }

    //Every time second eq is changed, we must re-check it and display:
    private void onSecondInputChanged() {
        // Hidden preview: nothing to compute. The checkbox listener catches up when it is shown
        // again.
        if (webView.getVisibility() == View.GONE) return; //don't waste time
        String firstText = firstInput.getText().toString();
        String secondText = secondInput.getText().toString();
        if (firstText.length() == 0 && secondText.length() == 0) //both empty:
            showExample();
        else { //Generate new MathML of the second side:
            String mathml;
            if (secondText.length() == 0) mathml = "<mi>0</mi>";
            else {
                String parsed;
                if (relationSpinner.getSelectedItemPosition() == 0) //if relation is '='
                    //from expresion variant:
                    parsed = parser.checkExpressionQuietly(secondText);
                else //                                else, parse to 2nd order equation:
                    parsed = parser.checkSecondOrderQuietly(secondText);
                if (parsed.length() != 0) //input could be parsed:
                    mathml = formatter.convert(parsed, false);
                else mathml = "";
            }
            if (mathml.length() == 0) {
                //input not valid yet: keep previous display, marked with dots(...) once:
                if (!secondMathml.endsWith("<mi>...</mi>"))
                    secondMathml += "<mi>...</mi>";
            } else secondMathml = mathml;
            //refresh view:
            renderEquation(false);
        }
    }

    //Inserts text in the active edittext, at cursor position. If a char was selected,
    //the selection is replaced with the text.
    private void insertText(String text) {
        View view = activity.getCurrentFocus();
        if (view == null) return;
        if (view.getId() != R.id.editText1 && view.getId() != R.id.editText2) return;
        EditText editText = (EditText) view;
        // An empty string is the CLR signal and clears the whole field. Like any edit, this fires
        // the TextWatcher and the preview updates.
        if (text.length() == 0) editText.setText("");//actually means CLEAR button
        else {
            //if(selectionStart == selectionEnd), amounts to insertion, else replacement
            int selectionStart = editText.getSelectionStart();
            int selectionEnd = editText.getSelectionEnd();
            Editable editable = editText.getText();
            editable.replace(Math.min(selectionStart, selectionEnd), //start of selection
                    Math.max(selectionStart, selectionEnd),         //end of selection
                    text, 0, text.length());
        }
    }

    //toggle or set flag that determines if inverse trig functions are to be displayed
    private void setInverse(boolean state) {
        if (state) {
            sinButton.setText(R.string.asin);
            cosButton.setText(R.string.acos);
            tanButton.setText(R.string.atan);
            // MULTIPLY tints the existing button background instead of replacing it.
            invButton.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
            inverseMode = true;
        } else {
            sinButton.setText(R.string.sin);
            cosButton.setText(R.string.cos);
            tanButton.setText(R.string.tan);
            invButton.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
            inverseMode = false;
        }
    }

    //call this method when all permissions have been granted:
    private void startAnalysis() {
        // This stays disabled until onLinkReady re-enables it, so only one SearchTask runs at a
        // time from this screen.
        goButton.setEnabled(false); //Disable button for "GO" after it is pushed. To prevent multiple requests
        progressBar.setVisibility(View.VISIBLE);//indicate ongoing analysis to the user
        //Call custom Search task with the converted terms:
            new SearchTask().execute(firstConverted, secondConverted,
                    relationSpinner.getSelectedItemPosition(), language,
                    2, this);
    }

    //to save view state for future display:
    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor edit = prefs.edit();
        // The key must match the one read in onCreateView.
        edit.putBoolean("EQ_DISPLAY", webViewCheckBox.isChecked());
        edit.apply();
    }

    //For runtime perms:
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A single denied permission is enough to show the notice and skip the analysis.
        if (requestCode == 64)
            for (int grantResult : grantResults) if (grantResult != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(activity, AppHelper.getString2(R.string.explain_no_analysis), Toast.LENGTH_SHORT).show();
                return;
            }
        //user granted all permissions, can start analysis:
        startAnalysis();
    }

    //redisplay the example or the current maths:
    @Override
    public void onResume() {
        super.onResume();
        // Forced, because the last* values still match after a pause and a normal render would be
        // skipped.
        if (firstMathml.length() == 0 && secondMathml.length() == 0) showExample();
        else renderEquation(true);
    }

    //called when the search task has completed:
    @Override
    public void onLinkReady(String url, String path) {
        progressBar.setVisibility(View.INVISIBLE); //hide progress bar
        goButton.setEnabled(true);//re-activate analysis button
        // Both strings are dereferenced, so SearchTask must pass non-null values. Both empty is
        // read as no response from the server.
        if (url.length() == 0 && path.length() == 0)
            //both are empty, no response received because of bad connection:
            AppHelper.showAlert(AppHelper.getString2(R.string.webError));
        else AppHelper.openPdf(url, path);
    }

    //main click listener:
    public void onClick(View v) {
        switch (v.getId()) {
            //first buttons, control
            case R.id.button_ln:
                insertText("ln(");
                break;
            case R.id.button_exp:
                insertText("e^(");
                break;
            case R.id.button_square_root:
                insertText("√(");
                break;
            case R.id.button_power:
                insertText("^");
                break;
            //second buttons, trig functions:
            case R.id.button_sin:
                // Inverse mode lasts for one press: the arc function is inserted, then the buttons
                // revert.
                if (inverseMode) {//if clicked on INV, show arcsin:
                    insertText("asin(");
                    setInverse(false);//reset inverse button color and text
                } else insertText("sin(");
                break;
            case R.id.button_cos:
                if (inverseMode) {
                    insertText("acos(");//show arccos
                    setInverse(false);//re-init
                } else insertText("cos(");
                break;
            case R.id.button_tan:
                if (inverseMode) {
                    insertText("atan(");//show arctan
                    setInverse(false);
                } else insertText("tan(");
                break;
            case R.id.button_open_par:
                insertText("(");
                break;
            case R.id.button_sinh:
                insertText("sinh(");
                break;
            case R.id.button_cosh:
                insertText("cosh(");
                break;
            case R.id.button_tanh:
                insertText("tanh(");
                break;
            case R.id.button_close_par:
                insertText(")");
                break;
            //third buttons: digits, etc
            case R.id.button_1:
                insertText("1");
                break;
            case R.id.button_2:
                insertText("2");
                break;
            case R.id.button_3:
                insertText("3");
                break;
            case R.id.button_plus:
                insertText("+");
                break;
            case R.id.button_4:
                insertText("4");
                break;
            case R.id.button_5:
                insertText("5");
                break;
            case R.id.button_6:
                insertText("6");
                break;
            case R.id.button_minus:
                insertText("-");
                break;
            case R.id.button_7:
                insertText("7");
                break;
            case R.id.button_8:
                insertText("8");
                break;
            case R.id.button_9:
                insertText("9");
                break;
            case R.id.button_multiply:
                insertText("*");
                break;
            case R.id.button_0:
                insertText("0");
                break;
            case R.id.button_pi:
                insertText("π");
                break;
            case R.id.button_e:
                insertText("e");
                break;
            case R.id.button_divide:
                insertText("/");
                break;
            //fourth buttons
            case R.id.button_x:
                insertText("x");
                break;
            case R.id.button_i:
                insertText("i");
                break;
            case R.id.button_open_bra:
                insertText("[");
                break;
            case R.id.button_close_bra:
                insertText("]");
                break;
            case R.id.button_clr:
                insertText("");
                break;
            case R.id.button_del:
                deleteChar();
                break;
            case R.id.button_dot:
                insertText(".");
                break;
            case R.id.button_vertical_bar:
                insertText("|");
                break;
            case R.id.button_semi_column:
                break;
            // Uses the non-quiet parser variants. An empty result from either side aborts before
            // any permission check or request.
            case R.id.button_go: //convert both sides before starting the analysis
                if (relationSpinner.getSelectedItemPosition() == 0) //if sign is "="
                    firstConverted = parser.checkExpression(firstInput.getText().toString());
                else firstConverted = parser.checkSecondOrder(firstInput.getText().toString());
                if (firstConverted.length() == 0) //signals error
                    return;
                if (relationSpinner.getSelectedItemPosition() == 0) //if sign is "="
                    secondConverted = parser.checkExpression(secondInput.getText().toString());
                else secondConverted = parser.checkSecondOrder(secondInput.getText().toString());
                if (secondConverted.length() == 0) //signals error
                    return;
                //both sides are converted, can start analysis:
                checkPermissionsAndSolve();
                break;
            case R.id.button_inv:
                setInverse(!inverseMode);//toggle inverse mode
                break;
            case R.id.button_abs:
                insertText("abs(");
                break;
        }
    }

    /**
     * JavaScript is enabled for pages loaded with the mathscribe asset folder as base URL.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_eq, container, false);
        activity = getActivity();
        //get webView for fancy maths displays:
        webView = v.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Only webView has to exist at this point. The input fields and spinner are not touched by
        // showExample.
        showExample();

        formatter = new MathMlConverter();
        //bool stores state: display or not display webView:
        webViewCheckBox = v.findViewById(R.id.checkbox_webview);
        inverseMode = false; //default is non inverse trig mode
        relationSpinner = v.findViewById(R.id.spinnerEqual);
        //Create the String arrays for spinner adapters:
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                activity, R.array.inequality_array, android.R.layout.simple_spinner_item);
        //Apply the adapters to the spinners:
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        relationSpinner.setAdapter(adapter);

        //re color some buttons, CLR and DEL lead to red, GO to blue, INV to red, others inherit.
        //get reference to buttons for later color adjust:
        Button clr = v.findViewById(R.id.button_clr);
        Button del = v.findViewById(R.id.button_del);

        invButton = v.findViewById(R.id.button_inv);
        goButton = v.findViewById(R.id.button_go);
        sinButton = v.findViewById(R.id.button_sin);
        cosButton = v.findViewById(R.id.button_cos);
        tanButton = v.findViewById(R.id.button_tan);
        //and set listener once:
        v.findViewById(R.id.button_ln).setOnClickListener(this);
        v.findViewById(R.id.button_exp).setOnClickListener(this);
        v.findViewById(R.id.button_square_root).setOnClickListener(this);
        v.findViewById(R.id.button_power).setOnClickListener(this);

        v.findViewById(R.id.button_sin).setOnClickListener(this);
        v.findViewById(R.id.button_cos).setOnClickListener(this);
        v.findViewById(R.id.button_tan).setOnClickListener(this);
        v.findViewById(R.id.button_open_par).setOnClickListener(this);

        v.findViewById(R.id.button_sinh).setOnClickListener(this);
        v.findViewById(R.id.button_cosh).setOnClickListener(this);
        v.findViewById(R.id.button_tanh).setOnClickListener(this);
        v.findViewById(R.id.button_close_par).setOnClickListener(this);

        v.findViewById(R.id.button_1).setOnClickListener(this);
        v.findViewById(R.id.button_2).setOnClickListener(this);
        v.findViewById(R.id.button_3).setOnClickListener(this);
        v.findViewById(R.id.button_plus).setOnClickListener(this);

        v.findViewById(R.id.button_4).setOnClickListener(this);
        v.findViewById(R.id.button_5).setOnClickListener(this);
        v.findViewById(R.id.button_6).setOnClickListener(this);
        v.findViewById(R.id.button_minus).setOnClickListener(this);

        v.findViewById(R.id.button_7).setOnClickListener(this);
        v.findViewById(R.id.button_8).setOnClickListener(this);
        v.findViewById(R.id.button_9).setOnClickListener(this);
        v.findViewById(R.id.button_multiply).setOnClickListener(this);

        v.findViewById(R.id.button_0).setOnClickListener(this);
        v.findViewById(R.id.button_pi).setOnClickListener(this);
        v.findViewById(R.id.button_e).setOnClickListener(this);
        v.findViewById(R.id.button_divide).setOnClickListener(this);

        v.findViewById(R.id.button_x).setOnClickListener(this);
        v.findViewById(R.id.button_i).setOnClickListener(this);

        v.findViewById(R.id.button_open_bra).setOnClickListener(this);
        v.findViewById(R.id.button_close_bra).setOnClickListener(this);
        v.findViewById(R.id.button_clr).setOnClickListener(this);
        v.findViewById(R.id.button_del).setOnClickListener(this);

        v.findViewById(R.id.button_dot).setOnClickListener(this);
        v.findViewById(R.id.button_vertical_bar).setOnClickListener(this);
        v.findViewById(R.id.button_semi_column).setOnClickListener(this);
        v.findViewById(R.id.button_go).setOnClickListener(this);
        v.findViewById(R.id.button_inv).setOnClickListener(this);
        v.findViewById(R.id.button_abs).setOnClickListener(this);

        clr.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        clr.setTextColor(Color.WHITE);
        del.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        del.setTextColor(Color.WHITE);
        invButton.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        invButton.setTextColor(Color.WHITE);
        goButton.getBackground().setColorFilter(Color.BLUE, PorterDuff.Mode.MULTIPLY);
        goButton.setTextColor(Color.WHITE);
        //get language to pass to analysis engine:
        language = activity.getResources().getConfiguration().locale.getLanguage();
        parser = new FunctionParser();

        firstInput = v.findViewById(R.id.editText1);
        secondInput = v.findViewById(R.id.editText2);
        progressBar = v.findViewById(R.id.progressBar1);
        //stop system keyboard in order to show only custom one:
        disableSoftInput(firstInput);
        disableSoftInput(secondInput);
        // Every change, including keypad inserts and DEL, re-parses this side and may re-render
        // the preview.
        firstInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                onFirstInputChanged();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        secondInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                onSecondInputChanged();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        //for the equal (=, <, <=, >, >=) spinner:
        relationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onRelationChanged();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            } //nothing to do
        });
        //for equation display switch button:
        webViewCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if (checked) {//display the equation:
                    webView.setVisibility(View.VISIBLE);
                    //refresh everything, since updates are skipped while hidden:
                    onRelationChanged();
                    onFirstInputChanged();
                    onSecondInputChanged();
                } else webView.setVisibility(View.GONE);
            }
        });
//read the preference value (display or not display):
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Defaults to true, so the preview is shown on first run.
        boolean showWebView = prefs.getBoolean("EQ_DISPLAY", true); //def is true
        webViewCheckBox.setChecked(showWebView);  //init the checkbox
        return v;
    }
}
