package unnamed;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The app's dialogs; the platform AlertDialog does the work.
 */
public class CompatDialog {

    public static class Builder extends AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
