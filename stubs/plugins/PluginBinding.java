// Stand-in for what the UI engine hands a plug-in on attach.
package plugins;

public class PluginBinding {
}
