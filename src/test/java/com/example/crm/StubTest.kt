/*
 * Base of the tests: a fresh server stand-in on a free loopback port, and AppGraph set up against
 * it with a session store of the test's own.
 */
package com.example.crm

import com.example.crm.core.AppGraph
import com.example.crm.core.store.SessionStore
import com.example.crm.stub.CrmStubServer
import org.junit.After
import org.junit.Before
import java.util.prefs.Preferences

abstract class StubTest {
    lateinit var server: CrmStubServer
    private val prefs = Preferences.userRoot().node("com/example/crm/test")

    @Before
    fun startStub() {
        server = CrmStubServer(0)
        AppGraph.init("http://127.0.0.1:${server.port}/", SessionStore(prefs))
    }

    @After
    fun stopStub() {
        server.stop()
        prefs.removeNode()
    }
}
