package fr.zentelor.imageio.dicom;

/**
 * The support interface is used to tell whether the syntax is supported by the querier.
 */
interface SyntaxSupport {

	boolean supportsSyntax(String syntax);

}
