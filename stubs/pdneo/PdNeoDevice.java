// Stand-in for PD Neo devices on the test LAN, not a device: it registers each instance name it is
// given as a "_pd-neo._tcp.local." service with jmDNS on the given address, and jmDNS answers mDNS
// queries for them.
package pdneo;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class PdNeoDevice implements AutoCloseable {
    private final JmDNS mdns;

    public PdNeoDevice(InetAddress address, String... names) throws IOException {
        mdns = JmDNS.create(address, "pd-neo");
        for (String name : names) {
            mdns.registerService(ServiceInfo.create("_pd-neo._tcp.local.", name, 8080, ""));
        }
    }

    @Override
    public void close() throws IOException {
        mdns.close();
    }
}
