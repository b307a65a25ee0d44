// Stand-in for the UI engine's plug-in interface.
package plugins;

public interface EnginePlugin {
    void onAttachedToEngine(PluginBinding binding);
}
