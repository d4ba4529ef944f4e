/*
 * The 客户 tab's data: the customer list from customerBrief, and the opened customer with its
 * contacts and follow-ups, which open(id) loads together.
 */
package com.example.crm.feature.customers

import androidx.lifecycle.viewModelScope
import com.example.crm.core.AppGraph
import com.example.crm.core.ui.BaseViewModel
import com.example.crm.core.ui.UiState
import com.example.crm.core.ui.displayMessage
import com.example.crm.data.Contact
import com.example.crm.data.Customer
import com.example.crm.data.FollowUp
import com.example.crm.data.repository.CrmRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class CustomersViewModel : BaseViewModel() {
    private val repo: CrmRepository = AppGraph.repository
    private val _list = MutableStateFlow<UiState<List<Customer>>>(UiState.Loading)
    val list = _list.asStateFlow()
    private val _detail = MutableStateFlow<UiState<Customer>>(UiState.Loading)
    val detail = _detail.asStateFlow()
    private val _contacts = MutableStateFlow<List<Contact>>(emptyList())
    val contacts = _contacts.asStateFlow()
    private val _followUps = MutableStateFlow<List<FollowUp>>(emptyList())
    val followUps = _followUps.asStateFlow()

    fun load() = fill(_list) { repo.customerBrief() }

    /** Contacts and follow-ups are set before the customer, so a Success detail has all three. */
    fun open(id: Long) = fill(_detail) {
        _contacts.value = repo.contacts(id)
        _followUps.value = repo.followUps(id)
        repo.customer(id)
    }

    private fun <T> fill(state: MutableStateFlow<UiState<T>>, block: suspend () -> T) {
        state.value = UiState.Loading
        viewModelScope.launch {
            try {
                state.value = UiState.Success(block())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                state.value = UiState.Error(e.displayMessage())
            }
        }
    }
}
