// Stand-in for Icepick's Injector (icepick.Injector); the Icepick runtime is not served by any
// registry here. The generated <Class>$$Icepick files extend Injector.Object and read and write
// their fields through an Injector.Helper, which keeps every key under the injector's prefix.
package icepick;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Map;

public class Injector {

    /**
     * Injector of an object (activity, fragment, ...). This base saves and restores nothing; each
     * generated subclass handles the fields of its class and calls super.
     */
    public static class Object<T> extends Injector {
        public void restore(T target, Bundle state) {
        }

        public void save(T target, Bundle state) {
        }
    }

    /**
     * Reads and writes values under baseKey + key.
     */
    public static class Helper {
        private final String baseKey;
        private final Map<String, Bundler<?>> bundlers;

        public Helper(String baseKey, Map<String, Bundler<?>> bundlers) {
            this.baseKey = baseKey;
            this.bundlers = bundlers;
        }

        /**
         * Null when nothing (or null) was saved under the key.
         */
        public Integer getBoxedInt(Bundle state, String key) {
            if (!state.containsKey(baseKey + key)) {
                return null;
            }
            return state.getInt(baseKey + key);
        }

        /**
         * A null value is not stored, so getBoxedInt gives null back.
         */
        public void putBoxedInt(Bundle state, String key, Integer x) {
            if (x != null) {
                state.putInt(baseKey + key, x);
            }
        }

        public <T extends Parcelable> T getParcelable(Bundle state, String key) {
            return state.getParcelable(baseKey + key);
        }

        public void putParcelable(Bundle state, String key, Parcelable x) {
            state.putParcelable(baseKey + key, x);
        }

        public Serializable getSerializable(Bundle state, String key) {
            return state.getSerializable(baseKey + key);
        }

        public void putSerializable(Bundle state, String key, Serializable x) {
            state.putSerializable(baseKey + key, x);
        }
    }
}
