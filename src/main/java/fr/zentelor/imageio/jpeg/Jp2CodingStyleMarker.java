/*
 * Parses a coding-style segment body, keeping only the table id and a skip length from its fixed
 * fields; when bit 0 of the flags is set, it then skips skipLength + 1 more bytes.
 */
package fr.zentelor.imageio.jpeg;

import java.io.IOException;

final class Jp2CodingStyleMarker
{
	private int flags;
	int tableId;
	private boolean noSkip;
	private int skipLength;
	
	Jp2CodingStyleMarker(JpegBitReader reader) throws IOException
	{
		flags = reader.readUnsignedByte();
		noSkip = (flags & 1) == 0;
		
		reader.readUnsignedByte();
		reader.readUnsignedShort();
		tableId = reader.readUnsignedByte();
		skipLength = reader.readUnsignedByte();
		reader.readUnsignedByte();
		reader.readUnsignedByte();
		reader.readUnsignedByte();
		reader.readUnsignedByte();
		
		if (!noSkip)
		{
			reader.seekForward(skipLength + 1);
		}
	}
}
