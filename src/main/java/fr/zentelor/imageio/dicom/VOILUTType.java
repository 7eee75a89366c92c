package fr.zentelor.imageio.dicom;

/**
 * Kind of VOI transform: a window (center and width) or a lookup table.
 */
public enum VOILUTType {
    WINDOW, TABLE
}
