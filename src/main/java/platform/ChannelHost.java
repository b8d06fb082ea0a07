package platform;

import android.util.Log;

import channel.PluginChannel;

/** The channel that CallbackTask's default kind calls a method on, and its log. */
public class ChannelHost {
    public PluginChannel channel;

    public void log(String message, int level) {
        Log.println(level, "ChannelHost", message);
    }
}
