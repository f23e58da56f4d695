package com.bellarix.combocleaner;

import l7.a_2;

/**
 * Each instance is bound to one variant at construction, so the same object always runs the same
 * initializer.
 */
public final class DemoAppSupplier implements a_2 {
    public final int variant;

    public DemoAppSupplier(int variant) {
        this.variant = variant;
    }

    // Selects which DemoApp initializer this instance runs.
    @Override
    public final Object invoke() {
        // Variants 0 to 3 have their own initializer; any other value, negatives included, runs
        // the default one.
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
