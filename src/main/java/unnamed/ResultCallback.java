/*
 * A single-method interface, so a method reference such as results::add fits.
 */
package unnamed;

import java.util.Map;

/** Ödemeyi başlatan çağıranın verdiği, ödeme uygulamasının sonucunu alan geri çağrı. */
public interface ResultCallback {
    void deliver(Map<String, String> result);
}
