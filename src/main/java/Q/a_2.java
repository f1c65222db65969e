package Q;

import com.google.android.datatransport.Event;
import com.google.android.datatransport.Priority;

import java.util.Arrays;

public final class a_2 extends Event {
    public final byte[] a;

    public a_2(Object obj) {
        if (obj == null) {
            throw new NullPointerException("Null payload");
        }
        this.a = (byte[]) obj;
    }

    @Override
    public final Integer getCode() {
        return null;
    }

    @Override
    public final Object getPayload() {
        return this.a;
    }

    @Override
    public final Priority getPriority() {
        return Priority.VERY_LOW;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof a_2) {
            a_2 payloadEvent = (a_2) obj;
            byte[] otherPayload = payloadEvent.a;
            if (Arrays.equals(this.a, otherPayload)) {
                if (Priority.VERY_LOW.equals(Priority.VERY_LOW)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int hashCode = (((1000003 * 1000003) ^ Arrays.hashCode(this.a)) * 1000003) ^ Priority.VERY_LOW.hashCode();
        return hashCode;
    }

    @Override
    public final String toString() {
        return "Event{code=" + ((Object) null) + ", payload=" + this.a + ", priority=" + Priority.VERY_LOW + "}";
    }
}
