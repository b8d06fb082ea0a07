/*
 * Carries a call reply between threads. Kind 0 runs a port operation on the executor and posts the
 * outcome to the main handler. Kinds 1 and 2 turn an exception into an error reply, and any higher
 * kind invokes a method on a host's channel. The three Object fields change role by kind, so each
 * construction must place them in the slots its case casts them from.
 */
package app.usbserial;

import android.os.Handler;

import channel.PluginChannel;
import platform.ChannelHost;
import reply.CallReply;

import java.util.HashMap;

//转发回调方法  调用消息通知    打开串口失败   读取数据失败
public final class CallbackTask implements Runnable {
    /**
     * Selects the case in run. The three-argument constructor always sets 1, and the four-argument
     * one takes it as given.
     */
    public final int kind;

    public final Object result;

    public final Object target;
    public final Object payload;

    public CallbackTask(CallReply result, String message, Exception e) {
        this.kind = 1;
        this.result = result;
        this.target = message;
        this.payload = e;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // Runs on the executor thread as queued by UsbSerialChannel.onCall. Only the reply
            // moves back to the main thread.
            case 0:
                UsbSerialChannel plugin = (UsbSerialChannel) this.target;
                PortOperation operation = (PortOperation) this.payload;
                CallReply reply = (CallReply) this.result;
                Handler handler = plugin.mainHandler;

                try {
                    operation.run();
                    handler.post(new ReplyTask(reply, 0));
                } catch (NotOpenException notOpen) {
                    // A missing or closed port, as requirePort reports it, becomes the NOT_OPEN
                    // reply of ReplyTask kind 1.
                    handler.post(new ReplyTask(reply, 1));
                } catch (Exception e) {
                    // String.valueOf turns a null message into the text "null", so the error
                    // always has a message.
                    String msg = String.valueOf(e.getMessage());
                    // Any other failure, such as an IOException from the port, is reposted as kind
                    // 1, which replies IO_ERROR.
                    handler.post(new CallbackTask(reply, msg, e));
                }
                return;
            // The error details carry only the exception's simple class name, for example
            // IOException.
            case 1:
                ((CallReply) this.result).error("IO_ERROR", (String) this.target, ((Exception) this.payload).getClass().getSimpleName());
                return;
            // Here target holds the reply and result holds the exception, matching openPort's
            // CallbackTask(result, msg, openError, 2).
            case 2:
                ((CallReply) this.target).error("OPEN_FAILED", (String) this.payload, ((Exception) this.result).getClass().getSimpleName());
                return;
            default:
                ChannelHost host = (ChannelHost) this.target;
                String method = (String) this.payload;
                HashMap args = (HashMap) this.result;
                PluginChannel channel = host.channel;
                // With the channel gone, the call is dropped and only logged.
                if (channel != null) {
                    channel.invoke(method, args, null);
                } else {
                    host.log("invokeMethodUIThread: tried to call method on closed channel: ".concat(method), 3);
                }
                return;
        }
    }

    public CallbackTask(Object target, Object payload, Object result, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.result = result;
    }
}
