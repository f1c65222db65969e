package Q0;

import B.K_2;

public abstract class e_2 {
    public static K_2 b;
    public static final K_2 a = new K_2(null, null, null, 2);
}
