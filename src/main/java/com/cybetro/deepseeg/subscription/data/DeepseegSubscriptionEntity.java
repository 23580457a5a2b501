package com.cybetro.deepseeg.subscription.data;

/** One saved subscription, a row of the "subscriptions" table. */
public final class DeepseegSubscriptionEntity {
    public long id;
    public String name;
    public String url;
    public String headersJson;
    public String type;
    /** Null until the subscription has been fetched once. */
    public Long lastFetchedAt;
    public String lastError;
    public boolean wifiOnly;
    public int updateIntervalHours;
    public long createdAt;
    public long updatedAt;
}
