package app.plugin

import M6.a_2
import M6.b_2

/**
 * Keeps no fields, so each attach leaves nothing to release.
 */
class AttachPlugin : b_2 {
    override fun onAttachedToEngine(flutterPluginBinding: a_2) {
        // Nothing to set up on attach.
    }
}
