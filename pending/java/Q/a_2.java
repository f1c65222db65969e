package Q;

public final class a_2 extends c_2 {
    public final byte[] a;

    public a_2(Object obj) {
        if (obj == null) {
            throw new NullPointerException("Null payload");
        }
        this.a = (byte[]) obj;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof c_2) {
            a_2 payloadEvent = (a_2) ((c_2) obj);
            byte[] otherPayload = payloadEvent.a;
            if (this.a.equals(otherPayload)) {
                if (d_2.VERY_LOW.equals(d_2.VERY_LOW)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int hashCode = (((1000003 * 1000003) ^ this.a.hashCode()) * 1000003) ^ d_2.VERY_LOW.hashCode();
        return hashCode;
    }

    @Override
    public final String toString() {
        return "Event{code=" + ((Object) null) + ", payload=" + this.a + ", priority=" + d_2.VERY_LOW + "}";
    }
}
