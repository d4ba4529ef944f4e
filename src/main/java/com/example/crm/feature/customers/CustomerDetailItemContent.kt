/*
 * Renders a customer's basic details as a titled card inside a lazy list item: a row of tags, then
 * labelled info rows. The class keeps the UI state it is given, and calling an instance like a
 * function from a lazy item unwraps that state and reads every field from its customer data.
 */
package com.example.crm.feature.customers

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.crm.core.ui.UiState
import com.example.crm.data.Customer
import com.example.crm.ui.InfoRow
import com.example.crm.ui.Label
import com.example.crm.ui.CrmTag
import com.example.crm.ui.SectionCard
import com.example.crm.ui.formatTime
import com.example.crm.ui.levelLabel
import com.example.crm.ui.statusLabel
import com.example.crm.ui.theme.brandIndigo

// Basic-info card shown as a list item on the customer detail screen; expects a loaded state.
internal class CustomerDetailItemContent(private val state: UiState<Customer>) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SectionCard("基本信息") {
            // The cast throws ClassCastException for any state other than Success, so this must
            // only be invoked once data has loaded.
            val success = state as UiState.Success
            Column(Modifier.padding(14.dp)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {

                    CrmTag(
                        statusLabel(success.data.status)
                    )

                    CrmTag(
                        levelLabel(success.data.level)
                    )


                    // The industry tag is drawn only for non-blank text, using the brand indigo
                    // colour.
                    if (success.data.industry.isNotBlank()) {

                        CrmTag(
                            Label(
                                success.data.industry,
                                brandIndigo
                            )
                        )
                    }
                }

                Spacer(Modifier.height(6.dp))

                // These rows always appear, even when a field is empty.
                InfoRow("电话", success.data.phone)
                InfoRow("邮箱", success.data.email)
                InfoRow("来源", success.data.source)
                InfoRow("地址", success.data.address)
                InfoRow("归属人", success.data.ownerName)

                // Remark is the one optional row; a blank remark leaves no empty line.
                if (success.data.remark.isNotBlank()) {
                    InfoRow("备注", success.data.remark)
                }
                // The raw creation timestamp is passed through formatTime for display.
                InfoRow("创建", formatTime(success.data.createdAt))
            }
        }

    }
}
