package com.renletec.s_client

import android.content.ComponentName
import android.content.Context
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/**
 * Quick-settings tile: shows whether a tunnel is up, stops it on click, or starts the last
 * request cached by SClientVpnService.
 */
class SClientTileService : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        updateTile()
    }

    override fun onClick() {
        super.onClick()
        if (TunnelRouter.isActive(this)) {
            TunnelRouter.stopAll(this)
        } else {
            SClientVpnService.startFromCache(this)
        }
        updateTile()
    }

    private fun updateTile() {
        val tile = qsTile ?: return
        tile.state = if (TunnelRouter.isActive(this)) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.updateTile()
    }

    companion object {
        /** Asks the system to call onStartListening so the tile shows the current state. */
        fun refresh(context: Context) {
            requestListeningState(context, ComponentName(context, SClientTileService::class.java))
        }
    }
}
