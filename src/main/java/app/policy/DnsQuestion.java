/*
 * The single question of a DNS query: the lower-case name, its type and class, and the offset just
 * after the question's type and class fields.
 */
package app.policy;

public final class DnsQuestion {
    public final String name;
    public final int type;
    public final int dnsClass;
    public final int end;

    public DnsQuestion(String name, int type, int dnsClass, int end) {
        this.name = name;
        this.type = type;
        this.dnsClass = dnsClass;
        this.end = end;
    }
}
