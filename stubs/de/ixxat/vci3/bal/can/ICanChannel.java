/*
 * Stand-in for IXXAT's VCI V3 Java API, which no registry serves: only the members
 * that com.mitatro.can.driver.ixxat.IxxatDriver calls, over a virtual CAN bus.
 */
package de.ixxat.vci3.bal.can;

import de.ixxat.vci3.IDisposable;

public interface ICanChannel extends IDisposable {
    void Initialize(short receiveFifoSize, short transmitFifoSize);

    void Activate();

    ICanMessageReader GetMessageReader();

    ICanMessageWriter GetMessageWriter();
}
