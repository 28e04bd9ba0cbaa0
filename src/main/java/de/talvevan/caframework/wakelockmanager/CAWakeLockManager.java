/*
 * Creates wake locks through the system power service and keeps a weak reference to each, so it
 * can later report whether any still-reachable lock is currently held; locks already
 * garbage-collected no longer count.
 */
package de.talvevan.caframework.wakelockmanager;

import android.content.Context;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CAWakeLockManager {
   private final PowerManager mPowerManager;

   /**
    * Callers own the locks; a collected lock leaves its entry in the list, and get() then returns
    * null, which the check skips.
    */
   private final List<WeakReference<WakeLock>> mWakeLock;

   public CAWakeLockManager(final Context context) {
      this.mPowerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
      this.mWakeLock = new ArrayList<WeakReference<WakeLock>>();
   }

   public WakeLock createWakeLock(final int flags, final String tag) {
      final WakeLock wakeLock = this.mPowerManager.newWakeLock(flags, tag);
      this.mWakeLock.add(new WeakReference<WakeLock>(wakeLock));
      return wakeLock;
   }

   public boolean hasLockAcquired() {
      for (final WeakReference<WakeLock> weakReference : this.mWakeLock) {
         final WakeLock wakeLock = weakReference.get();
         if (wakeLock != null && wakeLock.isHeld()) {
            return true;
         }
      }
      return false;
   }
}
