/*
 * Performs one blocking MMS HTTP exchange with OkHttp and returns the response body as bytes.
 * httpConnection builds a GET, or a POST carrying the PDU as an MMS-typed body, adds Accept,
 * Accept-Language (from the default locale via getCurrentAcceptLanguage), WAP profile and
 * user-agent headers taken from the carrier config, then runs the call through a client with
 * 30-second timeouts, an interceptor that repeats failed attempts and an optional HTTP proxy. A
 * missing or non-2xx response is logged to Mint and thrown as IllegalArgumentException.
 */
package com.project.materialmessaging.mms;

import android.text.TextUtils;
import android.util.Log;

import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;
import com.project.materialmessaging.managers.ConfigValuesManager;
import com.splunk.mint.Mint;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class HttpUtilsLegacy {

    /**
     * Method selectors for httpConnection; only these two values have a case in its switch.
     */
    public static final int HTTP_GET_METHOD = 0x02;
    public static final int HTTP_POST_METHOD = 0x01;
    /**
     * Content type attached to the PDU bytes when posting.
     */
    public static final MediaType BYTE_ARRAY_ENTITY
            = MediaType.parse("application/vnd.wap.mms-message");
    private static final String USER_AGENT = "User-Agent";
    private static final String HEADER_KEY_ACCEPT = "Accept";
    private static final String HEADER_VALUE_ACCEPT =
            "*/*, application/vnd.wap.mms-message, application/vnd.wap.sic";
    private static final String HEADER_KEY_ACCEPT_LANGUAGE = "Accept-Language";
    private static final String ACCEPT_LANG_FOR_US_LOCALE = "en-US";
    private static final String X_WAP_PROFILE = "x-wap-profile";


    private HttpUtilsLegacy() {
        // To forbidden instantiate this class.
    }


    /**
     * Appends language and country joined by a hyphen; e.g. Locale.UK gives "en-GB".
     */
    private static void addLocaleToHttpAcceptLanguage(StringBuilder builder, Locale locale) {
        final String language = convertObsoleteLanguageCodeToNew(locale.getLanguage());
        if (language != null) {
            builder.append(language);
            final String country = locale.getCountry();
            if (country != null) {
                builder.append("-");
                builder.append(country);
            }
        }
    }

    /**
     * Maps the legacy codes iw, in and ji that Locale can report to he, id and yi; any other code
     * passes through unchanged.
     */
    private static String convertObsoleteLanguageCodeToNew(String langCode) {
        if (langCode == null) {
            return null;
        }
        if ("iw".equals(langCode)) {
            // Avoid deprecated language
            return "he";
        } else if ("in".equals(langCode)) {
            // Avoid deprecated language
            return "id";
        } else if ("ji".equals(langCode)) {
            // Avoid deprecated language
            return "yi";
        }
        return langCode;
    }

    /**
     * Appends en-US as a fallback unless the locale equals Locale.US; e.g. Locale.GERMANY gives
     * "de-DE, en-US", while Locale.US gives just "en-US".
     */
    public static String getCurrentAcceptLanguage(Locale locale) {
        final StringBuilder buffer = new StringBuilder();
        addLocaleToHttpAcceptLanguage(buffer, locale);

        if (!Locale.US.equals(locale)) {
            if (buffer.length() > 0) {
                buffer.append(", ");
            }
            buffer.append(ACCEPT_LANG_FOR_US_LOCALE);
        }

        return buffer.toString();
    }

    public static byte[] httpConnection(String url, byte[] pdu, int method, boolean isProxySet,
                                        String proxyAddress, int proxyPort) throws IOException {

        // Rejects both null and empty URLs before any request is built.
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("URL must not be null.");
        }

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);

        // A method value matching neither case leaves the builder at its default, GET.
        switch (method) {
            case HTTP_GET_METHOD:
                requestBuilder.get();
                break;
            case HTTP_POST_METHOD:
                // pdu is used only on the POST path, so GET callers pass null.
                RequestBody requestBody =
                        RequestBody.create(BYTE_ARRAY_ENTITY, pdu);
                requestBuilder.post(requestBody);
                break;
        }

        requestBuilder.addHeader(HEADER_KEY_ACCEPT, HEADER_VALUE_ACCEPT);
        requestBuilder.addHeader(HEADER_KEY_ACCEPT_LANGUAGE, getCurrentAcceptLanguage(Locale.getDefault()));
        // Both header values are read from the carrier config keys uaProfUrl and userAgent on
        // every call.
        requestBuilder.addHeader(X_WAP_PROFILE, ConfigValuesManager.sInstance.getCarrierConfigValues().getString("uaProfUrl"));

        requestBuilder.addHeader(USER_AGENT, ConfigValuesManager.sInstance.getCarrierConfigValues().getString("userAgent"));

        // A new client per call, so its timeouts, interceptor and proxy apply to this transfer
        // only.
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setConnectTimeout(30000L, TimeUnit.MILLISECONDS);
        okHttpClient.setReadTimeout(30000L, TimeUnit.MILLISECONDS);
        okHttpClient.setWriteTimeout(30000L, TimeUnit.MILLISECONDS);
        // Lets OkHttp retry some connection failures itself, beneath the interceptor's own
        // attempts.
        okHttpClient.setRetryOnConnectionFailure(true);

        //Add retry interceptor
        okHttpClient.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) {
                Response response = null;
                Request request = chain.request();

                // try the request
                int tryCount = 0;
                // Up to three attempts, each thrown exception or non-2xx response counting as one;
                // e.g. fail, fail, succeed returns the third response, while three failures return
                // the last response received, or null if every attempt threw.
                while (tryCount < 3) {
                    try {
                        response = chain.proceed(request);
                    } catch (Exception e) {
                        tryCount++;
                        Mint.logException(e);
                        Log.d("intercept", "Request is not successful - " + tryCount);
                        continue;
                    }

                    if (response != null && response.isSuccessful()) {
                        return response;
                    }
                    // an unsuccessful response counts as an attempt too
                    tryCount++;
                }

                return response;
            }
        });
        // Proxy address and port are used only when the flag is set; otherwise they are ignored.
        if (isProxySet) {
            Proxy newProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyAddress, proxyPort));
            okHttpClient.setProxy(newProxy);
        }
        Request request = requestBuilder.build();
        Log.d(HttpUtilsLegacy.class.getSimpleName(), request.toString());
        // execute blocks the calling thread until all interceptor attempts finish, so callers run
        // this off the main thread.
        Response response = okHttpClient
                .newCall(request)
                .execute();


        // Handled like an HTTP error: logged to Mint and thrown.
        if (response == null) {
            IllegalArgumentException illegalArgumentException = new IllegalArgumentException("Null HTTP Response");

            Log.d(HttpUtilsLegacy.class.getSimpleName(), illegalArgumentException.getMessage());
            Mint.logException(illegalArgumentException);

            throw illegalArgumentException;
        }

        // The message joins code and reason, e.g. "HTTP Code: 404HTTP Error: Not Found".
        if (!response.isSuccessful()) {
            IllegalArgumentException illegalArgumentException = new IllegalArgumentException("HTTP Code: " + response.code()
                    + "HTTP Error: " + response.message());

            Log.d(HttpUtilsLegacy.class.getSimpleName(), illegalArgumentException.getMessage());
            Mint.logException(illegalArgumentException);

            throw illegalArgumentException;
        }

        // Reads the whole body into memory, and the Closer closes the registered body stream
        // afterwards.
        Closer closer = Closer.create();
        InputStream inputStream = closer.register(response.body().byteStream());
        byte[] bytes = ByteStreams.toByteArray(inputStream);
        closer.close();
        return bytes;
    }

}
