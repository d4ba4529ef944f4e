/*
 * The window's jobs through CrmApp, as main() joins it, against the server stand-in.
 */
package com.example.crm

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import com.example.crm.core.AppGraph
import com.example.crm.stub.CrmStubServer
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test

class AppTest : StubTest() {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Polls the semantics tree for up to 5 seconds until a node's text contains the given text, or
     * equals it when substring is false; waitUntil throws if time runs out, which fails the test.
     */
    private fun waitFor(text: String, substring: Boolean = true) = compose.waitUntil(5_000) {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun showSignedIn(account: String) {
        // runBlocking holds the test thread until the login call finishes, so the repository
        // already has a session when the window is composed.
        runBlocking { AppGraph.repository.login(account, "123456") }
        compose.setContent { CrmApp() }
    }

    private fun openTab(tab: String, shown: String) {
        // Every tab test signs in as zhangwei, so the expected figures come from that account's
        // view of the stub's seed data.
        showSignedIn("zhangwei")
        compose.onNodeWithText(tab).performClick()
        waitFor(shown)
    }

    @Test
    fun signInShowsTheServersMessageOnAWrongPassword() {
        // No login runs first, so the fields 账号 and 密码 must be on screen for the text input to
        // find them.
        compose.setContent { CrmApp() }
        compose.onNodeWithText("账号").performTextInput("zhangwei")
        compose.onNodeWithText("密码").performTextInput("wrong")
        compose.onNodeWithText("登录").performClick()
        // The stub answers a wrong password with 401 and this exact message; the wait checks that
        // the text reaches the window.
        waitFor("账号或密码错误")
    }

    @Test
    fun opportunitiesShowTheTotalNarrowByStageAndAppendThePage() {
        // The stub seeds 45 opportunities and pages 20 by default, so page 1 holds items 1 to 20.
        openTab("商机", "共 45 条")
        // The row after page 1's twenty cards asks for page 2, whose first card then appears.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(20)
        // Opportunity names end in 项目<number>期, so a substring match finds item 21 whatever
        // customer prefix comes before it.
        waitFor("项目21期")
        // Matching on hasClickAction as well picks the clickable stage control, not a text node
        // with the same words.
        compose.onNode(hasText("赢单") and hasClickAction()).performClick()
        waitFor("共 4 条")
    }

    @Test
    fun aPageThatFailedIsAskedForAgain() {
        openTab("商机", "共 45 条")
        // The port is kept so the replacement server binds the address AppGraph was set up with.
        val port = server.port
        server.stop()
        val list = compose.onNode(hasScrollToIndexAction())
        list.performScrollToIndex(20)
        // Waits until no indeterminate progress bar is left, meaning the failed page request has
        // ended.
        compose.waitUntil(5_000) { compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
        // A new stub starts with no sessions, so the old token is no longer known and the login
        // below is needed.
        server = CrmStubServer(port)
        runBlocking { AppGraph.repository.login("zhangwei", "123456") }
        // Scrolling away and back makes the list ask for page 2 again; item 21 appears only if the
        // failed page is fetched a second time.
        list.performScrollToIndex(0)
        list.performScrollToIndex(20)
        waitFor("项目21期")
    }

    @Test
    fun workbenchShowsTheSignedInUsersFigures() {
        showSignedIn("lina")
        waitFor("15 个")
        waitFor("¥560,000.00")
    }

    @Test
    fun aFailedRefreshKeepsTheLoadedWorkbench() {
        showSignedIn("zhangwei")
        waitFor("12 个")
        server.stop()
        compose.onNodeWithText("刷新").performClick()
        // An exact match, so a longer label that merely contains 刷新 does not end the wait.
        waitFor("刷新", substring = false)
        compose.onNodeWithText("12 个").assertExists()
    }

    @Test
    fun dashboardShowsEachStagesCountAndAmount() {
        openTab("统计", "¥450,000.00")
        compose.onNodeWithText("17 个").assertExists()
    }

    @Test
    fun customerDetailShowsTheRemarkRowOnlyWhenThereIsOne() {
        openTab("客户", "蓝海贸易公司")
        compose.onNodeWithText("蓝海贸易公司").performClick()
        waitFor("13900002222")
        // The stub gives this customer an empty remark, so no 备注 row should be drawn; 星辰科技 has
        // one.
        compose.onNodeWithText("备注").assertDoesNotExist()
        compose.onNodeWithText("返回").performClick()
        compose.onNodeWithText("星辰科技有限公司").performClick()
        waitFor("年度采购预算已批")
    }
}
