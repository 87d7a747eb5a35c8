/*
 * A WorkManager worker whose doWork performs no work and reports success at once.
 */
package jp.co.norlelix.MCFAppFrame;

import android.content.Context;
import android.support.annotation.NonNull;

import androidx.work.Worker;

public class MCFWorker extends Worker {
    private static final String TAG = "MCFWorker";

    public MCFWorker(@NonNull Context appContext) {

    }

    @NonNull
    @Override
    public WorkerResult doWork() {
        return WorkerResult.SUCCESS;
    }
}
