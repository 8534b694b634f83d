/*
 * Function object that ignores its argument and always returns null.
 */
package com.zalrezo.app

object MainActivityLocationPickerDialogLambdaInlinedItemsDefaultClosure0x0x2x0x1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
