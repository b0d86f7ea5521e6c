/*
 * Performs one HTTP transfer for DownloadTask2: a GET of a whole body or byte range, written into
 * a file at a given position, or a multipart POST whose response is read back as text. download
 * and upload run the request on the calling thread, return the parsed headers, then hand the body
 * to a new thread (writeFrom or readUpload). Each download or upload call delivers its outcome
 * once to the Listener with a State, including failures found before the body. DownloadTask2's
 * monitor reads transferred and state. retry repeats the last download with the arguments download
 * stored, and cancel only sets a flag that the copy loops check.
 */
package app.device.net;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Worker {

	/**
	 * resumed is true when the response covered only part of the resource (Content-Length differs
	 * from the total), which DownloadTask2 uses to tell a ranged probe from a whole-body one; body
	 * is non-null only for a successful upload.
	 */
	public interface Listener {
		void onFinished(Worker worker, boolean resumed, String body, DownloadTask2.State state);
	}

	private Listener listener;

	private long totalSize = -1;
	/**
	 * Bytes counted for this worker: for a ranged segment it starts at the previously saved count
	 * and grows, and for a whole body it restarts from 0; the copy thread writes it and the
	 * monitor reads it without locking.
	 */
	public long transferred;

	private File file;
	private RandomAccessFile output;
	private InputStream input;
	
	private long start;
	private long offset;
	private long end;

	private URL url;
	private int timeout;

	/**
	 * download and upload set it to DOWNLOADING or UPLOADING; end states are written by
	 * DownloadTask2, not by this class.
	 */
	public DownloadTask2.State state = DownloadTask2.State.IDLE;
	private boolean cancelled = false, resumed = false;

	private String contentTypeFilter;

	private HttpGet request;

	/**
	 * -1 for a probe or upload worker, otherwise the segment number used to index saved ranges.
	 */
	public int index;

	public Worker(int index, Listener listener) {
		this.index = index;
		this.listener = listener;
	}

	/**
	 * Copies the response body into the file, starting at offset, until the stream ends (read
	 * returns 0 or -1) or cancel is seen, and closes both streams before reporting.
	 */
	private void writeFrom(final long offset) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int chunkSize = 1024 * 4;
				byte[] buffer = new byte[chunkSize];
				
				try {
					output.seek(offset);
	
					int count = 0;
					
					while (cancelled == false && (count = input.read(buffer)) > 0) {
						output.write(buffer, 0, count);

						transferred += count;
		
						// A read that fills the buffer grows it by 4 KB for the next read: 4096,
						// then 8192, then 12288.
						if(count >= chunkSize) buffer = new byte[chunkSize += 1024 * 4];
					}

					closeStreams();

					if(cancelled) listener.onFinished( Worker.this, resumed, null, DownloadTask2.State.DOWNLOAD_STOP);
					else listener.onFinished(Worker.this, resumed, null, DownloadTask2.State.DOWNLOADED);
				}
				catch (IOException e) {
					e.printStackTrace();

					closeStreams();

					listener.onFinished(Worker.this, resumed, null, DownloadTask2.State.DOWNLOAD_READ_WRITE_ERROR);
				}
			}
		}).start();
	}
	
	/**
	 * Aborting the request first releases the connection; close failures are only printed, so both
	 * streams are always attempted.
	 */
	private void closeStreams() {
		if(request != null) request.abort();

		if(input != null)
			try { input.close(); } catch( IOException e ){ e.printStackTrace(); }

		if(output != null)
			try { output.close(); } catch( IOException e ){ e.printStackTrace(); }
	}

	/**
	 * Decodes the response body chunk by chunk with the platform default charset into one string;
	 * if cancel was set, the result becomes UPLOAD_STOP without the body.
	 */
	private void readUpload() {
		new Thread( new Runnable() {
			@Override
			public void run() {
				int chunkSize = 1024 * 4;
				byte[] buffer = new byte[chunkSize];
				String body = "";

				try {
					int count = 0;

					while ((count = input.read(buffer)) > 0) {
						body += new String(buffer, 0, count);

						if(count >= chunkSize) buffer = new byte[chunkSize += 1024 * 4];
					}

					closeStreams();

					if(cancelled) listener.onFinished(Worker.this, false, null, DownloadTask2.State.UPLOAD_STOP);
					else listener.onFinished(Worker.this, false, body, DownloadTask2.State.UPLOADED);

				} catch (IOException e) {
					e.printStackTrace();

					closeStreams();

					listener.onFinished(Worker.this, resumed, null, DownloadTask2.State.UPLOAD_READ_WRITE_ERROR);
				}
			}
		}).start();
	}

	/**
	 * Fields stay -1 when the matching header is absent.
	 */
	public static class Response {
		public String contentType;
		public long contentLength = -1, sizeAll = -1, rangeStart = -1, rangeEnd = -1;

		public Response(HttpResponse response) {
			Header typeHeader = response.getFirstHeader("Content-Type");
			Header lengthHeader = response.getFirstHeader("Content-Length");
			Header rangeHeader = response.getFirstHeader("Content-Range");

			if(typeHeader != null) contentType = typeHeader.getValue();
			if(lengthHeader != null) contentLength = Long.parseLong(lengthHeader.getValue());

			if(rangeHeader != null) {
				String value = rangeHeader.getValue();

				// Example: "bytes 0-1/5000" gives sizeAll 5000, rangeStart 0 and rangeEnd 1.
				String[] items = value.split("/");

				String[] bytes = items[0].replace("bytes ", "").split("-");

				sizeAll = Long.parseLong(items[1]);
				rangeStart = Long.parseLong(bytes[0]);
				rangeEnd = Long.parseLong(bytes[1]);
			}
			else {
				// Without Content-Range the body is the whole resource, so the total equals
				// Content-Length.
				sizeAll = contentLength;
			}
		}

		@Override
		public String toString() {
			return "contentType: " + contentType +
					", contentLength: " + contentLength +
					", sizeAll: " + sizeAll +
					", start: " + rangeStart +
					", end: " + rangeEnd;
		}
	};

	/**
	 * Returns the parsed headers once the copy thread has started, or null after a failure has
	 * already been reported; offset is the segment's first byte, downloaded is the count already
	 * written after it, and end is the last byte or -1 for no Range header.
	 */
	public Response download(final URL url, File file, int timeout, final long downloaded,
							 final long offset, final long end, String contentTypeFilter) {

		transferred = downloaded;
		state = DownloadTask2.State.DOWNLOADING;
		this.url = url;
		this.file = file;
		this.timeout = timeout;
		// Fields keep the arguments so retry can repeat the same request; start holds the
		// downloaded count, not a byte position.
		this.start = downloaded;
		this.offset = offset;
		this.end = end;
		this.contentTypeFilter = contentTypeFilter;

		try {
			// Mode "rw" creates the file if needed and keeps existing bytes, so all segments write
			// into one shared file.
			output = new RandomAccessFile(file, "rw");
		} catch (IOException e1) {
			e1.printStackTrace();
			closeStreams();
			listener.onFinished(this, false, null, DownloadTask2.State.DOWNLOAD_FILE_CREATE_FAIL);
			return null;
		}

		try {
			request = new HttpGet( url.toURI());

			if (end != -1) {
				// Example: offset 333, downloaded 100 and end 665 send bytes=433-665.
				Header rangeHeader = new BasicHeader("Range", "bytes=" + (offset + downloaded) + "-" + end);
				request.addHeader(rangeHeader);
			}

			final HttpParams params = new BasicHttpParams();
			// The same timeout, in milliseconds, bounds connecting and each socket read.
			HttpConnectionParams.setConnectionTimeout(params, timeout);
			HttpConnectionParams.setSoTimeout(params, timeout);

			HttpClient client = new DefaultHttpClient(params);
			HttpResponse response = client.execute(request);
			input = response.getEntity().getContent();

			int status;

			if ((status = response.getStatusLine().getStatusCode()) >= 200 && status < 300) {
				Response r = new Response(response);

				// A mismatched type falls through to the DOWNLOAD_READ_WRITE_ERROR report at the
				// end.
				if(contentTypeFilter != null && contentTypeFilter.equals(r.contentType) == false) {
					// content type differs from the expected one; reported as an error below
				}
				else {
					totalSize = r.contentLength;

					// A partial response is written at its requested position; a full response
					// resets the count and writes from byte 0.
					if (r.contentLength != r.sizeAll) {
						resumed = true;
						writeFrom(offset + downloaded);
						return r;
					}

					transferred = 0;
					resumed = false;
					writeFrom(0);

					return r;
				}
			} else if (status == 404) {
				listener.onFinished(this, false, null, DownloadTask2.State.DOWNLOAD_SOURCE_NOT_FOUND);
				return null;
			}
		}
		catch (IOException | URISyntaxException e) {
			e.printStackTrace();

			closeStreams();

			// ConnectTimeoutException covers only connection setup, so a read timeout ends as a
			// read/write error.
			if(e instanceof ConnectTimeoutException)
				listener.onFinished(this, false, null, DownloadTask2.State.DOWNLOAD_TIMEOUT);
			else listener.onFinished(this, false, null, DownloadTask2.State.DOWNLOAD_READ_WRITE_ERROR);

			return null;
		}

		listener.onFinished(this, false, null, DownloadTask2.State.DOWNLOAD_READ_WRITE_ERROR);

		return null;
	}

	/**
	 * Builds the multipart body and sends it on the calling thread; on 200, 201 or 202 it hands
	 * the response body to readUpload, and any other status ends as UPLOAD_READ_WRITE_ERROR.
	 */
	public Response upload(URL url, final ArrayList<DownloadTask2.FormPart> parts, int timeout) {
		transferred = 0;
		state = DownloadTask2.State.UPLOADING;
		this.url = url;
		this.timeout = timeout;

		try {
			HttpPost request = new HttpPost( url.toURI());

			final HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, timeout);
			HttpConnectionParams.setSoTimeout(params, timeout);

			final DefaultHttpClient client = new DefaultHttpClient(params);
			
			ArrayList<FormBodyPart> parts2 = new ArrayList<FormBodyPart>();

			if(parts != null) {
				totalSize = 0;

				for (final DownloadTask2.FormPart part : parts) {
					switch (part.type) {
						case HTTP_BODY_STRING:
							parts2.add(new FormBodyPart(part.name, new StringBody(part.value, ContentType.TEXT_PLAIN)));
							break;
						case HTTP_BODY_FILE:
							if (part.file.exists() == false) {
								closeStreams();
								listener.onFinished(this, false, null, DownloadTask2.State.UPLOAD_SOURCE_NOT_FOUND);

								return null;
							}

							totalSize += part.file.length();

							// Inserting at 0 puts file parts before all string parts and reverses
							// their order: parts s1, f1, f2 are sent as f2, f1, s1.
							parts2.add(0, new FormBodyPart(part.name, new FileBody(part.file, ContentType.DEFAULT_BINARY, part.fileName) {
								@Override
								public void writeTo(OutputStream out) throws IOException {
									byte[] tempBytes = new byte[1024 * 4];
									InputStream inputStream = new FileInputStream(part.file);

									try {
										while (cancelled == false) {
											int readLen = inputStream.read(tempBytes);

											if (readLen < 0) {
												break;
											} else {
												out.write(tempBytes, 0, readLen);
												transferred += readLen;
											}
										}

										if(cancelled)
											client.getConnectionManager().shutdown();
									}
									finally {
										inputStream.close();
									}
								}
							}));
							break;
					}
				}
			}
			
			MultipartEntity entity = new MultipartEntity();
			for (FormBodyPart part : parts2)
				entity.addPart(part);
			
			request.setEntity( entity);
			
			HttpResponse response = client.execute(request);
			
			input = response.getEntity().getContent();

			int status;

			if ((status = response.getStatusLine().getStatusCode()) == 200 || status == 201 || status == 202) {
				Response r = new Response( response);
				totalSize = r.contentLength;
				resumed = false;
				readUpload();
				return r;
			}
		} catch (IllegalStateException e) {
			// Treated as a stop rather than an error.
			closeStreams();
			listener.onFinished(this, false, null, DownloadTask2.State.UPLOAD_STOP);
			return null;
		} catch (IOException | URISyntaxException e) {
			e.printStackTrace();
			
			closeStreams();
			
			if(e instanceof ConnectTimeoutException) {
				listener.onFinished(this, false, null, DownloadTask2.State.UPLOAD_TIMEOUT);
				return null;
			}
		}

		closeStreams();
		listener.onFinished(this, false, null, DownloadTask2.State.UPLOAD_READ_WRITE_ERROR);
		return null;
	}

	/**
	 * Runs on a new thread and only while the state is still DOWNLOAD_SOURCE_NOT_FOUND, repeating
	 * the stored range.
	 */
	public void retry() {
		new Thread(new Runnable() {
			public void run() {
				if(state == DownloadTask2.State.DOWNLOAD_SOURCE_NOT_FOUND) download(url, file, timeout, start, offset, end, contentTypeFilter);
			}
		}).start();
	}
	
	/**
	 * Only sets the flag; the download copy loop and the upload writeTo stop at their next check.
	 */
	public void cancel() {
		cancelled = true;
	}
}
