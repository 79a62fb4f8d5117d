/*
 * Stand-in for IXXAT's VCI V3 Java API, which no registry serves: only the members
 * that com.mitatro.can.driver.ixxat.IxxatDriver calls, over a virtual CAN bus.
 */
package de.ixxat.vci3.bal.can;

import de.ixxat.vci3.VciException;
import de.ixxat.vci3.bal.IBalResource;

public interface ICanControl extends IBalResource {
    void InitLine(int operatingMode, CanBitrate bitrate) throws VciException;

    void SetAccFilter(int select, int code, int mask);

    void StartLine() throws VciException;

    void StopLine();

    void ResetLine();

    CanLineStatus GetLineStatus();
}
