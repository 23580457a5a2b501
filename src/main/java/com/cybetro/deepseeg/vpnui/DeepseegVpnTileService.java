/*
 * Provides a Quick Settings tile that shows and toggles VPN state by binding to IVpnService
 * through VpnServiceConnector. The tile shows active only when getStatus returns 2; any other
 * value or any failure shows inactive. A tap stops the VPN when the status is 2. Otherwise it
 * reloads the active node's raw outbound JSON, or opens the node list when there is no active node
 * or no connection. Each connection handle is closed after use, and the tile is then re-read
 * through a fresh connection.
 */
package com.cybetro.deepseeg.vpnui;

import android.content.Intent;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.cybetro.deepseeg.aidl.IVpnService;
import com.cybetro.deepseeg.bootstrap.VpnServiceConnector;
import com.cybetro.deepseeg.subscription.data.DeepseegDatabase;
import com.cybetro.deepseeg.subscription.data.DeepseegNodeEntity;

import org.telegram.messenger.FileLog;
import org.telegram.ui.LaunchActivity;

public class DeepseegVpnTileService extends TileService {
    private void updateTileState() {
        Tile tile = getQsTile();
        if (tile == null) {
            return;
        }
        tile.setLabel("DeepSeeg VPN");
        VpnServiceConnector.connect(this, 2_000L, new VpnServiceConnector.Callback() {
            @Override
            public void onConnected(IVpnService vpnService, VpnServiceConnector.ConnectionHandle handle) {
                try {
                    int status = vpnService.getStatus();
                    tile.setState(status == 2 ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
                } catch (Throwable t) {
                    tile.setState(Tile.STATE_INACTIVE);
                } finally {
                    // Runs in finally, so the tile is redrawn and the handle released even if
                    // getStatus throws.
                    tile.updateTile();
                    handle.close();
                }
            }

            @Override
            public void onError(String message, Throwable error) {
                // On a connection failure no handle is passed, so only the tile state is reset.
                tile.setState(Tile.STATE_INACTIVE);
                tile.updateTile();
            }
        });
    }

    @Override
    public void onClick() {
        super.onClick();
        VpnServiceConnector.connect(this, new VpnServiceConnector.Callback() {
            @Override
            public void onConnected(IVpnService service, VpnServiceConnector.ConnectionHandle handle) {
                try {
                    if (service.getStatus() == 2) {
                        service.stop();
                    } else {
                        DeepseegNodeEntity activeNode = DeepseegDatabase.getInstance(getApplicationContext())
                                .subscriptionDao()
                                .getActiveNode();
                        if (activeNode != null) {
                            // The reloadNode result is ignored; the refresh in finally shows
                            // whatever state follows.
                            service.reloadNode(activeNode.rawOutboundJson);
                        } else {
                            openNodeList();
                        }
                    }
                } catch (Throwable t) {
                    FileLog.e(t);
                } finally {
                    handle.close();
                    // The handle is closed before the refresh, which opens a connection of its
                    // own.
                    updateTileState();
                }
            }

            @Override
            public void onError(String message, Throwable error) {
                openNodeList();
                updateTileState();
            }
        });
    }

    private void openNodeList() {
        // An explicit LaunchActivity target carrying this action. NEW_TASK is needed because the
        // activity is started from a service context, and startActivityAndCollapse also closes the
        // shade.
        Intent intent = new Intent("com.cybetro.deepseeg.PRESENT_NODE_LIST");
        intent.setClass(this, LaunchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityAndCollapse(intent);
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        // Refreshes each time the tile becomes visible, so it reflects changes made elsewhere.
        updateTileState();
    }
}
