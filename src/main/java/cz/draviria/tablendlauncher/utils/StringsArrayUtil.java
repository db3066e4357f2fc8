/*
 * Converts between a string of bracketed items such as "[a][b]" and an array of those items. Each
 * direction undoes the other as long as no item contains brackets.
 */
package cz.draviria.tablendlauncher.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringsArrayUtil
{
    /* Get Strings from Brackets "[]" and return it as String Array */

    public static String[] getStringsFromBrackets(String string) {
        if(string == null || string.length() < 1)
            return new String[0];

        // The lazy match stops at the first ], so "[a][b]" yields a and b rather than one item;
        // text outside brackets is ignored and "[]" yields an empty string.
        Pattern p = Pattern.compile("\\[(.*?)\\]");
        Matcher m = p.matcher(string);

        List<String> sArray = new ArrayList<String>();
        while(m.find())
            sArray.add(m.group(1));

        String[] itemArray = new String[sArray.size()];
        return sArray.toArray(itemArray);
    }

    /* Get Strings from Strings Array */

    public static String getStringFromStringsArray(String[] strings)
    {
        String result = "";
        // An empty array gives an empty string; a null array throws NullPointerException.
        for(int i=0; i<strings.length; i++)
            result += "[" + strings[i] + "]";

        return result;
    }
}
