/*
 * Picks one of three noun forms for a count, where 1 takes the first form, 2 to 4 the second and
 * the rest the third, and can prefix the count itself.
 */
package sim.hidevpn.utils;

import android.content.Context;

public final class PluralUtils {

    public static String formatPlural(int number, String formOne, String formTwo,
                                      String formMany) {
        return number + " " + pluralForm(number, formOne, formTwo, formMany);
    }

    public static String formatPlural(Context context, int number, int oneRes, int twoRes, int manyRes) {
        return number + " " + pluralForm(context, number, oneRes, twoRes, manyRes);
    }

    public static String pluralForm(int number, String formOne, String formTwo,
                                    String formMany) {
        String word;
        // Counts whose last two digits are 11 to 19 take formMany, so 11, 12 and 112 all do;
        // otherwise the last digit decides: 21 takes formOne, 23 formTwo, 25 and 0 formMany.
        // Negative counts give a remainder of zero or below and fall to formMany.
        if (number > 10 && number % 100 / 10 == 1) {
            word = formMany;
        } else {
            switch (number % 10) {
                case 1:
                    word = formOne;
                    break;
                case 2:
                case 3:
                case 4:
                    word = formTwo;
                    break;
                default:
                    word = formMany;
            }
        }

        return word;
    }

    public static String pluralForm(Context context, int number, int oneRes, int twoRes, int manyRes) {
        return pluralForm(number, context.getString(oneRes), context.getString(twoRes), context.getString(manyRes));
    }
}
