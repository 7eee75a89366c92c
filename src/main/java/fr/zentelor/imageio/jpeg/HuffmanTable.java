/*
 * Builds canonical JPEG Huffman tables, either from a DHT segment or from the magnitude categories
 * of sample values, and uses them to decode and encode symbols. Both paths fill counts and
 * symbols, then buildTables derives each symbol's code and, per length, the smallest code, the
 * largest code and the index of the first symbol, which decode walks bit by bit. Only tables made
 * by fromFrequencies get the value-indexed arrays that encode reads.
 */
package fr.zentelor.imageio.jpeg;

import java.io.IOException;
import java.util.Arrays;

import javax.imageio.IIOException;

final class HuffmanTable
{
	private int tableClass;
	int destination;
	/**
	 * counts[i] is the number of codes that are i + 1 bits long.
	 */
	private int[] counts = new int[16];

	private byte[] symbols;
	private int symbolCount;
	
	private short[] codes;
	private int[] codeLengths;
	
	private int[] minCodes;
	private int[] maxCodes;
	private int[] valuePointers;
	
	private short[] codeByValue;
	private int[] lengthByValue;
	
	HuffmanTable(JpegBitReader reader) throws IOException
	{
		int b = reader.readUnsignedByte();
		// The high nibble is the table class and the low nibble the destination slot, which must
		// be 0..3.
		tableClass = b >> 4;
		destination = b & 0xF;
		
		if (destination > 3)
		{
			throw new IIOException("Invalid value for HT destintation");
		}
		
		symbolCount = 0;
		
		for (int i = 0; i < 16; i++)
		{
			counts[i] = reader.readUnsignedByte();
			symbolCount += counts[i];
		}
		
		symbols = new byte[symbolCount];
		reader.readBytes(symbols);
		
		buildTables();
	}
	
	private HuffmanTable(int[] counts, byte[] symbols) throws IIOException
	{
		System.arraycopy(counts, 0, this.counts, 0, 16);
		
		this.symbols = symbols;
		
		this.symbolCount = this.symbols.length;
		this.tableClass = 0;
		this.destination = 0;
		
		buildTables();
		
		codeByValue = new short[17];
		lengthByValue = new int[17];
		
		for (int i = 0; i < symbolCount; i++)
		{
			byte value = this.symbols[i];
			codeByValue[value] = codes[i];
			lengthByValue[value] = codeLengths[i];
		}
	}

	final void write(JpegBitWriter writer) throws IOException
	{
		writer.writeMarker(0xC4);
		writer.writeShort(19 + symbolCount);
		writer.writeByte((tableClass << 4) + destination);
		
		for (int i = 0; i < 16; i++)
		{
			writer.writeByte(counts[i]);
		}
		
		for (int i = 0; i < symbolCount; i++)
		{
			writer.writeByte(symbols[i]);
		}		
	}
	
	private void buildTables() throws IIOException
	{
		if (symbolCount > 17)
		{
			throw new IIOException("Incorrect number of Huffmann codes");
		}
		
		codeLengths = new int[symbolCount];
		
		int index = 0;
		
		for (int i = 0; i < 16; i++)
		{
			for (int j = 0; j < counts[i]; j++)
			{
				codeLengths[index++] = i + 1;
			}
		}
		
		codes = new short[symbolCount];
		
		// Codes rise by one within a length and shift left whenever the length grows: lengths 2,
		// 2, 3 give 00, 01 and 100.
		short code = 0;
		int currentLength = codeLengths[0];
		
		for (int i = 0; i < symbolCount; i++)
		{
			while (currentLength != codeLengths[i])
			{
				++currentLength;
				code <<= 1;
			}
			
			codes[i] = code++;
		}
		
		minCodes = new int[16];
		maxCodes = new int[16];
		valuePointers = new int[16];
		
		int valueIndex = 0;
		
		for (int i = 0; i < 16; i++)
		{
			if (counts[i] == 0)
			{
				// A -1 maximum makes decode read another bit at lengths with no codes, since every
				// code is at least 0.
				maxCodes[i] = -1;
			}
			else
			{
				valuePointers[i] = valueIndex;
				minCodes[i] = codes[valueIndex] & 0xFFFF;
				valueIndex += counts[i] - 1;
				maxCodes[i] = codes[valueIndex] & 0xFFFF;
				valueIndex += 1;
			}
		}
	}
	
	/**
	 * Returns the magnitude category, the bit count of the absolute value: 3 for -5, 16 for
	 * -32768.
	 */
	static byte bitLength(int value)
	{
		if (value < 0)
		{
			value = -value;
		}
		
		byte result = 0;
		
		while (value != 0)
		{
			++result;
			value >>>= 1;
		}
		
		return result;
	}
	
	// Reads bits until the code does not exceed the largest code of its length
	final byte decode(JpegBitReader reader) throws IOException
	{
		int length = 0;
		
		short code = (short) reader.readBit();
		
		// With lengths 2, 2, 3, the bits 1, 0, 0 give 1 > -1, then 10 > 01, then 100 <= 100, so
		// index = 2 + 4 - 4 = 2.
		while ((code & 0xFFFF) > maxCodes[length])
		{
			++length;
			
			if (length >= 16)
			{
				throw new IIOException("Invalid Huffman code");
			}
			
			code = (short) ((code << 1) + reader.readBit());
		}
		
		int index = valuePointers[length] + (code & 0xFFFF) - minCodes[length];
		
		if (index < 0 || index >= symbolCount)
		{
			throw new IIOException("Invalid Huffman code");
		}
		
		return symbols[index];
	}
	
	final void encode(JpegBitWriter writer, byte value) throws IOException
	{
		writer.writeBits(codeByValue[value], lengthByValue[value]);
	}
	
	static HuffmanTable fromFrequencies(short[][][] values) throws IIOException
	{
		long[] freq = new long[18];
		
		for (short[][] plane : values)
		{
			for (short[] row : plane)
			{
				for (short value : row)
				{
					freq[bitLength(value)]++;
				}
			}
		}
		
		// Symbol 17 is reserved with count 1 so that no real symbol gets the all-ones code;
		// bits[i]-- below removes its code again.
		freq[17] = 1;

		int[] codeLengths = new int[18];
		
		byte[] others = new byte[18];
		Arrays.fill(others, (byte) -1);

		// Each pass merges the two least frequent live symbols, picking the higher index on ties.
		// others chains each merged group so that every member's length grows by one, and the loop
		// stops once a single group is left.
		while (true)
		{
			byte v1 = -1;
			long c1 = Long.MAX_VALUE;
			
			for (byte i = 0; i < 18; i++)
			{
				if (freq[i] <= c1 && freq[i] > 0)
				{
					c1 = freq[v1 = i];
				}
			}
			
			byte v2 = -1;
			long c2 = Long.MAX_VALUE;
			
			for (byte j = 0; j < 18; j++)
			{
				if (j != v1 && freq[j] <= c2 && freq[j] > 0)
				{
					c2 = freq[v2 = j];
				}
			}
				
			if (v2 == -1)
			{
				break;
			}
			
			freq[v1] += freq[v2];
			freq[v2] = 0;
			
			while (true)
			{
				++codeLengths[v1];
				
				if (others[v1] == -1)
				{
					break;
				}
				
				v1 = others[v1];
			}
			
			others[v1] = v2;
			
			do
			{
				++codeLengths[v2];

				v2 = others[v2];
			} while (v2 != -1);
		}

		int[] bits = new int[32];
		
		for (int i = 0; i < 18; i++)
		{
			if (codeLengths[i] != 0)
			{
				bits[codeLengths[i] - 1]++;
			}
		}

		// Lengths over 16 are cut by moving pairs of codes from length i into the shorter slot j +
		// 1, which keeps the code set complete.
		for (int i = 31; i > 15; i--)
		{
			while (bits[i] > 0)
			{
				int j = i - 1;
				
				do
				{
					j--;
				} while (bits[j] == 0);
				
				bits[i] -= 2;
				bits[i - 1]++;
				bits[j + 1] += 2;
				bits[j]--;
			}
		}

		int i = 15;
		while (bits[i] == 0)
		{
			i--;
		}
		
		bits[i]--;
		
		int l = 0;
		
		for (int i2 = 0; i2 < 32; i2++)
		{
			l += bits[i2];
		}
		
		int k = 0;
		byte[] vals = new byte[l];

		// Symbols are listed by code length, then by value; the reserved symbol 17 is left out.
		for (int j = 0; j < 32; j++)
		{
			for (byte symbol = 0; symbol < 17; symbol++)
			{
				if (codeLengths[symbol] == j + 1)
				{
					vals[k++] = symbol;
				}
			}
		}

		return new HuffmanTable(bits, vals);
	}
}
