/*
 * Returns uniformly distributed floats between min and max from one shared Random.
 */
package valrarix._engine30;

import java.util.Random;

public class RandomUtil {

    public static Random random = new Random();

    public static float randomRange(float min, float max) {
        return (min + (random.nextFloat() * (max - min)));
    }

}
