/*
 * Stand-in for IXXAT's VCI V3 Java API, which no registry serves: one opened virtual adapter
 * on the VirtualCanBus, with its single CAN socket, control, scheduler and channels. Not a VCI type.
 */
package de.ixxat.vci3.bal.can;

import de.ixxat.vci3.IVciDevice;
import de.ixxat.vci3.VciException;
import de.ixxat.vci3.bal.BalFeatures;
import de.ixxat.vci3.bal.IBalObject;
import de.ixxat.vci3.bal.IBalResource;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class VirtualAdapter implements IVciDevice, IBalObject {

    private static final int NO_MESSAGE_AVAILABLE = 0xE0010012;
    private static final int INVALID_PARAMETER = 0xE0010004;

    private static final int CLOCK_FREQUENCY = 8000000;
    private static final int TIME_STAMP_DIVISOR = 8;
    private static final int SCHEDULER_DIVISOR = 800;
    private static final int SCHEDULER_MAX_TICKS = 0xFFFF;
    private static final int FEATURE_BUS_LOAD = 0x10;
    private static final int SCHEDULER_SLOTS = 16;

    private final VirtualCanBus bus;
    private final List<Channel> channels = new CopyOnWriteArrayList<>();
    private volatile boolean started;
    private volatile long startNanos;
    private int bitsPerSecond;
    private int filterCode;
    private int filterMask;

    VirtualAdapter(VirtualCanBus bus) {
        this.bus = bus;
    }

    @Override
    public IBalObject OpenBusAccessLayer() {
        return this;
    }

    @Override
    public BalFeatures GetFeatures() {
        BalFeatures features = new BalFeatures();
        features.m_awBusType = new short[] {1};
        return features;
    }

    @Override
    public IBalResource OpenSocket(short socketNo, int type) throws VciException {
        if (socketNo == 0) {
            switch (type) {
            case 0:
                return new Control();
            case 1:
                return new Scheduler();
            case 2:
                return new Socket();
            }
        }
        throw new VciException(INVALID_PARAMETER, "no socket " + socketNo + " of type " + type);
    }

    @Override
    public void Dispose() {
        stopLine();
    }

    /** a frame the wire carried, handed to each active channel; called by the bus */
    void receive(CanMessage frame, boolean own) {
        if (!started || ((frame.m_dwIdentifier ^ filterCode) & filterMask) != 0) {
            return;
        }
        long ticks = (System.nanoTime() - startNanos) / (VirtualCanBus.SECOND / CLOCK_FREQUENCY);
        for (Channel channel : channels) {
            CanMessage copy = VirtualCanBus.copyOf(frame);
            copy.m_fSelfReception = own;
            copy.m_dwTimestamp = (int) (ticks / TIME_STAMP_DIVISOR);
            channel.take(copy);
        }
    }

    private void write(CanMessage message) {
        if (started) {
            bus.write(message, this);
        }
    }

    private synchronized void stopLine() {
        started = false;
        bus.stop(this);
    }

    private final class Control implements ICanControl {
        @Override
        public void InitLine(int operatingMode, CanBitrate bitrate) throws VciException {
            if (bitrate.bitsPerSecond <= 0) {
                throw new VciException(INVALID_PARAMETER, "invalid bit rate " + bitrate.bitsPerSecond);
            }
            bitsPerSecond = bitrate.bitsPerSecond;
        }

        @Override
        public void SetAccFilter(int select, int code, int mask) {
            filterCode = code;
            filterMask = mask;
        }

        @Override
        public void StartLine() throws VciException {
            synchronized (VirtualAdapter.this) {
                if (bitsPerSecond == 0) {
                    throw new VciException(INVALID_PARAMETER, "the line is not initialized");
                }
                startNanos = System.nanoTime();
                started = true;
                bus.start(VirtualAdapter.this, bitsPerSecond);
            }
        }

        @Override
        public void StopLine() {
            stopLine();
        }

        @Override
        public void ResetLine() {
            stopLine();
            bitsPerSecond = 0;
        }

        @Override
        public CanLineStatus GetLineStatus() {
            // Only the bus load is filled in here, whereas the VCI line status also reports the
            // operating mode and status flags.
            CanLineStatus status = new CanLineStatus();
            status.m_bBusLoad = (byte) (started ? bus.load() : 0);
            return status;
        }

        @Override
        public void Dispose() {
        }
    }

    private final class Socket implements ICanSocket {
        @Override
        public ICanChannel CreateChannel(boolean exclusive) {
            Channel channel = new Channel();
            channels.add(channel);
            return channel;
        }

        @Override
        public CanCapabilities GetCapabilities() {
            CanCapabilities capabilities = new CanCapabilities();
            capabilities.m_dwClockFreq = CLOCK_FREQUENCY;
            capabilities.m_dwTscDivisor = TIME_STAMP_DIVISOR;
            capabilities.m_dwCmsDivisor = SCHEDULER_DIVISOR;
            capabilities.m_dwCmsMaxTicks = SCHEDULER_MAX_TICKS;
            capabilities.m_dwFeatures = FEATURE_BUS_LOAD;
            return capabilities;
        }

        @Override
        public void Dispose() {
        }
    }

    private final class Channel implements ICanChannel, ICanMessageReader, ICanMessageWriter {
        private volatile BlockingQueue<CanMessage> receiveFifo;
        private volatile boolean active;

        void take(CanMessage message) {
            if (active) {
                // a full FIFO loses the frame
                receiveFifo.offer(message);
            }
        }

        @Override
        public void Initialize(short receiveFifoSize, short transmitFifoSize) {
            receiveFifo = new LinkedBlockingQueue<>(Math.max(1, (int) receiveFifoSize));
        }

        @Override
        public void Activate() {
            active = receiveFifo != null;
        }

        @Override
        public ICanMessageReader GetMessageReader() {
            return this;
        }

        @Override
        public ICanMessageWriter GetMessageWriter() {
            return this;
        }

        @Override
        public CanMessage ReadMessage() throws VciException {
            CanMessage message = receiveFifo == null ? null : receiveFifo.poll();
            if (message == null) {
                throw new VciException(NO_MESSAGE_AVAILABLE, "no message available");
            }
            return message;
        }

        @Override
        public void WriteMessage(CanMessage message) {
            write(message);
        }

        @Override
        public void WaitFor(int timeoutMs) {
            // the transmit FIFO is never full: the wire takes every frame
        }

        @Override
        public void Dispose() {
            active = false;
            channels.remove(this);
        }
    }

    private final class Scheduler implements ICanScheduler {
        private final CanCyclicTxMessage[] messages = new CanCyclicTxMessage[SCHEDULER_SLOTS];
        private final ScheduledFuture<?>[] sending = new ScheduledFuture<?>[SCHEDULER_SLOTS];
        private final int[] remaining = new int[SCHEDULER_SLOTS];
        private final boolean[] running = new boolean[SCHEDULER_SLOTS];
        private ScheduledExecutorService timer;

        @Override
        public synchronized void Resume() {
            if (timer == null) {
                timer = Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread thread = new Thread(r, "virtual CAN scheduler");
                    thread.setDaemon(true);
                    return thread;
                });
                for (int i = 0; i < SCHEDULER_SLOTS; i++) {
                    if (running[i]) {
                        schedule(i);
                    }
                }
            }
        }

        @Override
        public synchronized void Suspend() {
            if (timer != null) {
                timer.shutdownNow();
                timer = null;
            }
        }

        @Override
        public synchronized void AddMessage(CanCyclicTxMessage message, int index) throws VciException {
            checkSlot(index);
            if ((message.m_wCycleTime & 0xFFFF) == 0 || (message.m_wCycleTime & 0xFFFF) > SCHEDULER_MAX_TICKS) {
                throw new VciException(INVALID_PARAMETER, "invalid cycle time " + (message.m_wCycleTime & 0xFFFF));
            }
            StopMessage(index);
            messages[index] = message;
        }

        @Override
        public synchronized void StartMessage(int index, int count) throws VciException {
            checkSlot(index);
            if (messages[index] == null) {
                throw new VciException(INVALID_PARAMETER, "no cyclic message at " + index);
            }
            StopMessage(index);
            running[index] = true;
            remaining[index] = count;
            if (timer != null) {
                schedule(index);
            }
        }

        @Override
        public synchronized void StopMessage(int index) {
            if (index >= 0 && index < SCHEDULER_SLOTS) {
                running[index] = false;
                if (sending[index] != null) {
                    sending[index].cancel(false);
                    sending[index] = null;
                }
            }
        }

        @Override
        public synchronized void RemMessage(int index) {
            StopMessage(index);
            if (index >= 0 && index < SCHEDULER_SLOTS) {
                messages[index] = null;
            }
        }

        @Override
        public void Dispose() {
            Suspend();
        }

        private void checkSlot(int index) throws VciException {
            if (index < 0 || index >= SCHEDULER_SLOTS) {
                throw new VciException(INVALID_PARAMETER, "no scheduler slot " + index);
            }
        }

        private void schedule(int index) {
            long tick = VirtualCanBus.SECOND / CLOCK_FREQUENCY * SCHEDULER_DIVISOR;
            long period = (messages[index].m_wCycleTime & 0xFFFF) * tick;
            sending[index] = timer.scheduleAtFixedRate(() -> send(index), period, period, TimeUnit.NANOSECONDS);
        }

        private synchronized void send(int index) {
            if (!running[index] || timer == null) {
                return;
            }
            write(messages[index]);
            if (remaining[index] > 0 && --remaining[index] == 0) {
                StopMessage(index);
            }
        }
    }
}
