/*
 * Runs a job in three steps: onPreExecute runs on the calling thread, doInBackground runs on a
 * single worker thread owned by this instance, and then onPostExecute is posted to the main
 * looper. Repeated execute calls queue their jobs one after another on that worker.
 */
package ar.com.mineren.mobile.sync;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AsyncTasks {
    abstract public Intent doInBackground();
    abstract public void onPostExecute();
    abstract public void onPreExecute();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private void startBackground(){
        onPreExecute();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                doInBackground();
                // A Handler bound to the main looper moves onPostExecute onto the UI thread,
                // whichever thread called execute.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute();
                    }
                });
            }
        });
    }

    public void execute(){
        startBackground();
    }

    public void shutdown(){
        executor.shutdown();
    }

    public boolean isShutdown(){
        return executor.isShutdown();
    }
}
