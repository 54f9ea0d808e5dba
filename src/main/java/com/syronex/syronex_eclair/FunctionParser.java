package com.syronex.syronex_eclair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
* Class to check a function given in a String format and rewrite it as a sequence of space-separated tokens
 *
 *
* The original function is split into tokens of the following types:
 *
 * 0 - variable: x
 * 1 - the number e
 * 2 - the imaginary unit i
 * 3 - functions: ln(x)
 * 4 - numbers: 4 or 3.5
 * 5 - opening parenthesis: ( [
 * 6 - closing parenthesis: ) ]
 * 7 - operators: + and -
 * 8 - operators: *, /, ^
 * 9 - operator: √ (square root)
 * 10 - pi
 * 11 - infinity
 * 12 - semicolumn
 *
 * A * operator is inserted where a multiplication is implicit.
*/

class FunctionParser {
	
	// general variables
    private final String[] tokenPatterns = {
			       "^x",							// 0	variable x
					"^e",							// 1	e
					"^i",							// 2	i
					"^[a-zA-Z]+",                   // 3	functions (only "ln", "sqrt", "exp", "sin", "cos", ...) distinguished with the list "functionNames"
                    "^\\d+\\.?\\d*",                  // 4	numbers (digits only). Always match the longest string
    				"^[\\(\\[]{1}",					// 5	opening parenthesis
    				"^[\\)\\]]{1}",					// 6	closing parenthesis
                    "^[\\+\\-]{1}",                       // 7	operator: + -
                    "^[\\*\\/^]{1}",                       // 8	operator: * / ^
					"^(√){1}",							// 9     sqrt
                    "^(π){1}",						// 10	pi
                    "^(∞){1}",						// 11	infinity
					"^;"                         // 12 semicolumn

};

	/**
	 * A type 3 token must equal one of these names exactly, including case; each parser and
	 * checkBound repeats this check.
	 */
	private final String[] functionNames = {"ln",	"exp",	"sqrt",	"sin",	"cos",	"tan",	"asin",	"acos",	"atan",	"sinh",	"cosh",	"tanh","abs"};

	// Trigonometric functions that may be written with a power, e.g. sin^2(x)
	private final String[] trigNames = {"asin",	"acos",	"atan", "sin",	"cos",	"tan",	"sinh",	"cosh",	"tanh"};

	/**
	 * @param tokenList a list of tokens
	 * @return a single string with all tokens of tokenList separated by spaces
	 */
	private String tokensToString (ArrayList<String> tokenList) {
		// ArrayList.toString gives "[2, *, x]"; dropping the commas and the outer brackets yields
		// "2 * x". An empty list gives "". No token holds a comma, since no pattern matches one.
		String retString = tokenList.toString().replaceAll(",","");
		return retString.substring(1,retString.length() - 1);
	}


	/**
	 * @param original the expression to check
	 * @return if there is no error: the transformed expression in a common format (helpful to test and correct the original
	 * 		expression ; it allows as well to identify the original expression's type)
	 *         if there is an error in the original expression: the string ERROR: followed by any a message
	 */
	private String parseSingleExpression(String original){

		ArrayList<String> tokenOld = new ArrayList<>();
		ArrayList<Integer> tokenType = new ArrayList<>();
		String currentString = original;

		// The loop runs at least once, so an empty string yields one "" token of type -1 and a
		// syntax error; the public entry points handle the empty case first. No pattern matches
		// whitespace, so any space in the input is a syntax error.
		do { // split into tokens and their types
			Object[] currentToken = nextToken(currentString);
			String token = (String) currentToken[0];
			int tokenTypeIndex = (Integer) currentToken[1];
            tokenOld.add(token); // token without space character
			tokenType.add(tokenTypeIndex);
			currentString = currentString.substring(token.length());
		} while ( ( tokenType.get(tokenType.size() - 1) != -1 ) &&  (currentString.length() != 0 ) );

		// check syntactical errors
		if ( tokenType.get(tokenType.size() - 1) == -1 )  return "ERROR: " + AppHelper.getString2(R.string.syntaxError)+tokensToString(tokenOld); // syntax error

		// check parenthesis type and syntax
		int parentCount = 0;
		// The running count must never drop below zero, so every closing bracket needs an earlier
		// opener. Round and square brackets are counted together, so "[x)" passes, and both kinds
		// are output as ( and ).
		for (int i=0; i<tokenType.size(); i++) {
			if ( tokenType.get(i) == 5 ) parentCount++;
			if ( tokenType.get(i) == 6 ) parentCount--;
			if (parentCount < 0) return "ERROR: " + AppHelper.getString2(R.string.badParenthesis); // argument order error
		}

		if (parentCount != 0) return "ERROR: " + AppHelper.getString2(R.string.badParenthesis); // parenthesis must be specified in pair

		// check if the function names are known
		for (int i=0; i<tokenType.size(); i++) {
			if ( tokenType.get(i) == 3) {
				boolean isFunction = false ;
				for (int j=0; j<functionNames.length; j++) {
					if ( tokenOld.get(i).equals(functionNames[j]) ) {
						isFunction = true;
						break;
					}
				}
				if (!isFunction) return "ERROR: " + tokenOld.get(i) + AppHelper.getString2(R.string.unknownFunc);
			}
		}
		// check if the first token is not operator
		if ( tokenType.get(0) == 6 || tokenType.get(0) == 8) return "ERROR: "+ tokenOld.get(0)+ AppHelper.getString2(R.string.notAllowedFirstOperator);
		// check if the last token is not operator
		if ( tokenType.get(tokenType.size() - 1) == 3 || tokenType.get(tokenType.size() - 1) == 5
				|| tokenType.get(tokenType.size() - 1) == 7 || tokenType.get(tokenType.size() - 1) == 8
				|| tokenType.get(tokenType.size() - 1) == 9)
			return "ERROR: "+ tokenOld.get(tokenOld.size() - 1) + AppHelper.getString2(R.string.notAllowedLastOperator);

		// check operator sequences and add * operator when necessary
		int currentTokenType, nextTokenType;
		ArrayList<String> tokenNew = new ArrayList<>(); // new set of tokens

		// The -1 sentinel gives the last real token a next type, so nextTokenType == -1 below
		// means "last token". The loop bound keeps the sentinel itself from being processed.
		tokenType.add(-1);
		for (int i=0; i<tokenType.size()-1; i++) {
			currentTokenType = tokenType.get(i);
			nextTokenType = tokenType.get(i+1);

			switch(currentTokenType) {
				case 0: // variable
					tokenNew.add(tokenOld.get(i));
					// Implicit multiplication: a value followed by x, e, a function, a number, an
					// opening bracket, √, π or i gets a "*". So "2x" becomes "2 * x" and "x(x+1)"
					// becomes "x * ( x + 1 )".
					if ((nextTokenType == 0) || (nextTokenType == 1) || (nextTokenType == 3) || (nextTokenType == 4) ||
							(nextTokenType == 5) || (nextTokenType == 9) || (nextTokenType == 10) || (nextTokenType == 2) ) tokenNew.add("*");

					break;
				case 1: // e number
					// Constants are written with a % prefix: e as %e, i as %i and π as %pi. √
					// becomes the name sqrt and [ becomes (.
					tokenNew.add("%e");
					if ((nextTokenType == 0) || (nextTokenType == 1) || (nextTokenType == 3) || (nextTokenType == 4) ||
							(nextTokenType == 5) || (nextTokenType == 9) || (nextTokenType == 10) || (nextTokenType == 2) ) tokenNew.add("*");
					break;

				case 2: // imaginary unit
					tokenNew.add("%i");
					if ((nextTokenType == 0) || (nextTokenType == 1) || (nextTokenType == 3) || (nextTokenType == 4) ||
							(nextTokenType == 5) || (nextTokenType == 9) || (nextTokenType == 10) || (nextTokenType == 2) ) tokenNew.add("*");
					break;

				case 3: // function (mandatory followed by an argument)
					tokenNew.add(tokenOld.get(i));
					// A function name must be directly followed by an opening bracket. For trig
					// names the message suggests the power form. An input such as "sin^2x" reaches
					// here as sin followed by ^, because trigPowerTreatment only rewrites a power
					// followed by "(".
					if ( (nextTokenType != -1) && (nextTokenType != 5) ) { // no post argument

						if (Arrays.asList(trigNames).contains(tokenOld.get(i))) {
							return "ERROR: " + tokenOld.get(i) + AppHelper.getString2(R.string.toBeFollowedWithPower) + tokenOld.get(i) + "^3(x)";
						}
						else
							return "ERROR: " + tokenOld.get(i) + AppHelper.getString2(R.string.toBeFollowed);
					}

					break;
				case 4: // number
					tokenNew.add(tokenOld.get(i));
					if ((nextTokenType == 0) || (nextTokenType == 1) || (nextTokenType == 3) || (nextTokenType == 4) ||
							(nextTokenType == 5) || (nextTokenType == 9) || (nextTokenType == 10) || (nextTokenType == 2) ) tokenNew.add("*");


					break;
				case 5: // ( or [
					tokenNew.add("(");
					// A sign may follow an opening bracket, so "(-x)" is accepted, but ")" and * /
					// ^ may not.
					if ( (nextTokenType != -1) && ( (nextTokenType == 6) || (nextTokenType == 8) ) ) // - and ; accepted
						return "ERROR: " + tokenOld.get(i) + AppHelper.getString2(R.string.cannotBeFollowed) + tokenOld.get(i+1);

					break;
				case 6: // )
					tokenNew.add(")");
					if ((nextTokenType == 0) || (nextTokenType == 1) || (nextTokenType == 3) || (nextTokenType == 4) ||
							(nextTokenType == 5) || (nextTokenType == 9) || (nextTokenType == 10) || (nextTokenType == 2) ) tokenNew.add("*");

					break;

				case 7: // + or -
					tokenNew.add(tokenOld.get(i));
					// Two operators in a row are refused, so "2*-3" has to be written "2*(-3)".
					if ( (nextTokenType != -1) && ( (nextTokenType == 6) || (nextTokenType == 7) || (nextTokenType == 8) ) )  // ), + - and * / ^ not accepted
						return "ERROR: " + tokenOld.get(i) + AppHelper.getString2(R.string.cannotBeFollowed) + tokenOld.get(i+1);

					break;

				case 8: // * / ^
					tokenNew.add(tokenOld.get(i));
					if ( (nextTokenType != -1) && ( (nextTokenType == 6) || (nextTokenType == 7) || (nextTokenType == 8) ) )  // ), + - and * / ^ not accepted
						return "ERROR: " + tokenOld.get(i) + AppHelper.getString2(R.string.cannotBeFollowed) + tokenOld.get(i+1);

					break;

				case 9: // sqrt
					tokenNew.add("sqrt");
					if ( (nextTokenType != -1) && (nextTokenType != 5) ) // no post argument
						return "ERROR: " + tokenOld.get(i) + AppHelper.getString2(R.string.toBeFollowed);
					break;
				case 10: // pi
					tokenNew.add("%pi");
					if ((nextTokenType == 0) || (nextTokenType == 1) || (nextTokenType == 3) || (nextTokenType == 4) ||
							(nextTokenType == 5) || (nextTokenType == 9) || (nextTokenType == 10) || (nextTokenType == 2) ) tokenNew.add("*");

					break;
				// ∞ and ; are refused inside an expression.
				case 11:
				case 12:
					return "ERROR: " + tokenOld.get(i) + AppHelper.getString2(R.string.notAllowed);
			}
		}

		return tokensToString(tokenNew);
	}

	/**
	 * @param original the expression to check
	 * @param refuseReversedInfinity if true, +inf is refused as lower bound and -inf as upper bound
	 * @return  if there is no error: the transformed expression in a common format (helpful to test and correct the original
	 * 			expression ; it allows as well to identify the original expression's type)
	 *          if there is an error in the original expression: the string ERROR: followed by any message
	 */
	private String checkInterval( String original , boolean refuseReversedInfinity ){
		// An empty interval stands for the whole real line: both ends open, from minf to inf.
		if (original.length() == 0) return "[opar,minf,inf,opar]";

		ArrayList<String> tokenOld = new ArrayList<>();
		ArrayList<Integer> tokenType = new ArrayList<>();
		String currentString = original;

		do { // split into tokens and their types
			Object[] currentToken = nextToken(currentString);
			String token = (String) currentToken[0];
			int tokenTypeIndex = (Integer) currentToken[1];
			tokenOld.add(token); // token without space character
			tokenType.add(tokenTypeIndex);
			currentString = currentString.substring(token.length());
		} while ( ( tokenType.get(tokenType.size() - 1) != -1 ) && (currentString.length() != 0 ) );

		// check syntactical errors
		if ( tokenType.get(tokenType.size() - 1) == -1 )  return "ERROR: " + AppHelper.getString2(R.string.syntaxError)+tokensToString(tokenOld); // syntax error

		// The interval must start and end with a bracket token, and either kind may face either
		// way.
		if ((tokenType.get(0) != 5) && (tokenType.get(0) != 6)) {
			return "ERROR: " +AppHelper.getString2(R.string.startInterval);
		}

		if ((tokenType.get(tokenType.size() - 1) != 5) && (tokenType.get(tokenType.size() - 1) != 6)) {
			return "ERROR: " + AppHelper.getString2(R.string.endInterval);
		}


		// check the presence of 1 and only 1 semicolumn
		int semiColumnCount = 0;
		int semiColumnIndex = 0;
		for (int i=0; i<tokenType.size(); i++) {
			if ( tokenType.get(i) == 12 ) {
				semiColumnCount++;
				semiColumnIndex = i;
			}
		}
		if (semiColumnCount == 0) {
			return "ERROR: " +AppHelper.getString2(R.string.semicolumn);
		}
		else if (semiColumnCount > 1) {
			return "ERROR: " +AppHelper.getString2(R.string.oneSemicolumn);
		}

		// check there is something after the first character and the semicolumn
		if (semiColumnIndex == 1) {
			// Index 1 means nothing between the opening bracket and ";". Index size - 2 means
			// nothing between ";" and the closing bracket.
			return "ERROR: " +AppHelper.getString2(R.string.lowerBound);
		} else if (semiColumnIndex == tokenType.size() - 2) { // semicolumn just before the closing bracket
			return "ERROR: " +AppHelper.getString2(R.string.upperBound);
		}

		// check the lower abscissa

		ArrayList<Integer> lowerBoundType = new ArrayList<>();
		ArrayList<String> lowBoundToken = new ArrayList<>();

		// The lower bound is every token strictly between the opening bracket and ";". The upper
		// bound below runs from after ";" to before the closing bracket.
		for (int i=1; i<semiColumnIndex; i++) {
			lowerBoundType.add(tokenType.get(i));
			lowBoundToken.add(tokenOld.get(i));
		}

		String lowerBound = checkBound(lowerBoundType, lowBoundToken);

		if (lowerBound.startsWith("ERROR: ")) return lowerBound;

		// An empty bound result carries no "ERROR: " prefix and is passed on as "", so no alert
		// follows.
		if (lowerBound.length() == 0) return "";
		// With refuseReversedInfinity true, +∞ is refused as the lower bound; with false it passes.
		if (refuseReversedInfinity && lowerBound.equals("inf")) return "ERROR: "+AppHelper.getString2(R.string.plusInfinity);

		// check the upper abscissa
		ArrayList<Integer> upperBoundType = new ArrayList<>();
		ArrayList<String> highBoundToken = new ArrayList<>();

		for (int i=semiColumnIndex +1; i<tokenType.size() - 1 ; i++) {
			upperBoundType.add(tokenType.get(i));
			highBoundToken.add(tokenOld.get(i));
		}

		String upperBound = checkBound(upperBoundType, highBoundToken);

		if (upperBound.startsWith("ERROR: ")) return upperBound;
		if (upperBound.length() == 0) return "";
		// With refuseReversedInfinity true, -∞ is refused as the upper bound.
		if (refuseReversedInfinity && upperBound.equals("minf")) return "ERROR: "+AppHelper.getString2(R.string.minusInfinity);

		// final result

		String result = "";
		// An opening-bracket character first gives cpar and a closing one gives opar; at the end
		// it is the other way round. "[0;1]" gives "[cpar,0,1,cpar]" and "]0;∞[" gives
		// "[opar,0,inf,opar]".
		if (tokenType.get(0) == 5) {
			result = result + "[cpar,";
		} else {
			result = result + "[opar,";
		}

		result = result + lowerBound + "," + upperBound;

		if (tokenType.get(tokenType.size() - 1) == 6) {
			result = result + ",cpar]";
		} else {
			result = result + ",opar]";
		}

		return result;
	}

	/**
	 * Returns true if the number passed as a parameter has an equal number of 1s and 0s in binary representation
	 *
	 * @param number number
	 * @param length range to check
	 * @return true only if the number has an equal number of 1s and 0s in binary representation: default: false
	 */
	private boolean isBalanced(int number, int length){
		// Counts the set bits among the lowest length bits and is true when they are exactly half.
		// For length 4, 5 (0101) and 6 (0110) are balanced and 7 (0111) is not. An odd length is
		// never balanced.
		int oneCount = 0;
		for (int i = 0; i < length; i++) {
			int check = (int) (Math.pow(2, i));
			if ( (check & number) != 0) oneCount++;
		}

		return oneCount * 2 == length;
	}

	/**
	 * @param boundType the token types of the bound
	 * @param boundToken the tokens of the bound
	 * @return the bound as space-separated tokens, "inf" or "minf" for an infinite bound,
	 *         or the string ERROR: followed by a message
	 */
	private String checkBound(ArrayList<Integer> boundType, ArrayList<String> boundToken) {
		// infinity cases
		boolean containsInfinity = false;
		for(int j = 0; j< boundType.size(); j++) {
			if (boundType.get(j) == 11) {
				containsInfinity = true;
				break;
			}
		}
		// An infinite bound is either ∞ alone or a sign followed by ∞. "∞" and "+∞" give inf and
		// "-∞" gives minf. Any other bound containing ∞ is an error.
		if (containsInfinity) { // obvious cases
			if (boundType.size() <= 2) {
				if (boundType.size() == 1) {
					return "inf";
				}
				else if ((boundType.size() == 2) && (boundType.get(0) != 7)) {
					return "ERROR: " + AppHelper.getString2(R.string.infinity) + tokensToString(boundToken);
				} else {
					if (boundToken.get(0).equals("+")) {
						return "inf";
					}
					else
						return "minf";
				}
			}
			else {
				return "ERROR: " + AppHelper.getString2(R.string.bound1) + tokensToString(boundToken) + AppHelper.getString2(R.string.bound2);
			}

		}

		// parenthesis validity
		int parenthesisCount = 0;
		for (int j=0; j<boundType.size(); j++) {

			if (boundType.get(j) == 5) parenthesisCount++;
			if (boundType.get(j) == 6) parenthesisCount--;
			if (parenthesisCount < 0) return "ERROR: " + AppHelper.getString2(R.string.badParenthesis);
		}
		if (parenthesisCount != 0) return "ERROR: " + AppHelper.getString2(R.string.badParenthesis);

		// check if the function names are known
		for (int j = 0; j < boundType.size(); j++) {
			if (boundType.get(j) == 3) {
				boolean isFunction = false ;
				for (int i=0; i<functionNames.length; i++) {
					if (boundToken.get(j).equals(functionNames[i]) ) {
						isFunction = true;
						break;
					}
				}
				if (!isFunction) return "ERROR: " + boundToken.get(j) + AppHelper.getString2(R.string.unknownFunc);
			}
		}

		// check if the first token is not operator
		if ((boundType.get(0) == 6) || (boundType.get(0) == 8)) return "ERROR: "+boundToken.get(0)+AppHelper.getString2(R.string.notAllowedFirstOperator);
		// check if the last token is not operator
		if ((boundType.get(boundType.size() - 1) == 3) || (boundType.get(boundType.size() - 1) == 5) || (boundType.get(boundType.size() - 1) == 7)
				|| (boundType.get(boundType.size() - 1) == 8)|| (boundType.get(boundType.size() - 1) == 9))
			return "ERROR: "+boundToken.get(boundToken.size() - 1)+AppHelper.getString2(R.string.notAllowedLastOperator);

		// check operator sequences and add * operator when necessary
		int currentTokenType, nextTokenType;
		ArrayList<String> tokenNew = new ArrayList<>(); // new set of tokens

		// Appending the sentinel changes the caller's list; checkInterval builds a fresh list for
		// each bound.
		boundType.add(-1);
		for (int i=0; i<boundType.size()-1; i++) {
			currentTokenType = boundType.get(i);
			nextTokenType = boundType.get(i+1);

			switch(currentTokenType) {
				// A bound must be a real constant, so x and i are refused.
				case 0: // variable
				case 2: // imaginary unit
				case 11: // infinity
				case 12: // semicolumn
					return "ERROR: " + boundToken.get(i) + AppHelper.getString2(R.string.notAllowed);
				case 1: // e number
					tokenNew.add("%e");
					if ( (nextTokenType == 1) || (nextTokenType == 3) || (nextTokenType == 4) ||
							(nextTokenType == 5) || (nextTokenType == 9) || (nextTokenType == 10) )
						tokenNew.add("*");
					break;

				case 3: // function (mandatory followed by an argument)
					tokenNew.add(boundToken.get(i));
					if ( (nextTokenType != -1) && (nextTokenType != 5 ) ) // no post argument
						return "ERROR: " + boundToken.get(i) + AppHelper.getString2(R.string.toBeFollowed);
					break;
				case 4: // number
					tokenNew.add(boundToken.get(i));
					if ( (nextTokenType == 1) || (nextTokenType == 3) || (nextTokenType == 4) ||
							(nextTokenType == 5) || (nextTokenType == 9) || (nextTokenType == 10) )
						tokenNew.add("*");
					break;
				case 5: // ( or [
					tokenNew.add("(");
					if ( (nextTokenType != -1) && ( (nextTokenType == 6) || (nextTokenType == 8) ) ) // - and ; accepted
						return "ERROR: " + boundToken.get(i) + AppHelper.getString2(R.string.cannotBeFollowed) + boundToken.get(i+1);
					break;

				case 6: // )
					tokenNew.add(")");
					if ( (nextTokenType == 1) || (nextTokenType == 3) || (nextTokenType == 4) ||
							(nextTokenType == 5) || (nextTokenType == 9) || (nextTokenType == 10) )
						tokenNew.add("*");
					break;

				case 7: // + or -
					tokenNew.add(boundToken.get(i));
					if ( (nextTokenType != -1) && ( (nextTokenType == 6) || (nextTokenType == 7) || (nextTokenType == 8) ) )  // ), + - and * / ^ not accepted
						return "ERROR: " + boundToken.get(i) + AppHelper.getString2(R.string.cannotBeFollowed) + boundToken.get(i+1);
					break;

				case 8: // * / ^
					tokenNew.add(boundToken.get(i));
					if ( (nextTokenType != -1) && ( (nextTokenType == 6) || (nextTokenType == 7) || (nextTokenType == 8) ) )  // ), + - and * / ^ not accepted
						return "ERROR: " + boundToken.get(i) + AppHelper.getString2(R.string.cannotBeFollowed) + boundToken.get(i+1);
					break;

				case 9: // sqrt
					tokenNew.add("sqrt");
					if ( (nextTokenType != -1) && (nextTokenType != 5) )  // no post argument
						return "ERROR: " + boundToken.get(i) + AppHelper.getString2(R.string.toBeFollowed);
					break;
				case 10: // pi
					tokenNew.add("%pi");
					if ( (nextTokenType == 1) || (nextTokenType == 3) || (nextTokenType == 4) ||
							(nextTokenType == 5) || (nextTokenType == 9) || (nextTokenType == 10) )
						tokenNew.add("*");
					break;

			}
		}
		return tokensToString(tokenNew);
	}

	/**
	 * @param original the expression to check
	 * @return an array containing the token [0] and the type [1] for the string at the first position of the sub-string
	 *          if the token does not match with any pattern: the token is empty and the type is -1
	 */
    private Object[] nextToken(String original) {
        // When nothing matches, the token is "" with type -1. The callers stop on -1, and removing
        // the empty token leaves the string unchanged.
        Object[] temp = {"", -1};
        // Patterns are tried in array order and the first match wins. The index becomes the token
        // type. So a lone x, e or i is taken before the letter-run pattern: "xx" gives two x
        // tokens, while "sinx" is one letter run and fails as an unknown function.
        for (int i=0; i<tokenPatterns.length; i++) {
            Pattern currentPattern = Pattern.compile(tokenPatterns[i]);
            Matcher currentMatcher = currentPattern.matcher(original);
            // The "^" anchor in every pattern makes find() match only at the start of the
            // remaining string.
            if (currentMatcher.find()) {
                temp[0] = original.substring(currentMatcher.start(),currentMatcher.end());
                temp[1] = i;
                break;

            }
        }
        return temp;
    }

	/**
	 * @param string the function in string format to check
	 * @param mode  function check mode
	 * @param constantAllowed if false, the function must contain x
	 * @return if there is no error: the function as space-separated tokens
	 *         if there is an error in the function : the string ERROR: followed by a message is returned
	 */
    private String evaluate(String string, int mode, boolean constantAllowed) {
        ArrayList<String> translationList = new ArrayList<String>();

        String tempString;

        int numberOfBars = 0;

        // Bars must be rewritten to abs( ... ) before parsing, because no token pattern matches
        // '|'.
        for (int i=0; i< string.length(); i++){
            if (string.charAt(i) == '|'){
                numberOfBars++;
            }
        }

        // Without bars the string goes straight to the parser chosen by mode: 0 function, 1
        // expression, 2 second order.
        if (numberOfBars == 0) {
            if (mode == 0) {
            	return parseSingleFunction(string, constantAllowed);
			};
            if (mode == 1){
            	return parseSingleExpression(string);
			};
            if (mode == 2){
            	return parseSingleFunction2order(string);
			};
        }

        if (numberOfBars%2 != 0) return "ERROR: " + AppHelper.getString2(R.string.vertical_bars_error); // must be an even number of "|"
        else {
            // The cap of 12 bars keeps the search to at most 2^10 = 1024 candidates once the outer
            // pair is removed.
            if (numberOfBars > 12) return "ERROR: " + AppHelper.getString2(R.string.too_many_bars_error); // more than 12 "|" not allowed
            else {
                // The first bar is always taken as "abs(" and the last as its ")", so only the
                // bars in between have to be guessed.
                int startIndex = string.indexOf('|');
                int lastIndex = string.lastIndexOf('|');
                // Only the outermost pair is checked for being empty here. An empty inner pair
                // becomes "abs()" and is refused by the parser.
                if (startIndex + 1 == lastIndex) return "ERROR: " + AppHelper.getString2(R.string.abs_empty_error); // empty absolute value
                else {
                    if (lastIndex + 1 < string.length())
                        tempString = string.substring(0, startIndex)+"abs("+string.substring(startIndex+1,lastIndex)+")"+ string.substring(lastIndex+1);
                    else tempString = string.substring(0, startIndex)+"abs("+string.substring(startIndex+1,lastIndex)+")";

                    // With exactly two bars there is nothing left to guess, so the rewritten
                    // string is parsed directly.
                    if (numberOfBars == 2) {
                    	if (mode == 0){
							return parseSingleFunction(tempString, constantAllowed);
						};
                    	if (mode == 1){
                    		return parseSingleExpression(tempString);
						};
                    	if (mode == 2){
							return parseSingleFunction2order(tempString);
						};
					}

                    numberOfBars = numberOfBars - 2;


                    String theExpression = "";
					// Each value of i from 0 to 2^n - 1, where n is the number of bars left after
					// the outer pair, assigns every inner bar in turn. Bit n-1 goes to the
					// leftmost bar: a 0 bit makes it "abs(" and a 1 bit makes it ")". Only values
					// with as many ones as zeros are tried. For "|x|+|x-1|" the inner bars are
					// "|+|". Then i = 1 gives "abs(xabs(+)x-1)", which fails, and i = 2 gives
					// "abs(x)+abs(x-1)", the only valid reading.
					for (int i=0; i< Math.pow(2,numberOfBars); i++){
						// replace all "|" with "abs(" or ")" according i (binary)
						if (isBalanced(i, numberOfBars)) {

							// as many opening as closing bars
							int count = numberOfBars - 1;
							String candidate = tempString;
							// Replacing a bar with "abs(" lengthens the candidate. j then walks
							// over the inserted text, which holds no '|'.
							for (int j=0; j<candidate.length(); j++){
								if (candidate.charAt(j)=='|' ){
									if (j+1 < candidate.length()) { // not the last character of the expression
										if ((i&(int)(Math.pow(2, count))) == 0)
											candidate = candidate.substring(0, j) + "abs(" + candidate.substring(j + 1);
										else
											candidate = candidate.substring(0, j) + ")" + candidate.substring(j + 1);
									}
									else { // last character
										if ((i&(int)(Math.pow(2, count))) == 0)
											candidate = candidate.substring(0, j) + "abs(";
										else
											candidate = candidate.substring(0, j) + ")";
									}
									// count follows the bars from left to right, from bit n-1 down
									// to bit 0.
									count--;

								}
							}


							// evaluate and keep the valid results
							if (mode == 0){
								theExpression = parseSingleFunction(candidate, constantAllowed);
							}
							else if (mode == 1){
								theExpression = parseSingleExpression(candidate);
							}
							else if (mode == 2){
								theExpression = parseSingleFunction2order(candidate);
							}


							if (!theExpression.startsWith("ERROR: ")) translationList.add(theExpression);

						}

					}

                	// Exactly one valid reading is accepted. No valid reading and several valid
                	// readings both give abs_value_error. "|x|2|x|" is refused because both
                	// "abs(x)2abs(x)" and "abs(xabs(2)x)" parse.
                	if (translationList.size() == 1 ){
						return translationList.get(0);
					};

                    if (translationList.size() == 0 ) {
						return "ERROR: " + AppHelper.getString2(R.string.abs_value_error);
					}
                    else { // more than 1 possibility
                        return "ERROR: " + AppHelper.getString2(R.string.abs_value_error);
                    }
                }
            }
        }
    }

	/**
	 * @param string the function to rewrite
	 * @return the function where each trig^n(...) is rewritten as ((trig(...))^n),
	 *         or the string ERROR: followed by a message
	 */
	private String trigPowerTreatment(String string) {
		// asin, acos and atan come before sin, cos and tan in trigNames, so "asin^2(x)" is
		// rewritten as a whole. If sin ran first, its pattern would also match inside "asin^2("
		// and give "a((sin(x))^2)".
		for (String trigName : trigNames) {
			// First we are checking trig^N(...
			Pattern p = Pattern.compile(trigName + "\\^\\d+\\.?\\d*\\(");
			// The power may be a decimal, as in sin^2.5(, and must be followed directly by "(".
			Matcher m = p.matcher(string);

			// Counter for each check
			int maxRecheckTrigPower = 0;

			// replace all sinh^2(...) with ((sinh(...))^2)
			while (m.find()) {

				// Avoid looping problems
				if (maxRecheckTrigPower++ >= 50) {
					return "ERROR: " + AppHelper.getString2(R.string.internal_error);
				}

				int startIndex = m.start();
				int triglength = trigName.length();

				// Find the matching closing parenthesis (parentheses may be nested)
				int endIndex = m.end() - 1;
				// The scan starts on the "(" that ends the match, so the depth is 1 at once and
				// the loop stops on the bracket that brings it back to 0. Round and square
				// brackets both count.
				int parenthesisDepth = 0;
				while (endIndex < string.length()) {
					if (string.charAt(endIndex) == '(' || string.charAt(endIndex) == '[') {
						parenthesisDepth++;
					}
					if (string.charAt(endIndex) == ')' || string.charAt(endIndex) == ']') {
						parenthesisDepth--;
					}
					if (parenthesisDepth == 0) {
						break;
					}
					endIndex++;
				}

				// No closing parenthesis found
				if (endIndex >= string.length()) {
					return "ERROR: " + AppHelper.getString2(R.string.badParenthesis);
				}
				// Worked example for "sin^2(x+1)": the match ends at 6 and the scan stops on the
				// ")" at 9. So endIndex becomes 10, param is "(x+1)", trigPower is "^2" and the
				// result is "((sin(x+1))^2)".
				endIndex++;

				// power
				String param = string.substring(m.end() - 1, endIndex);
				String trigPower = string.substring(startIndex + triglength, m.end() - 1);
				String begin = string.substring(0, startIndex);
				String end = string.substring(endIndex);

				string = begin + "((" + trigName + param + ')' + trigPower + ')' + end;
				// The matcher is rebuilt because the string has changed. A rewritten occurrence
				// has ")" between the name and "^", so it is not matched again.
				m = p.matcher(string);
			}

			// The counter grows on every find, so a name with 50 or more powered occurrences ends
			// in internal_error. With 51 or more this happens inside the loop; with exactly 50 it
			// happens here. At most 49 pass.
			if (maxRecheckTrigPower >= 50) {
				return "ERROR: " + AppHelper.getString2(R.string.internal_error);
			}
		}

		return string;
	}

	/**
	 *
	 * @param string the expression to check
	 * @return      if there is no error: the expression as space-separated tokens
	 * 		        if there is an error: an alert is shown and an empty string is returned
	 *
	 */
	String checkExpression (String string) {
        String result = "";
        String theExpression = "";

        // An empty expression counts as 0. An error is shown as an alert without its "ERROR: "
        // prefix, and "" is returned.
        if (string.length() == 0) return "0";

        theExpression = trigPowerTreatment(string);
        if (!theExpression.startsWith("ERROR: ")) result = evaluate (theExpression, 1, false);
        else result = theExpression;

        if (result.startsWith("ERROR: ")){
            AppHelper.showAlert(result.substring("ERROR: ".length()));
            return "" ;
        }
        else return result;
	}


	/**
	 * @param string the expression to check
	 * @return      if there is no error: the expression as space-separated tokens
	 * 		        if there is an error: an alert is shown and an empty string is returned
	 */
	String checkFunction (String string) {
        String result = "";
        String theExpression = "";
        // Unlike checkExpression, an empty function is an error and raises the specifyFunction
        // alert.
        if (string.length() == 0) { // no entry error
            result = AppHelper.getString2(R.string.specifyFunction);
        }
        else { // evaluation
            theExpression = trigPowerTreatment(string);
            if (!theExpression.startsWith("ERROR: ")) result = evaluate(theExpression,0, false);
            else result = theExpression;
            if (!result.startsWith("ERROR: ")) return result;
            else result = result.substring("ERROR: ".length());
        }
        AppHelper.showAlert(result);
        return "" ;
	}
	
	/**
	 * Parses a function in order to transform the expression into space-separated tokens
	 * @param original the expression to check
	 * @param constantAllowed if false, the function must contain x
	 * @return if there is no error: the expression as space-separated tokens
	 *         if there is an error: the string ERROR: followed by a message
	 */
	String parseSingleFunction(String original, boolean constantAllowed){

		ArrayList<String> tokenOld = new ArrayList<>();
		ArrayList<Integer> tokenType = new ArrayList<>();
		String currentString = original;
		
		do { // split into tokens and their types
			Object[] currentToken = nextToken(currentString);
			String token = (String) currentToken[0];
			int tokenTypeIndex = (Integer) currentToken[1];
			tokenOld.add(token); // token without space character
			tokenType.add(tokenTypeIndex);
			currentString = currentString.substring(token.length());
		} while ( ( tokenType.get(tokenType.size() - 1) != -1 ) &&  (currentString.length() != 0 ) );

		// check syntactical errors
		if ( tokenType.get(tokenType.size() - 1) == -1 )  return "ERROR: " + AppHelper.getString2(R.string.syntaxError)+tokensToString(tokenOld); // syntax error

		// check that x is present when required
		if ( !constantAllowed ) {
			boolean xFound = false;
			for (int i=0; i<tokenType.size(); i++) {
				if ( tokenType.get(i) == 0 ) {
					xFound = true;
					break;
				}
			}

			if ( !xFound ) return "ERROR: " + AppHelper.getString2(R.string.constantFunc);
		}

		// check parenthesis type and syntax
		int parentCount = 0;
		for (int i=0; i<tokenType.size(); i++) {
			if ( tokenType.get(i) == 5 ) parentCount++;
			if ( tokenType.get(i) == 6 ) parentCount--;
			if (parentCount < 0) return "ERROR: " + AppHelper.getString2(R.string.badParenthesis); // argument order error
		}

		if (parentCount != 0) return "ERROR: " + AppHelper.getString2(R.string.badParenthesis); // parenthesis must be specified in pair
		
		// check if the function names are known
		for (int i=0; i<tokenType.size(); i++) {
			if ( tokenType.get(i) == 3) {
				boolean isFunction = false ;
				for (int j=0; j<functionNames.length; j++) {
					if ( tokenOld.get(i).equals(functionNames[j]) ) {
						isFunction = true;
						break;
					}			
				}
				if (!isFunction) return "ERROR: " + tokenOld.get(i) + AppHelper.getString2(R.string.unknownFunc);			
			}		
		}
		// check if the first token is not operator
		if ( tokenType.get(0) == 6 || tokenType.get(0) == 8) return "ERROR: "+ tokenOld.get(0)+ AppHelper.getString2(R.string.notAllowedFirstOperator);
		// check if the last token is not operator
		if ( tokenType.get(tokenType.size() - 1) == 3 || tokenType.get(tokenType.size() - 1) == 5
				|| tokenType.get(tokenType.size() - 1) == 7 || tokenType.get(tokenType.size() - 1) == 8
				|| tokenType.get(tokenType.size() - 1) == 9) 
			return "ERROR: "+ tokenOld.get(tokenOld.size() - 1) + AppHelper.getString2(R.string.notAllowedLastOperator);		
		
		// check operator sequences and add * operator when necessary
		int currentTokenType, nextTokenType;
		ArrayList<String> tokenNew = new ArrayList<>(); // new set of tokens
		
		tokenType.add(-1);
		for (int i=0; i<tokenType.size()-1; i++) { 
			currentTokenType = tokenType.get(i);
			nextTokenType = tokenType.get(i+1);

			switch(currentTokenType) {				
				case 0: // variable
					tokenNew.add(tokenOld.get(i));
					if ((nextTokenType == 0) || (nextTokenType == 1) || (nextTokenType == 3) || (nextTokenType == 4) ||
							(nextTokenType == 5) || (nextTokenType == 9) || (nextTokenType == 10) ) tokenNew.add("*");
					break;
				case 1: // e number
					tokenNew.add("%e");
					if ((nextTokenType == 0) || (nextTokenType == 1) || (nextTokenType == 3) || (nextTokenType == 4) ||
							(nextTokenType == 5) || (nextTokenType == 9) || (nextTokenType == 10) ) tokenNew.add("*");
					break;					
				case 3: // function (mandatory followed by an argument)
					tokenNew.add(tokenOld.get(i));
					if ( (nextTokenType != -1) && (nextTokenType != 5 ) ) { // no post argument
						if (Arrays.asList(trigNames).contains(tokenOld.get(i))) {
							return "ERROR: " + tokenOld.get(i) + AppHelper.getString2(R.string.toBeFollowedWithPower) + tokenOld.get(i) + "^3(x)";
						}
						else
							return "ERROR: " + tokenOld.get(i) + AppHelper.getString2(R.string.toBeFollowed);
					}
					break;
				case 4: // number
					tokenNew.add(tokenOld.get(i));
					if ((nextTokenType == 0) || (nextTokenType == 1) || (nextTokenType == 3) || (nextTokenType == 4) ||
							(nextTokenType == 5) || (nextTokenType == 9) || (nextTokenType == 10) ) tokenNew.add("*");
					break;
				case 5: // (
					tokenNew.add("(");
					if ( (nextTokenType != -1) && ( (nextTokenType == 6) || (nextTokenType == 8) ) ) // - and ; accepted
						return "ERROR: " + tokenOld.get(i) + AppHelper.getString2(R.string.cannotBeFollowed) + tokenOld.get(i+1);
					break;
				case 6: // )
					tokenNew.add(")");
					if ((nextTokenType == 0) || (nextTokenType == 1) || (nextTokenType == 3) || (nextTokenType == 4) ||
							(nextTokenType == 5) || (nextTokenType == 9) || (nextTokenType == 10) ) tokenNew.add("*");
					break;
				case 7: // + or -
					tokenNew.add(tokenOld.get(i));
					if ( (nextTokenType != -1) && ( (nextTokenType == 6) || (nextTokenType == 7) || (nextTokenType == 8) ) )  // ), + - and * / ^ not accepted
						return "ERROR: " + tokenOld.get(i) + AppHelper.getString2(R.string.cannotBeFollowed) + tokenOld.get(i+1);
					break;
				case 8: // * / ^
					tokenNew.add(tokenOld.get(i));
					if ( (nextTokenType != -1) && ( (nextTokenType == 6) || (nextTokenType == 7) || (nextTokenType == 8) ) )  // ), + - and * / ^ not accepted
						return "ERROR: " + tokenOld.get(i) + AppHelper.getString2(R.string.cannotBeFollowed) + tokenOld.get(i+1);
					break;
				case 9: // sqrt
					tokenNew.add("sqrt");
					if ( (nextTokenType != -1) && (nextTokenType != 5) ) // no post argument
						return "ERROR: " + tokenOld.get(i) + AppHelper.getString2(R.string.toBeFollowed);
					break;
				case 10: // pi
					tokenNew.add("%pi");
					if ((nextTokenType == 0) || (nextTokenType == 1) || (nextTokenType == 3) || (nextTokenType == 4) ||
							(nextTokenType == 5) || (nextTokenType == 9) || (nextTokenType == 10) ) tokenNew.add("*");
					break;
				// i, ∞ and ; are refused inside a function.
				case 2:
				case 11:
				case 12:
					return "ERROR: " + tokenOld.get(i) + AppHelper.getString2(R.string.notAllowed);
			}
		}
		
		return tokensToString(tokenNew);
	}

	/**
	 * Parses a function in order to transform the expression into space-separated tokens, without alert
	 * @param string the expression to check
	 * @return if there is no error: the expression as space-separated tokens
	 *         if there is an error: an empty string
	 */
	String parseFunctionQuietly (String string) {

		String result = "";
		String theExpression = "";

		if (string.length() == 0) return "";

		theExpression = trigPowerTreatment(string);
		// With constantAllowed true a constant function is accepted. If the trig rewrite fails,
		// result stays "", so every error ends as "" with no alert.
		if (!theExpression.startsWith("ERROR: ")) result = evaluate (theExpression, 0, true);

		if (result.startsWith("ERROR: ")){
			return "" ;
		}
		else return result;
	}

	/**
	 * Checks and parses a second order function in order to transform the expression into space-separated tokens
	 * @param original the expression to check
	 * @return if there is no error: the expression as space-separated tokens
	 *         if there is an error: an alert is shown and an empty string is returned
	 */
	String checkSecondOrder (String original){
		String result = "";
		String theExpression = "";

		// An empty second-order function counts as 0, like an empty expression.
		if (original.length() == 0) return "0";

		theExpression = trigPowerTreatment(original);
		if (!theExpression.startsWith("ERROR: ")) result = evaluate (theExpression, 2, false);
		else result = theExpression;

		if (result.startsWith("ERROR: ")){
			AppHelper.showAlert(result.substring("ERROR: ".length()));
			return "" ;
		}
		else return result;

	}

	/**
	 * Parses a second order function in order to transform the expression into space-separated tokens
	 * @param original the expression to check
	 * @return      if there is no error: the expression as space-separated tokens
	 * 		   if there is an error in the expression: the string ERROR: followed by a message is returned
	 */
	String parseSingleFunction2order(String original){

		ArrayList<String> tokenOld = new ArrayList<>();
		ArrayList<Integer> tokenType = new ArrayList<>();
		String currentString = original;

		do { // split into tokens and their types
			Object[] currentToken = nextToken(currentString);
			String token = (String) currentToken[0];
			int tokenTypeIndex = (Integer) currentToken[1];
			tokenOld.add(token); // token without space character
			tokenType.add(tokenTypeIndex);
			currentString = currentString.substring(token.length());
		} while ( ( tokenType.get(tokenType.size() - 1) != -1 ) &&  (currentString.length() != 0 ) );

		// check syntactical errors
		if ( tokenType.get(tokenType.size() - 1) == -1 )  return "ERROR: " + AppHelper.getString2(R.string.syntaxError)+tokensToString(tokenOld); // syntax error

		// check parenthesis type and syntax
		int parentCount = 0;
		for (int i=0; i<tokenType.size(); i++) {
			if ( tokenType.get(i) == 5 ) parentCount++;
			if ( tokenType.get(i) == 6 ) parentCount--;
			if (parentCount < 0) return "ERROR: " + AppHelper.getString2(R.string.badParenthesis); // argument order error
		}

		if (parentCount != 0) return "ERROR: " + AppHelper.getString2(R.string.badParenthesis); // parenthesis must be specified in pair

		// check if the function names are known
		for (int i=0; i<tokenType.size(); i++) {
			if ( tokenType.get(i) == 3) {
				boolean isFunction = false ;
				for (int j=0; j<functionNames.length; j++) {
					if ( tokenOld.get(i).equals(functionNames[j]) ) {
						isFunction = true;
						break;
					}
				}
				if (!isFunction) return "ERROR: " + tokenOld.get(i) + AppHelper.getString2(R.string.unknownFunc);
			}
		}
		// check if the first token is not operator
		if ( tokenType.get(0) == 6 || tokenType.get(0) == 8) return "ERROR: "+ tokenOld.get(0)+ AppHelper.getString2(R.string.notAllowedFirstOperator);
		// check if the last token is not operator
		if ( tokenType.get(tokenType.size() - 1) == 3 || tokenType.get(tokenType.size() - 1) == 5
				|| tokenType.get(tokenType.size() - 1) == 7 || tokenType.get(tokenType.size() - 1) == 8
				|| tokenType.get(tokenType.size() - 1) == 9)
			return "ERROR: "+ tokenOld.get(tokenOld.size() - 1) + AppHelper.getString2(R.string.notAllowedLastOperator);

		// check operator sequences and add * operator when necessary
		int currentTokenType, nextTokenType;
		ArrayList<String> tokenNew = new ArrayList<>(); // new set of tokens

		tokenType.add(-1);
		for (int i=0; i<tokenType.size()-1; i++) {
			currentTokenType = tokenType.get(i);
			nextTokenType = tokenType.get(i+1);

			switch(currentTokenType) {
				case 0: // variable
					tokenNew.add(tokenOld.get(i));
					if ((nextTokenType == 0) || (nextTokenType == 1) || (nextTokenType == 3) || (nextTokenType == 4) || (nextTokenType == 5) || (nextTokenType == 9) || (nextTokenType == 10) || (nextTokenType == 2) )
						tokenNew.add("*");
					break;
				case 1: // e number
					tokenNew.add("%e");
					if ((nextTokenType == 0) || (nextTokenType == 1) || (nextTokenType == 3) || (nextTokenType == 4) ||
							(nextTokenType == 5) || (nextTokenType == 9) || (nextTokenType == 10) || (nextTokenType == 2) )
						tokenNew.add("*");
					break;

				case 2: // imaginary unit not allowed here
					// The imaginary unit is refused in a second-order function.
					return "ERROR: " + AppHelper.getString2(R.string.iNotAllowed);

				case 3: // function (mandatory followed by an argument)
					tokenNew.add(tokenOld.get(i));
					if ( (nextTokenType != -1) && (nextTokenType != 5 ) ) { // no post argument
						if (Arrays.asList(trigNames).contains(tokenOld.get(i))) {
							return "ERROR: " + tokenOld.get(i) + AppHelper.getString2(R.string.toBeFollowedWithPower) + tokenOld.get(i) + "^3(x)";
						}
						else
							return "ERROR: " + tokenOld.get(i) + AppHelper.getString2(R.string.toBeFollowed);
					}

					break;
				case 4: // number
					tokenNew.add(tokenOld.get(i));
					if ((nextTokenType == 0) || (nextTokenType == 1) || (nextTokenType == 3) || (nextTokenType == 4) ||
							(nextTokenType == 5) || (nextTokenType == 9) || (nextTokenType == 10) || (nextTokenType == 2) ) tokenNew.add("*");

					break;
				case 5: // (
					tokenNew.add("(");
					if ( (nextTokenType != -1) && ( (nextTokenType == 6) || (nextTokenType == 8) ) ) // - and ; accepted
						return "ERROR: " + tokenOld.get(i) + AppHelper.getString2(R.string.cannotBeFollowed) + tokenOld.get(i+1);
					break;
				case 6: // )
					tokenNew.add(")");
					if ((nextTokenType == 0) || (nextTokenType == 1) || (nextTokenType == 3) || (nextTokenType == 4) ||
							(nextTokenType == 5) || (nextTokenType == 9) || (nextTokenType == 10) || (nextTokenType == 2) ) tokenNew.add("*");
					break;
				case 7: // + or -
					tokenNew.add(tokenOld.get(i));
					if ( (nextTokenType != -1) && ( (nextTokenType == 6) || (nextTokenType == 7) || (nextTokenType == 8) ) )  // ), + - and * / ^ not accepted
						return "ERROR: " + tokenOld.get(i) + AppHelper.getString2(R.string.cannotBeFollowed) + tokenOld.get(i+1);
					break;
				case 8: // * / ^
					tokenNew.add(tokenOld.get(i));
					if ( (nextTokenType != -1) && ( (nextTokenType == 6) || (nextTokenType == 7) || (nextTokenType == 8) ) )  // ), + - and * / ^ not accepted
						return "ERROR: " + tokenOld.get(i) + AppHelper.getString2(R.string.cannotBeFollowed) + tokenOld.get(i+1);
					break;
				case 9: // sqrt
					tokenNew.add("sqrt");
					if ( (nextTokenType != -1) && (nextTokenType != 5) ) // no post argument
						return "ERROR: " + tokenOld.get(i) + AppHelper.getString2(R.string.toBeFollowed);
					break;
				case 10: // pi
					tokenNew.add("%pi");
					if ((nextTokenType == 0) || (nextTokenType == 1) || (nextTokenType == 3) || (nextTokenType == 4) ||
							(nextTokenType == 5) || (nextTokenType == 9) || (nextTokenType == 10) || (nextTokenType == 2) ) tokenNew.add("*");
					break;					
				// ∞ and ; are refused inside a second-order function.
				case 11:
				case 12:
					return "ERROR: " + tokenOld.get(i) + AppHelper.getString2(R.string.notAllowed);
			}
		}


		return tokensToString(tokenNew);
	}

    /**
     * Same as checkExpression, but an error gives "" without an alert.
     */
    String checkExpressionQuietly(String string) {
        String result = "";
        String theExpression = "";

        if (string.length() == 0) return "0";

        theExpression = trigPowerTreatment(string);
        if (!theExpression.startsWith("ERROR: ")) result = evaluate (theExpression, 1, false);

        if (result.startsWith("ERROR: ")){
            result = "";
        }
        return result;
    }

    /**
     * Same as checkSecondOrder, but an error gives "" without an alert.
     */
    String checkSecondOrderQuietly(String string) {
        String result = "";
        String theExpression = "";

        if (string.length() == 0) return "0";

        theExpression = trigPowerTreatment(string);
        if (!theExpression.startsWith("ERROR: ")) result = evaluate (theExpression, 2, false);

        if (result.startsWith("ERROR: ")){
            result = "";
        }
        return result;
    }

    /**
     * Shows the message as an alert and returns "". An empty input gives the whole real line.
     */
    String parseIntervalChecked(String original, boolean refuseReversedInfinity) {
		String result = checkInterval(original, refuseReversedInfinity);
        if (result.startsWith("ERROR: ")) {
			AppHelper.showAlert(result.substring("ERROR: ".length()));
            result = "";
		}
		return result;
    }

    String parseIntervalQuietly(String original, boolean refuseReversedInfinity) {
        String result = "";

        // Here an empty input gives "", whereas parseIntervalChecked gives the whole real line.
        if (original.length() == 0) return "";

		result = checkInterval(original, refuseReversedInfinity);
        if (result.startsWith("ERROR: ")) {
            result = "";
        }
        return result;
    }
}
