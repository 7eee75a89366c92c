/*
 * Wraps a DICOM data set as Image I/O metadata and translates between its elements and two tree
 * forms. The native tree has one node per element, and the standard tree is assembled from chroma,
 * compression, data, dimension and document nodes. mergeTree runs the reverse path: it writes
 * palette, photometric, pixel spacing and date values from a standard tree, or re-adds elements
 * carried as user objects from a native tree. Writers also use it to store window or lookup-table
 * views, image dimensions and pixel data read from input streams, probing a stream to pick its
 * transfer syntax when asked. Every method reads or changes the one data set held in the dataSet
 * field.
 */
package fr.zentelor.imageio.dicom;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A DICOM metadata/data set.
 */
public class DicomMetadata extends IIOMetadata {

    /**
     * The one data set behind every view and edit; getDataSet hands out this same object, so
     * changes made through it appear in every tree built afterwards.
     */
    final DataSet dataSet;

    // SOP classes whose VOI settings go into the per-frame functional groups
    private static final HashSet<String> perFrameVOISOPClasses = new HashSet<>();
    // SOP classes whose VOI settings go into the per-frame functional groups, windows only
    private static final HashSet<String> perFrameWindowOnlySOPClasses = new HashSet<>();
    // SOP classes whose VOI settings go at the top level of the data set
    private static final HashSet<String> topLevelVOISOPClasses = new HashSet<>();

    /**
     * Image codecs are tried in this order when setPixelData must detect the format and no video
     * probe matched. The first whose reader provider accepts the stream wins, so reordering
     * entries changes the syntax picked for input that more than one reader accepts.
     */
    private static final TransferSyntax.AbstractCodecTransferSyntax[] probeCodecs = new TransferSyntax.AbstractCodecTransferSyntax[] {
        TransferSyntaxes.JPEG_LOSSLESS,
        TransferSyntaxes.JPEG_LS_LOSSLESS,
        TransferSyntaxes.JPEG_BASELINE,
        TransferSyntaxes.JPEG_EXTENDED,
        TransferSyntaxes.JPEG_2000,
    };

    static {
        // Membership in these sets decides in setVOIView where a window or lookup table is stored;
        // a SOP class found in none of them gets no VOI values at all.
        perFrameVOISOPClasses.add("1.2.840.10008.5.1.4.1.1.13.1.3");
        perFrameVOISOPClasses.add("1.2.840.10008.5.1.4.1.1.13.1.5");
        perFrameVOISOPClasses.add("1.2.840.10008.5.1.4.1.1.13.1.4");
        perFrameVOISOPClasses.add("1.2.840.10008.5.1.4.1.1.30");
        perFrameWindowOnlySOPClasses.add("1.2.840.10008.5.1.4.1.1.4.1");
        perFrameWindowOnlySOPClasses.add("1.2.840.10008.5.1.4.1.1.2.1");
        perFrameWindowOnlySOPClasses.add("1.2.840.10008.5.1.4.1.1.12.1.1");
        perFrameWindowOnlySOPClasses.add("1.2.840.10008.5.1.4.1.1.12.2.1");
        perFrameWindowOnlySOPClasses.add("1.2.840.10008.5.1.4.1.1.13.1.1");
        perFrameWindowOnlySOPClasses.add("1.2.840.10008.5.1.4.1.1.13.1.2");
        perFrameWindowOnlySOPClasses.add("1.2.840.10008.5.1.4.1.1.130");
        perFrameWindowOnlySOPClasses.add("1.2.840.10008.5.1.4.1.1.6.2");
        perFrameWindowOnlySOPClasses.add("1.2.840.10008.5.1.4.1.1.14.1");
        perFrameWindowOnlySOPClasses.add("1.2.840.10008.5.1.4.1.1.14.2");
        perFrameWindowOnlySOPClasses.add("1.2.840.10008.5.1.4.1.1.2.2");
        perFrameWindowOnlySOPClasses.add("1.2.840.10008.5.1.4.1.1.4.4");
        perFrameWindowOnlySOPClasses.add("1.2.840.10008.5.1.4.1.1.128.1");
        topLevelVOISOPClasses.add("1.2.840.10008.5.1.4.1.1.1");
        topLevelVOISOPClasses.add("1.2.840.10008.5.1.4.1.1.2");
        topLevelVOISOPClasses.add("1.2.840.10008.5.1.4.1.1.4");
        topLevelVOISOPClasses.add("1.2.840.10008.5.1.4.1.1.20");
        topLevelVOISOPClasses.add("1.2.840.10008.5.1.4.1.1.6.1");
        topLevelVOISOPClasses.add("1.2.840.10008.5.1.4.1.1.3.1");
        topLevelVOISOPClasses.add("1.2.840.10008.5.1.4.1.1.7");
        topLevelVOISOPClasses.add("1.2.840.10008.5.1.4.1.1.7.2");
        topLevelVOISOPClasses.add("1.2.840.10008.5.1.4.1.1.7.3");
        topLevelVOISOPClasses.add("1.2.840.10008.5.1.4.1.1.12.1");
        topLevelVOISOPClasses.add("1.2.840.10008.5.1.4.1.1.12.2");
        topLevelVOISOPClasses.add("1.2.840.10008.5.1.4.1.1.481.1");
        topLevelVOISOPClasses.add("1.2.840.10008.5.1.4.1.1.128");
        topLevelVOISOPClasses.add("1.2.840.10008.5.1.4.1.1.1.1.1");
        topLevelVOISOPClasses.add("1.2.840.10008.5.1.4.1.1.1.1");
        topLevelVOISOPClasses.add("1.2.840.10008.5.1.4.1.1.1.2");
        topLevelVOISOPClasses.add("1.2.840.10008.5.1.4.1.1.1.2.1");
        topLevelVOISOPClasses.add("1.2.840.10008.5.1.4.1.1.1.3.1");
        topLevelVOISOPClasses.add("1.2.840.10008.5.1.4.1.1.1.3");
    }

    public DicomMetadata() {
        this(new DataSet());
    }

    public DicomMetadata(DicomMetadata dm) {
        this(dm.dataSet.copy());
    }

    /**
     * Sets the format names and standard format support; the other constructors call it.
     */
    DicomMetadata(DataSet ds) {
        dataSet = ds;
        // getAsTree and mergeTree compare against this native name to choose the
        // one-node-per-element tree. Setting standardFormatSupported lets the inherited
        // getStandardTree assemble the standard tree from the getStandard*Node methods below.
        nativeMetadataFormatClassName = "DicomMetadataFormat";
        nativeMetadataFormatName = "fr_zentelor_imageio_dicom_1.0";
        standardFormatSupported = true;
    }
    
    @Override
    public boolean isReadOnly() {
        // Returning false tells callers that mergeTree and reset may change the data set.
        return false;
    }

    @Override
    public Node getAsTree(String formatName) {
        // A null format name throws NullPointerException here, and any name other than the
        // standard one is served as the native tree without being checked against
        // nativeMetadataFormatName.
        if (formatName.equals(IIOMetadataFormatImpl.standardMetadataFormatName))
            return getStandardTree();
        IIOMetadataNode root = new IIOMetadataNode(nativeMetadataFormatName);
        for (DataElement element : dataSet.elements.values()) {
            Attribute at = element.getAttribute();
            // Each node is named by the attribute's short name when the dictionary has one, else
            // by the tag's string form; names need not be unique, so mergeTree reads the element
            // from the user object rather than from the name.
            IIOMetadataNode node = new IIOMetadataNode(at != null && at.shortName != null ? at.shortName : Tag.toString(element.tag));
            // The element object itself becomes the user object, so merging this tree back re-adds
            // these same elements, and changing one changes this data set.
            node.setUserObject(element);
            root.appendChild(node);
        }
        return root;
    }

    /**
     * Returns the first direct child whose name matches case-insensitively, or null when none
     * does; grandchildren are not searched.
     */
    private static Node findChild(Node node, String name) {
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
            if (name.equalsIgnoreCase(children.item(i).getNodeName()))
                return children.item(i);
        return null;
    }

    /**
     * Throws NullPointerException when the node lacks the attribute, because getNamedItem then
     * returns null; parseDate and the Dimension block catch this, the BlackIsZero check does not.
     */
    private static String getAttributeValue(Node node, String attrName) {
        return node.getAttributes().getNamedItem(attrName).getNodeValue();
    }

    @Override
    public void mergeTree(String formatName, Node root) throws IIOInvalidTreeException {
        // Standard-tree merging reads only the Chroma, Dimension and Document nodes; Data and
        // Compression nodes are ignored, and elements not set here keep their values.
        if (formatName.equals(IIOMetadataFormatImpl.standardMetadataFormatName)) {
            Node chroma;
            if ((chroma = findChild(root, "Chroma")) != null) {
                Node blackIsZero;
                // Only an explicit false value changes the data set; a true or absent BlackIsZero
                // keeps the current photometric interpretation.
                if ((blackIsZero = findChild(chroma, "BlackIsZero")) != null && "false".equalsIgnoreCase(getAttributeValue(blackIsZero, "value")))
                    dataSet.put(Tag.PhotometricInterpretation, "MONOCHROME1");
                Node palette;
                NodeList entries;
                int n;
                // An empty Palette node is skipped, leaving any lookup tables already in the data
                // set untouched.
                if ((palette = findChild(chroma, "Palette")) != null && (entries = palette.getChildNodes()).getLength() > 0) {
                    int byteData = 1;
                    short[] r = new short[n = entries.getLength()];
                    short[] g = new short[n];
                    short[] b = new short[n];
                    // The lowest index becomes the first mapped value, and each entry is stored at
                    // its index minus that value, so the indices must form a run of n consecutive
                    // numbers. For example indices 10, 11, 12 and 13 give first 10, n 4 and table
                    // positions 0 to 3.
                    int first = Integer.MAX_VALUE;
                    for (int i = 0; i < n; i++) {
                        int value = Integer.parseInt(((IIOMetadataNode) entries.item(i)).getAttribute("index"));
                        if (value < first)
                            first = value;
                    }
                    // A gap in the indices pushes a position to n or beyond; that index error,
                    // like a non-numeric colour value, is rethrown as IIOInvalidTreeException
                    // naming the palette node.
                    try {
                        for (int i = 0; i < n; i++) {
                            IIOMetadataNode entry = (IIOMetadataNode) entries.item(i);
                            int index = Integer.parseInt(entry.getAttribute("index"));
                            r[index - first] = (short) Integer.parseInt(entry.getAttribute("red"));
                            g[index - first] = (short) Integer.parseInt(entry.getAttribute("green"));
                            b[index - first] = (short) Integer.parseInt(entry.getAttribute("blue"));
                            // byteData drops to 0 as soon as any channel value read as unsigned
                            // 16-bit exceeds 255, and never returns to 1.
                            if (byteData != 0 && ((r[index - first] & 0xFFFF) > 0xFF || (g[index - first] & 0xFFFF) > 0xFF || (b[index - first] & 0xFFFF) > 0xFF))
                                byteData = 0;
                        }
                    } catch (Exception ex) {
                        throw new IIOInvalidTreeException("Invalid specification", palette);
                    }

                    // The descriptor holds entry count, first index and bits per entry: four
                    // byte-sized entries starting at 10 give {4, 10, 8}, and one value such as
                    // 1000 makes it {4, 10, 16}. A count of 65536 becomes 0 under the short cast,
                    // which getStandardChromaNode reads back as 65536. The same array object
                    // serves all three channels.
                    short[] descriptor = new short[] { (short) n, (short) first, byteData != 0 ? (short) 8 : (short) 16 };
                    // Red, green and blue palette color lookup table descriptors, then data
                    dataSet.put(Tag.RedPaletteColorLookupTableDescriptor, descriptor);
                    dataSet.put(Tag.GreenPaletteColorLookupTableDescriptor, descriptor);
                    dataSet.put(Tag.BluePaletteColorLookupTableDescriptor, descriptor);
                    dataSet.put(Tag.RedPaletteColorLookupTableData, r);
                    dataSet.put(Tag.GreenPaletteColorLookupTableData, g);
                    dataSet.put(Tag.BluePaletteColorLookupTableData, b);
                }
            }

            Node dimension;
            if ((dimension = findChild(root, "Dimension")) != null) {
                // Any failure, such as a missing or non-numeric value attribute, is swallowed by
                // the empty catch and leaves Pixel Spacing as it was. Nothing is written unless
                // both spacing nodes are present.
                try {
                    Node horizontal = findChild(dimension, "HorizontalPhysicalPixelSpacing");
                    Node vertical = findChild(dimension, "VerticalPhysicalPixelSpacing");
                    if (horizontal != null && vertical != null) {
                        Float horizontalSpacing = Float.valueOf(getAttributeValue(horizontal, "value"));
                        Float verticalSpacing = Float.valueOf(getAttributeValue(vertical, "value"));
                        // The pair is stored vertical first, then horizontal: horizontal 0.3 and
                        // vertical 0.5 give {0.5, 0.3}, the order getStandardDimensionNode reads
                        // back by position.
                        dataSet.put(2621488, new Float[] { verticalSpacing, horizontalSpacing }); // Pixel Spacing
                    }
                } catch (Exception ex) {}
            }

            Node document;
            if ((document = findChild(root, "Document")) != null) {
                Node creation;
                // Year, month and day are required, so a bad date throws IIOInvalidTreeException
                // before anything from this node is stored, while missing time parts default to 0.
                if ((creation = findChild(document, "ImageCreationTime")) != null) {
                    // These are the same date and time tags getStandardDocumentNode checks first,
                    // so a creation time merged here is the one read back even when other date
                    // pairs exist.
                    dataSet.put(524323, parseDate(creation));
                    dataSet.put(524339, parseTime(creation));
                }
                Node modification;
                if ((modification = findChild(document, "ImageModificationTime")) != null) {
                    // Modification time has its own tag pair, which getStandardDocumentNode also
                    // reads back.
                    dataSet.put(1576978, parseDate(modification));
                    dataSet.put(1576980, parseTime(modification));
                }
            }
        } else if (formatName.equals(nativeMetadataFormatName)) {
            // Every child must be an IIOMetadataNode whose user object is a DataElement, as
            // getAsTree builds them. Any other node or user object type fails with
            // ClassCastException, and a child without a user object passes null to add.
            NodeList nodes = root.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                IIOMetadataNode node = (IIOMetadataNode) nodes.item(i);
                DataElement element = (DataElement) node.getUserObject();
                dataSet.add(element);
            }
        } else {
            // Unlike getAsTree, merging rejects any name that is neither the standard nor the
            // native one.
            throw new IllegalArgumentException("Unsupported format name: " + formatName);
        }
    }

    @Override
    public void reset() {
        // The same DataSet object is kept and only its element map is emptied; the inherited
        // setFromTree calls reset before mergeTree, so a standard tree set that way leaves only
        // the values mergeTree writes.
        dataSet.elements.clear();
    }

    @Override
    public String toString() {
        return dataSet.toString();
    }

    /**
     * Adds one child carrying a single attribute; every standard node below is built from such
     * one-attribute leaves.
     */
    private static void appendElement(IIOMetadataNode parent, String name, String attrName, String attrValue) {
        IIOMetadataNode node = new IIOMetadataNode(name);
        node.setAttribute(attrName, attrValue);
        parent.appendChild(node);
    }

    @Override
    protected IIOMetadataNode getStandardChromaNode() {
        // Returns null when the photometric interpretation is absent, which drops Chroma from the
        // standard tree; ColorSpaceType and NumChannels are each added only when their value is
        // known.
        String photometricInterpretation;
        if ((photometricInterpretation = dataSet.getString(Tag.PhotometricInterpretation)) == null)
            return null;

        IIOMetadataNode node = new IIOMetadataNode("Chroma");
        String colorSpaceType;
        if ((colorSpaceType = DicomColorSpace.toColorSpaceTypeName(photometricInterpretation)) != null)
            DicomMetadata.appendElement(node, "ColorSpaceType", "name", colorSpaceType);
        String numChannels;
        if ((numChannels = dataSet.getString(Tag.SamplesPerPixel)) != null)
            DicomMetadata.appendElement(node, "NumChannels", "value", numChannels);
        // Only MONOCHROME1 reports BlackIsZero FALSE, and every other interpretation, colour ones
        // included, reports TRUE; this mirrors the BlackIsZero rule in mergeTree.
        DicomMetadata.appendElement(node, "BlackIsZero", "value", photometricInterpretation.equals("MONOCHROME1") ? "FALSE" : "TRUE");

        if ("PALETTE COLOR".equals(photometricInterpretation)) {
            IIOMetadataNode part;
            // The Palette node is appended before the tables are checked, so missing or short
            // descriptors or data leave an empty Palette under Chroma.
            part = new IIOMetadataNode("Palette");
            node.appendChild(part);
            int[] r = dataSet.getInts(Tag.RedPaletteColorLookupTableDescriptor);
            int[] g = dataSet.getInts(Tag.GreenPaletteColorLookupTableDescriptor);
            int[] b = dataSet.getInts(Tag.BluePaletteColorLookupTableDescriptor);
            short[] rv = dataSet.getValueAs(Tag.RedPaletteColorLookupTableData, short[].class);
            short[] gv = dataSet.getValueAs(Tag.GreenPaletteColorLookupTableData, short[].class);
            short[] bv = dataSet.getValueAs(Tag.BluePaletteColorLookupTableData, short[].class);
            int firstIndex = Integer.MAX_VALUE;
            int endIndex = Integer.MIN_VALUE;
            // Each descriptor needs at least its count and first value, and each data array at
            // least one entry, before any entry is produced.
            if (r != null && g != null && b != null && r.length > 1 && g.length > 1 && b.length > 1
                    && rv != null && gv != null && bv != null && rv.length > 0 && gv.length > 0 && bv.length > 0) {
                // Position 0 of a descriptor is its entry count and position 1 its first mapped
                // value; a count of 0 stands for 65536 entries.
                int assignedBase0 = r[1];
                int assignedLength0 = r[0];
                if (assignedLength0 == 0) assignedLength0 = 65536;
                int assignedBase1 = g[1];
                int assignedLength1 = g[0];
                if (assignedLength1 == 0) assignedLength1 = 65536;
                int assignedBase2 = b[1];
                int assignedLength2 = b[0];
                if (assignedLength2 == 0) assignedLength2 = 65536;
                // Entries cover the union of the three channel ranges. For example, red starting
                // at 0 with 256 entries and green and blue starting at 16 with 256 entries give
                // firstIndex 0 and endIndex 272, so 272 PaletteEntry nodes.
                firstIndex = (assignedBase0 < firstIndex) ? assignedBase0 : firstIndex;
                firstIndex = (assignedBase1 < firstIndex) ? assignedBase1 : firstIndex;
                firstIndex = (assignedBase2 < firstIndex) ? assignedBase2 : firstIndex;
                endIndex = (assignedBase0 + assignedLength0 > endIndex) ? (assignedBase0 + assignedLength0) : endIndex;
                endIndex = (assignedBase1 + assignedLength1 > endIndex) ? (assignedBase1 + assignedLength1) : endIndex;
                endIndex = (assignedBase2 + assignedLength2 > endIndex) ? (assignedBase2 + assignedLength2) : endIndex;
                for (int index = firstIndex; index < endIndex; index++) {
                    IIOMetadataNode entry;
                    entry = new IIOMetadataNode("PaletteEntry");
                    part.appendChild(entry);
                    entry.setAttribute("index", Integer.toString(index));
                    // An index outside a channel's range is clamped to its first or last entry,
                    // and again to the last data element when the array is shorter than its
                    // descriptor says. In the example above, index 5 reads green and blue position
                    // 0, and index 270 reads red position 255.
                    int atable = index - assignedBase0;
                    if (atable < 0) atable = 0;
                    if (atable >= assignedLength0) atable = assignedLength0 - 1;
                    if (atable >= rv.length) atable = rv.length - 1;
                    int btable = index - assignedBase1;
                    if (btable < 0) btable = 0;
                    if (btable >= assignedLength1) btable = assignedLength1 - 1;
                    if (btable >= gv.length) btable = gv.length - 1;
                    int ctable = index - assignedBase2;
                    if (ctable < 0) ctable = 0;
                    if (ctable >= assignedLength2) ctable = assignedLength2 - 1;
                    if (ctable >= bv.length) ctable = bv.length - 1;
                    // Values are masked to unsigned 16-bit, so a stored short of -1 is written as
                    // 65535.
                    entry.setAttribute("red", Integer.toString(rv[atable] & 0xFFFF));
                    entry.setAttribute("green", Integer.toString(gv[btable] & 0xFFFF));
                    entry.setAttribute("blue", Integer.toString(bv[ctable] & 0xFFFF));
                }
            }
        }

        return node;
    }

    @Override
    protected IIOMetadataNode getStandardCompressionNode() {
        TransferSyntax ts;
        if ((ts = dataSet.getTransferSyntax()) == null)
            return null;
        IIOMetadataNode node = null;
        // Syntaxes are matched by identity against the shared constants; any syntax not listed
        // here leaves node null, so the standard tree then has no Compression node.
        if (ts == TransferSyntaxes.RLE_LOSSLESS) {
            node = new IIOMetadataNode("Compression");
            DicomMetadata.appendElement(node, "CompressionTypeName", "value", "RLE");
            DicomMetadata.appendElement(node, "Lossless", "value", "TRUE");
        } else if (ts == TransferSyntaxes.JPEG_BASELINE || ts == TransferSyntaxes.JPEG_EXTENDED) {
            node = new IIOMetadataNode("Compression");
            DicomMetadata.appendElement(node, "CompressionTypeName", "value", "JPEG");
            DicomMetadata.appendElement(node, "Lossless", "value", "FALSE");
        } else if (ts == TransferSyntaxes.JPEG_LOSSLESS || ts == TransferSyntaxes.JPEG_LOSSLESS_SV1) {
            node = new IIOMetadataNode("Compression");
            DicomMetadata.appendElement(node, "CompressionTypeName", "value", "JPEG-LOSSLESS");
            DicomMetadata.appendElement(node, "Lossless", "value", "TRUE");
        } else if (ts == TransferSyntaxes.JPEG_LS_LOSSLESS) {
            node = new IIOMetadataNode("Compression");
            DicomMetadata.appendElement(node, "CompressionTypeName", "value", "JPEG-LS");
            DicomMetadata.appendElement(node, "Lossless", "value", "TRUE");
        } else if (ts == TransferSyntaxes.JPEG_LS_NEAR_LOSSLESS) {
            node = new IIOMetadataNode("Compression");
            DicomMetadata.appendElement(node, "CompressionTypeName", "value", "JPEG-LS");
            DicomMetadata.appendElement(node, "Lossless", "value", "FALSE");
        } else if (ts == TransferSyntaxes.JPEG_2000_LOSSLESS) {
            node = new IIOMetadataNode("Compression");
            DicomMetadata.appendElement(node, "CompressionTypeName", "value", "JPEG2000");
            DicomMetadata.appendElement(node, "Lossless", "value", "TRUE");
        } else if (ts == TransferSyntaxes.JPEG_2000) {
            node = new IIOMetadataNode("Compression");
            DicomMetadata.appendElement(node, "CompressionTypeName", "value", "JPEG2000");
            DicomMetadata.appendElement(node, "Lossless", "value", "FALSE");
        } else if (ts == TransferSyntaxes.DEFLATED_EXPLICIT_LITTLE_ENDIAN) {
            node = new IIOMetadataNode("Compression");
            DicomMetadata.appendElement(node, "CompressionTypeName", "value", "DEFLATE");
            DicomMetadata.appendElement(node, "Lossless", "value", "TRUE");
        }
        return node;
    }

    @Override
    protected IIOMetadataNode getStandardDataNode() {
        int samplesPerPixel;
        // A samples-per-pixel value of 0 or less yields no Data node at all.
        if ((samplesPerPixel = dataSet.getInt(Tag.SamplesPerPixel)) <= 0)
            return null;
        IIOMetadataNode node = new IIOMetadataNode("Data");
        if (samplesPerPixel > 1) {
            TransferSyntax ts;
            // Multi-sample data without a known transfer syntax also yields no Data node, even
            // though sample format and bit values could still be read.
            if ((ts = dataSet.getTransferSyntax()) == null)
                return null;
            int planarConfiguration = dataSet.getInt(Tag.PlanarConfiguration);
            // PixelInterleaved is reported for RLE and for every transfer syntax whose UID starts
            // with the given prefix, whatever the stored planar configuration. Otherwise it is
            // reported only when planar configuration is 0, and any other value, such as 1, gives
            // PlaneInterleaved.
            DicomMetadata.appendElement(node, "PlanarConfiguration", "value", ts == TransferSyntaxes.RLE_LOSSLESS || ts.uid.startsWith("1.2.840.10008.1.2.4.") || planarConfiguration == 0 ? "PixelInterleaved" : "PlaneInterleaved");
        }
        int pixelRepresentation = dataSet.getInt(Tag.PixelRepresentation);
        // Palette colour data reports Index whatever its pixel representation; otherwise
        // representation 0 means unsigned and any other value means signed.
        DicomMetadata.appendElement(node, "SampleFormat", "value", "PALETTE COLOR".equals(dataSet.getString(Tag.PhotometricInterpretation)) ? "Index" : pixelRepresentation == 0 ? "UnsignedIntegral" : "SignedIntegral");
        // Bits allocated, bits stored and high bit are copied as strings, and
        // SignificantBitsPerSample appears only when bits stored is present.
        DicomMetadata.appendElement(node, "BitsPerSample", "value", dataSet.getString(Tag.BitsAllocated));
        if (dataSet.has(Tag.BitsStored))
            DicomMetadata.appendElement(node, "SignificantBitsPerSample", "value", dataSet.getString(Tag.BitsStored));
        DicomMetadata.appendElement(node, "SampleMSB", "value", dataSet.getString(Tag.HighBit));
        return node;
    }

    @Override
    protected IIOMetadataNode getStandardDimensionNode() {
        // Rows is checked only for presence; the node carries no width or height, only aspect
        // ratio and spacing.
        if (dataSet.getString(Tag.Rows) == null)
            return null;
        IIOMetadataNode node = new IIOMetadataNode("Dimension");
        Number[] pixelSpacing;
        // The empty if body only drives the chain: each tag is tried in turn, the chain stops at
        // the first one that yields a number array, and pixelSpacing stays null when none does.
        if ((pixelSpacing = dataSet.getValueAs(2621488, Number[].class)) == null &&
                (pixelSpacing = dataSet.getValueAs(1577316, Number[].class)) == null &&
                (pixelSpacing = dataSet.getValueAs(1581072, Number[].class)) == null &&
                (pixelSpacing = dataSet.getValueAs(805437457, Number[].class)) == null) {}
        Integer[] pixelAspectRatio;
        // An explicit aspect ratio takes precedence and is its second value over its first, so {1,
        // 2} gives 2.0. Otherwise the ratio is horizontal over vertical spacing, so spacing {0.5,
        // 0.25} gives 0.25 / 0.5 = 0.5.
        if ((pixelAspectRatio = dataSet.getValueAs(2621492, Integer[].class)) != null)
            DicomMetadata.appendElement(node, "PixelAspectRatio", "value", Double.toString(pixelAspectRatio[1].doubleValue() / pixelAspectRatio[0].intValue()));
        else if (pixelSpacing != null)
            DicomMetadata.appendElement(node, "PixelAspectRatio", "value", Double.toString(pixelSpacing[1].doubleValue() / pixelSpacing[0].floatValue()));

        if (pixelSpacing != null) {
            // Position 1 is horizontal and position 0 vertical, the same order mergeTree writes.
            DicomMetadata.appendElement(node, "HorizontalPhysicalPixelSpacing", "value", pixelSpacing[1].toString());
            DicomMetadata.appendElement(node, "VerticalPhysicalPixelSpacing", "value", pixelSpacing[0].toString());
        }
        return node;
    }

    @Override
    protected IIOMetadataNode getStandardDocumentNode() {
        // Unlike the other standard nodes here, Document is always returned, possibly with no
        // children.
        IIOMetadataNode node = new IIOMetadataNode("Document");
        Integer frameIncrementPointer;
        // The frame increment pointer's value is itself a tag; only the tags listed below set
        // SubimageInterpretation, and any other pointer leaves it out.
        if ((frameIncrementPointer = dataSet.getValueAs(2621449, Integer.class)) != null) {
            switch (frameIncrementPointer) {
            case 1577059: // Frame Time
            case 1577061: // Frame Time Vector
            case 5505136: // Time Slot Vector
            case 5505280: // Time Slice Vector
                DicomMetadata.appendElement(node, "SubimageInterpretation", "value", "AnimationFrame");
                break;
            case 5505040: // Energy Window Vector
                DicomMetadata.appendElement(node, "SubimageInterpretation", "value", "SpectralSlice");
                break;
            case 5505056: // Detector Vector
            case 5505104: // Rotation Vector
            case 5505168: // Angular View Vector
                DicomMetadata.appendElement(node, "SubimageInterpretation", "value", "ObjectView");
                break;
            case 5505152: // Slice Vector
                DicomMetadata.appendElement(node, "SubimageInterpretation", "value", "VolumeSlice");
                break;
            default: break;
            }
        }
        // Content, acquisition, series, then study date and time
        LocalDate date;
        // time starts null, so a date without its paired time yields only year, month and day
        // attributes.
        LocalTime time = null;
        // The first pair whose date is present wins, and its time comes from that same pair even
        // if absent, with no fallback to a time from another pair.
        if ((date = dataSet.getLocalDate(524323)) != null) {
            time = dataSet.getLocalTime(524339);
        } else if ((date = dataSet.getLocalDate(524322)) != null) {
            time = dataSet.getLocalTime(524338);
        } else if ((date = dataSet.getLocalDate(524321)) != null) {
            time = dataSet.getLocalTime(524337);
        } else if ((date = dataSet.getLocalDate(524320)) != null) {
            time = dataSet.getLocalTime(524336);
        }
        if (date != null) {
            IIOMetadataNode part = new IIOMetadataNode("ImageCreationTime");
            setDateTimeAttributes(part, date, time);
            node.appendChild(part);
        }
        // time is reassigned here, so a missing modification time never reuses the creation time.
        if ((date = dataSet.getLocalDate(1576978)) != null) {
            time = dataSet.getLocalTime(1576980);
            IIOMetadataNode part = new IIOMetadataNode("ImageModificationTime");
            setDateTimeAttributes(part, date, time);
            node.appendChild(part);
        }
        return node;
    }

    /**
     * Hour, minute and second are written only when a time exists, and any fraction of a second is
     * dropped.
     */
    private static void setDateTimeAttributes(IIOMetadataNode node, LocalDate date, LocalTime time) {
        node.setAttribute("year", Integer.toString(date.getYear()));
        node.setAttribute("month", Integer.toString(date.getMonthValue()));
        node.setAttribute("day", Integer.toString(date.getDayOfMonth()));
        if (time != null) {
            node.setAttribute("hour", Integer.toString(time.getHour()));
            node.setAttribute("minute", Integer.toString(time.getMinute()));
            node.setAttribute("second", Integer.toString(time.getSecond()));
        }
    }

    /**
     * Any failure, from a missing attribute to an impossible date such as month 13, becomes
     * IIOInvalidTreeException naming the node.
     */
    private static LocalDate parseDate(Node node) throws IIOInvalidTreeException {
        try {
            return LocalDate.of(Integer.parseInt(getAttributeValue(node, "year")), Integer.parseInt(getAttributeValue(node, "month")), Integer.parseInt(getAttributeValue(node, "day")));
        } catch (Exception ex) {
            throw new IIOInvalidTreeException("Bad format", node);
        }
    }

    /**
     * Each part that is missing or not a number defaults to 0, so a node with only year, month and
     * day gives midnight. Out-of-range values such as hour 25 still make LocalTime.of throw
     * DateTimeException, which is not caught here.
     */
    private static LocalTime parseTime(Node node) {
        int hour, minute, second;
        try {
            hour = Integer.parseInt(getAttributeValue(node, "hour"));
        } catch (Exception ex) {
            hour = 0;
        }
        try {
            minute = Integer.parseInt(getAttributeValue(node, "minute"));
        } catch (Exception ex) {
            minute = 0;
        }
        try {
            second = Integer.parseInt(getAttributeValue(node, "second"));
        } catch (Exception ex) {
            second = 0;
        }
        return LocalTime.of(hour, minute, second);
    }

    final void setDimensions(int width, int height) {
        // Rows hold the height and Columns the width; probeTransferSyntax calls this with the size
        // the image reader reports.
        dataSet.put(Tag.Rows, height);
        dataSet.put(Tag.Columns, width);
    }

    /**
     * Stores the window or lookup table of model as the VOI view for frameIndex. The SOP class
     * sets decide whether it goes at the top level of the data set or into a new item inside that
     * frame's functional groups.
     */
    final void setVOIView(VOIColorModel model, int frameIndex) {
        DataSet target = null;
        String sopClass = dataSet.getSOPClass();
        // Nothing is written when a frame VOI LUT, a window center or a VOI LUT sequence is already present
        if (dataSet.getFunctionalGroupMacro(2658610, frameIndex) == null && !dataSet.has(2625616) && !dataSet.has(2633744)) {
            // The labeled block lets the frame search end with target still null, which then stops
            // the method without writing.
            found: {
                // Top-level SOP classes are checked first; for them the whole data set receives
                // the values and frameIndex matters only to the presence check above.
                if (topLevelVOISOPClasses.contains(sopClass)) {
                    target = dataSet;
                } else if (perFrameVOISOPClasses.contains(sopClass) || perFrameWindowOnlySOPClasses.contains(sopClass)) {
                    // Window-only classes take window models but return here for a lookup-table
                    // model, before any item is created.
                    if (model instanceof VOILUTColorModel && perFrameWindowOnlySOPClasses.contains(sopClass))
                        return;
                    List sequence;
                    // Per-frame Functional Groups Sequence
                    if ((sequence = dataSet.getSequence(1375769136)) == null || sequence.size() <= frameIndex)
                        return;
                    // The do-while leaves frameGroups at position frameIndex. For frameIndex 2 it
                    // reads items 0, 1 and 2, stopping when index, compared before its increment,
                    // equals 2. Thanks to the size check, the hasNext break is reached only if the
                    // list yields fewer items than its size.
                    int index = 0;
                    Iterator iterator = sequence.iterator();
                    DataSet frameGroups;
                    do {
                        if (!iterator.hasNext())
                            break found;
                        frameGroups = (DataSet) iterator.next();
                    } while (index++ != frameIndex);
                    // A new empty item is put into the frame's groups under the tag found absent
                    // above, and the window or table values are written into it.
                    target = new DataSet();
                    frameGroups.put(2658610, target);
                }
            }
            // target is still null for SOP classes in none of the three sets and when the frame
            // item was not reached.
            if (target == null)
                return;
            // Window models write center, width and a function name, then return. Sigmoid and
            // exact-linear variants in each precision get their own names, and every other window
            // model is labelled LINEAR.
            if (model instanceof VOIWindowColorModel) {
                target.put(2625616, Double.valueOf(((VOIWindowColorModel) model).getCenter())); // Window Center
                target.put(2625617, Double.valueOf(((VOIWindowColorModel) model).getWidth())); // Window Width
                // VOI LUT Function
                if (model instanceof VOIWindowLinearExactColorModel
                        || model instanceof VOIWindowLinearExactColorModelFloat
                        || model instanceof VOIWindowLinearExactColorModelDouble)
                    target.put(2625622, "LINEAR_EXACT");
                else if (model instanceof VOIWindowSigmoidColorModel
                        || model instanceof VOIWindowSigmoidColorModelFloat
                        || model instanceof VOIWindowSigmoidColorModelDouble)
                    target.put(2625622, "SIGMOID");
                else
                    target.put(2625622, "LINEAR");
                return;
            }
            if (model instanceof VOILUTColorModel) {
                VOILUTColorModel lutModel = (VOILUTColorModel) model;
                DataSet lutItem = new DataSet();
                // first is the input value that maps to entry 0, and it becomes position 1 of the
                // descriptor.
                int first = lutModel.getFirst();
                // LUT Descriptor and LUT Data
                if (lutModel.isByteLut()) {
                    byte[] byteLUT = lutModel.getByteLUT();
                    // The descriptor is {entry count, first input value, bits}. For example, 4096
                    // short entries of a 12-bit model starting at -1024 give {4096, -1024, 12}.
                    lutItem.put(2633730, new int[] { byteLUT.length, first, 8 });
                    lutItem.put(2633734, byteLUT);
                } else {
                    short[] shortLUT = lutModel.getShortLUT();
                    // Short tables record the model's pixel size as their bit count, while byte
                    // tables always record 8.
                    lutItem.put(2633730, new int[] { shortLUT.length, first, lutModel.getPixelSize() });
                    lutItem.put(2633734, shortLUT);
                }
                // Only the lookup-table branch reaches here; a model that is neither a window nor
                // a lookup table writes nothing into target.
                target.put(2633744, lutItem); // VOI LUT Sequence
            }
        }
    }

    final void applyToDataSet(AttributeSink sink) throws DicomException {
        // A new writer is made on each call to write the data set into sink, and its
        // DicomException propagates to the caller.
        new AERegistryWriter(sink).write(dataSet);
    }

    /**
     * Returns the data set.
     *
     * @see fr.zentelor.imageio.dicom.DataSet
     */
    public DataSet getDataSet() {
        // The live data set, not a copy; edits made through it change this metadata.
        return dataSet;
    }

    public void setSOPClass(String sopClass) {
        dataSet.setSOPClass(sopClass);
    }

    public String getSOPClass() {
        return dataSet.getSOPClass();
    }

    public void setSOPInstance(String sopInstance) {
        dataSet.setSOPInstance(sopInstance);
    }

    public String getSOPInstance() {
        return dataSet.getSOPInstance();
    }

    public int getNumVOIViews(int frameIndex, VOILUTType voiLutType) {
        return dataSet.getVOILUTCount(frameIndex, voiLutType);
    }

    public BufferedImage changeVOIView(BufferedImage bi, int frameIndex, VOILUTType voiLutType, int voiLutIndex) {
        // The colour model is built for the chosen frame and VOI lookup. The returned image shares
        // the raster of bi, so pixel changes show in both, and bi's properties are not carried
        // over.
        ColorModel cm = DicomRasterOps.createColorModel(dataSet, bi, frameIndex, null, voiLutType, voiLutIndex);
        return new BufferedImage(cm, bi.getRaster(), cm.isAlphaPremultiplied(), null);
    }

    public String getVOIViewExplanation(int frameIndex, VOILUTType voiLutType, int voiLutIndex) {
        return dataSet.getVOILUTDescription(frameIndex, voiLutType, voiLutIndex);
    }

    @Deprecated public boolean removeUnwritableElements() {
        return dataSet.removeUnwritableElements();
    }

    public boolean removePrivateElements() {
        return dataSet.removePrivateElements();
    }

    /**
     * Adds a single-frame pixel data element from the specified image input
     * stream. The data is assumed to be encoded according to the specified
     * transfer syntax (or detected from the stream, when requested).
     */
    public void setPixelData(ImageInputStream source, String transferSyntaxUID, boolean detectTransferSyntax) throws IOException {
        // A null UID means no syntax is assumed; probing may then pick one, and with detection off
        // null is passed on as it is.
        TransferSyntax transferSyntax = transferSyntaxUID == null ? null : TransferSyntaxes.require(transferSyntaxUID);
        if (detectTransferSyntax)
            transferSyntax = probeTransferSyntax(source, transferSyntax);
        // The whole stream, from offset 0 to its length, becomes the single fragment of one frame
        // stored as bytes.
        MonolithicPixelData pixelData = new MonolithicPixelData(transferSyntax, "OB", 1);
        pixelData.addFragment(new Input.FromImageInputStream(source), 0L, source.length());
        dataSet.putPixelData(Tag.PixelData, pixelData);
    }

    public void setWordPixelData(ImageInputStream source, String transferSyntaxUID) throws IOException {
        // Works like the single-stream setPixelData without detection, but the data is stored as
        // words and the UID must resolve.
        MonolithicPixelData pixelData = new MonolithicPixelData(TransferSyntaxes.require(transferSyntaxUID), "OW", 1);
        pixelData.addFragment(new Input.FromImageInputStream(source), 0L, source.length());
        dataSet.putPixelData(Tag.PixelData, pixelData);
    }

    /**
     * Adds a single-frame floating-point pixel data element from the specified
     * image input stream. The data is assumed to be encoded according to the
     * specified transfer syntax.
     */
    public void setFloatPixelData(ImageInputStream source, String transferSyntaxUID) throws IOException {
        MonolithicPixelData pixelData = new MonolithicPixelData(TransferSyntaxes.require(transferSyntaxUID), "OF", 1);
        pixelData.addFragment(new Input.FromImageInputStream(source), 0L, source.length());
        // The float and double setters write to their own pixel data tags, not to Tag.PixelData.
        dataSet.putPixelData(2145386504, pixelData);
    }

    /**
     * Adds a single-frame double-precision floating-point pixel data element from the specified
     * image input stream. The data is assumed to be encoded according to the
     * specified transfer syntax.
     */
    public void setDoubleFloatPixelData(ImageInputStream source, String transferSyntaxUID) throws IOException {
        MonolithicPixelData pixelData = new MonolithicPixelData(TransferSyntaxes.require(transferSyntaxUID), "OD", 1);
        pixelData.addFragment(new Input.FromImageInputStream(source), 0L, source.length());
        dataSet.putPixelData(2145386505, pixelData);
    }

    /**
     * Adds a multi-frame pixel data element using the specified list of input
     * streams, a frame being created from each stream. All streams are assumed
     * to be encoded according to the specified transfer syntax (or detected
     * from the first stream, when requested).
     */
    public void setPixelData(ImageInputStream[] sources, String transferSyntaxUID, boolean detectTransferSyntax) throws IOException {
        // Detection looks only at the first stream, so with detection on an empty array fails with
        // ArrayIndexOutOfBoundsException.
        TransferSyntax transferSyntax = transferSyntaxUID == null ? null : TransferSyntaxes.require(transferSyntaxUID);
        if (detectTransferSyntax)
            transferSyntax = probeTransferSyntax(sources[0], transferSyntax);
        // Each stream becomes one frame, added whole as its own fragment in array order.
        MultiFramePixelData pixelData = new MultiFramePixelData(transferSyntax, "OB", sources.length);
        for (ImageInputStream source : sources)
            pixelData.addFragment(new Input.FromImageInputStream(source), 0L, source.length());
        dataSet.put(Tag.PixelData, pixelData);
    }

    /**
     * Picks the transfer syntax by probing in order: MPEG transport stream, then MP4 container,
     * then the codecs in probeCodecs. A syntax passed in narrows this: an MPEG-2 syntax runs only
     * the transport stream probe, an MPEG-4 syntax only the container probe, and any other syntax
     * runs no probe. Video results fill the video pixel attributes, and image results fill
     * dimensions and raster attributes from a reader.
     */
    private TransferSyntax probeTransferSyntax(ImageInputStream source, TransferSyntax transferSyntax) throws IOException {
        ImageReaderSpi spi = null;
        ImageInfo info = null;
        if (transferSyntax == null || transferSyntax == TransferSyntaxes.MPEG2_MAIN_LEVEL || transferSyntax == TransferSyntaxes.MPEG2_HIGH_LEVEL) {
             if ((info = MpegTransportStreamProbe.probe(source)) != null)
                 transferSyntax = info.transferSyntax;
        }
        if (info == null && (transferSyntax == null || transferSyntax == TransferSyntaxes.MPEG4_HIGH_41 || transferSyntax == TransferSyntaxes.MPEG4_BLURAY_HIGH_41 || transferSyntax == TransferSyntaxes.MPEG4_HIGH_42_2D || transferSyntax == TransferSyntaxes.MPEG4_HIGH_42_3D || transferSyntax == TransferSyntaxes.MPEG4_STEREO_HIGH_42)) {
            // A container match always yields MPEG4_HIGH_41, replacing any other MPEG-4 syntax
            // that was passed in.
            if ((info = Mp4ContainerProbe.probe(source)) != null)
                transferSyntax = TransferSyntaxes.MPEG4_HIGH_41;
        }
        if (info == null && transferSyntax == null) {
            for (TransferSyntax.AbstractCodecTransferSyntax codec : probeCodecs) {
                // Under the Image I/O contract canDecodeInput should leave the stream position
                // unchanged, so each codec in turn sees the stream from the same place.
                if (codec instanceof TransferSyntax.ImageIOTransferSyntax && ((TransferSyntax.ImageIOTransferSyntax) codec).readerSpi != null && ((TransferSyntax.ImageIOTransferSyntax) codec).readerSpi.canDecodeInput(source)) {
                    transferSyntax = codec;
                    spi = ((TransferSyntax.ImageIOTransferSyntax) codec).readerSpi;
                    break;
                } else if (codec instanceof TransferSyntax.JpegExtendedTransferSyntax && ((TransferSyntax.JpegExtendedTransferSyntax) codec).extendedReaderSpi != null && ((TransferSyntax.JpegExtendedTransferSyntax) codec).extendedReaderSpi.canDecodeInput(source)) {
                    transferSyntax = codec;
                    spi = ((TransferSyntax.JpegExtendedTransferSyntax) codec).extendedReaderSpi;
                    break;
                }
            }
        }
        if (transferSyntax == null)
            throw new DicomException("ServiceError", "The stream format was not recognized");
        else if (transferSyntax instanceof TransferSyntax.YbrPartial420TransferSyntax) {
            // A video syntax that no probe confirmed is rejected, because rows, columns, frame
            // time and frame count come only from the probe result.
            if (info == null)
                throw new DicomException("ServiceError", "The stream format was not recognized as an MPEG Transport Stream or an MP4 container including a DICOM-compatible video");
            // The stored interpretation becomes YBR_PARTIAL_420 unless it already is that, or is
            // MONOCHROME2 with one of the MPEG-4 syntaxes; a missing value is always set.
            String photometricInterpretation = dataSet.getString(Tag.PhotometricInterpretation);
            if (photometricInterpretation == null || (!photometricInterpretation.equals("YBR_PARTIAL_420") && ((transferSyntax != TransferSyntaxes.MPEG4_HIGH_41 && transferSyntax != TransferSyntaxes.MPEG4_BLURAY_HIGH_41 && transferSyntax != TransferSyntaxes.MPEG4_HIGH_42_2D && transferSyntax != TransferSyntaxes.MPEG4_HIGH_42_3D && transferSyntax != TransferSyntaxes.MPEG4_STEREO_HIGH_42) || !photometricInterpretation.equals("MONOCHROME2"))))
                dataSet.put(Tag.PhotometricInterpretation, "YBR_PARTIAL_420");
            // Video frames are described as three unsigned 8-bit samples, pixel interleaved,
            // replacing whatever the data set held before.
            dataSet.put(Tag.SamplesPerPixel, 3);
            dataSet.put(Tag.PlanarConfiguration, 0);
            dataSet.put(Tag.BitsAllocated, 8);
            dataSet.put(Tag.BitsStored, 8);
            dataSet.put(Tag.HighBit, 7);
            dataSet.put(Tag.PixelRepresentation, 0);
            dataSet.put(Tag.Rows, info.rows);
            dataSet.put(Tag.Columns, info.columns);
            dataSet.put(1577059, info.frameTime); // Frame Time
            dataSet.put(2621448, info.numberOfFrames); // Number of Frames

            // Pixel Aspect Ratio is removed for every video syntax except MPEG-2 main level.
            if (transferSyntax != TransferSyntaxes.MPEG2_MAIN_LEVEL)
                dataSet.remove(2621492); // Pixel Aspect Ratio
            return transferSyntax;
        }

        // Only the codec scan sets spi, so a non-video syntax passed in, for which the scan is
        // skipped, ends in this exception.
        if (spi == null)
            throw new DicomException("ServiceError", "The stream cannot be parsed");
        else {
            // The mark, and the reset in finally, return the stream to its position from before
            // the reader read it, even when reading fails.
            source.mark();
            try {
                ImageReader r = spi.createReaderInstance();
                r.setInput(source);
                int width = r.getWidth(0);
                int height = r.getHeight(0);
                // Only the first image type the reader offers sets the raster attributes.
                ImageTypeSpecifier type = r.getImageTypes(0).next();
                setDimensions(width, height);
                dataSet.setRasterAttributes(type.getSampleModel(), type.getColorModel(), null);
                r.setInput(null);
            } finally {
                source.reset();
            }
            return transferSyntax;
        }
    }

    public ImageInputStream getPixelData(int index) throws IOException {
        PixelData pixelData;
        // Returns null when the data set holds no pixel data; otherwise the pixel data's
        // openStream supplies the stream for index.
        if ((pixelData = dataSet.getPixelData()) == null)
            return null;
        else
            return pixelData.openStream(index);
    }

    public boolean isVideoEncoded() {
        PixelData pixelData;
        // Video is recognised from the type of the pixel data's transfer syntax alone, and a data
        // set without pixel data reports false.
        if ((pixelData = dataSet.getPixelData()) != null && pixelData.transferSyntax instanceof TransferSyntax.YbrPartial420TransferSyntax)
            return true;
        return false;
    }

    public void discardData() {
        // Only a data set that is a ReceivedObject has data to discard; for any other the call
        // does nothing.
        if (dataSet instanceof ReceivedObject)
            ((ReceivedObject) dataSet).discardData();
    }
}
