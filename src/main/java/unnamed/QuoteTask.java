/*
 * Runs MusicManager's quote lookup on an AsyncTask worker thread; onPostExecute is not overridden,
 * so no result reaches the UI thread.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Fetches a random quote off the UI thread; the result is read with get().
 */
public class QuoteTask extends AsyncTask<Void, Void, Quote> {
    private final Context context;

    public QuoteTask(Context context) {
        // Keeps only the application context, so a running task holds no Activity.
        this.context = context.getApplicationContext();
    }

    @Override
    protected Quote doInBackground(Void... params) {
        return MusicManager.getInstance().getQuote(context);
    }
}
