package fr.zentelor.imageio.dicom;

import java.util.List;

/**
 * A storage commitment transaction: its UID and the SOP instances it references.
 */
public abstract class StorageCommitmentInformation {

	private static final int TAG_TRANSACTION_UID = 528789;
	private static final int TAG_STORAGE_MEDIA_FILE_SET_ID = 8913200;
	private static final int TAG_STORAGE_MEDIA_FILE_SET_UID = 8913216;

	/**
	 * One referenced SOP instance and its outcome.
	 */
	static final class ReferencedInstance {
		final String sopClass;
		final String sopInstance;
		final String fileSetId;
		final String fileSetUid;
		boolean committed;
		String retrieveAETitle;
		String committedFileSetId;
		String committedFileSetUid;
		/**
		 * 0 when not failed.
		 */
		int failureReason;

		ReferencedInstance(final String sopClass, final String sopInstance, final String fileSetId, final String fileSetUid) {
			this.sopClass = sopClass;
			this.sopInstance = sopInstance;
			this.fileSetId = fileSetId;
			this.fileSetUid = fileSetUid;
		}
	}

	private final String transactionUID;
	/**
	 * Null until set.
	 */
	List<ReferencedInstance> instances;
	String fileSetId;
	String fileSetUid;

	/**
	 * A new transaction, with a new Transaction UID.
	 */
	StorageCommitmentInformation() {
		// The kind does not enter the UID; 0 is none of the instance, series or study uses.
		transactionUID = UID.generate(0);
	}

	/**
	 * The transaction of a received request or result.
	 */
	StorageCommitmentInformation(final DataSet data) {
		transactionUID = data.getString(TAG_TRANSACTION_UID);
		fileSetId = data.getString(TAG_STORAGE_MEDIA_FILE_SET_ID);
		fileSetUid = data.getString(TAG_STORAGE_MEDIA_FILE_SET_UID);
	}

	public String getTransactionUID() {
		return transactionUID;
	}

	public int getNumInstances() {
		return instances == null ? 0 : instances.size();
	}

	public String getSOPClass(final int instance) {
		return instances.get(instance).sopClass;
	}

	public String getSOPInstance(final int instance) {
		return instances.get(instance).sopInstance;
	}
}
