package com.daldazo.hr.attendance

import app.camera.ContextCallback
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The compiled-lambda classes that carry a rule of the office Wi-Fi store. */
@RunWith(RobolectricTestRunner::class)
class CompiledLambdaTest {
    @Test
    fun radioIsTrustedOnlyOnceLearnedOnTwoDistinctDays() {
        val site = JSONObject("""{"00:11:22:33:44:55":{"days":[20000,20001]},"00:11:22:33:44:66":{"days":[20001]}}""")
        val trusted = OfficeWifiInvoker(site, 1)
        assertEquals(listOf(true, false, false), listOf("00:11:22:33:44:55", "00:11:22:33:44:66", "00:aa:bb:cc:dd:ee").map(trusted::invoke))
        val root = JSONObject().put("7", site)
        assertEquals(setOf("00:11:22:33:44:55", "00:11:22:33:44:66"), (OfficeWifiInvoker(root, 0).invoke("7") as Sequence<*>).toSet())
        assertEquals(emptySet<Any>(), (OfficeWifiInvoker(root, 0).invoke("8") as Sequence<*>).toSet())
    }

    @Test
    fun retainFilterPicksTheSitesNotKept() {
        val outside = ContextCallback(6, setOf("7"))
        assertEquals(listOf(false, true), listOf("7", "8").map(outside::invoke))
    }
}
