package Q0;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.FunctionBase;

public abstract class f_2
extends ContinuationImpl
implements FunctionBase {
    public final int d;

    public f_2(int arity, Continuation completion) {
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
        if (getCompletion() == null) {
            String s = this.getClass().getGenericInterfaces()[0].toString();
            if (s.startsWith("kotlin.jvm.functions.")) {
                s = s.substring(21);
            }
            return s;
        }
        return super.toString();
    }
}
