/*
 * Stand-in for IXXAT's VCI V3 Java API, which no registry serves: the virtual CAN bus
 * behind it. Not a VCI type.
 */
package de.ixxat.vci3.bal.can;

import de.ixxat.vci3.IVciDevice;
import de.ixxat.vci3.VciException;

import simulation.CanopenNode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

/**
 * One virtual CAN wire. Frames wait for it, the lowest identifier first, take their time on it at
 * the bit rate of the line started last, and then reach every started adapter and every node.
 */
public final class VirtualCanBus {

    /** Something else on the bus, such as a simulated CANopen node: it sees every frame the wire carries. */
    public interface Node {
        void receive(CanMessage frame);
    }

    /** the VCI object ids of the two virtual adapters on the bus */
    public static final long[] ADAPTER_IDS = {1, 2};

    public static final VirtualCanBus BUS = new VirtualCanBus();

    static {
        // the simulated CANopen nodes 3 and 5
        BUS.attach(new CanopenNode(3, BUS));
        BUS.attach(new CanopenNode(5, BUS));
    }

    static final long SECOND = 1000000000L;

    private static final class Frame implements Comparable<Frame> {
        final CanMessage message;
        final VirtualAdapter sender;
        final long sequence;

        Frame(CanMessage message, VirtualAdapter sender, long sequence) {
            this.message = message;
            this.sender = sender;
            this.sequence = sequence;
        }

        @Override
        public int compareTo(Frame other) {
            int byId = Integer.compare(message.m_dwIdentifier, other.message.m_dwIdentifier);
            return byId != 0 ? byId : Long.compare(sequence, other.sequence);
        }
    }

    private final PriorityQueue<Frame> waiting = new PriorityQueue<>();
    private final List<VirtualAdapter> lines = new ArrayList<>();
    private final List<Node> nodes = new CopyOnWriteArrayList<>();
    /** end and duration (ns) of the frames carried in the last second */
    private final Deque<long[]> carried = new ArrayDeque<>();
    private int bitsPerSecond;
    private long sequence;
    private Thread wire;

    public IVciDevice openAdapter(long vciObjectId) throws VciException {
        for (long id : ADAPTER_IDS) {
            if (id == vciObjectId) {
                return new VirtualAdapter(this);
            }
        }
        throw new VciException(0xE0010003, "no VCI device with the id " + vciObjectId);
    }

    public void attach(Node node) {
        nodes.add(node);
    }

    /**
     * Puts a copy of the frame on the wire; it is lost while no line is started.
     *
     * @param sender the adapter that sends it, null for a node
     */
    public synchronized void write(CanMessage message, VirtualAdapter sender) {
        if (lines.isEmpty()) {
            return;
        }
        waiting.add(new Frame(copyOf(message), sender, sequence++));
        notifyAll();
    }

    /** a copy of the frame with up to 8 data bytes in an 8-byte array of its own */
    static CanMessage copyOf(CanMessage message) {
        CanMessage copy = new CanMessage();
        copy.m_dwIdentifier = message.m_dwIdentifier;
        copy.m_bDataLength = (byte) Math.min(8, Math.max(0, message.m_bDataLength));
        System.arraycopy(message.m_abData, 0, copy.m_abData, 0, Math.min(8, message.m_abData.length));
        copy.m_fExtendedFrameFormat = message.m_fExtendedFrameFormat;
        copy.m_fRemoteTransmissionRequest = message.m_fRemoteTransmissionRequest;
        copy.m_fSelfReception = message.m_fSelfReception;
        return copy;
    }

    synchronized void start(VirtualAdapter line, int bitsPerSecond) {
        this.bitsPerSecond = bitsPerSecond;
        if (!lines.contains(line)) {
            lines.add(line);
        }
        if (wire == null) {
            wire = new Thread(this::carry, "virtual CAN bus");
            wire.setDaemon(true);
            wire.start();
        }
    }

    synchronized void stop(VirtualAdapter line) {
        lines.remove(line);
        notifyAll();
    }

    /**
     * @return the percentage of the last second the wire was busy
     */
    synchronized int load() {
        long windowStart = System.nanoTime() - SECOND;
        while (!carried.isEmpty() && carried.peekFirst()[0] <= windowStart) {
            carried.removeFirst();
        }
        long busy = 0;
        for (long[] frame : carried) {
            busy += Math.min(frame[1], frame[0] - windowStart);
        }
        return (int) Math.round(100.0 * busy / SECOND);
    }

    private void carry() {
        while (true) {
            Frame frame;
            int rate;
            synchronized (this) {
                while (waiting.isEmpty() && !lines.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                if (lines.isEmpty()) {
                    waiting.clear();
                    wire = null;
                    return;
                }
                frame = waiting.poll();
                rate = bitsPerSecond;
            }
            // about 47 bits of frame around the data bytes
            long duration = (47 + 8L * frame.message.m_bDataLength) * SECOND / rate;
            long end = System.nanoTime() + duration;
            for (long left = duration; left > 0; left = end - System.nanoTime()) {
                LockSupport.parkNanos(left);
            }
            synchronized (this) {
                carried.addLast(new long[] {end, duration});
                for (VirtualAdapter line : lines) {
                    if (line != frame.sender) {
                        line.receive(frame.message, false);
                    } else if (frame.message.m_fSelfReception) {
                        line.receive(frame.message, true);
                    }
                }
            }
            for (Node node : nodes) {
                node.receive(frame.message);
            }
        }
    }
}
