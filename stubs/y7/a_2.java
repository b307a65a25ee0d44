// Stand-in for the Kotlin runtime's base of platform random sources.
package y7;

import java.util.Random;

public abstract class a_2 {
    public abstract Random a();
}
