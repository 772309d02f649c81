package synergy.android.parceltracking.net;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebDataUtils {

    /**
     * Returns the body of a GET request, read as UTF-8. A non-2xx answer throws IOException; the
     * message leaves the url out, since it may hold an API key.
     */
    public static String readUrl(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP response code " + code);
            }
            InputStream in = connection.getInputStream();
            try {
                return CharStreams.toString(new InputStreamReader(in, Charsets.UTF_8));
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private WebDataUtils() {}
}
