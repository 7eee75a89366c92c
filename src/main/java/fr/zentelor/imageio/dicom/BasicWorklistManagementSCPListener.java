/*
 * Receives each worklist query as an Operation and chooses which SOP classes the provider accepts.
 */
package fr.zentelor.imageio.dicom;

public interface BasicWorklistManagementSCPListener extends SyntaxSupport {
    public void queryReceived(BasicWorklistManagementSCP.Operation operation);

    @Override
    public boolean supportsSyntax(String sopClass);
}
