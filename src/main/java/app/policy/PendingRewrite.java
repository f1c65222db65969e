/*
 * Holds the original query byte array and safe target name with its DnsQuestion until answered.
 */
package app.policy;

public final class PendingRewrite {
    public final byte[] query;
    public final String target;
    public final DnsQuestion question;

    public PendingRewrite(byte[] query, DnsQuestion question, String target) {
        this.query = query;
        this.question = question;
        this.target = target;
    }
}
