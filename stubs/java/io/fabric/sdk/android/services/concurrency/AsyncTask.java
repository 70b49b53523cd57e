// Stand-in for the background-task class of the Fabric SDK (io.fabric.sdk.android.services.concurrency),
// which no registry serves. That class is a copy of the platform's AsyncTask, so this one hands
// all the work to android.os.AsyncTask: doInBackground runs on a worker thread and onPostExecute
// on the main thread.
package io.fabric.sdk.android.services.concurrency;

public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
