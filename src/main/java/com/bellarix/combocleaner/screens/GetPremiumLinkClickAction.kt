/*
 * Opens the URL of any "link" annotation covering the tapped character offset in annotated text.
 */
package com.bellarix.combocleaner.screens

import androidx.compose.ui.text.AnnotatedString
import com.bellarix.combocleaner.utils.WebClient

internal class GetPremiumLinkClickAction(
    private val annotatedString: AnnotatedString,
) : (Int) -> Unit {
    override fun invoke(it: Int) {
        // Only the first matching annotation is used, and a tap outside every link is ignored.
        val annotation = annotatedString.getStringAnnotations("link", it, it).firstOrNull()
        if (annotation != null) {
            WebClient.openUrlInBrowser(annotation.item)
        }
    }
}
