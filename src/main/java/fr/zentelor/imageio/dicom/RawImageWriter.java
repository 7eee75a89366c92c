/*
 * Writes the pixel samples of one or more images to an ImageOutputStream as raw data, applying the
 * source region and subsampling of an optional ImageWriteParam for each image. The static write
 * method creates one instance, passes each image to writeImage, flushes once at the end and pads
 * the total to an even byte count. For each data type, writeImage chooses between bulk array
 * writes straight to the stream and a shared 2048-byte buffer, filled by writeByte or bit-packed
 * by writeBit, which flush empties with optional pairwise byte swapping. Samples go out band after
 * band when planar, and otherwise pixel by pixel with the bands interleaved.
 */
package fr.zentelor.imageio.dicom;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.imageio.IIOImage;
import javax.imageio.ImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

final class RawImageWriter {
    /**
     * Staging area for bit-packed and sample-by-sample byte output, created on first use by
     * ensureBuffer; bytes at and after bufferedBytes are kept zero so writeBit can OR bits into
     * them.
     */
    private byte[] buffer;
    /**
     * Number of complete bytes in buffer; writeBit and writeByte flush as soon as it reaches the
     * buffer length.
     */
    private int bufferedBytes = 0;
    /**
     * Index, from 0 to 7, of the next bit within buffer[bufferedBytes]; a nonzero value means a
     * partial byte is pending.
     */
    private int bitPosition = 0;
    /**
     * Sample size requested by the caller; writeImage checks it against the raster data type, and
     * in planar mode a value of 1 selects bit packing for byte, short and int data.
     */
    private final int bitsAllocated;
    /**
     * When true, each band is written in full before the next one; when false, the bands of each
     * pixel are interleaved.
     */
    private final boolean planar;
    /**
     * Takes effect only for bytes that pass through buffer, which is why the direct byte writes in
     * writeImage are skipped when it is set.
     */
    private final boolean swapBytes;
    private final ImageOutputStream output;

    /**
     * Leaves buffer null, so images written entirely by bulk stream calls never allocate it.
     */
    private RawImageWriter(ImageOutputStream output, boolean planar, int bitsAllocated, boolean swapBytes) {
        this.planar = planar;
        this.bitsAllocated = bitsAllocated;
        this.output = output;
        this.swapBytes = swapBytes;
    }

    /**
     * Creates the buffer if it does not already exist.
     */
    private void ensureBuffer() {
        if (this.buffer == null) {
            this.buffer = new byte[2048];
        }
    }

    /**
     * Flushes the buffer.
     */
    private void flush() throws IOException {
        // Nothing is pending when no buffered path has run, since only ensureBuffer creates the
        // buffer.
        if (this.buffer == null)
            return;
        // A partly filled byte counts as a whole one and its unused bits stay zero; for example,
        // 10 bits leave bufferedBytes 1 and bitPosition 2, so 2 bytes are written.
        if (this.bitPosition > 0) {
            this.bufferedBytes++;
        }
        // Pad to an even number of bytes.
        if ((this.bufferedBytes % 2) == 1) {
            // The added byte is already zero, because every flushed range is cleared afterwards.
            this.bufferedBytes++;
        }

        // Swap the bytes of each pair if needed.
        if (this.swapBytes) {
            // The length is even at this point, so each pair is complete; bytes 0x12 0x34 go out
            // as 0x34 0x12.
            for (int i = 0; i < bufferedBytes; i += 2) {
                byte b = this.buffer[i];
                this.buffer[i] = this.buffer[i + 1];
                this.buffer[i + 1] = b;
            }
        }
        this.output.write(this.buffer, 0, this.bufferedBytes);

        // Restore the buffer to its initial state in case it is not fully overwritten next time we write to it.
        Arrays.fill(this.buffer, 0, this.bufferedBytes, (byte) 0x00);
        // Resetting both counters makes the next write start at the first bit of the first byte.
        this.bitPosition = 0;
        this.bufferedBytes = 0;
    }

    /**
     * Writes one bit.
     * 
     * @param bit The bit value to write.
     */
    private void writeBit(boolean bit) throws IOException {
        if (bit) {
            // The bit is ORed into the current byte, which only works because unwritten bytes are
            // zero; bitPosition selects the mask from BitMasks.masks.
            this.buffer[this.bufferedBytes] |= BitMasks.masks[this.bitPosition];
        }
        // After the eighth bit the byte is complete, and the position moves to the next byte.
        if (this.bitPosition == 7) {
            this.bitPosition = 0;
            this.bufferedBytes++;
            // The buffer length of 2048 is even and bitPosition is 0 here, so this mid-stream
            // flush adds no padding byte.
            if (this.bufferedBytes == this.buffer.length) {
                this.flush();
            }
        } else {
            this.bitPosition++;
        }
    }

    /**
     * Writes one byte.
     * 
     * @param b The value to write.
     */
    private void writeByte(byte b) throws IOException {
        // The caller must have run ensureBuffer first, because buffer starts out null.
        this.buffer[this.bufferedBytes++] = b;
        if (this.bufferedBytes == this.buffer.length) {
            this.flush();
        }
    }

    static long write(ImageOutputStream output, Object images, boolean planar, int bitsAllocated,
            boolean swapBytes, ArrayList<ImageWriteParam> param) throws IOException {
        RawImageWriter writer = new RawImageWriter(output, planar, bitsAllocated, swapBytes);
        // Recording the start position makes the returned length cover only what this call wrote.
        long pos = output.getStreamPosition();
        // A Collection holds several images written back to back; any other object is cast to a
        // single IIOImage.
        if (images instanceof Collection<?>) {
            int index = 0;
            for (Object image : (Collection<?>) images) {
                // Image n uses param entry n; when the list is null or shorter, the image gets
                // null and writeImage then keeps every row and column.
                ImageWriteParam p = (param == null || param.size() <= index) ? null : param.get(index);
                writer.writeImage((IIOImage) image, p);
                index++;
            }
        } else {
            ImageWriteParam p = (param == null || param.size() <= 0) ? null : param.get(0);
            writer.writeImage((IIOImage) images, p);
        }
        // There is a single flush at the end, so bit-packed images share bytes: two 3x3 one-bit
        // images give 18 bits, written as 3 bytes and padded to 4.
        writer.flush();

        // Pad to an even length.
        long length = output.getStreamPosition() - pos;
        // This padding is separate from the flush padding because bulk writes bypass the buffer;
        // for example, 3 bulk-written bytes become 4 with one zero byte.
        if ((length & 0x01) == 1) {
            output.write(0);
            length++;
        }
        return length;
    }

    /**
     * Writes the samples of one image within the region chosen from param, using for each data
     * type the widest bulk write its memory layout allows and falling back to copying samples one
     * by one.
     */
    private void writeImage(IIOImage image, ImageWriteParam param) throws IOException {
        int imageWidth;
        Raster ras;
        // Get the raster of the image.
        if (!image.hasRaster()) {
            // Without a raster, the rendered image is converted, and its own width is used for the
            // single-block writes below.
            RenderedImage img = image.getRenderedImage();
            ras = DicomRasterOps.toRaster(img);
            imageWidth = img.getWidth();
        } else {
            ras = image.getRaster();
            imageWidth = ras.getWidth();
        }

        // Only a component layout provides the per-band offsets, pixel stride and scanline stride
        // used below; any other sample model is rejected with a DicomException.
        if (!(ras.getSampleModel() instanceof ComponentSampleModel))
            throw new DicomException("Unsupported", "SampleModel " + ras.getSampleModel().getClass());

        Rectangle region = new Rectangle();
        Dimension subSampling = new Dimension();
        // Fills region with the source rectangle to write; subSampling.width is used below as the
        // number of samples kept per row.
        DicomRasterOps.computeRegion(image, param, region, subSampling);

        final int xSubsamp;
        final int ySubsamp;

        // Without a param, every row and column is kept.
        if (param == null) {
            xSubsamp = 1;
            ySubsamp = 1;
        } else {
            xSubsamp = param.getSourceXSubsampling();
            ySubsamp = param.getSourceYSubsampling();
        }

        ComponentSampleModel sampleModel = (ComponentSampleModel) ras.getSampleModel();
        // These give the distance in array elements between neighbouring pixels of one band and
        // between vertically adjacent rows.
        final int pixelStride = sampleModel.getPixelStride();
        final int scanlineStride = sampleModel.getScanlineStride();
        // Maps each band to its bank in the data buffer.
        final int[] bankIndices = sampleModel.getBankIndices();

        // Planar output writes each band as a separate plane, for example all red samples, then
        // all green, then all blue.
        if (this.planar) {
            for (int b = 0; b < ras.getNumBands(); b++) {
                // Subtracting the sample model translation turns raster coordinates into the index
                // of the region's first sample of band b in its bank.
                int off = sampleModel.getOffset(region.x - ras.getSampleModelTranslateX(),
                        region.y - ras.getSampleModelTranslateY(), b);
                switch (sampleModel.getDataType()) {
                case DataBuffer.TYPE_BYTE: {
                    byte[] data;
                    // Byte data allows either one bit per sample or exactly 8 bits.
                    if (this.bitsAllocated != 1 && this.bitsAllocated != 8)
                        throw new IllegalStateException("Illegal bits allocated in raw write");
                    data = ((DataBufferByte) ras.getDataBuffer()).getData(bankIndices[b]);
                    if (this.bitsAllocated == 1) { // BIT_PACKED
                        // Each sample becomes one bit, set when the sample is nonzero, so 255 and
                        // 1 both give 1; rows are not aligned to byte boundaries.
                        ensureBuffer();
                        for (int y = 0; y < region.height; y += ySubsamp) {
                            int j = off;
                            for (int x = 0; x < region.width; x += xSubsamp) {
                                writeBit(data[j] != 0);
                                // Stepping by pixelStride times xSubsamp skips the dropped
                                // columns; with pixelStride 1 and xSubsamp 2, j visits 0, 2, 4.
                                j += pixelStride * xSubsamp;
                            }
                            // The row start advances by whole scanlines; for example, ySubsamp 3
                            // moves it by three rows while y visits 0, 3, 6.
                            off += scanlineStride * ySubsamp;
                        }
                    } else if (scanlineStride == region.width && pixelStride == 1 && xSubsamp == 1 && ySubsamp == 1
                            && !swapBytes) {
                        // We are lucky, the underlying buffer is only the ROI for the image.
                        output.write(data, off, imageWidth * region.height);
                    } else if (pixelStride == 1 && xSubsamp == 1 && !swapBytes) {
                        // When pixelStride is 1 and no columns are dropped, each kept row is
                        // contiguous, so it goes out in one write even if rows have gaps between
                        // them.
                        for (int y = 0; y < region.height; y += ySubsamp) {
                            output.write(data, off, region.width);
                            off += scanlineStride * ySubsamp;
                        }
                    } else {
                        // The general case copies samples one by one through buffer, which is the
                        // only byte route that applies swapBytes.
                        ensureBuffer();
                        for (int y = 0; y < region.height; y += ySubsamp) {
                            int j = off;
                            for (int x = 0; x < region.width; x += xSubsamp) {
                                writeByte(data[j]);
                                j += pixelStride * xSubsamp;
                            }
                            off += scanlineStride * ySubsamp;
                        }
                    }
                    break;
                }
                case DataBuffer.TYPE_SHORT:
                case DataBuffer.TYPE_USHORT: {
                    DataBuffer dbuffer;
                    short[] sData;
                    // Short data allows either bit packing or exactly 16 bits.
                    if (this.bitsAllocated != 1 && this.bitsAllocated != 16)
                        throw new IllegalStateException("Illegal bits allocated in raw write");
                    dbuffer = ras.getDataBuffer();
                    // Signed and unsigned shorts share one loop body, since both banks are short
                    // arrays.
                    sData = (sampleModel.getDataType() == DataBuffer.TYPE_SHORT)
                            ? ((DataBufferShort) dbuffer).getData(bankIndices[b])
                            : ((DataBufferUShort) dbuffer).getData(bankIndices[b]);
                    if (this.bitsAllocated == 1) { // BIT_PACKED
                        ensureBuffer();
                        for (int y = 0; y < region.height; y += ySubsamp) {
                            int j = off;
                            for (int x = 0; x < region.width; x += xSubsamp) {
                                writeBit(sData[j] != 0);
                                j += pixelStride * xSubsamp;
                            }
                            off += scanlineStride * ySubsamp;
                        }
                    } else if (scanlineStride == region.width && pixelStride == 1 && xSubsamp == 1 && ySubsamp == 1) {
                        // We are lucky, the underlying buffer is only the ROI for the image.
                        output.writeShorts(sData, off, imageWidth * region.height);
                    } else if (pixelStride == 1 && xSubsamp == 1) {
                        // writeShorts writes one row per call in the stream's byte order.
                        for (int y = 0; y < region.height; y += ySubsamp) {
                            output.writeShorts(sData, off, region.width);
                            off += scanlineStride * ySubsamp;
                        }
                    } else {
                        // Create buffer with needed capacity.
                        short[] sBuffer = new short[subSampling.width];
                        // Each kept row is gathered into sBuffer and written in one call;
                        // subSampling.width has to equal the number of kept columns, because the
                        // whole array is written.
                        for (int y = 0; y < region.height; y += ySubsamp) {
                            int j = off;
                            int dstOff = 0;
                            for (int x = 0; x < region.width; x += xSubsamp) {
                                sBuffer[dstOff++] = sData[j];
                                j += pixelStride * xSubsamp;
                            }
                            output.writeShorts(sBuffer, 0, sBuffer.length);
                            off += scanlineStride * ySubsamp;
                        }
                    }
                    break;
                }
                case DataBuffer.TYPE_INT: {
                    int[] iData;
                    // Int data allows either bit packing or exactly 32 bits.
                    if (this.bitsAllocated != 1 && this.bitsAllocated != 32)
                        throw new IllegalStateException("Illegal bits allocated in raw write");
                    iData = ((DataBufferInt) ras.getDataBuffer()).getData(bankIndices[b]);
                    if (this.bitsAllocated == 1) { // BIT_PACKED
                        // Bits from int samples join the same bit stream in buffer as bits from
                        // any earlier image.
                        ensureBuffer();
                        for (int y = 0; y < region.height; y += ySubsamp) {
                            int j = off;
                            for (int x = 0; x < region.width; x += xSubsamp) {
                                writeBit(iData[j] != 0);
                                j += pixelStride * xSubsamp;
                            }
                            off += scanlineStride * ySubsamp;
                        }
                    } else if (scanlineStride == region.width && pixelStride == 1 && xSubsamp == 1 && ySubsamp == 1) {
                        // We are lucky, the underlying buffer is only the ROI for the image.
                        output.writeInts(iData, off, imageWidth * region.height);
                    } else if (pixelStride == 1 && xSubsamp == 1) {
                        for (int y = 0; y < region.height; y += ySubsamp) {
                            output.writeInts(iData, off, region.width);
                            off += scanlineStride * ySubsamp;
                        }
                    } else {
                        // Create buffer with needed capacity.
                        int[] sBuffer = new int[subSampling.width];
                        for (int y = 0; y < region.height; y += ySubsamp) {
                            int j = off;
                            int dstOff = 0;
                            for (int x = 0; x < region.width; x += xSubsamp) {
                                // Only every xSubsamp-th sample of the row is copied, so dstOff
                                // ends at the number of kept columns.
                                sBuffer[dstOff++] = iData[j];
                                j += pixelStride * xSubsamp;
                            }
                            output.writeInts(sBuffer, 0, sBuffer.length);
                            off += scanlineStride * ySubsamp;
                        }
                    }
                    break;
                }
                case DataBuffer.TYPE_FLOAT: {
                    float[] fData;
                    // Float data has no bit-packed branch, so only the three layout cases apply.
                    if (this.bitsAllocated != 1 && this.bitsAllocated != 32)
                        throw new IllegalStateException("Illegal bits allocated in raw write");
                    fData = ((DataBufferFloat) ras.getDataBuffer()).getData(bankIndices[b]);
                    if (scanlineStride == region.width && pixelStride == 1 && xSubsamp == 1 && ySubsamp == 1) {
                        // We are lucky, the underlying buffer is only the ROI for the image.
                        output.writeFloats(fData, off, imageWidth * region.height);
                    } else if (pixelStride == 1 && xSubsamp == 1) {
                        // As with the other types, a row-by-row bulk write needs adjacent pixels
                        // and no dropped columns.
                        for (int y = 0; y < region.height; y += ySubsamp) {
                            output.writeFloats(fData, off, region.width);
                            off += scanlineStride * ySubsamp;
                        }
                    } else {
                        // Create buffer with needed capacity.
                        float[] sBuffer = new float[subSampling.width];
                        for (int y = 0; y < region.height; y += ySubsamp) {
                            int j = off;
                            int dstOff = 0;
                            for (int x = 0; x < region.width; x += xSubsamp) {
                                sBuffer[dstOff++] = fData[j];
                                j += pixelStride * xSubsamp;
                            }
                            output.writeFloats(sBuffer, 0, sBuffer.length);
                            off += scanlineStride * ySubsamp;
                        }
                    }
                    break;
                }
                case DataBuffer.TYPE_DOUBLE: {
                    double[] dData;
                    // Double samples need 64 bits allocated.
                    if (this.bitsAllocated != 1 && this.bitsAllocated != 64)
                        throw new IllegalStateException("Illegal bits allocated in raw write");
                    dData = ((DataBufferDouble) ras.getDataBuffer()).getData(bankIndices[b]);
                    if (scanlineStride == region.width && pixelStride == 1 && xSubsamp == 1 && ySubsamp == 1) {
                        // We are lucky, the underlying buffer is only the ROI for the image.
                        output.writeDoubles(dData, off, imageWidth * region.height);
                    } else if (pixelStride == 1 && xSubsamp == 1) {
                        for (int y = 0; y < region.height; y += ySubsamp) {
                            output.writeDoubles(dData, off, region.width);
                            off += scanlineStride * ySubsamp;
                        }
                    } else {
                        // Create buffer with needed capacity.
                        double[] sBuffer = new double[subSampling.width];
                        // Rows are gathered into one reused array and written one row at a time,
                        // as with the other types.
                        for (int y = 0; y < region.height; y += ySubsamp) {
                            int j = off;
                            int dstOff = 0;
                            for (int x = 0; x < region.width; x += xSubsamp) {
                                sBuffer[dstOff++] = dData[j];
                                j += pixelStride * xSubsamp;
                            }
                            output.writeDoubles(sBuffer, 0, sBuffer.length);
                            off += scanlineStride * ySubsamp;
                        }
                    }
                }
                }
            }
        } else {
            // Offset of the first sample of each band
            final int[] off;
            off = new int[ras.getNumBands()];

            // This stays true only when the first sample of each band directly follows that of the
            // previous band, for example offsets 0, 1, 2 for a three-band pixel.
            boolean consecutive = true;

            for (int i = 0; i < off.length; i++) {
                off[i] = sampleModel.getOffset(region.x - ras.getSampleModelTranslateX(),
                        region.y - ras.getSampleModelTranslateY(), i);
                if (i > 0 && off[i] != off[i - 1] + 1) {
                    consecutive = false;
                }
            }

            // Interleaved output has no bit packing, so bitsAllocated has to equal the sample size
            // of the data type.
            switch (sampleModel.getDataType()) {
            case DataBuffer.TYPE_BYTE: {
                final DataBufferByte dbuffer;
                byte[][] bData;
                if (this.bitsAllocated != 8)
                    throw new IllegalStateException("Illegal bits allocated in raw write");
                dbuffer = (DataBufferByte) ras.getDataBuffer();
                bData = dbuffer.getBankData();
                // A single bank with adjacent bands, no gap between pixels and none between rows
                // makes the region one block: width 100 with 3 bands needs pixelStride 3 and
                // scanlineStride 300 and gives 100 * height * 3 bytes in one write.
                if (dbuffer.getNumBanks() == 1 && consecutive && scanlineStride == region.width * off.length
                        && pixelStride == off.length && xSubsamp == 1 && ySubsamp == 1 && !swapBytes) {
                    output.write(bData[0], off[0], imageWidth * region.height * off.length);
                } else if (dbuffer.getNumBanks() == 1 && consecutive && pixelStride == off.length && xSubsamp == 1
                        && !swapBytes) {
                    // Rows may have gaps between them, but each kept row is one run of
                    // region.width times the band count samples.
                    for (int y = 0; y < region.height; y += ySubsamp) {
                        output.write(bData[0], off[0], region.width * off.length);
                        // Only off[0] has to move, because the other bands sit right after it in
                        // the same run.
                        off[0] += scanlineStride * ySubsamp;
                    }
                } else {
                    // Otherwise, samples go through buffer pixel by pixel with the bands in order,
                    // which is also where swapBytes takes effect.
                    ensureBuffer();
                    for (int y = 0; y < region.height; y += ySubsamp) {
                        for (int x = 0; x < region.width; x += xSubsamp) {
                            for (int i = 0; i < off.length; i++) {
                                // Here x counts source columns, so off[i] + x * pixelStride
                                // already accounts for the dropped ones.
                                writeByte(bData[bankIndices[i]][off[i] + x * pixelStride]);
                            }
                        }
                        // Every band advances by the same number of scanlines before the next kept
                        // row.
                        for (int i = 0; i < off.length; i++) {
                            off[i] += scanlineStride * ySubsamp;
                        }
                    }
                }
                break;
            }
            case DataBuffer.TYPE_SHORT:
            case DataBuffer.TYPE_USHORT: {
                DataBuffer dbuffer;
                short[][] sData;
                if (this.bitsAllocated != 16)
                    throw new IllegalStateException("Illegal bits allocated in raw write");
                dbuffer = ras.getDataBuffer();
                sData = (sampleModel.getDataType() == DataBuffer.TYPE_SHORT)
                        ? ((DataBufferShort) dbuffer).getBankData()
                        : ((DataBufferUShort) dbuffer).getBankData();
                // This is the same single-block test as for bytes, but without the swapBytes
                // condition, because shorts go straight to the stream.
                if (dbuffer.getNumBanks() == 1 && consecutive && scanlineStride == region.width * off.length
                        && pixelStride == off.length && xSubsamp == 1 && ySubsamp == 1) {
                    // We are lucky, the underlying buffer is only the ROI for the image.
                    output.writeShorts(sData[0], off[0], imageWidth * region.height * off.length);
                } else if (dbuffer.getNumBanks() == 1 && consecutive && pixelStride == off.length && xSubsamp == 1) {
                    for (int y = 0; y < region.height; y += ySubsamp) {
                        output.writeShorts(sData[0], off[0], region.width * off.length);
                        off[0] += scanlineStride * ySubsamp;
                    }
                } else {
                    // Create buffer with needed capacity.
                    short[] sBuffer = new short[subSampling.width * off.length];
                    // One output row holds subSampling.width pixels with all bands interleaved,
                    // filled one band at a time.
                    for (int y = 0; y < region.height; y += ySubsamp) {
                        for (int i = 0; i < off.length; i++) {
                            int j = off[i];
                            short[] data = sData[bankIndices[i]];

                            for (int x = 0; x < region.width; x += xSubsamp) {
                                // x / xSubsamp gives the output pixel and band i its slot within
                                // it; with 3 bands and xSubsamp 2, x = 4 lands at index 2 * 3 + i.
                                sBuffer[((x / xSubsamp) * off.length) + i] = data[j];
                                j += pixelStride * xSubsamp;
                            }
                            off[i] += scanlineStride * ySubsamp;
                        }
                        // The row is written only after every band has filled its slots.
                        output.writeShorts(sBuffer, 0, sBuffer.length);
                    }
                }
                break;
            }
            case DataBuffer.TYPE_INT: {
                final DataBufferInt dbuffer;
                int[][] iData;
                if (this.bitsAllocated != 32)
                    throw new IllegalStateException("Illegal bits allocated in raw write");
                dbuffer = (DataBufferInt) ras.getDataBuffer();
                iData = dbuffer.getBankData();
                // Int banks use the same three layouts as shorts.
                if (dbuffer.getNumBanks() == 1 && consecutive && scanlineStride == region.width * off.length
                        && pixelStride == off.length && xSubsamp == 1 && ySubsamp == 1) {
                    // We are lucky, the underlying buffer is only the ROI for the image.
                    output.writeInts(iData[0], off[0], imageWidth * region.height * off.length);
                } else if (dbuffer.getNumBanks() == 1 && consecutive && pixelStride == off.length && xSubsamp == 1) {
                    for (int y = 0; y < region.height; y += ySubsamp) {
                        output.writeInts(iData[0], off[0], region.width * off.length);
                        off[0] += scanlineStride * ySubsamp;
                    }
                } else {
                    // Create buffer with needed capacity.
                    int[] sBuffer = new int[subSampling.width * off.length];
                    for (int y = 0; y < region.height; y += ySubsamp) {
                        for (int i = 0; i < off.length; i++) {
                            int j = off[i];
                            int[] data = iData[bankIndices[i]];

                            for (int x = 0; x < region.width; x += xSubsamp) {
                                // The interleaving index works as in the short case, so band i of
                                // output pixel k sits at k * bands + i.
                                sBuffer[((x / xSubsamp) * off.length) + i] = data[j];
                                j += pixelStride * xSubsamp;
                            }
                            off[i] += scanlineStride * ySubsamp;
                        }
                        output.writeInts(sBuffer, 0, sBuffer.length);
                    }
                }
                break;
            }
            case DataBuffer.TYPE_FLOAT: {
                final DataBufferFloat dbuffer;
                float[][] fData;
                if (this.bitsAllocated != 32)
                    throw new IllegalStateException("Illegal bits allocated in raw write");
                dbuffer = (DataBufferFloat) ras.getDataBuffer();
                fData = dbuffer.getBankData();
                // Float banks follow the same single-block, per-row and gather cases.
                if (dbuffer.getNumBanks() == 1 && consecutive && scanlineStride == region.width * off.length
                        && pixelStride == off.length && xSubsamp == 1 && ySubsamp == 1) {
                    // We are lucky, the underlying buffer is only the ROI for the image.
                    output.writeFloats(fData[0], off[0], imageWidth * region.height * off.length);
                } else if (dbuffer.getNumBanks() == 1 && consecutive && pixelStride == off.length && xSubsamp == 1) {
                    for (int y = 0; y < region.height; y += ySubsamp) {
                        output.writeFloats(fData[0], off[0], region.width * off.length);
                        off[0] += scanlineStride * ySubsamp;
                    }
                } else {
                    // Create buffer with needed capacity.
                    float[] sBuffer = new float[subSampling.width * off.length];
                    for (int y = 0; y < region.height; y += ySubsamp) {
                        for (int i = 0; i < off.length; i++) {
                            int j = off[i];
                            float[] data = fData[bankIndices[i]];

                            for (int x = 0; x < region.width; x += xSubsamp) {
                                // Each float band fills every band-count-th slot of the row,
                                // starting at slot i.
                                sBuffer[((x / xSubsamp) * off.length) + i] = data[j];
                                j += pixelStride * xSubsamp;
                            }
                            off[i] += scanlineStride * ySubsamp;
                        }
                        output.writeFloats(sBuffer, 0, sBuffer.length);
                    }
                }
                break;
            }
            case DataBuffer.TYPE_DOUBLE: {
                final DataBufferDouble dbuffer;
                double[][] dData;
                if (this.bitsAllocated != 64)
                    throw new IllegalStateException("Illegal bits allocated in raw write");
                dbuffer = (DataBufferDouble) ras.getDataBuffer();
                dData = dbuffer.getBankData();
                // Double banks use the same layouts; a single block holds width times height times
                // bands elements.
                if (dbuffer.getNumBanks() == 1 && consecutive && scanlineStride == region.width * off.length
                        && pixelStride == off.length && xSubsamp == 1 && ySubsamp == 1) {
                    // We are lucky, the underlying buffer is only the ROI for the image.
                    output.writeDoubles(dData[0], off[0], imageWidth * region.height * off.length);
                } else if (dbuffer.getNumBanks() == 1 && consecutive && pixelStride == off.length && xSubsamp == 1) {
                    for (int y = 0; y < region.height; y += ySubsamp) {
                        output.writeDoubles(dData[0], off[0], region.width * off.length);
                        off[0] += scanlineStride * ySubsamp;
                    }
                } else {
                    // Create buffer with needed capacity.
                    double[] sBuffer = new double[subSampling.width * off.length];
                    for (int y = 0; y < region.height; y += ySubsamp) {
                        for (int i = 0; i < off.length; i++) {
                            int j = off[i];
                            double[] data = dData[bankIndices[i]];

                            for (int x = 0; x < region.width; x += xSubsamp) {
                                // Doubles are gathered into the same interleaved slots as the
                                // other types.
                                sBuffer[((x / xSubsamp) * off.length) + i] = data[j];
                                j += pixelStride * xSubsamp;
                            }
                            off[i] += scanlineStride * ySubsamp;
                        }
                        // Each finished row is written in the stream's byte order.
                        output.writeDoubles(sBuffer, 0, sBuffer.length);
                    }
                }
            }
            }

        }
    }
}
