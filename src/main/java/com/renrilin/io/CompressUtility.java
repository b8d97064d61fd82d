package com.renrilin.io;

import com.renrilin.utils.Stopwatch;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;

/**
 * Compress/Uncompress input bytes with GZIP streams or with Deflater/Inflater.
 * 
 */
public class CompressUtility {
	/**
	 * These are the two gzip header bytes read low byte first, so isGzip compares the low byte at
	 * index 0 and the high byte at index 1.
	 */
	private static final int GZIP_MAGIC = 35615;
	private static final int BUFFER_SIZE = 16 * 1024;

	/**
	 * check whether this is gzip compressed data!
	 * 
	 * @param bytes
	 * @return true if the first two bytes are the gzip magic number
	 */
	public static boolean isGzip(byte[] bytes) {
		// The array needs at least 2 bytes; otherwise ArrayIndexOutOfBoundsException is thrown.
		return (bytes[0] == (byte) GZIP_MAGIC) && (bytes[1] == (byte) (GZIP_MAGIC >> 8));
	}

	public static boolean isGzip(ByteBuffer buf) {
		int pos = buf.position();
		// Absolute gets leave the position unchanged. At least 2 bytes must follow the position.
		return (buf.get(pos) == (byte) GZIP_MAGIC) && (buf.get(pos + 1) == (byte) (GZIP_MAGIC >> 8));
	}

	/**
	 * @see uncompress(byte[] bytesToDecompress, int offset, int length)
	 */
	public static byte[] uncompress(byte[] bytesToDecompress) throws CompressionIOException {
		return uncompress(bytesToDecompress, 0, bytesToDecompress.length);
	}

	/**
	 * Uncompress the gzip compressed input bytes to another local buffer.
	 * 
	 * 
	 * @param bytesToDecompress
	 *            compressed data to be decompressed
	 * @param offset
	 * @param length
	 * @return the uncompressed bytes
	 * @throws CompressionIOException
	 */

	public static byte[] uncompress(byte[] bytesToDecompress, int offset, int length) throws CompressionIOException {
		try {
			// The initial capacity guesses four times the compressed length; the stream grows past
			// it if needed.
			ByteArrayOutputStream baOut = new ByteArrayOutputStream(length << 2);
			// @formatter:off
			InputStream in = new BufferedInputStream(
								new GZIPInputStream(
									new ByteArrayInputStream(
										bytesToDecompress, 
										offset, 
										length)), 
								BUFFER_SIZE);
			// @formatter:on
			int b;
			// Reads one byte at a time, served from the BUFFER_SIZE buffer rather than the gzip
			// stream directly.
			while ((b = in.read()) != -1) {
				baOut.write(b);
			}
			in.close();
			return baOut.toByteArray();
		} catch (IOException e) {
			throw new CompressionIOException("IOException in uncompress", e);
		}

	}

	/**
	 * Take the input byte array and gzip compress it into the local buffer.
	 * 
	 * @param bytesToCompress
	 * @return the compressed bytes
	 * @throws CompressionIOException
	 */
	public static byte[] compress(byte[] bytesToCompress) throws CompressionIOException {

		try {
			ByteArrayOutputStream baOut = new ByteArrayOutputStream(bytesToCompress.length);
			OutputStream out = new GZIPOutputStream(baOut, BUFFER_SIZE);
			out.write(bytesToCompress);
			// close() writes the gzip trailer, so it must come before toByteArray() or the output
			// is incomplete.
			out.close();
			return baOut.toByteArray();
		} catch (IOException e) {
			throw new CompressionIOException("IOException in compress", e);
		}
	}

	/**
	 * Un-compress (aka: inflate) the input ByteBuffer. Throws a CompressionIOException if it cannot be un-compressed!
	 * 
	 * @param bytesToDecompress
	 *            compressed data
	 */
	public static ByteBuffer inflate(ByteBuffer bytesToDecompress) throws CompressionIOException {
		// Decompress the bytes
		Inflater decompresser = new Inflater();
		try {
			int lengthToInflate = bytesToDecompress.remaining();
			// This reads the backing array directly, so the buffer must be array-backed, and its
			// position is not advanced.
			decompresser.setInput(bytesToDecompress.array(), bytesToDecompress.position(), lengthToInflate);
			int resultLength = 0;
			byte[] result = null;
			int rem;
			while ((rem = decompresser.getRemaining()) > 0 && !decompresser.finished()) {
				int offset;
				if (result == null) {
					// The output starts at four times the remaining input and doubles while input
					// is left, e.g. 100 bytes in gives 400, then 800, keeping earlier output.
					result = new byte[rem << 2];
					offset = 0;
				} else {
					// @formatter:off
					byte[] old = result;
					offset = old.length;
					result = new byte[offset << 1]; 
					System.arraycopy(old, 0, result, 0, offset);
					// @formatter:on
				}
				// Note that we update resultLength
				resultLength += decompresser.inflate(result, offset, result.length - offset);
			}
			// If all input is consumed but the stream has not ended, the data was truncated and
			// inflate fails.
			if (!decompresser.finished()) {
				throw new Exception("Inflate DID NOT FINISH! resultLength=" + resultLength);
			}
			decompresser.end();
			// The returned buffer covers only the inflated bytes; its capacity may be larger.
			return ByteBuffer.wrap(result, 0, resultLength);
		} catch (Exception e) {
			throw new CompressionIOException("inflate() Exception! bytesToDecompress=" + bytesToDecompress + ", e=" + e,
					e);
		} finally {
			decompresser.end();
		}
	}

	/**
	 * Compress the input ByteBuffer with the default compression level. For more control over the speed v. compression
	 * ratio of this call, see deflate(java.nio.ByteBuffer, int)
	 * 
	 * @param bytesToCompress
	 * @return the compressed bytes
	 * @throws CompressionIOException
	 */
	public static ByteBuffer deflate(ByteBuffer bytesToCompress) throws CompressionIOException {
		// Use the default level which is suppose to be a good balance between speed of compression & compression ratio.
		return deflate(bytesToCompress, Deflater.DEFAULT_COMPRESSION);
	}

	/**
	 * Compress the input ByteBuffer using BEST_SPEED compression level
	 * 
	 * @param bytesToCompress
	 * @return the compressed bytes
	 * @throws CompressionIOException
	 */
	public static ByteBuffer deflateWithBestSpeed(ByteBuffer bytesToCompress) throws CompressionIOException {
		return deflate(bytesToCompress, Deflater.BEST_SPEED);
	}

	/**
	 * Compress the input ByteBuffer using BEST_COMPRESSION compression level. This takes the longest, but should yield
	 * the best compression ratio.
	 * 
	 * @param bytesToCompress
	 * @return the compressed bytes
	 * @throws CompressionIOException
	 */
	public static ByteBuffer deflateWithBestCompression(ByteBuffer bytesToCompress) throws CompressionIOException {
		return deflate(bytesToCompress, Deflater.BEST_COMPRESSION);
	}

	/**
	 * Compress the input ByteBuffer <br/>
	 * <br/>
	 * level - the compression level (0-9) to use for this deflater
	 * 
	 * @param bytesToCompress
	 * @param level
	 * @return the compressed bytes
	 * @throws CompressionIOException
	 * @see Deflater#BEST_COMPRESSION
	 * @see Deflater#BEST_SPEED
	 * @see Deflater#DEFAULT_COMPRESSION
	 */
	public static ByteBuffer deflate(ByteBuffer bytesToCompress, int level) throws CompressionIOException {
		Deflater compresser = null;
		try {
			// Compress the bytes
			int lengthToDeflate = bytesToCompress.remaining();
			// There is a single deflate() call into a fixed buffer. Output that does not fit
			// leaves the deflater unfinished and throws below.
			int outputLength = getDeflateOutputLength(lengthToDeflate);
			byte[] output = new byte[outputLength];
			compresser = new Deflater(level);
			compresser.setInput(bytesToCompress.array(), bytesToCompress.position(), lengthToDeflate);
			// finish() before deflate() lets one call emit the complete stream, including its end
			// marker.
			compresser.finish();
			int compressedDataLength = compresser.deflate(output);
			if (!compresser.finished()) {
				throw new Exception("Deflate DID NOT FINISH! lengthToDeflate=" + lengthToDeflate
						+ ", compressedDataLength=" + compressedDataLength);
			}
			compresser.end();
			return ByteBuffer.wrap(output, 0, compressedDataLength);
		} catch (Exception e) {
			throw new CompressionIOException("deflate() Exception! bytesToCompress=" + bytesToCompress + ", e=" + e, e);
		} finally {
			if (compresser != null) {
				compresser.end();
			}
		}
	}

	/**
	 * The purpose of this method is to identify a number that is large enough to hold compression results (if
	 * necessary) of the given input length. Compressed output may be larger than the input, so some padding is added.
	 * 
	 * @param lengthToDeflate
	 *            The length of the data to deflate
	 * @return max size of what this length can be
	 */
	public static int getDeflateOutputLength(int lengthToDeflate) {
		// Pad by 1/32 of the length, but by at least 64 bytes
		int overflow = Math.max(64, lengthToDeflate >> 5);
		return lengthToDeflate + overflow;
	}

	/**
	 * Uncompress an object with GZipCompression
	 * 
	 * @param bytesToUncompress
	 * @return - the deserialized object
	 */
	@Deprecated
	public static Object uncompressObject(byte[] bytesToUncompress) throws CompressionIOException,
			ClassNotFoundException {
		try {
			// Deserialization goes through the whitelist stream, so only permitted class names are
			// resolved.
			ObjectInputStream serIn = new C42WhitelistObjectInputStream(new BufferedInputStream(new GZIPInputStream(
					new ByteArrayInputStream(bytesToUncompress)), BUFFER_SIZE));
			Object obj = serIn.readObject();
			serIn.close();
			return obj;

		} catch (IOException e) {
			throw new CompressionIOException("IOException in uncompressObject", e);
		}
	}

	/**
	 * Compress an object with GZipCompression
	 * 
	 * @param objectToCompress
	 * @return - compressed bytes array
	 */
	public static byte[] compressObject(Object objectToCompress) throws CompressionIOException {

		try {
			ByteArrayOutputStream baOut = new ByteArrayOutputStream();
			// @formatter:off
			ObjectOutputStream serOut = new ObjectOutputStream(
											new BufferedOutputStream(
												new GZIPOutputStream(baOut, BUFFER_SIZE)));
			// @formatter:on
			serOut.writeObject(objectToCompress);
			// close() flushes the buffered stream and finishes gzip before the bytes are taken.
			serOut.close();
			return baOut.toByteArray();

		} catch (IOException e) {
			throw new CompressionIOException("IOException in compressObject", e);
		}
	}

	public static void main(String[] args) {
		try {
			String test = "Encrypts or decrypts data in a single-part operation, or finishes a multiple-part operation."
					+ " The data is encrypted or decrypted, depending on how this cipher was initialized."
					+ " All input.remaining() bytes starting at input.position() are processed. The result is stored in the output buffer. "
					+ "Upon return, the input buffer's position will be equal to its limit; its limit will not have changed. The output buffer's"
					+ " position will have advanced by n, where n is the value returned by this method; the output buffer's limit will not have changed."
					+ " If output.remaining() bytes are insufficient to hold the result, a ShortBufferException is thrown."
					+ " In this case, repeat this call with a larger output buffer. "
					+ "Use getOutputSize to determine how big the output buffer should be.";
			ByteBuffer buf = ByteBuffer.wrap(test.getBytes());
			Stopwatch st = new Stopwatch();
			ByteBuffer result1 = null;
			ByteBuffer result2 = null;
			for (int i = 0; i < 5000; i++) {
				((Buffer) buf).rewind();
				result1 = deflateWithBestSpeed(buf);

			}
			System.out.println("Deflate w/ new objects - time(ms)=" + st.stop());

			st.reset();
			int outputLen;
			byte[] output;
			Deflater compresser = new Deflater(Deflater.BEST_SPEED);
			for (int i = 0; i < 1000; i++) {
				// Compress the bytes
				((Buffer) buf).rewind();
				outputLen = getDeflateOutputLength(buf.remaining());
				output = new byte[outputLen];
				synchronized (compresser) {
					compresser.reset();
					compresser.setInput(buf.array(), buf.position(), buf.remaining());

					compresser.finish();
					int compressedDataLength = compresser.deflate(output);
					result2 = ByteBuffer.wrap(output, 0, compressedDataLength);
				}
			}
			System.out.println("Deflate reuse - time(ms)=" + st.stop());

			// Both results are compared by their remaining bytes, checking that a reused Deflater
			// matches fresh ones.
			System.out.println("equals=" + result1.equals(result2));

		} catch (Exception e) {

		}

	}
}
