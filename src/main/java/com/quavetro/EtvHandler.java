package com.quavetro;

import android.os.Handler;
import android.os.Message;

import java.util.Vector;

/**
 * Base class for entities that implement a message handler which is allowed
 * to be paused temporarily. Support a mechanism for buffering results or
 * status indications and attempting to send them or re-send them once the
 * handler is resumed.
 */
public abstract class EtvHandler extends Handler {
	
    /**
     * Buffer vector to use for holding messages that were intercepted by the 
     * handler while it was paused
     */
    final Vector<Message> mMessageQueueBuffer = new Vector<Message>();
	
    /**
     * Flag indicating the handler is paused
     */
    private boolean mPaused;
	
    /**
     * Resume the handler, re-sending any messages that were buffered while
     * it was paused.
     */
    public final void resume() {
        mPaused = false;

        // Buffered messages are re-sent in arrival order. They pass through handleMessage again
        // when delivered, so pausing again before then buffers them once more.
        while (mMessageQueueBuffer.size() > 0) {
            Message msg = mMessageQueueBuffer.elementAt(0);
            mMessageQueueBuffer.removeElementAt(0);
            this.sendMessage(msg);
        }
    }
	
    /**
     * Pause the handler and gather messages in a temporary queue until
     * resume() is called.
     */
    public final void pause() {
        mPaused = true;
    }	

    @Override
    public final void handleMessage(final Message pMessage) {
        if (mPaused) {
            if (storeMessage(pMessage)) {
                // The copy is needed because the Looper recycles the original Message after
                // handleMessage returns.
                Message copy = new Message();
                copy.copyFrom(pMessage);
                mMessageQueueBuffer.add(copy);
            }
        } else {
            // While paused, messages for which storeMessage returns false are dropped.
            processMessage(pMessage);
        }
    }
	
    /**
     * Decide whether a message received while the handler is paused should
     * be buffered and redistributed later once this handler is resumed.
     * @param pMessage Message received while paused
     * @return Flag indicating whether the message should be stored or not.
     */
    protected abstract boolean storeMessage(final Message pMessage);

    /**
     * Processes the message as an actual message for the handler.
     * @param pMessage Message to be processed
     */
    protected abstract void processMessage(final Message pMessage);	
}
