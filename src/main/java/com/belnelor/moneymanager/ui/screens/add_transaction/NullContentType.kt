/*
 * Ignores its argument, so every item gets the same null result.
 */
package com.belnelor.moneymanager.ui.screens.add_transaction

// Default content type for lazy list items: always null
private object NullContentType : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = null
}
