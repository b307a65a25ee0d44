// Stand-in for the UI engine's method channel to Dart. There is no Dart side here: each call is
// logged and never answered.
package messaging;

import android.util.Log;

import reply.ReplyCallback;

public class DartChannel {

    private final String name;

    public DartChannel(String name) {
        this.name = name;
    }

    public void invoke(String method, Object arguments, ReplyCallback callback) {
        Log.i("DartChannel", name + " " + method + " " + arguments);
    }
}
