/*
 * Calls FunctionParser directly on strings. A MainActivity is started first only so that AppHelper
 * has an activity for strings and alerts. Accepted input must come back rewritten as
 * space-separated tokens. Each refused input is checked twice: the call must return "", and the
 * latest AlertDialog must hold the expected message, which is often prefixed or followed by the
 * offending token.
 */
package com.syronex.syronex_eclair;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The checks that the previews and GO rest on, with the alerts that they show. */
@RunWith(RobolectricTestRunner.class)
public class FunctionParserTest {
    private final FunctionParser parser = new FunctionParser();
    private MainActivity activity;

    @Before
    public void start() {
        activity = new Screens().activity;
    }

    private String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * The function case returns "" on refusal, so the alert's text is the only way to tell one
     * refusal from another.
     */
    private void assertFunctionAlert(String expected, String function) {
        assertEquals("", parser.checkFunction(function));
        assertEquals(expected, alert());
    }

    private void assertIntervalAlert(String expected, String interval) {
        assertEquals("", parser.parseIntervalChecked(interval, true));
        assertEquals(expected, alert());
    }

    /**
     * The expected rewriting: implicit products get an explicit * (2x becomes 2 * x), √ becomes
     * sqrt, π becomes %pi and e becomes %e. sin^2(x) becomes ( ( sin ( x ) ) ^ 2 ), and each |…|
     * pair becomes abs ( … ).
     */
    @Test
    public void functionsAreRewrittenAsTokens() {
        assertEquals("2 * x + sqrt ( x ) - %pi", parser.checkFunction("2x+√(x)-π"));
        assertEquals("( ( sin ( x ) ) ^ 2 )", parser.checkFunction("sin^2(x)"));
        assertEquals("abs ( x ) + abs ( x - 1 )", parser.checkFunction("|x|+|x-1|"));
        assertEquals("%e ^ ( x )", parser.parseFunctionQuietly("e^(x)"));
    }

    /**
     * Where a message names a token, the token comes first, for example "+" then cannotBeFollowed
     * then "*" for x+*2. parseFunctionQuietly gives "" for a trailing operator, just as
     * checkFunction does.
     */
    @Test
    public void badFunctionsAreRefusedWithTheirMessage() {
        assertFunctionAlert(activity.getString(R.string.specifyFunction), "");
        assertFunctionAlert(activity.getString(R.string.badParenthesis), "(x+1");
        assertFunctionAlert(activity.getString(R.string.badParenthesis), "x)+(1");
        assertFunctionAlert("foo" + activity.getString(R.string.unknownFunc), "foo(x)");
        assertFunctionAlert("*" + activity.getString(R.string.notAllowedFirstOperator), "*x");
        assertFunctionAlert("-" + activity.getString(R.string.notAllowedLastOperator), "x-");
        assertFunctionAlert("+" + activity.getString(R.string.cannotBeFollowed) + "*", "x+*2");
        assertFunctionAlert("ln" + activity.getString(R.string.toBeFollowed), "ln2x");
        assertFunctionAlert("sin" + activity.getString(R.string.toBeFollowedWithPower) + "sin^3(x)", "sin^2x");
        assertFunctionAlert(activity.getString(R.string.constantFunc), "2+3");
        assertFunctionAlert(activity.getString(R.string.vertical_bars_error), "|x");
        assertFunctionAlert("∞" + activity.getString(R.string.notAllowed), "x+∞");
        assertFunctionAlert("i" + activity.getString(R.string.notAllowed), "x*i");
        assertEquals("", parser.parseFunctionQuietly("x+"));
    }

    /**
     * An empty side is read as "0". checkExpression keeps i as %i, while checkSecondOrder refuses
     * both i and ";". ∞ is refused here as well, through the notAllowed message.
     */
    @Test
    public void sidesOfEquationsAndInequations() {
        assertEquals("0", parser.checkExpression(""));
        assertEquals("2 * %i", parser.checkExpression("2i"));
        assertEquals("", parser.checkSecondOrder("2i"));
        assertEquals(activity.getString(R.string.iNotAllowed), alert());
        assertEquals("", parser.checkExpression("x+∞"));
        assertEquals("∞" + activity.getString(R.string.notAllowed), alert());
        assertEquals("", parser.checkSecondOrder("x;2"));
        assertEquals(";" + activity.getString(R.string.notAllowed), alert());
    }

    /**
     * The expected form is [end,lower,upper,end], with cpar for a bracket that closes the end and
     * opar for one that opens it. +∞ and ∞ become inf and -∞ becomes minf. With true, an empty
     * interval comes back as the whole line, while parseIntervalQuietly with true gives "". With
     * false, [π/2;∞] keeps cpar at its infinite end.
     */
    @Test
    public void intervalsAreRewrittenWithTheirEnds() {
        assertEquals("[cpar,0,1,cpar]", parser.parseIntervalChecked("[0;1]", true));
        assertEquals("[opar,- 1,inf,opar]", parser.parseIntervalChecked("]-1;+∞[", true));
        assertEquals("[opar,minf,inf,opar]", parser.parseIntervalChecked("", true));
        assertEquals("[cpar,%pi / 2,inf,cpar]", parser.parseIntervalChecked("[π/2;∞]", false));
        assertEquals("", parser.parseIntervalQuietly("", true));
    }

    /**
     * Each bad interval is refused with its own message. ∞ as a lower bound and -∞ as an upper
     * bound each have a dedicated one. A bound that mixes ∞ into an expression is quoted in
     * tokenised form between bound1 and bound2, as in "2 + ∞".
     */
    @Test
    public void badIntervalsAreRefusedWithTheirMessage() {
        assertIntervalAlert(activity.getString(R.string.startInterval), "0;1]");
        assertIntervalAlert(activity.getString(R.string.endInterval), "[0;1");
        assertIntervalAlert(activity.getString(R.string.semicolumn), "[01]");
        assertIntervalAlert(activity.getString(R.string.oneSemicolumn), "[0;1;2]");
        assertIntervalAlert(activity.getString(R.string.lowerBound), "[;1]");
        assertIntervalAlert(activity.getString(R.string.upperBound), "[0;]");
        assertIntervalAlert(activity.getString(R.string.plusInfinity), "[∞;1]");
        assertIntervalAlert(activity.getString(R.string.minusInfinity), "[0;-∞]");
        assertIntervalAlert("x" + activity.getString(R.string.notAllowed), "[x;1]");
        assertIntervalAlert(activity.getString(R.string.bound1) + "2 + ∞" + activity.getString(R.string.bound2), "[2+∞;3]");
    }
}
