/*
 * Loads the 统计 figures as one state: dashboard blocks, stages, customer sources and levels.
 */
package com.example.crm.feature.dashboard

import androidx.lifecycle.viewModelScope
import com.example.crm.core.AppGraph
import com.example.crm.core.ui.BaseViewModel
import com.example.crm.core.ui.UiState
import com.example.crm.core.ui.displayMessage
import com.example.crm.data.CrmDashboard
import com.example.crm.data.NameCount
import com.example.crm.data.StageCount
import com.example.crm.data.repository.CrmRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/** 统计页的全部数据。 */
data class DashboardData(
    val summary: CrmDashboard,
    val stages: List<StageCount>,
    val sources: List<NameCount>,
    val levels: List<NameCount>,
)

class DashboardViewModel : BaseViewModel() {
    private val repo: CrmRepository = AppGraph.repository
    private val _state = MutableStateFlow<UiState<DashboardData>>(UiState.Loading)
    val state = _state.asStateFlow()

    fun load() {
        viewModelScope.launch {
            try {
                _state.value = UiState.Success(
                    DashboardData(repo.dashboard(), repo.dashboardStages(), repo.dashboardSources(), repo.dashboardLevels())
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // Figures already shown stay when a reload fails.
                if (_state.value !is UiState.Success) _state.value = UiState.Error(e.displayMessage())
            }
        }
    }
}
