/*
 * Lets the user build an integrand and optional limits on an on-screen keypad, previews the
 * integral as MathML in a WebView, and on Go sends the checked expressions to a background
 * SearchTask. Keypad clicks in onClick edit whichever of the two inputs has focus, and each edit
 * fires a TextWatcher that reparses that field and calls renderIntegral, which reloads the WebView
 * only when the MathML changed. The MathML strings are state shared by showHint, the two update
 * methods, renderIntegral and onResume. Go validates both fields, goes through the network
 * permission flow and starts the task, and onLinkReady restores the buttons and opens the result.
 */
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

public class IntegralFragment extends Fragment implements View.OnClickListener, SearchTask.ResultListener
{
	private FunctionParser parser;
    private MathMlConverter mathMlBuilder;
    /**
     * Latest MathML built from the inputs; on a parse failure it keeps the last good value with an
     * ellipsis appended.
     */
    private String integrandMl;
    private String lowerBoundMl, upperBoundMl;
    /**
     * MathML last loaded into the WebView, compared with the fields above so renderIntegral can
     * skip reloads when nothing changed.
     */
    private String shownIntegrandMl;
    private String shownLowerMl, shownUpperMl;
    private EditText integrandInput, limitsInput;
    private WebView webView;
    /**
     * One-shot flag: when set, the next sin, cos or tan press inserts the inverse function and
     * clears it.
     */
    private boolean inverseMode;
    private CheckBox showWebCheckBox;
    private Button invButton, goButton;
    private Button sinButton, cosButton, tanButton;
    /**
     * Set only when Go passes validation and read by startAnalysis, which may run later after the
     * permission dialog returns.
     */
    private String integrandExpr; // Expression
    private String limitsExpr; // Expression
    private String language;
    private ProgressBar progressBar;
    /**
     * Checked before each analysis; any that are not granted are requested with request code 64.
     */
    private final String[] permissions = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE};
    private Activity activity;

	/**
	 * Starting every MathML string as empty keeps the equals and endsWith calls in the render and
	 * update methods from seeing null.
	 */
	public IntegralFragment()
	{
        integrandMl = "";
        lowerBoundMl = "";
        upperBoundMl = "";
        shownIntegrandMl = "";
        shownLowerMl = "";
        shownUpperMl = "";
	}
	
	private void showHint()
	{
		// Loads a sample integral with empty limits as a placeholder while both inputs are empty.
		webView.loadDataWithBaseURL("file:///android_asset/mathscribe/", AppHelper.getHeader() + "<p style='color:#808080'>" +  
                AppHelper.getString2(R.string.intHint) + 
                "<math><msubsup><mo>&int;</mo><mi></mi><mi></mi></msubsup>" +
                "<mfrac><mrow><mn>1</mn><mo></mrow><mrow></mo><mrow><mn>1</mn><mo>+</mo>" +
                "<msup><mrow><mi>x</mi></mrow><mrow><mn>2</mn></mrow></msup></mrow></mrow></mfrac>" +
                		"<mi>dx</mi></math>" + "</p>" + AppHelper.getFooter(),
                "text/html", "utf-8", null);
        // Clearing these makes onResume show the hint rather than re-render an old integral, and
        // the next render replace the hint even with the integral shown before it.
        integrandMl = "";
        lowerBoundMl = "";
        upperBoundMl = "";
        shownIntegrandMl = "";
        shownLowerMl = "";
        shownUpperMl = "";
	}
	
	/**
	 * Saves the preview checkbox state so that onCreateView can restore it under the same
	 * INT_DISPLAY key.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("INT_DISPLAY", showWebCheckBox.isChecked());
		editor.apply();
	}
	
	private void deleteBeforeCaret()
	{
		// Works only on whichever of the two inputs holds focus, so DEL edits the field the user
		// last tapped.
		View view = activity.getCurrentFocus();
		if(view == null)
			return;
		if(view.getId() != R.id.editText3 && view.getId() != R.id.editText4)
			return;
		EditText editText = (EditText) view;
    	int start = editText.getSelectionStart();
    	int end = editText.getSelectionEnd();
    	// With a selection, the whole range is removed; the min and max guard against a selection
    	// made backwards, e.g. start 5 and end 2 still deletes 2..5.
    	if(start != end)
    	{
    		editText.getText().replace(Math.min(start, end), Math.max(start, end), "", 0, 0);
    		return;
    	}
    	// With the caret at position 0 there is nothing before it, so the press does nothing.
    	if(start <= 0)
    		return;
    	// Otherwise removes the single character just before the caret, e.g. caret 4 in "sin(x"
    	// removes "(" and leaves "sinx".
    	editText.getText().replace(start - 1, start, "", 0, 0);
	}
	
	/**
	 * Stops the system keyboard from opening on focus so input comes only from the keypad buttons.
	 */
	@SuppressLint("NewApi")
	private void disableSoftKeyboard(EditText edit)
	{
	    // From Lollipop on the method is public and is called directly.
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
	    {
	    	edit.setShowSoftInputOnFocus(false);
	    	return;
	    }
	    
	    // On older levels it is looked up by reflection; if the lookup or call throws, the
	    // exception is ignored and the soft keyboard keeps appearing.
	    try 
	    {
	        final Method method = EditText.class.getMethod(
	                "setShowSoftInputOnFocus"
	                , boolean.class);
	        method.setAccessible(true);
	        method.invoke(edit, false);
	    }
	    catch (Exception e) {}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_int, container, false);
		activity = getActivity();
		
		webView = view.findViewById(R.id.webView);
		// JavaScript is enabled so the page loaded from the mathscribe asset folder can render the
		// MathML.
		webView.getSettings().setJavaScriptEnabled(true);
        showHint();
		mathMlBuilder = new MathMlConverter();
		
		showWebCheckBox = view.findViewById(R.id.checkbox_webview);

	    inverseMode = false;

        Button clrButton = view.findViewById(R.id.button_clr);
        Button delButton = view.findViewById(R.id.button_del);
        invButton = view.findViewById(R.id.button_inv);
        goButton = view.findViewById(R.id.button_go);
        sinButton = view.findViewById(R.id.button_sin);
        cosButton = view.findViewById(R.id.button_cos);
        tanButton = view.findViewById(R.id.button_tan);

		// Every keypad button routes to onClick, which dispatches by view id.
		view.findViewById(R.id.button_ln).setOnClickListener(this);
		view.findViewById(R.id.button_exp).setOnClickListener(this);
		view.findViewById(R.id.button_square_root).setOnClickListener(this);
		view.findViewById(R.id.button_power).setOnClickListener(this);
		view.findViewById(R.id.button_sin).setOnClickListener(this);
		view.findViewById(R.id.button_cos).setOnClickListener(this);
		view.findViewById(R.id.button_tan).setOnClickListener(this);
		view.findViewById(R.id.button_open_par).setOnClickListener(this);
		view.findViewById(R.id.button_sinh).setOnClickListener(this);
		view.findViewById(R.id.button_cosh).setOnClickListener(this);
		view.findViewById(R.id.button_tanh).setOnClickListener(this);
		view.findViewById(R.id.button_close_par).setOnClickListener(this);
		view.findViewById(R.id.button_1).setOnClickListener(this);
		view.findViewById(R.id.button_2).setOnClickListener(this);
		view.findViewById(R.id.button_3).setOnClickListener(this);
		view.findViewById(R.id.button_plus).setOnClickListener(this);
		view.findViewById(R.id.button_4).setOnClickListener(this);
		view.findViewById(R.id.button_5).setOnClickListener(this);
		view.findViewById(R.id.button_6).setOnClickListener(this);
		view.findViewById(R.id.button_minus).setOnClickListener(this);
		view.findViewById(R.id.button_7).setOnClickListener(this);
		view.findViewById(R.id.button_8).setOnClickListener(this);
		view.findViewById(R.id.button_9).setOnClickListener(this);
		view.findViewById(R.id.button_multiply).setOnClickListener(this);
		view.findViewById(R.id.button_0).setOnClickListener(this);
		view.findViewById(R.id.button_pi).setOnClickListener(this);
		view.findViewById(R.id.button_e).setOnClickListener(this);
		view.findViewById(R.id.button_divide).setOnClickListener(this);
		view.findViewById(R.id.button_x).setOnClickListener(this);
		view.findViewById(R.id.button_infinite).setOnClickListener(this);
		view.findViewById(R.id.button_open_bra).setOnClickListener(this);
		view.findViewById(R.id.button_close_bra).setOnClickListener(this);
		view.findViewById(R.id.button_clr).setOnClickListener(this);
		view.findViewById(R.id.button_del).setOnClickListener(this);
		view.findViewById(R.id.button_dot).setOnClickListener(this);
		view.findViewById(R.id.button_vertical_bar).setOnClickListener(this);
		view.findViewById(R.id.button_semi_column).setOnClickListener(this);
		view.findViewById(R.id.button_go).setOnClickListener(this);
		view.findViewById(R.id.button_inv).setOnClickListener(this);
		view.findViewById(R.id.button_abs).setOnClickListener(this);

        // The MULTIPLY filter tints the existing button background instead of replacing it, so
        // CLR, DEL and INV look red and GO blue.
        clrButton.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        clrButton.setTextColor(Color.WHITE);
        delButton.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        delButton.setTextColor(Color.WHITE);
        invButton.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        invButton.setTextColor(Color.WHITE);
        goButton.getBackground().setColorFilter(Color.BLUE, PorterDuff.Mode.MULTIPLY);
        goButton.setTextColor(Color.WHITE);
        // The device language is passed on to SearchTask when an analysis starts.
        language = activity.getResources().getConfiguration().locale.getLanguage();
        parser = new FunctionParser();
        integrandInput = view.findViewById(R.id.editText3);
        limitsInput = view.findViewById(R.id.editText4);
        progressBar = view.findViewById(R.id.progressBar1);
        disableSoftKeyboard(integrandInput);
        disableSoftKeyboard(limitsInput);

        // Rebuilds the integrand preview after every edit, including those made by the keypad
        // through insertText and deleteBeforeCaret.
        integrandInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable editable)
            {
                updateIntegrand();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        limitsInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                updateLimits();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        // Turning the preview on rebuilds both parts at once, because the update methods return
        // early while the WebView is GONE and so missed any edits made meanwhile.
        showWebCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if(isChecked)
				{
			    	webView.setVisibility(View.VISIBLE);
					updateIntegrand();
					updateLimits();
				}
				else
				{
					webView.setVisibility(View.GONE);
				}
			}
        });
        
		// The listener is attached first so that restoring the saved state, which defaults to
		// shown, also sets the WebView visibility when it differs from the layout.
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
		boolean showWeb = sharedPref.getBoolean("INT_DISPLAY", true);
		showWebCheckBox.setChecked(showWeb);
        
		return view;
	}

    private void renderIntegral(boolean reload)
    {
        // Unless a reload is forced, the page is left alone when integrand and both bounds match
        // what is already shown, so edits that do not change the MathML cause no reload.
        if(!reload && shownIntegrandMl.equals(integrandMl) && shownLowerMl.equals(lowerBoundMl) && shownUpperMl.equals(upperBoundMl))
            return;
        
        // Each bound is wrapped in an mi element as the sub- and superscript of the integral sign,
        // and an empty bound gives an empty mi, which is how an indefinite integral appears.
        webView.loadDataWithBaseURL("file:///android_asset/mathscribe/", AppHelper.getHeader() + "<math><msubsup><mo>&int;</mo><mi>" + lowerBoundMl +
                "</mi><mi>" + upperBoundMl + "</mi></msubsup>" + integrandMl + "<mi>dx</mi></math>" +
                AppHelper.getFooter(), "text/html", "utf-8", null);
        // Recording what was loaded is what lets the comparison above skip identical redraws.
        shownIntegrandMl = integrandMl;
        shownLowerMl = lowerBoundMl;
        shownUpperMl = upperBoundMl;
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults)
    {
        boolean allGranted;

        // Code 64 is the one used by requestPermissionsAndAnalyse; the analysis starts only if
        // every result in that answer is granted.
        if(code == 64)
        {
            allGranted = true;

            for(int result : grantResults)
                if(result != PackageManager.PERMISSION_GRANTED)
                {
                    allGranted = false;
                    break;
                }
        }
        else
        {
            allGranted = true;
        }

        if(!allGranted)
        {
            Toast.makeText(activity, AppHelper.getString2(R.string.explain_no_analysis), Toast.LENGTH_SHORT).show();
            return;
        }

        startAnalysis();
    }

    private void requestPermissionsAndAnalyse()
    {
        List<String> toRequest = new ArrayList<>();

        // Collects only the permissions not yet granted; if none are missing the analysis starts
        // without any dialog.
        for(String perm : this.permissions)
            if(ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED)
                toRequest.add(perm);

        if(toRequest.size() == 0)
        {
            startAnalysis();
            return;
        }

        final String[] permissionArray = toRequest.toArray(new String[0]);
        boolean needsExplain = false;
        // The rationale check runs over all listed permissions, so one needing explanation is
        // enough to show the dialog before requesting.
        for(String perm : this.permissions)
            if(shouldShowRequestPermissionRationale(perm))
            {
                needsExplain = true;
                break;
            }

        // OK requests the missing permissions with code 64, whose answer arrives in
        // onRequestPermissionsResult; Cancel or dismissing the dialog only shows a toast and
        // starts nothing.
        if(needsExplain)
            new AlertDialog.Builder(activity).setTitle(AppHelper.getString2(R.string.request)).setMessage(
                    AppHelper.getString2(R.string.explain_internet_access))
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    requestPermissions(permissionArray, 64);
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Toast.makeText(activity, AppHelper.getString2(R.string.explain_no_analysis), Toast.LENGTH_SHORT).show();
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            Toast.makeText(activity, AppHelper.getString2(R.string.explain_no_analysis), Toast.LENGTH_SHORT).show();
                        }
                    }).create().show();
        else
            requestPermissions(permissionArray, 64);
    }

    private void updateIntegrand()
    {
        // While the preview is hidden nothing is parsed; the checkbox listener catches up when it
        // is turned back on.
        if(webView.getVisibility() == View.GONE)
            return;

        String integrandText = integrandInput.getText().toString();
        String limitsText = limitsInput.getText().toString();

        // With both inputs empty, the hint replaces the preview and all stored MathML is cleared.
        if(integrandText.length() == 0 && limitsText.length() == 0)
        {
            showHint();
            return;
        }

        String convertedIntegrand = "";
        // An empty integrand or a parse that yields an empty string both leave the converted value
        // empty, which counts as a failure below.
        if(integrandText.length() != 0)
        {
            String parseResult = parser.parseFunctionQuietly(integrandText);
            if(parseResult.length() != 0)
                convertedIntegrand = mathMlBuilder.convert(parseResult, true);
        }

        // On failure the last good MathML stays and gets one trailing ellipsis, e.g. typing "sin("
        // after "x" shows x followed by "...", and the endsWith test stops a second ellipsis on
        // the next bad keystroke.
        if(convertedIntegrand.length() == 0)
        {
            if(!integrandMl.endsWith("<mi>...</mi>"))
                integrandMl += "<mi>...</mi>";
        }
        else
        {
            integrandMl = convertedIntegrand;
        }

        renderIntegral(false);
    }

    private void updateLimits()
    {
        if(webView.getVisibility() == View.GONE)
            return;

        String integrandText = integrandInput.getText().toString();
        String limitsText = limitsInput.getText().toString();

        if(integrandText.length() == 0 && limitsText.length() == 0)
        {
            showHint();
            return;
        }

        String lowerConverted = "";
        String upperConverted = "";

        // Empty limits clear both bounds, giving an integral sign with no limits.
        if(limitsInput.getText().toString().length() == 0)
        {
            lowerBoundMl = "";
            upperBoundMl = "";
        }
        else
        {
            String parseResult = parser.parseIntervalQuietly(limitsInput.getText().toString(), false);
            if(parseResult.length() != 0)
            {
                // The parsed interval must split on commas into exactly four fields; fields 1 and
                // 2 are taken as the lower and upper bound, and any other count leaves both bounds
                // unconverted.
                String[] splitLimits = parseResult.split(",");
                if(splitLimits.length == 4)
                {
                    // The tokens minf and inf become minus and plus infinity entities; anything
                    // else goes through the MathML converter.
                    if(splitLimits[1].equals("minf"))
                        lowerConverted = "-&infin;";
                    else if(splitLimits[1].equals("inf"))
                        lowerConverted = "+&infin;";
                    else
                        lowerConverted = mathMlBuilder.convert(splitLimits[1], false);

                    if(splitLimits[2].equals("minf"))
                        upperConverted = "-&infin;";
                    else if(splitLimits[2].equals("inf"))
                        upperConverted = "+&infin;";
                    else
                        upperConverted = mathMlBuilder.convert(splitLimits[2], false);
                }
            }

            // If either bound failed, both keep their previous MathML with one ellipsis appended,
            // as for the integrand.
            if(lowerConverted.length() == 0 || upperConverted.length() == 0)
            {
                if(!lowerBoundMl.endsWith("<mi>...</mi>"))
                    lowerBoundMl += "<mi>...</mi>";
                if(!upperBoundMl.endsWith("<mi>...</mi>"))
                    upperBoundMl += "<mi>...</mi>";
            }
            else
            {
                lowerBoundMl = lowerConverted;
                upperBoundMl = upperConverted;
            }
        }

        renderIntegral(false);
    }

    private void insertText(String body)
    {
		View view = activity.getCurrentFocus();
		
		if(view == null)
			return;
		
		if(view.getId() != R.id.editText3 && view.getId() != R.id.editText4)
			return;
		
		EditText editText = (EditText) view;
		// An empty body clears the whole focused field, which is how CLR works.
		if(body.length() == 0)
			editText.setText("");
		else
		{
			// Otherwise the body replaces the current selection, or is inserted at the caret when
			// nothing is selected, e.g. with "x+1" and 1..2 selected, "*" gives "x*1".
			int start = editText.getSelectionStart();
			int end = editText.getSelectionEnd();
			editText.getText().replace(Math.min(start, end), 
	                Math.max(start, end), body, 0, body.length());
		}
    }
    
    /**
     * Relabels the three trig buttons and tints INV green while inverse mode is on, red when it is
     * off.
     */
    private void setInverseMode(boolean mode)
    {
    	if(mode)
    	{
    		sinButton.setText(R.string.asin);
    		cosButton.setText(R.string.acos);
    		tanButton.setText(R.string.atan);
            invButton.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
    	}
    	else
    	{
    		sinButton.setText(R.string.sin);
    		cosButton.setText(R.string.cos);
    		tanButton.setText(R.string.tan);
            invButton.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
    	}
    	inverseMode = mode;
    }
    
    private void startAnalysis()
    {
        // GO stays disabled with the progress bar visible until onLinkReady runs, so a second task
        // cannot be started meanwhile.
        goButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        new SearchTask().execute(integrandExpr, limitsExpr, 0, language, 1, this);
    }
    
	@Override
	public void onClick(View view)
	{
		int id = view.getId();
		
		if(id == R.id.button_ln)
		{
			insertText("ln(");
		}
		else if(id == R.id.button_exp)
		{
			insertText("e^(");
		}
		else if(id == R.id.button_square_root)
		{
			insertText("√(");
		}
		else if(id == R.id.button_power)
		{
			insertText("^");
		}
		else if(id == R.id.button_sin)
		{
			// An inverse function is inserted only once: inverse mode is switched off right after,
			// so the next press inserts the plain function again.
			if(inverseMode)
			{
				insertText("asin(");
				setInverseMode(false);
			}
			else
				insertText("sin(");
		}
		else if(id == R.id.button_cos)
		{
			if(inverseMode)
			{
				insertText("acos(");
				setInverseMode(false);
			}
			else
				insertText("cos(");
		}
		else if(id == R.id.button_tan)
		{
			if(inverseMode)
			{
				insertText("atan(");
				setInverseMode(false);
			}
			else
				insertText("tan(");
		}
		else if(id == R.id.button_open_par)
		{
			insertText("(");
		}
		else if(id == R.id.button_sinh)
		{
			insertText("sinh(");
		}
		else if(id == R.id.button_cosh)
		{
			insertText("cosh(");
		}
		else if(id == R.id.button_tanh)
		{
			insertText("tanh(");
		}
		else if(id == R.id.button_close_par)
		{
			insertText(")");
		}
		else if(id == R.id.button_1)
		{
			insertText("1");
		}
		else if(id == R.id.button_2)
		{
			insertText("2");
		}
		else if(id == R.id.button_3)
		{
			insertText("3");
		}
		else if(id == R.id.button_plus)
		{
			insertText("+");
		}
		else if(id == R.id.button_4)
		{
			insertText("4");
		}
		else if(id == R.id.button_5)
		{
			insertText("5");
		}
		else if(id == R.id.button_6)
		{
			insertText("6");
		}
		else if(id == R.id.button_minus)
		{
			insertText("-");
		}
		else if(id == R.id.button_7)
		{
			insertText("7");
		}
		else if(id == R.id.button_8)
		{
			insertText("8");
		}
		else if(id == R.id.button_9)
		{
			insertText("9");
		}
		else if(id == R.id.button_multiply)
		{
			insertText("*");
		}
		else if(id == R.id.button_0)
		{
			insertText("0");
		}
		else if(id == R.id.button_pi)
		{
			insertText("π");
		}
		else if(id == R.id.button_e)
		{
			insertText("e");
		}
		else if(id == R.id.button_divide)
		{
			insertText("/");
		}
		else if(id == R.id.button_x)
		{
			insertText("x");
		}
		else if(id == R.id.button_infinite)
		{
			insertText("∞");
		}
		else if(id == R.id.button_open_bra)
		{
			insertText("[");
		}
		else if(id == R.id.button_close_bra)
		{
			insertText("]");
		}
		else if(id == R.id.button_clr)
		{
			insertText("");
		}
		else if(id == R.id.button_del)
		{
			deleteBeforeCaret();
		}
		else if(id == R.id.button_dot)
		{
			insertText(".");
		}
		else if(id == R.id.button_vertical_bar)
		{
			insertText("|");
		}
		else if(id == R.id.button_semi_column)
		{
			insertText(";");
		}
		else if(id == R.id.button_inv)
		{
			setInverseMode(!inverseMode);
		}
		else if(id == R.id.button_abs)
		{
			insertText("abs(");
		}
		else if(id == R.id.button_go)
		{
			// An empty result from the check means the integrand was rejected, and nothing further
			// happens.
			integrandExpr = parser.checkFunction(integrandInput.getText().toString());
			if(integrandExpr.length() == 0)
				return;
			
			// Empty limits mean an indefinite integral
			if(limitsInput.getText().toString().length() == 0)
				limitsExpr = "";
			else
			{
				// Limits go through the checked parser; an empty result means they were rejected
				// and the analysis is not started.
				limitsExpr = parser.parseIntervalChecked(limitsInput.getText().toString(), false);
				if(limitsExpr.length() == 0)
					return;
			}

            requestPermissionsAndAnalyse();
		}
	}

    @Override
    public void onResume()
    {
        super.onResume();
        // When any MathML is stored the page is reloaded with reload forced, since the shown
        // copies already match and would otherwise skip the redraw.
        if(integrandMl.length() != 0 || lowerBoundMl.length() != 0 || upperBoundMl.length() != 0)
        {
            renderIntegral(true);
            return;
        }

        showHint();
    }

    @Override
    public void onLinkReady(String url, String path)
    {
        // Runs when the task finishes, restoring the progress bar and GO whether or not it
        // succeeded.
        progressBar.setVisibility(View.INVISIBLE);
        goButton.setEnabled(true);
    	
    	// An empty url together with an empty path signals that the search failed.
    	if(url.length() == 0 && path.length() == 0)
    	{
    		AppHelper.showAlert(AppHelper.getString2(R.string.webError));
    		return;
    	}

        // On success the url and path are handed to AppHelper.openPdf.
        AppHelper.openPdf(url, path);
    }
}
