/*
 * Single-argument function mapping a constraint controller to the simple name of its runtime
 * class; for example a NetworkConnectivityController instance yields "NetworkConnectivityController".
 */
package app.constraint.state;

import app.constraint.controllers.ConstraintController;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Лямбда, возвращающая простое имя класса контроллера.
 */
public final class ControllerNameMapper extends Lambda implements Function1 {
    public static final ControllerNameMapper INSTANCE = new ControllerNameMapper(1);

    public ControllerNameMapper(int arity) {
        super(arity);
    }

    /**
     * The cast throws ClassCastException for input that is not a controller, and the null check
     * rejects null before getSimpleName is reached.
     */
    public final Object invoke(Object it) {
        ConstraintController controller = (ConstraintController) it;

        Intrinsics.checkNotNullParameter(controller, "it");
        Class objectClass = controller.getClass();
        String simpleName = objectClass.getSimpleName();

        return simpleName;
    }
}
