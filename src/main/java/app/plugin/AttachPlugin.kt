package app.plugin

import plugins.EnginePlugin
import plugins.PluginBinding

/**
 * Keeps no fields, so each attach leaves nothing to release.
 */
class AttachPlugin : EnginePlugin {
    override fun onAttachedToEngine(flutterPluginBinding: PluginBinding) {
        // Nothing to set up on attach.
    }
}
