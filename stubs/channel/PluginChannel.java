// Stand-in for the Flutter engine's method and event channels (a host program, not rebuilt).
package channel;

import plugin.PluginArguments;
import reply.CallReply;

import java.util.Map;

public class PluginChannel {
    public final Messenger messenger;
    public final String name;
    /** 1 a method channel, 0 an event channel. */
    public final int kind;
    public CallHandler callHandler;
    public StreamHandler streamHandler;

    public PluginChannel(Messenger messenger, String name, int kind) {
        this.messenger = messenger;
        this.name = name;
        this.kind = kind;
        messenger.channels.put(name, this);
    }

    public void setCallHandler(CallHandler handler) {
        this.callHandler = handler;
    }

    public void setStreamHandler(StreamHandler handler) {
        this.streamHandler = handler;
    }

    /** Hands a call from the plugin to the host side through the messenger. */
    public void invoke(String method, Object arguments, CallReply reply) {
        if (messenger.host != null) {
            messenger.host.onCall(new PluginArguments(method, messenger, (Map) arguments), reply);
        }
    }
}
