/*
 * One parsed IP packet from the tunnel: the raw bytes and their length, the IP version, the
 * transport protocol, the IP header length (where the transport header starts), both addresses and
 * both ports.
 */
package app.policy

data class IpPacket(
    @JvmField val data: ByteArray,
    @JvmField val length: Int,
    @JvmField val ipVersion: Int,
    @JvmField val protocol: Int,
    @JvmField val headerLength: Int,
    @JvmField val sourceAddress: ByteArray,
    @JvmField val destAddress: ByteArray,
    @JvmField val sourcePort: Int,
    @JvmField val destPort: Int,
)
