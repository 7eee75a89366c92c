package fr.zentelor.imageio.dicom;

public interface QueryRetrieveSCPListener extends SyntaxSupport {
	/**
	 * Called once for each received query or retrieve, with the operation for that request. A
	 * retrieve has a non-null {@link QueryRetrieveSCP.Operation#moveDestination}.
	 */
	public void queryReceived(QueryRetrieveSCP.Operation operation);

	@Override
	public boolean supportsSyntax(String sopClass);
}
