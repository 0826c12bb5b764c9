/*
 * Runs HTTP work off the UI thread. Form POSTs and GETs go through an Apache DefaultHttpClient on
 * a plain Thread and hand the body string to an INetCallBack. File uploads and downloads run as
 * AsyncTasks that report through Handler messages whose arg1 is a GlobalConstants code. Each start
 * method first closes the previous request of its kind, and each running request writes the shared
 * state field that closeAll reads to decide what to cancel. Post and get workers deliver only if
 * their state and request number are still current, so a superseded or closed request never
 * reaches its callback.
 */
package com.brivivex.meotalk.Net;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.brivivex.meotalk.Global.GlobalConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * Wraps GET, form POST, multipart upload and file download. All of them share one state field, GET
 * and POST share one client, and starting a request first closes any earlier request of the same
 * kind.
 */
public class NetManager {
    private static final String TAG = "Http";

    private HttpGet httpGet = null;
    private HttpPost httpPost = null;
    /**
     * The values record which kind ran last; closeAll compares state with the four STARTING values
     * only.
     */
    private static final int GET_STARTING = 1;
    private static final int GET_STOPPED = 3;
    private static final int POST_STARTING = 0;
    private static final int POST_STOPED = 2;
    private static final int DOWNLOAD_STARTING = 5;
    private static final int DOWNLOAD_STOPPED = 4;
    private static final int UPLOAD_STARTING = 6;
    private static final int UPLOAD_STOPPED = 4;
    /**
     * Starts at 0, equal to POST_STARTING, so closeAll on a fresh instance runs closePost, which
     * finds no post to abort and only resets fields.
     */
    private volatile int state = 0;
    /**
     * Counts the posts and gets started. A worker delivers its result only if no later one has
     * started since, so a replaced request's late result is dropped.
     */
    private volatile int requests = 0;

    /**
     * Assigned by doPost, doGet and startDownloading and nulled by either close method.
     */
    private DefaultHttpClient defaultHttpClient = null;
    private static final String CHARSET = "UTF-8";
    /**
     * Used only by startDownloading, as the download task's Context for its wake lock and toasts.
     */
    private Context mContext = null;

    public NetManager(Context context) {
        mContext = context;
    }

    /**
     * close all kinds of http
     */
    public void closeAll() {
        // Only the kind recorded in state is closed; once a request finishes, state holds a
        // STOPPED value and nothing is closed.
        if (state == POST_STARTING)
            closePost();
        else if (state == GET_STARTING)
            closeGet();
        else if (state == UPLOAD_STARTING)
            closeUpload();
        else if (state == DOWNLOAD_STARTING)
            closeDownload();
    }

    /**
     * close post
     */
    public void closePost() {
        try {
            // Set before aborting so a worker still inside doPost fails its state check and drops
            // its result.
            state = POST_STOPED;
            if (httpPost != null && !httpPost.isAborted()) {
                // Aborting makes a blocked execute throw, so doPost returns null; shutting down
                // the connection manager frees its sockets.
                httpPost.abort();
                if (defaultHttpClient != null)
                    defaultHttpClient.getConnectionManager().shutdown();
            }
            httpPost = null;
            defaultHttpClient = null;
        } catch (Exception e) {
            // A failure while aborting is only logged; state stays POST_STOPED either way.
            Log.e(TAG, "closePost error");
        }
    }

    /**
     * start post request
     *
     * @param context
     * @param url
     * @param params
     */
    public void startPost(final Context context, String url, Map<String, String> uriParamet,
                          final Map<String, String> params, final INetCallBack callback) {
        // Closing first means at most one post from this instance is in flight; a replaced
        // worker's result is discarded.
        closePost();
        // uriParamet must not be null, and an empty map leaves url unchanged. Entries are joined
        // in map order, e.g. {a="x y", b=null} gives url?a=x+y&b=null, since null values become
        // the text "null" and URLEncoder turns spaces into +.
        if (uriParamet.size() > 0) {
            url += "?";
            int index = 0;
            for (Map.Entry<String, String> curr : uriParamet.entrySet()) {
                String value = curr.getValue();
                if(curr.getValue() == null) value = "null";
                try {
                    url += curr.getKey() + "=" + URLEncoder.encode(value, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // index counts the separators written, so with three entries & follows only the
                // first two and the last has none.
                if (index < uriParamet.size() - 1) {
                    url += "&";
                    ++index;
                }
            }
        }

        final String serverUrl = url;
        // Taken on the caller's thread before the worker starts, so request numbers follow the
        // order of the startPost and startGet calls.
        final int request = ++requests;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // state becomes POST_STARTING only once the worker thread runs, not when startPost
                // returns.
                state = POST_STARTING;
                final String result = doPost(serverUrl, params);
                // False when closePost() or another request changed the state during doPost(), or
                // when a later post or get has started. The result is then dropped and the callback
                // is not called.
                if (state == POST_STARTING && request == requests) {
                    state = POST_STOPED;
                    // An Activity context gets the callback on its UI thread; any other context
                    // gets it on this worker thread, so such callbacks must not touch views
                    // directly.
                    if (context instanceof Activity) {
                        Activity currActivity = (Activity) context;
                        currActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // result is the body text, or null for any failure; errString is
                                // always null here.
                                callback.onComplete(result, null);
                            }
                        });

                    } else {
                        callback.onComplete(result, null);
                    }
                }
            }
        }).start();
    }

    /**
     * request post with parameters in a background thread
     *
     * @param url
     * @param params
     * @return
     */
    private String doPost(String url,
                          Map<String, String> params) {
        Log.e("NETMANAGER-POST : URL", "url:" + url);

        String result = null;
        try {
            defaultHttpClient = new DefaultHttpClient();
            // Kept in the field so closePost, called from another thread, can abort it while
            // execute blocks.
            httpPost = new HttpPost(url);

            // HTTP/1.1 with UTF-8 content, no Expect: 100-continue handshake, 15 s to connect and
            // 10 s of socket silence before a timeout.
            HttpParams httpParameters = new BasicHttpParams();
            HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParameters, CHARSET);
            HttpProtocolParams.setUseExpectContinue(httpParameters, false);
            HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
            HttpConnectionParams.setSoTimeout(httpParameters, 10000);

            httpPost.setParams(httpParameters);

            // Plain sockets on port 80 and the SSL factory on 443, behind a thread-safe connection
            // manager that closePost can shut down.
            SchemeRegistry schReg = new SchemeRegistry();
            schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            ClientConnectionManager conMgr = new ThreadSafeClientConnManager(httpParameters, schReg);
            // This client replaces the one created above; it is the one whose connection manager
            // closePost shuts down.
            defaultHttpClient = new DefaultHttpClient(conMgr, httpParameters);

            List<BasicNameValuePair> parametersList = new ArrayList<BasicNameValuePair>();
            // A null params map still sends an empty form body.
            if (params != null) {
                Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> curr = it.next();
                    Log.e(TAG, curr.getKey());
                    BasicNameValuePair nameValuePair = new BasicNameValuePair(
                            curr.getKey(), curr.getValue());
                    parametersList.add(nameValuePair);
                }
            }

            // Pairs are sent as application/x-www-form-urlencoded UTF-8, e.g. name "a b" becomes
            // name=a+b.
            HttpEntity httpEntity = new UrlEncodedFormEntity(parametersList,
                    CHARSET);
            httpPost.setEntity(httpEntity);

            HttpResponse httpResponse = defaultHttpClient.execute(httpPost);

            HttpEntity entity;
            // Only status 200 yields a body; any other status, a null response or any exception
            // returns null, so callers see null for all of these alike.
            if (httpResponse == null) {
                Log.e(TAG, "NETMANAGER-POST : http response result null");
                result = null;
            } else if (httpResponse.getStatusLine().getStatusCode() == 200) {
                entity = httpResponse.getEntity();
                String httpResult = EntityUtils.toString(entity, CHARSET);
                Log.e(TAG, "NETMANAGER-POST : http response sucessful");
                // A 200 with an empty body returns the empty string, not null; the case is only
                // logged.
                if (httpResult == null || "".equals(httpResult)) {
                    Log.e(TAG,
                            "NETMANAGER-POST : request was sucessful, but parser value was null or empty");
                }
                Log.e(TAG, "NETMANAGER-POST : respnse result:" + httpResult);
                result = httpResult;
            } else {
                Log.e(TAG,
                        "NETMANAGER-POST : http response code:" + httpResponse.getStatusLine().getStatusCode());
                result = null;
            }

        } catch (ConnectTimeoutException e) {
            Log.e(TAG, "NETMANAGER-POST : connection time out exception");
            result = null;
        } catch (ClientProtocolException e) {
            Log.e(TAG, "NETMANAGER-POST : client protocol exception" + e.getMessage());
            result = null;
        } catch (Exception e) {
            Log.e(TAG, "NETMANAGER-POST : exception" + e.getMessage());
            result = null;
        }
        return result;
    }

    /**
     * close the get
     */
    public void closeGet() {
        try {
            // As in closePost, stopping state first makes a running get worker drop its result,
            // and aborting unblocks its execute.
            state = GET_STOPPED;
            if (httpGet != null && !httpGet.isAborted()) {
                httpGet.abort();
                if (defaultHttpClient != null)
                    defaultHttpClient.getConnectionManager().shutdown();
            }
            httpGet = null;
            defaultHttpClient = null;
        } catch (final Exception e) {
            Log.e(TAG, "NETMANAGER-POST : closePost error");
        }
    }

    /**
     * start a get request
     *
     * @param context
     * @param url
     * @param params
     */
    public void startGet(final Context context, final String url, final Map<String, String> params, final INetCallBack callback) {
        // At most one get from this instance is in flight; the replaced worker's result is
        // discarded.
        closeGet();

        final int request = ++requests;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // state becomes GET_STARTING only once the worker thread runs.
                state = GET_STARTING;
                final String result = doGet(url, params);

                // False when closeGet() or another request changed the state during doGet(), or
                // when a later post or get has started; the result is then dropped.
                if (state == GET_STARTING && request == requests) {
                    state = GET_STOPPED;
                    // An Activity context gets the callback on its UI thread; otherwise it runs on
                    // this worker thread.
                    if (context instanceof Activity) {
                        Activity currActivity = (Activity) context;
                        currActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // result is the body or null on any failure; errString is always
                                // null.
                                callback.onComplete(result, null);
                            }
                        });

                    } else {
                        callback.onComplete(result, null);
                    }
                }
            }
        }).start();
    }

    /**
     * get request coming with parameters
     *
     * @param url
     * @param params
     * @return
     */
    private String doGet(String url, Map<String, String> params) {
        String result = null;
        try {
            defaultHttpClient = new DefaultHttpClient();

            // A non-null map is appended as in startPost, e.g. {q="a b"} gives url?q=a+b; an empty
            // non-null map still adds a bare ?, and a null map leaves url as given.
            if (params != null) {
                url += "?";
                int index = 0;
                for (Map.Entry<String, String> curr : params.entrySet()) {
                    String value = curr.getValue();
                    if(curr.getValue() == null) value = "null";
                    try {
                        url += curr.getKey() + "=" + URLEncoder.encode(value, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if (index < params.size() - 1) {
                        url += "&";
                        ++index;
                    }
                }
            }
            Log.e("NETMANAGER-GET :do get", "url:" + url);
            // Kept in the field so closeGet, called from another thread, can abort it mid-request.
            httpGet = new HttpGet(url);

            // Uses the client created above with default parameters, so none of doPost's timeout
            // settings apply here.
            HttpResponse httpResponse = defaultHttpClient.execute(httpGet);

            HttpEntity entity;
            if (httpResponse == null) {
                Log.e(TAG, "NETMANAGER-GET : http response result null");
                result = null;
            } else if (httpResponse.getStatusLine().getStatusCode() == 200) {
                entity = httpResponse.getEntity();
                String httpResult = EntityUtils.toString(entity, CHARSET);
                Log.e(TAG, "NETMANAGER-GET : http response sucessful");
                if (httpResult == null || "".equals(httpResult)) {
                    Log.e(TAG,
                            "NETMANAGER-GET : request was sucessful, but paser value was null or empty");
                }
                Log.e(TAG, "NETMANAGER-GET : respnse result:" + httpResult);
                result = httpResult;
            } else {
                Log.e(TAG,
                        "NETMANAGER-GET : http response code:" + httpResponse.getStatusLine().getStatusCode());
                result = null;
            }
        } catch (ConnectTimeoutException e) {
            Log.e(TAG, "NETMANAGER-GET : connection time out exception");
            result = null;
        } catch (ClientProtocolException e) {
            Log.e(TAG, "NETMANAGER-GET : client protocol exception" + e.getMessage());
            result = null;
        } catch (Exception e) {
            Log.e(TAG, "NETMANAGER-GET : exception" + e.getMessage());
            result = null;
        }
        return result;
    }

    /**
     * Most recent upload task; startUpload replaces it and closeUpload cancels it.
     */
    private FileUploadAsyncTask uploadTask;

    /**
     * Start uploading
     *
     * @param url
     * @param type : uploading objects type
     * @param path : uploading objects path
     */
    public void startUpload(String url, String type, String path,
                            Handler handler) {

        // The upload task posts through this client of its own, which closing a post or get leaves
        // alone.
        HttpParams params = new BasicHttpParams();
        params.setParameter(HttpProtocolParams.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        DefaultHttpClient client = new DefaultHttpClient(params);

        // Cancels any previous upload before the new one starts.
        closeUpload();

        uploadTask = new FileUploadAsyncTask(handler, client);
        // The array order url, type, path is the order doInBackground reads them back in.
        uploadTask.execute(new String[]{url, type, path});
    }

    /**
     * close uploading.
     */
    public void closeUpload() {
        if (uploadTask != null) {
            // doInBackground has no isCancelled check, so cancelling does not stop it from
            // messaging the handler.
            uploadTask.cancel(true);
            uploadTask = null;
        }
    }

    /**
     * Posts one file as a multipart body on a background thread; the handler gets arg1
     * kUPLOAD_SUCCEED with the response text in obj, or kUPLOAD_FAILED with no obj.
     */
    private class FileUploadAsyncTask extends AsyncTask<String, String, String> {
        private Handler mHandler;
        private DefaultHttpClient mClient;

        public FileUploadAsyncTask(Handler handler, DefaultHttpClient client) {
            mHandler = handler;
            mClient = client;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Marks an upload as running so closeAll picks closeUpload.
            state = UPLOAD_STARTING;
            String url = params[0];
            String type = params[1];
            String filePath = params[2];

            File file = new File(filePath);
            // The last four characters serve as the extension, e.g. ".jpg" from
            // "/sdcard/a/photo.jpg", so the path must be at least four characters long.
            String ext = filePath.substring(filePath.length() - 4);
            Log.e("NET-UPLOAD : URL = ", url);

            byte[] bytes = null;
            String responseStr = "";
            try {
                FileInputStream fs = new FileInputStream(file);
                // The whole file is held in memory and read with a single read call into an array
                // sized to the file length.
                bytes = new byte[(int) file.length()];
                fs.read(bytes);
                fs.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

                MultipartEntityBuilder mpEntity = MultipartEntityBuilder.create();
                try {
                    // The form part is named by the type argument, and its file name is the
                    // current time in milliseconds plus ext, e.g. 1234567.jpg.
                    mpEntity.addBinaryBody(type, bytes, ContentType.DEFAULT_BINARY, String.valueOf(System.currentTimeMillis()) + ext);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                HttpPost httppost = new HttpPost(url);
                try {
                    httppost.setEntity(mpEntity.build());
                    HttpResponse httpResponse = mClient.execute(httppost);
                    HttpEntity resEntity = httpResponse.getEntity();
                    responseStr = EntityUtils.toString(resEntity);
                    Log.e("NET-UPLOAD : Resp = ", responseStr);

                    // Success means only that a body was read; the HTTP status is not inspected.
                    if(responseStr != null) {
                        Message mesg = new Message();
                        mesg.arg1 = GlobalConstants.kUPLOAD_SUCCEED;
                        mesg.obj = responseStr;
                        mHandler.sendMessage(mesg);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    // upload Error
                    Message mesg = new Message();
                    // Any failure building, sending or reading the request ends here, with no obj
                    // in the message.
                    mesg.arg1 = GlobalConstants.kUPLOAD_FAILED;
                    mHandler.sendMessage(mesg);
                }

            // Reached on both paths, so closeAll no longer treats the upload as running.
            state = UPLOAD_STOPPED;
            return responseStr;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Streams a URL to a file path in 4096-byte chunks while holding a partial wake lock, and
     * reports progress, failure and completion to the handler with the caller's index in arg2.
     */
    private class DownloadAsyncTask extends AsyncTask<String, Integer, String> {

        private Context context;
        private Handler mHandler;
        private PowerManager.WakeLock mWakeLock;
        private ProgressDialog mProgressDialog;

        public DownloadAsyncTask(Context context, Handler handler) {
            this.context = context;
            this.mHandler = handler;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            state = DOWNLOAD_STARTING;
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            // idx must be a decimal integer string; it is parsed before the try, so a bad value
            // throws without any handler message.
            int index = Integer.parseInt(sUrl[2]);
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // used for the download percentage; might be -1 if the server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                output = new FileOutputStream(sUrl[1]);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                // Checking isCancelled on every chunk lets closeDownload stop the loop after the
                // current read.
                while ((count = input.read(data)) != -1) {
                    // stop if the task was cancelled
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                    {
                        // total is a long, so total * 100 cannot overflow int: with fileLength
                        // 10000 and total 4096 the percentage is 40, sent both to onProgressUpdate
                        // and to the handler as the string "40".
                        publishProgress((int) (total * 100 / fileLength));

                        Message mesg = new Message();
                        mesg.arg1 = GlobalConstants.kDOWNLOAD_INPROGRESS;
                        mesg.arg2 = index;
                        mesg.obj = String.valueOf((int) (total * 100 / fileLength));
                        mHandler.sendMessage(mesg);
                    }
                    // Each chunk is written after its progress is reported, so the percentage can
                    // run one chunk ahead of the file on disk.
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any exception sends kDOWNLOAD_FAILED and returns its text, which onPostExecute
                // shows in a toast.
                Message mesg = new Message();
                mesg.arg1 = GlobalConstants.kDOWNLOAD_FAILED;
                mesg.arg2 = index;
                mHandler.sendMessage(mesg);
                return e.toString();
            } finally {
                // Streams are closed before the connection is disconnected; close failures are
                // ignored.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();

                // The finally block runs on every exit from the try, including the non-200 return,
                // the cancel return and the exception path, so kDOWNLOAD_SUCCEED with the output
                // path in obj is sent after each of them as well, and state becomes
                // DOWNLOAD_STOPPED.
                Message mesg = new Message();
                mesg.arg1 = GlobalConstants.kDOWNLOAD_SUCCEED;
                mesg.arg2 = index;
                mesg.obj = sUrl[1];
                mHandler.sendMessage(mesg);
                state = DOWNLOAD_STOPPED;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // keep the CPU running during the download
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU, not the screen, awake; it is tagged with this
            // task's class name.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            // result is null only when the loop finished normally; the non-200 and exception paths
            // return their text and get the error toast.
            mWakeLock.release();
            if (result != null)
                Toast.makeText(context, "Download error: " + result, Toast.LENGTH_LONG).show();
            else
                Toast.makeText(context, "File downloaded", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onCancelled(String result) {
            // A cancelled task skips onPostExecute, so the wake lock is released here.
            mWakeLock.release();
        }
    }

    /**
     * Most recent download task; only this one can be cancelled by closeDownload.
     */
    private DownloadAsyncTask downloadTask;

    /**
     * Start downloading.
     *
     * @param urlStr     : the downloading url
     * @param outputStr: the file path the download is saved to
     * @param idx:       index passed back in the handler messages
     * @param handler:   receives the progress, error and finish messages
     */
    public void startDownloading(String urlStr, String outputStr, String idx, Handler handler) {
        HttpParams httpParameters = new BasicHttpParams();
        httpParameters.setParameter(HttpProtocolParams.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        defaultHttpClient = new DefaultHttpClient(httpParameters);

        // Cancels any earlier download, whose onCancelled then releases that task's wake lock.
        closeDownload();

        Log.e("DOWNLOAD :", urlStr);
        // mContext from the constructor supplies the wake lock and the toasts, so it must stay
        // valid for the whole download.
        downloadTask = new DownloadAsyncTask(mContext, handler);
        downloadTask.execute(new String[]{urlStr, outputStr, idx});
	}

    /**
     * cancel downloading.
     */
    public void closeDownload() {
        if (downloadTask != null) {
            // cancel(true) interrupts the task, the read loop stops at its next isCancelled check,
            // and onCancelled runs instead of onPostExecute.
            downloadTask.cancel(true);
            downloadTask = null;
        }
    }

}
