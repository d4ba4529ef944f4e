/*
 * Keeps a paged, filterable opportunity list as UI state. Keyword and stage changes restart at
 * page one, and loadMore asks fetch for the next page. fetch replaces the list on a reset or
 * appends to it when paging. page and hasMore are shared between loadMore and fetch, and
 * loadingMore stops a second page request while one is running.
 */
package com.example.crm.feature.opportunities

import androidx.lifecycle.viewModelScope
import com.example.crm.core.AppGraph
import com.example.crm.core.ui.BaseViewModel
import com.example.crm.core.ui.UiState
import com.example.crm.core.ui.displayMessage
import com.example.crm.data.Opportunity
import com.example.crm.data.PageResult
import com.example.crm.data.repository.CrmRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class OpportunitiesViewModel : BaseViewModel() {
    private val repo: CrmRepository = AppGraph.repository
    private val _state = MutableStateFlow<UiState<PageResult<Opportunity>>>(UiState.Loading)
    val state = _state.asStateFlow()
    private val _keyword = MutableStateFlow("")
    val keyword = _keyword.asStateFlow()
    private val _stageFilter = MutableStateFlow("")
    val stageFilter = _stageFilter.asStateFlow()
    private val _loadingMore = MutableStateFlow(false)
    val loadingMore = _loadingMore.asStateFlow()
    /**
     * This is the 1-based page the next fetch requests. load(true) resets it, loadMore advances it
     * and a failed page steps it back.
     */
    private var page = 1
    private var hasMore = true
    private var searchJob: Job? = null
    private var fetchJob: Job? = null

    fun load(initial: Boolean = true) {
        if (initial) {
            page = 1; hasMore = true; _state.value = UiState.Loading
        }
        fetch(initial)
    }

    fun onKeywordChange(v: String) {
        _keyword.value = v
        // Cancelling the pending job means only the last change within 300 ms triggers a reload.
        searchJob?.cancel()
        // Debounce keyword input before reloading.
        searchJob = viewModelScope.launch {
            delay(300)
            load(true)
        }
    }

    fun onStageFilter(v: String) {
        _stageFilter.value = v
        load(true)
    }

    fun loadMore() {
        // This does nothing when no more pages exist or a page is already being fetched.
        if (hasMore && !_loadingMore.value) {
            page++; fetch(false)
        }
    }

    private fun fetch(reset: Boolean) {
        if (!reset) _loadingMore.value = true
        // A reset cancels the earlier request, so its stale page cannot replace or extend the new list.
        if (reset) fetchJob?.cancel()
        fetchJob = viewModelScope.launch {
            try {
                // Keyword and stage are read when the coroutine runs, so the request uses their
                // latest values.
                val r = repo.opportunities(_keyword.value, _stageFilter.value, page = page, size = PAGE_SIZE)
                // With 20 per page, page 3 returning 20 rows of 60 total gives 60 >= 60, so paging
                // stops. A short page of 15 rows also stops it.
                hasMore = !(r.list.size < PAGE_SIZE || r.page * r.size >= r.total)
                val cur = _state.value
                // Append to the loaded list when paging, otherwise replace it.
                _state.value = if (!reset && cur is UiState.Success) UiState.Success(
                    cur.data.copy(list = cur.data.list + r.list)
                )
                else UiState.Success(r)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // A failed page keeps the rows already shown and is asked for again by the next
                // loadMore. Only a screen with no data switches to Error.
                if (!reset) page--
                if (_state.value !is UiState.Success) _state.value = UiState.Error(e.displayMessage())
            } finally {
                // This is cleared after success or failure so loadMore can run again.
                _loadingMore.value = false
            }
        }
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}
