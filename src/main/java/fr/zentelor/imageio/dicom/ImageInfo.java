/*
 * Mutable holder for image rows, columns, frame count, frame time and syntax.
 */
package fr.zentelor.imageio.dicom;

final class ImageInfo {

    double frameTime;
    int rows;
    int columns;
    long numberOfFrames;
    TransferSyntax transferSyntax;

}
