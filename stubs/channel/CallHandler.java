// Stand-in for the Flutter engine's method call handler (a host program, not rebuilt).
package channel;

import plugin.PluginArguments;
import reply.CallReply;

public interface CallHandler {
    void onCall(PluginArguments call, CallReply reply);
}
