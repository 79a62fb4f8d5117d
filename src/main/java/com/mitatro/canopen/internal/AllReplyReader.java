package com.mitatro.canopen.internal;

import com.mitatro.can.Message;
import com.mitatro.can.MessageProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is a helper to collect all replies on the bus for a given time.
 */
class AllReplyReader extends MessageProcessor {

    private final Log log = LogFactory.getLog(getClass());

    private List<Message> messageList = Collections.synchronizedList(new ArrayList<Message>());
    private Object sync = new Object();
    private boolean isCollectingDataActive = false;


    /**
     * Waits for all answers on the bus till the timout is reached
     */
    public List<Message> waitForAnswers(int timeoutInMs) throws InterruptedException {
        // clear last messages
        messageList.clear();

        // accept messages in process()
        startColletction();

        try {
            Thread.sleep(timeoutInMs);
        } catch (InterruptedException e) {
            // stop collecting before passing on the interruption
            stopCollection();
            throw e;
        }

        // stop processing
        stopCollection();

        return messageList;
    }


    private void startColletction() {
        synchronized (sync) {
            isCollectingDataActive = true;
        }
    }


    private void stopCollection() {
        synchronized (sync) {
            isCollectingDataActive = false;
        }
    }


    @Override
    protected void process(Message message) {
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
