package com.elnora.fslp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Each content lambda is held here as one shared instance, so every composition reuses the same
 * object instead of allocating a new lambda.
 */
object `ComposableSingletons$MeScreenKt` {

    /**
     * The first argument is the group key and matches the number in the field name. Keys must stay
     * unique within this object. false: the block captures nothing, so there is nothing to track
     * between updates.
     */
    internal val `lambda$1510804324` = composableLambdaInstance(1510804324, false, `ComposableSingletons$MeScreenKt$lambda$1510804324$1`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val `lambda$1826355224` = composableLambdaInstance(1826355224, false, `ComposableSingletons$MeScreenKt$lambda$1826355224$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Function2 entries have no receiver scope, only the Composer and the change-flags Int.
     */
    internal val `lambda$1545286387` = composableLambdaInstance(1545286387, false, `ComposableSingletons$MeScreenKt$lambda$1545286387$1`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * Negative keys show up as an underscore in the field name, so -58717486 pairs with
     * lambda$_58717486.
     */
    internal val `lambda$_58717486` = composableLambdaInstance(-58717486, false, `ComposableSingletons$MeScreenKt$4`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val `lambda$1820072083` = composableLambdaInstance(1820072083, false, `ComposableSingletons$MeScreenKt$lambda$1820072083$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$1236537226` = composableLambdaInstance(1236537226, false, `ComposableSingletons$MeScreenKt$lambda$1236537226$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$1060640730` = composableLambdaInstance(1060640730, false, `ComposableSingletons$MeScreenKt$lambda$1060640730$1`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val `lambda$648748315` = composableLambdaInstance(648748315, false, `ComposableSingletons$MeScreenKt$lambda$648748315$1`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val `lambda$2055392894` = composableLambdaInstance(2055392894, false, `ComposableSingletons$MeScreenKt$lambda$2055392894$1`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val `lambda$1712540471` = composableLambdaInstance(1712540471, false, `ComposableSingletons$MeScreenKt$lambda$1712540471$1`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val `lambda$279775285` = composableLambdaInstance(279775285, false, `ComposableSingletons$MeScreenKt$lambda$279775285$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$386006496` = composableLambdaInstance(386006496, false, `ComposableSingletons$MeScreenKt$lambda$386006496$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$1638794658` = composableLambdaInstance(1638794658, false, `ComposableSingletons$MeScreenKt$lambda$1638794658$1`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val `lambda$_1003523522` = composableLambdaInstance(-1003523522, false, `ComposableSingletons$MeScreenKt$1`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val `lambda$_456635636` = composableLambdaInstance(-456635636, false, `ComposableSingletons$MeScreenKt$3`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$344051786` = composableLambdaInstance(344051786, false, `ComposableSingletons$MeScreenKt$lambda$344051786$1`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val `lambda$_1377752544` = composableLambdaInstance(-1377752544, false, `ComposableSingletons$MeScreenKt$2`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
}
