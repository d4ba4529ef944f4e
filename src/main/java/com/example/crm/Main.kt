/*
 * The start: sets up AppGraph from the crm.baseUrl setting and the stored session, and opens one
 * window. While no profile is loaded the window shows the sign-in form (a stored session is restored
 * through me() first); signed in, it shows the tabs and 退出, with a ViewModel store per sign-in.
 */
package com.example.crm

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.example.crm.core.AppGraph
import com.example.crm.core.store.SessionStore
import com.example.crm.core.ui.displayMessage
import com.example.crm.feature.customers.CustomersScreen
import com.example.crm.feature.dashboard.DashboardScreen
import com.example.crm.feature.opportunities.OpportunitiesScreen
import com.example.crm.feature.workbench.WorkbenchScreen
import com.example.crm.ui.theme.brandIndigo
import kotlinx.coroutines.launch

private const val APP_NAME = "CRM 客户管理"
private val TABS = listOf("工作台", "商机", "客户", "统计")

fun main() {
    AppGraph.init(System.getProperty("crm.baseUrl", "http://localhost:8080/"), SessionStore())
    application {
        Window(onCloseRequest = ::exitApplication, title = APP_NAME) { CrmApp() }
    }
}

/** 整个窗口的内容：未登录时为登录表单，登录后为各标签页。 */
@Composable
fun CrmApp() = MaterialTheme(colorScheme = lightColorScheme(primary = brandIndigo)) {
    val repo = AppGraph.repository
    val profile by repo.profile.collectAsState()
    // A failed restore leaves the profile null, so the form shows.
    LaunchedEffect(Unit) { if (repo.isLoggedIn()) runCatching { repo.me() } }
    val signedIn = profile ?: return@MaterialTheme LoginForm()
    // A fresh store per sign-in, so no screen keeps the previous user's data.
    val owner = remember(signedIn.id) { object : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() } }
    DisposableEffect(owner) { onDispose { owner.viewModelStore.clear() } }
    var tab by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
        Column(Modifier.fillMaxSize()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TabRow(tab, Modifier.weight(1f)) {
                    TABS.forEachIndexed { i, title -> Tab(tab == i, { tab = i }, text = { Text(title) }) }
                }
                TextButton({ scope.launch { repo.logout() } }) { Text("退出") }
            }
            when (tab) {
                0 -> WorkbenchScreen()
                1 -> OpportunitiesScreen()
                2 -> CustomersScreen()
                3 -> DashboardScreen()
            }
        }
    }
}

/** 登录表单：账号、密码和登录按钮，失败时在下方显示服务器给出的原因。 */
@Composable
private fun LoginForm() {
    var account by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(APP_NAME, style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(account, { account = it }, label = { Text("账号") }, singleLine = true)
        OutlinedTextField(
            password, { password = it }, label = { Text("密码") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        Button(enabled = !busy, onClick = {
            busy = true
            scope.launch {
                error = runCatching { AppGraph.repository.login(account, password) }.exceptionOrNull()?.displayMessage()
                busy = false
            }
        }) { Text("登录") }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
