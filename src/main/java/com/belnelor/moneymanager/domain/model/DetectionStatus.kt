/*
 * Names the states of an entry, from manual input through auto-detection outcomes, each with a
 * user-facing label.
 */
package com.belnelor.moneymanager.domain.model

enum class DetectionStatus(val displayName: String) {
    MANUAL("Manual Entry"),
    CONFIRMED("Auto-Detected Confirmed"),
    PENDING_CLASSIFICATION("Pending Category Classification"),
    SUSPECTED_DUPLICATE("Suspected Duplicate"),
    FAILED("Parsing Failed / Incomplete")
}
