/*
 * Builds ag.json by hand as a JSON object holding the address strings and a millisecond timestamp,
 * and replaces the whole file on each update.
 */
package unnamed;

import android.net.LinkAddress;
import android.net.LinkProperties;

import java.io.File;

/** Writes the current link's addresses to ag.json in the server's home, in the style of durum.json. */
public final class NetworkStateWriter {
    private final File home;

    public NetworkStateWriter(File home) {
        this.home = home;
    }

    /** A null link (none, or lost) is written as no addresses. Write errors are swallowed. */
    public void update(LinkProperties link) {
        StringBuilder addresses = new StringBuilder();
        if (link != null) {
            for (LinkAddress address : link.getLinkAddresses()) {
                if (addresses.length() > 0) addresses.append(',');
                addresses.append('"').append(address.getAddress().getHostAddress()).append('"');
            }
        }
        String body = "{\"addresses\":[" + addresses + "],\"at\":" + System.currentTimeMillis() + "}";
        try { IoUtils.writeText(new File(home, "ag.json"), body); } catch (Exception e) { }
    }
}
