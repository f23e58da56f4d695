/*
 * A Kotlin no-argument function whose variant, fixed at construction, picks one of five static
 * DemoApp factories on each invoke and returns that factory's result.
 */
package com.bellarix.combocleaner;

import kotlin.jvm.functions.Function0;

public final class DemoAppSupplier implements Function0<Object> {
    public final int variant;

    public DemoAppSupplier(int variant) {
        this.variant = variant;
    }

    // Selects which DemoApp initializer this instance runs.
    @Override
    public final Object invoke() {
        // Variants 0 to 3 each map to a fixed factory, and any other int, such as 7 or -1, runs
        // createDefaultValue.
        switch (variant) {
            case 0:
                return DemoApp.createFirstValue();
            case 1:
                return DemoApp.createSecondValue();
            case 2:
                return DemoApp.createThirdValue();
            case 3:
                return DemoApp.createFourthValue();
            default:
                return DemoApp.createDefaultValue();
        }
    }
}
