/*
 * Shows toasts through the application context: resource-ID messages as long error toasts, plain
 * strings as short success toasts.
 */
package in.fenridex.diarybook.util;

import android.widget.Toast;

import styled.toast.util.StyledToast;

public class ToastHelper {
    public static void showToastResource(int messageID) {
        StyledToast.error(LApplication.getAppContext(), LApplication.getAppContext().getString(messageID), Toast.LENGTH_LONG).show();
    }

    public static void showToast(String message) {
        StyledToast.success(LApplication.getAppContext(), message, Toast.LENGTH_SHORT).show();
    }
}
