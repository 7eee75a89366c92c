/*
 * Maps one-band pixel data to color for Java2D by running each pixel through a subclass VOI
 * transform, then a presentation transform, then a single-component color space. Every getter
 * decodes the first array element according to `transferType` and calls `pixelToVoi`, or
 * `scaleVoi`/`scaleVoiAsDouble` for float and double data. It then applies
 * `presentation.VOIToPValue` and either quantizes the P-value to a 12-bit component or hands it to
 * `component` for RGB. Alpha, when present, comes from the `AlphaGenerator`. The reverse path uses
 * `pValueToVOI` followed by `voiToSample`, `voiToFloat` or `voiToDouble`. The static helpers build
 * a model for a sample model and give integral sample ranges.
 */
package fr.zentelor.imageio.dicom;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

import fr.zentelor.imageio.dicom.DicomColorSpace.SingleComponent;

/**
 * Provides a base class for VOI color models.
 * 
 * @see Presentation
 */
public abstract class VOIColorModel extends ColorModel {

    /**
     * The input bit depth given to the constructor; subclasses pass it back in when `color`
     * rebuilds a model.
     */
    final int bitDepth;
    final boolean signed;
    final SingleComponent component;
    final Presentation presentation;

    /**
     * Null means opaque with a single gray component; otherwise alpha is a second component at the
     * next index.
     */
    private AlphaGenerator alphaGenerator;

    VOIColorModel(int ttype, boolean signed, int inbits,
            Presentation presentation, SingleComponent cs, AlphaGenerator agen) {
        // Each component is declared as 12 bits because gray and alpha are quantized to 0..4095;
        // `inbits` becomes the pixel size. Alpha exists exactly when a generator is given, and it
        // is never premultiplied.
        super(inbits, agen != null ? new int[] { 12, 12 } : new int[] { 12 },
                cs, agen != null, false,
                agen == null ? Transparency.OPAQUE : Transparency.TRANSLUCENT,
                ttype);

        this.bitDepth = inbits;
        this.signed = signed;
        this.component = cs;
        // A null presentation falls back to MONOCHROME2, so later calls never need a null check.
        this.presentation = presentation == null ? Presentation.MONOCHROME2
                : presentation;
        this.alphaGenerator = agen;
    }

    public final boolean isSigned() {
        return signed;
    }

    // Template methods

    abstract float pixelToVoi(int pixel);

    /**
     * Default template bodies throw; a subclass overrides only the ones its transfer type reaches:
     * `scaleVoi` for float pixels, `scaleVoiAsDouble` for double pixels, `voiToSample` for the
     * integral inverse, and `voiToFloat`/`voiToDouble` for the floating inverse.
     */
    float scaleVoi(float sample) {
        throw new UnsupportedOperationException();
    }

    float scaleVoiAsDouble(double sample) {
        throw new UnsupportedOperationException();
    }

    int voiToSample(float voi) {
        throw new UnsupportedOperationException();
    }

    float voiToFloat(float voi) {
        throw new UnsupportedOperationException();
    }

    double voiToDouble(float voi) {
        throw new UnsupportedOperationException();
    }

    // Scales a normalized value to the 12-bit component range.
    private static int quantize(float voi) {
        // Rounds half up on a value expected in [0, 1]; for example 0.5 gives 0.5 * 4095 + 0.5 =
        // 2048.0, hence 2048, and 1.0 gives 4095.
        return (int) (voi * 4095 + .5f);
    }

    // End of template methods

    @Override
    public final int[] getComponents(int pixel, int[] components, int offset) {

        // The int is passed to `pixelToVoi` unmasked, so the caller supplies it already sign- or
        // zero-extended.
        float pValue = presentation.VOIToPValue(pixelToVoi(pixel));
        int sample = quantize(pValue);

        if (alphaGenerator != null) {

            // A null array is allocated with room for the offset plus gray and alpha; a
            // caller-supplied array must already hold `offset + 2` slots.
            if (components == null) {
                components = new int[offset + 2];
            }

            // Alpha as a 12-bit value. P_VALUES reuses the gray sample, Constant supplies its
            // 12-bit alpha12, and any other generator is read as FromPValue and rescaled from [0, 1].
            components[offset + 1] =
                    alphaGenerator == AlphaGenerator.P_VALUES ? sample
                            : alphaGenerator instanceof AlphaGenerator.Constant ? ((AlphaGenerator.Constant) alphaGenerator).alpha12
                                    : (int) (((AlphaGenerator.FromPValue) alphaGenerator).function
                                            .get(pValue) * 4095.0f + 0.5f);

        }

        else if (components == null) {
            // Without alpha only the gray slot is needed.
            components = new int[offset + 1];
        }

        components[offset] = sample;

        return components;
    }

    @Override
    public final int[] getComponents(Object pixel, int[] components,
            int offset) {

        float pValue;

        switch (transferType) {
        // Masking with 0xFF reads bytes as unsigned, so a stored -1 becomes 255 rather than a
        // negative pixel.
        case DataBuffer.TYPE_BYTE:
            pValue =
                    presentation.VOIToPValue(pixelToVoi(((byte[]) pixel)[0]
                            & 0xFF));
            break;

        // USHORT is masked to 0..65535, whereas SHORT below keeps its sign.
        case DataBuffer.TYPE_USHORT:
            pValue =
                    presentation.VOIToPValue(pixelToVoi(((short[]) pixel)[0]
                            & 0xFFFF));
            break;

        case DataBuffer.TYPE_SHORT:
            pValue =
                    presentation.VOIToPValue(pixelToVoi(((short[]) pixel)[0]));
            break;

        case DataBuffer.TYPE_INT:
            pValue = presentation.VOIToPValue(pixelToVoi(((int[]) pixel)[0]));
            break;

        // Floating samples skip `pixelToVoi` and go through `scaleVoi`, which this class leaves to
        // subclasses.
        case DataBuffer.TYPE_FLOAT:
            pValue =
                    presentation.VOIToPValue(scaleVoi(((float[]) pixel)[0]));
            break;

        // Every transfer type not matched above is read as a double array.
        default:
            pValue =
                    presentation.VOIToPValue(scaleVoiAsDouble(((double[]) pixel)[0]));
            break;
        }

        int sample = quantize(pValue);

        if (alphaGenerator != null) {

            if (components == null) {
                components = new int[offset + 2];
            }

            // Same alpha selection as the int variant, using the P-value decoded from the array.
            components[offset + 1] =
                    alphaGenerator == AlphaGenerator.P_VALUES ? sample
                            : alphaGenerator instanceof AlphaGenerator.Constant ? ((AlphaGenerator.Constant) alphaGenerator).alpha12
                                    : (int) (((AlphaGenerator.FromPValue) alphaGenerator).function
                                            .get(pValue) * 4095.0f + 0.5f);

        }

        else if (components == null) {
            components = new int[offset + 1];
        }

        components[offset] = sample;

        return components;
    }

    /**
     * Same decoding as getComponents, but the P-value is returned unquantized. Constant alpha here
     * comes from its normalized field alpha, not from alpha12.
     */
    @Override
    public final float[] getNormalizedComponents(Object pixel,
            float[] normComp, int normOffset) {

        float voi;

        // Decodes exactly as in `getComponents(Object, ...)`, but keeps the VOI value so the
        // P-value stays in float precision.
        switch (transferType) {

        case DataBuffer.TYPE_BYTE:
            voi = pixelToVoi(((byte[]) pixel)[0] & 0xFF);
            break;

        case DataBuffer.TYPE_USHORT:
            voi = pixelToVoi(((short[]) pixel)[0] & 0xFFFF);
            break;

        case DataBuffer.TYPE_SHORT:
            voi = pixelToVoi(((short[]) pixel)[0]);
            break;

        case DataBuffer.TYPE_INT:
            voi = pixelToVoi(((int[]) pixel)[0]);
            break;

        case DataBuffer.TYPE_FLOAT:
            voi = scaleVoi(((float[]) pixel)[0]);
            break;

        default:
            voi = scaleVoiAsDouble(((double[]) pixel)[0]);
        }

        float pValue = presentation.VOIToPValue(voi);

        if (alphaGenerator != null) {

            if (normComp == null) {
                normComp = new float[normOffset + 2];
            }

            // P_VALUES alpha equals the gray P-value itself, so both normalized components are
            // identical.
            normComp[normOffset + 1] =
                    alphaGenerator == AlphaGenerator.P_VALUES ? pValue
                            : alphaGenerator instanceof AlphaGenerator.Constant ? ((AlphaGenerator.Constant) alphaGenerator).alpha
                                    : ((AlphaGenerator.FromPValue) alphaGenerator).function
                                            .get(pValue);

        }

        else if (normComp == null) {
            normComp = new float[normOffset + 1];
        }

        normComp[normOffset] = pValue;

        return normComp;
    }

    @Override
    public boolean isCompatibleRaster(Raster raster) {
        // Compatibility depends only on the sample model, not on the raster's size or data.
        return isCompatibleSampleModel(raster.getSampleModel());
    }

    // Raster must have a ComponentSampleModel with the same transfer
    // type as this color model and only one band.

    @Override
    public boolean isCompatibleSampleModel(SampleModel sm) {
        // Accepted only for a `ComponentSampleModel` with one band and the same transfer type; a
        // two-band raster is rejected even when this model has alpha.
        if (!((sm instanceof ComponentSampleModel)
                && (sm.getNumBands() == 1)
                && (sm.getDataType() == transferType))) {
            return false;
        }
        return true;
    }

    @Override
    public final int getDataElement(float[] normComponents, int normOffset) {

        // Inverse path: the normalized gray goes back to a VOI value and then to a stored sample
        // through the subclass `voiToSample`, which throws unless overridden.
        float voi =
                presentation
                        .pValueToVOI(normComponents[normOffset]);

        return voiToSample(voi);
    }

    @Override
    public final int getDataElement(int[] components, int offset) {

        // The 12-bit component is normalized first; for example 2048 / 4095 is about 0.5001. Any
        // alpha component is ignored.
        float voi = presentation.pValueToVOI(
                components[offset] / 4095.0f);

        return voiToSample(voi);
    }

    @Override
    public final Object getDataElements(
            float[] normComponents,
            int normOffset,
            Object obj) {

        float voi = presentation.pValueToVOI(
                normComponents[normOffset]);

        // A caller-supplied `obj` is filled in place; otherwise a one-element array of the
        // transfer type is created.
        switch (transferType) {

        case DataBuffer.TYPE_BYTE:
            if (obj == null) {
                obj = new byte[1];
            }
            ((byte[]) obj)[0] = (byte) voiToSample(voi);
            break;

        case DataBuffer.TYPE_USHORT:
        // USHORT and SHORT share a short array, and the `(short)` cast keeps the low 16 bits, so
        // an unsigned sample of 65535 is stored as the bit pattern of -1.
        case DataBuffer.TYPE_SHORT:
            if (obj == null) {
                obj = new short[1];
            }
            ((short[]) obj)[0] = (short) voiToSample(voi);
            break;

        case DataBuffer.TYPE_INT:
            if (obj == null) {
                obj = new int[1];
            }
            ((int[]) obj)[0] = voiToSample(voi);
            break;

        // Floating types need `voiToFloat`/`voiToDouble` instead of `voiToSample`.
        case DataBuffer.TYPE_FLOAT:
            if (obj == null) {
                obj = new float[1];
            }
            ((float[]) obj)[0] = voiToFloat(voi);
            break;

        default:
            if (obj == null) {
                obj = new double[1];
            }
            ((double[]) obj)[0] = voiToDouble(voi);
        }

        return obj;
    }

    @Override
    public final Object getDataElements(int[] components, int offset, Object obj) {

        float voi = presentation.pValueToVOI(
                components[offset] / 4095.0f);

        // Same dispatch as the float overload, after converting the 12-bit component.
        switch (transferType) {

        case DataBuffer.TYPE_BYTE:
            if (obj == null) {
                obj = new byte[1];
            }
            ((byte[]) obj)[0] = (byte) voiToSample(voi);
            break;

        case DataBuffer.TYPE_USHORT:
        case DataBuffer.TYPE_SHORT:
            if (obj == null) {
                obj = new short[1];
            }
            ((short[]) obj)[0] = (short) voiToSample(voi);
            break;

        case DataBuffer.TYPE_INT:
            if (obj == null) {
                obj = new int[1];
            }
            ((int[]) obj)[0] = voiToSample(voi);
            break;

        case DataBuffer.TYPE_FLOAT:
            if (obj == null) {
                obj = new float[1];
            }
            ((float[]) obj)[0] = voiToFloat(voi);
            break;

        default:
            if (obj == null) {
                obj = new double[1];
            }
            ((double[]) obj)[0] = voiToDouble(voi);
        }

        return obj;
    }

    @Override
    public final Object getDataElements(int rgb, Object obj) {

        // Unpacks the RGB bytes into [0, 1] and ignores the top alpha byte; for example 0x00FF8000
        // gives 1.0, about 0.502, and 0.0.
        float[] rgbFloats = new float[] {
                ((rgb >> 16) & 0xFF) / 255.0f,
                ((rgb >> 8) & 0xFF) / 255.0f,
                (rgb & 0xFF) / 255.0f
        };

        // `fromRGB` gives normalized components in the gray color space; only the first is used,
        // as the normalized gray.
        return getDataElements(
                component.fromRGB(rgbFloats),
                0,
                obj);
    }

    /**
     * One component yields a VOI model; more components yield a plain opaque `ComponentColorModel`
     * where every band has `bitsPerComponent` bits.
     */
    static ColorModel createColorModel(SampleModel model, boolean signed,
            String colorSpaceName, int numComponents, int bitsPerComponent) {

        int transferType = model.getTransferType();

        if (numComponents == 1) {

            // Floating point data gets a linear window of center 0.5 and
            // width 1; integral data gets the default VOI transform.

            switch (transferType) {

            // For floating data `signed` and `bitsPerComponent` are not used.
            case DataBuffer.TYPE_FLOAT:
                return new VOIWindowLinearExactColorModelFloat(
                        0.5d, 1.d, Presentation.MONOCHROME2,
                        DicomColorSpace.getGray(), null);

            case DataBuffer.TYPE_DOUBLE:
                return new VOIWindowLinearExactColorModelDouble(
                        0.5d, 1.d, Presentation.MONOCHROME2,
                        DicomColorSpace.getGray(), null);

            default:
                // Integral one-band data gets the linear full-range mapping with a gray color
                // space and no alpha.
                return new VOIDefaultColorModel(
                        transferType, signed, bitsPerComponent,
                        Presentation.MONOCHROME2,
                        DicomColorSpace.getGray(), null);
            }
        }

        // The color space is looked up by name and component count.
        ColorSpace colorSpace =
                DicomColorSpace.getInstance(colorSpaceName, numComponents);

        int[] bits = new int[numComponents];
        for (int i = 0; i < numComponents; i++) {
            bits[i] = bitsPerComponent;
        }

        return new ComponentColorModel(
                colorSpace, bits,
                false, // hasAlpha
                false, // isAlphaPremultiplied
                Transparency.OPAQUE, transferType);
    }

    /**
     * Returns {min, max} of the integral samples. BYTE and USHORT are unsigned and ignore
     * `signed`; SHORT is always signed; only INT consults `signed`. For example, SHORT at 12 bits
     * gives max 2^11 - 1 = 2047 and min -2048.
     */
    static long[] integerRange(int transferType, boolean signed, int bits) {

        long[] minmax = new long[2];

        switch (transferType) {

        case DataBuffer.TYPE_BYTE:
        case DataBuffer.TYPE_USHORT:
            minmax[0] = 0;
            minmax[1] = ((1 << bits) - 1);
            break;

        case DataBuffer.TYPE_SHORT:
            minmax[1] = ((1 << (bits - 1)) - 1);
            // `~max` equals `-max - 1`, giving the two's-complement minimum.
            minmax[0] = ~(minmax[1]);
            break;

        case DataBuffer.TYPE_INT:
            if (signed) {
                // The shift is done on a long so that 32 bits works: signed gives -2^31..2^31-1
                // and unsigned gives 0..4294967295, which does not fit in an int.
                minmax[1] = ((1L << (bits - 1)) - 1);
                minmax[0] = ~(minmax[1]);
            } else {
                minmax[0] = 0;
                minmax[1] = ((1L << bits) - 1);
            }
            break;

        default:
            // FLOAT and DOUBLE have no integral range and land here.
            throw new IllegalArgumentException("Transfer type is not integral");
        }

        return minmax;
    }

    @Override
    public final int getBlue(int pixel) {

        // Each color channel is the color space's mapping of the same P-value.
        return component.toBlue(
                presentation.VOIToPValue(pixelToVoi(pixel)));
    }

    @Override
    public final int getGreen(int pixel) {

        return component.toGreen(
                presentation.VOIToPValue(pixelToVoi(pixel)));
    }

    @Override
    public final int getRed(int pixel) {

        return component.toRed(
                presentation.VOIToPValue(pixelToVoi(pixel)));
    }

    /**
     * Returns alpha on the 8-bit scale: opaque 255 without a generator, the rounded P-value for
     * P_VALUES (0.5 gives 128), `alpha8` for Constant, and otherwise the FromPValue function's
     * result rounded the same way.
     */
    @Override
    public final int getAlpha(int pixel) {

        if (alphaGenerator == null) {
            return 255;
        }

        if (alphaGenerator == AlphaGenerator.P_VALUES) {
            return (int) (presentation.VOIToPValue(pixelToVoi(pixel))
                    * 255.0f + 0.5f);
        }

        if (alphaGenerator instanceof AlphaGenerator.Constant) {
            return ((AlphaGenerator.Constant) alphaGenerator).alpha8;
        }

        return (int) (((AlphaGenerator.FromPValue) alphaGenerator).function.get(
                presentation.VOIToPValue(pixelToVoi(pixel)))
                * 255.0f + 0.5f);
    }

    @Override
    public final int getAlpha(Object pixel) {

        if (alphaGenerator == null) {
            return 255;
        }

        // Constant alpha is returned before the pixel array is read, so its contents do not matter
        // in that case.
        if (alphaGenerator instanceof AlphaGenerator.Constant) {
            return ((AlphaGenerator.Constant) alphaGenerator).alpha8;
        }

        float pValue;

        switch (transferType) {

        case DataBuffer.TYPE_BYTE:
            pValue =
                    presentation.VOIToPValue(pixelToVoi(((byte[]) pixel)[0]
                            & 0xFF));
            break;

        case DataBuffer.TYPE_USHORT:
            pValue =
                    presentation.VOIToPValue(pixelToVoi(((short[]) pixel)[0]
                            & 0xFFFF));
            break;

        case DataBuffer.TYPE_SHORT:
            pValue =
                    presentation.VOIToPValue(pixelToVoi(((short[]) pixel)[0]));
            break;

        case DataBuffer.TYPE_INT:
            pValue = presentation.VOIToPValue(pixelToVoi(((int[]) pixel)[0]));
            break;

        case DataBuffer.TYPE_FLOAT:
            pValue =
                    presentation.VOIToPValue(scaleVoi(((float[]) pixel)[0]));
            break;

        default:
            pValue =
                    presentation.VOIToPValue(scaleVoiAsDouble(((double[]) pixel)[0]));
            break;
        }

        // Any generator other than P_VALUES and Constant is read as FromPValue.
        if (alphaGenerator == AlphaGenerator.P_VALUES) {
            return (int) (pValue * 255.0f + 0.5f);
        }

        return (int) (((AlphaGenerator.FromPValue) alphaGenerator).function
                .get(pValue) * 255.0f + 0.5f);
    }

    @Override
    public final int getRGB(int pixel) {

        float pValue = presentation.VOIToPValue(pixelToVoi(pixel));

        // `toRGB` supplies the color channels; the top byte is then replaced by this model's
        // alpha.
        int rgb = component.toRGB(pValue);

        if (alphaGenerator == null) { // no alpha
            // Without a generator the pixel is forced fully opaque.
            return rgb | 0xFF000000;
        }

        if (alphaGenerator == AlphaGenerator.P_VALUES) {
            // Masking with 0xFFFFFF drops whatever alpha `toRGB` put in the top byte before the
            // new alpha is shifted in; for example a P-value of 1.0 gives 255 << 24.
            return (rgb & 0xFFFFFF)
                    | (((int) (pValue * 255.0f + 0.5f)) << 24);
        }

        if (alphaGenerator instanceof AlphaGenerator.Constant) {
            return (rgb & 0xFFFFFF)
                    | ((((AlphaGenerator.Constant) alphaGenerator).alpha8) << 24);
        }

        return (rgb & 0xFFFFFF)
                | (((int) (((AlphaGenerator.FromPValue) alphaGenerator).function
                        .get(pValue) * 255.0f + 0.5f)) << 24);
    }

    @Override
    public final int getBlue(Object pixel) {

        // Same decoding as `getComponents(Object, ...)`, returning only the blue channel.
        switch (transferType) {

        case DataBuffer.TYPE_BYTE:
            return component.toBlue(
                    presentation.VOIToPValue(pixelToVoi(((byte[]) pixel)[0]
                            & 0xFF)));

        case DataBuffer.TYPE_USHORT:
            return component.toBlue(
                    presentation.VOIToPValue(pixelToVoi(((short[]) pixel)[0]
                            & 0xFFFF)));

        case DataBuffer.TYPE_SHORT:
            return component.toBlue(
                    presentation.VOIToPValue(pixelToVoi(((short[]) pixel)[0])));

        case DataBuffer.TYPE_INT:
            return component.toBlue(
                    presentation.VOIToPValue(pixelToVoi(((int[]) pixel)[0])));

        case DataBuffer.TYPE_FLOAT:
            return component.toBlue(
                    presentation.VOIToPValue(scaleVoi(((float[]) pixel)[0])));

        default:
            return component.toBlue(
                    presentation.VOIToPValue(scaleVoiAsDouble(((double[]) pixel)[0])));
        }
    }

    @Override
    public final int getRed(Object pixel) {

        // Same per-type decoding, returning only the red channel.
        switch (transferType) {

        case DataBuffer.TYPE_BYTE:
            return component.toRed(
                    presentation.VOIToPValue(pixelToVoi(((byte[]) pixel)[0]
                            & 0xFF)));

        case DataBuffer.TYPE_USHORT:
            return component.toRed(
                    presentation.VOIToPValue(pixelToVoi(((short[]) pixel)[0]
                            & 0xFFFF)));

        case DataBuffer.TYPE_SHORT:
            return component.toRed(
                    presentation.VOIToPValue(pixelToVoi(((short[]) pixel)[0])));

        case DataBuffer.TYPE_INT:
            return component.toRed(
                    presentation.VOIToPValue(pixelToVoi(((int[]) pixel)[0])));

        case DataBuffer.TYPE_FLOAT:
            return component.toRed(
                    presentation.VOIToPValue(scaleVoi(((float[]) pixel)[0])));

        default:
            return component.toRed(
                    presentation.VOIToPValue(scaleVoiAsDouble(((double[]) pixel)[0])));
        }
    }

    @Override
    public final int getGreen(Object pixel) {

        // Same per-type decoding, returning only the green channel.
        switch (transferType) {

        case DataBuffer.TYPE_BYTE:
            return component.toGreen(
                    presentation.VOIToPValue(pixelToVoi(((byte[]) pixel)[0]
                            & 0xFF)));

        case DataBuffer.TYPE_USHORT:
            return component.toGreen(
                    presentation.VOIToPValue(pixelToVoi(((short[]) pixel)[0]
                            & 0xFFFF)));

        case DataBuffer.TYPE_SHORT:
            return component.toGreen(
                    presentation.VOIToPValue(pixelToVoi(((short[]) pixel)[0])));

        case DataBuffer.TYPE_INT:
            return component.toGreen(
                    presentation.VOIToPValue(pixelToVoi(((int[]) pixel)[0])));

        case DataBuffer.TYPE_FLOAT:
            return component.toGreen(
                    presentation.VOIToPValue(scaleVoi(((float[]) pixel)[0])));

        default:
            return component.toGreen(
                    presentation.VOIToPValue(scaleVoiAsDouble(((double[]) pixel)[0])));
        }

    }

    @Override
    public final int getRGB(Object pixel) {

        // Decodes the pixel once, so the color channels and alpha derive from one P-value.
        float voi;

        switch (transferType) {

        case DataBuffer.TYPE_BYTE:
            voi = pixelToVoi(((byte[]) pixel)[0] & 0xFF);
            break;

        case DataBuffer.TYPE_USHORT:
            voi = pixelToVoi(((short[]) pixel)[0] & 0xFFFF);
            break;

        case DataBuffer.TYPE_SHORT:
            voi = pixelToVoi(((short[]) pixel)[0]);
            break;

        case DataBuffer.TYPE_INT:
            voi = pixelToVoi(((int[]) pixel)[0]);
            break;

        case DataBuffer.TYPE_FLOAT:
            voi = scaleVoi(((float[]) pixel)[0]);
            break;

        default:
            voi = scaleVoiAsDouble(((double[]) pixel)[0]);
        }

        float pValue = presentation.VOIToPValue(voi);

        int rgb = component.toRGB(pValue);

        if (alphaGenerator == null) { // no alpha
            return rgb | 0xFF000000;
        }

        if (alphaGenerator == AlphaGenerator.P_VALUES) {
            return (rgb & 0xFFFFFF)
                    | (((int) (pValue * 255.0f + 0.5f)) << 24);
        }

        if (alphaGenerator instanceof AlphaGenerator.Constant) {
            return (rgb & 0xFFFFFF)
                    | ((((AlphaGenerator.Constant) alphaGenerator).alpha8) << 24);
        }

        return (rgb & 0xFFFFFF)
                | (((int) (((AlphaGenerator.FromPValue) alphaGenerator).function
                        .get(pValue)
                        * 255.0f + 0.5f)) << 24);
    }

    /**
     * Returns a new model with the same VOI settings but a different color space or alpha
     * generator; in both shown subclasses a null `cs` keeps the current component.
     */
    public abstract VOIColorModel color(
            SingleComponent cs, AlphaGenerator a);

    @Override
    public ColorModel coerceData(
            WritableRaster raster, boolean isAlphaPremultiplied) {
        // Only a request for premultiplied data on a model with alpha fails; otherwise the raster
        // is left as is and this model is returned.
        if (hasAlpha() && isAlphaPremultiplied) {
            // Premultiplied alpha is not supported.
            throw new UnsupportedOperationException();
        }

        return this;
    }

    @Override
    public String toString() {
        // Describes the model by its class, color space and presentation.
        return this.getClass().getSimpleName() + ' '
                + getColorSpace() + ' ' + presentation;
    }
}
