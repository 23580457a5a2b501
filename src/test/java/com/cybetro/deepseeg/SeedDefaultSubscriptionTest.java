/*
 * Checks how the app picks, fetches and stores its default subscription on first launch. The entry
 * list and subscription body come from local HTTP servers made by serve(). The
 * "deepseeg.tizi.entry_bases" system property points the app at the entry list. Results are read
 * back from the database, the job scheduler and the "deepseeg_tizi_entries" preferences. The cache
 * test calls TiziEntryResolver.resolveDefaultSubscriptionUrl directly to show how long a stored
 * selection keeps counting after its expiry.
 */
package com.cybetro.deepseeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cybetro.deepseeg.subscription.data.DeepseegNodeEntity;
import com.cybetro.deepseeg.subscription.data.DeepseegSubscriptionEntity;
import com.cybetro.deepseeg.subscription.data.TiziEntryResolver;
import com.cybetro.deepseeg.subscription.work.SubscriptionRefreshJobService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SeedDefaultSubscriptionTest extends Robo {

    static SharedPreferences entryCache() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("deepseeg_tizi_entries", Context.MODE_PRIVATE);
    }

    /**
     * Seeding is finished once exactly one subscription with id 1 has either a fetch time or an
     * error, so the wait covers both success and failure.
     */
    static DeepseegSubscriptionEntity waitForSeeded() {
        waitFor("seeded", () -> dao().countSubscriptions() == 1 && dao().getSubscriptionById(1) != null
                && (dao().getSubscriptionById(1).lastFetchedAt != null || dao().getSubscriptionById(1).lastError != null));
        return dao().getSubscriptionById(1);
    }

    @Test
    public void appStartSeedsTheAnsweringHealthyEntryAndStoresItsNormalizedNodes() throws Exception {
        int deadPort;
        // This binds an ephemeral loopback port and frees it at once, so connections to deadPort
        // are refused.
        try (ServerSocket dead = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            deadPort = dead.getLocalPort();
        }
        String links = NodeListAndTileTest.base64("ss://" + NodeListAndTileTest.base64("aes-256-gcm:p") + "@127.0.0.1:8388#seeded\n");
        String live = serve(Map.of("/api/v1/entries", "{}", "/singbox", links));
        // "off" has the highest weight but is disabled, and "dead" points at the closed port.
        // "live" is the only entry that answers, and its sub_base carries a trailing slash.
        String entries = "{\"ttl\":120,\"entries\":["
                + "{\"id\":\"off\",\"sub_base\":\"" + live + "\",\"weight\":100,\"healthy\":true,\"disabled\":true,\"tg_reachable\":true},"
                + "{\"id\":\"dead\",\"sub_base\":\"http://127.0.0.1:" + deadPort + "\",\"weight\":50,\"healthy\":true,\"tg_reachable\":true},"
                + "{\"id\":\"live\",\"sub_base\":\"" + live + "/\",\"weight\":10,\"healthy\":true,\"tg_reachable\":true}]}";
        System.setProperty("deepseeg.tizi.entry_bases", serve(Map.of("/api/v1/entries", entries)));

        launch(new Intent(Intent.ACTION_MAIN));
        DeepseegSubscriptionEntity sub = waitForSeeded();
        assertEquals("freetizi 备用梯子", sub.name);
        // The trailing slash of the live base is dropped before "/singbox" is appended.
        assertEquals(live + "/singbox", sub.url);
        // Seeding also schedules the periodic refresh job.
        assertNotNull(RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class)
                .getPendingJob(SubscriptionRefreshJobService.JOB_ID));
        assertNotNull(sub.lastFetchedAt);
        List<DeepseegNodeEntity> nodes = dao().getNodesForSubscription(sub.id);
        assertEquals(1, nodes.size());
        assertEquals("seeded", nodes.get(0).name);
        // The node is stored as a sing-box outbound object whose type is "shadowsocks".
        assertEquals("shadowsocks", new org.json.JSONObject(nodes.get(0).rawOutboundJson).getString("type"));
        // The chosen entry's id and base are cached for later launches.
        assertEquals("live", entryCache().getString("selected_zone_id", null));
        assertEquals(live, entryCache().getString("selected_sub_base", null));
    }

    @Test
    public void withTheEntryServerDownAndNoCacheTheBakedBaseIsSeededAndItsErrorKept() {
        launch(new Intent(Intent.ACTION_MAIN));
        DeepseegSubscriptionEntity sub = waitForSeeded();
        assertEquals("http://127.0.0.1:1/singbox", sub.url);
        assertNull(sub.lastFetchedAt);
        assertNotNull(sub.lastError);
        assertTrue(dao().getNodesForSubscription(sub.id).isEmpty());
    }

    @Test
    public void freshAndStaleCachesAreUsedUntilThirtyDaysPastExpiry() {
        Context app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // An expiry one minute ahead is a fresh cache and is used directly.
        entryCache().edit().putString("selected_sub_base", "http://cached.test").putLong("expires_at_ms", now + 60_000).commit();
        assertEquals("http://cached.test/singbox", TiziEntryResolver.resolveDefaultSubscriptionUrl(app));
        // Ten days past expiry still falls inside the 30-day grace, so the stale cache is used.
        entryCache().edit().putLong("expires_at_ms", now - TimeUnit.DAYS.toMillis(10)).commit();
        assertEquals("http://cached.test/singbox", TiziEntryResolver.resolveDefaultSubscriptionUrl(app));
        // Thirty-one days past expiry is outside the grace, so the built-in base wins.
        entryCache().edit().putLong("expires_at_ms", now - TimeUnit.DAYS.toMillis(31)).commit();
        assertEquals("http://127.0.0.1:1/singbox", TiziEntryResolver.resolveDefaultSubscriptionUrl(app));
    }
}
