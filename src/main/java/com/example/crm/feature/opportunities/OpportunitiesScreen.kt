/*
 * Shows a read-only list of sales opportunities driven by OpportunitiesViewModel. The screen
 * collects four state flows from the model and sends user input back through onKeywordChange and
 * onStageFilter. It asks the model to load when it is first composed, then redraws whenever any
 * collected flow emits. The body branches on UiState to show a spinner, an error message, an empty
 * notice, or a lazy list of OpportunityCard items, with an extra footer row while more data is
 * loading.
 */
package com.example.crm.feature.opportunities

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.crm.core.ui.UiState
import com.example.crm.data.Opportunity
import com.example.crm.ui.CrmTag
import com.example.crm.ui.EmptyBox
import com.example.crm.ui.PageHeader
import com.example.crm.ui.formatMoney
import com.example.crm.ui.stageLabel
import com.example.crm.ui.theme.brandEmerald
import com.example.crm.ui.theme.brandIndigo

/** 阶段筛选项（值 to 标签）：空值为全部；LEAD 线索 / PROPOSAL 方案 / NEGOTIATION 谈判 / WON 赢单。 */
private val STAGE_CHIPS: List<Pair<String, String>> = listOf(
    "" to "全部",
    "LEAD" to "线索",
    "PROPOSAL" to "方案",
    "NEGOTIATION" to "谈判",
    "WON" to "赢单",
)

/** 商机列表（仅查看，新增在管理台）：搜索 + 阶段筛选。 */
@Composable
fun OpportunitiesScreen(model: OpportunitiesViewModel = viewModel()) {
    // Each collectAsState subscription recomposes the screen when its flow changes. The keyword
    // and stage filter are read back from the model, so the text field and chips show the model's
    // values instead of local state.
    val state by model.state.collectAsState()
    val keyword by model.keyword.collectAsState()
    val stageFilter by model.stageFilter.collectAsState()
    val loadingMore by model.loadingMore.collectAsState()
    // Keyed on Unit, so load runs once when this composable enters composition and not on later
    // recompositions. It runs again only if the screen leaves and re-enters composition.
    LaunchedEffect(Unit) { model.load() }

    // The header count comes from data.total, not from the list size, and falls back to 0 while
    // loading or on error. For example, a Success with total 42 and 20 loaded rows still shows 42.
    val total = (state as? UiState.Success)?.data?.total ?: 0L

    Column(modifier = Modifier.fillMaxSize()) {
        PageHeader(title = "商机", subtitle = "共 $total 条（仅查看，新增请到管理台）")
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            // The field is controlled: typing calls onKeywordChange, and the shown text changes
            // only once the model's keyword flow emits the new value. The trailing clear button
            // appears only when the keyword has text, and it resets the keyword through the same
            // callback.
            OutlinedTextField(
                value = keyword,
                onValueChange = model::onKeywordChange,
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                placeholder = { keywordPlaceholder() },
                leadingIcon = { keywordLeadingIcon() },
                trailingIcon = {
                    if (keyword.isNotEmpty()) IconButton(onClick = { model.onKeywordChange("") }) { clearIcon() }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = brandIndigo, cursorColor = brandIndigo),
            )
            // 阶段筛选（单选）
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A chip is selected when its value equals the model's current stageFilter, so at
                // most one chip is highlighted. A filter value that is not in STAGE_CHIPS
                // highlights none.
                STAGE_CHIPS.forEach { (value, label) ->
                    FilterChip(
                        selected = stageFilter == value,
                        onClick = { model.onStageFilter(value) },
                        label = { Text(label) },
                        colors = FilterChipDefaults.filterChipColors(selectedContainerColor = brandIndigo, selectedLabelColor = Color.White),
                    )
                }
            }
        }

        // Binding the state to s lets the smart cast reach the Error message and the Success data.
        when (val s = state) {
            is UiState.Loading -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(Modifier.size(30.dp), strokeWidth = 3.dp) }
            is UiState.Error -> Box(Modifier.fillMaxSize(), Alignment.Center) { Text(s.message, style = MaterialTheme.typography.bodyMedium) }
            is UiState.Success -> if (s.data.list.isEmpty()) {
                // An empty Success result shows a notice instead of the list, while the search
                // field and chips stay usable above it.
                Box(Modifier.fillMaxSize(), Alignment.Center) { EmptyBox("没有符合条件的商机") }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keying items by id lets Compose keep each card's identity when the list is
                    // refreshed or extended. Ids must be unique within the list, because
                    // LazyColumn throws on duplicate keys.
                    items(s.data.list, key = { it.id }) { OpportunityCard(it) }
                    // Composed once the end of the list scrolls into view: ask for the next page.
                    item { LaunchedEffect(s.data.list.size) { model.loadMore() } }
                    // The footer spinner row is appended only while loadingMore is true; this
                    // screen only reflects the flag.
                    if (loadingMore) item { loadingMoreItem() }
                }
            }
        }
    }
}

/**
 * Draws one opportunity as a card: name, customer and amount on top, then a win-rate bar, then the
 * stage tag and expected close date.
 */
@Composable
private fun OpportunityCard(o: Opportunity) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 1.dp,
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight gives the name column the remaining width, so the amount on the right
                // keeps its space. maxLines holds long names and customer names to one line.
                Column(Modifier.weight(1f)) {
                    Text(o.name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    Text(o.customerName, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
                }
                Text(formatMoney(o.amount), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = brandEmerald)
            }
            Spacer(Modifier.height(10.dp))
            // 赢率进度条：probability 为百分比，映射到 [0,1]。
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("赢率", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.width(8.dp))
                // coerceIn clamps values outside 0 to 100: 65 fills 0.65 of the bar, 130 fills it
                // fully, and -5 leaves it empty. The label beside the bar still prints the raw
                // number.
                LinearProgressIndicator(
                    progress = { (o.probability / 100f).coerceIn(0f, 1f) },
                    modifier = Modifier.weight(1f).height(6.dp),
                    color = brandIndigo,
                    trackColor = MaterialTheme.colorScheme.surfaceVariant,
                )
                Spacer(Modifier.width(8.dp))
                Text("${o.probability}%", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                CrmTag(stageLabel(o.stage))
                Spacer(Modifier.width(8.dp))
                // A null expectedCloseDate shows the not-set label. Otherwise the value is printed
                // after the prefix through string interpolation, with no date formatting here.
                Text(
                    o.expectedCloseDate?.let { "预计 $it" } ?: "未定结单日",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

@Composable
private fun keywordPlaceholder() = Text("搜索商机或客户名称")

@Composable
private fun keywordLeadingIcon() = Icon(Icons.Filled.Search, contentDescription = null)

@Composable
private fun clearIcon() = Icon(Icons.Filled.Close, contentDescription = "清除")

/** The footer row shown while the next page loads. */
@Composable
private fun loadingMoreItem() = Box(Modifier.fillMaxWidth().padding(8.dp), Alignment.Center) {
    CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
}
