package com.cybetro.deepseeg.subscription.data;

/**
 * One saved node, a row of the "nodes" table. rawOutboundJson holds the sing-box outbound JSON,
 * or the share link of a node that the :vpn service has not decoded yet.
 */
public final class DeepseegNodeEntity {
    public long id;
    public long subscriptionId;
    public String nodeUid;
    public String name;
    public String protocol;
    public String serverHost;
    public int serverPort;
    public String rawOutboundJson;
    public int sortOrder;
    public String flagEmoji;
    /** At most one node is active: the one the VPN uses. */
    public boolean active;
}
