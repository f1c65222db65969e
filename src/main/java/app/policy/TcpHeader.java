/*
 * The fields of one TCP header read from a tunnel packet: sequence and acknowledgement numbers,
 * flags, window, where the payload starts and how long it is, and the MSS option (0 when absent).
 */
package app.policy;

public final class TcpHeader {
    public final long seq;
    public final long ack;
    public final int flags;
    public final int window;
    public final int payloadOffset;
    public final int payloadLength;
    public final int mss;

    public TcpHeader(long seq, long ack, int flags, int window, int payloadOffset, int payloadLength, int mss) {
        this.seq = seq;
        this.ack = ack;
        this.flags = flags;
        this.window = window;
        this.payloadOffset = payloadOffset;
        this.payloadLength = payloadLength;
        this.mss = mss;
    }
}
