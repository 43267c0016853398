/*
 * get is synchronized, so concurrent first calls run the provider only once. Dropping the provider
 * afterwards marks the value as computed, even when that value is null.
 */
package unnamed;

import java.util.function.Supplier;

/** Sağlayıcısının değerini ilk istekte bir kez hesaplar, sonra hep onu döndürür. */
public final class LazyValue {
    private Supplier<?> provider;
    private Object value;

    public LazyValue(Supplier<?> provider) {
        this.provider = provider;
    }

    public synchronized Object get() {
        if (provider != null) {
            value = provider.get();
            provider = null;
        }
        return value;
    }
}
