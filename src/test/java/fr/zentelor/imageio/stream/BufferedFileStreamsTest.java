/*
 * Tests buffered output and input streams over a RandomAccessFile. Writes larger than the 16-byte
 * buffer are followed by seeks that overwrite and read back. Closing the stream must close the
 * file, and the file is then reopened for reading with an 8-byte buffer.
 */
package fr.zentelor.imageio.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BufferedFileStreamsTest {

	@TempDir
	Path dir;

	@Test
	void writesReadsBackAndReleasesTheFile() throws Exception {
		File file = dir.resolve("stream.bin").toFile();
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		BufferedFileImageOutputStream out = new BufferedFileImageOutputStream(raf, 16);
		out.write(new byte[10], 0, 10);
		assertEquals(10, out.length());
		out.writeInt(0x01020304);
		byte[] big = new byte[100];
		for (int i = 0; i < big.length; i++)
			big[i] = (byte) i;
		// The 100-byte array is larger than the 16-byte buffer.
		out.write(big);
		out.seek(2);
		out.write(0x55);
		out.seek(10);
		assertEquals(0x01020304, out.readInt());
		out.close();
		assertFalse(raf.getChannel().isOpen());
		// The file holds 10 + 4 + 100 = 114 bytes.
		assertEquals(114, file.length());

		raf = new RandomAccessFile(file, "r");
		BufferedFileImageInputStream in = new BufferedFileImageInputStream(raf, 8);
		assertEquals(114, in.length());
		in.seek(10);
		assertEquals(0x01020304, in.readInt());
		// The byte just after the int is the first byte of the array, which is 0.
		assertEquals(0, in.read());
		in.seek(2);
		assertEquals(0x55, in.read());
		// The array starts at offset 14, so offset 91 holds its byte 77.
		in.seek(14 + 77);
		assertEquals(77, in.read());
		in.close();
		assertFalse(raf.getChannel().isOpen());
	}
}
