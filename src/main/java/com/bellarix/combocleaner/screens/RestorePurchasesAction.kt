/*
 * Asks the billing object to restore earlier purchases when invoked.
 */
package com.bellarix.combocleaner.screens

import com.bellarix.combocleaner.Billing

internal val RestorePurchasesAction: () -> Unit = {
    Billing.restorePurchases()
}
