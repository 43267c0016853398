/*
 * Tries System.loadLibrary and turns an UnsatisfiedLinkError into false. Every instance makes this
 * same single check.
 */
package unnamed;

import java.util.function.Supplier;

/** AnaKasaNode.engine'in sağlayıcısı: Node çalışma kütüphanesi bu cihazda yüklenebiliyor mu (Boolean). */
public final class NodeLibraryCheck implements Supplier<Boolean> {

    /** @param which the check's index; 0, the Node library, is the only one. */
    public NodeLibraryCheck(int which) {
    }

    @Override
    public Boolean get() {
        try {
            // Later calls with the same library name from the same class loader are ignored, so
            // repeated checks stay true.
            System.loadLibrary("node");
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }
}
