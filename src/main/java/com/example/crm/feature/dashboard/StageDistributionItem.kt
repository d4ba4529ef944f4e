/*
 * Draws a section card that lists opportunity stages one row each, in the order of the given list.
 * Each row holds the stage label, a bar sized by that stage's count relative to maxCount, the
 * count, and the formatted amount. The caller supplies maxCount, and it sets what a full bar
 * means.
 */
package com.example.crm.feature.dashboard

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.lazy.LazyItemScope

import com.example.crm.data.StageCount
import com.example.crm.ui.EmptyBox
import com.example.crm.ui.SectionCard
import com.example.crm.ui.formatMoney
import com.example.crm.ui.stageLabel
import com.example.crm.ui.theme.brandEmerald

// Lazy list item showing the count and amount of opportunities per stage.
@Composable
internal fun LazyItemScope.StageDistributionItem(
    stages: List<StageCount>,
    maxCount: Long,
) {
    SectionCard("商机阶段分布") {
        // An empty list shows the EmptyBox message and no rows at all.
        if (stages.isEmpty()) EmptyBox("暂无商机数据") else Column(Modifier.padding(14.dp)) {
            stages.forEach { item ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The fixed 56dp width makes every bar start at the same horizontal position,
                    // whatever the label length.
                    Text(
                        stageLabel(item.stage).text,
                        modifier = Modifier.width(56.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The bar fills count divided by maxCount, so a count of 3 with a maxCount of
                    // 12 fills 0.25 of it. weight(1f) gives the bar whatever width the fixed-width
                    // items leave.
                    LinearProgressIndicator(
                        progress = { item.count.toFloat() / maxCount.toFloat() },
                        modifier = Modifier
                            .weight(1f)
                            .height(8.dp),
                        color = stageLabel(item.stage).color,
                        trackColor = MaterialTheme.colorScheme.surfaceVariant,
                    )
                    Spacer(Modifier.width(10.dp))
                    // The fixed 52dp width keeps the amount column aligned from row to row.
                    Text(
                        "${item.count} 个",
                        modifier = Modifier.width(52.dp),
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // The amount has no fixed width, so it takes its natural width at the end of
                    // the row.
                    Text(
                        formatMoney(item.amount),
                        color = brandEmerald,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}
