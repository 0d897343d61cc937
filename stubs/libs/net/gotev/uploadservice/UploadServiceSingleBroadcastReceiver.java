// Stand-in for Android Upload Service 3.x (UploadServiceSingleBroadcastReceiver): while registered, hands the events
// of the one upload whose id it was given to its delegate, on the main looper. Events sent while no receiver is
// registered for the upload are lost, as with a broadcast.
package net.gotev.uploadservice;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public class UploadServiceSingleBroadcastReceiver {
    interface Event {
        void deliver(UploadStatusDelegate delegate, Context context);
    }

    private static final List<UploadServiceSingleBroadcastReceiver> registered = new ArrayList<>();
    private final UploadStatusDelegate delegate;
    private String uploadId;
    private Context context;

    public UploadServiceSingleBroadcastReceiver(UploadStatusDelegate delegate) {
        this.delegate = delegate;
    }

    public void setUploadID(String uploadId) {
        this.uploadId = uploadId;
    }

    public void register(Context context) {
        this.context = context;
        synchronized (registered) {
            registered.add(this);
        }
    }

    public void unregister(Context context) {
        synchronized (registered) {
            registered.remove(this);
        }
    }

    /** Called on the main looper. */
    static void send(String uploadId, Event event) {
        List<UploadServiceSingleBroadcastReceiver> receivers;
        synchronized (registered) {
            receivers = new ArrayList<>(registered);
        }
        for (UploadServiceSingleBroadcastReceiver receiver : receivers) {
            if (uploadId.equals(receiver.uploadId)) event.deliver(receiver.delegate, receiver.context);
        }
    }
}
