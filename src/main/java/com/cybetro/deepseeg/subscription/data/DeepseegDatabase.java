/*
 * A single process-wide SQLiteOpenHelper that creates the subscriptions and nodes tables and owns
 * one SubscriptionDao bound to it. The schema is at version 1, and onCreate runs only when the
 * database file does not exist yet.
 */
package com.cybetro.deepseeg.subscription.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The local subscription database: one plain SQLite file, "deepseeg.db". */
public final class DeepseegDatabase extends SQLiteOpenHelper {

    /**
     * Read and written only inside the synchronized getInstance.
     */
    private static DeepseegDatabase instance;

    /**
     * One DAO per helper. It opens no connection itself and asks this helper for one on each call.
     */
    private final SubscriptionDao subscriptionDao = new SubscriptionDao(this);

    private DeepseegDatabase(Context context) {
        super(context, "deepseeg.db", null, 1);
    }

    public static synchronized DeepseegDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the singleton from holding on to an activity.
            instance = new DeepseegDatabase(context.getApplicationContext());
        }
        return instance;
    }

    public SubscriptionDao subscriptionDao() {
        return subscriptionDao;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // SQLite keeps foreign keys off for each connection by default. Turning them on here makes
        // ON DELETE CASCADE work, so deleting a subscription also deletes its nodes.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE subscriptions ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, url TEXT, headers_json TEXT, type TEXT, "
                + "last_fetched_at INTEGER, last_error TEXT, wifi_only INTEGER NOT NULL DEFAULT 0, "
                + "update_interval_hours INTEGER NOT NULL DEFAULT 24, created_at INTEGER, updated_at INTEGER)");
        db.execSQL("CREATE TABLE nodes ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "subscription_id INTEGER NOT NULL REFERENCES subscriptions(id) ON DELETE CASCADE, "
                + "node_uid TEXT, name TEXT, protocol TEXT, server_host TEXT, server_port INTEGER, "
                + "raw_outbound_json TEXT, sort_order INTEGER, flag_emoji TEXT, is_active INTEGER NOT NULL DEFAULT 0)");
        // Matches queryNodes, which filters on subscription_id and orders by subscription_id,
        // sort_order.
        db.execSQL("CREATE INDEX nodes_subscription ON nodes(subscription_id, sort_order)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
