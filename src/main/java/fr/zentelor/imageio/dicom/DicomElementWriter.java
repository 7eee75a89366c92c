/*
 * Writes a data set's elements to an ImageOutputStream under one transfer syntax. writeDataSet is
 * the entry point. It first decodes pixel data stored under another syntax back into images,
 * moving embedded overlays to Overlay Data, and lets a codec syntax adjust the data set. It then
 * builds a writer, whose constructor plans the Basic or Extended Offset Table, and calls
 * writeElements. writeElements resolves each element's VR and dispatches to a lambda in the static
 * vrWriters table. Sequences recurse with the current writer as parent, so findInherited can read
 * attributes from enclosing data sets. Outputs that cannot seek are routed through TempFileBuffer.
 */
package fr.zentelor.imageio.dicom;

import fr.zentelor.imageio.stream.BufferedFileImageOutputStream;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageOutputStream;

import fr.zentelor.imageio.dicom.TransferSyntax.AbstractCodecTransferSyntax;
import fr.zentelor.imageio.dicom.TransferSyntax.NativeTransferSyntax;
import fr.zentelor.imageio.dicom.TransferSyntax.YbrPartial420TransferSyntax;

/**
 * Holds one data set being written. Nested sequence items get their own instance, linked through
 * parent.
 */
class DicomElementWriter extends DicomStringFormats
{
	/**
	 * Writes one element's length and value. The tag, and in explicit VR the two VR letters, have
	 * already been written.
	 */
	interface VrWriter {
		public void write(DicomElementWriter writer, int tag, Object value) throws IOException;
	}

	/**
	 * Shared by every thread and reconfigured on each use by formatNumber, which is why that
	 * method is synchronized. Locale.US guarantees a '.' decimal separator, as DICOM text numbers
	 * require.
	 */
	private final static DecimalFormat scientificFormat = (DecimalFormat) NumberFormat.getInstance(Locale.US);
	private final static DecimalFormat plainFormat = (DecimalFormat) NumberFormat.getInstance(Locale.US);
	static {
		// The scientific pattern has one integer digit and an exponent. The plain pattern has no
		// fixed digits. formatNumber sets the number of fraction digits for each call.
		scientificFormat.applyPattern("0.#E0");
		plainFormat.applyPattern("#.#");
	}

	private final ImageOutputStream stream;
	private final TransferSyntax syntax;
	private final DataSet dataSet;
	private final DicomElementWriter parent;
	private final DicomWriter writer;
	/**
	 * Stream position of the first Extended Offset Table value, recorded by the OV writer. Zero
	 * means none was recorded, and the encapsulated writer then skips the back-patching.
	 */
	private long extendedOffsetTablePos = 0;
	private long extendedOffsetLengthsPos = 0;
	/**
	 * Precomputed Basic Offset Table entries for pixel data that is already encapsulated. For
	 * images still to be encoded, the entries come from FragmentWriter instead.
	 */
	private long[] fragmentOffsets = null;
	/**
	 * When true, the first item of encapsulated pixel data gets one 4-byte entry per frame instead
	 * of an empty table.
	 */
	private boolean hasOffsetTable = false;
	/**
	 * When false, group length elements (element number 0) are skipped entirely.
	 */
	private final boolean writeGroupLength;
	/**
	 * Decides, for codec syntaxes only, whether frames get a Basic Offset Table, a placeholder
	 * Extended Offset Table, or neither. Placeholders are zero-filled long[] values added to the
	 * data set. They are written as OV, and their positions are patched once the real offsets are
	 * known.
	 */
	private DicomElementWriter(ImageOutputStream stream, TransferSyntax syntax, DataSet dataSet, boolean lenient, DicomWriter writer, boolean writeGroupLength, DicomElementWriter parent) {
		super(lenient);
		this.stream = stream;
		this.syntax = syntax;
		this.dataSet = dataSet;
		this.parent = parent;
		this.writer = writer;
		this.writeGroupLength = writeGroupLength;
		// Tables carried over from a source data set are dropped here, so only the ones recreated
		// below for this output are written.
		dataSet.remove(Tag.ExtendedOffsetTable);
		dataSet.remove(Tag.ExtendedOffsetTableLengths);
		if (syntax instanceof AbstractCodecTransferSyntax) {
			Object pixelData = dataSet.getObject(Tag.PixelData);
			if (pixelData instanceof Collection) { // Images to encode
				// Offset tables are planned only for more than one frame, without raw attributes,
				// and never for the YBR partial 4:2:0 syntax.
				if (((Collection<?>) pixelData).size() > 1 && !dataSet.hasRawAttributes &&
						!(syntax instanceof YbrPartial420TransferSyntax)) {
					int frameCount = ((Collection<?>) pixelData).size();
					// Estimates the uncompressed frame size. The cast on the first factor makes
					// the whole product long, so it cannot overflow int. For example, 3 samples ×
					// 512 rows × 512 columns × 8 bits / 8 gives 786432 bytes.
					long frameSize = (long) dataSet.getInt(Tag.SamplesPerPixel)*dataSet.getInt(Tag.Rows)*
									dataSet.getInt(Tag.Columns)*dataSet.getInt(
											Tag.BitsAllocated)/8L;
					// The uncompressed total is the bound used here. For example, 1000 frames of
					// 5,000,000 bytes is 5e9, which exceeds 0xfffffffe. That case falls to the
					// extended table, and only when each single frame fits and the stream can seek
					// back.
					if (frameSize*frameCount > 0xfffffffeL) {
						if (frameSize < 0xfffffffeL && TempFileBuffer.isSeekable(stream)) {
							// These zero arrays only reserve room in the output. The encapsulated
							// pixel writer seeks back and overwrites them.
							dataSet.set(Tag.ExtendedOffsetTable, new long[frameCount]);
							dataSet.set(Tag.ExtendedOffsetTableLengths, new long[frameCount]);
						}
					} else
						hasOffsetTable = true;
				}
			} else if (pixelData instanceof EncapsulatedFrames) { // Multi-frame
				EncapsulatedFrames frames = (EncapsulatedFrames) pixelData;
				// Offsets are computed only when allFramesAssigned holds.
				if (frames.frameCount > 1 && frames.allFramesAssigned()) {
					// Compute offsets for fragments (including their headers)
					long[] offsets = new long[frames.frameCount];
					// offsets[0] stays 0. Each later entry adds every fragment of the previous
					// frame, padded to even, plus its 8-byte item header. For example, fragments
					// of 1001 and 2000 bytes give (1002+8)+(2000+8) = 3018. The last frame's own
					// fragments are never summed, because only its start matters.
					long offset = 0;
					for (int i=0; i<frames.frameCount-1; i++) {
						int start = frames.getFragmentIndex(i);
						int stop = frames.getFragmentIndex(i+1);
						for (int j=start; j<stop; j++) {
							long fragLength = frames.getFragment(j).getLength();
							offset += (fragLength + (fragLength&1))+8;
						}
						offsets[i+1] = offset;
					}
					if (offsets[offsets.length-1] > 0xfffffffeL) {
						// The extended table pairs each offset with a single fragment length. It
						// is used only when the last frame starts at a fragment index equal to its
						// frame index, which holds with one fragment per frame.
						if (frames.getFragmentIndex(offsets.length-1) == offsets.length-1) {
							// Extended format possible: 1 frame = 1 fragment
							dataSet.set(Tag.ExtendedOffsetTable, offsets);
							long[] fragmentLengths = new long[offsets.length];
							for (int i=0; i<offsets.length; i++)
								fragmentLengths[i] = frames.getFragment(i).getLength();
							dataSet.set(Tag.ExtendedOffsetTableLengths, fragmentLengths);
						}
					} else {
						this.fragmentOffsets = offsets;
						this.hasOffsetTable = true;
					}
				}
			} else if (pixelData instanceof MultiFramePixelData) {
				MultiFramePixelData pd = (MultiFramePixelData) pixelData;
				if (pd.frameCount > 1) {
					// Compute offsets for fragments (including their headers)
					// and align the offsets to 2**32 boundaries
					// Count the number of 2**32 boundaries crossed instead
					// of computing the true values for offsets
					long[] offsets = new long[pd.frameCount];
					int offset = 0;
					boolean hasHugeFrame = false;
					for (int i=0; i<pd.frameCount; i++) {
						long frameSize = pd.getFragment(i).getLength();
						// Frames of odd length are padded to even in the output, so the padded
						// size is used.
						if (frameSize%2 == 1)
							++frameSize;
						if (frameSize > 0xfffffffeL)
							hasHugeFrame = true;
						offsets[i] = offset;
						// Adds ceil(frameSize / 0xfffffffe) units per frame. A 100-byte frame adds
						// (100+0xfffffffd)/0xfffffffe = 1. A frame of 0xfffffffe+2 bytes adds 2.
						offset += (frameSize+0xfffffffdL)/0xfffffffeL;
					}
					if (offsets[offsets.length-1] > 0xfffffffeL) {
						if (!hasHugeFrame) {
							// Extended format possible: there is no frame larger than 4GB
							dataSet.set(Tag.ExtendedOffsetTable, offsets);
							long[] fragmentLengths = new long[offsets.length];
							for (int i=0; i<offsets.length; i++)
								fragmentLengths[i] = pd.getFragment(i).getLength();
							dataSet.set(Tag.ExtendedOffsetTableLengths, fragmentLengths);
						}
					} else {
						this.fragmentOffsets = offsets;
						this.hasOffsetTable = true;
					}
				}
			}
		}
	}

	/**
	 * Changes dataSet in place: pixel data may be replaced by decoded images, overlays moved and
	 * attributes adjusted. After that it writes every element at the stream's current position.
	 */
	static void writeDataSet(ImageOutputStream stream, TransferSyntax syntax, DataSet dataSet, boolean lenient, DicomWriter writer, boolean writeGroupLength, DicomElementWriter parent) throws IOException {
		Object pixelData = dataSet.getObject(Tag.PixelData);
		if (pixelData != null) {
			// Decode the pixel data first if it is stored with another transfer
			// syntax (for a nested data set, only if it is compressed)
			if (pixelData instanceof PixelData && ((PixelData) pixelData).transferSyntax != syntax &&
					(parent == null || ((PixelData) pixelData).transferSyntax instanceof AbstractCodecTransferSyntax)) {
				// Move overlays embedded in the pixel data to Overlay Data,
				// unless their group already has Overlay Data
				int numOverlays = dataSet.getNumOverlays();
				// For overlay i, scans the 16 repeating groups (offsets 0 to 0x1e0000, step
				// 0x20000) for the i-th group with a non-empty Overlay Type. If that group already
				// has Overlay Data, the continue keeps scanning with overlayCount at -1. No group
				// matches after that, the loop runs to 0x1f0000, and nothing is moved.
				for (int i=0; i<numOverlays; i++) {
					int overlayCount = i;
					int overlayGroup;
					for (overlayGroup=0; overlayGroup<0x1f0000; overlayGroup+=0x20000) {
						String type = dataSet.getString(overlayGroup|Tag.OverlayType);
						if (type == null || type.length() == 0)
							continue;
						if (overlayCount-- == 0) {
							if (dataSet.getObject(overlayGroup|Tag.OverlayData) != null)
								continue;
							break;
						}
					}
					// overlayGroup is below 0x1f0000 only when the scan broke out on a group
					// without Overlay Data.
					if (overlayGroup < 0x1f0000) {
						// Move overlay to Overlay Data
						Overlay overlay = dataSet.getOverlay(i);
						dataSet.removeOverlay(i);
						dataSet.add(overlay);
					}
				}
				// Decompress the pixel data
				DicomReader reader = new DicomReader(DicomReaderSpi.instance);
				// The reader gets its own copy: the Pixel Data of dataSet is replaced below, while
				// the images still read from it.
				reader.setInput(new DataSet(dataSet));
				DicomReadParam param = new DicomReadParam();
				// Stored values are requested before any frame is read.
				param.setReadStoredValues(true);
				int numImages = reader.getNumImages(true);
				ArrayList<IIOImage> images = new ArrayList<IIOImage>(numImages);
				for (int i=0; i<numImages; i++) {
					RenderedImage image = reader.readAsRenderedImage(i, param);
					// The raster attributes come from the first frame alone, so all frames are
					// treated as sharing its sample and color model.
					if (i == 0)
						dataSet.setRasterAttributes(image.getSampleModel(), image.getColorModel(), null);
					images.add(new IIOImage(image, null, null));
				}
				// Pixel Data becomes a list of IIOImage. writeBinaryValue then takes its
				// Collection branch and encodes or writes the frames raw.
				dataSet.put(Tag.PixelData, images);
			}
			// Only images still to be encoded are adjusted. Pixel data copied as existing
			// PixelData keeps its attributes.
			if (syntax instanceof AbstractCodecTransferSyntax && !dataSet.hasRawAttributes && !(dataSet.getObject(Tag.PixelData) instanceof PixelData))
				((AbstractCodecTransferSyntax) syntax).adjustDataSet(dataSet, writer);
		}

		DicomElementWriter elementWriter = new DicomElementWriter(stream, syntax, dataSet, lenient, writer, writeGroupLength, parent);
		elementWriter.writeElements();
	}

    /**
     * Called before writing elements, and again after native pixel data, which may use its own
     * byte order.
     */
    private void updateByteOrder() {
    	stream.setByteOrder(syntax.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
    }

	/**
	 * Records the data set's starting offset, then writes each element in turn. The steps are: the
	 * tag; the VR, resolved from the dictionary or the value, and written only in explicit VR;
	 * then the value. Raw bytes, DicomElement and PixelData values are written directly. Any other
	 * value goes through the VrWriter for the resolved VR.
	 */
	private void writeElements() throws IOException {
		updateByteOrder();
		dataSet.cachedOffset = stream.getStreamPosition();
		// Write the elements
		for (DataElement element : dataSet.elements.values()) {
			if ((element.tag & 0xffff) == 0 && !writeGroupLength)
				continue;
			writeTag(stream, element.tag);
			Attribute attribute = element.getAttribute();
			int tag = element.tag;
			String vr = attribute == null ? null : attribute.VR;
			Object value = element.value;
			if (vr != null) {
				// Override the VR according to the value if necessary
				switch (vr) {
				// Masking with ~0xff0000 clears the low byte of the group, so every repeating
				// group 50xx matches. For example, 0x5002200c becomes 0x5000200c, and its format
				// is read from element 0x2002 of the same group.
				case "ox":
					if ((tag&~0xff0000) == 0x5000200c)
						// Audio Sample Data: the VR depends on the Audio Sample Format
						vr = dataSet.getInt((tag&~0xffff)|0x2002) == 0 ? "OW" : "OB";
					else if (syntax.explicitVr) {
						// Encapsulated pixel data is always OB. Native pixel data is OW above 8
						// bits allocated.
						if (tag == Tag.PixelData)
							vr = dataSet.getInt(Tag.BitsAllocated) > 8 &&
									!(syntax instanceof AbstractCodecTransferSyntax) ?
										"OW" : "OB";
						else if (tag == 0x54000110 || tag == 0x54000112 ||
								tag == 0x5400100a || tag == 0x54001010) {
							// Channel Minimum/Maximum Value, Waveform Padding Value, Waveform Data:
							// the VR depends on the Waveform Bits Allocated
							Object nbits = findInherited(0x54001004);
							vr = nbits instanceof Number && ((Number) nbits).intValue() <= 8 ? "OB" : "OW";
						} else
							vr = "OW";
					} else {
						// Check for special VRs (Pixel Data, overlays, waveforms, curves) in implicit VR
						if (tag == Tag.PixelData || (tag&~0xff0000) == Tag.OverlayData ||
								tag == 0x54001010 || tag == 0x54000110 ||
								tag == 0x54000112 || tag == 0x5400100a) {
							vr = "OW";
						} else if ((tag&~0xff0000) == 0x50003000)
							// Curve Data: the VR depends on the Data Value Representation
							switch (dataSet.getInt((tag&~0xffff)|0x0103)) {
							case 1:
								vr = "SS";
								break;
							case 2:
								vr = "FL";
								break;
							case 3:
								vr = "FD";
								break;
							case 4:
								vr = "SL";
								break;
							default:
								vr = "US";
								break;
							}
						else
							vr = "OB";
					}
					break;
				case "ws":
					// The explicit US form has a 16-bit length field. 32768 shorts are 65536
					// bytes, one more than it can hold, so arrays of 32768 or more switch to OW
					// with a 32-bit length.
					vr = value != null && value.getClass().isArray() && syntax.explicitVr &&
						Array.getLength(value) >= 32768 ? "OW" : "US";
					break;
				case "xs": {
					// A missing Pixel Representation, or any non-zero one, gives SS. The attribute
					// is looked up in this data set and then in its ancestors.
					Object sign = findInherited(Tag.PixelRepresentation);
					vr = sign instanceof Number && ((Number) sign).intValue() == 0 ? "US" : "SS";
					break;
				}
				}
			}
			if (syntax.explicitVr) {
				// vrForValue is consulted only when the tag has no dictionary attribute.
				if (vr == null)
					vr = vrForValue(tag, value);
				// writeBytes writes the low byte of each char, which is enough for two ASCII
				// letters.
				stream.writeBytes(vr);
			}
			// Raw bytes are written unchanged and unpadded. Implicit VR takes a 4-byte length.
			// Explicit long-form VRs take 2 reserved zero bytes and a 4-byte length. Every other
			// VR takes a 2-byte length.
			if (value instanceof byte[]) {
				byte[] data = (byte[]) value;
				if (!syntax.explicitVr) {
					stream.writeInt(data.length);
					stream.write(data);
				} else if (vr.equals("OB") || vr.equals("OD") || vr.equals("OF") ||
						vr.equals("OL") || vr.equals("OV") || vr.equals("OW") ||
						vr.equals("SQ") || vr.equals("UN") || vr.equals("UC") ||
						vr.equals("UR") || vr.equals("UT")) {
					stream.writeShort(0);
					stream.writeInt(data.length);
					stream.write(data);
				} else {
					stream.writeShort(data.length);
					stream.write(data);
				}
			} else if (value instanceof DicomElement) {
				// Always treated as a long-form VR. An odd length is rounded up and a zero byte
				// appended, so 7 bytes are written with length 8. Lengths above 0xfffffffe are
				// rejected.
				DicomElement dicomElement = (DicomElement) value;
				if (syntax.explicitVr)
					stream.writeShort(0);
				long length = dicomElement.getLength();
				if (length > 0xfffffffeL)
					throw new DicomException("ProtocolViolation", "Value too long");
				if ((length&1) == 1) {
					stream.writeInt((int) length+1);
					dicomElement.writeConverted(stream, vr);
					stream.writeByte(0);
				} else {
					stream.writeInt((int) length);
					dicomElement.writeConverted(stream, vr);
				}
			} else if (value instanceof PixelData) {
				PixelData pixelData = (PixelData) value;
				if (syntax.explicitVr)
					stream.writeShort(0);
				if (pixelData.transferSyntax instanceof AbstractCodecTransferSyntax) {
					// Write encapsulated
					final TempFileBuffer buffer;
					final ImageOutputStream imageStream;
					// A length of -1 (0xFFFFFFFF) marks undefined length. The first item that
					// follows holds the Basic Offset Table.
					stream.writeInt(-1);
					writeTag(stream, Tag.Item);
					if (hasOffsetTable) {
						// Uses 4 bytes per frame, so 10 frames give a table length of 40. Each
						// entry is truncated to int. The constructor sets these values only when
						// the last offset is at most 0xfffffffe.
						stream.writeInt(fragmentOffsets.length << 2);
						// Write offset table
						for (long offset : fragmentOffsets)
							stream.writeInt((int) offset);
					} else {
						stream.writeInt(0); // Empty offset table
					}
					// Write fragments
					if (pixelData instanceof EncapsulatedFrames) {
						// Each fragment becomes one Item whose length is rounded up to even, with
						// a zero byte after odd data.
						for (int i=0; i<pixelData.fragments.size(); i++) {
							writeTag(stream, Tag.Item);
							long fragmentLength = pixelData.getFragment(i).getLength();
							assert fragmentLength < 0xffffffffL;
							stream.writeInt((int) (fragmentLength+(fragmentLength&1)));
							pixelData.getFragment(i).writeConverted(stream, vr);
							if ((fragmentLength&1) == 1)
								stream.writeByte(0);
						}
					} else if (pixelData instanceof MultiFramePixelData) {
						// Align fragments to 0xfffffffe boundaries if necessary
						MultiFramePixelData mpixelData = (MultiFramePixelData) pixelData;
						int frameCount = mpixelData.fragments.size();
						// FragmentWriter receives the output itself when isSeekable accepts it.
						// Otherwise it receives a temp file that finish later copies onto the
						// output.
						if (TempFileBuffer.isSeekable(stream)) {
							buffer = null;
							imageStream = stream;
						} else {
							buffer = new TempFileBuffer(stream);
							imageStream = buffer.getFileStream();
						}
						try {
							FragmentWriter fragmentWriter = new FragmentWriter(imageStream, frameCount);
							for (int i=0; i<frameCount; i++) {
								fragmentWriter.startFragment();
								mpixelData.getFragment(i).writeConverted(fragmentWriter, vr);
								fragmentWriter.finishFragment();
							}
							fragmentWriter.close();
						} finally {
							// finish runs even after a failure. It copies whatever was buffered,
							// then closes and deletes the temp file.
							if (buffer != null)
								buffer.finish();
						}
					} else if (pixelData instanceof MonolithicPixelData) {
						MonolithicPixelData mpixelData = (MonolithicPixelData) pixelData;
						if (TempFileBuffer.isSeekable(stream)) {
							buffer = null;
							imageStream = stream;
						} else {
							buffer = new TempFileBuffer(stream);
							imageStream = buffer.getFileStream();
						}
						try {
							FragmentWriter fragmentWriter = new FragmentWriter(imageStream, 1);
							fragmentWriter.startFragment();
							mpixelData.getFragment(0).writeConverted(fragmentWriter, vr);
							fragmentWriter.finishFragment();
							fragmentWriter.close();
						} finally {
							if (buffer != null)
								buffer.finish();
						}
					}
					// A zero-length Sequence Delimitation Item closes the undefined-length value
					// opened above.
					writeTag(stream, Tag.SequenceDelimitationItem);
					stream.writeInt(0);
				} else {
					// Write uncompressed
					long totalLength = 0;
					for (int i=0; i<pixelData.fragments.size(); i++)
						totalLength += pixelData.getFragment(i).getLength();
					stream.writeInt((int) (totalLength + (totalLength&1L)));
					// Native syntaxes can carry a byte order for pixel data that differs from the
					// one for the other elements. updateByteOrder restores the latter afterwards.
					if (syntax instanceof NativeTransferSyntax)
						stream.setByteOrder(((NativeTransferSyntax) syntax).pixelDataBigEndian ?
								ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
					for (int i=0; i<pixelData.fragments.size(); i++)
						pixelData.getFragment(i).writeConverted(stream, vr);
					if ((totalLength&1) == 1)
						stream.writeByte(0);
					updateByteOrder();
				}
			} else {
				// Switches defaultCharset before this element is written, so this value and every
				// later text value in this writer are encoded with it. Only the first value of an
				// array is used, and a name missing from charsetNames is rejected. A null value is
				// reported through the writer's listener and then written as empty.
				if (tag == Tag.SpecificCharacterSet) {
					if (value == null) {
						if (writer != null)
							writer.listener.report("ProtocolViolation", "Attribute SpecificCharacterSet cannot be null");
					} else {
						defaultCharset = charsetNames.get(value instanceof String[] ? ((String[]) value)[0] : value.toString());
						if (defaultCharset == null)
							throw new DicomException("Unsupported", "Character set '"+value+"'");
					}
				}
				if (vr == null)
					vr = vrForValue(tag, value);
				VrWriter vrWriter = vrWriters.get(vr);
				if (vrWriter == null)
					throw new DicomException("ProtocolViolation", "Unknown VR '"+vr+"'");
				vrWriter.write(this, tag, value);
			}
		}
	}

	/**
	 * Returns the parameter for frame i, or null when no list exists or it holds fewer than i+1
	 * entries.
	 */
	private static ImageWriteParam getWriteParam(ArrayList<ImageWriteParam> params, int i) {
		return params == null || params.size() <= i ? null : params.get(i);
	}

	/**
	 * Appends nothing for null. Integers are parsed when not already a Number, and rejected when
	 * longer than maxLength. Other Numbers go through formatNumber. Text is cut to maxLength chars
	 * when its code-point count is too high. The result is then padded with spaces up to
	 * minLength, so "12Y" with minLength 4 becomes "12Y ".
	 */
	private static void appendValue(StringBuilder builder, Object value, int minLength, int maxLength, boolean isInt) throws DicomException {
		if (value == null)
			return;
		String text;
		if (isInt) {
			int n;
			if (value instanceof Number)
				n = ((Number) value).intValue();
			else {
				try {
					n = Integer.parseInt(value.toString());
				} catch (NumberFormatException e) {
					throw new DicomException("ProtocolViolation",
							"Value "+value+" is not an integer");
				}
			}
			text = Integer.toString(n);
			if (text.length() > maxLength)
				throw new DicomException("ProtocolViolation", "Value "+text+" is too large");
		} else if (value instanceof Number)
			text = formatNumber((Number) value, maxLength);
		else {
			text = value.toString();
			// Ensure that the text is not too long in number of Unicode code points
			if (text.codePointCount(0, text.length()) > maxLength)
				text = text.substring(0, maxLength);
		}
		builder.append(text);
		for (int i=text.length(); i<minLength; i++)
			builder.append(' ');
	}

	/**
	 * Joins the elements with backslashes. An empty array gives "", and a null element leaves an
	 * empty slot between two separators.
	 */
	private static String valueToString(Object value,
			int minLength, int maxLength, boolean convertInt) throws DicomException {
		int length = Array.getLength(value);
		if (length == 0)
			return "";

		StringBuilder builder = new StringBuilder();
		for (int i=0; i<Array.getLength(value); i++) {
			if (i > 0)
				builder.append("\\");
			appendValue(builder, Array.get(value, i), minLength, maxLength, convertInt);
		}
		return new String(builder);
	}

	/**
	 * Uses plain notation for 0.01 ≤ |v| < 1000 and scientific notation otherwise. It first
	 * formats with no fraction digits to get the shortest length, then spends the rest of
	 * maxLength, minus one char for the '.', on fraction digits. For example, 12345.678 first
	 * gives "1E4" (length 3); with maxLength 16 it gets 12 fraction digits and becomes
	 * "1.2345678E4".
	 */
	private static synchronized String formatNumber(Number n, int maxLength) throws DicomException {
		double v = n.doubleValue();
		if (v == 0.)
			return "0";
		DecimalFormat format =
				v >= 0.01 && v < 1000. || v <= -0.01 && v > -1000. ?
						plainFormat : scientificFormat;
		format.setMaximumFractionDigits(0);
		String text = format.format(v);
		int length = text.length();
		if (length > maxLength)
			throw new DicomException("ProtocolViolation", "Value "+n+" is too large");
		if (length < maxLength-1) {
			// Increase the precision
			format.setMaximumFractionDigits(maxLength-length-1);
			text = format.format(v);
		}
		return text;
	}

	/**
	 * Pads the final text to an even length with pad: a space for most VRs, NUL for UI. Null gives
	 * "".
	 */
	private static String toPaddedString(Object value,
			int minLength, int maxLength, char pad, boolean convertInt) throws DicomException {
		if (value == null)
			return "";
		if (value.getClass().isArray()) {
			String text = valueToString(value, minLength, maxLength, convertInt);
			if ((text.length()&1) == 1)
				text += pad;
			return text;
		}

		StringBuilder builder = new StringBuilder();
		appendValue(builder, value, minLength, maxLength, convertInt);
		if ((builder.length()&1) == 1)
			builder.append(pad);
		return new String(builder);
	}

	private static final byte[] emptyBytes = {};

	/**
	 * Encodes the value in defaultCharset and pads an odd byte count with the charset's encoding
	 * of a space. maxLength limits code points, not bytes, so a multi-byte charset can produce
	 * more than maxLength bytes.
	 */
	private byte [] toBytes(Object value, int maxLength) throws DicomException {
		if (value == null)
			return emptyBytes;
		try {
			byte[] bytes;
			{
				String text;
				if (value.getClass().isArray())
					text = valueToString(value, 0, maxLength, false);
				else {
					StringBuilder builder = new StringBuilder();
					appendValue(builder, value, 0, maxLength, false);
					text = new String(builder);
				}
				bytes = text.getBytes(defaultCharset);
			}
			if ((bytes.length&1) == 1) {
				byte[] padded = new byte[bytes.length+1];
				System.arraycopy(bytes, 0, padded, 0, bytes.length);
				// Uses the first byte of the space character as encoded in the current charset.
				padded[bytes.length] = Character.toString(' ').getBytes(defaultCharset)[0];
				bytes = padded;
			}
			return bytes;
		} catch (UnsupportedEncodingException e) { // Should not happen
			throw new DicomException("Unsupported", "Character set '"+defaultCharset+"'");
		}
	}

	/**
	 * Frame count multiplies the sizes of nested collections, looking only at the first element of
	 * each level. For example, a list of 2 lists of 5 images gives 10 frames. The byte length is
	 * frames × region width × height × bands × bytes per sample, with bits packed for depth 1. For
	 * instance, 10 frames of 256×256, 1 band, 16 bits give 1310720 bytes. RawImageWriter must
	 * report exactly this count.
	 */
	private static void writePixelData(ImageOutputStream stream, Object value, boolean colorByPlane, boolean withEndianChange, int bitsPerSample, String vr, ArrayList<ImageWriteParam> pparams) throws IOException {
		// Extract frames and count them
		Object o = value;
		long frameCount = 1;
		while (o instanceof Collection<?>) {
			frameCount *= ((Collection<?>) o).size();
			o = ((Collection<?>) o).iterator().next();
		}
		if (!(o instanceof IIOImage))
			throw new DicomException("ProtocolViolation", "Invalid image data");

		// Compute the frame size
		IIOImage image = (IIOImage) o;
		Rectangle region = new Rectangle();
		Dimension destSize = new Dimension();
		DicomRasterOps.computeRegion(image, getWriteParam(pparams, 0), region, destSize);
		SampleModel sampleModel = image.hasRaster() ?
				image.getRaster().getSampleModel() : image.getRenderedImage().getSampleModel();
		long length = frameCount*(destSize.width*destSize.height*sampleModel.getNumBands());
		// Samples are swapped only for OW data written big-endian.
		boolean mustSwap = "OW".equals(vr) && withEndianChange;

		switch (bitsPerSample) {
		case 1:
			length = (length+7)/8;
			break;
		case 8:
			break;
		case 16:
			length *= 2;
			break;
		case 32:
			length *= 4;
			break;
		case 64:
			length *= 8;
			break;
		default:
			throw new DicomException("ProtocolViolation", "Invalid value for Bits Allocated");
		}
		if ((length&1) == 1)
			++length;
		if (length > 0xfffffffeL)
			throw new DicomException("ProtocolViolation",
					"Pixel data too large to be encoded uncompressed");
		stream.writeInt((int) length);
		ByteOrder byteOrder = stream.getByteOrder();
		// Forces the pixel byte order while writing. The finally block restores the caller's order
		// even if writing fails.
		stream.setByteOrder(withEndianChange ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
		try {
			long checkLength = RawImageWriter.write(stream, value, colorByPlane,
					bitsPerSample, mustSwap, pparams);
			if (checkLength != length)
				throw new DicomException("ApplicationError",
						"Not consistent image size: "+length+" != "+checkLength);
		} finally {
			stream.setByteOrder(byteOrder);
		}
	}

	/**
	 * Keyed by two-letter VR and filled by the static block below. writeElements looks up the
	 * resolved VR here.
	 */
	private static final Hashtable<String, VrWriter> vrWriters = new Hashtable<>();

	/**
	 * Only for VRs with a short length field: 2 bytes in explicit VR, 4 bytes in implicit VR.
	 * Long-form VRs write their reserved bytes and 4-byte length themselves.
	 */
	private static void writeLength(DicomElementWriter writer, int length) throws IOException {
		if (writer.syntax.explicitVr)
			writer.stream.writeShort(length);
		else
			writer.stream.writeInt(length);
	}

	/**
	 * Never returns normally, so code after a call to it in the writers is not reached for a
	 * rejected value.
	 */
	private static void rejectValue(int tag, String type, Object value, String array) throws DicomException {
		throw new DicomException("ProtocolViolation", "Incorrect value for " + Tag.toString(tag)+
				" : "+array+" "+(value == null ? "null" : value.getClass().toString())+" while VR is "+type);
	}

	private static void rejectValue(int tag, String type, Object value) throws DicomException {
		throw new DicomException("ProtocolViolation", "Incorrect value for " + Tag.toString(tag)+
				" : "+(value == null ? "null" : value.getClass().toString())+" while VR is "+type);
	}

	/**
	 * Handles OB and OW values. Null gives length 0. Odd byte arrays get a zero pad byte. A
	 * short[] is written with length 2 × count. Streams are copied with their length written once
	 * known. Collections or an IIOImage are encoded as encapsulated fragments for Pixel Data under
	 * a codec syntax; otherwise they are written as native Pixel Data or Overlay Data.
	 */
	private static void writeBinaryValue(DicomElementWriter writer, int tag, Object value, String vr) throws IOException {
		if (writer.syntax.explicitVr)
			writer.stream.writeShort(0);
		if (value == null)
			writer.stream.writeInt(0);
		else if (value instanceof byte[]) {
			byte[] bytes = (byte[]) value;
			if ((bytes.length&1) == 1) {
				writer.stream.writeInt(bytes.length+1);
				writer.stream.write(bytes);
				writer.stream.write(0);
			} else {
				writer.stream.writeInt(bytes.length);
				writer.stream.write(bytes);
			}
		} else if (value instanceof short[]) {
			short[] values = (short[]) value;
			writer.stream.writeInt(values.length<<1);
			writer.stream.writeShorts(values, 0, values.length);
		} else if (value instanceof InputStream) {
			InputStream stream = (InputStream) value;

			// Writes a placeholder length, copies the stream, then seeks back to fill it in.
			// end-lengthPos includes the 4 length bytes, so its parity is the data's parity. For
			// example, 5 bytes give 9, one pad byte is added, and the length written is 6.
			if (TempFileBuffer.isSeekable(writer.stream)) {
				long lengthPos = writer.stream.getStreamPosition();
				writer.stream.writeInt(0);
				byte[] buffer = new byte[8192];
				int read;
				while ((read = stream.read(buffer, 0, buffer.length)) >= 0)
					writer.stream.write(buffer, 0, read);
				long end = writer.stream.getStreamPosition();
				if (((end-lengthPos) & 1L) == 1L) {
					writer.stream.writeByte(0);
					++end;
				}
				writer.stream.seek(lengthPos);
				writer.stream.writeInt((int) (end-lengthPos-4));
				writer.stream.seek(end);
			} else {
				// Without seeking, the data is buffered first so the length can precede it. The
				// length goes to the output before finish copies the bytes after it.
				TempFileBuffer buffer = new TempFileBuffer(writer.stream);
				try {
					ImageOutputStream bufferStream = buffer.getFileStream();
					byte[] byteBuffer = new byte[4096];
					int read;
					while ((read = stream.read(byteBuffer)) >= 0) {
						bufferStream.write(byteBuffer, 0, read);
					}
					if ((bufferStream.getStreamPosition()&1) == 1)
						bufferStream.writeByte(0);
					writer.stream.writeInt((int) bufferStream.getStreamPosition());
				} finally {
					buffer.finish();
				}
			}
		} else if (value instanceof Collection<?> || value instanceof IIOImage) {
			// Pixel data or encapsulated frames
			Collection<?> collection;
			int frameCount;
			// A single image is wrapped as a one-frame collection.
			if (value instanceof IIOImage) {
				collection = new ArrayList<>(1);
				((ArrayList<Object>) collection).add(value);
				frameCount = 1;
			} else {
				collection = (Collection<?>) value;
				frameCount = collection.size();
			}
			if (writer.syntax instanceof AbstractCodecTransferSyntax && tag == Tag.PixelData) {
				// Write PixelData encapsulated
				final TempFileBuffer buffer;
				final ImageOutputStream imageStream;
				AbstractCodecTransferSyntax tsyntax = (AbstractCodecTransferSyntax) writer.syntax;
				int bitDepth = writer.dataSet.getInt(Tag.BitsStored);
				ImageWriter iwriter = tsyntax.createWriter(bitDepth);
				boolean useJpegFilter = tsyntax.supportsBitDepth(bitDepth);
				long offsetTablePos = 0;
				writer.stream.writeInt(-1);
				writeTag(writer.stream, Tag.Item);
				// A seekable output gets the table length, and then table space skipped for
				// filling later. Otherwise the fragments go to a temp file, so the table values
				// can be written straight after the length, ahead of the fragments that finish
				// copies in.
				if (TempFileBuffer.isSeekable(writer.stream)) {
					buffer = null;
					imageStream = writer.stream;
					if (writer.hasOffsetTable) {
						writer.stream.writeInt(frameCount << 2);
						offsetTablePos = writer.stream.getStreamPosition();
						// Reserve space for the offset table (filled later)
						writer.stream.skipBytes(frameCount << 2);
					} else
						// Empty offset table
						writer.stream.writeInt(0);
				} else {
					buffer = new TempFileBuffer(writer.stream);
					imageStream = buffer.getFileStream();
					if (writer.hasOffsetTable) {
						// The offset table is written after the fragments are generated
						writer.stream.writeInt(frameCount << 2);
					} else
						// Empty offset table
						writer.stream.writeInt(0);
				}
				try {
					// Generate and write fragments
					FragmentWriter fragmentWriter = new FragmentWriter(imageStream, frameCount);
					int index = 0;
					for (Object image : collection) {
						// Takes the parameter for this frame's index from the writer's list, if
						// there is one, and lets the syntax adjust it for this image writer.
						ImageWriteParam pparam = getWriteParam((writer.writer == null ? null : writer.writer.wps), index++);
						pparam = tsyntax.adjustWriteParam(pparam, iwriter, writer.dataSet);
						fragmentWriter.startFragment();
						// The image writer may change the fragment stream's byte order, so the
						// order is saved here and restored after each frame.
						ByteOrder byteOrder = fragmentWriter.getByteOrder();
						iwriter.setOutput(useJpegFilter ? new JpegAppSegmentFilter(fragmentWriter) : fragmentWriter);
						iwriter.write(null, (IIOImage) image, pparam);
						// Detaches the output before finishing the fragment, so the image writer
						// keeps no reference to this fragment.
						iwriter.setOutput(null);
						fragmentWriter.setByteOrder(byteOrder);
						fragmentWriter.finishFragment();
					}
					fragmentWriter.close();
					if (writer.hasOffsetTable) {
						if (buffer == null) {
							// Write back the offset table
							long pos = imageStream.getStreamPosition();
							imageStream.seek(offsetTablePos);
							for (int i=0; i<frameCount; i++)
								imageStream.writeInt((int) (fragmentWriter.fragmentOffsets[i] - fragmentWriter.fragmentOffsets[0]));
							imageStream.seek(pos);
						} else {
							for (int i=0; i<frameCount; i++)
								writer.stream.writeInt((int) (fragmentWriter.fragmentOffsets[i] - fragmentWriter.fragmentOffsets[0]));
						}
					}
					// The OV writer has recorded this position only if the Extended Offset Table
					// was written before Pixel Data. The constructor adds that table only for
					// seekable outputs, so here imageStream is the output itself.
					if (writer.extendedOffsetTablePos > 0) {
						long pos = imageStream.getStreamPosition();
						imageStream.seek(writer.extendedOffsetTablePos);
						for (int i=0; i<frameCount; i++)
							imageStream.writeLong(fragmentWriter.fragmentOffsets[i] - fragmentWriter.fragmentOffsets[0]);
						imageStream.seek(writer.extendedOffsetLengthsPos);
						for (int i=0; i<frameCount; i++)
							imageStream.writeLong(fragmentWriter.fragmentLengths.get(i));
						imageStream.seek(pos);
					}
				} finally {
					if (buffer != null)
						buffer.finish();
				}
				iwriter.dispose();
				writeTag(writer.stream, Tag.SequenceDelimitationItem);
				writer.stream.writeInt(0);
			} else {
				// Frames are written colour-by-plane for single-sample images or when Planar
				// Configuration is non-zero. The non-codec syntax is cast to NativeTransferSyntax
				// for its pixel byte order.
				if (tag == Tag.PixelData) {
					writePixelData(writer.stream, value, writer.dataSet.getInt(Tag.SamplesPerPixel) == 1 ||
							writer.dataSet.getInt(Tag.PlanarConfiguration) != 0, ((NativeTransferSyntax) writer.syntax).pixelDataBigEndian,
							writer.dataSet.getInt(Tag.BitsAllocated), vr, (writer.writer == null ? null : writer.writer.wps));
				} else if ((tag&~0xff0000) == Tag.OverlayData) {
					// Overlay Data
					writePixelData(writer.stream, value, true, writer.syntax.bigEndian, 1, vr, null);
				}
			}
		} else
			rejectValue(tag, "other byte/word string", value);
	}

	static {
		// AE text is limited to 16 chars and padded with spaces to even length.
		vrWriters.put("AE", (DicomElementWriter writer, int tag, Object value) -> {
			String text = toPaddedString(value, 0, 16, ' ', false);
			writeLength(writer, text.length());
			writer.stream.writeBytes(text);
		});

		// AS text is padded up to 4 chars and cut at 4.
		vrWriters.put("AS", (DicomElementWriter writer, int tag, Object value) -> {
			String text = toPaddedString(value, 4, 4, ' ', false);
			writeLength(writer, text.length());
			writer.stream.writeBytes(text);
		});

		// AT values are 4 bytes each, written as a group number and then an element number.
		vrWriters.put("AT", (DicomElementWriter writer, int tag, Object value) -> {
			if (value == null)
				writeLength(writer, 0);
			else if (value instanceof Integer) {
				writeLength(writer, 4);
				writeTag(writer.stream, ((Integer) value).intValue());
			} else if (value.getClass().isArray()) {
				writeLength(writer, 4*Array.getLength(value));
				for (int i=0; i<Array.getLength(value); i++) {
					Object v2 = Array.get(value, i);
					if (!(v2 instanceof Number))
						rejectValue(tag, "attribute tag", v2, "array containing");
					writeTag(writer.stream, ((Number) v2).intValue());
				}
			} else
				rejectValue(tag, "attribute tag", value);
		});

		vrWriters.put("CS", (DicomElementWriter writer, int tag, Object value) -> {
			String text = toPaddedString(value, 0, 16, ' ', false);
			writeLength(writer, text.length());
			writer.stream.writeBytes(text);
		});

		// Dates are formatted with dateFormat and padded to even length. An array is joined with
		// backslashes, leaving empty slots for null entries. In lenient mode, a TemporalRange is
		// written as formatted, and any other value as text of up to 256 chars.
		vrWriters.put("DA", (DicomElementWriter writer, int tag, Object value) -> {
			if (value == null)
				writeLength(writer, 0);
			else if (value instanceof TemporalAccessor) {
				String text = dateFormat.format((TemporalAccessor) value);
				if ((text.length()&1) == 1)
					text += ' ';
				writeLength(writer, text.length());
				writer.stream.writeBytes(text);
			} else if (value instanceof TemporalAccessor[]) {
				TemporalAccessor[] dates = (TemporalAccessor[]) value;
				if (dates.length == 0)
					writeLength(writer, 0);
				else {
					StringBuilder builder = new StringBuilder();
					for (int i=0; i<dates.length; i++) {
						if (i > 0)
							builder.append("\\");
						if (dates[i] != null)
							builder.append(dateFormat.format(dates[i]));
					}
					if ((builder.length()&1) == 1)
						builder.append(' ');
					writeLength(writer, builder.length());
					writer.stream.writeBytes(new String(builder));
				}
			} else if (writer.lenient) {
				if (value instanceof TemporalRange) {
					String text = ((TemporalRange) value).format(dateFormat);
					writeLength(writer, text.length());
					writer.stream.writeBytes(text);
				} else {
					String text = toPaddedString(value, 0, 256, ' ', false);
					writeLength(writer, text.length());
					writer.stream.writeBytes(text);
				}
			} else
				rejectValue(tag, "date", value);
		});

		// DS numbers go through formatNumber within 16 chars.
		vrWriters.put("DS", (DicomElementWriter writer, int tag, Object value) -> {
			String text = toPaddedString(value, 0, 16, ' ', false);
			writeLength(writer, text.length());
			writer.stream.writeBytes(text);
		});

		// Same as DA, except that a LocalDate gets the date-only format and any other temporal
		// value gets dateTimeFormat.
		vrWriters.put("DT", (DicomElementWriter writer, int tag, Object value) -> {
			if (value == null)
				writeLength(writer, 0);
			else if (value instanceof TemporalAccessor) {
				String text = (value instanceof LocalDate ? dateFormat : dateTimeFormat).format((TemporalAccessor) value);
				if ((text.length()&1) == 1)
					text += ' ';
				writeLength(writer, text.length());
				writer.stream.writeBytes(text);
			} else if (value instanceof TemporalAccessor[]) {
				TemporalAccessor[] dates = (TemporalAccessor[]) value;
				if (dates.length == 0)
					writeLength(writer, 0);
				else {
					StringBuilder builder = new StringBuilder();
					for (int i=0; i<dates.length; i++) {
						if (i > 0)
							builder.append("\\");
						if (dates[i] != null)
							builder.append((dates[i] instanceof LocalDate ? dateFormat : dateTimeFormat).format(dates[i]));
					}
					if ((builder.length()&1) == 1)
						builder.append(' ');
					writeLength(writer, builder.length());
					writer.stream.writeBytes(new String(builder));
				}
			} else if (writer.lenient) {
				if (value instanceof TemporalRange) {
					String text = ((TemporalRange) value).format(dateTimeFormat);
					writeLength(writer, text.length());
					writer.stream.writeBytes(text);
				} else {
					String text = toPaddedString(value, 0, 256, ' ', false);
					writeLength(writer, text.length());
					writer.stream.writeBytes(text);
				}
			} else
				rejectValue(tag, "date time", value);
		});

		// Lengths are 4 bytes per value. Array elements must be Numbers.
		vrWriters.put("FL", (DicomElementWriter writer, int tag, Object value) -> {
			if (value == null)
				writeLength(writer, 0);
			else if (value instanceof Number) {
				writeLength(writer, 4);
				writer.stream.writeFloat(((Number) value).floatValue());
			} else if (value.getClass().isArray()) {
				writeLength(writer, 4*Array.getLength(value));
				for (int i=0; i<Array.getLength(value); i++) {
					Object value2 = Array.get(value, i);
					if (!(value2 instanceof Number))
						rejectValue(tag, "float", value2, "array containing");
					writer.stream.writeFloat(((Number) value2).floatValue());
				}
			} else
				rejectValue(tag, "float", value);
		});

		// Lengths are 8 bytes per value. Array elements must be Numbers.
		vrWriters.put("FD", (DicomElementWriter writer, int tag, Object value) -> {
			if (value == null)
				writeLength(writer, 0);
			else if (value instanceof Number) {
				writeLength(writer, 8);
				writer.stream.writeDouble(((Number) value).doubleValue());
			} else if (value.getClass().isArray()) {
				writeLength(writer, 8*Array.getLength(value));
				for (int i=0; i<Array.getLength(value); i++) {
					Object value2 = Array.get(value, i);
					if (!(value2 instanceof Number))
						rejectValue(tag, "double", value2, "array containing");
					writer.stream.writeDouble(((Number) value2).doubleValue());
				}
			} else
				rejectValue(tag, "double", value);
		});

		// Values are converted to integers within 12 chars.
		vrWriters.put("IS", (DicomElementWriter writer, int tag, Object value) -> {
			String text = toPaddedString(value, 0, 12, ' ', true);
			writeLength(writer, text.length());
			writer.stream.writeBytes(text);
		});

		// LO text is encoded in the current character set, up to 64 code points.
		vrWriters.put("LO", (DicomElementWriter writer, int tag, Object value) -> {
			byte[] bytes = writer.toBytes(value, 64);
			writeLength(writer, bytes.length);
			writer.stream.write(bytes);
		});

		vrWriters.put("LT", (DicomElementWriter writer, int tag, Object value) -> {
			byte[] bytes = writer.toBytes(value, 10240);
			writeLength(writer, bytes.length);
			writer.stream.write(bytes);
		});

		vrWriters.put("OB", (DicomElementWriter writer, int tag, Object value) -> {
			writeBinaryValue(writer, tag, value, "OB");
		});

		// Accepts a double[], or images written as 64-bit samples in the pixel byte order of a
		// native syntax.
		vrWriters.put("OD", (DicomElementWriter writer, int tag, Object value) -> {
			if (writer.syntax.explicitVr)
				writer.stream.writeShort(0);
			if (value == null)
				writer.stream.writeInt(0);
			else if (value instanceof double[]) {
				double[] values = (double[]) value;
				writer.stream.writeInt(values.length<<3);
				writer.stream.writeDoubles(values, 0, values.length);
			} else if (value instanceof Collection<?> || value instanceof IIOImage) {
				writePixelData(writer.stream, value, true, writer.syntax instanceof
						NativeTransferSyntax ? ((NativeTransferSyntax) writer.syntax).pixelDataBigEndian :
							writer.syntax.bigEndian, 64, "OD", (writer.writer == null ? null : writer.writer.wps));
			} else
				rejectValue(tag, "other double", value);
		});

		// Accepts a float[], or images written as 32-bit samples.
		vrWriters.put("OF", (DicomElementWriter writer, int tag, Object value) -> {
			if (writer.syntax.explicitVr)
				writer.stream.writeShort(0);
			if (value == null)
				writer.stream.writeInt(0);
			else if (value instanceof float[]) {
				float[] values = (float[]) value;
				writer.stream.writeInt(values.length<<2);
				writer.stream.writeFloats(values, 0, values.length);
			} else if (value instanceof Collection<?> || value instanceof IIOImage) {
				writePixelData(writer.stream, value, true, writer.syntax instanceof NativeTransferSyntax ?
						((NativeTransferSyntax) writer.syntax).pixelDataBigEndian :
							writer.syntax.bigEndian, 32, "OF", (writer.writer == null ? null : writer.writer.wps));
			} else
				rejectValue(tag, "other float", value);
		});

		vrWriters.put("OL", (DicomElementWriter writer, int tag, Object value) -> {
			if (writer.syntax.explicitVr)
				writer.stream.writeShort(0);
			if (value == null)
				writer.stream.writeInt(0);
			else if (value instanceof int[]) {
				int[] values = (int[]) value;
				writer.stream.writeInt(values.length<<2);
				writer.stream.writeInts(values, 0, values.length);
			} else
				rejectValue(tag, "other long", value);
		});

		// For the two extended offset tags, records the position right after the length field,
		// where the first long goes. The encapsulated pixel writer later seeks there to overwrite
		// the zero placeholders.
		vrWriters.put("OV", (DicomElementWriter writer, int tag, Object value) -> {
			if (writer.syntax.explicitVr)
				writer.stream.writeShort(0);
			if (value == null)
				writer.stream.writeInt(0);
			else if (value instanceof long[]) {
				long[] values = (long[]) value;
				writer.stream.writeInt(values.length<<3);
				if (tag == Tag.ExtendedOffsetTable)
					writer.extendedOffsetTablePos = writer.stream.getStreamPosition();
				else if (tag == Tag.ExtendedOffsetTableLengths)
					writer.extendedOffsetLengthsPos = writer.stream.getStreamPosition();
				writer.stream.writeLongs(values, 0, values.length);
			} else
				rejectValue(tag, "other very long", value);
		});

		vrWriters.put("OW", (DicomElementWriter writer, int tag, Object value) -> {
			writeBinaryValue(writer, tag, value, "OW");
		});

		// PersonName values, single or in an array, are written with no length limit. Any other
		// value is limited to 64 code points.
		vrWriters.put("PN", (DicomElementWriter writer, int tag, Object value) -> {
			if (value == null)
				writeLength(writer, 0);
			else {
				byte[] bytes;
				if (value instanceof PersonName) {
					StringBuilder builder = new StringBuilder();
					((PersonName) value).appendTo(builder);
					bytes = writer.toBytes(builder, Integer.MAX_VALUE);
				} else if (value instanceof PersonName[]) {
					StringBuilder builder = new StringBuilder();
					PersonName[] names = (PersonName[]) value;
					for (int i=0; i<names.length; i++) {
						if (i > 0)
							builder.append("\\");
						if (names[i] != null)
							names[i].appendTo(builder);
					}
					bytes = writer.toBytes(builder, Integer.MAX_VALUE);
				} else
					bytes = writer.toBytes(value, 64);
				writeLength(writer, bytes.length);
				writer.stream.write(bytes);
			}
		});

		vrWriters.put("SH", (DicomElementWriter writer, int tag, Object value) -> {
			byte[] bytes = writer.toBytes(value, 16);
			writeLength(writer, bytes.length);
			writer.stream.write(bytes);
		});

		// A single DataSet is treated as a one-item list. The sequence and every item use
		// undefined length with delimiters. Each item is written by a nested writer whose parent
		// is this writer. An empty list gives only the opening length and the Sequence
		// Delimitation Item.
		vrWriters.put("SQ", (DicomElementWriter writer, int tag, Object value) -> {
			if (writer.syntax.explicitVr)
				writer.stream.writeShort(0);
			if (value == null)
				writer.stream.writeInt(0);
			else {
				if (value instanceof DataSet) {
					ArrayList<Object> list = new ArrayList<>(1);
					list.add(value);
					value = list;
				} else if (!(value instanceof List<?>))
					rejectValue(tag, "sequence", value);
				writer.stream.writeInt(-1);
				for (Object element : (List<?>) value) {
					writeTag(writer.stream, Tag.Item);
					writer.stream.writeInt(-1);
					if (!(element instanceof DataSet))
						rejectValue(tag, "sequence", element, "list containing");

					((DataSet) element).writeElements(
							writer.stream, writer.syntax, writer.lenient,
							writer.writer, writer.writeGroupLength, writer);
					writeTag(writer.stream, Tag.ItemDelimitationItem);
					writer.stream.writeInt(0);
				}
				writeTag(writer.stream, Tag.SequenceDelimitationItem);
				writer.stream.writeInt(0);
			}
		});

		vrWriters.put("ST", (DicomElementWriter writer, int tag, Object value) -> {
			byte[] bytes = writer.toBytes(value, 1024);
			writeLength(writer, bytes.length);
			writer.stream.write(bytes);
		});

		vrWriters.put("TM", (DicomElementWriter writer, int tag, Object value) -> {
			if (value == null)
				writeLength(writer, 0);
			else if (value instanceof TemporalAccessor) {
				String text = timeFormat.format((TemporalAccessor) value);
				if ((text.length()&1) == 1)
					text += ' ';
				writeLength(writer, text.length());
				writer.stream.writeBytes(text);
			} else if (value instanceof TemporalAccessor[]) {
				TemporalAccessor[] times = (TemporalAccessor[]) value;
				if (times.length == 0)
					writeLength(writer, 0);
				else {
					StringBuilder builder = new StringBuilder();
					for (int i=0; i<times.length; i++) {
						if (i > 0)
							builder.append("\\");
						if (times[i] != null)
							builder.append(timeFormat.format(times[i]));
					}
					if ((builder.length()&1) == 1)
						builder.append(' ');
					writeLength(writer, builder.length());
					writer.stream.writeBytes(new String(builder));
				}
			} else if (writer.lenient) {
				if (value instanceof TemporalRange) {
					String text = ((TemporalRange) value).format(timeFormat);
					writeLength(writer, text.length());
					writer.stream.writeBytes(text);
				} else {
					String text = toPaddedString(value, 0, 256, ' ', false);
					writeLength(writer, text.length());
					writer.stream.writeBytes(text);
				}
			} else
				rejectValue(tag, "time", value);
		});

		// Always uses a 4-byte length, preceded in explicit VR by 2 reserved bytes.
		vrWriters.put("UC", (DicomElementWriter writer, int tag, Object value) -> {
			if (writer.syntax.explicitVr)
				writer.stream.writeShort(0);
			byte[] bytes = writer.toBytes(value, Integer.MAX_VALUE);
			writer.stream.writeInt(bytes.length);
			writer.stream.write(bytes);
		});

		// UID text is padded with NUL rather than space.
		vrWriters.put("UI", (DicomElementWriter writer, int tag, Object value) -> {
			String text = toPaddedString(value, 0, 64, '\0', false);
			writeLength(writer, text.length());
			writer.stream.writeBytes(text);
		});

		// Shared by UL and SL. Each value is written as a 4-byte int from Number.intValue.
		VrWriter vrWriter = (DicomElementWriter writer, int tag, Object value) -> {
			if (value == null)
				writeLength(writer, 0);
			else if (value instanceof Number) {
				writeLength(writer, 4);
				writer.stream.writeInt(((Number) value).intValue());
			} else if (value.getClass().isArray()) {
				writeLength(writer, 4*Array.getLength(value));
				for (int i=0; i<Array.getLength(value); i++) {
					Object v2 = Array.get(value, i);
					if (!(v2 instanceof Number))
						rejectValue(tag, "long", v2, "array containing");
					writer.stream.writeInt(((Number) v2).intValue());
				}
			} else
				rejectValue(tag, "long", value);
		};
		vrWriters.put("UL", vrWriter);
		vrWriters.put("SL", vrWriter);

		// Writes an empty value whatever is given. Raw byte[] values with UN never reach this
		// point, because writeElements handles them first.
		vrWriters.put("UN", (DicomElementWriter writer, int tag, Object value) -> {
			if (writer.syntax.explicitVr)
				writer.stream.writeShort(0);
			writer.stream.writeInt(0);
		});

		// Shared by US and SS. Each value is written as 2 bytes, with the lower 16 bits kept.
		vrWriter = (DicomElementWriter writer, int tag, Object value) -> {
			if (value == null)
				writeLength(writer, 0);
			else if (value instanceof Number) {
				writeLength(writer, 2);
				writer.stream.writeShort(((Number) value).intValue());
			} else if (value.getClass().isArray()) {
				writeLength(writer, 2*Array.getLength(value));
				for (int i=0; i<Array.getLength(value); i++) {
					Object v2 = Array.get(value, i);
					if (!(v2 instanceof Number))
						rejectValue(tag, "short", v2, "array containing");
					writer.stream.writeShort(((Number) v2).shortValue());
				}
			} else
				rejectValue(tag, "short", value);
		};
		vrWriters.put("US", vrWriter);
		vrWriters.put("SS", vrWriter);

		// writeBytes keeps the low byte of each char. An odd length is padded with a space (32).
		vrWriters.put("UR", (DicomElementWriter writer, int tag, Object value) -> {
			if (writer.syntax.explicitVr)
				writer.stream.writeShort(0);
			if (value == null)
				writer.stream.writeInt(0);
			else {
				String text = value.toString();
				// Assume ASCII characters
				if ((text.length()&1) == 1) {
					writer.stream.writeInt(text.length()+1);
					writer.stream.writeBytes(text);
					writer.stream.write(32);
				} else {
					writer.stream.writeInt(text.length());
					writer.stream.writeBytes(text);
				}
			}
		});

		vrWriters.put("UT", (DicomElementWriter writer, int tag, Object value) -> {
			if (writer.syntax.explicitVr)
				writer.stream.writeShort(0);
			if (value == null)
				writer.stream.writeInt(0);
			else if ("ISO-8859-1".equals(writer.defaultCharset)) {
				String text = value.toString();
				// Assume ASCII or Latin-1 characters
				if ((text.length()&1) == 1) {
					writer.stream.writeInt(text.length()+1);
					writer.stream.writeBytes(text);
					writer.stream.write(32);
				} else {
					writer.stream.writeInt(text.length());
					writer.stream.writeBytes(text);
				}
			} else {
				byte[] bytes = writer.toBytes(value, Integer.MAX_VALUE);
				writer.stream.writeInt(bytes.length);
				writer.stream.write(bytes);
			}
		});

		// Shared by UV and SV. Each value is written as an 8-byte long.
		vrWriter = (DicomElementWriter writer, int tag, Object value) -> {
			if (value == null)
				writeLength(writer, 0);
			else if (value instanceof Number) {
				writeLength(writer, 8);
				writer.stream.writeLong(((Number) value).longValue());
			} else if (value.getClass().isArray()) {
				writeLength(writer, 8*Array.getLength(value));
				for (int i=0; i<Array.getLength(value); i++) {
					Object v2 = Array.get(value, i);
					if (!(v2 instanceof Number))
						rejectValue(tag, "very long", v2, "array containing");
					writer.stream.writeLong(((Number) v2).longValue());
				}
			} else
				rejectValue(tag, "very long", value);
		};
		vrWriters.put("UV", vrWriter);
		vrWriters.put("SV", vrWriter);
	}

	/**
	 * Collects output in a temp file, whose byte order is taken from the target. finish copies the
	 * file to the target's current position, then closes and deletes it.
	 */
	static final class TempFileBuffer {
		/**
		 * File-backed streams, and streams reporting isCached, count as able to seek back.
		 */
		static boolean isSeekable(ImageOutputStream stream) {
			if (stream instanceof BufferedFileImageOutputStream ||
				stream instanceof FileImageOutputStream)
				return true;
			if (stream.isCached())
				return true;
			return false;
		}

		private final ImageOutputStream target;
		private final File tempFile;
		private final BufferedFileImageOutputStream tempStream;

		TempFileBuffer(ImageOutputStream target) throws IOException {
			this.target = target;
			this.tempFile = File.createTempFile("dcm", null);
			// Removal on JVM exit is a fallback; finish deletes the file itself.
			tempFile.deleteOnExit();
			tempStream = new BufferedFileImageOutputStream(tempFile);
			tempStream.setByteOrder(target.getByteOrder());
		}

		final BufferedFileImageOutputStream getFileStream() {
			return tempStream;
		}

		final void finish() throws IOException {
			// Copy back the contents
			tempStream.seek(0);
			byte[] buffer = new byte[4096];
			int read;
			while ((read = tempStream.read(buffer)) >= 0)
				target.write(buffer, 0, read);
			tempStream.close();
			tempFile.delete();
		}
	}

	/**
	 * Used when the dictionary gives no VR. Null or raw bytes give UN, and a DataSet gives SQ. A
	 * non-empty collection is judged by its first non-null element: for example, [null, LocalDate]
	 * gives DA, and any DataSet element gives SQ. An empty collection, or any other type, is
	 * rejected.
	 */
	static String vrForValue(int tag, Object value) throws DicomException {
		if (value == null || value instanceof byte[]) // Value not known, assume UN
			return "UN";
		if (value instanceof DataSet)
			return "SQ";
		if (value instanceof Collection<?> && ((Collection<?>) value).size() > 0) {
			for (Object object : (Collection<?>) value) {
				if (object instanceof DataSet)
					return "SQ";
				if (object != null) {
					value = object;
					break;
				}
			}
		}

		if (value instanceof LocalDate || value instanceof LocalDate[])
			return "DA";
		if (value instanceof LocalTime || value instanceof LocalTime[])
			return "TM";
		if (value instanceof LocalDateTime || value instanceof LocalDateTime[] ||
			value instanceof ZonedDateTime || value instanceof ZonedDateTime[])
			return "DT";
		if (value instanceof PersonName || value instanceof PersonName[])
			return "PN";

		throw new DicomException("Unsupported",
				"Unknown tag "+Tag.toString(tag)+" and value not raw");
	}

	/**
	 * Walks this writer's data set, then each parent's. Returns null when no data set in the chain
	 * holds the tag.
	 */
	private Object findInherited(int tag) {
		Object value;
		DicomElementWriter ds = this;
		while ((value = ds.dataSet.getObject(tag)) == null)
			if (ds.parent == null)
				return null;
			else
				ds = ds.parent;
		return value;
	}

	/**
	 * Writes the group and element numbers as two 16-bit values in the stream's current byte
	 * order.
	 */
	private static void writeTag(ImageOutputStream stream, int tag) throws IOException {
		stream.writeShort(Tag.getGroupNumber(tag));
		stream.writeShort(Tag.getElementNumber(tag));
	}
}
