/*
 * AsyncHttpClient subclass that adds blocking POST and GET calls. Each call starts the usual
 * asynchronous request with a TVDefaultAsyncHttpResponseHandler, then sleeps in 100 ms steps until
 * that handler reports that it has started and finished. The wait also ends after about 30 seconds
 * or on interruption. The response is read from the handler afterwards, and the returned
 * RequestHandle refers to the request that was sent. The calling thread sleeps for the whole wait.
 */
package vdi.app.api;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

import vdi.app.VDILog;

public class TVHttpClient extends AsyncHttpClient
{
    public static final String TAG = TVHttpClient.class.getSimpleName();

    /**
     * Wait cap in ms. Trace: elapsedWait rises by 100 per sleep, reaches 30000 after 300 sleeps,
     * and the 301st sleep finds 30000 not below 30000 and breaks, so the longest wait is about
     * 30.1 s.
     */
    private static final long WAITTIMEOUT = 30000;
    private static final long SLEEPTIME = 100;

    public RequestHandle blockPost(Context context, String url, Header[] headers, HttpEntity entity, String contentType, TVDefaultAsyncHttpResponseHandler responseHandler)
    {
        RequestHandle requestHandle = this.post(context, url, headers, entity, contentType, responseHandler);

        long elapsedWait = 0;

        // Waits while the handler has not started or is still running; it exits only once both
        // onStart and onFinish have happened. A handler that already finished an earlier request
        // passes at once.
        while (responseHandler.isRunning() || !responseHandler.isStarted())
        {
            VDILog.v(TAG, String.format("elapsedWait: %d", elapsedWait));

            try
            {
                Thread.sleep(SLEEPTIME);

                if (elapsedWait < WAITTIMEOUT)
                {
                    elapsedWait += SLEEPTIME;
                    VDILog.v(TAG, String.format("elapsedWait += SLEEPTIME"));
                } else
                {
                    VDILog.v(TAG, String.format("elapsedWait >= WAITTIMEOUT"));
                    break; // timeout
                }
            } catch (InterruptedException ix)
            {
                // Interruption ends the wait early, just as the timeout does; the handle is still
                // returned.
                VDILog.v(TAG, ix.getMessage());
                break; // something bad happened
            }
        }

        // Returning does not mean the request completed; on timeout the handler's code can still
        // be -1 and its body null.
        return requestHandle;
    }

    public RequestHandle blockGet(Context context, String url, Header[] headers, RequestParams params, TVDefaultAsyncHttpResponseHandler responseHandler)
    {
        RequestHandle requestHandle = this.get(context, url, headers, params, responseHandler);

        long elapsedWait = 0;

        // Same wait as blockPost: about 30.1 s at most, leaving early once the handler has started
        // and then finished.
        while (responseHandler.isRunning() || !responseHandler.isStarted())
        {
            VDILog.v(TAG, String.format("elapsedWait: %d", elapsedWait));

            try
            {
                Thread.sleep(SLEEPTIME);

                if (elapsedWait < WAITTIMEOUT)
                {
                    elapsedWait += SLEEPTIME;
                    VDILog.v(TAG, String.format("elapsedWait += SLEEPTIME"));
                } else
                {
                    VDILog.v(TAG, String.format("elapsedWait >= WAITTIMEOUT"));
                    break; // timeout
                }
            } catch (InterruptedException ix)
            {
                VDILog.v(TAG, ix.getMessage());
                break; // something bad happened
            }
        }

        return requestHandle;
    }
}
