// Stand-in for the UI engine's reply to one Dart call.
package reply;

public interface ReplyCallback {
    void success(Object result);
}
