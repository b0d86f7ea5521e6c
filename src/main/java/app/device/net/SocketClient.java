/*
 * Wraps one TCP connection: connect opens it on a worker thread and waits up to a timeout, a
 * reader thread pushes received bytes to the DataListener, write sends on the caller's thread, and
 * disconnect closes the streams and the socket. Each connect replaces the shared fields, so a
 * reader compares its captured stream with the current one before acting. The CloseListener fires
 * only when the reader sees end of stream or a SocketException on a connection still marked
 * connected, never from close().
 */
package app.device.net;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public class SocketClient {
	private Socket socket;
	private OutputStream outputStream;
	private InputStream inputStream;
	private int port;
	private boolean connected;

	/**
	 * Synchronized so that a reader-triggered and a caller-triggered disconnect cannot interleave;
	 * each field is nulled before closing, so write and the reader see null at once.
	 */
	private synchronized void disconnect(boolean call)
	{
		connected = false;
		InputStream inputStream_ref = inputStream;
		inputStream = null;
		if(inputStream_ref != null)
		{
			try
			{
				inputStream_ref.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		OutputStream outputStream_ref = outputStream;
		outputStream = null;
		if(outputStream_ref != null)
		{
			try
			{
				outputStream_ref.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		Socket socket_ref = socket;
		socket = null;
		if(socket_ref != null)
		{
			try
			{
				socket_ref.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		port = 0;
		if(call && closeListener != null)
			closeListener.onClosed();
	}

	private void startReading()
	{
		// The stream of the connection this reader serves. Once that connection is closed, a newer
		// one may already hold the fields, so this reader stops and leaves it alone.
		final InputStream own = inputStream;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					int minLen = 4096;
					byte[] data = new byte[minLen];
					while(true)
					{
						InputStream inputStream_ref = inputStream;
						if(inputStream_ref == null || inputStream_ref != own)
							break;
						// Blocks until data arrives; -1 at end of stream falls through to the
						// disconnect below.
						int readCnt = inputStream_ref.read(data, 0, data.length);
						if(readCnt > 0)
						{
							// The listener receives the shared buffer, which the next read
							// overwrites unless it grows, so the bytes are valid only during
							// onData; e.g. a full 4096-byte read grows it to 8192, and the next
							// full read to 12288.
							if(dataListener != null)
								dataListener.onData(data, 0, readCnt);
							// grow the buffer when it was filled completely
							if(readCnt >= minLen)
							{
								minLen += 4096;
								data = new byte[minLen];
							}
							continue;
						}
						// The listener is notified only when this connection is still the current one
						// and marked as connected. After that the nulled stream ends the loop.
						if(inputStream == own)
							disconnect(connected);
					}
				}
				catch (IOException e)
				{
					if(e instanceof SocketException)
					{
						if(inputStream == own)
							disconnect(connected);
					}
					else
						e.printStackTrace();
				}
			}
		}).start();
	}

	public void close()
	{
		disconnect(false);
	}

	private DataListener dataListener;
	public interface DataListener
	{
		public void onData(byte[] data, int off, int len);
	}
	public void setDataListener(DataListener listener)
	{
		dataListener = listener;
	}

	private CloseListener closeListener;
	public interface CloseListener
	{
		public void onClosed();
	}
	public void setCloseListener(CloseListener listener)
	{
		closeListener = listener;
	}

	public boolean connect(final String host, final int port, final int timeoutSec)
	{
		final WaitLatch latch = new WaitLatch();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Socket socket_ref = new Socket(host, port);
					socket = socket_ref;
					// When the wait has already finished, the late socket is closed instead of
					// used.
					if(!latch.isDone())
					{
						outputStream = socket_ref.getOutputStream();
						inputStream = socket_ref.getInputStream();
						// The port parameter shadows the field, hence the explicit outer
						// reference.
						SocketClient.this.port = port;
						connected = true;
						startReading();
						latch.pause();
					}
					else
						close();
				}
				catch (IOException e)
				{
					// close passes false, so a failed connect never calls the CloseListener.
					close();
					if(!latch.isDone())
						latch.resume();
				}
			}
		}).start();
		latch.awaitTimeout(timeoutSec);
		// True only when the worker reached latch.pause() after setting up the streams.
		if(!latch.isPaused())
		{
			Log.w("FNSocket", (latch.isTimedOut() ? "failed to connect to " + host + " (port " + port + ") timeout (" + timeoutSec + " sec)" :  "failed to connect to " + host + " (port " + port + ")"));
			return false;
		}
		return true;
	}

	public boolean write(byte[] data, int off, int len)
	{
		// A local copy keeps a concurrent disconnect from nulling the stream between the check and
		// the write.
		OutputStream outputStream_ref = outputStream;
		if(outputStream_ref == null)
			return false;
		try
		{
			outputStream_ref.write(data, off, len);
			outputStream_ref.flush();
			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 0 before connect and after disconnect.
	 */
	public int getPort()
	{
		return port;
	}
}
