/*
 * Wraps a DemoApp and a variant number as a Kotlin no-argument function; each invoke passes the
 * bound app to one of three static DemoApp factories.
 */
package com.bellarix.combocleaner;

import kotlin.jvm.functions.Function0;

public final class DemoAppBoundSupplier implements Function0<Object> {
    public final int variant;
    public final DemoApp app;

    public DemoAppBoundSupplier(DemoApp app, int variant) {
        this.variant = variant;
        this.app = app;
    }

    // Selects which DemoApp initializer runs for the bound app instance.
    @Override
    public final Object invoke() {
        // Only 0 and 1 have their own factory, so any other int, such as 5 or -1, runs
        // createDefaultAppValue.
        switch (variant) {
            case 0:
                return DemoApp.createFirstAppValue(app);
            case 1:
                return DemoApp.createSecondAppValue(app);
            default:
                return DemoApp.createDefaultAppValue(app);
        }
    }
}
