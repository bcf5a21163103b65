package com.dorrabex.app.ui.launcher

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * The casts from the runtime's lambda wrapper to plain function types cannot be checked at run
 * time, so this warning is silenced for the whole object.
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$LauncherScreenKt` {

    /**
     * The integer is the group key the Compose runtime uses to identify this lambda's slot. Each
     * key here is distinct, and changing one makes the runtime treat the content as a new group.
     * The false flag marks the lambda as untracked, so the runtime does not follow it for
     * recomposition. That only holds while the body reads no captured state.
     */
    val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1272086208, false,
        `ComposableSingletons$LauncherScreenKt$1`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(
        891216001, false,
        `ComposableSingletons$LauncherScreenKt$12`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * The three-parameter form receives a RowScope, so this value can only fill a slot whose
     * content runs inside a Row.
     */
    val lambda_3: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1375711223, false,
        `ComposableSingletons$LauncherScreenKt$16`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    val lambda_4: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -161312192, false,
        `ComposableSingletons$LauncherScreenKt$17`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    val lambda_5: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -528594184, false,
        `ComposableSingletons$LauncherScreenKt$18`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    val lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1362653689, false,
        `ComposableSingletons$LauncherScreenKt$19`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    val lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(
        27279960, false,
        `ComposableSingletons$LauncherScreenKt$20`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    val lambda_8: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1711641656, false,
        `ComposableSingletons$LauncherScreenKt$21`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    val lambda_9: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1797327750, false,
        `ComposableSingletons$LauncherScreenKt$22`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Property numbers do not follow the INSTANCE class suffixes. For example, lambda_2 uses class
     * 12 while lambda_10 uses class 2, so the numbering cannot be used to pair a property with its
     * body.
     */
    val lambda_10: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1025810017, false,
        `ComposableSingletons$LauncherScreenKt$2`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    val lambda_11: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1199753808, false,
        `ComposableSingletons$LauncherScreenKt$3`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    val lambda_12: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -873860580, false,
        `ComposableSingletons$LauncherScreenKt$4`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    val lambda_13: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1334117763, false,
        `ComposableSingletons$LauncherScreenKt$5`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    val lambda_14: Function2<Composer, Int, Unit> = composableLambdaInstance(
        266683032, false,
        `ComposableSingletons$LauncherScreenKt$6`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    val lambda_15: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1756086748, false,
        `ComposableSingletons$LauncherScreenKt$7`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    val lambda_16: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        431268557, false,
        `ComposableSingletons$LauncherScreenKt$8`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    val lambda_17: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        681369836, false,
        `ComposableSingletons$LauncherScreenKt$9`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    val lambda_18: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        931471115, false,
        `ComposableSingletons$LauncherScreenKt$10`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    val lambda_19: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1722656320, false,
        `ComposableSingletons$LauncherScreenKt$11`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Class 12 is already taken by lambda_2, so this one uses 13 instead.
     */
    val lambda_20: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1152384514, false,
        `ComposableSingletons$LauncherScreenKt$13`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    val lambda_21: Function2<Composer, Int, Unit> = composableLambdaInstance(
        448416281, false,
        `ComposableSingletons$LauncherScreenKt$14`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    val lambda_22: Function2<Composer, Int, Unit> = composableLambdaInstance(
        575293864, false,
        `ComposableSingletons$LauncherScreenKt$15`.INSTANCE
    ) as Function2<Composer, Int, Unit>
}
