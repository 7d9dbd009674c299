/*
 * Sends HTTP requests to the edge back office through the AbsUrlCommunicator base. Its login
 * clears every cookie held by the process-wide cookie handler, then posts the parameters as a
 * URL-encoded form body. instantiate registers the new object with ItvFusionApp, which keys it by
 * EdgeCommunicator.
 */
package com.vallenex.android.backoffice;

import android.content.Context;

import com.vallenex.android.AbsUrlCommunicator;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.interfaces.Singleton;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class EdgeUrlCommunicator extends AbsUrlCommunicator implements EdgeCommunicator {
    private static final String TAG = EdgeUrlCommunicator.class.getSimpleName();

    public static EdgeUrlCommunicator instantiate(Context context, int numRetries) {
        EdgeUrlCommunicator instance = new EdgeUrlCommunicator(context, numRetries);
        ItvFusionApp.onSingletonInstantiated(instance);
        return instance;
    }

    public EdgeUrlCommunicator(Context context, int numRetries) {
        super(context, numRetries);
    }

    @Override
    public Communicator.HttpResponse login(URL url, Map<String, String> headers, Map<String, String> parameters) throws IOException {
        ((AbsUrlCommunicator.CompositeCookieManager) CookieHandler.getDefault()).removeAllCookies();

        StringBuilder paramStringBuilder = new StringBuilder("");
        // Pairs are joined with "&", and only the values are URL-encoded as UTF-8 while keys go in
        // as given. For example, {user: "a b"} becomes user=a+b. A null value makes
        // URLEncoder.encode throw.
        for (String key : parameters.keySet()) {
            paramStringBuilder.append(paramStringBuilder.length() == 0 ? "" : "&");
            paramStringBuilder.append(key);
            paramStringBuilder.append("=");
            paramStringBuilder.append(URLEncoder.encode(parameters.get(key), "UTF-8"));
        }

        // A null map is replaced by a new one, while a map passed by the caller is changed in
        // place by the Content-Type put.
        headers = headers==null? new HashMap<String,String>():headers;
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        return post(url, headers, paramStringBuilder.toString());
    }

    @Override
    public void cleanup() {

    }

    @Override
    public Class<? extends Singleton> hashClass() {
        return EdgeCommunicator.class;
    }
}
