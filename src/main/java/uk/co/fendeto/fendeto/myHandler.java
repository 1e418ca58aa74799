package uk.co.fendeto.fendeto;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * The app's single Volley request queue. When the system property "callerinfo.url" is set, every
 * request for https://callerinfo.example goes to that base instead (a server on this machine);
 * on a phone nothing sets it.
 */
public class myHandler {

    private static final String SERVER = "https://callerinfo.example";
    private static myHandler instance;
    private final RequestQueue requestQueue;

    private myHandler(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                String base = System.getProperty("callerinfo.url");
                return base == null ? originalUrl : originalUrl.replace(SERVER, base);
            }
        }));
    }

    public static synchronized myHandler getInstance(Context context) {
        if (instance == null) {
            instance = new myHandler(context);
        }
        return instance;
    }

    public <T> void addToRequestQue(Request<T> request) {
        requestQueue.add(request);
    }
}
