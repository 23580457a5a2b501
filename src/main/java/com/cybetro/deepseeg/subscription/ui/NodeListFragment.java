/*
 * A screen that loads all nodes on a background thread, stores them in nodes and rebuilds the rows
 * on the UI thread through render. Test results from SubscriptionRepository.testAllNodes go into
 * latencies by node id and trigger another render. switchTo binds the :vpn service, turns a share
 * link into outbound JSON when needed, saves it, marks the node active and asks the service to
 * reloadNode, then reloads the list. render uses list, so loadNodes is only called after
 * createView has built it.
 */
package com.cybetro.deepseeg.subscription.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.cybetro.deepseeg.aidl.IVpnService;
import com.cybetro.deepseeg.bootstrap.VpnServiceConnector;
import com.cybetro.deepseeg.subscription.data.DeepseegDatabase;
import com.cybetro.deepseeg.subscription.data.DeepseegNodeEntity;
import com.cybetro.deepseeg.subscription.data.SubscriptionDao;
import com.cybetro.deepseeg.subscription.data.SubscriptionRepository;
import com.cybetro.deepseeg.subscription.work.UrlTestManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.HeaderCell;
import org.telegram.ui.Cells.TextDetailSettingsCell;
import org.telegram.ui.Cells.TextInfoPrivacyCell;
import org.telegram.ui.Cells.TextSettingsCell;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Saved nodes with their TCP RTT: 测速 tests all of them, a tap makes a node the active one and
 * switches the :vpn service to it.
 */
public class NodeListFragment extends BaseFragment {

    /**
     * Background threads and toasts use this application context, so they never hold the
     * fragment's activity.
     */
    private Context appContext;
    private LinearLayout list;
    private List<DeepseegNodeEntity> nodes = new ArrayList<>();
    /** Node id → latency in ms, -1 for a failed test. */
    private final Map<Long, Integer> latencies = new HashMap<>();

    @Override
    public View createView(Context context) {
        appContext = context.getApplicationContext();
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setAllowOverlayTitle(true);
        actionBar.setTitle("管理节点 / 测速");
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) finishFragment();
            }
        });

        FrameLayout frame = new FrameLayout(context);
        fragmentView = frame;
        frame.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        ScrollView scrollView = new ScrollView(context);
        frame.addView(scrollView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(list);
        // Called after list exists, because the UI-thread callback of loadNodes renders into it.
        loadNodes();
        return frame;
    }

    private SubscriptionDao dao() {
        return DeepseegDatabase.getInstance(appContext).subscriptionDao();
    }

    private void loadNodes() {
        new Thread(() -> {
            // The database read runs off the main thread, as SubscriptionDao requires.
            List<DeepseegNodeEntity> loaded = dao().getAllNodes();
            AndroidUtilities.runOnUIThread(() -> {
                // The whole list is replaced, so active flags and decoded outbounds written since
                // the last load show up.
                nodes = loaded;
                render();
            });
        }, "deepseeg-node-load").start();
    }

    private void render() {
        Context context = list.getContext();
        // Every row is rebuilt on each call, so a single latency result redraws the whole list.
        list.removeAllViews();
        HeaderCell header = new HeaderCell(context);
        header.setText("已保存的节点");
        list.addView(header);
        if (nodes.isEmpty()) {
            TextInfoPrivacyCell empty = new TextInfoPrivacyCell(context);
            empty.setText("还没有节点。先在「添加 VPN 订阅」里导入订阅。");
            list.addView(empty);
            return;
        }
        TextSettingsCell testCell = new TextSettingsCell(context);
        testCell.setBackgroundDrawable(Theme.getSelectorDrawable(true));
        testCell.setText("测速", true);
        testCell.setOnClickListener(v -> runTest());
        list.addView(testCell);
        for (DeepseegNodeEntity node : nodes) {
            TextDetailSettingsCell cell = new TextDetailSettingsCell(context);
            cell.setBackgroundDrawable(Theme.getSelectorDrawable(true));
            String title = (node.flagEmoji != null ? node.flagEmoji + " " : "") + node.name
                    + (node.active ? "  ✓ 当前" : "");
            String detail = node.protocol + " · " + node.serverHost + ":" + node.serverPort;
            // Latencies are looked up by row id. A subscription refresh gives nodes new ids, so
            // old results stop showing for refreshed nodes.
            Integer latency = latencies.get(node.id);
            if (latency != null) {
                // For example, 123 gives " · 123 ms" and -1 gives " · 失败". A node that was never
                // tested shows no suffix.
                detail += latency >= 0 ? " · " + latency + " ms" : " · 失败";
            }
            cell.setTextAndValue(title, detail, true);
            cell.setOnClickListener(v -> switchTo(node));
            list.addView(cell);
        }
    }

    private void runTest() {
        Toast.makeText(appContext, "测速中…", Toast.LENGTH_SHORT).show();
        // The LinkedHashSet starts one test per subscription, in first-seen order. For example,
        // nodes from subscriptions 2, 2 and 5 lead to tests for 2 and then 5.
        Set<Long> subscriptionIds = new LinkedHashSet<>();
        for (DeepseegNodeEntity node : nodes) {
            subscriptionIds.add(node.subscriptionId);
        }
        SubscriptionRepository repository = new SubscriptionRepository(appContext);
        for (long subscriptionId : subscriptionIds) {
            repository.testAllNodes(subscriptionId, new UrlTestManager.ResultCallback() {
                @Override
                public void onResult(DeepseegNodeEntity node, int latencyMs) {
                    // Results from every subscription's test go into the same map, so they
                    // accumulate across tests.
                    latencies.put(node.id, latencyMs);
                    render();
                }

                @Override
                public void onError(String message, Throwable throwable) {
                    Toast.makeText(appContext, "测速失败：" + message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /** Decodes a share link through :vpn and stores it, marks the node active, then reloadNode. */
    private void switchTo(DeepseegNodeEntity node) {
        VpnServiceConnector.connect(appContext, new VpnServiceConnector.Callback() {
            @Override
            public void onConnected(IVpnService service, VpnServiceConnector.ConnectionHandle handle) {
                new Thread(() -> {
                    String message;
                    try {
                        // A null value is treated as an empty string and whitespace is trimmed
                        // before the check below.
                        String outbound = node.rawOutboundJson == null ? "" : node.rawOutboundJson.trim();
                        // Anything that does not start with "{" is treated as a share link. It is
                        // sent to parseOutbounds as a one-element JSON array, and the first
                        // element of the reply is used.
                        if (!outbound.startsWith("{")) {
                            JSONObject parsed = new JSONArray(service.parseOutbounds(
                                    new JSONArray().put(outbound).toString())).getJSONObject(0);
                            // The service reports a parse failure as an object with an "error"
                            // key. Throwing here skips activation and lets the catch build the
                            // message.
                            if (parsed.has("error")) {
                                throw new IllegalArgumentException(parsed.optString("error"));
                            }
                            outbound = parsed.toString();
                            // The decoded JSON is saved, so the next switch to this node skips
                            // parsing.
                            dao().updateNodeOutbound(node.id, outbound);
                        }
                        // The node is marked active before reloadNode. If the reload returns
                        // non-zero, the database still shows this node as active.
                        dao().setActiveNode(node.id);
                        message = service.reloadNode(outbound) == 0
                                ? "已切换到 " + node.name : "切换失败：" + node.name + " 无法启动";
                    } catch (Throwable t) {
                        FileLog.e(t);
                        message = "切换失败：" + t.getMessage();
                    } finally {
                        // The handle is released in finally, on every path, before the toast is
                        // posted.
                        handle.close();
                    }
                    String shown = message;
                    AndroidUtilities.runOnUIThread(() -> Toast.makeText(appContext, shown, Toast.LENGTH_SHORT).show());
                    // Reloads even after a failure, so the list reflects anything already written,
                    // such as a decoded outbound or the new active flag.
                    loadNodes();
                }, "deepseeg-node-switch").start();
            }

            @Override
            public void onError(String message, Throwable error) {
                // The service could not be reached, so nothing has been written and the list stays
                // as it is.
                Toast.makeText(appContext, "无法连接 :vpn 服务：" + message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
