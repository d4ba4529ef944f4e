/*
 * The 工作台 tab: the signed-in user's workbench summary, loaded when shown, as sections spaced by
 * WorkbenchSpacer. 刷新 forces a new load; a failed refresh keeps the loaded data on screen.
 */
package com.example.crm.feature.workbench

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.crm.core.ui.UiState
import com.example.crm.ui.EmptyBox
import com.example.crm.ui.InfoRow
import com.example.crm.ui.PageHeader
import com.example.crm.ui.SectionCard
import com.example.crm.ui.formatMoney
import com.example.crm.ui.formatTime

/** 工作台：我的客户与商机概况、最近跟进，可刷新。 */
@Composable
fun WorkbenchScreen(model: WorkbenchViewModel = viewModel()) {
    val state by model.state.collectAsState()
    val refreshing by model.refreshing.collectAsState()
    LaunchedEffect(Unit) { model.load() }

    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { PageHeader("工作台", "我的客户与商机概况") }
            TextButton({ model.load(force = true) }, enabled = !refreshing) { Text(if (refreshing) "刷新中…" else "刷新") }
        }
        when (val s = state) {
            is UiState.Loading -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
            is UiState.Error -> Box(Modifier.fillMaxSize(), Alignment.Center) { Text(s.message) }
            is UiState.Success -> LazyColumn(contentPadding = PaddingValues(16.dp)) {
                item {
                    SectionCard("概况") {
                        Column(Modifier.padding(14.dp)) {
                            InfoRow("我的客户", "${s.data.customerCount} 家")
                            InfoRow("在谈商机", "${s.data.openOpportunityCount} 个")
                            InfoRow("在谈金额", formatMoney(s.data.openAmount))
                            InfoRow("赢单金额", formatMoney(s.data.wonAmount))
                        }
                    }
                    WorkbenchSpacer()
                }
                item {
                    SectionCard("最近跟进") {
                        if (s.data.recentFollowUps.isEmpty()) EmptyBox("暂无跟进记录") else Column(Modifier.padding(14.dp)) {
                            s.data.recentFollowUps.forEach {
                                Text(
                                    "${it.customerName} · ${it.ownerName} · ${formatTime(it.createdAt)}",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                Text(it.content, Modifier.padding(bottom = 8.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}
