/*
 * Adds createIncomeSource to MainViewModel, which wraps the name in an IncomeSourceEntity with a
 * random UUID id and saves it on viewModelScope.
 */
package com.belnelor.moneymanager.ui.viewmodel

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun MainViewModel.createIncomeSource(name: String) {
    viewModelScope.launch {
        val src = com.belnelor.moneymanager.data.local.entity.IncomeSourceEntity(
            id = java.util.UUID.randomUUID().toString(),
            name = name
        )
        repository.saveIncomeSource(src)
    }
}
