/*
 * Opens the URL of a "link" annotation that was tapped in annotated text. The handler receives the
 * character offset of the tap.
 */
package com.bellarix.combocleaner.screens

import androidx.compose.ui.text.AnnotatedString
import com.bellarix.combocleaner.utils.WebClient

internal class ChoosePlanLinkClickAction(
    private val annotatedString: AnnotatedString,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // The range index..index picks annotations that cover the tapped offset, and if there are
        // none the tap does nothing.
        val annotation = annotatedString.getStringAnnotations("link", index, index).firstOrNull()
        if (annotation != null) {
            WebClient.openUrlInBrowser(annotation.item)
        }
    }
}
