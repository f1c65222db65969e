/*
 * Failure outcome of a unit of work, whose output data is always Data.EMPTY because the
 * constructor sets no other value; two instances are equal when their data are equal.
 */
package app.work.impl;

public final class FailureResult extends ResultBase {
    public final Data outputData;

    public FailureResult() {
        Data data = Data.EMPTY;
        this.outputData = data;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The exact class is compared, so a SuccessResult holding the same data is never equal to
        // a FailureResult.
        if (obj == null || FailureResult.class != obj.getClass()) {
            return false;
        }
        return this.outputData.equals(((FailureResult) obj).outputData);
    }

    @Override
    public final int hashCode() {
        // The class-name hash times 31 is added to the data hash, so success and failure with
        // equal data usually hash apart.
        return this.outputData.hashCode() + (FailureResult.class.getName().hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "Failure {mOutputData=" + this.outputData + '}';
    }
}
