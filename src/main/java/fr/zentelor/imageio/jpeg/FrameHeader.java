/*
 * Holds a JPEG frame header: sample precision, image size, and each component's selector, sampling
 * factors and quantization table id. One constructor builds a default header for encoding. The
 * other parses the segment body from a reader and derives the largest sampling factors. write
 * emits the header as a lossless SOF3 segment, and indexOfComponent maps a selector found
 * elsewhere back to its slot in components.
 */
package fr.zentelor.imageio.jpeg;

import java.io.IOException;

import javax.imageio.IIOException;

final class FrameHeader
{
	int precision;
	int height, width;
	int componentCount;
	/**
	 * These two maxima are set only by the parsing constructor and stay 0 in headers built from
	 * explicit values.
	 */
	int maxHorizontalSampling;
	int maxVerticalSampling;
	
	Component[] components;
	
	static final class Component
	{
		int selector;
		int horizontalSampling, verticalSampling;
		int quantTableId;
	}
	
	FrameHeader(int precision, int width, int height, int componentCount)
	{
		this.precision = precision;
		this.width = width;
		this.height = height;
		this.componentCount = componentCount;
		
		components = new Component[componentCount];
		
		for (int i = 0; i < componentCount; i++)
		{
			components[i] = new Component();
			// Selectors are 0..componentCount-1 here, so indexOfComponent(i) returns i.
			components[i].selector = i;
			components[i].horizontalSampling = components[i].verticalSampling = 1;
			components[i].quantTableId = 0;
		}
	}
	
	FrameHeader(JpegBitReader reader) throws IOException
	{
		precision = reader.readUnsignedByte();
		height = reader.readUnsignedShort();
		width = reader.readUnsignedShort();
		componentCount = reader.readUnsignedByte();
		
		components = new Component[componentCount];
		
		for (int i = 0; i < componentCount; i++)
		{
			components[i] = new Component();
			components[i].selector = reader.readUnsignedByte();
			
			int sampling = reader.readUnsignedByte();
			
			// The high nibble is the horizontal factor and the low nibble the vertical one, so
			// 0x21 gives 2 and 1; each must lie in 1..4.
			components[i].horizontalSampling = sampling >> 4;
			components[i].verticalSampling = sampling & 0x0F;
			components[i].quantTableId = reader.readUnsignedByte();
			
			if (components[i].horizontalSampling <= 0 ||
				components[i].horizontalSampling > 4 ||
				components[i].verticalSampling <= 0 ||
			    components[i].verticalSampling > 4)
			{
				throw new IIOException("Illegal value for sampling factor");
			}
		}
			
		for (int i = 0; i < componentCount; i++)
		{
			if (components[i].horizontalSampling > maxHorizontalSampling)		
			{
				maxHorizontalSampling = components[i].horizontalSampling;
			}
			if (components[i].verticalSampling > maxVerticalSampling)
			{
				maxVerticalSampling = components[i].verticalSampling;
			}
		}
	}
	
	/**
	 * Linear search; with duplicate selectors the first match wins.
	 */
	final int indexOfComponent(int componentId) throws IIOException
	{
		for (int i = 0; i < componentCount; i++)
		{
			if (components[i].selector == componentId)
			{
				return i;
			}
		}
		
		throw new IIOException("Incorrect component selector");
	}
	
	final void write(JpegBitWriter writer) throws IOException
	{
		writer.writeMarker(0xC3);
		// The length counts its own two bytes, precision, height, width and count (8) plus 3 per
		// component, e.g. 17 for three components.
		writer.writeShort(8 + componentCount*3);
		writer.writeByte(precision);
		writer.writeShort(height);
		writer.writeShort(width);
		writer.writeByte(componentCount);
		
		for (int i = 0; i < componentCount; i++)
		{
			writer.writeByte(components[i].selector);
			writer.writeByte((components[i].horizontalSampling << 4) + components[i].verticalSampling);
			writer.writeByte(components[i].quantTableId);
		}
	}
}
