package ui;

import android.content.Context;
import android.view.View;

/**
 * The app's root view; UsbCompat.enableAutofill marks it important for autofill.
 */
public class RootView extends View {
    public RootView(Context context) {
        super(context);
    }
}
