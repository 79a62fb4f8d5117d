/*
 * Stand-in for IXXAT's VCI V3 Java API, which no registry serves: only the members
 * that com.mitatro.can.driver.ixxat.IxxatDriver calls, over a virtual CAN bus.
 */
package de.ixxat.vci3.bal;

import de.ixxat.vci3.IDisposable;

public interface IBalResource extends IDisposable {
}
