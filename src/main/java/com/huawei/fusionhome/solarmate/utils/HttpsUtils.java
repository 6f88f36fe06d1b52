/*
 * Sends HTTP requests off the UI thread and hands each result back through a Handler to a single
 * stored callback. The one shared instance keeps the callback and the loading dialog in fields, so
 * each new request replaces those set by the request before it. postRequest sends a form-encoded
 * POST over HTTPS, with trust limited to three bundled certificates plus a host-name check, and
 * shows a loading dialog that the handler closes. getRequest races a plain GET against a
 * three-second timer, and claimResult lets only the first of the two report, and only for the
 * newest request. Static helpers check connectivity and ping the host from
 * ServerConfig.getSolarUrl.
 */
package com.huawei.fusionhome.solarmate.utils;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.config.ServerConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

public class HttpsUtils {
    /**
     * Created lazily by getInstance; every caller shares it and therefore shares the fields below.
     */
    private static HttpsUtils instance;
    /**
     * Set by each postRequest and getRequest; whichever callback is stored when a message arrives
     * receives it, even if the message came from an earlier request.
     */
    private HttpCallback callback;
    private Dialog loadingDialog;
    /**
     * The no-argument constructor ties this Handler to the Looper of the thread that first builds
     * the instance, so callbacks and dialog dismissal run there while the requests run on worker
     * threads.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (callback != null) {
                Bundle bundle = msg.getData();
                String suc = bundle.getString("suc");
                String error = bundle.getString("error");
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                // A non-empty "suc" wins; a successful request with an empty body stores "" under
                // "suc" and no "error", so neither callback method is called and only the dialog
                // closes.
                if (!TextUtils.isEmpty(suc)) {
                    callback.onSuccess(suc);
                } else if (!TextUtils.isEmpty(error)) {
                    callback.onError(error);
                }
            }
        }
    };
    /**
     * timedOut, responded and requestId are guarded by this instance's lock, used only by
     * getRequest, and reset for each new GET.
     */
    private boolean timedOut = false;
    private boolean responded = false;
    private int requestId = 0;

    /**
     * Lets exactly one reporter claim a GET's result: it fails if id is no longer the newest or if
     * the worker or timer already claimed, otherwise it sets the caller's flag. For example, with
     * id 3, if the timer claims first at 3000 ms, the worker's later call returns false and its
     * response is dropped; if getRequest has since issued id 4, both id-3 callers fail.
     */
    private synchronized boolean claimResult(int id, boolean timer) {
        if (id != requestId || responded || timedOut) {
            return false;
        }
        if (timer) {
            timedOut = true;
        } else {
            responded = true;
        }
        return true;
    }

    private HttpsUtils() {

    }

    public static HttpsUtils getInstance() {
        // Creation is guarded by the class lock so two threads cannot each build an instance.
        synchronized (HttpsUtils.class) {
            if (instance == null) {
                instance = new HttpsUtils();
            }
        }
        return instance;
    }

    /**
     * Closes the loading dialog of a request whose screen is going away.
     */
    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void showLoadingDialog(Context context) {
        // Closes any dialog still showing before the field is replaced, so the earlier dialog is
        // not left open with no reference to it.
        dismissLoading();
        loadingDialog = DialogUtil.showLoadingDialog(context);
        loadingDialog.show();
    }

    public void postRequest(final Context context, final String url, final Map<String, String> paramsMap, final HttpCallback callback) {
        // With no connected network it shows a toast and returns before storing the callback, so
        // no callback method is called for this request.
        if (!isNetworkAvailable(context)) {
            Toast.makeText(context, (context.getResources().getString(R.string.check_net_status)), Toast.LENGTH_SHORT).show();
            return;
        }
        this.callback = callback;
        showLoadingDialog(context);

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpsURLConnection connection = null;
                OutputStream os = null;
                BufferedReader br = null;
                try {
                    URL httpUrl = new URL(url);
                    connection = (HttpsURLConnection) httpUrl.openConnection();
                    // createSslContext returns null on any failure; the connection then keeps its
                    // default socket factory.
                    SSLContext sslContext = createSslContext(context);
                    if (sslContext != null) {
                        connection.setSSLSocketFactory(sslContext.getSocketFactory());
                    }

                    StringBuffer strBuffer = new StringBuffer();
                    // Builds key=value pairs each with a leading '&' in keySet order, then drops
                    // the first character; e.g. {a: "1 2", b: "x"} gives "&a=1+2&b=x" and then
                    // "a=1+2&b=x". A null value makes encode throw, which is reported by the catch
                    // below.
                    for (String key : paramsMap.keySet()) {
                        strBuffer.append("&");
                        strBuffer.append(key).append("=").append(URLEncoder.encode(paramsMap.get(key), "UTF-8"));
                    }
                    // With an empty map the buffer is empty and this replace leaves it empty, so
                    // the body is zero bytes.
                    strBuffer.replace(0, 1, "");
                    // The Content-Length below is taken from this array, so it counts UTF-8 bytes
                    // rather than characters.
                    byte[] bt = strBuffer.toString().getBytes(Charset.forName("UTF-8"));
                    HostnameVerifier hnv = new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            // A host passes only if it contains the fragment checked by
                            // isTrustedHost and also passes the platform's default verifier
                            // against the session's certificate.
                            if (TextUtils.isEmpty(hostname)) {
                                return false;
                            } else {
                                return isTrustedHost(hostname)
                                        && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                            }
                        }
                    };
                    connection.setRequestMethod("POST");
                    connection.setHostnameVerifier(hnv);
                    connection.addRequestProperty("Content-Type","application/x-www-form-urlencoded ");
                    connection.setRequestProperty("Content-Length", "" + bt.length);
                    // Both a connect timeout and a read timeout are set here.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);

                    // Opening the output stream connects and performs the handshake;
                    // getInputStream then throws for failures such as a timeout, an untrusted
                    // certificate or an error status, all handled by the catch.
                    os = connection.getOutputStream();
                    os.write(bt);
                    os.flush();
                    br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    String response = "";
                    String line;
                    // readLine strips line breaks, so a body of "a\nb" arrives as "ab".
                    while ((line = br.readLine()) != null) {
                        response += line;
                    }
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("suc", response);
                    message.setData(bundle);
                    handler.sendMessage(message);
                } catch (Exception e) {
                    Logger2.warn("HttpsUtils", " msg = " + e.getMessage(),e);
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("error", e.toString());
                    message.setData(bundle);
                    handler.sendMessage(message);
                } finally {
                    // Cleanup runs whether or not a message was sent; close failures are only
                    // logged.
                    if (connection != null) {
                        connection.disconnect();
                    }
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            Logger2.warn("HttpsUtils", " msg = " + e.getMessage(),e);
                        }
                    }
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                            Logger2.warn("HttpsUtils", " msg = " + e.getMessage(),e);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Unlike postRequest, it neither checks connectivity nor shows a loading dialog, though the
     * handler still dismisses any dialog left open.
     */
    public void getRequest(final Context context, final String url, HttpCallback callback) {
        this.callback = callback;
        final int id;
        // Resetting the flags and taking a new id under the lock means no worker or timer from an
        // earlier GET can claim a result any more.
        synchronized (this) {
            timedOut = false;
            responded = false;
            id = ++requestId;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                BufferedReader br = null;
                HttpURLConnection connection = null;
                try {
                    URL httpUrl = new URL(url);
                    connection = (HttpURLConnection) httpUrl.openConnection();
                    connection.setRequestMethod("GET");
                    // The 1000 ms limits are shorter than the 3000 ms timer, but the read limit
                    // applies to each read, so a slow body can still lose to the timer.
                    connection.setConnectTimeout(1000);
                    connection.setReadTimeout(1000);
                    br = new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));
                    String response = "";
                    String line;
                    while ((line = br.readLine()) != null) {
                        response += line;
                    }
                    // The body is read fully before claiming, so a response finished after the
                    // timer has fired is discarded.
                    if (claimResult(id, false)) {
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("suc", response);
                        message.setData(bundle);
                        handler.sendMessage(message);
                    }
                } catch (Exception e) {
                    if (claimResult(id, false)) {
                        Logger2.warn("HttpsUtils", " msg = " + e.getMessage(),e);
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("error", e.toString());
                        message.setData(bundle);
                        handler.sendMessage(message);
                    }
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            Logger2.warn("HttpsUtils", " msg = " + e.getMessage(),e);
                        }
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();

        // The timer runs on the handler's thread; if it claims first, the callback gets an error
        // and the worker's later result is dropped.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (claimResult(id, true)) {
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("error", "timeout]");
                    message.setData(bundle);
                    handler.sendMessage(message);
                }
            }
        }, 3000);
    }

    /**
     * Builds a TLS context that trusts only certificates chaining to the three bundled asset
     * certificates. It returns null if any asset cannot be opened or parsed or any later step
     * throws.
     */
    private SSLContext createSslContext(Context context) {
        InputStream inputStreamCa = null;
        InputStream inputStreamPki = null;
        InputStream inputStreamServer = null;
        SSLContext sslContext = null;
        try {
            inputStreamCa =  context.getResources().getAssets().open("Huawei Equipment CA.cer");
            inputStreamPki =  context.getAssets().open("NEPL PKI.cer");
            inputStreamServer =  context.getAssets().open("NetEcoServer.cer");

            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            Certificate ca = certificateFactory.generateCertificate(inputStreamCa);
            Certificate pki = certificateFactory.generateCertificate(inputStreamPki);
            Certificate ser = certificateFactory.generateCertificate(inputStreamServer);

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty store, which then holds just the three trusted
            // entries.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("trust0", ca);
            keyStore.setCertificateEntry("trust1", pki);
            keyStore.setCertificateEntry("trust2", ser);

            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The store has certificate entries but no private keys, so these key managers have no
            // client key to present.
            keyManagerFactory.init(keyStore, null);

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);

            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), new SecureRandom());

        } catch (Exception e) {
            Logger2.warn("HttpsUtils", " msg = " + e.getMessage(),e);
        } finally {
            // Each stream is closed on its own so a failure closing one does not skip the others.
            if (inputStreamCa != null) {
                try {
                    inputStreamCa.close();
                } catch (IOException e) {
                    Logger2.warn("HttpsUtils", " msg = " + e.getMessage(),e);
                }
            }
            if (inputStreamPki != null) {
                try {
                    inputStreamPki.close();
                } catch (IOException e) {
                    Logger2.warn("HttpsUtils", " msg = " + e.getMessage(),e);
                }
            }
            if (inputStreamServer != null) {
                try {
                    inputStreamServer.close();
                } catch (IOException e) {
                    Logger2.warn("HttpsUtils", " msg = " + e.getMessage(),e);
                }
            }
        }

        return sslContext;
    }

    /**
     * Both methods are called on the handler's thread, never on the worker threads.
     */
    public interface HttpCallback {
        void onSuccess(String response);

        void onError(String error);
    }

    /**
     * Returns true only when an active network exists, reports itself connected and its state is
     * CONNECTED; a missing ConnectivityManager gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                if (info.getState() == NetworkInfo.State.CONNECTED) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Runs the system ping once with a three-second deadline against the configured host and logs
     * the output and whether the exit status was zero.
     */
    public static final boolean pingHost() {
        Process process = null;
        BufferedReader successReader = null;
        String result = null;
        try {
            ProcessBuilder builder = new ProcessBuilder("/system/bin/ping", "-c 1", "-w 3",ServerConfig.getSolarUrl());
            // Merging stderr into stdout lets the single reader drain all output, so the process
            // cannot stall on a full error pipe before waitFor.
            builder.redirectErrorStream(true);
            process = builder.start();
             successReader = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.forName("UTF-8")));
            StringBuffer stringBuffer = new StringBuffer();
            String temp;
            while ((temp = successReader.readLine()) != null) {
                stringBuffer.append(temp);
            }
            successReader.close();
            Logger2.debug("HttpsUtils", "result content : " + stringBuffer.toString());

            // ping的状态
            int status = process.waitFor();
            if (status == 0) {
                result = "success";
            } else {
                result = "failed";
            }
        } catch (IOException e) {
            result = "IOException";
        } catch (InterruptedException e) {
            result = "InterruptedException";
        } finally {
            // The reader may already be closed by the normal path; closing it again has no effect.
            if (successReader != null) {
                try {
                    successReader.close();
                } catch (IOException e) {
                    Logger2.error("HttpsUtils", "IOException", e);
                }
            }
            Logger2.debug("HttpsUtils", "result = " + result);
        }
        // the ping outcome is only logged; the result is always false
        return false;
    }

    /**
     * A case-sensitive substring test on the whole host name, so the fragment may appear anywhere
     * in it; postRequest's verifier also requires the default check to pass.
     */
    private static Boolean isTrustedHost(String host) {
        if (host.contains("fusionsolar")) {
            return true;
        } else {
            return false;
        }
    }
}
