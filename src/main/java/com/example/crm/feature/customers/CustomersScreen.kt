/*
 * The 客户 tab: the customer list; choosing one opens its detail (basic info, contacts and
 * follow-ups), and 返回 goes back to the list.
 */
package com.example.crm.feature.customers

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.crm.core.ui.UiState
import com.example.crm.data.Customer
import com.example.crm.ui.CrmTag
import com.example.crm.ui.EmptyBox
import com.example.crm.ui.InfoRow
import com.example.crm.ui.PageHeader
import com.example.crm.ui.SectionCard
import com.example.crm.ui.formatTime
import com.example.crm.ui.statusLabel

/** 客户：列表（名称与状态），点选后查看详情。 */
@Composable
fun CustomersScreen(model: CustomersViewModel = viewModel()) {
    var opened by remember { mutableStateOf<Customer?>(null) }
    val list by model.list.collectAsState()
    val detail by model.detail.collectAsState()
    val contacts by model.contacts.collectAsState()
    val followUps by model.followUps.collectAsState()
    LaunchedEffect(Unit) { model.load() }

    Column(Modifier.fillMaxSize()) {
        val c = opened
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { PageHeader(c?.name ?: "客户", if (c == null) "全部客户" else "客户详情") }
            if (c != null) TextButton({ opened = null }) { Text("返回") }
        }
        when (val s = if (c == null) list else detail) {
            is UiState.Loading -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
            is UiState.Error -> Box(Modifier.fillMaxSize(), Alignment.Center) { Text(s.message) }
            is UiState.Success -> LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (c == null) items((list as UiState.Success).data) { customer ->
                    Row(
                        Modifier.fillMaxWidth().clickable { opened = customer; model.open(customer.id) }.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(customer.name, Modifier.weight(1f))
                        CrmTag(statusLabel(customer.status))
                    }
                } else {
                    item { CustomerDetailItemContent(detail)(this) }
                    item {
                        SectionCard("联系人") {
                            if (contacts.isEmpty()) EmptyBox("暂无联系人") else Column(Modifier.padding(14.dp)) {
                                contacts.forEach { InfoRow(it.name, "${it.title} · ${it.phone}") }
                            }
                        }
                    }
                    item {
                        SectionCard("跟进记录") {
                            if (followUps.isEmpty()) EmptyBox("暂无跟进记录") else Column(Modifier.padding(14.dp)) {
                                followUps.forEach { InfoRow(it.ownerName, "${formatTime(it.createdAt)} ${it.content}") }
                            }
                        }
                    }
                }
            }
        }
    }
}
