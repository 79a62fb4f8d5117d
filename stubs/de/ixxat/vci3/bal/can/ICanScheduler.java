/*
 * Stand-in for IXXAT's VCI V3 Java API, which no registry serves: only the members
 * that com.mitatro.can.driver.ixxat.IxxatDriver calls, over a virtual CAN bus.
 */
package de.ixxat.vci3.bal.can;

import de.ixxat.vci3.VciException;
import de.ixxat.vci3.bal.IBalResource;

public interface ICanScheduler extends IBalResource {
    void Resume();

    void Suspend();

    void AddMessage(CanCyclicTxMessage message, int index) throws VciException;

    /** @param count how often to send it, 0 for ever */
    void StartMessage(int index, int count) throws VciException;

    void StopMessage(int index);

    void RemMessage(int index);
}
