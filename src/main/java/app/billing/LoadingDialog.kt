/*
 * Shows and hides one shared loading dialog, holding only a weak reference to the activity that
 * showed it. show picks a style from the cancelable flag and hands off to showWithStyle.
 * showWithStyle first calls dismiss and then builds the new dialog on the UI thread.
 */
package app.billing

import android.app.Activity
import android.app.Dialog

import net.dordador.android.me.R

import java.lang.ref.WeakReference

object LoadingDialog {
    private var dialog: Dialog? = null
    private var activityRef: WeakReference<Activity>? = null

    fun dismiss(activity: Activity? = null) {
        // With no activity passed, it uses the remembered one; if that activity has been
        // collected, it returns and leaves the dialog field as it is.
        val targetActivity = activity ?: activityRef?.get() ?: return
        targetActivity.runOnUiThread {
            if (dialog?.isShowing == true) {
                // The dialog is dismissed only while its activity is alive, but the field is
                // cleared either way.
                if (!targetActivity.isFinishing && !targetActivity.isDestroyed) {
                    dialog?.dismiss()
                }
                dialog = null
            }
        }
    }

    fun show(activity: Activity, cancelable: Boolean = false) {
        val dialogStyle = if (cancelable) {
            R.style.LoadingDialogCancelable
        } else {
            R.style.LoadingDialog
        }
        showWithStyle(activity, dialogStyle)
    }

    fun showWithStyle(activity: Activity?, dialogStyle: Int) {
        activity?.let {
            // This runs before activityRef is replaced, so it posts the dismissal to the previous
            // activity.
            dismiss()
            activityRef = WeakReference(activity)
            activity.runOnUiThread {
                if (!activity.isFinishing) {
                    dialog = Dialog(activity, dialogStyle)
                    dialog?.apply {
                        setContentView(R.layout.dialog_loading)
                        // Whichever style was chosen, back presses and outside taps can't close
                        // the dialog.
                        setCancelable(false)
                        if (!isShowing) {
                            show()
                        }
                    }
                }
            }
        }
    }
}
