package com.mitatro.canopen;

import com.mitatro.can.driver.IDriver;
import com.mitatro.can.exceptions.DriverException;

/**
 * Implementation of the Sync handler
 */
public class SyncHandler {

    private IDriver driver;
    private boolean syncActive;
    private int oldSyncCycleTime;


    /**
     * Constructor
     *
     * @param driver driver interface
     */
    public SyncHandler(IDriver driver) {
        this.driver = driver;
        this.syncActive = false;
        // -1 means no cycle time has been set yet, so the first start always configures the
        // driver.
        this.oldSyncCycleTime = -1;
    }


    /**
     * Start sending SYNC with given sync cycle time
     *
     * @param syncCycleTimeMs sync cycle time
     * @throws DriverException from the driver
     */
    public synchronized void startSync(int syncCycleTimeMs) throws DriverException {
        if (syncCycleTimeMs > 0) {
            // A changed cycle time reprograms the driver and starts it again, even if SYNC is
            // already running.
            if (oldSyncCycleTime != syncCycleTimeMs) {
                oldSyncCycleTime = syncCycleTimeMs;
                syncActive = true;
                this.driver.setSyncCycleTime(syncCycleTimeMs);
                this.driver.startSync();
            } else if (!syncActive) {
                syncActive = true;
                this.driver.startSync();
            }
        } else {
            throw new IllegalArgumentException("The given cycle time of " + syncCycleTimeMs + "ms is smaller or equal 0.");
        }
    }


    /**
     * Stop SYNC send process
     *
     * @throws DriverException from the driver
     */
    public synchronized void stopSync() throws DriverException {
        // The driver is stopped first. If it throws, syncActive stays true.
        this.driver.stopSync();
        this.syncActive = false;
    }
}
