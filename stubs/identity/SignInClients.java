// Stand-in for the sign-in service's client: it reads the phone number hint picker's result intent.
package identity;

import android.app.Activity;
import android.content.Intent;

public class SignInClients {

    public static SignInClients forActivity(Activity activity) {
        return new SignInClients();
    }

    /** Throws IllegalArgumentException when the result holds no number, as the real client does. */
    public String phoneNumberFromIntent(Intent data) {
        final String phoneNumber = data.getStringExtra("phone_number");
        if (phoneNumber == null) {
            throw new IllegalArgumentException("no phone number in the result");
        }
        return phoneNumber;
    }
}
