/*
 * Shares three system locks (a CPU wake lock, a Wi-Fi lock and a screen wake lock) among many
 * components by counting holders with bits. A component first gets a ComponentLock from
 * allocateLock, which carries one unique bit. acquireLock and releaseLock set and clear that bit
 * in the per-type mask in lockState. The system lock is taken only when a mask goes from zero to
 * non-zero, and let go when it returns to zero. getInstance must run first so the static system
 * locks exist; it synchronizes on the class, and the other public methods on the instance.
 */
package fi.bralanor.android.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;

import fi.bralanor.android.EyeFiAndroid;

import java.util.ArrayList;
import java.util.List;

public class LockManager {

	public static final int LOCK_TYPE_CPU=0;
	public static final String LOCKTYPE_CPU_NAME="CPU";
	public static final int LOCK_TYPE_WIFI=1;
	public static final String LOCKTYPE_WIFI_NAME="WIFI";
	public static final int LOCK_TYPE_SCREEN=2;
	public static final String LOCKTYPE_SCREEN_NAME="SCREEN";

	/**
	 * The next bit to hand out. It starts at 1 and doubles with each allocation, so every
	 * ComponentLock gets a distinct single bit.
	 */
	private long m_NextLockBit=1;

    protected static LockManager manager;
    protected static WifiManager.WifiLock wifiLock;
    protected static WifiManager wifiMgr;
    private static PowerManager.WakeLock cpuWakeLock;
    private static PowerManager.WakeLock screenWakeLock;

    /**
     * One bitmask per lock type, indexed by the LOCK_TYPE constants 0 to 2; a set bit means the
     * component owning that bit holds the lock.
     */
    protected long[] lockState = new long[3];

    /**
     * Every allocated lock is added here and nothing removes entries, so the list only grows.
     */
    List<ComponentLock> locks = new ArrayList<ComponentLock>();
    
    public static final String TAG="EyefiLockManager";

    /**
     * Retrieves singleton
     * 
     * @return singleton
     */
    public synchronized static LockManager getInstance()
    {
        // The instance, the Wi-Fi manager and its lock are each created only on the first call,
        // and need the shared application context to be set.
        if (manager == null)
        {
            manager = new LockManager();
        }
        if (wifiMgr == null)
        {
            wifiMgr = (WifiManager) EyeFiAndroid.mContext.getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiMgr.createWifiLock(TAG);
        }
        // The CPU and screen wake locks are created anew on every call, replacing the static
        // fields.
        PowerManager pm  = (PowerManager) EyeFiAndroid.mContext.getSystemService(Context.POWER_SERVICE);
        cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,TAG);
        screenWakeLock= pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,TAG);
        return manager;
    }
    
	public synchronized ComponentLock allocateLock(String name)
	{
		ComponentLock lock = null; 
		// Bit 63 is never handed out, which keeps every mask non-negative for the > 0 tests in
		// releaseLock and hasLock. After 63 allocations (bits 0 to 62) the method logs and returns
		// null.
		if ((m_NextLockBit & 0x8000000000000000l)!=0) {
			Log.e(TAG, "Out of locks");				
		} else {
			lock = new ComponentLock(); 
			lock.name = name;                            
	        lock.timestamp = m_NextLockBit;                        
	        locks.add(lock);                            
			m_NextLockBit=m_NextLockBit << 1;
		}
		return lock; 
	}
	
    protected final boolean validLockType(int lockType)
    {
        // Accepts exactly 0, 1 and 2, the indices of lockState.
        return lockType >= 0 && lockType < lockState.length;
    }

    private static String lockTypeName(int lockType) {
    	String strLockTypeName;
    	switch (lockType) {
    	case LOCK_TYPE_CPU:
    		strLockTypeName=LOCKTYPE_CPU_NAME;
    		break;
    	case LOCK_TYPE_WIFI:
    		strLockTypeName=LOCKTYPE_WIFI_NAME;
    		break;
    	case LOCK_TYPE_SCREEN:
    		strLockTypeName=LOCKTYPE_SCREEN_NAME;
    		break;
    	default:
    		strLockTypeName="UNKNOWN";
    		break;
    	}
    	return strLockTypeName;
    }
    /**
     * Acquire specific lock type.
     * 
     * @param lockType - see {@link LockManager#LOCK_TYPE_CPU}
     * @param lock lock to acquire
     * @return returns lock status
     */
    public final synchronized long acquireLock(int lockType, ComponentLock lock)
    {
        long longLockState = 0;
        if (!validLockType(lockType))
        {
            // An invalid type is logged and 0 is returned without touching any state.
            Log.e(TAG, "INVALID LOCK: type="+lockType);
        } else {
            // Only the first holder of a type triggers the system acquire, so the system lock is
            // taken once however many components share it. Exceptions from acquire are swallowed
            // and the holder's bit is still recorded.
            if (lockState[lockType] == 0L)
            {
                switch (lockType)
                {
                    case LOCK_TYPE_CPU:
                    	try {
                    		cpuWakeLock.acquire();
                    	} catch (Exception acquireException) {
                    	}
                        break;
                    case LOCK_TYPE_WIFI:
                    	try {
                    		wifiLock.acquire();
                    	} catch (Exception acquireException) {
                    	}
                        break;
                    case LOCK_TYPE_SCREEN:
                    	try {
                    		screenWakeLock.acquire();
                    	} catch (Exception acquireException) {
                    	}
                        break;
                    default:                    
                        break;
                }
            }
            // Setting an already-set bit changes nothing, so a component that acquires twice needs
            // only one release. Example: lock A (bit 1) acquires CPU and the state is 1; lock B
            // (bit 2) acquires and the state is 3.
            lockState[lockType] |= lock.timestamp;
            String message = "Acquired "+lockTypeName(lockType);
            longLockState = lockState[lockType];
        }
        return longLockState;
    }

    /**
     * Detach one component from using specific lock type. If all components do detach WakeLock will be released
     *
     * @param lockType - see {@link LockManager#LOCK_TYPE_CPU}
     * @param lock lock to detach
     * @return returns lock status
     */
    public final synchronized long releaseLock(int lockType, ComponentLock lock)
    {
        // lockType is used as an index without the validLockType check, so it must be one of the
        // three LOCK_TYPE values.
        long previousLockState=lockState[lockType];
        lockState[lockType] &= ~lock.timestamp;
        // The system lock is released only when this call clears the last bit; releasing a
        // component that does not hold the type leaves both the mask and the system lock
        // unchanged. Continuing the example: A releases, the state is 2 and the lock is kept; B
        // releases, the state is 0 and the lock is released.
        if (previousLockState>0 && lockState[lockType] == 0L)
        {
            switch (lockType)
            {
                case LOCK_TYPE_CPU:
                	try {
                		cpuWakeLock.release();
                	} catch (Exception releaseException) {
                	}
                    break;
                case LOCK_TYPE_WIFI:
                	try {
                		wifiLock.release();
                	} catch (Exception releaseException) {
                	}
                    break;
                case LOCK_TYPE_SCREEN:
                	try {
                		screenWakeLock.release();
                	} catch (Exception releaseException) {
                	}
                    break;
                default:
                    break;
            }
        }
        String message = "Released "+lockTypeName(lockType);
        // Returns the remaining mask, which is 0 when no component holds this type.
        return lockState[lockType];
    }

    /**
     * Check if lock is in use
     * 
     * @param lockType    lock type to test for
     * @param lock lock to check for
     * @return returns true if lock is in use
     */
    public final synchronized boolean hasLock(int lockType, ComponentLock lock)
    {
        // lock.timestamp is the holder's single bit from allocateLock, so this tests that bit in
        // the type's mask. The > 0 test holds because bit 63 is never allocated.
        return (lockState[lockType] & lock.timestamp) > 0L;
    }	
	
}
