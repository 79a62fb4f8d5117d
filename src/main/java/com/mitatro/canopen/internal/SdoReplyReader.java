package com.mitatro.canopen.internal;

import com.mitatro.can.Message;
import com.mitatro.can.MessageProcessor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class to read the CAN-bus answer of an SDO request/upload.
 */
class SdoReplyReader extends MessageProcessor {

  private final Log log = LogFactory.getLog(getClass());

	/**
	 * Written by the receiving thread in process and read by the waiting thread. sync serves only
	 * for wait and notify.
	 */
	private Message answer;
	private Object sync = new Object();

	/**
	 * Resets the state of the reader. Any previously read data is lost.
	 */
	public void reset() {
		answer = null;
	}

	/**
	 * Waits until the SDO is answered.
	 * 
	 * @param timeoutInMs
	 *            time to wait for an answer
	 * @return the received answer or <code>null</code> if the server did not
	 *         answer in time
	 * @throws InterruptedException
	 *             if interrupted while waiting
	 */
	public Message waitForAnswer(int timeoutInMs) throws InterruptedException {
    // Checks every 1 ms or when woken by process. The deadline must be seen passed three more
    // times before null is returned, so the wait can run a few ms over. The answer stays set until
    // reset, so a repeated call returns it at once.
    long startTime = now();

    long threadId = Thread.currentThread().getId();
    int timeoutReached = 0;

    final int MAX_TIMEOUT_REACHED = 3;
    final long WAIT_DURATION = 1;
    for (;;) {
      if (answer != null) {
        log.trace(String.format("SdoReplyReader.waitForAnswer got answer: %s (thread:%d)", answer.toString(), threadId));
        return answer;
      }
      if (timeSince(startTime) > timeoutInMs) {
        if (timeoutReached >= MAX_TIMEOUT_REACHED) {
          log.info(String.format("SdoReplyReader.waitForAnswer reached timeout of %d (thread:%d)", timeoutInMs, threadId));
          return null;
        }
        timeoutReached++;
      }
      synchronized (sync) {
        log.debug("waiting for 1ms");
        sync.wait(WAIT_DURATION);
      }
    }
  }

  @Override
  protected void process(Message message) {

    long threadId = Thread.currentThread().getId();
    // Own frames marked self-send are ignored. Only the latest answer is kept; a newer frame
    // replaces an unread one.
    if (!message.isSelfSend()) {
      log.debug(String.format("Got message: %s (thread:%d)", message, threadId));
      answer = message;
      synchronized (sync) {
        sync.notifyAll();
      }
    }
  }

  private static long now() {
    return System.currentTimeMillis();
  }

  private static long timeSince(long startTime) {
    return timeBetween(startTime, now());
  }

  private static long timeBetween(long startTime, long endTime) {
    return endTime - startTime;
  }
}
