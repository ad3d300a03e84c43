// Stand-in: the app calls the support library's alert dialog builder under the shrunk name
// c.a_2, which no package serves. Only the members the app calls are here; they hand on to a
// platform android.app.AlertDialog, so the dialogs really show.
package android.support.v7.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

    /** The builder's parameters: a = context, f = title, l/n = the negative button's text and listener. */
    public static class b_2 {
        public Context a;
        public CharSequence f;
        public CharSequence l;
        public DialogInterface.OnClickListener n;
        CharSequence message;
        View view;
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnCancelListener cancelListener;
    }

    public static class a_2 {
        public final b_2 a = new b_2();

        public a_2(Context context) {
            a.a = context;
        }

        /** Sets the message. */
        public a_2 b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** Sets the positive (OK) button's listener. */
        public a_2 a(DialogInterface.OnClickListener listener) {
            a.positiveListener = listener;
            return this;
        }

        /** Sets the content view. */
        public a_2 a(View view) {
            a.view = view;
            return this;
        }

        public a_2 a(DialogInterface.OnCancelListener listener) {
            a.cancelListener = listener;
            return this;
        }

        /** Creates the dialog. */
        public Dialog a() {
            AlertDialog.Builder builder = new AlertDialog.Builder(a.a)
                    .setTitle(a.f)
                    .setMessage(a.message)
                    .setView(a.view)
                    .setPositiveButton(android.R.string.ok, a.positiveListener)
                    .setOnCancelListener(a.cancelListener);
            if (a.l != null) {
                builder.setNegativeButton(a.l, a.n);
            }
            return builder.create();
        }
    }
}
