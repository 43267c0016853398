/*
 * A connectivity callback that forwards every link change of the network to NetworkStateWriter and
 * writes an empty address list when the network is lost. It keeps no state beyond the writer.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

/** Hands each change of the default network's link, and its loss, to the writer. */
public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    private final NetworkStateWriter writer;

    public NetworkWatcher(NetworkStateWriter writer) {
        this.writer = writer;
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties link) {
        writer.update(link);
    }

    @Override
    public void onLost(Network network) {
        writer.update(null);
    }
}
