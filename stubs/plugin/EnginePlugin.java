// Stand-in for the Flutter engine's plugin interface (a host program, not rebuilt).
package plugin;

public interface EnginePlugin {
    void onAttached(PluginArguments binding);

    void onDetached(PluginArguments binding);
}
