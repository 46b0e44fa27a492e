/*
 * Non-blocking try-lock flag guarded by the object's own monitor: lock() succeeds only when the
 * flag is clear and sets it, and unlock() clears it for any caller.
 */
package jp.co.valvilio.appmarket.common.java;

public class LockObject {

    private boolean mIsLocked = false;

    public boolean isLocked() {
        synchronized (this) {
            return this.mIsLocked;

        }
    }

    public boolean lock() {
        synchronized (this) {

            if (this.mIsLocked) {
                return false;
            }

            this.mIsLocked = true;
            return true;
        }
    }

    public void unlock() {
        synchronized (this) {
            this.mIsLocked = false;
        }
    }

}
