/*
 * Stand-in for IXXAT's VCI V3 Java API, which no registry serves: only the members
 * that com.mitatro.can.driver.ixxat.IxxatDriver calls, over a virtual CAN bus.
 */
package de.ixxat.vci3.bal.can;

import de.ixxat.vci3.IDisposable;
import de.ixxat.vci3.VciException;

public interface ICanMessageReader extends IDisposable {
    /** @throws VciException with m_hResult 0xE0010012 when no frame is waiting */
    CanMessage ReadMessage() throws VciException;
}
