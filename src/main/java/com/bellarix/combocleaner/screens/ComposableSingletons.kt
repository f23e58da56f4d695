package com.bellarix.combocleaner.screens

import androidx.compose.foundation.layout.HorizontalAlignElement
import b0.j_2
import b0.x_2
import com.bellarix.combocleaner.Billing
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.ThemeKt
import com.bellarix.combocleaner.enums.ButtonType
import com.bellarix.combocleaner.enums.TextType
import com.bellarix.combocleaner.screens.aiChat.AiChatScreenViewKt
import com.bellarix.combocleaner.screens.primitives.ButtonKt
import com.bellarix.combocleaner.screens.primitives.ButtonModel
import com.bellarix.combocleaner.screens.primitives.TextKt
import com.bellarix.combocleaner.utils.DrawableResolver
import l0.i7_2
import l0.p0_2
import l0.r0_2
import l4.h_2
import q0.m_2
import q0.p_2
import q0.q_2
import q0.y1
import v.f_2
import v1.x0_2
import x1.i

/**
 * Each val in these nested objects is built once, when its object is first initialised, and then
 * reused. Every lambda is wrapped by y0.a_2 with its own fixed int key and false.
 */
internal object ComposableSingletons {

    internal object BuyScreenKt {
        internal val lambda_1: (m_2, Int) -> Any? =
            y0.a_2(
                -2126057973,
                { composer: m_2?, changed: Int ->
                    // Skip when nothing changed and the composer allows skipping
                    if ((changed and 0x000B) != 0x0002 || !(composer as p_2).B()) {
                        val modifier = androidx.compose.foundation.layout.a_2.i(
                            androidx.compose.foundation.layout.c_2.c(
                                c1.l_2.b,
                                1.0f
                            ),
                            ThemeKt.getPaddingNoVertical()
                        )
                        // composer is cast to p_2 once here. Every layout step below goes through
                        // composerImpl.
                        val composerImpl = composer as p_2
                        // Column layout: measure policy, node creation and content
                        composerImpl.U(-483455358)
                        // The measure policy is built from j_2.c and c1.a_2.A before any node work
                        // begins.
                        val measurePolicy = x_2.a(j_2.c, c1.a_2.A, composerImpl)
                        composerImpl.U(-1323940314)
                        val compositeKeyHash = composerImpl.P
                        val localMap = composerImpl.p()
                        val nodeFactory = i.b
                        val content = x0_2.j(modifier)
                        // The throw after q_2.E() ends the lambda whenever composerImpl.a is not a
                        // q0.d_2. Every step below therefore runs only with that type in place.
                        if (composerImpl.a !is q0.d_2) {
                            q_2.E()
                            throw NullPointerException()
                        }
                        composerImpl.X()
                        // One of two paths runs each time. It is either o(nodeFactory) or j0(),
                        // never both.
                        if (composerImpl.O) {
                            composerImpl.o(nodeFactory)
                        } else {
                            composerImpl.j0()
                        }
                        q_2.Q(measurePolicy, i.f, composerImpl)
                        q_2.Q(localMap, i.e, composerImpl)
                        val setCompositeKeyHash = i.i
                        // The key hash is written when O is set or when K() differs from the hash
                        // captured above. Otherwise the existing value is left as it is.
                        if (composerImpl.O || composerImpl.K() != compositeKeyHash) {
                            i3.a_2.x(compositeKeyHash, composerImpl, compositeKeyHash, setCompositeKeyHash)
                        }
                        i3.a_2.y(0, content, y1(composerImpl), composerImpl, 2058660585)
                        // This modifier is used only for the offer text. The buttons below get
                        // their padding from ThemeKt.getPaddingNoAll().
                        val textModifier = androidx.compose.foundation.layout.a_2.l(
                            HorizontalAlignElement(c1.a_2.B),
                            0.0f,
                            ThemeKt.getPaddingSlimVal(),
                            1
                        )
                        // The offer text is placed before both buttons, so it comes first in the
                        // column.
                        TextKt.CcText(
                            x8.d_2.b0(composerImpl, R.string.LimitedTimeYearlyoffer),
                            TextType.MINOR_14_400,
                            textModifier,
                            0,
                            1,
                            0,
                            null,
                            null,
                            true,
                            composerImpl,
                            100687920,
                            232
                        )
                        // The primary button passes the special offer token. The text-only button
                        // below just changes buyScreenIndex, so only the first one starts a
                        // purchase.
                        ButtonKt.CcButton(
                            null,
                            ButtonModel(
                                ButtonType.FILLED,
                                x8.d_2.b0(
                                    composerImpl,
                                    R.string.StartSubscription
                                ),
                                TextType.WHITE_16_500,
                                ThemeKt.getPaddingNoAll(),
                                {
                                    // The button always calls Billing.purchase. If specialOffer or
                                    // its offerToken is null, an empty string is passed instead of
                                    // the call being skipped.
                                    Billing.purchase(Billing.specialOffer?.offerToken ?: "")
                                }
                            ),
                            composerImpl,
                            64,
                            1
                        )
                        ButtonKt.CcButton(
                            null,
                            ButtonModel(
                                ButtonType.TEXT_ONLY_FULL_SIZE,
                                x8.d_2.b0(
                                    composerImpl,
                                    R.string.SeeOtherPlans
                                ),
                                TextType.BLUE_14_400,
                                ThemeKt.getPaddingNoAll(),
                                {
                                    // Each tap adds one to buyScreenIndex. No upper bound or wrap
                                    // is applied in this lambda.
                                    buyScreenIndex++
                                }
                            ),
                            composerImpl,
                            64,
                            1
                        )
                        i3.a_2.B(composerImpl, false, true, false, false)
                    } else {
                        composer.P()
                    }
                },
                false
            )
    }

    internal object NavigationKt {
        /**
         * Each navigation entry ignores scope, entry and changed. It forwards only the composer
         * and a constant 0 to the screen composable.
         */
        internal val lambda_1: (f_2, h_2, m_2, Int) -> Any? =
            y0.a_2(
                -297752113,
                { scope: f_2, entry: h_2, composer: m_2?, changed: Int ->
                    SettingsKt.Settings(composer, 0)
                },
                false
            )

        internal val lambda_2: (f_2, h_2, m_2, Int) -> Any? =
            y0.a_2(
                555356883,
                { scope: f_2, entry: h_2, composer: m_2?, changed: Int ->
                    com.bellarix.combocleaner.screens.SpashScreenKt.SplashScreen(composer, 0)
                },
                false
            )

        internal val lambda_3: (f_2, h_2, m_2, Int) -> Any? =
            y0.a_2(
                -1378849516,
                { scope: f_2, entry: h_2, composer: m_2?, changed: Int ->
                    FirstLaunchKt.FirstLaunch(composer, 0)
                },
                false
            )

        internal val lambda_4: (f_2, h_2, m_2, Int) -> Any? =
            y0.a_2(
                981911381,
                { scope: f_2, entry: h_2, composer: m_2?, changed: Int ->
                    com.bellarix.combocleaner.screens.BuyScreenKt.BuyScreen(composer, 0)
                },
                false
            )

        internal val lambda_5: (f_2, h_2, m_2, Int) -> Any? =
            y0.a_2(
                1408465879,
                { scope: f_2, entry: h_2, composer: m_2?, changed: Int ->
                    AboutScreenKt.AboutScreen(composer, 0)
                },
                false
            )

        internal val lambda_6: (f_2, h_2, m_2, Int) -> Any? =
            y0.a_2(
                1619715749,
                { scope: f_2, entry: h_2, composer: m_2?, changed: Int ->
                    AiChatScreenViewKt.AiChatScreen(composer, 0)
                },
                false
            )

        internal val lambda_7: (f_2, h_2, m_2, Int) -> Any? =
            y0.a_2(
                -314490650,
                { scope: f_2, entry: h_2, composer: m_2?, changed: Int ->
                    com.bellarix.combocleaner.screens.SupportScreenKt.SupportScreen(composer, 0)
                },
                false
            )
    }

    internal object SpashScreenKt {
        internal val lambda_1: (m_2, Int) -> Any? =
            y0.a_2(
                -993629928,
                { composer: m_2?, changed: Int ->
                    if ((changed and 0x000B) != 0x0002 || !(composer as p_2).B()) {
                        // The icon size 157.3f and the 8.0f inset are fixed numbers here, not
                        // values from ThemeKt.
                        s6.h_2.a(
                            q1.c_2.R(
                                composer,
                                DrawableResolver.getDrawable(
                                    R.drawable.ic_combo_cleaner,
                                    composer,
                                    48
                                )
                            ),
                            null,
                            androidx.compose.foundation.layout.a_2.m(
                                androidx.compose.foundation.layout.c_2.j(
                                    c1.l_2.b,
                                    157.3f
                                ),
                                0f,
                                0f,
                                8.0f,
                                0f
                            ),
                            null,
                            null,
                            0.0f,
                            null,
                            composer,
                            440,
                            120
                        )
                    } else {
                        composer.P()
                    }
                },
                false
            )
    }

    internal object SupportScreenKt {
        internal val lambda_1: (m_2, Int) -> Any? =
            y0.a_2(
                593933294,
                { composer: m_2?, changed: Int ->
                    if ((changed and 0x000B) != 0x0002 || !(composer as p_2).B()) {
                        // The support labels alternate between two styles. Name, Email, Subject
                        // and the lambda_7 Message use getTextPermissionHelper. YourName, the
                        // sample address, QuestionType and the lambda_8 Message use
                        // getTextSecondary.
                        i7_2.b(
                            x8.d_2.b0(composer, R.string.Name),
                            null,
                            ThemeKt.getTextPermissionHelper((composer as p_2).m(
                                r0_2.a
                            ) as p0_2),
                            0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                            composer, 0, 0, 131066
                        )
                    } else {
                        composer.P()
                    }
                },
                false
            )

        internal val lambda_2: (m_2, Int) -> Any? =
            y0.a_2(
                -1599205457,
                { composer: m_2?, changed: Int ->
                    if ((changed and 0x000B) != 0x0002 || !(composer as p_2).B()) {
                        i7_2.b(
                            x8.d_2.b0(composer, R.string.YourName),
                            null,
                            ThemeKt.getTextSecondary((composer as p_2).m(
                                r0_2.a
                            ) as p0_2),
                            0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                            composer, 0, 0, 131066
                        )
                    } else {
                        composer.P()
                    }
                },
                false
            )

        internal val lambda_3: (m_2, Int) -> Any? =
            y0.a_2(
                1355675671,
                { composer: m_2?, changed: Int ->
                    if ((changed and 0x000B) != 0x0002 || !(composer as p_2).B()) {
                        i7_2.b(
                            x8.d_2.b0(composer, R.string.Email),
                            null,
                            ThemeKt.getTextPermissionHelper((composer as p_2).m(
                                r0_2.a
                            ) as p0_2),
                            0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                            composer, 0, 0, 131066
                        )
                    } else {
                        composer.P()
                    }
                },
                false
            )

        internal val lambda_4: (m_2, Int) -> Any? =
            y0.a_2(
                -1716689000,
                { composer: m_2?, changed: Int ->
                    if ((changed and 0x000B) != 0x0002 || !(composer as p_2).B()) {
                        // This text is a fixed literal rather than a string resource, so it is
                        // shown unchanged in every locale. Its first int argument is 0x00000006
                        // where the resource-based labels pass 0.
                        i7_2.b(
                            "name@email.com",
                            null,
                            ThemeKt.getTextSecondary((composer as p_2).m(
                                r0_2.a
                            ) as p0_2),
                            0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                            composer, 0x00000006, 0, 131066
                        )
                    } else {
                        composer.P()
                    }
                },
                false
            )

        internal val lambda_5: (m_2, Int) -> Any? =
            y0.a_2(
                883678262,
                { composer: m_2?, changed: Int ->
                    if ((changed and 0x000B) != 0x0002 || !(composer as p_2).B()) {
                        i7_2.b(
                            x8.d_2.b0(composer, R.string.Subject),
                            null,
                            ThemeKt.getTextPermissionHelper((composer as p_2).m(
                                r0_2.a
                            ) as p0_2),
                            0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                            composer, 0, 0, 131066
                        )
                    } else {
                        composer.P()
                    }
                },
                false
            )

        internal val lambda_6: (m_2, Int) -> Any? =
            y0.a_2(
                2106280887,
                { composer: m_2?, changed: Int ->
                    if ((changed and 0x000B) != 0x0002 || !(composer as p_2).B()) {
                        i7_2.b(
                            x8.d_2.b0(composer, R.string.QuestionType),
                            null,
                            ThemeKt.getTextSecondary((composer as p_2).m(
                                r0_2.a
                            ) as p0_2),
                            0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                            composer, 0, 0, 131066
                        )
                    } else {
                        composer.P()
                    }
                },
                false
            )

        internal val lambda_7: (m_2, Int) -> Any? =
            y0.a_2(
                411680853,
                { composer: m_2?, changed: Int ->
                    if ((changed and 0x000B) != 0x0002 || !(composer as p_2).B()) {
                        i7_2.b(
                            x8.d_2.b0(composer, R.string.Message),
                            null,
                            ThemeKt.getTextPermissionHelper((composer as p_2).m(
                                r0_2.a
                            ) as p0_2),
                            0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                            composer, 0, 0, 131066
                        )
                    } else {
                        composer.P()
                    }
                },
                false
            )

        /**
         * This uses the same R.string.Message as lambda_7. Only the text style differs, so the two
         * stay visually distinct.
         */
        internal val lambda_8: (m_2, Int) -> Any? =
            y0.a_2(
                1634283478,
                { composer: m_2?, changed: Int ->
                    if ((changed and 0x000B) != 0x0002 || !(composer as p_2).B()) {
                        i7_2.b(
                            x8.d_2.b0(composer, R.string.Message),
                            null,
                            ThemeKt.getTextSecondary((composer as p_2).m(
                                r0_2.a
                            ) as p0_2),
                            0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                            composer, 0, 0, 131066
                        )
                    } else {
                        composer.P()
                    }
                },
                false
            )
    }
}
