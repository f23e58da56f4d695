/*
 * Holds prebuilt composable lambdas for four screens: the buy screen's offer bar, one content
 * lambda per navigation destination, the splash logo and the texts of the support form. None of
 * them keeps its own state. Each one reads string resources, theme colours or drawables while it
 * composes, and only the offer bar's filled button touches Billing, and only when it is tapped.
 * The navigation lambdas have the content type that navigation-compose destinations take, and the
 * others are plain no-argument composables that a caller places in a slot.
 */
package com.bellarix.combocleaner.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import com.bellarix.combocleaner.Billing
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.enums.ButtonType
import com.bellarix.combocleaner.enums.TextType
import com.bellarix.combocleaner.paddingNoAll
import com.bellarix.combocleaner.paddingNoVertical
import com.bellarix.combocleaner.paddingSlimVal
import com.bellarix.combocleaner.screens.aiChat.AiChatScreen
import com.bellarix.combocleaner.screens.primitives.ButtonModel
import com.bellarix.combocleaner.screens.primitives.CcButton
import com.bellarix.combocleaner.screens.primitives.CcText
import com.bellarix.combocleaner.textPermissionHelper
import com.bellarix.combocleaner.textSecondary
import com.bellarix.combocleaner.utils.DrawableResolver

/**
 * Each val in these nested objects is built once, when its object is first initialised, and then
 * reused. The object is not called ComposableSingletons: the Compose compiler generates classes
 * named ComposableSingletons$<File>Kt itself, and the nested objects would clash with them.
 */
internal object ComposableSingletonsScreens {

    internal object BuyScreenKt {
        /**
         * Stacks three children top to bottom in a full-width column: a one-line offer text, a
         * filled purchase button, and a text-only button for the other plans. Only the modifier
         * passed to the column adds padding around the whole group.
         */
        internal val offerBottomBar: @Composable () -> Unit =
                {
                        val modifier = Modifier.fillMaxWidth(1.0f).padding(paddingNoVertical)
                        // Column layout: the content is placed from the top, aligned to the start.
                        Column(modifier, Arrangement.Top, Alignment.Start) {
                        // This modifier is used only for the offer text. The buttons below get
                        // their padding from paddingNoAll.
                        val textModifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .padding(vertical = paddingSlimVal)
                        // The text is centred by textModifier even though the column aligns its
                        // children to the start. The string comes from stringResource on each
                        // composition, so it follows the current locale.
                        CcText(
                            stringResource(R.string.LimitedTimeYearlyoffer),
                            TextType.MINOR_14_400,
                            textModifier,
                            maxLines = 1,
                            checkHeightOverflow = true
                        )
                        // ButtonModel takes its arguments in this order: button type, label, text
                        // style, padding and click action. The last one is a lambda, so it runs
                        // only on a tap and not during composition.
                        CcButton(
                            model = ButtonModel(
                                ButtonType.FILLED,
                                stringResource(
                                    R.string.StartSubscription
                                ),
                                TextType.WHITE_16_500,
                                paddingNoAll,
                                {
                                    // Billing.specialOffer is read when the tap happens, not when
                                    // the bar composes. If it is null, purchase is still called,
                                    // with an empty string as the token.
                                    Billing.purchase(Billing.specialOffer?.offerToken ?: "")
                                }
                            )
                        )
                        // Same argument order as the button above, but the click action is
                        // IncrementBuyScreenIndexAction, passed by reference instead of as a new
                        // lambda.
                        CcButton(
                            model = ButtonModel(
                                ButtonType.TEXT_ONLY_FULL_SIZE,
                                stringResource(
                                    R.string.SeeOtherPlans
                                ),
                                TextType.BLUE_14_400,
                                paddingNoAll,
                                IncrementBuyScreenIndexAction
                            )
                        )
                        }
                }
    }

    /**
     * Holds seven destinations: settings, splash, firstLaunch, buy, about, aiChat and support. No
     * screen call here takes arguments, so passing route data to a screen means changing both its
     * lambda and the screen's own signature.
     */
    internal object NavigationKt {
        /**
         * Each navigation entry ignores scope and entry and shows only the screen composable.
         */
        internal val settings: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
                { entry: NavBackStackEntry ->
                    Settings()
                }

        /**
         * Shows the splash screen, built the same way as the other entries.
         */
        internal val splash: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
                { entry: NavBackStackEntry ->
                    SplashScreen()
                }

        internal val firstLaunch: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
                { entry: NavBackStackEntry ->
                    FirstLaunch()
                }

        internal val buy: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
                { entry: NavBackStackEntry ->
                    BuyScreen()
                }

        internal val about: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
                { entry: NavBackStackEntry ->
                    AboutScreen()
                }

        /**
         * AiChatScreen comes from the aiChat package. All the other destination composables are
         * called unqualified from this screens package.
         */
        internal val aiChat: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
                { entry: NavBackStackEntry ->
                    AiChatScreen()
                }

        internal val support: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
                { entry: NavBackStackEntry ->
                    SupportScreen()
                }
    }

    internal object SplashScreenKt {
        /**
         * The null content description marks the image as decorative, so accessibility services
         * skip it. The resource id goes through DrawableResolver.getDrawable before
         * painterResource loads it. Because size is applied before padding, the 8 dp end inset
         * falls inside the 157.3 dp box. The image is then drawn 149.3 dp wide (157.3 − 8) and
         * 157.3 dp tall, and the layout itself does not grow.
         */
        internal val logo: @Composable () -> Unit =
                {
                        // The icon size 157.3 and the 8 inset are fixed numbers here, not
                        // values from the theme.
                        Image(
                            painterResource(
                                DrawableResolver.getDrawable(
                                    R.drawable.ic_combo_cleaner
                                )
                            ),
                            null,
                            Modifier.size(
                                    157.3f.dp
                                ).padding(
                                end = 8.0f.dp
                            )
                        )
                }
    }

    /**
     * Every entry is a Material Text whose colour is read from MaterialTheme.colors, so it follows
     * whichever theme is active when it composes.
     */
    internal object SupportScreenKt {
        /**
         * The label colour comes from the textPermissionHelper extension on the theme colours. It
         * is not a parameter, so callers cannot override it.
         */
        internal val nameLabel: @Composable () -> Unit =
                {
                        // The support labels alternate between two styles. Name, Email, Subject
                        // and the messageLabel Message use textPermissionHelper. YourName, the
                        // sample address, QuestionType and the messagePlaceholder Message use
                        // textSecondary.
                        Text(
                            stringResource(R.string.Name),
                            color = MaterialTheme.colors.textPermissionHelper
                        )
                }

        /**
         * The placeholder uses the textSecondary theme colour, the same colour as every other
         * placeholder here.
         */
        internal val namePlaceholder: @Composable () -> Unit =
                {
                        Text(
                            stringResource(R.string.YourName),
                            color = MaterialTheme.colors.textSecondary
                        )
                }

        /**
         * Same shape as nameLabel; only the string resource differs.
         */
        internal val emailLabel: @Composable () -> Unit =
                {
                        Text(
                            stringResource(R.string.Email),
                            color = MaterialTheme.colors.textPermissionHelper
                        )
                }

        internal val emailPlaceholder: @Composable () -> Unit =
                {
                        // This text is a fixed literal rather than a string resource, so it is
                        // shown unchanged in every locale.
                        Text(
                            "name@email.com",
                            color = MaterialTheme.colors.textSecondary
                        )
                }

        /**
         * Pairs with subjectPlaceholder, which shows the QuestionType string rather than a second
         * copy of Subject.
         */
        internal val subjectLabel: @Composable () -> Unit =
                {
                        Text(
                            stringResource(R.string.Subject),
                            color = MaterialTheme.colors.textPermissionHelper
                        )
                }

        internal val subjectPlaceholder: @Composable () -> Unit =
                {
                        Text(
                            stringResource(R.string.QuestionType),
                            color = MaterialTheme.colors.textSecondary
                        )
                }

        /**
         * Shares R.string.Message with messagePlaceholder, so changing that resource changes both
         * texts at once.
         */
        internal val messageLabel: @Composable () -> Unit =
                {
                        Text(
                            stringResource(R.string.Message),
                            color = MaterialTheme.colors.textPermissionHelper
                        )
                }

        /**
         * This uses the same R.string.Message as messageLabel. Only the text style differs, so the two
         * stay visually distinct.
         */
        internal val messagePlaceholder: @Composable () -> Unit =
                {
                        Text(
                            stringResource(R.string.Message),
                            color = MaterialTheme.colors.textSecondary
                        )
                }
    }
}
