/*
 * Success outcome carrying the given output data; equality and hashing depend only on the exact
 * class and that data.
 */
package app.work.impl;

public final class SuccessResult extends ResultBase {
    public final Data outputData;

    public SuccessResult(Data data) {
        this.outputData = data;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || SuccessResult.class != obj.getClass()) {
            return false;
        }
        // A null data value throws NullPointerException here, because nothing checks it at
        // construction.
        return this.outputData.equals(((SuccessResult) obj).outputData);
    }

    @Override
    public final int hashCode() {
        return this.outputData.hashCode() + (SuccessResult.class.getName().hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "Success {mOutputData=" + this.outputData + '}';
    }
}
