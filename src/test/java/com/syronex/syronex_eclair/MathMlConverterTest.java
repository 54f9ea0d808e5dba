/*
 * Runs without Robolectric, feeding MathMlConverter the space-separated tokens that FunctionParser
 * emits. The expected MathML uses msup for ^, &sdot; for *, mfrac for / with the dividend's
 * parentheses dropped, msqrt for sqrt, bars for abs and entities for %pi. The second argument is
 * true for an integrand, and text that cannot be read gives "".
 */
package com.syronex.syronex_eclair;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MathMlConverterTest {
    private final MathMlConverter converter = new MathMlConverter();

    @Test
    public void operatorsFollowTheirPrecedence() {
        assertEquals("<mrow><mrow><msup><mrow><mi>x</mi></mrow><mrow><mn>2</mn></mrow></msup><mo>+</mo>"
                + "<mrow><mn>2</mn><mo>&sdot;</mo><mi>x</mi></mrow></mrow><mo>+</mo><mn>1</mn></mrow>",
                converter.convert("x ^ 2 + 2 * x + 1", false));
        assertEquals("<mrow><mi>x</mi><mo>-</mo><mo>(</mo><mrow><mi>x</mi><mo>+</mo><mn>1</mn></mrow><mo>)</mo></mrow>",
                converter.convert("x - ( x + 1 )", false));
        assertEquals("<mfrac><mrow><mrow><mi>x</mi><mo>+</mo><mn>1</mn></mrow></mrow><mrow><mn>2</mn></mrow></mfrac>",
                converter.convert("( x + 1 ) / 2", false));
    }

    @Test
    public void functionsConstantsAndSigns() {
        assertEquals("<mrow><msqrt><mrow><mi>&pi;</mi></mrow></msqrt></mrow>", converter.convert("sqrt ( %pi )", false));
        assertEquals("<mrow><mo>|</mo><mi>x</mi><mo>|</mo></mrow>", converter.convert("abs ( x )", false));
        assertEquals("<mrow><mo>-</mo><mo>(</mo><mrow><mi>x</mi><mo>+</mo><mi>e</mi></mrow><mo>)</mo></mrow>",
                converter.convert("- ( x + %e )", false));
    }

    /**
     * With true, a top-level sum such as x + 1 is wrapped in plain parentheses outside its mrow,
     * while a single x is left bare.
     */
    @Test
    public void integrandsWithATopLevelSumAreBracketed() {
        assertEquals("(<mrow><mi>x</mi><mo>+</mo><mn>1</mn></mrow>)", converter.convert("x + 1", true));
        assertEquals("<mi>x</mi>", converter.convert("x", true));
    }

    /**
     * A trailing operator, an unclosed parenthesis and an unknown token each give "".
     */
    @Test
    public void unreadableInputGivesNothing() {
        assertEquals("", converter.convert("x +", false));
        assertEquals("", converter.convert("( x", false));
        assertEquals("", converter.convert("x ?", false));
    }
}
