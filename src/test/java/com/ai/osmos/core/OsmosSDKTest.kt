/*
 * Checks how OsmosSDK is built and held globally. A builder carries the client id, hosts and debug
 * flag; buildGlobalInstance stores one instance that globalInstance hands back, and shutdown
 * clears it. Failures surface as ApiException with an error code. The global instance and
 * DebugFlags outlive a test, so tearDown shuts the SDK down and resets the flag after every test;
 * otherwise the next buildGlobalInstance would fail as already initialized.
 */
package com.ai.osmos.core

import adserver.AdServerStub
import ads.error.ApiException
import kotlinx.coroutines.runBlocking
import logging.DebugFlags
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.function.ThrowingRunnable
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OsmosSDKTest {
    @After
    fun tearDown() {
        OsmosSDK.shutdown()
        DebugFlags.enabled = false
    }

    /**
     * Passes only if the call throws ApiException and its errorCode equals code.
     */
    private fun assertError(code: String, call: ThrowingRunnable) =
        assertEquals(code, assertThrows(ApiException::class.java, call).errorCode)

    @Test
    fun globalInstanceHandsOutClientsThatReachTheConfiguredHosts() = runBlocking {
        val server = AdServerStub().start()
        try {
            OsmosSDK.clientId("10088").productAdsHost(server.host).displayAdsHost(server.host)
                .eventTrackingHost(server.host).debug(true).buildGlobalInstance()
            val sdk = OsmosSDK.globalInstance()
            assertTrue(DebugFlags.enabled)
            // Repeated calls return the same fetcher object.
            assertSame(sdk.adFetcherSDK(), sdk.adFetcherSDK())
            assertNotNull(sdk.adFetcherSDK().fetchPlaHomePageAds("u1", 1, null, null, null))
            assertNotNull(sdk.adRenderer().fetchBannerAdsWithAu("u1", "HOME", "banner_image", null, null))
            assertNotNull(sdk.registerEvent().registerAdClickEvent("u1", "uclid-1", null, null))
            // Each call sends exactly one request, in call order: product ads to /sda, the banner
            // to /v2/bsda and the click to /events/ad_click.
            assertEquals(listOf("/sda", "/v2/bsda", "/events/ad_click"), server.requests.map { it.path })
        } finally {
            server.stop()
        }
    }

    @Test
    fun buildWithoutClientIdThrowsMissingClientId() {
        // A builder without a client id fails on both build paths.
        assertError("MISSING_CLIENT_ID") { OsmosSDK.Companion.Builder().build() }
        assertError("MISSING_CLIENT_ID") { OsmosSDK.Companion.Builder().buildGlobalInstance() }
    }

    @Test
    fun secondGlobalInstanceThrowsAlreadyInitialized() {
        OsmosSDK.clientId("10088").buildGlobalInstance()
        // A second global build fails even with a different client id.
        assertError("ALREADY_INITIALIZED") { OsmosSDK.clientId("10089").buildGlobalInstance() }
    }

    @Test
    fun globalInstanceThrowsNotInitializedBeforeBuildAndAfterShutdown() {
        assertError("NOT_INITIALIZED") { OsmosSDK.globalInstance() }
        OsmosSDK.clientId("10088").buildGlobalInstance()
        OsmosSDK.globalInstance()
        // After shutdown, globalInstance fails again just as it did before the first build.
        OsmosSDK.shutdown()
        assertError("NOT_INITIALIZED") { OsmosSDK.globalInstance() }
    }
}
