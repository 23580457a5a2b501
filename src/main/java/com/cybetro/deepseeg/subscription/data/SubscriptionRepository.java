/*
 * Refreshes one subscription across several threads. A worker loads the row, fetches and parses
 * the content, and hands it to SubscriptionOutboundNormalizer. That normalizer answers on the main
 * thread, so the repository starts another thread to save the nodes or record the failure, and
 * only then posts the outcome back to the main thread. Failures at each stage are stored through
 * markFailed, except a missing row. seedDefaultIfEmpty inserts a default subscription into an
 * empty table, schedules the periodic job and reuses refreshSubscription. testAllNodes loads the
 * stored nodes and hands them to UrlTestManager.
 */
package com.cybetro.deepseeg.subscription.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cybetro.deepseeg.subscription.parser.SubscriptionFetcher;
import com.cybetro.deepseeg.subscription.parser.SubscriptionParseResult;
import com.cybetro.deepseeg.subscription.parser.SubscriptionParser;
import com.cybetro.deepseeg.subscription.work.SubscriptionRefreshJobService;
import com.cybetro.deepseeg.subscription.work.UrlTestManager;

import java.util.List;

/**
 * Orchestrates subscription refresh: fetch -> parse -> normalize outbounds -> replace stored nodes.
 * <p>
 * Runs on a background thread. Callers receive the result on the main thread via the callback.
 */
public final class SubscriptionRepository {

    /**
     * Both methods are posted to the main looper.
     */
    public interface RefreshCallback {
        void onSuccess(long subscriptionId, int nodeCount);

        /** @param throwable original failure when available; may be null for state errors (e.g. subscription missing). */
        void onError(long subscriptionId, String message, Throwable throwable);
    }

    /**
     * Database access object from the shared database instance; every call to it here runs on a
     * background thread.
     */
    private final SubscriptionDao dao;
    /**
     * The application context is kept, so background threads that outlive the caller do not hold
     * the context that was passed in.
     */
    private final Context appContext;

    public SubscriptionRepository(Context context) {
        this.appContext = context.getApplicationContext();
        this.dao = DeepseegDatabase.getInstance(appContext).subscriptionDao();
    }

    /** Refresh one subscription by id. Result is delivered on the main thread. */
    public void refreshSubscription(final long subscriptionId, final RefreshCallback callback) {
        // A missing row reports an error with a null throwable and does not call markFailed,
        // because there is no row to mark.
        new Thread(() -> {
            DeepseegSubscriptionEntity sub = dao.getSubscriptionById(subscriptionId);
            if (sub == null) {
                postRefreshError(callback, subscriptionId, "订阅不存在", null);
                return;
            }
            try {
                // Fetching and parsing run synchronously on this thread. Their exceptions, and any
                // exception thrown directly by normalize, reach the catch below.
                String raw = SubscriptionFetcher.fetch(sub.url, sub.headersJson);
                SubscriptionParseResult parsed = SubscriptionParser.parse(raw);

                // Both normalizer callbacks arrive on the main thread, so each one starts a new
                // thread before using the DAO. onWarning is left at its default, so skipped-node
                // warnings are not passed on to RefreshCallback.
                SubscriptionOutboundNormalizer.normalize(appContext, parsed, new SubscriptionOutboundNormalizer.Callback() {
                    @Override
                    public void onSuccess(List<DeepseegNodeEntity> nodes) {
                        new Thread(() -> replaceNodes(subscriptionId, nodes, callback),
                                "deepseeg-sub-refresh-save").start();
                    }

                    @Override
                    public void onError(String message, Throwable throwable) {
                        new Thread(() -> {
                            // The failure is written before the callback is posted, so a listener
                            // that reloads the row sees the stored error.
                            markFailed(subscriptionId, message);
                            postRefreshError(callback, subscriptionId, message, throwable);
                        }, "deepseeg-sub-refresh-error").start();
                    }
                });
            } catch (Throwable t) {
                // When the throwable has no message, its simple class name is used instead, so a
                // bare NullPointerException is reported as NullPointerException.
                String msg = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
                markFailed(subscriptionId, msg);
                postRefreshError(callback, subscriptionId, msg, t);
            }
        }, "deepseeg-sub-refresh").start();
    }

    /**
     * First-run safety net: if no subscription exists yet, add freetizi's backup singbox subscription
     * and immediately try to fetch it.
     */
    public void seedDefaultIfEmpty() {
        new Thread(() -> {
            try {
                int count = dao.countSubscriptions();
                // Seeding happens only when the table holds no subscriptions at all.
                if (count > 0) return;

                long now = System.currentTimeMillis();
                DeepseegSubscriptionEntity sub = new DeepseegSubscriptionEntity();
                // This can block on network lookups and probes before it falls back to a cached or
                // built-in base.
                String defaultUrl = TiziEntryResolver.resolveDefaultSubscriptionUrl(appContext);
                Log.i("DeepseegSubscription", "seed default subscription: " + defaultUrl);
                sub.name = "freetizi 备用梯子";
                sub.url = defaultUrl;
                sub.headersJson = null;
                sub.type = "singbox";
                // The row starts with no fetch time and no error, refreshes every 24 hours, and is
                // not limited to Wi-Fi.
                sub.lastFetchedAt = null;
                sub.lastError = null;
                sub.wifiOnly = false;
                sub.updateIntervalHours = 24;
                sub.createdAt = now;
                sub.updatedAt = now;
                long id = dao.insertSubscription(sub);
                // The periodic job is scheduled once the row exists. An immediate refresh then
                // runs, and its outcome is only logged.
                SubscriptionRefreshJobService.schedule(appContext);
                refreshSubscription(id, new RefreshCallback() {
                    @Override
                    public void onSuccess(long subscriptionId, int nodeCount) {
                        Log.i("DeepseegSubscription", "default subscription refresh success: id=" + subscriptionId + ", nodes=" + nodeCount);
                    }
                    @Override
                    public void onError(long subscriptionId, String message, Throwable throwable) {
                        Log.w("DeepseegSubscription", "default subscription refresh failed: id=" + subscriptionId + ", error=" + message, throwable);
                    }
                });
            } catch (Throwable ignored) {
                // Best-effort bootstrap helper; failures are ignored.
            }
        }, "deepseeg-sub-seed-default").start();
    }

    /** Persist normalized nodes, update subscription metadata, and notify the main thread. */
    private void replaceNodes(long subscriptionId, List<DeepseegNodeEntity> nodes, RefreshCallback callback) {
        // nodes comes from the normalizer's onSuccess, which never passes an empty list. The count
        // reported is the size of the list that was saved.
        try {
            dao.replaceNodesForSubscription(subscriptionId, nodes);
            dao.markSubscriptionFetched(subscriptionId, System.currentTimeMillis());
            postRefreshSuccess(callback, subscriptionId, nodes.size());
        } catch (Throwable t) {
            String msg = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
            markFailed(subscriptionId, msg);
            postRefreshError(callback, subscriptionId, msg, t);
        }
    }

    /**
     * Swallows its own exceptions, so a failed status write never stops the error callback from
     * being posted.
     */
    private void markFailed(long subscriptionId, String message) {
        try {
            dao.markSubscriptionFailed(subscriptionId, message, System.currentTimeMillis());
        } catch (Throwable ignored) {
        }
    }

    private static void postRefreshSuccess(RefreshCallback callback, long subscriptionId, int nodeCount) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(subscriptionId, nodeCount));
    }

    private static void postRefreshError(RefreshCallback callback, long subscriptionId, String message, Throwable throwable) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onError(subscriptionId, message, throwable));
    }

    /** Run a URL test over all nodes of a subscription. */
    public void testAllNodes(final long subscriptionId, final UrlTestManager.ResultCallback callback) {
        new Thread(() -> {
            // The DAO read runs on this background thread. testAll is then called from the same
            // thread, and how results are delivered is up to UrlTestManager.
            List<DeepseegNodeEntity> nodes = dao.getNodesForSubscription(subscriptionId);
            UrlTestManager.testAll(appContext, nodes, callback);
        }, "deepseeg-sub-testall").start();
    }
}
