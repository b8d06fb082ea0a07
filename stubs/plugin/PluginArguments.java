// Stand-in for the Flutter engine's plugin binding and method call (a host program, not rebuilt):
// value is the Context on attach and the method name on a call.
package plugin;

import java.util.Map;

public class PluginArguments {
    public final Object value;
    public final Object messenger;
    public final Map arguments;

    public PluginArguments(Object value, Object messenger, Map arguments) {
        this.value = value;
        this.messenger = messenger;
        this.arguments = arguments;
    }

    public Object argument(String key) {
        return arguments == null ? null : arguments.get(key);
    }
}
