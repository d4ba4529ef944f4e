/*
 * Loads the workbench summary once and lets callers force a refresh. Unforced calls do nothing
 * once data is shown, and calls made while a request is running are dropped. refreshing is true
 * only during forced loads.
 */
package com.example.crm.feature.workbench

import androidx.lifecycle.viewModelScope
import com.example.crm.core.AppGraph
import com.example.crm.core.ui.BaseViewModel
import com.example.crm.core.ui.UiState
import com.example.crm.core.ui.displayMessage
import com.example.crm.data.CrmWorkbench
import com.example.crm.data.repository.CrmRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class WorkbenchViewModel : BaseViewModel() {
    private val repo: CrmRepository = AppGraph.repository
    private val _state = MutableStateFlow<UiState<CrmWorkbench>>(UiState.Loading)
    val state = _state.asStateFlow()
    private val _refreshing = MutableStateFlow(false)
    val refreshing = _refreshing.asStateFlow()

    /**
     * This is set before launching and cleared in finally, so calls that overlap a request return
     * early.
     */
    @Volatile
    private var inFlight = false

    fun load(force: Boolean = false) {
        if (_state.value is UiState.Success && !force) return
        if (inFlight) return
        inFlight = true
        // A first load leaves refreshing false, so only the Loading state marks it.
        _refreshing.value = force
        viewModelScope.launch {
            try {
                _state.value = UiState.Success(repo.workbench())
            } catch (e: CancellationException) {
                // Rethrown so a cancelled scope is not shown as an error.
                throw e
            } catch (e: Throwable) {
                // Keep already loaded data visible on refresh failure.
                if (_state.value !is UiState.Success) _state.value = UiState.Error(e.displayMessage())
            } finally {
                inFlight = false
                _refreshing.value = false
            }
        }
    }
}
