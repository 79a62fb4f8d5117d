/*
 * Stand-in for IXXAT's VCI V3 Java API, which no registry serves: only the members
 * that com.mitatro.can.driver.ixxat.IxxatDriver calls, over a virtual CAN bus.
 */
package de.ixxat.vci3.bal.can;

import de.ixxat.vci3.IDisposable;
import de.ixxat.vci3.VciException;

public interface ICanMessageWriter extends IDisposable {
    void WriteMessage(CanMessage message) throws VciException;

    /** waits until the transmit FIFO takes frames again */
    void WaitFor(int timeoutMs);
}
