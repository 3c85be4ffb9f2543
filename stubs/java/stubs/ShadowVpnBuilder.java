// Stand-in for the device's VPN interface: a Robolectric shadow of VpnService.Builder whose establish() hands back one end of a Unix-domain socket pair; tests and the start read and write IP packets on the other end, device().
package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    private static volatile SocketChannel device;
    private static volatile String address, route;
    // The app's ends stay referenced here so that nothing collects them while the app uses their descriptor.
    private static final List<SocketChannel> APP_ENDS = new ArrayList<>();

    @RealObject private VpnService.Builder builder;

    /** The device side of the latest interface: IP packets written here reach the app, the app's packets arrive here. */
    public static SocketChannel device() { return device; }

    /** The last address the app added to an interface. */
    public static String address() { return address; }

    /** The last route the app added, as network/prefix. */
    public static String route() { return route; }

    // The framework versions parse through InetAddress.parseNumericAddress, which the JVM lacks.
    @Implementation
    protected VpnService.Builder addAddress(String addr, int prefixLength) {
        address = addr;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String addr, int prefixLength) {
        route = addr + "/" + prefixLength;
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            Path dir = Files.createTempDirectory("vtunnel-vpn");
            Path path = dir.resolve("tun");
            SocketChannel app, dev;
            try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
                server.bind(UnixDomainSocketAddress.of(path));
                dev = SocketChannel.open(UnixDomainSocketAddress.of(path));
                app = server.accept();
            } finally {
                Files.deleteIfExists(path);
                Files.deleteIfExists(dir);
            }
            synchronized (APP_ENDS) { APP_ENDS.add(app); }
            device = dev;
            return new ParcelFileDescriptor(descriptor(app)) {
                // Under Robolectric closing the descriptor leaves the socket open. On a device, closing
                // the interface wakes a thread blocked in read(); shutting the socket down does the same,
                // and the device side then reads end of stream.
                @Override
                public void close() throws IOException {
                    if (app.isOpen()) {
                        try { app.shutdownInput(); app.shutdownOutput(); } catch (IOException ignored) { }
                        app.close();
                    }
                    super.close();
                }
            };
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot reach the descriptor of the interface socket", e);
        }
    }

    // Needs --add-opens java.base/sun.nio.ch=ALL-UNNAMED.
    static FileDescriptor descriptor(SocketChannel channel) throws ReflectiveOperationException {
        Method getFd = channel.getClass().getMethod("getFD");
        getFd.setAccessible(true);
        return (FileDescriptor) getFd.invoke(channel);
    }
}
