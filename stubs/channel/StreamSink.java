// Stand-in for the Flutter engine's event sink (a host program, not rebuilt).
package channel;

public interface StreamSink {
    void success(Object event);

    void error(String code, String message, Object details);
}
