// Stand-in for the SuperAwesome SDK (an ad service, not rebuilt here): the members SuperAwesomeProvider calls.
package tv.superawesome.lib.sautils;

import java.util.Random;

public class SAUtils {
    private static final Random random = new Random();

    /** Between min and max, both included */
    public static int randomNumberBetween(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }
}
