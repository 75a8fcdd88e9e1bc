/*
 * Lists loan lifecycle states, each with a bilingual display label.
 */
package com.belnelor.moneymanager.data.local.entity

enum class LoanStatus(val displayName: String) {
    ACTIVE("Active / Pending"),
    SETTLED("Settled / चुकता")
}
