/*
 * Models DICOM transfer syntaxes as a class hierarchy. The base type holds the UID, data set byte
 * order, VR explicitness, name and lossless flag, and reports whether pixel data can be decoded or
 * encoded. NativeTransferSyntax adds a separate pixel-data byte order. AbstractCodecTransferSyntax
 * fixes little-endian explicit VR and defines codec hooks: creating a reader or writer, rewriting
 * image attributes for the encoded form, and building codec parameters from a caller's.
 * ImageIOTransferSyntax backs these hooks with Image I/O providers, and its subclasses tune them
 * per codec.
 */
package fr.zentelor.imageio.dicom;

import fr.zentelor.imageio.jpeg.J2KWriterSpi;
import fr.zentelor.imageio.jpeg.JPEG12ReaderSpi;
import fr.zentelor.imageio.jpeg.JPEG12WriterSpi;
import fr.zentelor.imageio.jpeg.JPEG2000ReadParam;
import fr.zentelor.imageio.jpeg.JPEG2000ReaderSpi;
import fr.zentelor.imageio.jpeg.JPEG2000WriteParam;
import fr.zentelor.imageio.jpeg.JPEGLSReaderSpi;
import fr.zentelor.imageio.jpeg.JPEGLSWriteParam;
import fr.zentelor.imageio.jpeg.JPEGLSWriterSpi;
import fr.zentelor.imageio.jpeg.JPEGLosslessReaderSpi;
import fr.zentelor.imageio.jpeg.JPEGLosslessWriteParam;
import fr.zentelor.imageio.jpeg.JPEGLosslessWriterSpi;
import fr.zentelor.imageio.jpeg.JPEGWriteParam;

import java.awt.image.ColorModel;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ImageReaderWriterSpi;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.spi.ServiceRegistry;

/**
 * Describes one transfer syntax by UID, byte order, VR and lossless flags. Syntaxes without a codec
 * report canDecode and canEncode as true by default.
 */
class TransferSyntax {

    static final class RleTransferSyntax extends AbstractCodecTransferSyntax {

        RleTransferSyntax() {
            // Always lossless. canDecode is true here, but createReader is inherited and
            // throws, and canEncode stays false.
            super("1.2.840.10008.1.2.5", "RLE", true);
        }

        @Override final boolean canDecode() {
            return true;
        }

    }

    /**
     * Always lossless, with a provider pair that is always constructed, so canDecode and canEncode
     * are both true.
     */
    final static class JpegLosslessTransferSyntax extends ImageIOTransferSyntax {

        JpegLosslessTransferSyntax(String uid, String name) {
            super(uid, new JPEGLosslessReaderSpi(), new JPEGLosslessWriterSpi(), name, true);
        }

        @Override final ColorModel adjustColorModel(ColorModel colorModel) {
            return null;
        }

        /**
         * The cast requires the writer's default param to be a JPEGLosslessWriteParam; any other
         * type throws ClassCastException.
         */
        @Override final ImageWriteParam adjustWriteParam(ImageWriteParam param, ImageWriter writer,
                DataSet metaData) {
            JPEGLosslessWriteParam ls = (JPEGLosslessWriteParam) super.adjustWriteParam(param,
                    writer, metaData);
            ls.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            if (param instanceof DicomWriteParam
                    && param.getCompressionMode() == ImageWriteParam.MODE_EXPLICIT)
                ls.setPredictor(((DicomWriteParam) param).JPEGLossless_getPredictor());
            // This runs after the caller's predictor is copied, so when uid is this literal,
            // predictor 1 replaces any requested value.
            if (uid == "1.2.840.10008.1.2.4.70")
                ls.setPredictor(1);
            // Single-sample images keep the writer's default. For example, 3 samples with
            // PlanarConfiguration 0 are set interleaved, while 3 samples with 1 are set
            // non-interleaved.
            if (metaData.getInt(Tag.SamplesPerPixel) > 1)
                ls.setBandsInterleaved(metaData.getInt(Tag.PlanarConfiguration) == 0);
            return ls;
        }

    }

    /**
     * Providers exist only when the native library is available. Without it both are null, so
     * canDecode and canEncode are false and createReader and createWriter return null.
     */
    static final class JpegLsTransferSyntax extends ImageIOTransferSyntax {

        JpegLsTransferSyntax(String uid, String name, boolean lossless) {
            super(uid, Plugin.nativeLibraryAvailable ? new JPEGLSReaderSpi() : null,
                    Plugin.nativeLibraryAvailable ? new JPEGLSWriterSpi() : null, name,
                    lossless);
        }

        @Override final ImageWriteParam adjustWriteParam(ImageWriteParam param, ImageWriter writer,
                DataSet metaData) {
            JPEGLSWriteParam ls = (JPEGLSWriteParam) super.adjustWriteParam(param, writer, metaData);
            // For this UID, explicit mode with quality 1 is set after the caller's settings are
            // copied. Other UIDs of this class keep the caller's mode and quality.
            if (uid == "1.2.840.10008.1.2.4.80") {
                ls.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                ls.setCompressionQuality(1);
            }
            // The value is 2 only for 3 samples with PlanarConfiguration 0, and 0 otherwise; one
            // sample gives 0. If adjustDataSet has already run, every multi-sample image has
            // PlanarConfiguration 0.
            ls.setInterleaving(metaData.getInt(Tag.SamplesPerPixel) == 3
                    && metaData.getInt(Tag.PlanarConfiguration) == 0 ? 2 : 0);
            return ls;
        }

        @Override final ColorModel adjustColorModel(ColorModel colorModel) {
            return null;
        }

        /**
         * On top of the base BitsAllocated rule, any multi-sample image gets PlanarConfiguration
         * 0, whatever it held before.
         */
        @Override final void adjustDataSet(DataSet metaData, DicomWriter writer) {
            super.adjustDataSet(metaData, writer);
            if (metaData.getInt(Tag.SamplesPerPixel) > 1)
                metaData.put(Tag.PlanarConfiguration, 0);
        }

    }

    /**
     * Claims every bit depth, unlike the extended syntax, which reports only 8.
     */
    final static class JpegBaselineTransferSyntax extends JpegTransferSyntax {

        JpegBaselineTransferSyntax(String uid, String name) {
            super(uid, name);
        }

        @Override final boolean supportsBitDepth(int bitDepth) {
            return true;
        }

    }

    /**
     * Uses the first registered reader and writer providers whose format names include exactly
     * "JPEG". Either is null if none is registered, which makes canDecode or canEncode false.
     * Always marked lossy.
     */
    abstract static class JpegTransferSyntax extends ImageIOTransferSyntax {

        JpegTransferSyntax(String uid, String name) {
            super(uid, (ImageReaderSpi) findProvider("JPEG", ImageReaderSpi.class),
                    (ImageWriterSpi) findProvider("JPEG", ImageWriterSpi.class), name, false);
        }

        @Override final void adjustDataSet(DataSet metaData, DicomWriter writer) {
            super.adjustDataSet(metaData, writer);
            // Three-sample images are relabelled here, before the palette check. A palette image
            // converted below is labelled the same way, as the encoder stores its colors as YCbCr.
            if (metaData.getInt(Tag.SamplesPerPixel) == 3) {
                metaData.put(Tag.PhotometricInterpretation, "YBR_FULL_422");
                metaData.put(Tag.PlanarConfiguration, 0);
            }
            // Palette colors are written as YBR_FULL_422
            if ("PALETTE COLOR".equals(metaData.getString(Tag.PhotometricInterpretation))) {
                // Palette images become 8-bit unsigned color. The lookup-table descriptors and data
                // are removed because the pixels are no longer indices.
                metaData.put(Tag.PhotometricInterpretation, "YBR_FULL_422");
                // Example: a PALETTE COLOR image with 1 sample and 16 bits stored leaves with 3
                // samples, BitsAllocated and BitsStored 8, HighBit 7, PixelRepresentation 0 and no
                // lookup tables.
                metaData.put(Tag.SamplesPerPixel, 3);
                metaData.put(Tag.PlanarConfiguration, 0);
                metaData.put(Tag.BitsAllocated, 8);
                metaData.put(Tag.BitsStored, 8);
                metaData.put(Tag.HighBit, 7);
                metaData.put(Tag.PixelRepresentation, 0);
                metaData.remove(Tag.RedPaletteColorLookupTableDescriptor);
                metaData.remove(Tag.GreenPaletteColorLookupTableDescriptor);
                metaData.remove(Tag.BluePaletteColorLookupTableDescriptor);
                metaData.remove(Tag.RedPaletteColorLookupTableData);
                metaData.remove(Tag.GreenPaletteColorLookupTableData);
                metaData.remove(Tag.BluePaletteColorLookupTableData);
            }

        }

        @Override final ColorModel adjustColorModel(ColorModel colorModel) {
            return colorModel;
        }

    }

    /**
     * 8-bit data goes through the shared JPEG providers. Other depths go through a second provider
     * pair, which exists only when the native library is available.
     */
    static final class JpegExtendedTransferSyntax extends JpegTransferSyntax {

        final ImageReaderSpi extendedReaderSpi;
        final ImageWriterSpi extendedWriterSpi;

        JpegExtendedTransferSyntax() {
            super("1.2.840.10008.1.2.4.51", "JPEG extended");
            if (Plugin.nativeLibraryAvailable) {
                extendedReaderSpi = new JPEG12ReaderSpi();
                extendedWriterSpi = new JPEG12WriterSpi();
            } else {
                extendedReaderSpi = null;
                extendedWriterSpi = null;
            }
        }

        /**
         * Example: bitDepth 8 uses the inherited provider-based reader. Bit depth 12 uses the
         * extended provider, or gets null without the native library. An IOException from the
         * extended provider also yields null.
         */
        @Override final ImageReader createReader(int bitDepth) {
            try {
                if (bitDepth == 8)
                    return super.createReader(bitDepth);
                if (extendedReaderSpi == null)
                    return null;
                return extendedReaderSpi.createReaderInstance();
            } catch (IOException ignore) {
                return null;
            }
        }

        @Override final ImageWriter createWriter(int bitDepth) {
            try {
                if (bitDepth == 8)
                    return super.createWriter(bitDepth);
                if (extendedWriterSpi == null)
                    return null;
                return extendedWriterSpi.createWriterInstance();
            } catch (IOException ignore) {
                return null;
            }
        }

        /**
         * Only 8 is reported, while createReader and createWriter still serve other depths when
         * the extended providers exist.
         */
        @Override final boolean supportsBitDepth(int bitDepth) {
            return bitDepth == 8;
        }

        @Override final ImageWriteParam adjustWriteParam(ImageWriteParam param, ImageWriter writer,
                DataSet metaData) {
            ImageWriteParam p = super.adjustWriteParam(param, writer, metaData);
            // Only the project's JPEGWriteParam takes these settings. A default param of any other
            // type is returned unchanged.
            if (p instanceof JPEGWriteParam) {
                ((JPEGWriteParam) p).setWriteJFIF(0);
                ((JPEGWriteParam) p).setWriteAdobe(0);
            }
            return p;
        }

    }

    /**
     * createReader and createWriter return null instead of throwing, and canDecode and canEncode
     * stay false. adjustDataSet still rewrites the attributes to a fixed 8-bit, 3-sample
     * YBR_PARTIAL_420 layout.
     */
    final static class YbrPartial420TransferSyntax extends AbstractCodecTransferSyntax {

        YbrPartial420TransferSyntax(String uid, String name) {
            super(uid, name, false);
        }

        @Override final ImageReader createReader(int bitDepth) {
            return null;
        }

        @Override final ImageWriter createWriter(int bitDepth) {
            return null;
        }

        @Override final void adjustDataSet(DataSet metaData, DicomWriter writer) {
            super.adjustDataSet(metaData, writer);
            String photometricInterpretation;
            // The value becomes YBR_PARTIAL_420 unless it already is, or unless this is one of the
            // five listed syntaxes and the value is MONOCHROME2. For example, null or RGB is
            // always replaced, and MONOCHROME2 is kept for MPEG4_HIGH_41 only.
            if ((photometricInterpretation = metaData.getString(Tag.PhotometricInterpretation)) == null
                    || !photometricInterpretation.equals("YBR_PARTIAL_420")
                            && (this != TransferSyntaxes.MPEG4_HIGH_41
                                    && this != TransferSyntaxes.MPEG4_BLURAY_HIGH_41
                                    && this != TransferSyntaxes.MPEG4_HIGH_42_2D
                                    && this != TransferSyntaxes.MPEG4_HIGH_42_3D
                                    && this != TransferSyntaxes.MPEG4_STEREO_HIGH_42
                                    || !photometricInterpretation.equals("MONOCHROME2")))
                metaData.put(Tag.PhotometricInterpretation, "YBR_PARTIAL_420");
            // The layout below is written in every case, including when MONOCHROME2 was kept
            // above.
            metaData.put(Tag.SamplesPerPixel, 3);
            metaData.put(Tag.PlanarConfiguration, 0);
            metaData.put(Tag.BitsAllocated, 8);
            metaData.put(Tag.BitsStored, 8);
            metaData.put(Tag.HighBit, 7);
            metaData.put(Tag.PixelRepresentation, 0);
        }

        @Override final ColorModel adjustColorModel(ColorModel colorModel) {
            return colorModel;
        }

    }

    /**
     * Providers are native-only, as with JPEG-LS. The lossless flag is set per instance through
     * the constructor.
     */
    static final class Jpeg2000TransferSyntax extends ImageIOTransferSyntax {

        Jpeg2000TransferSyntax(String uid, String name, boolean lossless) {
            super(uid, Plugin.nativeLibraryAvailable ? new JPEG2000ReaderSpi() : null,
                    Plugin.nativeLibraryAvailable ? new J2KWriterSpi() : null, name, lossless);
        }

        @Override final void adjustDataSet(DataSet metaData, DicomWriter writer) {
            super.adjustDataSet(metaData, writer);
            String pi = metaData.getString(Tag.PhotometricInterpretation);
            // RGB and ARGB are relabelled from the first writer param. YBR_ICT is used only when
            // that param is a DicomWriteParam in explicit mode that is not reversible. YBR_RCT is
            // used otherwise, including when there is no writer or no params.
            if ("RGB".equals(pi) || "ARGB".equals(pi)) {
                ImageWriteParam wp = writer != null && writer.wps.size() > 0 ? writer.wps.get(0)
                        : null;
                metaData.put(Tag.PhotometricInterpretation,
                        wp instanceof DicomWriteParam
                                && wp.getCompressionMode() == ImageWriteParam.MODE_EXPLICIT
                                && !((DicomWriteParam) wp).JPEG2000_isReversible() ? "YBR_ICT"
                                        : "YBR_RCT");
            }
            if (metaData.getInt(Tag.SamplesPerPixel) > 1) {
                metaData.put(Tag.PlanarConfiguration, 0);
            }
            // Replaces the base rule's result by rounding BitsStored up: 8 gives 8, 12 gives 16
            // and 17 gives 32.
            int bitsStored = metaData.getInt(Tag.BitsStored);
            metaData.put(Tag.BitsAllocated, bitsStored <= 8 ? 8 : bitsStored <= 16 ? 16 : 32);
        }

        /**
         * The cast requires the reader's default param to be a JPEG2000ReadParam. The reduce
         * factor is copied only from a DicomReadParam; otherwise the default stays.
         */
        @Override final ImageReadParam adjustReadParam(ImageReadParam param, ImageReader reader) {
            JPEG2000ReadParam jp2k = (JPEG2000ReadParam) super.adjustReadParam(param, reader);
            if (param instanceof DicomReadParam)
                jp2k.setReduceFactor(((DicomReadParam) param).JPEG2000_getReduceFactor());
            return jp2k;
        }

        @Override final ImageWriteParam adjustWriteParam(ImageWriteParam param, ImageWriter writer,
                DataSet metaData) {
            JPEG2000WriteParam jp2k = (JPEG2000WriteParam) super.adjustWriteParam(param, writer,
                    metaData);
            // Explicit mode is always forced. The caller's settings are copied only from a
            // DicomWriteParam in explicit mode, and null qualities leave the default list in
            // place.
            jp2k.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            if (param instanceof DicomWriteParam
                    && param.getCompressionMode() == ImageWriteParam.MODE_EXPLICIT) {
                DicomWriteParam dp = (DicomWriteParam) param;
                jp2k.setQualityIsBitRate(dp.JPEG2000_isQualityBitRate());
                if (dp.JPEG2000_getCompressionQualities() != null)
                    jp2k.setCompressionQualities(dp.JPEG2000_getCompressionQualities());
                jp2k.setMaxCodestreamSize(dp.JPEG2000_getMaxCodestreamSize());
                jp2k.setCompressionType(
                        dp.JPEG2000_isReversible() ? "reversible" : "irreversible");
                jp2k.setNumResolutions(dp.JPEG2000_getNumResolutions());
            }
            // This runs last, so for this UID bit-rate quality 1, codestream size 0 and reversible
            // compression override whatever the caller asked for.
            if (uid == "1.2.840.10008.1.2.4.90") {
                jp2k.setQualityIsBitRate(true);
                jp2k.setCompressionQuality(1);
                jp2k.setMaxCodestreamSize(0);
                jp2k.setCompressionType("reversible");
            }
            return jp2k;
        }

        @Override final ColorModel adjustColorModel(ColorModel colorModel) {
            return colorModel.getColorSpace().isCS_sRGB() ? colorModel : null;
        }

    }

    /**
     * Either provider may be null. A null provider makes canDecode or canEncode false, and the
     * matching create method then returns null instead of throwing.
     */
    static class ImageIOTransferSyntax extends AbstractCodecTransferSyntax {

        final ImageReaderSpi readerSpi;
        final ImageWriterSpi writerSpi;

        ImageIOTransferSyntax(String uid, ImageReaderSpi readerSpi, ImageWriterSpi writerSpi,
                String name, boolean lossless) {
            super(uid, name, lossless);
            this.readerSpi = readerSpi;
            this.writerSpi = writerSpi;
        }

        /**
         * bitDepth is ignored here. A new reader is created on each call, and an IOException from
         * the provider becomes null.
         */
        @Override ImageReader createReader(int bitDepth) {
            if (readerSpi == null)
                return null;
            try {
                return readerSpi.createReaderInstance();
            } catch (IOException e) {
                return null;
            }
        }

        @Override ImageWriter createWriter(int bitDepth) {
            if (writerSpi == null)
                return null;
            try {
                return writerSpi.createWriterInstance();
            } catch (IOException e) {
                return null;
            }
        }

        @Override final boolean canDecode() {
            return readerSpi != null;
        }

        @Override final boolean canEncode() {
            return writerSpi != null;
        }

    }

    /**
     * Base of every codec syntax: always little-endian and explicit VR. By default it refuses both
     * directions: the create methods throw DicomException, and canDecode, canEncode and
     * supportsBitDepth are all false.
     */
    static class AbstractCodecTransferSyntax extends TransferSyntax {

        AbstractCodecTransferSyntax(String uid, String name, boolean lossless) {
            super(uid, false, true, name, lossless);
        }

        ImageReader createReader(int bitDepth) throws DicomException {
            throw new DicomException("Unsupported",
                    "Cannot decode pixel data from transfer syntax " + uid);
        }

        ImageWriter createWriter(int bitDepth) throws DicomException {
            throw new DicomException("Unsupported",
                    "Cannot encode pixel data to transfer syntax " + uid);
        }

        boolean supportsBitDepth(int bitDepth) {
            return false;
        }

        @Override boolean canDecode() {
            return false;
        }

        @Override boolean canEncode() {
            return false;
        }

        /**
         * BitsAllocated below 8 is raised to 8, so 1 becomes 8, and values of 8 or more are left
         * alone. Every override in this class calls this first.
         */
        void adjustDataSet(DataSet metaData, DicomWriter writer) {
            if (metaData.getInt(Tag.BitsAllocated) < 8)
                metaData.put(Tag.BitsAllocated, 8);
        }

        /**
         * Copies only band, region, subsampling and progressive-pass settings onto the reader's
         * default param. A null param returns the defaults unchanged.
         */
        ImageReadParam adjustReadParam(ImageReadParam param, ImageReader reader) {
            ImageReadParam p = reader.getDefaultReadParam();
            if (param != null) {
                p.setDestinationBands(param.getDestinationBands());
                p.setSourceBands(param.getSourceBands());
                p.setDestinationOffset(param.getDestinationOffset());
                p.setSourceRegion(param.getSourceRegion());
                p.setSourceSubsampling(param.getSourceXSubsampling(), param.getSourceYSubsampling(),
                        param.getSubsamplingXOffset(), param.getSubsamplingYOffset());
                p.setSourceProgressivePasses(param.getSourceMinProgressivePass(),
                        param.getSourceNumProgressivePasses());
            }
            return p;
        }

        /**
         * Copies the caller's mode, its quality only in explicit mode, the region and the
         * subsampling. Subclasses cast the result to their codec's param type.
         */
        ImageWriteParam adjustWriteParam(ImageWriteParam param, ImageWriter writer,
                DataSet metaData) {
            ImageWriteParam p = writer.getDefaultWriteParam();
            if (param != null) {
                p.setCompressionMode(param.getCompressionMode());
                if (param.getCompressionMode() == ImageWriteParam.MODE_EXPLICIT)
                    p.setCompressionQuality(param.getCompressionQuality());
                p.setSourceRegion(param.getSourceRegion());
                p.setSourceSubsampling(param.getSourceXSubsampling(), param.getSourceYSubsampling(),
                        param.getSubsamplingXOffset(), param.getSubsamplingYOffset());
            }
            return p;
        }

        ColorModel adjustColorModel(ColorModel colorModel) {
            return null;
        }

    }

    /**
     * A recognised syntax without a codec: decoding and encoding are refused.
     */
    static final class NoCodecTransferSyntax extends AbstractCodecTransferSyntax {

        NoCodecTransferSyntax(String uid, String name, boolean lossless) {
            super(uid, name, lossless);
        }

    }

    /**
     * Returns the first provider of providerClass in the default registry, in registry order,
     * whose format names contain format exactly, case included. Returns null if none matches. The
     * filter casts each provider to ImageReaderWriterSpi.
     */
    static Object findProvider(final String format, Class providerClass) {
        Iterator<?> it = IIORegistry.getDefaultInstance().getServiceProviders(providerClass,
                new ServiceRegistry.Filter() {

                    @Override public boolean filter(Object provider) {
                        for (String formatName : ((ImageReaderWriterSpi) provider).getFormatNames())
                            if (format.equals(formatName))
                                return true;
                        return false;
                    }

                }, true);
        return it.hasNext() ? it.next() : null;
    }

    final static class NativeTransferSyntax extends TransferSyntax {

        final boolean pixelDataBigEndian;

        /**
         * explicitVR comes after pixelDataBigEndian here, unlike the super constructor's order.
         * bigEndian is the data set's byte order and pixelDataBigEndian the pixel data's. Every
         * native syntax, deflated or not, is of this class, and each is marked lossless.
         */
        NativeTransferSyntax(String uid, boolean bigEndian, boolean pixelDataBigEndian,
                boolean explicitVR, String name) {
            super(uid, bigEndian, explicitVR, name, true);
            this.pixelDataBigEndian = pixelDataBigEndian;
        }

    }

    final String uid;
    /**
     * False for every codec syntax, whose constructor passes false. Native syntaxes take it from
     * their constructor.
     */
    final boolean bigEndian;
    final boolean explicitVr;
    final String name;
    /**
     * True for every native syntax, RLE and JPEG lossless. False for the JPEG baseline and
     * extended syntaxes. Other syntaxes take it from their constructor.
     */
    final boolean lossless;

    TransferSyntax(String uid, boolean bigEndian, boolean explicitVr, String name,
            boolean lossless) {
        this.uid = uid;
        this.bigEndian = bigEndian;
        this.explicitVr = explicitVr;
        this.name = name;
        this.lossless = lossless;
    }

    @Override public String toString() {
        return uid;
    }

    boolean canDecode() {
        return true;
    }

    boolean canEncode() {
        return true;
    }

}
