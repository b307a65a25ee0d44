// Stand-in for the Kotlin runtime's base of platform random sources.
package runtime;

import java.util.Random;

public abstract class RandomSource {
    public abstract Random impl();
}
