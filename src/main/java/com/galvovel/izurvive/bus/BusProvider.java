/*
 * The Bus is created once with the class, and the private constructor leaves getInstance as the
 * only way to reach it.
 */
package com.galvovel.izurvive.bus;

import com.squareup.otto.Bus;

/**
 * Holds the app's single event bus. Events are posted and delivered on the main thread.
 */
public final class BusProvider {

    private static final Bus BUS = new Bus();

    private BusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }

}
