package in.fenridex.diarybook.util;

import android.widget.Toast;

public class ToastHelper {
    public static void showToastResource(int messageID) {
        a.a.a.b.a(LApplication.getAppContext(), LApplication.getAppContext().getString(messageID), Toast.LENGTH_LONG).show();
    }

    public static void showToast(String message) {
        a.a.a.b.c(LApplication.getAppContext(), message, Toast.LENGTH_SHORT).show();
    }
}
