/*
 * Function object that maps every input item to null.
 */
package com.belnelor.moneymanager.ui.screens.accounts

internal object NullItemKey : (Any) -> Any? { override fun invoke(it: Any): Any? = null }
