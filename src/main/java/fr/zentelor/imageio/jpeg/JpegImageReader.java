/*
 * Decodes lossless Huffman-coded JPEG streams (frame type SOF3) for the Java Image I/O framework,
 * one image per ImageInputStream. Size, type and read methods call readHeaders before they use the
 * frame. readHeaders parses markers up to the first SOF3 frame header, caches the result in the
 * shared frame field and records where the following data starts; setInput clears that cache.
 * readImage picks or creates a target raster, has decodeScans seek back to the recorded position
 * and Huffman-decode and predict each scan's samples into it, and uses copyBands when a source
 * region or subsampling needs the decoded frame moved into a smaller destination.
 */
package fr.zentelor.imageio.jpeg;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.imageio.IIOException;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

/**
 * Per-input state lives in frame and dataStart; setInput and readHeaders are synchronized on the
 * reader, while decoding itself is not.
 */
final class JpegImageReader extends ImageReader {

    /**
     * Stores decoded frame information, if already done.
     */
    private Frame frame;

    /**
     * Stores the position in the stream of the start of compressed data.
     */
    private long dataStart;

    /**
     * Creates a JPEG image reader instance.
     * 
     * @param spi the {@link ImageReaderSpi} that is creating this instance
     */
    JpegImageReader(final ImageReaderSpi spi) {
        super(spi);
        Lic.checkLicensed();
    }

    /**
     * Returning true lets callers use readRaster, which never builds a color model and so also
     * works for component counts other than 1 or 3.
     */
    @Override
    public final boolean canReadRaster() {
        return true;
    }

    /**
     * Ignores imageIndex and answers from the cached header; the height may come from a DNL
     * segment when the frame header declared zero.
     */
    @Override
    public final int getHeight(int imageIndex) throws IOException {
        readHeaders();
        return frame.header.height;
    }

    /**
     * Ignores imageIndex and answers from the cached header parsed by readHeaders.
     */
    @Override
    public final int getWidth(int imageIndex) throws IOException {
        readHeaders();
        return frame.header.width;
    }

    @Override
    public final IIOMetadata getImageMetadata(final int imageIndex) {
        // We don't support metadata.
        return null;
    }

    @Override
    public final IIOMetadata getStreamMetadata() {
        // We don't support metadata.
        return null;
    }

    /**
     * Headers are parsed before the index is checked, so header errors are reported ahead of an
     * index error. Only one- and three-component frames yield a type; for any other count the
     * method returns null instead of an iterator.
     */
    @Override
    public final Iterator<ImageTypeSpecifier>
            getImageTypes(final int imageIndex) throws IOException {
        ArrayList<ImageTypeSpecifier> l;

        readHeaders();
        // The given image index is 0.
        if (imageIndex != 0) {
            throw new IndexOutOfBoundsException();
        }
        ImageTypeSpecifier t;
        if ((t = frame.getImageTypeSpecifier(frame.header.componentCount)) == null) {
            return null;
        }
        (l = new ArrayList<>(1)).add(t);
        return l.iterator();
    }

    @Override
    public final int getNumImages(final boolean allowSearch) throws IOException {
        // There is only one image in this stream.
        readHeaders();
        // The count is reported only after the header parse succeeded, so a stream without a
        // usable SOF3 header throws instead of claiming one image.
        return 1;
    }

    @Override
    public final BufferedImage read(final int imageIndex,
            final ImageReadParam param) throws IOException {
        // The given image index is 0.
        if (imageIndex != 0) {
            throw new IndexOutOfBoundsException();
        }
        // With returnImage true, readImage returns the destination image, which it creates when
        // the parameters supply none.
        return (BufferedImage) readImage(param, true);
    }

    @Override
    public final Raster readRaster(final int imageIndex,
            final ImageReadParam param) throws IOException {
        // The given image index is 0.
        if (imageIndex != 0) {
            throw new IndexOutOfBoundsException();
        }
        // With returnImage false, readImage returns the decode raster itself for a full-frame
        // read, or else a raster sized to the destination region.
        return (Raster) readImage(param, false);
    }

    /**
     * Shared body of read and readRaster, where returnImage chooses a BufferedImage or a bare
     * WritableRaster. A full-frame request with no subsampling is decoded straight into its final
     * raster. Any other request decodes the whole frame into a temporary raster at the origin,
     * then copies the selected region, with the subsampling steps, into the destination.
     */
    private Object readImage(ImageReadParam param, boolean returnImage)
            throws IOException {
        readHeaders();

        // A null param acts like the default read parameters: whole image, subsampling 1 and all
        // bands.
        if (param == null) {
            param = getDefaultReadParam();
        }

        // computeRegions from ImageReader fills these with the source area to read and the
        // destination area it maps to, after applying source region, subsampling, destination
        // offset and clipping against any destination image.
        Rectangle sourceRegion = new Rectangle();
        Rectangle destRegion = new Rectangle();

        // destX and destY stay zero unless decoding goes straight into a final image; the
        // temporary-raster path always decodes at the origin.
        int destX = 0, destY = 0;
        BufferedImage destination = param.getDestination();
        ImageTypeSpecifier destinationType = param.getDestinationType();

        // Will compute the region accounting for naive clipping of the ROI.
        computeRegions(param,
                frame.header.width,
                frame.header.height,
                destination,
                sourceRegion, destRegion);

        // True only when both regions equal the full frame; a subsampling factor above 1 or a
        // smaller source region shrinks one of them. Example: a 100x80 frame read with x
        // subsampling 2 gives a destRegion width of 50, so the copy path is taken.
        boolean noSubsampling =
                sourceRegion.width == frame.header.width &&
                sourceRegion.height == frame.header.height &&
                destRegion.width == frame.header.width &&
                destRegion.height == frame.header.height;

        // Throw the ROI away if using optimal settings.
        WritableRaster imageRaster = null;
        // A caller-supplied destination is written in place, at the destination offset, only when
        // the full frame is requested.
        if (destination != null && noSubsampling) {
            imageRaster = destination.getRaster();
            destX = destRegion.x;
            destY = destRegion.y;
        }

        // With neither a destination image nor a type, read derives the type from the number of
        // bands it will produce: the requested source bands, or else every frame component.
        if (destination == null && returnImage && destinationType == null) {
            int[] sourceBands;
            int nBands;
            if ((sourceBands = param.getSourceBands()) == null) {
                nBands = frame.header.componentCount;
            } else {
                nBands = sourceBands.length;
            }
            // Only gray scale or true color is supported.
            if ((destinationType = frame.getImageTypeSpecifier(nBands)) == null) {
                throw new IIOException("The image color model cannot be determined from the input and parameters");
            }
        }

        // A type but no raster yet: the final image is made large enough for the frame at the
        // destination offset, e.g. a 100x80 frame at offset (10,5) gives a 110x85 image, and
        // decoding writes into it directly.
        if (imageRaster == null && noSubsampling && destinationType != null) {
            destX = destRegion.x;
            destY = destRegion.y;
            destination =
                    destinationType.createBufferedImage(
                    destX + destRegion.width,
                    destY + destRegion.height);
            imageRaster = destination.getRaster();
        }

        int[] sourceBands = param.getSourceBands();
        int[] destinationBands = param.getDestinationBands();

        // Missing band lists become identity maps: source bands 0 to componentCount-1, then
        // destination bands 0 to n-1 for the n source bands, so component i lands in band i.
        if (sourceBands == null) {
            sourceBands = new int[frame.header.componentCount];
            for (int i = 0; i < sourceBands.length; i++) {
                sourceBands[i] = i;
            }
        }

        if (destinationBands == null) {
            destinationBands = new int[sourceBands.length];
            for (int i = 0; i < sourceBands.length; i++) {
                destinationBands[i] = i;
            }
        }

        // Otherwise decoding goes into a temporary pixel-interleaved raster of the full frame at
        // (0,0), bytes for precision up to 8 and unsigned shorts above, with one band per
        // destination band.
        if (imageRaster == null) {
            imageRaster =
                    Raster.createInterleavedRaster(
                            frame.header.precision <= 8
                            ? DataBuffer.TYPE_BYTE
                            : DataBuffer.TYPE_USHORT,
                            frame.header.width,
                            frame.header.height,
                            destinationBands.length,
                            null);
        }

        // The band lists are checked against the frame's component count and the raster's band
        // count before any data is decoded; ImageReader throws IllegalArgumentException on a
        // mismatch.
        checkReadParamBandSettings(param, frame.header.componentCount,
                imageRaster.getNumBands());

        // Read scans.
        decodeScans(imageRaster, destX, destY, sourceBands, destinationBands);

        // Bypass transformation and image return?
        if (noSubsampling) {
            // The full-frame path already wrote into its final raster, so nothing is copied.
            return returnImage ? destination : imageRaster;
        }

        // Check whether we have the correct destination image.
        if (returnImage) {
            SampleModel s;

            // copyBands casts to ComponentSampleModel and only handles byte, short, unsigned short
            // and int banks, so any other destination layout is refused before an image is
            // allocated.
            if ((s = destination == null
                    ? destinationType.getSampleModel()
                    : destination.getSampleModel()).getDataType() != DataBuffer.TYPE_BYTE &&
                    s.getDataType() != DataBuffer.TYPE_INT &&
                    s.getDataType() != DataBuffer.TYPE_SHORT &&
                    s.getDataType() != DataBuffer.TYPE_USHORT
                    || !(s instanceof ComponentSampleModel)) {
                throw new IllegalArgumentException(
                        "Destination must have an integral ComponentSampleModel");
            }

            // destX and destY are still zero on this path, so the new image has exactly the
            // destination region's size.
            if (destination == null) {
                destination =
                        destinationType.createBufferedImage(destX + destRegion.width,
                        destY + destRegion.height);
            }
        }

        // Handling subsampling or ROI with bandized images.
        WritableRaster dest;

        // For a raster read the destination is a new interleaved raster of the region's size whose
        // origin sits at the destination offset; because copyBands subtracts the sample-model
        // translation, writes start at its first sample.
        if (destination == null) {
            dest =
                Raster.createInterleavedRaster(
                    frame.header.precision <= 8
                            ? DataBuffer.TYPE_BYTE
                            : DataBuffer.TYPE_USHORT,
                    destRegion.width,
                    destRegion.height,
                    destinationBands.length,
                    new Point(destRegion.x, destRegion.y));
        } else {
            dest = destination.getRaster();
        }

        // The temporary raster holds the whole frame at the origin, so sourceRegion indexes it
        // directly, and the subsampling periods become the copy steps.
        copyBands(imageRaster, dest, sourceRegion, destRegion.x, destRegion.y,
                param.getSourceXSubsampling(), param.getSourceYSubsampling());

        return returnImage ? destination : dest;
    }

    /**
     * Copies samples from one {@link Raster} to another.
     * @param raster1 the source {@link Raster}
     * @param raster2 the destination {@link WritableRaster}
     * @param rectangle the source region
     * @param destX the X offset on the destination
     * @param destY the Y offset on the destination
     * @param xStep the X step
     * @param yStep the Y step
     */
    private static void copyBands(final Raster raster1,
            final WritableRaster raster2, final Rectangle rectangle,
            final int destX, final int destY, final int xStep, final int yStep) {
        // Both rasters must use ComponentSampleModel; samples are addressed directly in the
        // backing arrays through each band's bank, start offset, pixel stride and scanline stride
        // rather than through per-pixel Raster calls.
        ComponentSampleModel sm1 =
                (ComponentSampleModel) raster1.getSampleModel(),
                sm2 = (ComponentSampleModel) raster2.getSampleModel();

        int[] bankIndices1 = sm1.getBankIndices(),
                bankIndices2 = sm2.getBankIndices();

        int scanLineStride1 = sm1.getScanlineStride(),
                scanLineStride2 = sm2.getScanlineStride(),
                pixelStride1 = sm1.getPixelStride(),
                pixelStride2 = sm2.getPixelStride();

        // Only the source's band count drives the loop, and band b of raster1 is copied into band
        // b of raster2.
        for (int b = 0; b < raster1.getNumBands(); b++) {
            // Raster coordinates become sample-model coordinates by subtracting each raster's
            // sample-model translation; getOffset then adds the band's own offset.
            int offset1 =
                    sm1.getOffset(rectangle.x - raster1.getSampleModelTranslateX(),
                    rectangle.y - raster1.getSampleModelTranslateY(), b),
                    offset2 =
                    sm2.getOffset(destX - raster2.getSampleModelTranslateX(),
                    destY - raster2.getSampleModelTranslateY(), b);

            // Only byte and unsigned-short sources, and byte, unsigned-short, short or int
            // destinations, have a copy loop; other pairs leave the band untouched.
            switch (sm1.getDataType()) {
                case DataBuffer.TYPE_BYTE: {
                    byte[] data1 =
                            ((DataBufferByte) raster1.getDataBuffer()).getData(bankIndices1[b]);

                    switch (sm2.getDataType()) {
                        case DataBuffer.TYPE_BYTE: {
                            byte[] data2 =
                                    ((DataBufferByte) raster2.getDataBuffer()).getData(bankIndices2[b]);

                            // x and y step through the source by the subsampling periods, while
                            // the destination advances one pixel per kept sample. Example: width 5
                            // with xStep 2 reads source columns 0, 2 and 4 into destination
                            // columns 0, 1 and 2 (x / xStep).
                            for (int y = 0; y < rectangle.height; y += yStep) {
                                for (int x = 0; x < rectangle.width; x += xStep) {
                                    data2[offset2 + x / xStep * pixelStride2] =
                                            data1[offset1 + x * pixelStride1];
                                }
                                // The source skips yStep scanlines per kept row; the destination
                                // moves just one.
                                offset2 += scanLineStride2;
                                offset1 += scanLineStride1 * yStep;
                            }
                            break;
                        }
                        case DataBuffer.TYPE_USHORT: {
                            short[] data2 =
                                    ((DataBufferUShort) raster2.getDataBuffer()).getData(bankIndices2[b]);

                            for (int y = 0; y < rectangle.height; y += yStep) {
                                for (int x = 0; x < rectangle.width; x += xStep) {
                                    // Masking with 0xff reads the byte as unsigned, so 0xC8
                                    // becomes 200 rather than -56.
                                    data2[offset2 + x / xStep * pixelStride2] =
                                            (short) (data1[offset1 + x * pixelStride1] & 0xff);
                                }
                                offset2 += scanLineStride2;
                                offset1 += scanLineStride1 * yStep;
                            }
                            break;
                        }
                        case DataBuffer.TYPE_SHORT: {
                            short[] data2 =
                                    ((DataBufferShort) raster2.getDataBuffer()).getData(bankIndices2[b]);

                            for (int y = 0; y < rectangle.height; y += yStep) {
                                for (int x = 0; x < rectangle.width; x += xStep) {
                                    data2[offset2 + x / xStep * pixelStride2] =
                                            (short) (data1[offset1 + x * pixelStride1] & 0xff);
                                }
                                offset2 += scanLineStride2;
                                offset1 += scanLineStride1 * yStep;
                            }
                            break;
                        }
                        case DataBuffer.TYPE_INT: {
                            int[] data2 =
                                    ((DataBufferInt) raster2.getDataBuffer()).getData(bankIndices2[b]);

                            for (int y = 0; y < rectangle.height; y += yStep) {
                                for (int x = 0; x < rectangle.width; x += xStep) {
                                    // The 0xff mask keeps byte values 128 to 255 positive in the
                                    // int bank instead of sign-extending them.
                                    data2[offset2 + x / xStep * pixelStride2] =
                                            data1[offset1 + x * pixelStride1] & 0xff;
                                }
                                offset2 += scanLineStride2;
                                offset1 += scanLineStride1 * yStep;
                            }
                            break;
                        }
                    }
                    break;
                }
                case DataBuffer.TYPE_USHORT: {
                    short[] data1 =
                            ((DataBufferUShort) raster1.getDataBuffer()).getData(bankIndices1[b]);

                    switch (sm2.getDataType()) {
                        case DataBuffer.TYPE_BYTE: {
                            byte[] data2 =
                                    ((DataBufferByte) raster2.getDataBuffer()).getData(
                                    bankIndices2[b]);

                            for (int y1 = 0; y1 < rectangle.height; y1 += yStep) {
                                for (int x1 = 0; x1 < rectangle.width; x1 += xStep) {
                                    // The cast keeps only the low 8 bits of each 16-bit sample,
                                    // e.g. 0x0123 is stored as 0x23.
                                    data2[offset2 + (x1 / xStep) * pixelStride2] =
                                            (byte) data1[offset1 + x1 * pixelStride1];
                                }
                                offset2 += scanLineStride2;
                                offset1 += scanLineStride1 * yStep;
                            }
                            break;
                        }
                        case DataBuffer.TYPE_USHORT: {
                            short[] data2 =
                                    ((DataBufferUShort) raster2.getDataBuffer()).getData(
                                    bankIndices2[b]);

                            for (int y1 = 0; y1 < rectangle.height; y1 += yStep) {
                                for (int x1 = 0; x1 < rectangle.width; x1 += xStep) {
                                    data2[offset2 + (x1 / xStep) * pixelStride2] =
                                            data1[offset1 + x1 * pixelStride1];
                                }
                                offset2 += scanLineStride2;
                                offset1 += scanLineStride1 * yStep;
                            }
                            break;
                        }
                        case DataBuffer.TYPE_SHORT: {
                            short[] data2 =
                                    ((DataBufferShort) raster2.getDataBuffer()).getData(
                                    bankIndices2[b]);

                            for (int y1 = 0; y1 < rectangle.height; y1 += yStep) {
                                for (int x1 = 0; x1 < rectangle.width; x1 += xStep) {
                                    // Copied bit for bit, so samples above 32767 read back as
                                    // negative values from a signed short bank.
                                    data2[offset2 + (x1 / xStep) * pixelStride2] =
                                            data1[offset1 + x1 * pixelStride1];
                                }
                                offset2 += scanLineStride2;
                                offset1 += scanLineStride1 * yStep;
                            }
                            break;
                        }
                        case DataBuffer.TYPE_INT: {
                            int[] data2 =
                                    ((DataBufferInt) raster2.getDataBuffer()).getData(
                                    bankIndices2[b]);

                            for (int y1 = 0; y1 < rectangle.height; y1 += yStep) {
                                for (int x1 = 0; x1 < rectangle.width; x1 += xStep) {
                                    // Masking with 0xffff turns the Java short back into its
                                    // unsigned value, e.g. 0xFFFF becomes 65535 rather than -1.
                                    data2[offset2 + (x1 / xStep) * pixelStride2] =
                                            data1[offset1 + x1 * pixelStride1] & 0xffff;
                                }
                                offset2 += scanLineStride2;
                                offset1 += scanLineStride1 * yStep;
                            }
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Reads the compressed scans and returns the decoded image in
     * imageRaster.
     * @throws IOException
     */
    private void decodeScans(WritableRaster imageRaster, int destX, int destY,
            final int[] sourceBands, final int[] destinationBands)
            throws IOException {
        // Decoding starts again from dataStart on every call, so the same input can be read more
        // than once after the headers were cached.
        int bandMapping[], mcuWidth, mcuHeight,
                hSampling[], vSampling[], al;

        ((ImageInputStream) input).seek(dataStart);

        JpegBitReader s = new JpegBitReader((ImageInputStream) input, 100000);
        // The clone is a shallow array copy: DHT segments after the frame header fill slots of
        // this copy only, so frame.huffmanTables keeps the tables defined before the frame for the
        // next read.
        HuffmanTable[] tables = frame.huffmanTables.clone();
        // Starts from the restart interval set before the frame; a DRI segment between scans
        // replaces it for the later scans of this call.
        int ri = frame.restartInterval;
        MarkerSegment m;
        ScanHeader scan;
        boolean foundScan = false;

        // Loops until readMarker gives null or EOI returns; every marker other than DHT, DRI, SOS
        // and EOI has its segment skipped.
        while ((m = s.readMarker()) != null) {
            switch (m.marker) {
                case 196: // DHT
                    while (s.isInSegment()) {
                        HuffmanTable table = new HuffmanTable(s);

                        // A destination outside the four table slots is rejected before anything
                        // is stored.
                        if (table.destination < 0 || table.destination >= tables.length) {
                            throw new IIOException("Invalid Huffman table destination");
                        }

                        // Store the table at its destination slot.
                        tables[table.destination] = table;
                    }
                    break;
                case 217: // EOI
                    // EOI ends decoding at once, whether or not a scan was seen.
                    return;
                case 221: // DRI
                    // A restart interval of zero turns off the restart check below.
                    ri = s.readUnsignedShort();
                    break;
                case 218: { // SOS
                    // Records that a scan was decoded, which decides whether running out of
                    // markers is an error after the loop.
                    foundScan = true;

                    // The image component indices given by the indices in this SOS.
                    int[] image_component_indices = new int[(scan = new ScanHeader(s)).componentCount];
                    // And the band mapping for destination pixels.
                    bandMapping = new int[scan.componentCount];
                    hSampling = new int[scan.componentCount];
                    vSampling = new int[scan.componentCount];
                    HuffmanTable scanTables[] = new HuffmanTable[scan.componentCount];

                    // Each scan component is resolved to its index in the frame header and to its
                    // Huffman table through the scan's DC table selector; an unknown component, or
                    // an out-of-range or empty table slot, fails before any data is read.
                    for (int index = 0; index < scan.componentCount; index++) {
                        image_component_indices[index] =
                                frame.header.indexOfComponent(scan.components[index].componentId);
                        if (image_component_indices[index] < 0
                                || image_component_indices[index] >= frame.header.components.length) {
                            throw new IIOException("Scan references an unknown component");
                        }
                        int selector = scan.components[index].dcTable;
                        if (selector < 0 || selector >= tables.length || tables[selector] == null) {
                            throw new IIOException("Scan references an undefined Huffman table");
                        }
                        // Reference to table for this component.
                        scanTables[index] = tables[selector];

                        // Default to not put data into destination.
                        bandMapping[index] = -1;

                        /* If this is requested, map the values (assume the caller knows
                         * not to try to process both e.g. CMYK and RGB components from
                         * the same image). */
                        for (int k = 0; k < sourceBands.length; k++) {
                            // The first k whose source band equals this component's frame index
                            // supplies the destination band. Example: sourceBands {2, 0} and
                            // destinationBands {0, 1} send component 2 to band 0 and component 0
                            // to band 1, and leave component 1 at -1, decoded but not stored.
                            if (sourceBands[k] == image_component_indices[index]) {
                                bandMapping[index] = destinationBands[k];
                                break;
                            }
                        }
                    }

                    // An interleaved scan's MCU covers maxH by maxV pixels, and each component
                    // decodes its own H by V samples per MCU, each sample spanning max/own pixels
                    // in each direction. Example: max sampling 2x2 and a component at 1x1 decode
                    // one sample per 2x2 pixel block.
                    if (scan.componentCount > 1) {
                        // Interleaved scan.
                        mcuWidth = frame.header.maxHorizontalSampling;
                        mcuHeight = frame.header.maxVerticalSampling;

                        for (int index = 0; index < scan.componentCount; index++) {
                            hSampling[index] =
                                    frame.header.components[image_component_indices[index]].horizontalSampling;
                            vSampling[index] =
                                    frame.header.components[image_component_indices[index]].verticalSampling;
                        }
                    } else {
                        // Non interleaved scan.
                        mcuWidth = frame.header.maxHorizontalSampling
                                / frame.header.components[image_component_indices[0]].horizontalSampling;
                        mcuHeight = frame.header.maxVerticalSampling
                                / frame.header.components[image_component_indices[0]].verticalSampling;

                        // A single-component scan decodes one sample per MCU, and the MCU is as
                        // large as one of that component's samples: with max sampling 2 and a
                        // component at 1, each sample covers 2 pixels across, while a
                        // full-resolution component covers 1.
                        vSampling[0] = 1;
                        hSampling[0] = 1;
                    }

                    // al is the point-transform shift; samples are predicted at precision minus al
                    // bits and shifted back up after the scan.
                    al = scan.successiveLow;

                    // mcu counts MCUs across the whole scan so the restart check can test
                    // multiples of the interval. Predictor.create below receives the scan's
                    // start-of-spectral field, which lossless JPEG uses as the predictor selection
                    // value, and the reduced precision.
                    long mcu = 0;
                    // Prediction context of this scan, reset at each restart marker.
                    Predictor predictor = Predictor.create(scan.spectralStart,
                            imageRaster, destX, destY,
                            frame.header.precision - al, 1, 1);

                    // Process every MCU in the scan.
                    for (int y = 0; y < frame.header.height; y += mcuHeight) {
                        // The restart check runs at the start of each MCU row once mcu is a
                        // positive multiple of ri. Example: ri 64 on a frame 64 MCUs wide expects
                        // an RST marker before rows 1, 2 and so on.
                        if (mcu > 0 && ri != 0 && mcu % ri == 0) {
                            // RST
                            s.resetBits();
                            MarkerSegment r;

                            // Leftover bits are dropped first so the marker is read from a byte
                            // boundary; any of RST0 to RST7 (codes 208 to 215) is accepted, in any
                            // order.
                            if ((r = s.readMarker()) == null
                                    || r.marker < 208
                                    || r.marker > 215) {
                                throw new IIOException("Expected RST marker");
                            }

                            // Sets the predictor's origin row to the first row after the restart.
                            predictor.originY = destY + y;
                        }

                        // mcu increments with each MCU column, so it keeps counting across rows.
                        for (int x = 0; x < frame.header.width; x += mcuWidth, mcu++) {
                            // Decode all components.
                            for (int c = 0; c < scan.componentCount; c++) {
                                // hSubRatio and vSubRatio give how many pixels one decoded sample
                                // covers; a band of -1 means the sample is decoded only to keep
                                // the bit stream in step.
                                int band = bandMapping[c],
                                        hSubRatio = mcuWidth / hSampling[c],
                                        vSubRatio = mcuHeight / vSampling[c];

                                HuffmanTable table = scanTables[c];

                                // Decode a MCU (possibly subsampled).
                                for (int vn = 0; vn < vSampling[c]; vn++) {
                                    for (int hn = 0; hn < hSampling[c]; hn++) {
                                        int xpos = x + hn * hSubRatio,
                                                ypos = y + vn * vSubRatio;
                                        int run, value = 0;

                                        // The Huffman code gives the difference category: 0 means
                                        // a zero difference, 1 to 15 read that many extra bits,
                                        // and 16 has no extra bits. When the top extra bit is
                                        // clear the value is negative: with category 3 and bits
                                        // 010, 2 is below 4, so 2 - 7 gives -5.
                                        if ((run = table.decode(s)) > 0) {
                                            if (run < 16) {
                                                value = s.readBits(run);
                                                if (value < 1 << (run - 1)) {
                                                    value += (-1 << run) + 1;
                                                }
                                            } else if (run == 16) {
                                                // Category 16 stands for a difference of 32768.
                                                value = 0x8000;
                                            }
                                        }

                                        /* Predict value. (Note that we keep coeff at 16 bits.) */
                                        if (xpos >= frame.header.width ||
                                                ypos >= frame.header.height) {
                                            // Out of scanned area, ignore.
                                            continue;
                                        }

                                        // Samples past the right or bottom edge are still decoded
                                        // above, which keeps the bit position correct, and only
                                        // then skipped.
                                        if (band >= 0) {
                                            // Adds the difference to the prediction at the
                                            // sample's raster position and keeps the low 16 bits,
                                            // so the sum wraps modulo 65536 as lossless JPEG
                                            // defines. Example: prediction 65535 plus 32768 gives
                                            // 32767.
                                            int coeff = (value +
                                                    predictor.predict(destX + xpos, destY + ypos, band)) &
                                                    0xffff;

                                            /*
                                             * We now have the (DC) value. We may need to
                                             * subsample the MCU (if it's at a right or bottom
                                             * edge, or the scan is not interleaved, and the band
                                             * subsampled). We also insert data into the image at
                                             * the provided band.
                                             */
                                            // Subsampling, write decoded MCU data to image.
                                            int rightX = hSubRatio;
                                            int bottomY = vSubRatio;

                                            // Edge MCUs are clipped: with a height of 10, ypos 9
                                            // and vSubRatio 2, only one row (10 - 9) is written.
                                            if (ypos + vSubRatio > frame.header.height) {
                                                bottomY = frame.header.height - ypos;
                                            }

                                            if (xpos + hSubRatio > frame.header.width) {
                                                rightX = frame.header.width - xpos;
                                            }

                                            // Write subsampled images scaled up to image raster.
                                            for (int v = 0; v < bottomY; v++) {
                                                for (int u = 0; u < rightX; u++) {
                                                    // Every pixel the sample covers gets the same value,
                                                    // so subsampled components are enlarged by
                                                    // replication.
                                                    imageRaster.setSample(destX + xpos + u, destY + ypos + v, band, coeff);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // After last MCU, flush.
                    s.resetBits();

                    // If successive approximation, shift to high resolution.
                    if (al > 0) {
                        // Shifts each stored sample of every mapped band left by al to restore
                        // full precision; with al 2, a stored 100 becomes 400. The whole frame
                        // area is shifted once per scan.
                        for (int c = 0; c < scan.componentCount; c++) {
                            int b = bandMapping[c];
                            if (b < 0) continue;

                            for (int y = 0; y < frame.header.height; y++) {
                                for (int x = 0; x < frame.header.width; x++) {
                                    int sample = imageRaster.getSample(destX + x, destY + y, b);
                                    imageRaster.setSample(destX + x, destY + y, b, sample << al);
                                }
                            }
                        }
                    }
                    break;
                }
                default:
                    if (!s.skipSegmentData()) {
                        throw new IIOException("Corrupted stream");
                    }
            }
        }

        // Running out of markers is accepted once a scan was decoded; otherwise the current stream
        // position is reported.
        if (foundScan) {
            return;
        }

        throw new IIOException(
                "Marker expected at position " + s.getPosition());
    }

    /**
     * Only an ImageInputStream or null is accepted, because readHeaders and decodeScans cast input
     * to that type; clearing frame makes the next query parse the new stream's headers.
     */
    @Override
    public final synchronized void setInput(final Object input,
            final boolean seekForwardOnly, final boolean ignoreMetadata) {

        if (input == null || input instanceof ImageInputStream) {
            super.setInput(input, seekForwardOnly, ignoreMetadata);
            frame = null;
            return;
        }

        throw new IllegalArgumentException("input is not an ImageInputStream");
    }

    /**
     * If the header has not been read yet, the function reads the JPEG
     * header from the input source.
     * @throws IOException
     */
    private synchronized void readHeaders() throws IOException {
        // Parses from the stream's current position: SOI first, then DHT and DRI segments into a
        // new Frame, until the first SOF3 header, where it returns; a stream that ends before that
        // fails with No marker.
        MarkerSegment m;
        JpegBitReader s;

        // A frame without a header is what a failed parse leaves, so it is parsed again.
        if (frame != null && frame.header != null) {
            return;
        }

        if (input == null) {
            throw new IllegalStateException("Input is not set");
        }

        // A fresh Frame drops tables left by an earlier failed parse; it is assigned before
        // parsing, so a failure leaves a frame with no header.
        frame = new Frame();

        // Read all markers.
        s = new JpegBitReader((ImageInputStream) input, 1024);

        // 216 is SOI, and the stream must begin with it.
        if ((m = s.readMarker()) == null || m.marker != 216) { // SOI
            throw new IIOException("No SOI");
        }

        while ((m = s.readMarker()) != null) {
            switch (m.marker) {
                // SOF - if multiple present, first one matters...
                case 195: {
                    // Marker 195 is SOF3, the lossless Huffman frame; other frame types go to the
                    // default branch and are skipped, so a stream with no SOF3 ends in No marker.
                    FrameHeader f = new FrameHeader(s);

                    // Remember where the data following the frame header starts.
                    dataStart = s.getPosition();

                    // A height of zero means it is given later in a DNL segment (220); segments in
                    // between are skipped to find it, and dataStart, already recorded, is left
                    // unchanged.
                    if (f.height == 0) {
                        while ((m = s.readMarker()) != null) {
                            if (m.marker == 220) { // DNL
                                f.height = s.readUnsignedShort();
                                break;
                            } else {
                                if (!s.skipSegmentData()) {
                                    throw new IIOException("Corrupted stream");
                                }
                            }
                        }

                        // Running out of markers before a DNL leaves the height unknown and fails.
                        if (m == null) {
                            throw new IIOException("No marker");
                        }
                    }

                    // Setting header last means the frame counts as parsed only when SOF3 and any
                    // needed DNL were read.
                    frame.header = f;
                    return;
                }
                case 196: // DHT
                    while (s.isInSegment()) {
                        HuffmanTable table = new HuffmanTable(s);

                        // Tables defined before the frame go straight into frame.huffmanTables,
                        // which decodeScans copies for each read.
                        if (table.destination < 0
                                || table.destination >= frame.huffmanTables.length) {
                            throw new IIOException("Invalid Huffman table destination");
                        }

                        // Store the table at its destination slot.
                        frame.huffmanTables[table.destination] = table;
                    }
                    break;
                case 221: // DRI
                    // A restart interval set before the frame becomes the starting interval for
                    // every decode.
                    frame.restartInterval = s.readUnsignedShort();
                    break;
                default:
                    if (!s.skipSegmentData()) {
                        throw new IIOException("Corrupted stream");
                    }
            }
        }

        throw new IIOException("No marker");
    }

    /**
     * Keeps a frame information.
     */
    static final class Frame {

        /**
         * Contains the definitions of this frame.
         */
        FrameHeader header;

        /**
         * The Huffman tables referenced by this frame.
         */
        HuffmanTable[] huffmanTables;

        /**
         * Restart interval in MCUs from a DRI segment before the frame; zero, the default, turns
         * restarts off.
         */
        int restartInterval;

        private Frame() {
            // Four slots, indexed by a DHT table's destination field.
            huffmanTables = new HuffmanTable[4];
        }

        /**
         * The function returns an ImageType for a given number of bands.
         * @param n the number of bands
         * @return the image type
         */
        final ImageTypeSpecifier getImageTypeSpecifier(final int n) {
            // Builds an opaque, non-premultiplied component color model with header.precision bits
            // per band, and a pixel-interleaved sample model sized to the frame with pixel stride
            // n, scanline stride n times the width and band offsets 0 to n-1. Example: a 12-bit,
            // 3-band frame 100 wide uses unsigned shorts, offsets {0, 1, 2} and a scanline stride
            // of 300.
            ColorSpace cs;

            // Only 1 (gray) and 3 (sRGB) bands get a type; any other count returns null, which
            // getImageTypes passes on and readImage turns into an IIOException.
            switch (n) {
                case 1:
                    // Gray scale
                    cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
                    break;
                case 3:
                    // RGB true color
                    cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
                    break;
                default:
                    // Unsupported format.
                    return null;
            }

            // Bit depth and offset of each band.
            int[] bitsPerBand = new int[n],
                    bandOffsets = new int[n];

            for (int i = 0; i < bitsPerBand.length; i++) {
                bitsPerBand[i] = header.precision;
                bandOffsets[i] = i;
            }

            ComponentColorModel cm =
                    new ComponentColorModel(
                    cs,
                    bitsPerBand,
                    false,
                    false,
                    Transparency.OPAQUE,
                    header.precision <= 8
                    ? DataBuffer.TYPE_BYTE
                    : DataBuffer.TYPE_USHORT);

            SampleModel sm =
                    new PixelInterleavedSampleModel(header.precision <= 8
                    ? DataBuffer.TYPE_BYTE
                    : DataBuffer.TYPE_USHORT,
                    header.width, header.height,
                    n,
                    n * header.width,
                    bandOffsets);

            return new ImageTypeSpecifier(cm, sm);
        }
    }
}
