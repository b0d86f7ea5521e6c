/*
 * A Robolectric shadow that replaces createConnection on GraphRequest's Kotlin companion. It opens
 * a plain HttpURLConnection for the URL and sets only two headers. User-Agent is built from the
 * SDK version, and Accept-Language from the default locale.
 */
package hosts;

import com.facebook.FacebookSdk;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The Facebook SDK's Graph connections on the JVM (a Robolectric shadow, robolectric.properties):
 * the SDK opens each connection in chunked streaming mode, which Android's HttpURLConnection
 * ignores for a GET but the JDK's refuses ("cannot write to a URLConnection if doOutput=false");
 * here connections are opened the same way but without it, so a POST's body is buffered.
 */
@Implements(className = "com.facebook.GraphRequest$Companion")
public class FacebookConnections {

    @Implementation
    protected HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", "FBAndroidSDK." + FacebookSdk.getSdkVersion());
        // Locale.toString gives forms such as en_US, with an underscore, and that text is sent
        // unchanged as the header value.
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
        return connection;
    }
}
