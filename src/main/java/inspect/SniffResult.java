/*
 * What the look into a buffered TLS ClientHello found: not complete yet, not a handshake, no
 * server name, or the server name itself.
 */
package inspect;

public abstract class SniffResult {
}
