/*
 * Performs a blocking HTTP GET through the Apache client and returns the response body as text, or
 * an empty string when anything throws. The request carries a locale-based Accept-Language header
 * and advertises gzip and deflate. It adds an Authorization header only when one is given. A 200
 * response with gzip encoding is unzipped by hand, while other responses are read through
 * EntityUtils.
 */
package app.http;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Http Get请求，
 * */
public class HttpGetHelper {
	/**
	 * Get请求，获得返回数据
	 * 
	 * @param urlStr
	 *            ：连接
	 * @param auth
	 *            ：授权信息，可为空
	 * @param keepAlive
	 *            ：是否保持连接
	 * @return String
	 */
	public static String httpGet(String urlStr, String auth,boolean keepAlive) {
		boolean gzip = false;
		try {
		// the dates of a query (updated_after=yyyy-MM-dd HH:mm:ss) hold a space
		HttpGet httpGet = new HttpGet(urlStr.replace(" ", "%20"));
		// The verifier is set on the shared default factory returned by getSocketFactory, so it
		// also applies to other clients that use that factory.
		SSLSocketFactory.getSocketFactory().setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                //根据系统语言设置Accept-Language
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage().toLowerCase() + "-" + locale.getCountry().toLowerCase();
		if (language.equals("")) {
			language = "en";
		}
		httpGet.addHeader("Accept-Language", language);
		httpGet.addHeader("Accept-Encoding", "gzip,deflate");
		if (auth != null) {
			httpGet.addHeader("Authorization", auth);
		}
			DefaultHttpClient client = new DefaultHttpClient();
			// GET方法的参数附在URL后面
			HttpResponse response = client.execute(httpGet);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				//判断返回数据是否被压缩过
				Header header = response.getFirstHeader("Content-Encoding");
				// A missing Content-Encoding header counts as uncompressed, and the match ignores
				// case, so "GZIP" is unzipped too.
				gzip = (header == null) ? false : header.getValue().equalsIgnoreCase("gzip");
				if (gzip) {
					//解压缩
					InputStream is = new GZIPInputStream(response.getEntity().getContent());
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					StringBuilder builder = new StringBuilder(is.toString());
					String line = "";
					builder = new StringBuilder();
					// readLine drops line terminators, so a body of "a\nb" comes back as "ab".
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}
					// The gzip path never shuts down the connection manager, whatever keepAlive
					// says.
					is.close();
					return builder.toString();
				} else {
					if (!keepAlive)
					{
						client.getConnectionManager().shutdown();
					}
					// UTF-8 is used only when the entity declares no charset of its own.
					return EntityUtils.toString(response.getEntity(), "UTF-8");
				}
			} else {
				if (!keepAlive)
				{
					client.getConnectionManager().shutdown();
				}
				// Non-200 bodies are still returned, so the string alone does not tell an error
				// page from data.
				return EntityUtils.toString(response.getEntity());
			}
		}catch (Exception e) {
			e.printStackTrace();
			System.out.println("==============e.printStackTrace() : " + e.getMessage());
		}
		// Any exception lands here and gives the same empty string that an empty body would.
		return "";
	}
	
}
