/*
 * Checks how a config controller built for product "prod" turns stored config data into service
 * results: dynamic areas, converted entity lists, file results read from a manifest, and host
 * strategies. Each test first writes what a download would leave behind, either a database named
 * cloud_prod_<configId>_<version> or a directory cloud_prod/<configId>_<version> under filesDir.
 * It then builds a fresh controller through ctrl() and creates a service interface, whose config
 * id comes from the codes provider. The last test instead runs a loopback HTTP server and checks
 * the config-version headers that an OkHttpClient with a HeyConfig sends and reads.
 */
package cloud

import android.content.Context
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.DynamicArea
import com.heytap.nearx.cloudconfig.api.ConfigCodeProvider
import com.heytap.nearx.cloudconfig.annotation.CountryCode
import com.heytap.nearx.cloudconfig.anotation.FieldIndex
import com.heytap.nearx.cloudconfig.bean.ConfigResult
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Request
import com.sun.net.httpserver.HttpServer
import com.heytap.nearx.taphttp.core.HeyCenter
import database.DatabaseHelper
import database.DbConfig
import database.DbHandle
import hostconfig.HostConfigManager
import hostconfig.HostConfigService
import httpdns.inline
import logging.LogLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import request.cache.Logger
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * The country-code argument is what the controller matches against area rows; the first test shows
 * both the match and the fallback.
 */
interface AreaService {
    fun area(@CountryCode("countryCode") cc: String): DynamicArea?
}

/**
 * Same shape as AreaService, but its code in codes carries an https scheme, and the derived host
 * keeps that scheme.
 */
interface SchemeAreaService {
    fun area(@CountryCode("countryCode") cc: String): DynamicArea?
}

interface RuleService {
    fun rules(): List<Rule>
}

interface FileConfigService {
    fun config(): ConfigResult?
}

interface NoManifestService {
    fun config(): ConfigResult?
}

/**
 * Target entity for RuleService rows: FieldIndex n takes column data<n> of a CoreEntity row and
 * converts it to the field's type. In the second test, data2 "30" becomes limit 30 and data20
 * fills note.
 */
class Rule {
    @FieldIndex(1) var name: String = ""
    @FieldIndex(2) var limit: Int = 0
    @FieldIndex(3) var on: Boolean = false
    @FieldIndex(20) var note: String = ""
}

@RunWith(RobolectricTestRunner::class)
class CloudConfigTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Maps each service interface to the config id that names the database or directory the tests
     * write; an unknown service gets an empty id, and every pair carries -1.
     */
    private val codes = object : ConfigCodeProvider {
        override fun configCode(service: Class<*>): Pair<String, Int> = when (service) {
            AreaService::class.java -> Pair("api.test.example", -1)
            SchemeAreaService::class.java -> Pair("https://api.test.example", -1)
            RuleService::class.java -> Pair("rules", -1)
            FileConfigService::class.java -> Pair("files", -1)
            NoManifestService::class.java -> Pair("nofiles", -1)
            HostConfigService::class.java -> Pair("ipstrategy", -1)
            else -> Pair("", -1)
        }
    }

    // what a download would have left in the product's config directory
    private fun configDb(configId: String, version: Int, vararg rows: CoreEntity) {
        // The name encodes product, config id and version, so configDb("rules", 2, …) writes
        // cloud_prod_rules_2; the helper is closed after the inserts so the controller later opens
        // a finished file.
        val helper = DatabaseHelper(ctx, DbConfig("cloud_prod_${configId}_$version", 1, arrayOf(CoreEntity::class.java)))
        rows.forEach { helper.writableDatabase.insert("CoreEntity", null, DbHandle.toValues(it)) }
        helper.close()
    }

    /**
     * A new controller on each call; only AreaService is passed as a default, yet the tests create
     * the other services through the same codes provider.
     */
    private fun ctrl() = CloudConfigCtrl.Builder().productId("prod").logLevel(LogLevel.DEBUG)
        .defaultConfigs(codes, AreaService::class.java).build(ctx)

    @Test
    fun dynamicAreaMatchesTheCountryOrFallsBackToTheDerivedHost() {
        configDb("api.test.example", 1, CoreEntity(data1 = "EU", data2 = "https://fr.test.example", data3 = "FR"))
        val area = ctrl().create(AreaService::class.java)

        // "fr" matches the row whose data3 is FR, so that row's data2 host is returned.
        assertEquals("https://fr.test.example", area.area("fr")!!.getHost())
        // no row for DE: api-de.test.example resolves (test hosts file), so it is derived
        assertEquals("api-de.test.example", area.area("de")!!.getHost())
        // no row and a derived host that does not resolve
        assertNull(area.area("it"))
        // an area host with a scheme derives its host past the scheme
        assertEquals("https://api-de.test.example", ctrl().create(SchemeAreaService::class.java).area("de")!!.getHost())
    }

    @Test
    fun configRowsAreConvertedToTheServiceEntity() {
        configDb("rules", 2, CoreEntity(data1 = "upload", data2 = "30", data3 = "TRUE", data20 = "last"))
        // Version 1 is written after version 2, yet the single rule read comes from version 2, so
        // the higher version wins whatever the write order.
        configDb("rules", 1, CoreEntity(data1 = "old", data2 = "1", data3 = "false"))
        val rule = ctrl().create(RuleService::class.java).rules().single()
        // Values are compared as strings: data3 "TRUE" ends up as on = true.
        assertEquals(listOf("upload", "30", "true", "last"), listOf(rule.name, rule.limit.toString(), rule.on.toString(), rule.note))
    }

    @Test
    fun fileConfigIsReadThroughItsManifest() {
        val dir = File(ctx.filesDir, "cloud_prod/files_2").apply { mkdirs() }
        // The manifest gives the config id, version and item names; each item maps to <name>.json
        // in the same directory, in manifest order.
        File(dir, "TapManifest").writeText("configId=files\nversion=2\nitems=rules,rules_extra\n")
        File(dir, "rules.json").writeText("{}")
        File(dir, "rules_extra.json").writeText("{}")
        val result = ctrl().create(FileConfigService::class.java).config()!!
        assertEquals(listOf("rules.json", "rules_extra.json").map { File(dir, it).absolutePath }, result.items().map { it.filePath })
        // a directory without its TapManifest gives an empty result
        File(ctx.filesDir, "cloud_prod/nofiles_1").apply { mkdirs() }.resolve("rules.json").writeText("{}")
        // NoManifestService's code is nofiles, matching the nofiles_1 directory, which holds
        // rules.json but no manifest.
        assertEquals(ConfigResult(), ctrl().create(NoManifestService::class.java).config())
    }

    @Test
    fun hostStrategiesReachTheManager() {
        configDb("ipstrategy", 3, CoreEntity(data1 = "a.example", data2 = "ipv6"))
        // The manager reads the ipstrategy config through the controller it is given.
        val manager = HostConfigManager(HeyCenter(ctx, Logger(LogLevel.DEBUG)), ctrl())
        manager.loadStrategies()
        val deadline = System.currentTimeMillis() + 5000
        // Strategies may arrive after loadStrategies returns, so this polls every 20 ms for up to
        // 5 s while the answer is still "default".
        while (manager.getStrategy("a.example", false) == "default" && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals("ipv6", manager.getStrategy("a.example", false))
        // A host with no row falls back to "default".
        assertEquals("default", manager.getStrategy("b.example", false))
    }

    @Test
    fun configVersionsAreExchangedInHeaders() {
        val sent = mutableListOf<String?>()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            sent += exchange.requestHeaders.getFirst("TAP-APP-CONF-VER")
            sent += exchange.requestHeaders.getFirst("GSLB-OKHTTP")
            // Advertises version 5 for product "headers", which the client must send back on its
            // next request.
            exchange.responseHeaders.add("TAP-APP-CONF-VER", "headers:5")
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
        // inline runs the library's background work on the calling thread, so the version from the
        // first response is stored before the second call starts.
        val client = OkHttpClient.Builder().heyConfig(HeyConfig(ctx).apply { threadPool = inline; cloudProductId = "headers" }).build()
        repeat(2) { client.newCall(Request.Builder().url("http://127.0.0.1:${server.address.port}/").build()).execute() }
        server.stop(0)

        // sent alternates the two headers for each request, so even indices hold TAP-APP-CONF-VER:
        // -1 while no version is known, then 5 from the first response.
        assertEquals(listOf("headers:-1", "headers:5"), sent.filterIndexed { i, _ -> i % 2 == 0 })
        // sent[1] is the first request's GSLB-OKHTTP header, which only has to be present.
        assertNotNull(sent[1])
    }
}
