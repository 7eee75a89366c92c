/*
 * Callback that decides yes or no from an association and a data set receiver.
 */
package fr.zentelor.imageio.dicom;

import java.io.IOException;

interface ElementFilter {
    boolean accept(Association association, DataSetReceiver receiver) throws IOException;
}
