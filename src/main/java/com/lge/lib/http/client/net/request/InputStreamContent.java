/*
 * Sends an InputStream, or a byte range of it, as a request body. It copies the stream to the
 * connection's output stream in buffered chunks and reports each chunk's size to an
 * IStreamCallback. The range constructors also size the copy buffer from the range length. Calling
 * setContentEncoding("gzip") switches the length to -1 for chunked streaming and creates a thread
 * pool. writeTo then compresses on a pool thread into a pipe while the calling thread drains the
 * pipe to the connection; plain copies run entirely on the caller's thread.
 */
package com.lge.lib.http.client.net.request;

import com.lge.lib.http.client.exception.IllegalArgumentException;
import com.lge.lib.http.client.unit.MimeType;
import com.lge.lib.http.client.util.LibRestClientLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

/**
 * Http content (InputStream)
 */
public class InputStreamContent extends HttpContent {
	/**
	 * Size of the read buffer, the pipe and the gzip worker buffer; only the start/end constructor
	 * changes it.
	 */
	protected int OUTPUT_BUFFER_SIZE = 10240; // 10KB
	private long length = -1;
	/**
	 * start and end stay -1 unless the range constructor sets them, and in that case both writers
	 * copy to end of stream.
	 */
	private long start = -1;
	private long end = -1;
	private BlockingQueue<Runnable> queue = null;
	private ThreadPoolExecutor executor = null;
	final int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();

	private InputStream content = null;

	/**
	 * Constructor
	 * @param fileStream InputStream to send to the server
	 * @param start start index on the http request content
	 * @param end end index on the http request content
	 * @param contentType http content type
	 * @throws IllegalArgumentException - If there is an exception occurs.
	 */
	public InputStreamContent(InputStream fileStream, long start, long end, String contentType)
			throws IllegalArgumentException {
		if(fileStream == null) {
			throw new IllegalArgumentException("Invalid InputStream");

		} else if(end < 0 || start < 0 || end < start) {
			throw new IllegalArgumentException("Invalid start or end index");

		}
		content = fileStream;
		// The range is half-open, so start 100 and end 350 cover 250 bytes.
		this.length = end - start;
		this.start = start;
		this.end = end;

		if(contentType != null) {
			setContentType(contentType);
		}

		// Contents below 100KB keep the default buffer size
		if(length <= 0 || length >= 102400) {
			// Ranges from 100KB up to 15MB use 100KB, while a zero-length range or 15MB and more
			// use 1MB. For example, end - start = 5242880 gives 100KB and 20971520 gives 1MB.
			if(length > 0 && length < 15728640) {
				OUTPUT_BUFFER_SIZE = 100 * 1024; // 100KB
			} else {
				OUTPUT_BUFFER_SIZE = 1024 * 1024; // 1MB
			}
		}
	}

	/**
	 * Constructor
	 * @param fileStream InputStream to send to the server
	 * @param length InputStream length - the number of contents
	 * @param contentType http content type
	 * @throws IllegalArgumentException - If there is an exception occurs.
	 */
	public InputStreamContent(InputStream fileStream, long length, String contentType)
			throws IllegalArgumentException {
		if(fileStream == null) {
			throw new IllegalArgumentException("Invalid InputStream");
		}
		content = fileStream;
		// No range check is made here: any length, including a negative one, is stored, and start
		// and end stay -1.
		this.length = length;

		if(contentType != null) {
			setContentType(contentType);
		}

	}

	/**
	 * Constructor
	 * @param fileStream InputStream to send to the server
	 * @throws IllegalArgumentException - If there is an exception occurs.
	 */
	public InputStreamContent(InputStream fileStream) throws IllegalArgumentException {
		// Length -1 marks the size as unknown.
		this(fileStream, -1);
	}

	/**
	 * Constructor
	 * @param fileStream InputStream to send to the server
	 * @param length InputStream length - the number of contents
	 * @throws IllegalArgumentException - If there is an exception occurs.
	 */
	public InputStreamContent(InputStream fileStream, long length)
			throws IllegalArgumentException {
		this(fileStream, length, MimeType.APPLICATION_OCTET_STREAM.toString());
	}

	/**
	 * Constructor
	 * @param fileStream InputStream to send to the server
	 * @param start start index on the http request content
	 * @param end end index on the http request content
	 * @throws IllegalArgumentException - If there is an exception occurs.
	 */
	public InputStreamContent(InputStream fileStream, long start, long end)
			throws IllegalArgumentException {
		this(fileStream, start, end, MimeType.APPLICATION_OCTET_STREAM.toString());
	}

	@Override
	public long getContentLength() {
		return length;
	}

	@Override
	public InputStream getContent() {
		return content;
	}

	@Override
	public void setContentEncoding(String contentEncoding)
			throws IOException {
		if(contentEncoding == null) {
			LibRestClientLog.W("Invalid contentEncoding");
			return;
		}

		mContentEncoding = contentEncoding;

		if(contentEncoding.equalsIgnoreCase("gzip")) {
			// The compressed size cannot be known in advance, so the length is reset to -1.
			length = -1; // Do chunked streaming mode
			queue = new LinkedBlockingQueue<Runnable>();
			// A fixed pool with one thread per core and an unbounded queue; writeToGzip cannot run
			// without it.
			executor = new ThreadPoolExecutor(NUMBER_OF_CORES, NUMBER_OF_CORES, 30, TimeUnit.SECONDS, queue);
		}
	}

	@Override
	public void writeTo(OutputStream outStream, IStreamCallback callback)
			throws IOException {
		if(outStream == null) {
			throw new IOException("Invalid OutputStream");
		}

		if(mContentEncoding != null && mContentEncoding.equalsIgnoreCase("gzip")) {
			writeToGzip(outStream, callback);

		} else {
			writeToNormal(outStream, callback);

		}

		if(content != null) {
			LibRestClientLog.D("\n====== Http Request Body START ======\n" +
					"<<<<< InputStreamContent >>>>>" +
					"\n====== Http Request Body END ======\n");
		}
	}

	private void writeToNormal(OutputStream outStream, IStreamCallback callback)
			throws IOException {
		LibRestClientLog.D("writeToNormal");
		BufferedInputStream inStream = new BufferedInputStream(content);
		byte[] buffer = new byte[OUTPUT_BUFFER_SIZE];
		int read = -1;
		// Range mode needs end > start >= 0; otherwise the whole stream is copied until end of
		// stream.
		if(start >= 0 && end > 0 && end > start) {
			if(start > 0) skip(inStream, start);

			long remaining = (end - start);
			while(remaining > 0) {
				// Reads at most the bytes still owed in the range, so the last chunk stops exactly
				// at end; a read of 0 simply loops again.
				read = inStream.read(buffer, 0, (int) Math.min(OUTPUT_BUFFER_SIZE, remaining));
				if(read > 0) {
					outStream.write(buffer, 0, read);
					remaining -= read;

					if(callback != null) {
						// The callback gets each chunk's size, not a running total.
						callback.onStreaming(read);
					}
				} else if(read == -1) {
					break;
				}
			}
		} else {
			while((read = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, read);

				if(callback != null) {
					callback.onStreaming(read);
				}
			}
		}
	}

	/**
	 * skip may pass fewer bytes than asked, so it is repeated; a skip of 0 reads one byte instead,
	 * and end of stream stops it.
	 */
	private static void skip(InputStream in, long count) throws IOException {
		while(count > 0) {
			long skipped = in.skip(count);
			if(skipped <= 0 && in.read() == -1) break;
			count -= Math.max(skipped, 1);
		}
	}

	private void writeToGzip(OutputStream outStream, final IStreamCallback callback)
			throws IOException {
		LibRestClientLog.D("writeToGzip");

		final BufferedInputStream inStream = new BufferedInputStream(content);
		byte[] buffer = new byte[OUTPUT_BUFFER_SIZE];
		int read;

		PipedOutputStream pipeOut = new PipedOutputStream();
		// The pool thread writes compressed bytes into pipeOut while this thread reads pipeIn.
		// Piped streams need two threads, because a single thread filling a full pipe would block
		// forever.
		PipedInputStream pipeIn = new PipedInputStream(pipeOut, OUTPUT_BUFFER_SIZE);

		final GZIPOutputStream gzipOut = new GZIPOutputStream(pipeOut);
		// A read failure on the pool thread, rethrown below once the pipe is drained.
		final IOException[] readError = new IOException[1];
		Runnable gzipRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					int read = -1;
					byte[] gzipBuffer = new byte[OUTPUT_BUFFER_SIZE];

					if(start >= 0 && end > 0 && end > start) {
						if(start > 0) skip(inStream, start);
						long remaining = (end - start);
						while(remaining > 0) {
							read = inStream.read(gzipBuffer, 0, (int) Math.min(OUTPUT_BUFFER_SIZE, remaining));
							if(read != -1) {
								gzipOut.write(gzipBuffer, 0, read);
								remaining -= read;

							} else {
								break;

							}
						}

					} else {
						while((read = inStream.read(gzipBuffer)) != -1) {
							gzipOut.write(gzipBuffer, 0, read);
						}

					}

				} catch(IOException e) {
					LibRestClientLog.E(e);
					readError[0] = e;
				} finally {
					try {
						// Closing gzipOut writes the gzip trailer and closes pipeOut, which lets
						// pipeIn.read return -1 and ends the loop below.
						gzipOut.flush();
						gzipOut.close();
					} catch(IOException e) {
						LibRestClientLog.E(e);
					}
				}
			}
		};

		try {
			if(executor == null || queue == null) {
				// Without a prior setContentEncoding("gzip") there is no executor; this
				// IOException is logged below and passed on, so nothing is sent.
				throw new IOException("Cannot execute Runnable. Invalid ThreadPoolExecutor state.");

			}
			executor.execute(gzipRunnable);

			while((read = pipeIn.read(buffer)) != -1) {
				outStream.write(buffer, 0, read);

				if(callback != null) {
					// Progress counts compressed bytes, not source bytes.
					callback.onStreaming(read);
				}
			}
			// The trailer is written even after a failed read, so the body would look complete.
			if(readError[0] != null) {
				throw readError[0];
			}

		} catch(IOException e) {
			LibRestClientLog.E(e);
			throw e;

		} finally {
			pipeIn.close();
			if(executor != null) {
				// The pool is shut down after one write, so another gzip writeTo needs
				// setContentEncoding("gzip") to be called again first.
				executor.shutdown();
			}
		}
	}
}
