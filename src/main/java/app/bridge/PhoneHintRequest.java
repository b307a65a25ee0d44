package app.bridge;

import android.app.Activity;

import com.aldevio.socio.MainActivity;

import reply.ReplyCallback;

/** A Dart call waiting for the phone number hint picker's result. */
public class PhoneHintRequest {

    public Activity activity;
    public ReplyCallback result;

    public PhoneHintRequest(Activity activity, ReplyCallback result) {
        this.activity = activity;
        this.result = result;
    }

    /** Clears the pending request first, so a later result can't answer it again. */
    public void complete(String phoneNumber) {
        ((MainActivity) activity).pendingFileCallback = null;
        result.success(phoneNumber);
    }
}
