// Stand-in for the Flutter engine's binary messenger (a host program, not rebuilt): it keeps the
// channels made on it by name, so the host side reaches their handlers.
package channel;

import java.util.HashMap;
import java.util.Map;

public class Messenger {
    public final Map<String, PluginChannel> channels = new HashMap<>();
    /** The host side's handler for calls that the plugin makes on a channel. */
    public CallHandler host;
}
