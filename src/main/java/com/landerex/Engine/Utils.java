/*
 * Holds a string helper that uppercases the first letter of each whitespace-separated word.
 */
package com.landerex.Engine;

import android.text.TextUtils;

public class Utils
{
    public static String capitalize(String string)
    {
        if(TextUtils.isEmpty(string))
            return string;

        char[] array = string.toCharArray();

        StringBuilder s = new StringBuilder();

        boolean capitalize = true;

        for (char c: array)
        {
            // A non-letter after whitespace keeps the flag set, so "2nd gen" becomes "2Nd Gen";
            // other letters keep their case, and null or empty input is returned unchanged.
            if(capitalize && Character.isLetter(c))
            {
                s.append(Character.toUpperCase(c));
                capitalize = false;
            }
            else
            {
                if(Character.isWhitespace(c))
                    capitalize = true;
                s.append(c);
            }
        }

        return s.toString();
    }
}
