/*
 * Stand-in for the VPN's tun device, which this host (Robolectric on a plain JVM) doesn't have.
 * Two Robolectric shadows, registered in src/test/resources/robolectric.properties:
 *  - VpnService.Builder: takes the addresses, DNS servers and routes (Robolectric's own Builder
 *    throws NoSuchMethodError there), and establish() hands back one end of a connected pair of
 *    loopback UDP sockets in place of the tun fd; each datagram is one IP packet, as on a tun
 *    device. The other end is [TunnelStandIn.hostEnd], where the host (a test) plays the apps.
 *  - VpnService.protect(DatagramSocket): true, as there is no tunnel route to keep a socket out of.
 * Establishing also starts the DNS stand-in, which the upstream resolver setting then names: the
 * host reaches no outside network. Reaching the socket's fd needs
 * `--add-opens java.base/sun.nio.ch=ALL-UNNAMED` (surefire's argLine).
 */
package tunnel

import android.net.VpnService
import android.os.ParcelFileDescriptor
import dns.DnsStandIn
import java.io.FileDescriptor
import java.io.FileInputStream
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.DatagramChannel
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowVpnService

object TunnelStandIn {
    /** The apps' side of the tunnel last established: send it packets, receive the replies. */
    @Volatile var hostEnd: DatagramChannel? = null
        private set

    fun establish(): ParcelFileDescriptor {
        DnsStandIn.shared
        val lo = InetAddress.getLoopbackAddress()
        val device = DatagramChannel.open().bind(InetSocketAddress(lo, 0))
        val host = DatagramChannel.open().bind(InetSocketAddress(lo, 0))
        device.connect(host.localAddress)
        host.connect(device.localAddress)
        hostEnd?.close()
        hostEnd = host
        return TunFd(device)
    }

    private fun fdOf(channel: DatagramChannel) =
        Class.forName("sun.nio.ch.SelChImpl").getMethod("getFD").invoke(channel) as FileDescriptor

    private class TunFd(private val channel: DatagramChannel) : ParcelFileDescriptor(fdOf(channel)) {
        override fun getFileDescriptor(): FileDescriptor = fdOf(channel)

        /**
         * Like closing a tun fd, this wakes a reader blocked on it before closing. It closes through
         * the FileDescriptor, which marks it closed as Android's close does: the VPN's streams on it
         * close it again later, and that must not close a newer tunnel's socket given the same number.
         */
        override fun close() {
            runCatching {
                Class.forName("sun.nio.ch.Net").getDeclaredMethod("shutdown", FileDescriptor::class.java, Int::class.java)
                    .apply { isAccessible = true }.invoke(null, fdOf(channel), 2)
            }
            runCatching { FileInputStream(fdOf(channel)).close() }
            runCatching { channel.close() }
        }
    }
}

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject private lateinit var real: VpnService.Builder

    @Implementation fun addAddress(address: String, prefixLength: Int): VpnService.Builder = real
    @Implementation fun addDnsServer(address: String): VpnService.Builder = real
    @Implementation fun addRoute(address: String, prefixLength: Int): VpnService.Builder = real
    @Implementation fun establish(): ParcelFileDescriptor = TunnelStandIn.establish()
}

@Implements(VpnService::class)
class ShadowTunVpnService : ShadowVpnService() {
    @Implementation protected fun protect(socket: DatagramSocket): Boolean = true

    companion object {
        /** Between tests, as for Robolectric's own shadow: VPN consent not held. */
        @Resetter @JvmStatic fun resetPrepare() = ShadowVpnService.reset()
    }
}
