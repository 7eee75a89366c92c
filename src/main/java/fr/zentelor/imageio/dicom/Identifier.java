package fr.zentelor.imageio.dicom;

/**
 * The keys of a query, or one of its results, in a query/retrieve information model.
 */
public class Identifier extends DataSet {

	/**
	 * The C-FIND SOP class of each model.
	 */
	static final String[] SOP_CLASS_UIDS = {
			"1.2.840.10008.5.1.4.1.2.1.1", // Patient Root
			"1.2.840.10008.5.1.4.1.2.2.1", // Study Root
			"1.2.840.10008.5.1.4.1.2.3.1", // Patient/Study Only
			"1.2.840.10008.5.1.4.31", // Modality Worklist
			"1.2.840.10008.5.1.4.32.1", // General Purpose Worklist
			"1.2.840.10008.5.1.4.38.2", // Hanging Protocol
	};

	/**
	 * The C-MOVE SOP class of each model, null where the model has none.
	 */
	static final String[] MOVE_SOP_CLASSES = {
			"1.2.840.10008.5.1.4.1.2.1.2", // Patient Root
			"1.2.840.10008.5.1.4.1.2.2.2", // Study Root
			"1.2.840.10008.5.1.4.1.2.3.2", // Patient/Study Only
			null, // Modality Worklist
			null, // General Purpose Worklist
			"1.2.840.10008.5.1.4.38.3", // Hanging Protocol
	};

	private final int model;

	/**
	 * Creates an identifier holding the given keys.
	 *
	 * @param model
	 *            the information model: 0 Patient Root, 1 Study Root, 2 Patient/Study Only,
	 *            3 Modality Worklist, 4 General Purpose Worklist, 5 Hanging Protocol
	 * @param keys
	 *            the attributes of the identifier, copied; null for none
	 */
	public Identifier(int model, DataSet keys) {
		super(keys == null ? new DataSet() : keys);
		this.model = model;
	}

	/**
	 * @return the information model, as given to the constructor
	 */
	public int getModel() {
		return model;
	}
}
