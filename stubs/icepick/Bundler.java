// Stand-in for Icepick's Bundler (icepick.Bundler); the Icepick runtime is not served by any
// registry here. A custom way to put a field's value into a Bundle and to read it back.
package icepick;

import android.os.Bundle;

public interface Bundler<T> {

    void put(String key, T value, Bundle bundle);

    T get(String key, Bundle bundle);
}
