// Stand-in for the Flutter engine's method call result (a host program, not rebuilt).
package reply;

public interface CallReply {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
