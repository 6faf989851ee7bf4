/*
 * Runs a one-shot mDNS browse for the Capacitor web layer. browse sends a DNS query to the mDNS
 * multicast group from each IPv4 address of every up, non-loopback, multicast-capable interface,
 * then collects raw reply datagrams until a deadline. The work runs on a new background thread, so
 * the plugin call returns at once and is resolved later. A Wi-Fi multicast lock, one receive
 * socket on the mDNS port and one sender socket per address are opened in that order and closed in
 * the finally block. Replies are not parsed; each datagram goes back Base64-encoded in a "packets"
 * array.
 */
package com.elnotia.fuel.mobile;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.StandardSocketOptions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

@CapacitorPlugin(name = "PdNeoDiscovery")
public class PdNeoDiscoveryPlugin extends Plugin {

    private static final String TAG = "PdNeoDiscovery";
    private static final String MDNS_GROUP = "224.0.0.251";
    private static final int MDNS_PORT = 5353;
    // Query for "_pd-neo._tcp.local" PTR
    private static final byte[] DEFAULT_QUERY = new byte[] {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            7, '_', 'p', 'd', '-', 'n', 'e', 'o',
            4, '_', 't', 'c', 'p',
            5, 'l', 'o', 'c', 'a', 'l',
            0,
            0x00, 0x0C, 0x00, 0x01
    };

    /**
     * Takes an optional timeoutMs (milliseconds, default 3000) and an optional queryB64 holding a
     * DNS message that replaces DEFAULT_QUERY when it decodes. Malformed Base64 falls back to the
     * default without error. A timeoutMs of zero or less skips the receive loop, so the call
     * resolves with an empty list right after sending.
     */
    @PluginMethod
    public void browse(PluginCall call) {
        final int timeoutMs = call.getInt("timeoutMs", 3000);
        String b64 = call.getString("queryB64", "");
        byte[] query = DEFAULT_QUERY;
        if (b64 != null && !b64.isEmpty()) {
            // Try to decode; if it fails keep the default query.
            try { query = Base64.getDecoder().decode(b64); } catch (IllegalArgumentException ignored) {}
        }
        // The lambda below needs an effectively final copy, because query may be reassigned above.
        final byte[] queryBytes = query;

        new Thread(() -> {
            List<String> packets = new ArrayList<>();
            Log.i(TAG, "browse: timeout=" + timeoutMs + " queryB64Len=" + b64.length());
            MulticastSocket rx = null;
            List<DatagramSocket> senders = new ArrayList<>();
            WifiManager.MulticastLock mcast = null;
            try {
                WifiManager wm = (WifiManager) getContext().getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    mcast = wm.createMulticastLock("pdneo-discovery");
                    // With reference counting on, each acquire needs a matching release; the
                    // finally block releases it once.
                    mcast.setReferenceCounted(true);
                    mcast.acquire();
                    Log.i(TAG, "multicast lock acquired");
                }

                // Bind wildcard on 5353 so we can hear both multicast replies and any
                // unicast direct replies the device sends to us.
                rx = new MulticastSocket(null);
                rx.setReuseAddress(true);
                rx.bind(new InetSocketAddress(MDNS_PORT));
                rx.setTimeToLive(255);
                Log.i(TAG, "bound to :" + MDNS_PORT);

                // Join the mDNS group on every up, non-loopback multicast interface.
                InetAddress group = InetAddress.getByName(MDNS_GROUP);
                List<NetworkInterface> ifaces = new ArrayList<>();
                Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                while (en != null && en.hasMoreElements()) {
                    NetworkInterface ni = en.nextElement();
                    if (!ni.isUp() || ni.isLoopback()) continue;
                    try { if (!ni.supportsMulticast()) continue; } catch (Exception e) { continue; }
                    ifaces.add(ni);
                    Log.i(TAG, "iface: " + ni.getName());
                }
                for (NetworkInterface ni : ifaces) {
                    try {
                        // A failed join is logged and skipped, so the other interfaces still
                        // receive group traffic.
                        rx.joinGroup(new InetSocketAddress(group, MDNS_PORT), ni);
                        Log.i(TAG, "joined group on " + ni.getName());
                    } catch (Exception e) {
                        Log.w(TAG, "join failed on " + ni.getName() + ": " + e);
                    }
                }

                // Send the query from each IPv4 interface address and keep those sockets
                // so their direct replies are captured too.
                for (NetworkInterface ni : ifaces) {
                    Iterator<InterfaceAddress> addrs = ni.getInterfaceAddresses().iterator();
                    while (addrs.hasNext()) {
                        InterfaceAddress a = addrs.next();
                        if (!(a.getAddress() instanceof Inet4Address)) continue;
                        DatagramSocket sender = null;
                        try {
                            sender = new DatagramSocket(null);
                            sender.setReuseAddress(true);
                            // Binding to the interface address with port 0 gets an ephemeral port
                            // and sends the query out through that interface. Unicast replies to
                            // that port land on this socket, not on rx.
                            sender.bind(new InetSocketAddress(a.getAddress(), 0));
                            // Setting the TTL is best effort; if it fails the default is kept and
                            // the query is still sent.
                            try { sender.setOption(StandardSocketOptions.IP_MULTICAST_TTL, 255); }
                            catch (Exception ignored) {}
                            sender.send(new DatagramPacket(queryBytes, queryBytes.length,
                                    group, MDNS_PORT));
                            senders.add(sender);
                            Log.i(TAG, "query sent via " + ni.getName() + " src=" +
                                    a.getAddress().getHostAddress() + ":" + sender.getLocalPort());
                        } catch (Exception e) {
                            Log.w(TAG, "send failed on " + ni.getName() + ": " + e);
                            // A socket whose send failed is closed and not kept, so senders holds
                            // only sockets that sent a query.
                            if (sender != null) sender.close();
                        }
                    }
                }
                // With no senders the loop below still listens on rx for the full timeout.
                if (senders.isEmpty()) {
                    Log.e(TAG, "no usable IPv4 sender interface");
                }

                // Receive on the 5353 socket.
                long until = System.currentTimeMillis() + timeoutMs;
                // One buffer serves every receive, so datagrams longer than 4096 bytes are
                // truncated. Arrays.copyOf to the packet length takes a snapshot before the next
                // receive overwrites it.
                byte[] buf = new byte[4096];
                while (System.currentTimeMillis() < until) {
                    try { rx.setSoTimeout(400); } catch (Exception ignored) {}
                    try {
                        DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                        rx.receive(pkt);
                        packets.add(Base64.getEncoder().encodeToString(
                                Arrays.copyOf(buf, pkt.getLength())));
                        Log.i(TAG, "rx " + pkt.getLength() + " bytes from " + pkt.getAddress());
                    } catch (SocketTimeoutException ste) {
                        // keep waiting
                    } catch (Exception e) {
                        // Any error other than a timeout, such as a closed socket, ends the whole
                        // collection loop.
                        Log.w(TAG, "receive stopped: " + e);
                        break;
                    }

                    // Also poll the sender sockets for direct replies.
                    for (DatagramSocket s : senders) {
                        try {
                            s.setSoTimeout(1);
                            DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                            s.receive(pkt);
                            if (pkt.getAddress() != null) {
                                packets.add(Base64.getEncoder().encodeToString(
                                        Arrays.copyOf(buf, pkt.getLength())));
                                Log.i(TAG, "rx " + pkt.getLength() + " bytes from " +
                                        pkt.getAddress() + " (sender)");
                            }
                        } catch (SocketTimeoutException ignored) {
                        } catch (Exception e) {
                            Log.w(TAG, "sender receive stopped: " + e);
                            // This break leaves only the sender loop; the next pass still receives
                            // on rx and polls every sender again.
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure ends the browse early. After cleanup the call still resolves with
                // the packets gathered so far, so the caller sees a short or empty list rather
                // than a rejection.
                Log.e(TAG, "browse failed: " + e, e);
            } finally {
                if (rx != null) try { rx.close(); } catch (Exception ignored) {}
                for (DatagramSocket s : senders) try { s.close(); } catch (Exception ignored) {}
                if (mcast != null) try { mcast.release(); } catch (Exception ignored) {}
            }

            Log.i(TAG, "browse done: " + packets.size() + " packet(s)");
            JSObject result = new JSObject();
            result.put("packets", new JSONArray(packets));
            // Resolved from the background thread once all sockets and the lock have been
            // released.
            call.resolve(result);
        }).start();
    }
}
