// Stand-in: the app hides (a) and shows (b) progress on a menu item through the shrunk name g,
// which no package serves. Progress is an indeterminate ProgressBar set as the item's action view.
package android.support.v4.view;

import android.app.Application;
import android.view.MenuItem;
import android.widget.ProgressBar;

public class g {

    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    public static void b(MenuItem item) {
        try {
            // A MenuItem does not hand out its context, so the application's is used.
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            item.setActionView(new ProgressBar(app));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
