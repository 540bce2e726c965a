// Stand-in for the AWS SDK's TransferObserver: passes one transfer's events to its listener on the main thread.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.os.Handler;
import android.os.Looper;

public class TransferObserver {
    private final int id;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile TransferListener listener;

    TransferObserver(int id) {
        this.id = id;
    }

    public void setTransferListener(TransferListener listener) {
        this.listener = listener;
    }

    void state(TransferState state) {
        main.post(() -> { if (listener != null) listener.onStateChanged(id, state); });
    }

    void progress(long bytesCurrent, long bytesTotal) {
        main.post(() -> { if (listener != null) listener.onProgressChanged(id, bytesCurrent, bytesTotal); });
    }

    void error(Exception ex) {
        main.post(() -> { if (listener != null) listener.onError(id, ex); });
    }
}
