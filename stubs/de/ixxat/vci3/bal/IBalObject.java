/*
 * Stand-in for IXXAT's VCI V3 Java API, which no registry serves: only the members
 * that com.mitatro.can.driver.ixxat.IxxatDriver calls, over a virtual CAN bus.
 */
package de.ixxat.vci3.bal;

import de.ixxat.vci3.IDisposable;
import de.ixxat.vci3.VciException;

public interface IBalObject extends IDisposable {
    BalFeatures GetFeatures();

    /**
     * @param type 0: the socket's control, 1: its scheduler, 2: the socket
     */
    IBalResource OpenSocket(short socketNo, int type) throws VciException;
}
