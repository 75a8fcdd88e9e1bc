/*
 * Adds createCategory to MainViewModel, which builds a CategoryEntity with a random UUID id and
 * saves it through repository on viewModelScope without waiting for the save to finish.
 */
package com.belnelor.moneymanager.ui.viewmodel

import androidx.lifecycle.viewModelScope
import com.belnelor.moneymanager.data.local.entity.CategoryEntity
import kotlinx.coroutines.launch
import java.util.UUID

fun MainViewModel.createCategory(name: String, type: com.belnelor.moneymanager.domain.model.CategoryType, colorHex: String) {
    viewModelScope.launch {
        val cat = CategoryEntity(
            id = UUID.randomUUID().toString(),
            name = name,
            type = type,
            colorHex = colorHex
        )
        repository.saveCategory(cat)
    }
}
