package fr.zentelor.imageio.dicom;

/**
 * Plain holder of per-image values; nothing here is validated.
 */
final class ImageInfo {

    double sampleRatio;
    int rows;
    int columns;
    long dataLength;
    TransferSyntax transferSyntax;

}
