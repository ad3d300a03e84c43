// Stand-in: the app calls ContextCompat.checkSelfPermission under the shrunk name a_2, which no
// package serves; it hands on to the real support library.
package android.support.v4.content;

import android.content.Context;

public class a_2 {

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
