package Q0;

public abstract class f_2
extends b_2
implements Z0.f_2 {
    public final int d;

    public f_2(int arity, O0.d_2 completion) {
        super(completion);
        this.d = arity;
    }

    @Override
    public final int getArity() {
        return this.d;
    }

    // Without a completion, renders the lambda's function type minus the "kotlin.jvm.functions." prefix.
    @Override
    public final String toString() {
        if (this.a_3 == null) {
            String s = this.getClass().getGenericInterfaces()[0].toString();
            if (s.startsWith("kotlin.jvm.functions.")) {
                s = s.substring(21);
            }
            return s;
        }
        return super.toString();
    }
}
