/*
 * Covers adding VPN subscriptions from the home list and keeping them current. Subscriptions can
 * come from pasted content, a pasted URL or a file picked through the system picker. Each path
 * leads to a preview dialog and is then saved under a name. The last two tests cover refreshing,
 * first through SubscriptionRepository callbacks and then through the periodic
 * SubscriptionRefreshJobService. Remote bodies come from local HTTP paths made by serve(), and
 * every outcome is checked in the database through dao(). Saving is asynchronous, so tests wait on
 * node counts or toasts before asserting.
 */
package com.cybetro.deepseeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;
import android.view.View;

import com.cybetro.deepseeg.subscription.data.DeepseegDatabase;
import com.cybetro.deepseeg.subscription.data.DeepseegNodeEntity;
import com.cybetro.deepseeg.subscription.data.DeepseegSubscriptionEntity;
import com.cybetro.deepseeg.subscription.data.SubscriptionRepository;
import com.cybetro.deepseeg.subscription.work.SubscriptionRefreshJobService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.telegram.ui.LaunchActivity;

public class SubscriptionScreenTest extends Robo {
    /**
     * Three outbounds, but the preview counts 2 nodes: the direct outbound is not turned into a
     * node.
     */
    static final String SINGBOX = "{\"outbounds\":["
            + "{\"type\":\"shadowsocks\",\"tag\":\"JP 1\",\"server\":\"127.0.0.1\",\"server_port\":8388,\"method\":\"aes-256-gcm\",\"password\":\"p\"},"
            + "{\"type\":\"trojan\",\"tag\":\"US 2\",\"server\":\"127.0.0.1\",\"server_port\":8443,\"password\":\"p\"},"
            + "{\"type\":\"direct\",\"tag\":\"direct\"}]}";

    /**
     * All nodes are filtered by the name of their owning subscription, keeping getAllNodes order.
     * Each node costs one subscription lookup.
     */
    static List<DeepseegNodeEntity> nodesOf(String subscriptionName) {
        List<DeepseegNodeEntity> nodes = new ArrayList<>();
        for (DeepseegNodeEntity node : dao().getAllNodes()) {
            if (subscriptionName.equals(dao().getSubscriptionById(node.subscriptionId).name)) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    /** Opens 添加 VPN 订阅 from the home list and pastes the content. */
    static View paste(String content) {
        View root = root(launch(new Intent(Intent.ACTION_MAIN)));
        click(root, "添加 VPN 订阅");
        click(root, "粘贴订阅 URL");
        answer((AlertDialog) latestDialog(), content);
        return root;
    }

    @Test
    public void pastedSingboxJsonIsPreviewedAndSavedUnderItsName() {
        View root = paste(SINGBOX);
        AlertDialog preview = waitForAlert("解析成功");
        // Sing-box outbounds are usable as-is, so 2 are direct and none wait for :vpn decoding.
        assertTrue(message(preview), message(preview).contains("格式: singbox\n共 2 个节点 (直接可用 2 / 待 :vpn 解码 0)"));
        answer(preview, "家里");
        waitFor("saved", () -> nodesOf("家里").size() == 2);
        List<DeepseegNodeEntity> nodes = nodesOf("家里");
        assertEquals("JP 1", nodes.get(0).name);
        assertEquals("🇯🇵", nodes.get(0).flagEmoji);
        // A node uid is built as type@server:port#tag.
        assertEquals("trojan@127.0.0.1:8443#US 2", nodes.get(1).nodeUid);
        DeepseegSubscriptionEntity sub = dao().getSubscriptionById(nodes.get(0).subscriptionId);
        // Pasted content has no source URL, so the URL is empty and no fetch time is set.
        assertEquals("", sub.url);
        assertNull(sub.lastFetchedAt);
        waitFor("toast", () -> "已保存：家里 (2 个节点)".equals(toast()));
        assertTrue(screen(root).contains("添加 VPN 订阅"));
    }

    @Test
    public void pastedUrlIsFetchedAndSavedWithDefaultName() throws Exception {
        String url = serve(Map.of("/sub", SINGBOX)) + "/sub";
        paste(url);
        // A blank name falls back to "singbox-" plus ten digits. A fetched URL keeps its address
        // and gets a fetch time.
        answer(waitForAlert("解析成功"), "  ");
        waitFor("saved", () -> dao().getAllNodes().size() == 2);
        DeepseegSubscriptionEntity sub = dao().getSubscriptionById(dao().getAllNodes().get(0).subscriptionId);
        assertTrue(sub.name, sub.name.matches("singbox-\\d{10}"));
        assertEquals(url, sub.url);
        assertNotNull(sub.lastFetchedAt);
    }

    @Test
    public void emptyPasteIsRefusedAndUnknownContentExplained() {
        // A whitespace-only paste is refused with a toast before any parsing happens.
        paste("   ");
        assertEquals("请粘贴订阅 URL 或内容", toast());
        paste("just some words");
        AlertDialog error = waitForAlert("订阅内容无法解析");
        assertEquals("Unknown subscription format", message(error));
    }

    @Test
    public void standardAlphabetV2rayBodyPreviewsThreeNodes() {
        String body = Base64.encodeToString("vmess://abc\nss://YWVzLTI1Ni1nY206cGFzcw@1.2.3.4:8388#n?>>?\ntrojan://p@h:443#x~~~"
                .getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // This guarantees the encoding really uses the standard alphabet's '+' or '/', which the
        // decoder must accept.
        assertTrue(body.contains("+") || body.contains("/"));
        paste(body);
        String message = message(waitForAlert("解析成功"));
        // All three share links need :vpn decoding, so none count as directly usable.
        assertTrue(message, message.contains("格式: v2ray\n共 3 个节点 (直接可用 0 / 待 :vpn 解码 3)"));
    }

    @Test
    public void fileImportGoesThroughThePickerAndQrCellShowsItsHint() throws Exception {
        LaunchActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        click(root(activity), "添加 VPN 订阅");
        click(root(activity), "扫描 QR 码");
        assertTrue(toast().startsWith("扫码导入暂未启用"));
        click(root(activity), "从文件导入");
        // File import starts ACTION_OPEN_DOCUMENT for a result. The test answers it with a file
        // URI via receiveResult.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clash.yaml");
        Files.write(file.toPath(), ("proxies:\n  - {name: HK a, type: ss, server: 127.0.0.1, port: 8388, cipher: aes-256-gcm, password: p}\n"
                + "  - {name: JP v, type: vmess, server: 127.0.0.1, port: 443, uuid: u, tls: true, servername: v.example}\n")
                .getBytes(StandardCharsets.UTF_8));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        AlertDialog preview = waitForAlert("解析成功");
        assertTrue(message(preview), message(preview).contains("格式: clash\n共 2 个节点"));
        answer(preview, "c");
        waitFor("saved", () -> nodesOf("c").size() == 2);
        String vmess = nodesOf("c").get(1).rawOutboundJson;
        assertTrue(vmess, new String(Base64.decode(vmess.substring(8), Base64.URL_SAFE)).contains("\"sni\":\"v.example\""));
    }

    @Test
    public void refreshReplacesNodesOrKeepsThemAndRecordsTheError() throws Exception {
        String base = serve(Map.of("/ok", SINGBOX));
        long okId = insert(base + "/ok");
        long missingId = insert(base + "/missing");
        // A placeholder node on the failing subscription makes it observable that a failed refresh
        // keeps existing nodes.
        dao().replaceNodesForSubscription(missingId, new ArrayList<>(List.of(new DeepseegNodeEntity())));
        dao().replaceNodesForSubscription(okId, new ArrayList<>(List.of(node("shadowsocks@127.0.0.1:8388#JP 1"), node("trojan@127.0.0.1:8443#US 2"))));
        // The second node becomes active. After the refresh replaces the nodes, the active node
        // must still be the one with the same uid.
        dao().setActiveNode(dao().getNodesForSubscription(okId).get(1).id);
        SubscriptionRepository repository = new SubscriptionRepository(RuntimeEnvironment.getApplication());
        List<String> results = new ArrayList<>();
        SubscriptionRepository.RefreshCallback callback = new SubscriptionRepository.RefreshCallback() {
            @Override public void onSuccess(long id, int count) { results.add(id + " ok " + count); }
            @Override public void onError(long id, String message, Throwable t) { results.add(id + " " + message); }
        };
        repository.refreshSubscription(okId, callback);
        repository.refreshSubscription(missingId, callback);
        // Callbacks arrive asynchronously, so the test waits until both have reported.
        waitFor("both refreshed", () -> results.size() == 2);
        assertTrue(results.toString(), results.contains(okId + " ok 2"));
        assertEquals(2, dao().getNodesForSubscription(okId).size());
        assertEquals("trojan@127.0.0.1:8443#US 2", dao().getActiveNode().nodeUid);
        assertNotNull(dao().getSubscriptionById(okId).lastFetchedAt);
        assertEquals(1, dao().getNodesForSubscription(missingId).size());
        // The 404 is recorded as the error. No fetch time is set, no success callback fires, and
        // the old node stays.
        assertTrue(dao().getSubscriptionById(missingId).lastError.startsWith("HTTP 404"));
        assertNull(dao().getSubscriptionById(missingId).lastFetchedAt);
        assertFalse(results.contains(missingId + " ok 1"));
    }

    @Test
    public void savingSchedulesTheRefreshJobWhichFetchesOnlyDueSubscriptions() throws Exception {
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        Map<String, String> bodies = new ConcurrentHashMap<>(Map.of("/a", SINGBOX, "/b", SINGBOX, "/c", SINGBOX));
        String base = serve(bodies);
        paste(base + "/a");
        AlertDialog preview = waitForAlert("解析成功");
        // Seeding also schedules the job, so it must finish before cancelAll. Otherwise the
        // pending job checked below might not come from saving "a".
        SeedDefaultSubscriptionTest.waitForSeeded();
        scheduler.cancelAll();
        answer(preview, "a");
        waitFor("saved", () -> nodesOf("a").size() == 2);
        JobInfo job = scheduler.getPendingJob(SubscriptionRefreshJobService.JOB_ID);
        assertTrue(job.isPeriodic() && job.getIntervalMillis() == TimeUnit.HOURS.toMillis(1));
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());

        long a = nodesOf("a").get(0).subscriptionId;
        // Raw SQL sets subscription a's last fetch to 25 hours ago, which makes it due.
        // Subscription b was fetched just now with a 24-hour interval, so it is not due.
        DeepseegDatabase.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL(
                "UPDATE subscriptions SET last_fetched_at = ? WHERE id = ?",
                new Object[]{System.currentTimeMillis() - TimeUnit.HOURS.toMillis(25), a});
        DeepseegSubscriptionEntity fresh = new DeepseegSubscriptionEntity();
        fresh.url = base + "/b";
        fresh.lastFetchedAt = System.currentTimeMillis();
        fresh.updateIntervalHours = 24;
        long b = dao().insertSubscription(fresh);
        DeepseegSubscriptionEntity wifiOnly = new DeepseegSubscriptionEntity();
        wifiOnly.url = base + "/c";
        // Subscription c is Wi-Fi only. The active network is set to mobile below, so the job must
        // skip c and leave no fetch time or error.
        wifiOnly.wifiOnly = true;
        long c = dao().insertSubscription(wifiOnly);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
        // Changing a's served body makes the refetch visible as "JP 9".
        bodies.put("/a", SINGBOX.replace("JP 1", "JP 9"));

        SubscriptionRefreshJobService service = Robolectric.setupService(SubscriptionRefreshJobService.class);
        // onStartJob returns true because the work continues in the background. The shadow's
        // finished flag shows when jobFinished was called.
        assertTrue(service.onStartJob(null));
        waitFor("job finished", () -> shadowOf(service).getIsJobFinished());
        assertEquals("JP 9", dao().getNodesForSubscription(a).get(0).name);
        assertEquals(fresh.lastFetchedAt, dao().getSubscriptionById(b).lastFetchedAt);
        assertTrue(dao().getNodesForSubscription(b).isEmpty());
        assertNull(dao().getSubscriptionById(c).lastFetchedAt);
        assertNull(dao().getSubscriptionById(c).lastError);
    }

    /**
     * Only the uid is set; every other field keeps its default.
     */
    static DeepseegNodeEntity node(String uid) {
        DeepseegNodeEntity node = new DeepseegNodeEntity();
        node.nodeUid = uid;
        return node;
    }

    /**
     * The subscription is named after its URL; the other fields keep their defaults.
     */
    static long insert(String url) {
        DeepseegSubscriptionEntity sub = new DeepseegSubscriptionEntity();
        sub.name = url;
        sub.url = url;
        return dao().insertSubscription(sub);
    }
}
