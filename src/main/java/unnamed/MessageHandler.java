/*
 * A Handler bound to the given Looper; only the looper reaches the superclass, and handleMessage
 * takes no action on any message.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;

import org.ralvitix.core.GuruLibOperator;

public final class MessageHandler extends Handler {

    public MessageHandler(Looper looper, List<UpdateListener> listeners, GuruLibOperator operator) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
    }
}
