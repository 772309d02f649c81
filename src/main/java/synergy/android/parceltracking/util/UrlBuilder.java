package synergy.android.parceltracking.util;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class UrlBuilder {
  /**
   * The host URL is required. The query is appended only when parameters are non-empty.
   */
  public String build() throws UnsupportedEncodingException {
    String url = getHostUrl();

    if (Strings.isNullOrEmpty(url)) {
      throw new IllegalArgumentException("host url should not be null");
    }

    String parameters = getParameters();

    if (!Strings.isNullOrEmpty(parameters)) {
      url += "?" + encode(parameters);
    }

    return url;
  }

  public abstract String getHostUrl();

  public abstract String getParameters() throws UnsupportedEncodingException;

  /**
   * encode method is used to encode params itself without encoding the & and = symbols.
   */
  private String encode(String parameters) throws UnsupportedEncodingException {
    // Parameters are raw name=value pairs joined by &. Only values are encoded, and a pair starts
    // only at an & followed by a name and '=': "q=a & b&x=1" becomes "q=a+%26+b&x=1".
    String[] params = parameters.split("&(?=\\w+=)");

    for (int i = 0; i < params.length; i++) {
      params[i] = encodeParameter(params[i]);
    }

    return Joiner.on("&").join(params);
  }

  private String encodeParameter(String parameter) throws UnsupportedEncodingException {
    // The limit of 2 keeps later '=' in the value ("k=a=b" gives "k=a%3Db"). A pair with no '='
    // throws ArrayIndexOutOfBoundsException.
    String[] param = parameter.split("=", 2);
    param[1] = URLEncoder.encode(param[1], Charsets.UTF_8.name());
    return param[0] + "=" + param[1];
  }
}
