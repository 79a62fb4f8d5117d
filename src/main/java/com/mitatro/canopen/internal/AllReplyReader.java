package com.mitatro.canopen.internal;

import com.mitatro.can.Message;
import com.mitatro.can.MessageProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is a helper to collect all replies on the bus for a given time.
 */
class AllReplyReader extends MessageProcessor {

    private final Log log = LogFactory.getLog(getClass());

    /**
     * This is a synchronized list because process() adds to it on the receiver thread while
     * waitForAnswers clears and copies it.
     */
    private List<Message> messageList = Collections.synchronizedList(new ArrayList<Message>());
    private Object sync = new Object();
    private boolean isCollectingDataActive = false;
    /**
     * The latch count is 1, so it opens at the first collection and stays open. Later calls do not
     * arm it again.
     */
    private CountDownLatch collecting = new CountDownLatch(1);


    /**
     * Waits for all answers on the bus till the timout is reached
     */
    public List<Message> waitForAnswers(int timeoutInMs) throws InterruptedException {
        // clear last messages
        messageList.clear();

        // accept messages in process()
        startCollection();

        try {
            // The full timeout is always waited for, even if all replies have already arrived.
            Thread.sleep(timeoutInMs);
        } catch (InterruptedException e) {
            // stop collecting before passing on the interruption
            stopCollection();
            throw e;
        }

        // stop processing
        stopCollection();

        // a copy: the next call clears the reader's own list
        return new ArrayList<Message>(messageList);
    }


    /**
     * Waits until {@link #waitForAnswers(int)} collects
     */
    public void awaitCollecting() throws InterruptedException {
        // Returns at once if any collection has ever started.
        collecting.await();
    }


    private void startCollection() {
        synchronized (sync) {
            isCollectingDataActive = true;
        }
        // The count goes down after the flag is set, so a released waiter finds collection already
        // active.
        collecting.countDown();
    }


    private void stopCollection() {
        synchronized (sync) {
            isCollectingDataActive = false;
        }
    }


    @Override
    protected void process(Message message) {
        // The flag is read under the lock, but the lock is released before adding. A message that
        // races with stopCollection may still be added.
        synchronized (sync) {
            if (!isCollectingDataActive) {
                return;
            }
        }

        Long threadId = Thread.currentThread().getId();

        // ignore self-sent messages
        if (!message.isSelfSend()) {
            log.debug(String.format("Got message: %s (thread:%d)", message, threadId));
            messageList.add(message);
        }
    }

}
