/*
 * Response handler for the loopj async HTTP client that keeps the status code, headers and body of
 * the latest response and passes them to registered callbacks. Callers add any number of success
 * or failure callbacks before the request runs. onSuccess or onFailure stores the response fields,
 * then calls each matching callback in the order it was added, passing 0L as the first argument.
 * onStart and onFinish keep two flags that TVHttpClient's blocking calls poll: isStarted turns
 * true at start, and isRunning is true only between start and finish.
 */
package vdi.app.api;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;

import vdi.app.VDILog;
import vdi.app.task.GenericCallback;

public class TVDefaultAsyncHttpResponseHandler extends AsyncHttpResponseHandler
{
    public static final String TAG = TVDefaultAsyncHttpResponseHandler.class.getSimpleName();

    private Boolean isRunning = false;
    /**
     * Set in onStart and not cleared anywhere in this class, so once a request has started on this
     * handler it stays true.
     */
    private Boolean isStarted = false;
    /**
     * -1 until a success or failure arrives, so callers can tell "no response yet" apart from a
     * real status code.
     */
    private int httpResponseCode = -1;
    private Header[] httpResponseHeaders = null;
    private byte[] httpResponseBody = null;

    private ArrayList<GenericCallback> onFailureCallbacks = new ArrayList<>();
    private ArrayList<GenericCallback> onSuccessCallbacks = new ArrayList<>();

    /**
     * Appends rather than replaces: every callback added here is run on failure, in the order it
     * was added.
     */
    public void setCallbackOnFailure(GenericCallback genericCallback)
    {
        this.onFailureCallbacks.add(genericCallback);
    }

    public void setCallbackOnSuccess(GenericCallback genericCallback)
    {
        this.onSuccessCallbacks.add(genericCallback);
    }

    @Override
    public void onSuccess(int httpResponseCode, Header[] httpResponseHeaders, byte[] httpResponseBody)
    {
        // The base class handling runs first; the fields are then stored so the getters hold the
        // same values the callbacks receive.
        super.onSuccess(httpResponseCode, httpResponseHeaders, httpResponseBody);

        this.httpResponseCode = httpResponseCode;
        this.httpResponseHeaders = httpResponseHeaders;
        this.httpResponseBody = httpResponseBody;

        for(int i=0; i < onSuccessCallbacks.size(); i++)
        {
            // Callbacks run before the logging below, so their work is not delayed by decoding the
            // body.
            onSuccessCallbacks.get(i).onComplete(0L, this.httpResponseCode, this.httpResponseHeaders, this.httpResponseBody);
        }

        // A response with no body, such as 204 No Content, has a null body.
        VDILog.v(TAG, String.format("onSuccess, code: %d, header count: %d, byte count: %d", httpResponseCode,
                httpResponseHeaders != null ? httpResponseHeaders.length : 0,
                httpResponseBody != null ? httpResponseBody.length : 0));
        // new String(byte[]) decodes with the platform default charset, so non-ASCII text may log
        // differently from how the server encoded it.
        VDILog.v(TAG, String.format("response: %s", httpResponseBody != null ? new String(httpResponseBody) : ""));
    }

    @Override
    public void onFailure(int httpResponseCode, Header[] httpResponseHeaders, byte[] httpResponseBody, Throwable error)
    {
        this.httpResponseCode = httpResponseCode;
        this.httpResponseHeaders = httpResponseHeaders;
        this.httpResponseBody = httpResponseBody;

        for(int i=0; i < onFailureCallbacks.size(); i++)
        {
            onFailureCallbacks.get(i).onComplete(0L, this.httpResponseCode, this.httpResponseHeaders, this.httpResponseBody);
        }

        // headers and body are null when no response was received
        VDILog.v(TAG, String.format("onFailure, code: %d, header count: %d, byte count: %d", httpResponseCode,
                httpResponseHeaders != null ? httpResponseHeaders.length : 0,
                httpResponseBody != null ? httpResponseBody.length : 0));
        VDILog.v(TAG, String.format("response: %s", httpResponseBody != null ? new String(httpResponseBody) : ""));
    }

    @Override
    public void onStart()
    {
        // Setting isStarted ends the "not yet started" half of TVHttpClient's wait condition;
        // isRunning keeps the wait going until onFinish.
        this.isRunning = true;
        this.isStarted = true;
        VDILog.v(TAG, "onStart");
    }

    @Override
    public void onFinish()
    {
        super.onFinish();
        // Clearing isRunning after a start is what lets TVHttpClient's polling loop end before its
        // timeout.
        this.isRunning = false;
        VDILog.v(TAG, "onFinish");
    }

    public boolean isRunning()
    {
        return this.isRunning;
    }

    public boolean isStarted()
    {
        return this.isStarted;
    }

    public int getHttpResponseCode()
    {
        return httpResponseCode;
    }

    public byte[] getHttpResponseBody()
    {
        return httpResponseBody;
    }
}
