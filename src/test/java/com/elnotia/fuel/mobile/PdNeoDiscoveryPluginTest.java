package com.elnotia.fuel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import pdneo.PdNeoDevice;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PdNeoDiscoveryPluginTest.ShadowServiceWorkerController.class)
public class PdNeoDiscoveryPluginTest {

    /** The host's part: Robolectric has no service worker controller. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        /**
         * Returns an anonymous controller that gives null settings and drops any client it is
         * handed.
         */
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    private Bridge bridge;
    /**
     * Counts browse calls so that each one gets its own callback id.
     */
    private int calls;

    @Before
    public void startApp() {
        // The host's part: Robolectric has no WebView provider.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() runs the activity through create, start and resume, so the plugin is registered
        // and the bridge is built before any test runs.
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
    }

    @Test
    public void browseHearsBothDevicesOnTheLan() throws Exception {
        assertNotNull(bridge.getPlugin("PdNeoDiscovery"));
        try (PdNeoDevice device = new PdNeoDevice(
                InetAddress.getByName(System.getenv("PDNEO_DEVICE")), "Pump 1", "Pump 2")) {
            // Joining all decoded packets lets one contains check find each name in any answer,
            // and the joined text doubles as the failure message.
            String heard = String.join("|", browse("{\"timeoutMs\":1500}"));
            assertTrue(heard, heard.contains("Pump 1") && heard.contains("Pump 2"));
        }
    }

    @Test
    public void browseSendsTheGivenQueryElseTheDefault() throws Exception {
        String given = query("_other", "_tcp", "local");
        String pdNeo = query("_pd-neo", "_tcp", "local");
        // The query goes out byte per char as ISO-8859-1, the same way browse() decodes packets,
        // so the sent query shows up among them by string equality.
        List<String> heard = browse("{\"timeoutMs\":1000,\"queryB64\":\"" + Base64.getEncoder()
                .encodeToString(given.getBytes(StandardCharsets.ISO_8859_1)) + "\"}");
        assertTrue(heard.contains(given));
        // A valid queryB64 replaces the default _pd-neo query, while text that is not Base64 falls
        // back to that default.
        assertFalse(heard.contains(pdNeo));
        assertTrue(browse("{\"timeoutMs\":1000,\"queryB64\":\"not Base64!\"}").contains(pdNeo));
    }

    @Test
    public void zeroTimeoutSkipsReceiving() throws Exception {
        // With timeoutMs 0 the plugin must resolve with no packets, not even its own query.
        assertTrue(browse("{\"timeoutMs\":0}").isEmpty());
    }

    @Test
    public void browseClosesTheSocketOfAFailedSend() throws Exception {
        // The stand-in LAN's offlan fails each send.
        browse("{\"timeoutMs\":0}");
        // Counting starts after one browse, so descriptors opened once on first use are not taken
        // for leaks; the two further failing sends must leave the count unchanged.
        int open = new File("/proc/self/fd").list().length;
        browse("{\"timeoutMs\":0}");
        browse("{\"timeoutMs\":0}");
        assertEquals(open, new File("/proc/self/fd").list().length);
    }

    /** An mDNS PTR query, id 0, for the name of the given labels, one char a byte. */
    private static String query(String... labels) {
        // The twelve-byte header holds id 0, flags 0, one question and no answer, authority or
        // additional records.
        StringBuilder query = new StringBuilder("\0\0\0\0\0\1\0\0\0\0\0\0");
        for (String label : labels) {
            // Each label is prefixed with its length as one char, which ISO-8859-1 turns into one
            // byte, so _pd-neo becomes a 7 followed by the seven chars.
            query.append((char) label.length()).append(label);
        }
        // A zero byte ends the name, followed by type 12 (octal \14, PTR) and class 1 (IN), two
        // bytes each.
        return query.append("\0\0\14\0\1").toString();
    }

    /** Calls browse as the page's JavaScript does and returns the packets it resolves with. */
    private List<String> browse(String options) throws Exception {
        WebView webView = bridge.getWebView();
        // Pre-incrementing gives ids from 1 up, so the wait below cannot match an answer left over
        // from an earlier call.
        String callbackId = "\"callbackId\":\"" + ++calls + "\"";
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
                "{\"type\":\"message\"," + callbackId + ",\"pluginId\":\"PdNeoDiscovery\","
                        + "\"methodName\":\"browse\",\"options\":" + options + "}");
        String js = "";
        // Polls at most 200 times, 50 ms apart (about 10 s); after that the parse below works on
        // whatever script was evaluated last.
        for (int i = 0; i < 200 && !js.contains(callbackId); i++) {
            Thread.sleep(50);
            // Idling the main looper runs posted work, including the resolve that evaluates the
            // callback script on the WebView.
            shadowOf(Looper.getMainLooper()).idle();
            js = String.valueOf(shadowOf(webView).getLastEvaluatedJavascript());
        }
        // The answer is the JSON argument between the first '(' and the last ')' of the evaluated
        // call.
        JSONObject answer = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        assertTrue(js, answer.getBoolean("success"));
        JSONArray packets = answer.getJSONObject("data").getJSONArray("packets");
        List<String> decoded = new ArrayList<>();
        for (int i = 0; i < packets.length(); i++) {
            // ISO-8859-1 maps each byte to the char of the same value, so decoded packets compare
            // equal to strings built by query().
            decoded.add(new String(Base64.getDecoder().decode(packets.getString(i)),
                    StandardCharsets.ISO_8859_1));
        }
        return decoded;
    }
}
