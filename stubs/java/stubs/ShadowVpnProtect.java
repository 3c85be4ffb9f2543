// Part of the stand-in for the device's VPN interface: VpnService.protect(DatagramSocket) reads a descriptor field the JVM lacks, so under Robolectric every socket counts as protected (kept outside the VPN).
package stubs;

import android.net.VpnService;
import java.net.DatagramSocket;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowVpnProtect extends ShadowVpnService {
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
