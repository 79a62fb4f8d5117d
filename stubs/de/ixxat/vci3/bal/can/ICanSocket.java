/*
 * Stand-in for IXXAT's VCI V3 Java API, which no registry serves: only the members
 * that com.mitatro.can.driver.ixxat.IxxatDriver calls, over a virtual CAN bus.
 */
package de.ixxat.vci3.bal.can;

import de.ixxat.vci3.bal.IBalResource;

public interface ICanSocket extends IBalResource {
    ICanChannel CreateChannel(boolean exclusive);

    CanCapabilities GetCapabilities();
}
