/*
 * Shows a push message as a modal alert over the lock screen and turns the screen on while it is
 * up. The message comes from a GCMMessage: either newInstance decodes it from a given intent, or,
 * when Android recreates the fragment, onAttach decodes it from the host activity's intent. Empty
 * title, OK and cancel labels fall back to PluginDefaults. OK releases the wake lock and starts
 * MainActivity in a new task. onDestroy releases the wake lock and finishes the host activity, so
 * that activity lives only as long as the dialog.
 */
package com.norvevan.bijunityplugin.gcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.WindowManager;

import com.norvevan.bijunityplugin.MainActivity;
import com.norvevan.bijunityplugin.PluginDefaults;

/**
 * A dialog that shows a GCM message over the lock screen. It keeps the screen awake from
 * construction, or from onAttach when Android recreated it, until close().
 */
public class AlertDialogFragment extends DialogFragment {
    private static final String LOG_TAG = "AlertDialogActivity";

    /**
     * Null only until onAttach fills it in on the recreation path.
     */
    private GCMMessage mMessage;
    /**
     * Null means the no-argument constructor was used; onAttach uses this to decide whether to
     * load the message and call open.
     */
    private Activity mActivity;

    /**
     * Lock object for changes to mWakelock, which open and close may touch from different
     * callbacks.
     */
    private final Object mWakelockSync = new Object();
    private PowerManager.WakeLock mWakelock = null;
    private KeyguardManager.KeyguardLock mKeyguardlock = null;

    /**
     * コンストラクタ.
     *
     * @param activity
     *            Activity.
     * @param message
     *            GCMメッセージ.
     */
    protected AlertDialogFragment(final Activity activity, final GCMMessage message) {
        super();
        this.mActivity = activity;
        this.mMessage = message;
        // With a non-null activity, the wake lock is taken and the window flags are set here,
        // before the fragment is attached.
        this.open();
    }

    /**
     * Used when Android recreates the fragment; onAttach reads the message again from the host's
     * intent.
     */
    public AlertDialogFragment() {
        // Because the activity is null, open() does nothing here and the work moves to onAttach.
        this(null, null);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Runs only on the recreation path, so a fragment built with an activity does not take a
        // second wake lock or reload its message.
        if (this.mActivity == null) {
            this.mActivity = activity;
            // Relies on the host intent carrying the keys that GCMMessage.serialize writes, as
            // GCMIntentService does for its dialog intent.
            this.mMessage = GCMMessage.deserialize(activity.getIntent());
            this.open();
        }
    }

    /**
     * 生成.
     *
     * @param activity
     *            Activity.
     * @param intent
     *            Intent.
     * @return AlertDialogFragment.
     */
    public static AlertDialogFragment newInstance(final Activity activity, final Intent intent) {
        // A null intent extras bundle still yields a message, with empty fields and force false.
        final GCMMessage msg = GCMMessage.deserialize(intent);
        return new AlertDialogFragment(activity, msg);
    }

    /**
     * ウェイクロックを取得し、ロック画面上に表示する.
     */
    private void open() {
        if (this.mActivity != null) {
            try {
                synchronized (this.mWakelockSync) {
                    if ((this.mWakelock != null) && !this.mWakelock.isHeld()) {
                        this.mWakelock.release();
                    }

                    // The lock's tag is the app name from PluginDefaults with "Wakelock" appended.
                    final String name = PluginDefaults.getInstance(this.mActivity).getAppName() + "Wakelock";

                    final PowerManager pm = (PowerManager) this.mActivity
                            .getSystemService(Context.POWER_SERVICE);
                    // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP switches the screen on when the
                    // lock is taken; ON_AFTER_RELEASE keeps it lit for a short time after release.
                    this.mWakelock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE,
                            name);

                    if (this.mWakelock != null) {
                        // Without reference counting, one release frees the lock however often it
                        // was acquired; the 10-second timeout releases it automatically if close
                        // never runs.
                        this.mWakelock.setReferenceCounted(false);
                        this.mWakelock.acquire(10000);
                    }
                }

                // These flags let the host window show above the lock screen and dismiss a
                // keyguard that has no password.
                this.mActivity
                        .getWindow()
                        .addFlags(
                                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            } catch (Throwable e) {
                // Any failure, including a missing power service, leaves the fragment without a
                // lock reference; the dialog still shows.
                Log.i(LOG_TAG, "Could not get wake lock.", e);
                this.mWakelock = null;
            }
        }

    }

    /**
     * ウェイクロックを解放する.
     */
    private void close() {
        try {
            synchronized (this.mWakelockSync) {
                // If the 10-second timeout has already released the lock, isHeld is false and
                // nothing is released here.
                if ((this.mWakelock != null) && this.mWakelock.isHeld()) {
                    this.mWakelock.release();
                    this.mWakelock = null;
                }
            }
        } catch (Throwable e) {
            Log.i(LOG_TAG, "Could not free wake lock.", e);
            this.mWakelock = null;
        }

        if (this.mKeyguardlock != null) {
            Log.i(LOG_TAG, "AlertDialogActivity onDestroy 2");
            try {
                this.mKeyguardlock.reenableKeyguard();
            } catch (Exception e) {
                // 何もしない
            }
            this.mKeyguardlock = null;
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Log.w(LOG_TAG, "AlertDialogFragment onCreateDialog 0");

        // Stops here rather than building a dialog with no text.
        if (this.mMessage == null) {
            throw new NullPointerException("AlertDialogFragment has no message.");
        }

        Log.w(LOG_TAG, "AlertDialogFragment onCreateDialog 1");

        // GCMMessage getters return "" instead of null, so the empty check is what triggers the
        // fallback; a push without a "title" key gets the PluginDefaults title.
        String title = this.mMessage.getTitle();
        if ((title == null) || "".equals(title)) {
            title = PluginDefaults.getInstance(this.getActivity()).getTitle();
        }
        String ok = this.mMessage.getOk();
        if ((ok == null) || "".equals(ok)) {
            ok = PluginDefaults.getInstance(this.getActivity()).getOk();
        }
        String cancel = this.mMessage.getCancel();
        if ((cancel == null) || "".equals(cancel)) {
            cancel = PluginDefaults.getInstance(this.getActivity()).getCancel();
        }

        final String msg = this.mMessage.getMessage();

        final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity())
                .setTitle(title)
                .setIcon(PluginDefaults.getInstance(this.getActivity()).getAppIconRes())
                .setMessage(msg)
                .setCancelable(false);
        // A button is added only if its label is still non-empty after the fallback; with both
        // labels empty the dialog has no buttons and, being non-cancelable, cannot be dismissed by
        // back.
        if ((ok != null) && !"".equals(ok)) {
            builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    // The wake lock is released before MainActivity starts; FLAG_ACTIVITY_NEW_TASK
                    // opens it as the root of a new task.
                    AlertDialogFragment.this.close();
                    final Intent intent = new Intent();
                    intent.setClass(AlertDialogFragment.this.getActivity(), MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AlertDialogFragment.this.startActivity(intent);
                }
            });
        }
        if ((cancel != null) && !"".equals(cancel)) {
            // The handler does nothing itself; pressing the button dismisses the dialog, as any
            // AlertDialog button does.
            builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    // User cancelled the dialog
                }
            });
        }

        // 3. Get the AlertDialog from create()
        final Dialog dialog = builder.create();

        Log.w(LOG_TAG, "AlertDialogFragment onCreateDialog 2");
        return dialog;
    }

    @Override
    public void onDestroy() {
        // Releases the wake lock and then finishes the host activity, so closing the dialog also
        // closes its container.
        super.onDestroy();
        this.close();
        Log.d(LOG_TAG, "AlertDialogFragment onDestroy");

        this.getActivity().finish();
    }
}
