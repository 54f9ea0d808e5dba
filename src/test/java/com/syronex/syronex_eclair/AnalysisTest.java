/*
 * Each test builds a fresh Screens, shows one maths tab and types both boxes through its keypad
 * buttons. The answered cases then start an AnalysisServer on port 8080 and press GO; Screens.go
 * waits until the GO button is enabled again, and the text of the PDF handed to the viewer is
 * checked. The refused cases never start a server and check the alert, the toast, the progress bar
 * and the started activities instead. The server field is set only by analysedText and stays null
 * elsewhere, so stopServer has nothing to stop in those tests.
 */
package com.syronex.syronex_eclair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import analysis.AnalysisServer;

/** GO on the three maths tabs, against the analysis server stand-in on syronex_url's port. */
@RunWith(RobolectricTestRunner.class)
public class AnalysisTest {
    private HttpServer server;

    /**
     * Stopping with a delay of 0 releases port 8080 at once, so the next test's
     * AnalysisServer.start can bind it again instead of failing on a port still in use.
     */
    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /**
     * The server is started here, after typing and just before GO, so a test that never calls this
     * method has nothing listening on the port. The PDF is read through viewedFile, which also
     * asserts the chooser's inner intent type and content URI, and PDFTextStripper returns the
     * text of every page.
     */
    private String analysedText(Screens screens, View tab) throws Exception {
        server = AnalysisServer.start(8080);
        screens.go(tab);
        try (PDDocument pdf = Loader.loadPDF(screens.viewedFile())) {
            return new PDFTextStripper().getText(pdf);
        }
    }

    /**
     * Reads the message of the most recent AlertDialog, such as one built by AppHelper.showAlert
     * with the activity that MainActivity registered.
     */
    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Types x^2+2x+1 on [0;1]. The expected limit at the upper end is f(1) = 1 + 2 + 1 = 4.
     */
    @Test
    public void functionGoOpensTheStudyOfTheTypedFunction() throws Exception {
        Screens screens = new Screens();
        View tab = screens.tab(0, FunctionFragment.class);
        screens.type(tab, R.id.editText1, R.id.button_x, R.id.button_power, R.id.button_2, R.id.button_plus,
                R.id.button_2, R.id.button_x, R.id.button_plus, R.id.button_1);
        screens.type(tab, R.id.editText2, R.id.button_open_bra, R.id.button_0, R.id.button_semi_column,
                R.id.button_1, R.id.button_close_bra);
        String text = analysedText(screens, tab);
        assertTrue(text, text.contains("Derivative: f'(x) = 2*x+2"));
        assertTrue(text, text.contains("Limit at the upper end 1: 4"));
    }

    /**
     * The integral of x^2 from 0 to 1 is 1^3/3 - 0 = 1/3.
     */
    @Test
    public void integralGoSendsTheBoundsOfADefiniteIntegral() throws Exception {
        Screens screens = new Screens();
        View tab = screens.tab(1, IntegralFragment.class);
        screens.type(tab, R.id.editText3, R.id.button_x, R.id.button_power, R.id.button_2);
        screens.type(tab, R.id.editText4, R.id.button_open_bra, R.id.button_0, R.id.button_semi_column,
                R.id.button_1, R.id.button_close_bra);
        String text = analysedText(screens, tab);
        assertTrue(text, text.contains("Value: 1/3"));
    }

    /**
     * editText4 is left empty, so no bounds are typed and the expected result is an antiderivative
     * instead of a value.
     */
    @Test
    public void integralWithoutLimitsIsIndefinite() throws Exception {
        Screens screens = new Screens();
        View tab = screens.tab(1, IntegralFragment.class);
        screens.type(tab, R.id.editText3, R.id.button_x, R.id.button_power, R.id.button_2);
        String text = analysedText(screens, tab);
        assertTrue(text, text.contains("Antiderivative: F(x) = x^3/3"));
    }

    /**
     * x^2+2x+1 = 4 becomes x^2+2x-3 = 0, that is (x+3)(x-1) = 0, so the expected roots are -3 and
     * 1.
     */
    @Test
    public void equationGoOpensItsSolutions() throws Exception {
        Screens screens = new Screens();
        View tab = screens.tab(2, EquationFragment.class);
        screens.type(tab, R.id.editText1, R.id.button_x, R.id.button_power, R.id.button_2, R.id.button_plus,
                R.id.button_2, R.id.button_x, R.id.button_plus, R.id.button_1);
        screens.type(tab, R.id.editText2, R.id.button_4);
        String text = analysedText(screens, tab);
        assertTrue(text, text.contains("Solutions: [x = -3,x = 1]"));
    }

    /**
     * x^2-1 > 0 holds outside [-1;1], which gives the two ranges x < -1 and x > 1 expected in the
     * solution set.
     */
    @Test
    public void inequationGoSendsTheChosenRelation() throws Exception {
        Screens screens = new Screens();
        View tab = screens.tab(2, EquationFragment.class);
        ((Spinner) tab.findViewById(R.id.spinnerEqual)).setSelection(4); // >
        screens.type(tab, R.id.editText1, R.id.button_x, R.id.button_power, R.id.button_2, R.id.button_minus,
                R.id.button_1);
        screens.type(tab, R.id.editText2, R.id.button_0);
        String text = analysedText(screens, tab);
        assertTrue(text, text.contains("Solution set: [[x < -1],[x > 1]]"));
    }

    /**
     * No server runs in this test, so the download cannot succeed. The test expects the webError
     * alert and no viewer among the started activities.
     */
    @Test
    public void noAnswerShowsTheWebErrorAndGivesGoBack() throws Exception {
        Screens screens = new Screens();
        View tab = screens.tab(0, FunctionFragment.class);
        screens.type(tab, R.id.editText1, R.id.button_x);
        screens.go(tab);
        assertEquals(screens.activity.getString(R.string.webError), alertMessage());
        assertNull(shadowOf(screens.activity).getNextStartedActivity());
    }

    /**
     * button_go is pressed as the last key of type, so no waiting is needed. The trailing + is
     * refused before anything is sent, and the progress bar never becomes visible.
     */
    @Test
    public void badFunctionShowsItsAlertAndSendsNothing() {
        Screens screens = new Screens();
        View tab = screens.tab(0, FunctionFragment.class);
        screens.type(tab, R.id.editText1, R.id.button_x, R.id.button_plus, R.id.button_go);
        assertEquals("+" + screens.activity.getString(R.string.notAllowedLastOperator), alertMessage());
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.progressBar1).getVisibility());
    }

    /**
     * Both permissions are denied before GO, so GO requests them. The test answers that request
     * itself by calling onRequestPermissionsResult with one DENIED result for each requested
     * permission. Screens.idle then runs the posted work, so the explaining toast exists before it
     * is checked.
     */
    @Test
    public void deniedPermissionsExplainThatNoAnalysisIsMade() {
        Screens screens = new Screens();
        shadowOf(screens.activity.getApplication()).denyPermissions(
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        View tab = screens.tab(0, FunctionFragment.class);
        screens.type(tab, R.id.editText1, R.id.button_x, R.id.button_go);

        ShadowActivity.PermissionsRequest request = shadowOf(screens.activity).getLastRequestedPermission();
        screens.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Screens.idle();
        assertEquals(screens.activity.getString(R.string.explain_no_analysis), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.progressBar1).getVisibility());
    }
}
