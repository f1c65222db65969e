/*
 * Wraps a NightVpnService as a one-argument callback that hands a socket to the service's protect
 * method and returns Unit, using kind to decide whether the argument is a TCP Socket or a
 * DatagramSocket.
 */
package app.policy;

import com.dorrabex.dpc.NightVpnService;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.net.DatagramSocket;
import java.net.Socket;

public final class SocketProtector extends Lambda implements Function1 {

    /**
     * 0 means the argument is cast to Socket; any other value casts it to DatagramSocket, so
     * passing the wrong socket type throws ClassCastException.
     */
    public final int kind;

    public final NightVpnService service;

    public SocketProtector(NightVpnService service, int kind) {
        super(1);
        this.kind = kind;
        this.service = service;
    }

    // keeps the given socket out of the VPN tunnel
    @Override // Function1
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                Socket socket = (Socket) obj;
                Intrinsics.checkNotNullParameter(socket, "s");
                this.service.protect(socket);
                return Unit.INSTANCE;
            default:
                DatagramSocket datagramSocket = (DatagramSocket) obj;
                Intrinsics.checkNotNullParameter(datagramSocket, "s");
                this.service.protect(datagramSocket);
                return Unit.INSTANCE;
        }
    }
}
