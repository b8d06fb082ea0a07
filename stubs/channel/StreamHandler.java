// Stand-in for the Flutter engine's event channel stream handler (a host program, not rebuilt).
package channel;

public interface StreamHandler {
    void onListen(Object arguments, StreamSink sink);

    void onCancel(Object arguments);
}
