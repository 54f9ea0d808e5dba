/*
 * Converts a plain infix formula such as "sin(x)+2*x^2" into a MathML fragment. %e, %pi and %i
 * stand for e, pi and i. convert runs three stages that share instance fields. tokenize fills
 * tokenCodes and numberLiterals. toPostfix reorders the codes into outputQueue with the
 * shunting-yard method. buildMathMl evaluates that postfix sequence onto two parallel stacks: one
 * holds MathML and one holds a plain-text form, and the text form decides where brackets are
 * needed. Each stage clears the fields it fills, so the stages must run in this order and an
 * instance handles one conversion at a time; any failure yields "".
 */
package com.syronex.syronex_eclair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A token code below 29 is the index of its pattern in tokenPatterns and tokenNames; a number
 * literal gets code 29 plus its index in numberLiterals.
 */
public class MathMlConverter {

    /**
     * Binding levels for the binary operator codes 17 to 21: + and - are 5, * and / are 10, ^ is
     * 15; the local ints only name the codes, and toPostfix looks up only these five keys.
     */
    private final HashMap<Integer, Integer> precedence = new HashMap<Integer, Integer>() {
        {
            int PLUS = 17;
            int MINUS = 18;
            put(PLUS, 5);
            put(MINUS, 5);
            int MUL = 19;
            int DIV = 20;
            put(MUL, 10);
            put(DIV, 10);
            put(21, 15); // POW
        }
    };

    /**
     * Decides ties between operators of equal precedence in toPostfix.
     */
    enum Associativity {LEFT, RIGHT}

    /**
     * Only ^ is right-associative, so 2^3^2 leaves both ^ on the stack, becomes postfix 2 3 2 ^ ^
     * and groups as 2^(3^2), while x-y-z pops the first - on the second and groups as (x-y)-z.
     */
    private final HashMap<Integer, Associativity> associativity = new HashMap<Integer, Associativity>() {
        {
            int PLUS = 17;
            int MINUS = 18;
            put(PLUS, Associativity.LEFT);
            put(MINUS, Associativity.LEFT);
            int MUL = 19;
            int DIV = 20;
            put(MUL, Associativity.LEFT);
            put(DIV, Associativity.LEFT);
            int POW = 21;
            put(POW, Associativity.RIGHT);
        }
    };

    /**
     * The list index is the token code and tokenize takes the first pattern that matches, so sinh,
     * cosh and tanh must stay ahead of sin, cos and tan or "sinh(x)" would split into "sin" and an
     * unknown "h". The number pattern takes a dot or a comma as separator, so "3,5" and "3." are
     * single literals.
     */
    private final List<String> tokenPatterns = Arrays.asList(
            "^(x)", // VAR_X
            "^(%e)", // VAR_E
            "^(ln)", // UNARY_FUNCTION_LN
            "^(asin)", // UNARY_FUNCTION_ARCSIN
            "^(acos)", // UNARY_FUNCTION_ARCCOS
            "^(atan)", // UNARY_FUNCTION_ARCTAN
            "^(sinh)", // UNARY_FUNCTION_SINH
            "^(cosh)", // UNARY_FUNCTION_COSH
            "^(tanh)", // UNARY_FUNCTION_TANH
            "^(abs)", // UNARY_FUNCTION_ABS
            "^(sin)", // UNARY_FUNCTION_SIN
            "^(cos)", // UNARY_FUNCTION_COS
            "^(tan)", // UNARY_FUNCTION_TAN
            "^(\\()", // OPEN_BRACKET
            "^(\\[)", // OPEN_BRACKET_SQ
            "^(\\))", // CLOSE_BRACKET
            "^(\\])", // CLOSE_BRACKET_SQ
            "^(\\+)", // PLUS
            "^(-)", // MINUS
            "^(\\*)", // MUL
            "^(/)", // DIV
            "^(\\^)", // POW
            "^(sqrt)", // SQRT
            "^(%pi)", // VAR_PI
            "^(%i)", // VAR_I
            "^(\\+)", // UNARY_PLUS
            "^(-)", // UNARY_MINUS
            "^(\\+)\\(", // UNARY_PLUS_BRACKET
            "^(-)\\(", // UNARY_MINUS_BRACKET
            "^([0-9]+[\\.,]?[0-9]*)" // VAR_NUMBER
    );

    /**
     * Text that buildMathMl prints for each code, also used for single-character bracket and sign
     * checks; a number prints its own text from numberLiterals instead of the entry at index 29.
     */
    private final List<String> tokenNames = Arrays.asList(
            "x", // VAR_X
            "e", // VAR_E
            "ln", // UNARY_FUNCTION_LN
            "asin", // UNARY_FUNCTION_ARCSIN
            "acos", // UNARY_FUNCTION_ARCCOS
            "atan", // UNARY_FUNCTION_ARCTAN
            "sinh", // UNARY_FUNCTION_SINH
            "cosh", // UNARY_FUNCTION_COSH
            "tanh", // UNARY_FUNCTION_TANH
            "abs", // UNARY_FUNCTION_ABS
            "sin", // UNARY_FUNCTION_SIN
            "cos", // UNARY_FUNCTION_COS
            "tan", // UNARY_FUNCTION_TAN
            "(", // OPEN_BRACKET
            "[", // OPEN_BRACKET_SQ
            ")", // CLOSE_BRACKET
            "]", // CLOSE_BRACKET_SQ
            "+", // PLUS
            "-", // MINUS
            "&InvisibleTimes;", // MUL
            "/", // DIV
            "^", // POW
            "sqrt", // SQRT
            "&pi;", // VAR_PI
            "i", // VAR_I
            "+", // UNARY_PLUS
            "-", // UNARY_MINUS
            "+", // UNARY_PLUS_BRACKET
            "-", // UNARY_MINUS_BRACKET
            "0" // VAR_NUMBER
    );

    /**
     * Postfix codes: toPostfix adds at the front with push and buildMathMl reads from the back
     * with removeLast, so the oldest code comes out first.
     */
    Deque<Integer> outputQueue = new LinkedList<>();
    /**
     * Pending operators, functions and open brackets during toPostfix; both kinds of open bracket
     * are stored as 13.
     */
    Stack<Integer> operatorStack = new Stack<>();

    /**
     * Parallel stacks that are always pushed and popped together; entry n of textStack is the
     * plain-text form of entry n of mathmlStack, used only for bracket decisions.
     */
    Stack<String> mathmlStack = new Stack<>();
    Stack<String> textStack = new Stack<>();
    /**
     * Text of each number in input order; code 29 + k refers to entry k.
     */
    List<String> numberLiterals = new ArrayList<>();

    /**
     * Output of tokenize; cleared when a token cannot be recognized, which convert treats as
     * failure.
     */
    List<Integer> tokenCodes = new ArrayList<>();

    /**
     * Evaluates outputQueue as postfix: operands push a fragment, and each operator pops its one
     * or two operands and pushes the combined fragment. It returns "" when an operator finds too
     * few operands, when a code has no case, or when more or less than one fragment remains.
     */
    private String buildMathMl(boolean removeFirstLevelBrackets) {
        if (outputQueue.isEmpty())
            return "";

        mathmlStack.clear();
        textStack.clear();

        int tokenCode;
        while (!outputQueue.isEmpty()) {
            // Taking from the back yields the codes in the order toPostfix produced them.
            tokenCode = outputQueue.removeLast();
            switch (tokenCode) {
                case 0:
                case 1:
                case 24:
                    // x, e and i print as identifiers whose text equals the name, so isAtom
                    // recognizes them.
                    mathmlStack.push("<mi>" + tokenNames.get(tokenCode) + "</mi>");
                    textStack.push(tokenNames.get(tokenCode));
                    break;
                case 23:
                    mathmlStack.push("<mi>" + tokenNames.get(tokenCode) + "</mi>");
                    // Pi prints as the &pi; entity but its text is "pi", the form isAtom matches.
                    textStack.push("pi");
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 10:
                case 11:
                case 12:
                    // Named functions print as name(argument) with the argument always in
                    // brackets.
                    if (mathmlStack.size() < 1)
                        return "";
                    String mathmlCurrentToken = mathmlStack.pop();
                    mathmlStack.push("<mrow><mi>" + tokenNames.get(tokenCode) + "</mi><mo>(</mo>" +
                            mathmlCurrentToken + "<mo>)</mo></mrow>");
                    String textCurrentToken = textStack.pop();
                    textStack.push(tokenNames.get(tokenCode) + "(" + textCurrentToken + ")");
                    break;
                case 9:
                    if (mathmlStack.size() < 1)
                        return "";
                    mathmlCurrentToken = mathmlStack.pop();
                    // Abs prints between vertical bars, but its text keeps the abs(...) form that
                    // isAbsCall checks.
                    mathmlStack.push("<mrow><mo>|</mo>" + mathmlCurrentToken + "<mo>|</mo></mrow>");
                    textCurrentToken = textStack.pop();
                    textStack.push(tokenNames.get(tokenCode) + "(" + textCurrentToken + ")");
                    break;
                case 17:
                    if (mathmlStack.size() < 2)
                        return "";
                    String mathmlLhs;
                    String mathmlRhs;
                    String textLhs;
                    String textRhs;
                    mathmlRhs = mathmlStack.pop();
                    mathmlLhs = mathmlStack.pop();
                    textRhs = textStack.pop();
                    textLhs = textStack.pop();
                    // The right side is bracketed when its text begins with a sign: "x+(-1)" gives
                    // postfix x 1 - + with right text "-1", printed as x+(-1).
                    if (textRhs.substring(0, 1).equals(tokenNames.get(17)) || textRhs.substring(0, 1).equals(tokenNames.get(18))
                            || textRhs.substring(0, 1).equals(tokenNames.get(19))) {
                        mathmlStack.push("<mrow>" + mathmlLhs
                                + "<mo>" + tokenNames.get(tokenCode) + "</mo><mo>(</mo>"
                                + mathmlRhs + "<mo>)</mo></mrow>");
                        textStack.push(textLhs + tokenNames.get(tokenCode) + "(" + textRhs + ")");
                    } else {
                        mathmlStack.push("<mrow>" + mathmlLhs
                                + "<mo>" + tokenNames.get(tokenCode) + "</mo>"
                                + mathmlRhs + "</mrow>");
                        textStack.push(textLhs + tokenNames.get(tokenCode) + textRhs);
                    }
                    break;
                case 18:
                    if (mathmlStack.size() < 2)
                        return "";
                    mathmlRhs = mathmlStack.pop();
                    mathmlLhs = mathmlStack.pop();
                    textRhs = textStack.pop();
                    textLhs = textStack.pop();
                    // A right side with a top-level + or - is bracketed, so x-(y+1) keeps its
                    // meaning while x-y and x-sin(x) stay plain.
                    if (isUnsplittable(textRhs)) {
                        mathmlStack.push("<mrow>" + mathmlLhs
                                + "<mo>" + tokenNames.get(tokenCode) + "</mo>"
                                + mathmlRhs + "</mrow>");
                        textStack.push(textLhs + tokenNames.get(tokenCode) + textRhs);
                    } else {
                        mathmlStack.push("<mrow>" + mathmlLhs
                                + "<mo>" + tokenNames.get(tokenCode) + "</mo><mo>(</mo>"
                                + mathmlRhs + "<mo>)</mo></mrow>");
                        textStack.push(textLhs + tokenNames.get(tokenCode) + "(" + textRhs + ")");
                    }
                    break;
                case 19:
                    if (mathmlStack.size() < 2)
                        return "";
                    mathmlRhs = mathmlStack.pop();
                    mathmlLhs = mathmlStack.pop();
                    textRhs = textStack.pop();
                    textLhs = textStack.pop();

                    // Each side with a top-level + or - gets its own brackets, as in (x+1)(x-1).
                    // &sdot; is used when either side's text starts with a digit, so 2*x shows a
                    // dot and x*sin(x) shows nothing.
                    if (!isUnsplittable(textRhs) || !isUnsplittable(textLhs)) {
                        // Only the right side splits, as in 2*(x+1); the left text "2" is a
                        // number, so the result prints as 2⋅(x+1).
                        if (isUnsplittable(textLhs)) {
                            if (!isNumber(textRhs) && !isNumber(textLhs))
                                mathmlStack.push("<mrow>" + mathmlLhs
                                        + "<mo>&InvisibleTimes;</mo><mo>(</mo>"
                                        + mathmlRhs + "<mo>)</mo></mrow>"); // UGLY PARENS
                            else
                                mathmlStack.push("<mrow>" + mathmlLhs
                                        + "<mo>&sdot;</mo><mo>(</mo>"
                                        + mathmlRhs + "<mo>)</mo></mrow>"); // UGLY PARENS
                            textStack.push(textLhs + tokenNames.get(tokenCode) + "(" + textRhs + ")"); // UGLY PARENS
                        } else if (isUnsplittable(textRhs)) {
                            // Only the left side splits, as in (x+1)*y, which prints with an
                            // invisible times.
                            if (!isNumber(textRhs) && !isNumber(textLhs))
                                mathmlStack.push("<mrow><mo>(</mo>" + mathmlLhs
                                        + "<mo>)</mo><mo>&InvisibleTimes;</mo>"
                                        + mathmlRhs + "</mrow>"); // UGLY PARENS
                            else
                                mathmlStack.push("<mrow><mo>(</mo>" + mathmlLhs
                                        + "<mo>)</mo><mo>&sdot;</mo>"
                                        + mathmlRhs + "</mrow>"); // UGLY PARENS
                            textStack.push("(" + textLhs + ")" + tokenNames.get(tokenCode) + textRhs); // UGLY PARENS
                        } else {
                            // Both sides split, as in (x+1)*(x-1).
                            if (!isNumber(textRhs) && !isNumber(textLhs))
                                mathmlStack.push("<mrow><mo>(</mo>" + mathmlLhs
                                        + "<mo>)</mo><mo>&InvisibleTimes;</mo><mo>(</mo>"
                                        + mathmlRhs + "<mo>)</mo></mrow>"); // UGLY PARENS x2
                            else
                                mathmlStack.push("<mrow><mo>(</mo>" + mathmlLhs
                                        + "<mo>)</mo><mo>&sdot;</mo><mo>(</mo>"
                                        + mathmlRhs + "<mo>)</mo></mrow>"); // UGLY PARENS x2
                            textStack.push("(" + textLhs + ")" + tokenNames.get(tokenCode) + "(" + textRhs + ")"); // UGLY PARENS x2
                        }
                    } else {
                        if (!isNumber(textRhs) && !isNumber(textLhs))
                            mathmlStack.push("<mrow>" + mathmlLhs
                                    + "<mo>&InvisibleTimes;</mo>"
                                    + mathmlRhs + "</mrow>");
                        else
                            mathmlStack.push("<mrow>" + mathmlLhs
                                    + "<mo>&sdot;</mo>"
                                    + mathmlRhs + "</mrow>");
                        // The text joins the two sides with &InvisibleTimes;, which holds no + or
                        // -, so a product counts as unsplittable in later checks.
                        textStack.push(textLhs + tokenNames.get(tokenCode) + textRhs);
                    }
                    break;
                case 20:
                    if (mathmlStack.size() < 2)
                        return "";
                    mathmlRhs = mathmlStack.pop();
                    mathmlLhs = mathmlStack.pop();
                    // A fraction needs no brackets in MathML because mfrac stacks its parts.
                    mathmlStack.push("<mfrac><mrow>" + mathmlLhs
                            + "</mrow><mrow>" + mathmlRhs
                            + "</mrow></mfrac>");
                    textRhs = textStack.pop();
                    textLhs = textStack.pop();
                    // The quotient's text is wrapped whole, so any + or - inside sits at depth 1
                    // and isUnsplittable treats the quotient as one unit.
                    textStack.push("(" + textLhs + "/" + textRhs + ")");
                    break;
                case 21:
                    if (mathmlStack.size() < 2)
                        return "";
                    mathmlRhs = mathmlStack.pop();
                    mathmlLhs = mathmlStack.pop();
                    textRhs = textStack.pop();
                    textLhs = textStack.pop();
                    // The base is bracketed unless it is a single atom or an abs call: x^2 stays
                    // plain, while (x+1)^2 and (sin(x))^2 get brackets.
                    if (isAtom(textLhs) || isAbsCall(textLhs))
                        mathmlStack.push("<msup><mrow>" + mathmlLhs
                                + "</mrow><mrow>" + mathmlRhs
                                + "</mrow></msup>");
                    else
                        mathmlStack.push("<msup><mrow><mo>(</mo>" + mathmlLhs
                                + "<mo>)</mo></mrow><mrow>" + mathmlRhs
                                + "</mrow></msup>");
                    // The text is bracketed on both sides, so a power has no top-level sign and
                    // counts as unsplittable.
                    textStack.push("(" + textLhs + ")^(" + textRhs + ")");
                    break;
                case 22:
                    if (mathmlStack.size() < 1)
                        return "";
                    mathmlCurrentToken = mathmlStack.pop();
                    // The radical bar already groups its argument, so no brackets are added.
                    mathmlStack.push("<mrow><msqrt><mrow>" + mathmlCurrentToken + "</mrow></msqrt></mrow>");
                    textCurrentToken = textStack.pop();
                    textStack.push(tokenNames.get(tokenCode) + "(" + textCurrentToken + ")");
                    break;
                case 25:
                case 26:
                    if (mathmlStack.size() < 1)
                        return "";
                    mathmlCurrentToken = mathmlStack.pop();
                    // A plain unary sign is printed before its operand without brackets, and its
                    // text starts with the sign, which later makes isUnsplittable return false for
                    // it.
                    mathmlStack.push("<mrow><mo>" + tokenNames.get(tokenCode) + "</mo>" + mathmlCurrentToken + "</mrow>");
                    textCurrentToken = textStack.pop();
                    textStack.push(tokenNames.get(tokenCode) + textCurrentToken);
                    break;
                case 27:
                case 28:
                    if (mathmlStack.size() < 1)
                        return "";
                    mathmlCurrentToken = mathmlStack.pop();
                    // A sign typed directly before a bracket keeps that bracket in the output, as
                    // in -(x+1).
                    mathmlStack.push("<mrow><mo>" + tokenNames.get(tokenCode) + "</mo><mo>(</mo>" + mathmlCurrentToken + "<mo>)</mo></mrow>");
                    textCurrentToken = textStack.pop();
                    textStack.push(tokenNames.get(tokenCode) + "(" + textCurrentToken + ")");
                    break;
                default: // VAR_NUMBER
                    // Codes below 29 with no case are brackets; an open bracket never closed
                    // reaches the output as 13 and lands here, so "(x" yields "".
                    if(tokenCode < 29)
                        return "";

                    if(tokenCode >= 29 + numberLiterals.size())
                        return "";

                    // For "2*x+3.5" numberLiterals is ["2","3.5"], so code 30 prints <mn>3.5</mn>.
                    mathmlStack.push("<mn>" + numberLiterals.get(tokenCode-29) + "</mn>");
                    textStack.push(numberLiterals.get(tokenCode-29));
            }
        }

        // More than one fragment means operands had no operator between them, as in "x2", which
        // tokenizes to x and 2.
        if(mathmlStack.size() != 1)
            return "";
        // When the flag is set and the whole result has a top-level + or -, it is wrapped in plain
        // parentheses placed outside the MathML tags.
        if (removeFirstLevelBrackets && !isUnsplittable(textStack.peek()))
            return "(" + mathmlStack.pop() + ")"; // UGLY PARENS
        return mathmlStack.pop();
    }

    /**
     * Scans s left to right, matching each pattern against the rest of the string and taking the
     * first match as the token. + and - are read as unary only where an operand is expected, that
     * is at the start and right after ( or [.
     */
    private void tokenize(String s) {
        tokenCodes.clear();
        numberLiterals.clear();
        int from = 0;
        // True at the start and after an opening bracket, the only places a sign is read as unary.
        boolean expectsOperand = true;
        while (from != -1 && from < s.length()) {
            // Find the token starting at from, append it to the list and move from
            // to the beginning of the next token. The first matching pattern wins.
            int length = 0;
            boolean tokenRecognized = false;

            // unary plus? (We process it before the rest in order to proceed to the next if necessary)
            if (expectsOperand) {
                // Patterns are compiled against the remaining substring on each step, so ^ anchors
                // each match at from.
                Matcher m = Pattern.compile(tokenPatterns.get(25)).matcher(s.substring(from));
                if (m.find() && !m.group(1).isEmpty()) {
                    length = m.group(1).length();

                    // Check if next is '(' or '['. If yes, handle as unary +(...)
                    from += length;
                    // The bracket form is chosen only when ( or [ follows and is not the last
                    // character, so "-(x)" gives 28 while "-x" gives 26.
                    if (from < s.length() - 1 && ((s.substring(from, from + 1).equals(tokenNames.get(13)) ||
                            s.substring(from, from + 1).equals(tokenNames.get(14)))))
                        tokenCodes.add(27); // UNARY_PLUS_BRACKET
                    else
                        tokenCodes.add(25); // UNARY_PLUS
                    // Clearing expectsOperand here means a second sign right after, as in --x, is
                    // read by the general loop as a binary operator.
                    expectsOperand = false;
                    tokenRecognized = true;
                }
            }

            // unary minus? (We process it before the rest in order to proceed to the next if necessary)
            if (expectsOperand && !tokenRecognized) {
                Matcher m = Pattern.compile(tokenPatterns.get(26)).matcher(s.substring(from));
                if (m.find() && !m.group(1).isEmpty()) {
                    length = m.group(1).length();

                    // Check if next is '(' or '['. If yes, handle as unary -(...)
                    from += length;
                    if (from < s.length() - 1 && ((s.substring(from, from + 1).equals(tokenNames.get(13)) ||
                            s.substring(from, from + 1).equals(tokenNames.get(14)))))
                        tokenCodes.add(28); // UNARY_MINUS_BRACKET
                    else
                        tokenCodes.add(26); // UNARY_MINUS
                    expectsOperand = false;
                    tokenRecognized = true;
                }
            }

            // Any + or - reaching this loop takes code 17 or 18, since those patterns come before
            // 25 to 28.
            if (!tokenRecognized)
                for (int i = 0; i < tokenPatterns.size(); ++i) {
                    Matcher m = Pattern.compile(tokenPatterns.get(i)).matcher(s.substring(from));
                    if (m.find() && !m.group(1).isEmpty()) {
                        // Token recognized, store it to the list
                        length = m.group(1).length();
                        from += length;
                        // Each number gets a fresh code so buildMathMl can find its text: the
                        // first literal is 29, the second 30, and so on.
                        if (i == 29) {
                            tokenCodes.add(i + numberLiterals.size());
                            numberLiterals.add(m.group(1));
                            expectsOperand = false;
                        } else {
                            tokenCodes.add(i);
                            // Only an opening bracket leaves room for a unary sign next; after a
                            // function name or an operator the next sign is binary.
                            expectsOperand = i == 13 || i == 14; // ( or [
                        }
                        tokenRecognized = true;
                        break;
                    }
                }
            // One unknown character, such as a tab or "y", empties tokenCodes, and convert returns
            // "".
            if (!tokenRecognized) {
                tokenCodes.clear();
                return; // unrecognized token, nothing can be handled
            }
        }
    }

    /**
     * True for text like "abs(x)"; "abs(x)+1" fails because isParenthesized needs the text to end
     * with a bracket.
     */
    private boolean isAbsCall(String text) {
        Matcher m = Pattern.compile("^(abs)").matcher(text);
        return m.find() && !m.group(1).isEmpty() && isParenthesized(text);
    }

    /**
     * Codes emitted straight after the closing bracket of their argument: named functions, sqrt
     * and the bracketed signs, but not the plain signs 25 and 26.
     */
    private boolean isFunctionToken(int tokenCode) {
        return tokenCode == 2 ||
                tokenCode == 3 ||
                tokenCode == 4 ||
                tokenCode == 5 ||
                tokenCode == 6 ||
                tokenCode == 7 ||
                tokenCode == 8 ||
                tokenCode == 9 ||
                tokenCode == 10 ||
                tokenCode == 11 ||
                tokenCode == 12 ||

                tokenCode == 22 ||

                tokenCode == 27 || // UNARY_PLUS_BRACKET,
                tokenCode == 28; // UNARY_MINUS_BRACKET
    }

    /**
     * Only a leading number is matched, so any text starting with a digit counts, such as
     * "2&InvisibleTimes;x".
     */
    private boolean isNumber(String text) {
        Matcher m = Pattern.compile("^([0-9]+[\\.,]?[0-9]*)").matcher(text);
        return m.find() && !m.group(1).isEmpty();
    }

    /**
     * The five codes with entries in precedence and associativity, so the lookups in toPostfix
     * never miss.
     */
    private boolean isBinaryOperator(int tokenCode) {
        return tokenCode == 17 ||
                tokenCode == 18 ||
                tokenCode == 19 ||
                tokenCode == 20 ||
                tokenCode == 21;
    }

    /**
     * Tests whether the text is a single bracketed group, counting round and square brackets
     * alike: "sin(x)" and "abs((x))" pass, while "sin(x)+cos(x)" fails because its last opening
     * bracket, at index 10, comes after its first closing one, at 5.
     */
    private boolean isParenthesized(String text) {
        int openedBracketsCount = 0;
        int closedBracketsCount = 0;
        int lastOpeningBracketPos = 0;
        int firstClosingBracketPos = -1;

        for (int i = 0; i < text.length(); ++i) {
            if (text.substring(i, i + 1).equals("(") || text.substring(i, i + 1).equals("[")) {
                openedBracketsCount++;
                lastOpeningBracketPos = i;
            }
            if (text.substring(i, i + 1).equals(")") || text.substring(i, i + 1).equals("]")) {
                closedBracketsCount++;
                if (firstClosingBracketPos == -1)
                    firstClosingBracketPos = i;
            }
        }

        return openedBracketsCount != 0 &&
                openedBracketsCount == closedBracketsCount &&
                // Make sure that ( is left from )
                lastOpeningBracketPos < firstClosingBracketPos &&
                // Make sure that the string ends with ) or ]
                (text.endsWith(")") || text.endsWith("]"));
    }

    /**
     * True only when the whole text is x, e, pi, i or a single number, so a power base in this
     * form needs no brackets.
     */
    private boolean isAtom(String text) {
        List<String> sample = Arrays.asList(
                "^(x)$",
                "^(e)$",
                "^(pi)$",
                "^(i)$",
                "^([0-9]+[\\.,]?[0-9]*)$"
        );
        for (String s : sample) {
            Matcher m = Pattern.compile(s).matcher(text);
            if (m.find() && !m.group(1).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides whether the text can be an operand without brackets: it returns false only when a +
     * or - appears at bracket depth 0.
     */
    private boolean isUnsplittable(String text) {
        if (isAtom(text))
            return true;

        List<String> sample = Arrays.asList(
                "^(ln)",
                "^(asin)",
                "^(acos)",
                "^(atan)",
                "^(sinh)",
                "^(cosh)",
                "^(tanh)",
                "^(abs)",
                "^(sin)",
                "^(cos)",
                "^(tan)",
                "^(sqrt)"
        );
        for (String s : sample) {
            Matcher m = Pattern.compile(s).matcher(text);
            if (m.find() && !m.group(1).isEmpty()) {
                // A function call that is not one bracketed group, such as "sin(x)+1", falls
                // through to the depth scan, which finds the top-level +.
                if (isParenthesized(text))
                    return true;
                else
                    break;
            }
        }

        // Surely something like ...+...-...+... or something ))+(( is not a number, atom or parenthesized expression...
        int bracketCount = 0;
        String s;
        for (int i = 0; i < text.length(); ++i) {
            s = text.substring(i, i + 1);
            if (s.equals(tokenNames.get(13)) || s.equals(tokenNames.get(14)))
                bracketCount++;
            if (s.equals(tokenNames.get(15)) || s.equals(tokenNames.get(16)))
                bracketCount--;
            // Depth counts both bracket kinds; "-x" returns false at index 0 because its sign is
            // at depth 0, while "(a-b)" stays true.
            if ((s.equals(tokenNames.get(17)) || s.equals(tokenNames.get(18))) && bracketCount == 0)
                return false;
        }
        return true;
    }

    /**
     * Shunting-yard pass from tokenCodes to outputQueue. It returns 0 on success and 1 when a
     * closing bracket has no open bracket, as in "x)"; convert treats any nonzero result as
     * failure.
     */
    private int toPostfix() {
        outputQueue.clear();
        operatorStack.clear();
        for (Integer token : tokenCodes) {
            int tokenCode = token;
            switch (tokenCode) {
                case 0: // VAR_X
                case 1: // VAR_E
                case 23: // VAR_PI
                case 24: // VAR_I
                case 29: // VAR_NUMBER
                    // Operands go straight to the output; literals after the first arrive through
                    // the default branch.
                    outputQueue.push(tokenCode);
                    break;
                case 2: // UNARY_FUNCTION_LN
                case 3: // UNARY_FUNCTION_ARCSIN
                case 4: // UNARY_FUNCTION_ARCCOS
                case 5: // UNARY_FUNCTION_ARCTAN
                case 6: // UNARY_FUNCTION_SINH
                case 7: // UNARY_FUNCTION_COSH
                case 8: // UNARY_FUNCTION_TANH
                case 9: // UNARY_FUNCTION_ABS
                case 10: // UNARY_FUNCTION_SIN
                case 11: // UNARY_FUNCTION_COS
                case 12: // UNARY_FUNCTION_TAN
                case 22: // SQRT
                case 25: // UNARY_PLUS
                case 26: // UNARY_MINUS
                case 27: // UNARY_PLUS_BRACKET
                case 28: // UNARY_MINUS_BRACKET
                    // Functions and unary signs wait on the stack; the binary-operator loop stops
                    // at them, so they leave only at a closing bracket or at the end.
                    operatorStack.push(tokenCode);
                    break;
                case 13: // OPEN_BRACKET
                case 14: // OPEN_BRACKET_SQ
                    // Both kinds are stored as 13, so a square bracket can close a round one and
                    // the other way round.
                    operatorStack.push(13);
                    break;
                case 15: // CLOSE_BRACKET
                case 16: // CLOSE_BRACKET_SQ
                    while (!operatorStack.isEmpty() && operatorStack.peek() != 13) {
                        outputQueue.push(operatorStack.pop());
                    }
                    if (operatorStack.isEmpty()) // mismatched parentheses
                        return 1;
                    if (operatorStack.peek() != 13)
                        return 2;
                    operatorStack.pop(); // remove left parenthesis from operatorStack
                    // A function waiting just below the bracket follows its argument, so "sin(x)"
                    // becomes x sin.
                    if (!operatorStack.isEmpty() && isFunctionToken(operatorStack.peek()))
                        outputQueue.push(operatorStack.pop());
                    break;
                case 17: // PLUS
                case 18: // MINUS
                case 19: // MUL
                case 20: // DIV
                case 21: // POW
                    // Pops stacked binary operators that bind tighter, or equally tight when the
                    // incoming one is left-associative; an open bracket or a unary operator stops
                    // the loop.
                    while (!operatorStack.isEmpty() && isBinaryOperator(operatorStack.peek())) {
                        if ((precedence.get(tokenCode) < precedence.get(operatorStack.peek())) ||
                                ((precedence.get(tokenCode) == precedence.get(operatorStack.peek())) &&
                                        (associativity.get(tokenCode) == Associativity.LEFT)))
                            outputQueue.push(operatorStack.pop());
                        else
                            break;
                    }
                    operatorStack.push(tokenCode);
                    break;
                default:
                    if (tokenCode < 29) // invalid token
                        return 22;
                    // Number literals after the first, with codes from 30 upward.
                    outputQueue.push(tokenCode);
            }
        }

        // Anything left is flushed in stack order, including unclosed open brackets, which
        // buildMathMl then rejects.
        while (!operatorStack.isEmpty()) {
            outputQueue.push(operatorStack.pop());
        }
        return 0;
    }

    /**
     * Entry point: removes space characters, then runs tokenize, toPostfix and buildMathMl in
     * order, returning "" if any stage fails.
     */
    String convert(String s, boolean removeFirstLevelBrackets) {
        // probably it is better, to run regexps (removal of whitespaces and some other things)
        // at this place to preprocess string before tokenization
        tokenize(s.replace(" ", ""));

        // Empty when the input is blank or holds an unrecognized token.
        if (tokenCodes.size() == 0)
            return "";

        if (toPostfix() != 0)
            return "";
        return buildMathMl(removeFirstLevelBrackets);
    }
}
