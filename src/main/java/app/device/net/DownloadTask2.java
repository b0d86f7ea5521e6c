/*
 * Runs one HTTP transfer: either a download split into byte-range segments whose progress can be
 * resumed, or a multipart upload. configureDownload or configureUpload fills the settings, prepare
 * checks the local files, and start launches a first Worker at index -1 on its own thread. For
 * downloads that worker fetches a two-byte range as a probe, unless a single non-resumable segment
 * is asked for, in which case it fetches the whole body. When a partial probe reports DOWNLOADED,
 * onWorkerState replaces it with segment workers whose ranges come from Ranges, which keeps them
 * in SharedPreferences so a later run can resume. A monitor thread polls every worker's counters
 * under the workers lock every 100 ms, and listener calls are posted through
 * NetworkManager.runOnMainThread.
 */
package app.device.net;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import app.wifi.NetworkManager;

public class DownloadTask2 {

	/**
	 * Called with the task's tag; progress and size are byte counts, size is -1 when unknown, and
	 * zero progress with size -1 marks a failure or stop reported before any bytes were counted.
	 */
	public interface ProgressListener {
		public void onProgress( DownloadTask2 task, Object tag, long progress, long size, State state );
	}
	
	/**
	 * Receives the response body of a successful upload, as decoded by Worker.readUpload.
	 */
	public interface BodyListener {
		public void onBody(String body);
	}
	
	public static enum State {
		IDLE,
		DOWNLOADING,
		DOWNLOADED,
		DOWNLOAD_STOP,
		DOWNLOAD_FILE_CREATE_FAIL,
		DOWNLOAD_READ_WRITE_ERROR,
		DOWNLOAD_SOURCE_NOT_FOUND,
		DOWNLOAD_TIMEOUT,
		UPLOADING,
		UPLOADED,
		UPLOAD_STOP,
		UPLOAD_READ_WRITE_ERROR,
		UPLOAD_SOURCE_NOT_FOUND,
		UPLOAD_TIMEOUT
	};
	
	/**
	 * One multipart field: type selects whether value or file is used, and a file is sent under
	 * fileName; Worker.upload places file parts ahead of string parts.
	 */
	public static class FormPart {
		enum BodyType { HTTP_BODY_STRING, HTTP_BODY_FILE};
		BodyType type;
		String name, value, fileName;
		File file;
	}
	
	/**
	 * Set by either configure method; start does nothing while it is null, so configure must run
	 * before start.
	 */
	private DownloadTask2 owner;

	/**
	 * 0 selects download and 1 selects upload; prepare, start and the monitor each branch on it.
	 */
	private int mode;
	
	private URL url;
	private Object tag;
	
	/**
	 * Holds the probe worker (index -1) first, then, once the probe finishes, the segment workers
	 * at indexes 0 to count-1 in order, so a segment's list position equals its index; every
	 * access holds this list's lock, and stop also holds it while setting stopped.
	 */
	private final ArrayList<Worker> workers = new ArrayList<Worker>();
	
	// for download
	private File file;
	/**
	 * Requested number of segments; onWorkerState uses 1 instead when the reported size is under
	 * 512 KB.
	 */
	private int segmentCount;
	/**
	 * Content-Type of the probe response; each segment worker passes it as a filter, so a segment
	 * whose response has another type ends with DOWNLOAD_READ_WRITE_ERROR.
	 */
	private String contentType;
	private boolean resume;
	
	private Ranges ranges;
	/**
	 * Total byte length from the probe (the Content-Range total or Content-Length), or for uploads
	 * the sum of file-part lengths; -1 when unknown.
	 */
	private long size = -1;

	// for upload
	private ArrayList<FormPart> parts;
	private BodyListener bodyListener;

	private boolean stopped = false;
	/**
	 * Set by stop; when the last segment ends with DOWNLOAD_STOP, the partial file and its saved
	 * ranges are deleted.
	 */
	private boolean deleteOnStop = false;
	
	private int timeout;
	private Thread monitorThread;

	private SharedPreferences prefs;
	
	private ProgressListener progressListener;

    /**
     * The "downloadCache" preferences hold the saved segment ranges used by Ranges.
     */
    public DownloadTask2(Context context, ProgressListener progressListener) {
    	this.progressListener = progressListener;
    	prefs = context.getSharedPreferences("downloadCache", Context.MODE_PRIVATE);
    }

	/**
	 * progress, size and state are captured now, but tag is read only when the posted Runnable
	 * runs; nothing is sent when no listener was given.
	 */
	private void notifyProgress(final long progress, final long size, final State state) {
		if (progressListener == null) return;

		NetworkManager.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				progressListener.onProgress(DownloadTask2.this, tag, progress, size, state);
			}
		});
	}
    
	/**
	 * A worker at index -1 that did not get a partial response (a whole-body GET, an upload, or an
	 * early failure) is final, so its state is reported directly and any upload body goes to
	 * bodyListener; a partial probe and every segment worker go through onWorkerState.
	 */
	private Worker.Listener workerListener = new Worker.Listener() {
		@Override
		public void onFinished(Worker worker, boolean resumed, final String body, State state) {
			if( worker.index == -1 && ! resumed) {
				notifyProgress(worker.transferred, size, worker.state = state);

				if(body != null && bodyListener != null) {
					NetworkManager.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							bodyListener.onBody(body);
						}
					});
				}
			}
			else onWorkerState(worker, state);
		}
	};

	/**
	 * Per-segment downloaded count, first byte and last byte, saved under a key that joins URL,
	 * file path and content length, so a changed length starts the download over.
	 */
	private class Ranges {
		public long[] downloaded, starts, ends;

		private String key;

		public Ranges(URL url, File file, int count, long contentLength, boolean resumeDownload) {
			downloaded = new long[count];
			starts = new long[count];
			ends = new long[count];

			key = url.toString() + file.getAbsolutePath() + contentLength;

			String ranges = prefs.getString(key, "");
			// Stored text is "downloaded,start,end," for each segment; split drops the trailing
			// empty item, so three segments give nine items.
			String[] items = ranges.split(",");

			// Saved ranges are reused only when the file still exists, resume was asked for and
			// the segment count matches; otherwise the file is removed and the ranges are
			// recomputed.
			if(file.exists() && resumeDownload && items.length / 3 == count) {
				for(int index=0; index < count; index++) {
					downloaded[index] = Long.parseLong(items[index * 3 + 0]);
					starts[index] = Long.parseLong(items[index * 3 + 1]);
					ends[index] = Long.parseLong(items[index * 3 + 2]);
				}
				return;
			}

			clearRanges();

			if(file.exists()) file.delete();

			// Even split with the remainder on the last segment: 1000 bytes in 3 gives starts 0,
			// 333, 666 and ends 332, 665, 999.
			long length = contentLength / count;

			for(int index=0; index < count; index++) {
				downloaded[index] = 0;

				starts[index] = length * index;
				ends[index] = index == count - 1 ? contentLength-1 : length * (index+1)-1;
			}
		}

		public void clearRanges()  {
			prefs.edit().remove(key).apply();
		}

		public void saveRanges(long[] downloaded) {
			// A snapshot with a different segment count is ignored.
			if(this.downloaded.length != downloaded.length) return;

			this.downloaded = downloaded;

			String ranges = "";

			for(int index=0; index < this.downloaded.length; index++)
				ranges += "" + this.downloaded[index] + "," + starts[index] + "," + ends[index] + ",";

			prefs.edit().putString(key, ranges).apply();
		}
	}

	/**
	 * For the probe, DOWNLOADED starts the segment phase and any other state is final; for a
	 * segment, a notification goes out only once no segment is still idle or downloading.
	 */
	private void onWorkerState(Worker worker, State state) {
		if(worker.index == -1) {
			if(state == State.DOWNLOADED) {
				synchronized (workers) {
					// stop may have run while the probe was in flight; the segments are then never
					// started.
					if(stopped) {
						notifyProgress(0, -1, State.DOWNLOAD_STOP);
						return ;
					}

					workers.remove(0);

					int count = segmentCount;
					// Example: a size of 300000 is under 524288, so one segment covers bytes 0 to
					// 299999; a size of -1 also gives one segment.
					if(size < 512 * 1024) count = 1;

					ranges = new Ranges(url, file, count, size, resume);

					for(int index=0; index < count; index++)
						workers.add(new Worker(index, workerListener));

					// Each segment thread asks for bytes from its start plus its saved downloaded
					// count, so resumed segments skip bytes already written.
					for(int index=0; index < workers.size(); index++) {
						final Worker w = workers.get(index);
						final long downloaded = ranges.downloaded[index];
						final long start = ranges.starts[index];
						final long end = ranges.ends[index];

						new Thread(new Runnable() {
							public void run() {
								w.download(url, file, timeout, downloaded, start, end, contentType);
							}
						}).start();
					}
				}

				// Called after the lock is released; if the monitor is already running,
				// startMonitor returns at once.
				startMonitor();
			}
			else notifyProgress(worker.transferred, size, worker.state = state);
		}
		else {
			synchronized (workers) {
				long transferred = 0;

				worker.state = state;

				// Completion needs every segment DOWNLOADED; the scan stops at the first one that
				// is not, and a DOWNLOAD_SOURCE_NOT_FOUND segment met first is retried instead of
				// reporting. Saved ranges are cleared only on full completion.
				if(state == State.DOWNLOADED) {
					for(Worker w : workers)  {
						if(w.state == State.DOWNLOAD_SOURCE_NOT_FOUND) {
							w.retry();
							return ;
						}
						else if(w.state != State.DOWNLOADED) return ;
						transferred += w.transferred;
					}

					ranges.clearRanges();
				}
				else {
					for(Worker w : workers)  {
						if((w.state == State.IDLE || w.state == State.DOWNLOADING)) return ;
						transferred += w.transferred;
					}

					if (state == State.DOWNLOAD_STOP && deleteOnStop) {
						file.delete();
						transferred = 0;

						if( ranges != null) ranges.clearRanges();
					}
				}

				notifyProgress(transferred, size, state);
			}
		}
	}

	/**
	 * Runs until a pass finds no worker downloading or uploading, or finds stopped set, then
	 * clears monitorThread so it can be started again; a pass that sees an IDLE worker reports
	 * nothing.
	 */
	private void startMonitor() {
		if(monitorThread != null) return ;

		monitorThread = new Thread( new Runnable() {
			public void run() {
				try {
					while(true) {
						long[] downloaded = null;
						long progress = 0;
						boolean idle = false;
						boolean working = false;

						synchronized (workers) {

							// Indexed by segment index; the probe worker (index -1) adds only to
							// progress.
							downloaded = new long[workers.size()];

							for (Worker w : workers) {
								if(w.index == -1) progress += w.transferred;
								else progress += downloaded[w.index] = w.transferred;

								if(w.state == State.IDLE) {
									idle = true;
									break;
								}

								if(working == false &&
										(w.state == State.DOWNLOADING || w.state == State.UPLOADING))
									working = true;
							}
						}

						// while a worker is still idle, wait without reporting
						if(idle == false) {
							if(stopped || working == false) {
								monitorThread = null;
								return ;
							}

							// Download passes also save the segment counts, so an interrupted
							// download resumes from the last 100 ms snapshot.
							if(mode == 0) {
								if(ranges != null) ranges.saveRanges(downloaded);

								notifyProgress(progress, size, State.DOWNLOADING);
							}
							else if(mode == 1) notifyProgress(progress, size, State.UPLOADING);
						}
						
						Thread.sleep( 100);
					}
				}
				catch( InterruptedException e ){}
			}
		});
		
		monitorThread.start();
	}

	/**
	 * Returns this so prepare and start can be chained; resume makes prepare keep an existing file
	 * and lets Ranges reuse saved progress.
	 */
	public DownloadTask2 configureDownload(int count, URL url, Object tag, File file, boolean resume,
										   int timeout) {
		owner = this;
		mode = 0;

		segmentCount = count;
		this.url = url;
		this.tag = tag;

		this.file = file;
		this.resume = resume;
		this.timeout = timeout;

		return this;
	}

	public DownloadTask2 configureUpload(URL url, Object tag, ArrayList<FormPart> parts, int timeout, BodyListener bodyListener) {
		owner = this;
		mode = 1;

		this.url = url;
		this.tag = tag;

		this.parts = parts;
		this.timeout = timeout;
		this.bodyListener = bodyListener;
		return this;
	}
	
	/**
	 * Marks the task stopped and sets each worker's cancel flag under the lock; workers end their
	 * copy loops at the next check and report a stop state, which the listener or onWorkerState
	 * forwards.
	 */
	public void stop( boolean deleteOnStop ) {
		this.deleteOnStop = deleteOnStop;

		synchronized (workers) {
			stopped = true;

			for (int index = 0; index < workers.size(); index++)
				workers.get(index).cancel();
		}
 	}

	/**
	 * Returns false after reporting the failure state when the download's parent directory cannot
	 * be created or an upload file is missing; without resume, an existing download file is
	 * deleted.
	 */
	public boolean prepare() {
		if (mode == 0) {
			File directory = file.getParentFile();

			if (directory.exists() == false && directory.mkdirs() == false) {
				notifyProgress(0, -1, State.DOWNLOAD_FILE_CREATE_FAIL);
				return false;
			} else if (resume == false && file.exists()) file.delete();

			return true;
		} else if (mode == 1) {
			if (parts != null) {
				for (FormPart part : parts) {
					if (part.type == FormPart.BodyType.HTTP_BODY_FILE) {
						if (part.file.exists() == false) {
							notifyProgress(0, -1, State.UPLOAD_SOURCE_NOT_FOUND);
							return false;
						}
					}
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Network work runs on new threads; start itself only sets up state under the lock and
	 * returns.
	 */
	public void start() {
		if (owner == null) return;
		
		synchronized (workers) {
			Worker worker = new Worker(-1, workerListener);
			workers.add(worker);

			if (mode == 0) {
				if (stopped) {
					notifyProgress(0, -1, State.DOWNLOAD_STOP);
					return;
				}

				new Thread(new Runnable() {
					public void run() {
						// end 1 requests bytes 0-1 as a probe; end -1 sends no Range header, so a
						// single non-resumable segment downloads the whole body through this
						// worker.
						Worker.Response response = worker.download(url, file, timeout, 0, 0, (segmentCount == 1 && !resume) ? -1 : 1, null);

						if (response == null) {
							size = -1;
						} else {
							size = response.sizeAll;

							contentType = response.contentType;

							// No Content-Range means the whole body is arriving through the probe,
							// so the monitor starts here; with a range, the segment phase starts
							// it.
							if(response.rangeEnd == -1) startMonitor();
						}
					}
				}).start();
			} else if (mode == 1) {
				if (stopped) {
					notifyProgress(0, -1, State.UPLOAD_STOP);
					return;
				}

				if (parts != null) {
					// Only file parts count toward size, and string fields add nothing: files of
					// 1000 and 2500 bytes give 3500.
					size = 0;

					for (FormPart part : parts) {
						if (part.type == FormPart.BodyType.HTTP_BODY_FILE)
							size += part.file.length();
					}
				}

				new Thread(new Runnable() {
					public void run() {
						worker.upload(url, parts, timeout);
					}
				}).start();

				startMonitor();
			}
		}
	}
}
