package com.renrilin.utils;

import java.util.ArrayList;

/**
 * Tokenizes a StringBuffer according to a set of delimiters. The string in the <code>StringBuffer</code> is not
 * modified. The returned <code>ArrayList</code> holds all the non-blank tokens.
 */
public class SBTokenize {
    /**
     * @param sb the string to tokenize
     * @param delims array of delimiters
     * @return List holding the non-blank tokens
     */
    public static ArrayList tokenize(StringBuffer sb, char delims[]) {
        ArrayList tokens = new ArrayList();
        int fs = 0, fe = 0;
        int oneLen = sb.length();
        while (fs < oneLen) {
            boolean foundField = false;
            char c;
            // fe stops just past the first delimiter, or at the end of the buffer if there is
            // none.
            while (!foundField && fe < oneLen) {
                c = sb.charAt(fe++);
                for (int i = 0; i < delims.length; ++i) {
                    if (c == delims[i]) {
                        foundField = true;
                        break;
                    }
                }
            }
            // The delimiter itself is excluded. At the end of the buffer with no delimiter, fe
            // already marks the end.
            int end = foundField ? fe - 1 : fe;
            // Adjacent delimiters give end == fs, so no empty tokens are added. For example, "a@"
            // gives [a].
            if (end > fs) {
                String token = sb.substring(fs, end);
                tokens.add(token);
            }
            fs = fe;
        }
        return tokens;
    }

    public static void main(String[] args) {
        char delims[] = { ' ', ':', '.', '@' };
        StringBuffer test = new StringBuffer("a@");
        ArrayList tokens = tokenize(test, delims);
        System.out.println("Tokens=" + tokens);

        test = new StringBuffer("15 10:08:20.022@INFO:life.test.TestDB$1.testRoot()");
        tokens = tokenize(test, delims);
        System.out.println("Tokens=" + tokens);
    }
}
