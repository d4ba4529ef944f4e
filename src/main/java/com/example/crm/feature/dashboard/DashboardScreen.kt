/*
 * The 统计 tab: the dashboard blocks, the stage distribution and the customer sources and levels,
 * loaded each time the tab is shown.
 */
package com.example.crm.feature.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.crm.core.ui.UiState
import com.example.crm.data.NameCount
import com.example.crm.ui.EmptyBox
import com.example.crm.ui.InfoRow
import com.example.crm.ui.PageHeader
import com.example.crm.ui.SectionCard
import com.example.crm.ui.formatMoney
import com.example.crm.ui.levelLabel

/** 统计：客户、商机、跟进概况，商机阶段分布，客户来源与等级。 */
@Composable
fun DashboardScreen(model: DashboardViewModel = viewModel()) {
    val state by model.state.collectAsState()
    LaunchedEffect(Unit) { model.load() }

    Column(Modifier.fillMaxSize()) {
        PageHeader("统计", "客户、商机与跟进的整体数据")
        when (val s = state) {
            is UiState.Loading -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
            is UiState.Error -> Box(Modifier.fillMaxSize(), Alignment.Center) { Text(s.message) }
            is UiState.Success -> LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                val d = s.data.summary
                item {
                    SectionCard("概况") {
                        Column(Modifier.padding(14.dp)) {
                            InfoRow("客户总数", "${d.customers.total} 家")
                            InfoRow("本月新增", "${d.customers.newThisMonth} 家")
                            InfoRow("商机总数", "${d.opportunities.total} 个")
                            InfoRow("商机金额", formatMoney(d.opportunities.amount))
                            InfoRow("赢单金额", formatMoney(d.opportunities.wonAmount))
                            InfoRow("跟进总数", "${d.followUps.total} 条")
                            InfoRow("本周跟进", "${d.followUps.thisWeek} 条")
                        }
                    }
                }
                item { StageDistributionItem(s.data.stages, s.data.stages.maxOfOrNull { it.count } ?: 0) }
                item { NameCountCard("客户来源", s.data.sources) { it } }
                item { NameCountCard("客户等级", s.data.levels) { levelLabel(it).text } }
            }
        }
    }
}

/** 每个名称一行，右侧为客户数。 */
@Composable
private fun NameCountCard(title: String, rows: List<NameCount>, name: (String) -> String) = SectionCard(title) {
    if (rows.isEmpty()) EmptyBox("暂无数据") else Column(Modifier.padding(14.dp)) {
        rows.forEach { InfoRow(name(it.name), "${it.count} 家") }
    }
}
