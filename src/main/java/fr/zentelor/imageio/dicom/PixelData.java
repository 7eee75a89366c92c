/*
 * Describes the pixel data of a DICOM object, native or encapsulated, as a list of fragment
 * elements located in an input. Fragments are appended in order through addFragment and fetched by
 * index, each tagged with the byte order taken from the transfer syntax. Subclasses turn a frame
 * index into an ImageInputStream through openStream.
 */
package fr.zentelor.imageio.dicom;

import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.stream.ImageInputStream;

/**
 * The PixelData class instances describe pixel data encoded in either
 * encapsulated or native format.
 */
abstract class PixelData {
	final int frameCount;
	final TransferSyntax transferSyntax;
	final String valueRepresentation;
	final ArrayList<DicomElement> fragments;
	/**
	 * fragmentCount only sets the list's initial capacity; the list starts empty.
	 */
	PixelData(int frameCount, TransferSyntax transferSyntax, String valueRepresentation, int fragmentCount) {
		this.transferSyntax = transferSyntax;
		this.valueRepresentation = valueRepresentation;
		this.frameCount = frameCount;
		this.fragments = new ArrayList<DicomElement>(fragmentCount);
	}
	/**
	 * Native syntaxes use their separate pixel data byte order; other syntaxes use the general
	 * byte order of the transfer syntax.
	 */
	final void addFragment(Input source, long position, long length) {
		fragments.add(
				new DicomElement(
						source,
						position,
						length,
						valueRepresentation,
						transferSyntax instanceof TransferSyntax.NativeTransferSyntax ?
								((TransferSyntax.NativeTransferSyntax)transferSyntax).pixelDataBigEndian :
								transferSyntax.bigEndian));
	}
	/**
	 * Indexes follow the order of addFragment calls, and an index outside the list throws
	 * IndexOutOfBoundsException.
	 */
	final DicomElement getFragment(int index) {
		return fragments.get(index);
	}
	abstract ImageInputStream openStream(int frameIndex) throws IOException;
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("<Pixel data encoded as a ");
		if (transferSyntax instanceof TransferSyntax.AbstractCodecTransferSyntax) {
			sb.append(transferSyntax.bigEndian?"big endian ":"little endian ").append("encapsulated ");
		} else {
			sb.append(((TransferSyntax.NativeTransferSyntax)transferSyntax).pixelDataBigEndian?"big endian ":"little endian ").append("native ");
		}
		// Any value representation other than OB is shown as a word stream.
		sb.append(valueRepresentation.equals("OB")?"byte ":"word ").append("stream>");
		return sb.toString();
	}
}
