/*
 * Maps the entity classes to and from the two tables with ContentValues and cursors. Subscription
 * reads go through querySubscriptions (ordered by id) and node reads through queryNodes (ordered
 * by subscription_id, sort_order). Single-row getters take the first row of that list. Node writes
 * keep the active-node state: replaceNodesForSubscription carries the active flag across a refresh
 * by node_uid, and setActiveNode clears every other row.
 */
package com.cybetro.deepseeg.subscription.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/** Reads and writes subscriptions and their nodes. Call it off the main thread. */
public final class SubscriptionDao {

    private final DeepseegDatabase database;

    SubscriptionDao(DeepseegDatabase database) {
        this.database = database;
    }

    /** Returns the new subscription's id. */
    public long insertSubscription(DeepseegSubscriptionEntity sub) {
        ContentValues values = new ContentValues();
        values.put("name", sub.name);
        values.put("url", sub.url);
        values.put("headers_json", sub.headersJson);
        values.put("type", sub.type);
        // lastFetchedAt is a Long, so null is stored as SQL NULL.
        values.put("last_fetched_at", sub.lastFetchedAt);
        values.put("last_error", sub.lastError);
        values.put("wifi_only", sub.wifiOnly ? 1 : 0);
        values.put("update_interval_hours", sub.updateIntervalHours);
        values.put("created_at", sub.createdAt);
        values.put("updated_at", sub.updatedAt);
        // insertOrThrow throws SQLException on failure instead of returning -1. The new id is also
        // written back into the entity.
        sub.id = database.getWritableDatabase().insertOrThrow("subscriptions", null, values);
        return sub.id;
    }

    public DeepseegSubscriptionEntity getSubscriptionById(long id) {
        List<DeepseegSubscriptionEntity> subs = querySubscriptions("id = ?", new String[]{String.valueOf(id)});
        // id is the primary key, so the list holds at most one row.
        return subs.isEmpty() ? null : subs.get(0);
    }

    public List<DeepseegSubscriptionEntity> getAllSubscriptions() {
        return querySubscriptions(null, null);
    }

    private List<DeepseegSubscriptionEntity> querySubscriptions(String selection, String[] args) {
        List<DeepseegSubscriptionEntity> subs = new ArrayList<>();
        try (Cursor c = database.getReadableDatabase().query("subscriptions", null, selection, args,
                null, null, "id")) {
            while (c.moveToNext()) {
                DeepseegSubscriptionEntity sub = new DeepseegSubscriptionEntity();
                sub.id = c.getLong(c.getColumnIndexOrThrow("id"));
                sub.name = string(c, "name");
                sub.url = string(c, "url");
                sub.headersJson = string(c, "headers_json");
                sub.type = string(c, "type");
                int fetched = c.getColumnIndexOrThrow("last_fetched_at");
                // The isNull check matters because getLong returns 0 for NULL, which would look
                // like a fetch at the epoch.
                sub.lastFetchedAt = c.isNull(fetched) ? null : c.getLong(fetched);
                sub.lastError = string(c, "last_error");
                sub.wifiOnly = c.getInt(c.getColumnIndexOrThrow("wifi_only")) != 0;
                sub.updateIntervalHours = c.getInt(c.getColumnIndexOrThrow("update_interval_hours"));
                // created_at and updated_at allow NULL in the schema; getLong reads NULL as 0.
                sub.createdAt = c.getLong(c.getColumnIndexOrThrow("created_at"));
                sub.updatedAt = c.getLong(c.getColumnIndexOrThrow("updated_at"));
                subs.add(sub);
            }
        }
        return subs;
    }

    public int countSubscriptions() {
        try (Cursor c = database.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM subscriptions", null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /** Deletes the subscription's nodes and inserts the given ones, in one transaction. */
    public void replaceNodesForSubscription(long subscriptionId, List<DeepseegNodeEntity> nodes) {
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        try {
            // The node that was picked stays picked when the refreshed list still has its uid.
            String activeUid = null;
            // Read before the delete, because the delete removes the row that holds the flag. If
            // several rows were active, only the first one the cursor returns is kept.
            try (Cursor c = db.rawQuery("SELECT node_uid FROM nodes WHERE subscription_id = ? AND is_active = 1",
                    new String[]{String.valueOf(subscriptionId)})) {
                if (c.moveToFirst()) {
                    activeUid = c.getString(0);
                }
            }
            db.delete("nodes", "subscription_id = ?", new String[]{String.valueOf(subscriptionId)});
            for (DeepseegNodeEntity node : nodes) {
                // |= keeps a flag the caller already set and adds one for a uid match. For
                // example, with old active uid "abc", the new row with uid "abc" becomes active
                // wherever it now sorts. If the uid is gone, no node of this subscription stays
                // active.
                node.active |= activeUid != null && activeUid.equals(node.nodeUid);
                ContentValues values = new ContentValues();
                values.put("subscription_id", subscriptionId);
                values.put("node_uid", node.nodeUid);
                values.put("name", node.name);
                values.put("protocol", node.protocol);
                values.put("server_host", node.serverHost);
                values.put("server_port", node.serverPort);
                values.put("raw_outbound_json", node.rawOutboundJson);
                values.put("sort_order", node.sortOrder);
                values.put("flag_emoji", node.flagEmoji);
                values.put("is_active", node.active ? 1 : 0);
                // Every refresh gives the nodes new row ids, written back into the caller's
                // entities. Ids saved elsewhere before the refresh no longer match.
                node.subscriptionId = subscriptionId;
                node.id = db.insertOrThrow("nodes", null, values);
            }
            // Without this call, endTransaction rolls back, so a failed insert restores the
            // previous node list.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Sets the fetch time and clears the last error. */
    public void markSubscriptionFetched(long id, long fetchedAt) {
        ContentValues values = new ContentValues();
        values.put("last_fetched_at", fetchedAt);
        values.putNull("last_error");
        // updated_at takes the fetch time, so the same value lands in both columns.
        values.put("updated_at", fetchedAt);
        updateSubscription(id, values);
    }

    /** Keeps the error and the time it happened; the last fetch time stays. */
    public void markSubscriptionFailed(long id, String error, long failedAt) {
        ContentValues values = new ContentValues();
        values.put("last_error", error);
        // last_fetched_at is untouched, so it still shows the last successful fetch.
        values.put("updated_at", failedAt);
        updateSubscription(id, values);
    }

    public List<DeepseegNodeEntity> getNodesForSubscription(long subscriptionId) {
        return queryNodes("subscription_id = ?", new String[]{String.valueOf(subscriptionId)});
    }

    public List<DeepseegNodeEntity> getAllNodes() {
        return queryNodes(null, null);
    }

    /** Null when no node is active. */
    public DeepseegNodeEntity getActiveNode() {
        // If more than one row were active, the one with the lowest subscription_id and sort_order
        // would win.
        List<DeepseegNodeEntity> nodes = queryNodes("is_active = 1", null);
        return nodes.isEmpty() ? null : nodes.get(0);
    }

    /** Makes this node the only active one. */
    public void setActiveNode(long nodeId) {
        // One statement covers every node of every subscription. An unknown id leaves no node
        // active.
        database.getWritableDatabase().execSQL(
                "UPDATE nodes SET is_active = CASE WHEN id = ? THEN 1 ELSE 0 END", new Object[]{nodeId});
    }

    /** Stores the outbound JSON that the :vpn service decoded from a node's share link. */
    public void updateNodeOutbound(long nodeId, String outboundJson) {
        ContentValues values = new ContentValues();
        values.put("raw_outbound_json", outboundJson);
        // An unknown id updates zero rows without any error.
        database.getWritableDatabase().update("nodes", values, "id = ?", new String[]{String.valueOf(nodeId)});
    }

    private void updateSubscription(long id, ContentValues values) {
        database.getWritableDatabase().update("subscriptions", values, "id = ?", new String[]{String.valueOf(id)});
    }

    private List<DeepseegNodeEntity> queryNodes(String selection, String[] args) {
        List<DeepseegNodeEntity> nodes = new ArrayList<>();
        try (Cursor c = database.getReadableDatabase().query("nodes", null, selection, args,
                null, null, "subscription_id, sort_order")) {
            while (c.moveToNext()) {
                DeepseegNodeEntity node = new DeepseegNodeEntity();
                node.id = c.getLong(c.getColumnIndexOrThrow("id"));
                node.subscriptionId = c.getLong(c.getColumnIndexOrThrow("subscription_id"));
                node.nodeUid = string(c, "node_uid");
                node.name = string(c, "name");
                node.protocol = string(c, "protocol");
                node.serverHost = string(c, "server_host");
                // getInt reads NULL as 0.
                node.serverPort = c.getInt(c.getColumnIndexOrThrow("server_port"));
                node.rawOutboundJson = string(c, "raw_outbound_json");
                node.sortOrder = c.getInt(c.getColumnIndexOrThrow("sort_order"));
                node.flagEmoji = string(c, "flag_emoji");
                node.active = c.getInt(c.getColumnIndexOrThrow("is_active")) != 0;
                nodes.add(node);
            }
        }
        return nodes;
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException if the column does not exist; a NULL
     * value comes back as null.
     */
    private static String string(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }
}
