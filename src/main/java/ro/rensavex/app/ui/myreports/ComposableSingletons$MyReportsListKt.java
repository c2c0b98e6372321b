package ro.rensavex.app.ui.myreports;

import androidx.compose.foundation.layout.PaddingKt;
import androidx.compose.foundation.layout.RowScope;
import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.ReplayKt;
import androidx.compose.material3.IconKt;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.vector.ImageVector;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.unit.Dp;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

import ro.rensavex.app.ui.components.ComponentsKt;
import ro.rensavex.app.ui.theme.ColorKt;

/**
 * The three lambdas are static fields created once, so each getter always returns the same
 * instance.
 */
public final class ComposableSingletons$MyReportsListKt {

    public static final ComposableSingletons$MyReportsListKt INSTANCE = new ComposableSingletons$MyReportsListKt();

    // Empty-list note shown when no reports have been sent yet.
    private static Function3<LazyItemScope, Composer, Integer, Unit> lambda1 = (Function3) ComposableLambdaKt.composableLambdaInstance(-784136011, false, new Function3<LazyItemScope, Composer, Integer, Unit>() {
        public final void invoke(LazyItemScope item, Composer composer, int changed) {
            Intrinsics.checkNotNullParameter(item, "$this$item");
            ComposerKt.sourceInformation(composer, "C65@3012L107:MyReportsList.kt#9o123g");
            // The body is skipped only when the composer is skipping and changed & 17 equals 16.
            // Any other combination renders the note again.
            if (((changed & 17) ^ 16) == 0 && composer.getSkipping()) {
                composer.skipToGroupEnd();
            } else {
                // Trace start and end are each guarded by the same check, so every started event
                // is closed before the lambda returns.
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(-784136011, changed, -1,
                            "ro.rensavex.app.ui.myreports.ComposableSingletons$MyReportsListKt.lambda$-784136011.<anonymous> (MyReportsList.kt:65)");
                }
                String str = "Nu ai trimis încă nicio observație. Când vezi ceva neobișnuit, apasă „Raportează o observație”.";
                // The message is passed straight to InfoNote with null for both optional
                // arguments.
                ComponentsKt.InfoNote(str, null, null, composer, 6, 6);
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd();
                }
            }
        }

        // The boxed overload unboxes num. A null num throws NullPointerException before anything
        // is drawn.
        @Override
        public Unit invoke(LazyItemScope lazyItemScope, Composer composer, Integer num) {
            invoke(lazyItemScope, composer, num.intValue());
            return Unit.INSTANCE;
        }
    });

    // Content of the "report again" text button.
    private static Function3<RowScope, Composer, Integer, Unit> lambda2 = (Function3) ComposableLambdaKt.composableLambdaInstance(1030325573, false, new Function3<RowScope, Composer, Integer, Unit>() {
        public final void invoke(RowScope textButton, Composer composer, int changed) {
            Intrinsics.checkNotNullParameter(textButton, "$this$TextButton");
            ComposerKt.sourceInformation(composer, "C122@5610L109,125@5850L10,123@5736L191:MyReportsList.kt#9o123g");
            // This is the same skip test as the empty-list note, negated. It renders unless
            // changed & 17 equals 16 and the composer is skipping.
            if ((((changed & 17) == 16) ^ true) || !composer.getSkipping()) {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(1030325573, changed, -1,
                            "ro.rensavex.app.ui.myreports.ComposableSingletons$MyReportsListKt.lambda$1030325573.<anonymous> (MyReportsList.kt:122)");
                }
                ImageVector replay = ReplayKt.getReplay(Icons.Filled.INSTANCE);
                long warmInk = ColorKt.getWarmInk();
                // The content description is null because the label beside the icon already
                // carries the meaning. Only the end padding is set, leaving 8dp between icon and
                // text.
                IconKt.Icon_ww6aTOc(replay, null,
                        PaddingKt.padding_qDBjuR0$default((Modifier) Modifier.Companion_2, 0.0F, 0.0F,
                        Dp.constructor_impl(8.0F), 0.0F, 11, null), warmInk, composer, 3504, 0);
                TextStyle titleSmall = MaterialTheme.INSTANCE.getTypography(composer, MaterialTheme.$stable).getTitleSmall();
                // WarmInk is read again here so the label matches the icon's tint.
                TextKt.Text__4IGK_g("Dacă s-a schimbat ceva, raportează din nou", null, ColorKt.getWarmInk(), 0L,
                        null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, titleSmall, composer, 390, 0, 65530);
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd();
                }
            } else {
                composer.skipToGroupEnd();
            }
        }

        @Override
        public Unit invoke(RowScope rowScope, Composer composer, Integer num) {
            invoke(rowScope, composer, num.intValue());
            return Unit.INSTANCE;
        }
    });

    // Placeholder of the answer text field.
    private static Function2<Composer, Integer, Unit> lambda3 = (Function2) ComposableLambdaKt.composableLambdaInstance(895771728, false, new Function2<Composer, Integer, Unit>() {
        public final void invoke(Composer composer, int changed) {
            ComposerKt.sourceInformation(composer, "C174@7577L32:MyReportsList.kt#9o123g");
            // This lambda has no receiver, so the skip test masks with 3 and expects 2 instead of
            // using 17 and 16.
            if ((((changed & 3) == 2) ^ true) || !composer.getSkipping()) {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(895771728, changed, -1,
                            "ro.rensavex.app.ui.myreports.ComposableSingletons$MyReportsListKt.lambda$895771728.<anonymous> (MyReportsList.kt:174)");
                }
                String str = "Scrie aici răspunsul tău";
                TextKt.Text__4IGK_g(str, null, 0L, 0L, null, null, null, 0L, null, null,
                        0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd();
                }
            } else {
                composer.skipToGroupEnd();
            }
        }

        @Override
        public Unit invoke(Composer composer, Integer num) {
            invoke(composer, num.intValue());
            return Unit.INSTANCE;
        }
    });

    /**
     * Each getter name carries the key its lambda was registered under, so the names must stay in
     * step with those keys.
     */
    public final Function3<LazyItemScope, Composer, Integer, Unit> getLambda$_784136011$app_release() {
        return lambda1;
    }

    public final Function3<RowScope, Composer, Integer, Unit> getLambda$1030325573$app_release() {
        return lambda2;
    }

    public final Function2<Composer, Integer, Unit> getLambda$895771728$app_release() {
        return lambda3;
    }
}
