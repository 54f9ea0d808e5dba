/*
 * Drives each maths tab's keypad through Screens and reads the data last passed to the tab's
 * WebView through Robolectric's shadow. The expected previews: an unfinished input shows its last
 * readable form followed by <mi>...</mi>, and empty boxes show the tab's hint string. The function
 * test also checks that unticking the display box hides the preview, is saved as FUNC_DISPLAY on
 * pause, and is still in force in a newly started activity.
 */
package com.syronex.syronex_eclair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each maths tab's keypad and its MathML preview, on the running activity. */
@RunWith(RobolectricTestRunner.class)
public class KeypadPreviewTest {

    /**
     * Only the latest loadDataWithBaseURL call is seen. The tests check it with contains, so the
     * page around the MathML does not matter.
     */
    private static String preview(View tab) {
        return shadowOf((WebView) tab.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
    }

    private static String text(View tab, int box) {
        return ((EditText) tab.findViewById(box)).getText().toString();
    }

    /**
     * button_inv turns the sin key into asin, and the key reads sin again once asin has been
     * typed. The trailing + leaves asin(x) as the last readable form, followed by the marker, and
     * del removes both the + and the marker.
     */
    @Test
    public void functionKeypadEditsTheFocusedBoxAndPreviewsIt() {
        Screens screens = new Screens();
        View tab = screens.tab(0, FunctionFragment.class);
        screens.type(tab, R.id.editText1, R.id.button_inv);
        Button sin = tab.findViewById(R.id.button_sin);
        assertEquals("asin", sin.getText().toString());
        screens.type(tab, R.id.editText1, R.id.button_sin, R.id.button_x, R.id.button_close_par, R.id.button_plus);
        assertEquals("asin(x)+", text(tab, R.id.editText1));
        assertEquals("sin", sin.getText().toString());
        assertTrue(preview(tab), preview(tab).contains(
                "<math><mrow><mi>asin</mi><mo>(</mo><mi>x</mi><mo>)</mo></mrow><mi>...</mi></math>"));

        screens.type(tab, R.id.editText1, R.id.button_del);
        assertTrue(preview(tab), preview(tab).contains("<math><mrow><mi>asin</mi><mo>(</mo><mi>x</mi><mo>)</mo></mrow></math>"));
        screens.type(tab, R.id.editText2, R.id.button_open_bra, R.id.button_infinite);
        assertEquals("[∞", text(tab, R.id.editText2));
        screens.type(tab, R.id.editText1, R.id.button_clr);
        assertEquals("", text(tab, R.id.editText1));
        assertTrue(preview(tab).contains(screens.activity.getString(R.string.funcHint)));

        ((CheckBox) tab.findViewById(R.id.checkbox_webview)).setChecked(false);
        // Unticking hides the WebView with GONE. controller.pause() is what writes the preference,
        // and a new Screens then starts a second activity that reads it and opens with the preview
        // hidden.
        assertEquals(View.GONE, tab.findViewById(R.id.webView).getVisibility());
        screens.controller.pause();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(screens.activity).getBoolean("FUNC_DISPLAY", true));
        assertEquals(View.GONE, new Screens().tab(0, FunctionFragment.class).findViewById(R.id.webView).getVisibility());
    }

    /**
     * The bounds [0;π] are expected as the lower and upper parts of an msubsup. With both boxes
     * cleared, the hint shows. Retyping x with no bounds leaves both bound slots as an empty
     * <mi></mi>.
     */
    @Test
    public void integralPreviewShowsTheBounds() {
        Screens screens = new Screens();
        View tab = screens.tab(1, IntegralFragment.class);
        screens.type(tab, R.id.editText3, R.id.button_x);
        screens.type(tab, R.id.editText4, R.id.button_open_bra, R.id.button_0, R.id.button_semi_column,
                R.id.button_pi, R.id.button_close_bra);
        assertTrue(preview(tab), preview(tab).contains("<math><msubsup><mo>&int;</mo><mi><mn>0</mn></mi>"
                + "<mi><mi>&pi;</mi></mi></msubsup><mi>x</mi><mi>dx</mi></math>"));

        // cleared, the hint shows; the same integral typed again replaces it
        screens.type(tab, R.id.editText4, R.id.button_clr);
        screens.type(tab, R.id.editText3, R.id.button_clr);
        assertTrue(preview(tab).contains(screens.activity.getString(R.string.intHint)));
        screens.type(tab, R.id.editText3, R.id.button_x);
        assertTrue(preview(tab), preview(tab).contains("<mi></mi></msubsup><mi>x</mi><mi>dx</mi></math>"));
    }

    /**
     * Position 1 of the spinner is ≤. Screens.idle runs the selection listener before typing, so
     * the preview already uses the new relation. Typing i on the right side keeps the earlier 2
     * with the marker, and a right side left empty previews as <mi>0</mi>.
     */
    @Test
    public void equationPreviewShowsTheChosenRelation() {
        Screens screens = new Screens();
        View tab = screens.tab(2, EquationFragment.class);
        ((Spinner) tab.findViewById(R.id.spinnerEqual)).setSelection(1); // ≤
        Screens.idle();
        screens.type(tab, R.id.editText1, R.id.button_x);
        screens.type(tab, R.id.editText2, R.id.button_2);
        assertTrue(preview(tab), preview(tab).contains("<math><mi>x</mi><mo>&le;</mo><mn>2</mn></math>"));

        // an inequation refuses i: the right side keeps its last form, marked
        screens.type(tab, R.id.editText2, R.id.button_i);
        assertTrue(preview(tab), preview(tab).contains("<mo>&le;</mo><mn>2</mn><mi>...</mi></math>"));

        // cleared, the hint shows; the same side typed again replaces it
        screens.type(tab, R.id.editText2, R.id.button_clr);
        screens.type(tab, R.id.editText1, R.id.button_clr);
        assertTrue(preview(tab).contains(screens.activity.getString(R.string.eqHint)));
        screens.type(tab, R.id.editText1, R.id.button_x);
        assertTrue(preview(tab), preview(tab).contains("<math><mi>x</mi><mo>&le;</mo><mi>0</mi></math>"));
    }
}
