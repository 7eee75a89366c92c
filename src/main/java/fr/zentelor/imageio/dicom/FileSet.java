package fr.zentelor.imageio.dicom;

import fr.zentelor.imageio.stream.BufferedFileImageInputStream;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.imageio.stream.FileImageOutputStream;

/**
 * A DICOM file set: a DICOMDIR directory of records referencing DICOM files.
 *
 * A FileSet is either read from an existing DICOMDIR file or built by adding
 * files, and can then be written as a DICOMDIR file.
 *
 */
public class FileSet {
    private static final int OFFSET_OF_THE_FIRST_DIRECTORY_ENTRY = 0x00041200;
    private static final int OFFSET_OF_THE_LAST_DIRECTORY_ENTRY = 0x00041202;
    private static final int FILE_SET_CONSISTENCY_FLAG = 0x00041212;
    private static final int OFFSET_OF_THE_NEXT_DIRECTORY_RECORD = 0x00041400;
    private static final int RECORD_IN_USE_FLAG = 0x00041410;
    private static final int OFFSET_OF_REFERENCED_LOWER_LEVEL_DIRECTORY_RECORD = 0x00041420;
    private static final int DIRECTORY_RECORD_TYPE = 0x00041430;
    private static final int DIRECTORY_RECORD_SEQUENCE = 0x00041220;

    private static final int REFERENCED_FILE_ID = 0x00041500;
    private static final int MRDR_DIRECTORY_RECORD_OFFSET = 0x00041504;
    private static final int REFERENCED_SOP_CLASS_UID = 0x00041510;
    private static final int REFERENCED_SOP_INSTANCE_UID = 0x00041511;
    private static final int REFERENCED_TRANSFER_SYNTAX_UID = 0x00041512;
    private static final int REFERENCED_RELATED_GENERAL_SOP_CLASS_UID = 0x0004151A;
    private static final int FILE_SET_ID = 0x00041130;
    private static final int FILE_SET_DESCRIPTOR_FILE_ID = 0x00041141;
    private static final int SPECIFIC_CHARACTER_SET_OF_FILE_SET_DESCRIPTOR_FILE = 0x00041142;

    // Metadata
    private final DataSet dataSet;
    /**
     * These are the top-level records, in the order they are written.
     */
    private final Directory rootDirectory;

    // When true, each component of a referenced file ID is limited to 8 characters
    // among uppercase letters, digits and "_", and a file ID to 8 components
    private boolean enforceFileIDRestrictions = true;

    // The folder of the DICOMDIR file read or last written, which stored file IDs are relative to
    private File folder;

    /**
     * Reads a file set from a DICOMDIR file.
     * @param descriptorFile the DICOMDIR file
     * @param dicomReader optional DicomReader
     */
    public FileSet(File descriptorFile, DicomReader dicomReader) throws IOException {
        // A reader is created when none is given. A caller's reader is left with the descriptor
        // file as its input.
        if (dicomReader == null) {
            dicomReader = new DicomReader();
        }
        dicomReader.setInput(descriptorFile);
        DicomMetadata directoryMetadata = dicomReader.getDicomMetadata();

        // Only a directory SOP class is accepted; anything else is rejected before the data set is
        // kept.
        if (!directoryMetadata.getSOPClass().equals("1.2.840.10008.1.3.10")) {
            throw new DicomException("ProtocolViolation",
                    "Object in file " + descriptorFile + " is not a directory");
        }

        dataSet = directoryMetadata.getDataSet();
        folder = descriptorFile.getAbsoluteFile().getParentFile();
        HashMap<Long, Record> offsetToRecord;
        List<DataSet> directoryRecordSequence = dataSet.getSequence(DIRECTORY_RECORD_SEQUENCE);
        // A directory with no record sequence loads as an empty root.
        if (directoryRecordSequence == null) {
            rootDirectory = new Directory();
            return;
        }

        // Every record is mapped by its offset before any link is resolved, because a record may
        // point to one later in the sequence. A duplicate offset keeps the last record.
        offsetToRecord = new HashMap<Long, Record>();
        for (DataSet recordDataSet : directoryRecordSequence) {
            offsetToRecord.put(recordDataSet.cachedOffset, new Record(recordDataSet));
        }
        // resolveLinks walks only next-record chains and does not descend, so a lower-level link
        // that loops back up is not caught here.
        for (Record record : offsetToRecord.values()) {
            record.resolveLinks(offsetToRecord);
        }

        rootDirectory = new Directory(dataSet.getLong(OFFSET_OF_THE_FIRST_DIRECTORY_ENTRY), offsetToRecord);
        // Cycles through lower-level links are rejected only after the whole tree is linked.
        checkHierarchy(rootDirectory, new HashSet<Record>());
    }

    // Ensures that no record is its own lower level descendant
    private static void checkHierarchy(Directory dir, Set<Record> ancestors) throws DicomException {
        // ancestors holds the records on the current path and each is removed on the way back. The
        // same record may therefore sit under two branches, but never below itself. Records
        // without a lower level are never added.
        for (Record rec : dir) {
            Directory lower = rec.lowerLevelDirectory;
            if (lower == null) {
                continue;
            }
            if (!ancestors.add(rec)) {
                throw new DicomException("ProtocolViolation",
                        "Invalid offset in dicom directory");
            }
            checkHierarchy(lower, ancestors);
            ancestors.remove(rec);
        }
    }

    /**
     * Creates an empty FileSet with the given ID.
     * @param id the file set ID (may be null)
     */
    public FileSet(String id) {
        dataSet = new DataSet();
        if (id != null) {
            dataSet.put(FILE_SET_ID, id);
        }
        // A new set starts with zero first and last entry offsets and a zero consistency flag;
        // write replaces the offsets.
        dataSet.put(OFFSET_OF_THE_FIRST_DIRECTORY_ENTRY, 0);
        dataSet.put(OFFSET_OF_THE_LAST_DIRECTORY_ENTRY, 0);
        dataSet.put(FILE_SET_CONSISTENCY_FLAG, 0);
        rootDirectory = new Directory();
    }

    /**
     * Creates an empty FileSet with the given ID and descriptor file.
     * @param id the file set ID (may be null)
     * @param descriptorFile the file set descriptor file
     * @param specificCharSet the specific character set of the descriptor file (may be null)
     */
    public FileSet(String id, File descriptorFile, String specificCharSet) throws UnsupportedEncodingException {
        this(id);

        // This is kept as a File until write turns it into components relative to the output
        // folder.
        dataSet.put(FILE_SET_DESCRIPTOR_FILE_ID, descriptorFile);
        if (specificCharSet != null)
            dataSet.put(SPECIFIC_CHARACTER_SET_OF_FILE_SET_DESCRIPTOR_FILE,
                Plugin.toSpecificCharacterSet(specificCharSet));
    }

    /**
     * Adds a dicom file to the directory structure, reading its metadata with the
     * given reader.
     * @param dicomFile the DICOM file to add
     * @param reader reader for the given file
     */
    public void add(File dicomFile, DicomReader reader) throws IOException {
        // The stream is closed and the reader's input cleared even when reading fails, so the
        // reader does not keep the closed stream.
        try (BufferedFileImageInputStream fileInput =
                new BufferedFileImageInputStream(dicomFile)) {
            reader.setInput(fileInput);
            add(dicomFile, reader.getDicomMetadata(), reader.getTransferSyntax());
        } finally {
            reader.setInput(null);
        }
    }

    /**
     * Adds a dicom file to the directory structure
     * @param dicomFile the DICOM file to add
     * @param dicomMetadata the metadata of this file
     * @param transferSyntax the transfer syntax
     */
    public void add(File dicomFile, DicomMetadata dicomMetadata, String transferSyntax) {
        String sopClassUID = dicomMetadata.getSOPClass();

        // This is checked before any record is created, so a rejected call leaves the tree
        // unchanged.
        if (transferSyntax == null) {
            throw new IllegalArgumentException("Transfer syntax must be specified");
        }

        // These two SOP classes put their file reference on the patient or study record itself,
        // with no series or image record.
        if ("1.2.840.10008.3.1.2.1.1".equals(sopClassUID)) {
            // Add information to the patient record
            getOrCreatePatientRecord(dicomMetadata).setImageInfo(dicomFile, dicomMetadata, transferSyntax);
        } else if ("1.2.840.10008.3.1.2.3.1".equals(sopClassUID)) {
            // Add information to the study record
            getOrCreateStudyRecord(dicomMetadata).setImageInfo(dicomFile, dicomMetadata, transferSyntax);
        } else {
            // Other objects go to the patient, study, series and image levels, and each missing
            // level is created. A matching series is reused.
            Directory patientStudyOnlyDirectory = getOrCreateStudyRecord(dicomMetadata).getOrCreateLowerLevelDirectory();
            Record seriesRecord = patientStudyOnlyDirectory.findMatchingRecord(2097166, dicomMetadata); // Series Instance UID

            if (seriesRecord == null) { // If not found
                // Create a new SERIES record
                seriesRecord = new Record("SERIES");
                seriesRecord.copyElement(524384, dicomMetadata); // Modality
                seriesRecord.copyElement(2097166, dicomMetadata); // Series Instance UID
                seriesRecord.copyElement(2097169, dicomMetadata); // Series Number
                patientStudyOnlyDirectory.add(seriesRecord);
            }

            // Create the IMAGE record below the series
            Record imageRecord = new Record("IMAGE");
            imageRecord.copyElement(2097171, dicomMetadata); // Instance Number
            imageRecord.setImageInfo(dicomFile, dicomMetadata, transferSyntax);
            // Each call adds a new IMAGE record, so adding the same file twice gives two records.
            seriesRecord.addChild(imageRecord);
        }
    }
    /**
     * Set whether the directory file respects the restrictions for file ID's or not.
     * The default is true.
     * @param value whether the directory file respect file ID's restrictions
     */
    public void setEnforceFileIDRestrictions(boolean value) {
        enforceFileIDRestrictions = value;
    }

    /**
     * Writes the DICOMDIR file into the given folder.
     * @param folder the directory
     */
    public void write(File folder) throws IOException {
        // The folder must be canonical, since buildPathComponents compares it by equals with the
        // parents of canonical files.
        folder = folder.getCanonicalFile();
        // Store the descriptor file ID relative to the folder
        File descriptorFile = getDescriptorFile();
        if (descriptorFile != null) {
            // After this, the stored ID is relative to the folder, and getDescriptorFile resolves it
            // against the folder.
            dataSet.put(FILE_SET_DESCRIPTOR_FILE_ID, buildPathComponents(folder, descriptorFile));
        }
        this.folder = folder;
        ArrayList<DataSet> l = new ArrayList<DataSet>();
        // Records are collected depth first, with each record's data set followed by those of its
        // lower level. File IDs are rebuilt relative to the folder, so a file outside it fails
        // here before anything is written.
        rootDirectory.collectDataSets(l, folder);
        dataSet.put(DIRECTORY_RECORD_SEQUENCE, l);

        // Update SOP class/instance
        dataSet.setSOPClass("1.2.840.10008.1.3.10");
        // Each write gets a new SOP instance UID.
        dataSet.setSOPInstance(UID.generate(1));

        // Write once to a size counting stream to compute the record offsets
        DicomWriter.writeDicomFile(dataSet, new SizeCountingStream(), TransferSyntaxes.EXPLICIT_LITTLE_ENDIAN, null);

        // Update the offsets
        rootDirectory.assignOffsets();
        if (rootDirectory.size() > 0) {
            dataSet.put(OFFSET_OF_THE_FIRST_DIRECTORY_ENTRY,
                    rootDirectory.get(0).dataSet.cachedOffset-8L);
            dataSet.put(OFFSET_OF_THE_LAST_DIRECTORY_ENTRY,
                    rootDirectory.get(rootDirectory.size()-1).dataSet.cachedOffset-8L);
        }
        File dicomDirFile = new File(folder, "DICOMDIR");
        // FileImageOutputStream opens through RandomAccessFile and does not truncate, so a longer
        // old file would leave trailing bytes. A failed delete goes unnoticed.
        dicomDirFile.delete(); // Delete existing file if any
        try (FileImageOutputStream out = new FileImageOutputStream(dicomDirFile)) {
            DicomWriter.writeDicomFile(dataSet, out, TransferSyntaxes.EXPLICIT_LITTLE_ENDIAN, null);
        }
    }
    private Record getOrCreatePatientRecord(DicomMetadata metadata) {
        // Patients are matched by ID only, so two objects without an ID share one record.
        Record patientRecord = rootDirectory.findMatchingRecord(1048608, metadata); // Patient ID
        if (patientRecord == null) { // If not found
            // Create a new PATIENT record, copying the metadata unmodified
            patientRecord = new Record("PATIENT");
            patientRecord.copyElement(1048608, metadata); // Patient ID
            patientRecord.copyElement(1048592, metadata); // Patient's Name
            rootDirectory.add(patientRecord);
        }
        return patientRecord;
    }
    private Record getOrCreateStudyRecord(DicomMetadata metadata) {
        Directory patientOnlyDirectory = getOrCreatePatientRecord(metadata).getOrCreateLowerLevelDirectory();
        // Studies are matched by Study Instance UID only within the same patient.
        Record studyRecord = patientOnlyDirectory.findMatchingRecord(2097165, metadata); // Study Instance UID
        if (studyRecord == null) { // If not found
            // Create a new STUDY record
            studyRecord = new Record("STUDY");
            studyRecord.copyElement(524320, metadata); // Study Date
            studyRecord.copyElement(524336, metadata); // Study Time
            studyRecord.copyElement(2097165, metadata); // Study Instance UID
            studyRecord.copyElement(2097168, metadata); // Study ID
            studyRecord.copyElement(528432, metadata); // Study Description
            studyRecord.copyElement(524368, metadata); // Accession Number
            patientOnlyDirectory.add(studyRecord);
        }
        return studyRecord;
    }
    /**
     * Accepts a File, a single path string, or components joined with the platform separator. A
     * string or components are resolved against base when it is not null. An empty array or any
     * other type yields null.
     */
    private static File toFile(File base, Object array) {
        if (array instanceof File) {
            return (File)array;
        } else if (array instanceof String) {
            return new File(base, (String)array);
        } else if (array instanceof String[]) {
            String[] components = (String[])array;
            if (components.length <= 0) {
                return null;
            }
            StringBuilder sb = new StringBuilder(components[0]);
            for (int i = 1; i < components.length; ++i) {
                sb.append(File.separator);
                sb.append(components[i]);
            }
            return new File(base, sb.toString());
        }
        return null;
    }

    public String getID() {
        return dataSet.getString(FILE_SET_ID);
    }
    public File getDescriptorFile() {
        return toFile(folder, dataSet.getObject(FILE_SET_DESCRIPTOR_FILE_ID));
    }
    public Directory getRootDirectory() {
        return rootDirectory;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Dicom File Set\n");

        String id = getID();
        if (id != null) {
            sb.append("ID:").append(id).append("\n");
        }
        File fileDescriptor = getDescriptorFile();
        if (fileDescriptor != null) {
            sb.append("Descriptor file:").append(fileDescriptor).append("\n");
        }
        sb.append("Root directory:\n").append(rootDirectory);
        return sb.toString();
    }
    // Returns an array of file ID components referenced from base
    final String[] buildPathComponents(File base, File file) throws IOException {
        // Names are collected leaf first and reversed at the end, and the array doubles when full.
        // For example, base /data and file /data/A/B/IMG1 give {"A", "B", "IMG1"}.
        String[] files = new String[8];
        int count = 0;
        File currentFile;

        // Only the file is made canonical here, so base must already be canonical for the equals
        // test to stop the walk.
        currentFile = file.getCanonicalFile();
        while (true) {
            if (count == files.length) {
                files = Arrays.copyOf(files, count * 2);
            }
            files[count] = currentFile.getName();
            if (enforceFileIDRestrictions) {
                // The length and character checks apply to every component, including the file
                // name; lowercase letters are rejected.
                if (files[count].length() > 8) {
                    throw new DicomException("ApplicationError", "path component "
                            + files[count] + " is too long");
                }

                for (int j = files[count].length()-1; j >= 0; --j) {
                    char c = files[count].charAt(j);
                    // Only uppercase characters, digits and '_'are allowed in
                    // a component when the restrictions are enforced
                    if ((c < 'A' || c > 'Z') && (c < '0' || c > '9') && c != '_') {
                        throw new DicomException("ApplicationError", "character "
                                + c + " is invalid in a path component");
                    }
                }
            }
            ++count;
            // Update the current file
            currentFile = currentFile.getParentFile();

            // If null, we've reached the root of the filesystem without finding
            // the fileset base, which is an error
            if (currentFile == null) {
                throw new DicomException("ApplicationError", "File " + file + " is not below "
                        + base);
            }
            // If we've reached the base, we can stop
            if (currentFile.equals(base)) {
                break;
            }
            // If restrictions apply, refuse to allow a component beyond 8
            if (enforceFileIDRestrictions && count >= 8) {
                throw new DicomException("ApplicationError", "File " + file
                        + " has more than 8 components below " + base);
            }
        }
        // Put components in the right order
        String[] components = new String[count];
        for (int i = count-1; i >= 0; --i) {
            components[count-1-i] = files[i];
        }
        return components;
    }

    /**
     * Represents a record in the DICOM directory.
     */
    public class Record {
        final DataSet dataSet; // Includes sequence links between records
        private Directory lowerLevelDirectory;
        private File file; // Referenced file, or null
        /**
         * Records create their lower-level directories through the owning FileSet.
         */
        private FileSet owner = FileSet.this;

        // Record read from an existing directory
        Record(DataSet dataSet) {
            this.dataSet = dataSet;
            // The stored file ID is relative to the DICOMDIR folder and is resolved against it.
            Object fileId = dataSet.getObject(REFERENCED_FILE_ID);
            if (fileId != null) {
                file = toFile(folder, fileId);
            }
        }

        Record(String type) {
            dataSet = new DataSet();
            // Zero offsets mean no next record and no lower level until write assigns them. The
            // in-use flag 0xFFFF keeps the record when the directory is read back, since records
            // with flag 0 are skipped.
            dataSet.put(OFFSET_OF_THE_NEXT_DIRECTORY_RECORD, 0);
            dataSet.put(RECORD_IN_USE_FLAG, 0xFFFF);
            dataSet.put(OFFSET_OF_REFERENCED_LOWER_LEVEL_DIRECTORY_RECORD, 0);
            dataSet.put(DIRECTORY_RECORD_TYPE, type);
            dataSet.applyDefaults();
        }
        final void addChild(Record record) {
            if (lowerLevelDirectory == null) {
                lowerLevelDirectory = owner.new Directory();
            }
            lowerLevelDirectory.add(record);
        }
        final void setImageInfo(File file, DicomMetadata metadata, String transferSyntax) {
            this.file = file;
            dataSet.put(REFERENCED_SOP_CLASS_UID, metadata.getSOPClass());
            dataSet.put(REFERENCED_SOP_INSTANCE_UID, metadata.getSOPInstance());
            dataSet.put(REFERENCED_TRANSFER_SYNTAX_UID, transferSyntax);
            String relatedSopClass = metadata.dataSet.getString(524314); // Related General SOP Class UID
            if (relatedSopClass != null) {
                dataSet.put(REFERENCED_RELATED_GENERAL_SOP_CLASS_UID, relatedSopClass);
            }
        }
        // Updates the file ID of this record relative to the base directory
        final void updateFileId(File baseDirectory) throws IOException {
            if (file == null) { // If the file is null, we don't need to update the information
                return;
            }
            dataSet.put(REFERENCED_FILE_ID, owner.buildPathComponents(baseDirectory, file));
        }
        /**
         * Returns the type of this record
         */
        public String getType() {
            return dataSet.getString(DIRECTORY_RECORD_TYPE);
        }
        /**
         * Resolves links between records using a map that is filled with each record's offset
         */
        final void resolveLinks(HashMap<Long, Record> offsetToRecord) throws DicomException {
            long offset = dataSet.getLong(OFFSET_OF_REFERENCED_LOWER_LEVEL_DIRECTORY_RECORD);
            if (offset != 0) {
                // Create lower level Directory object
                lowerLevelDirectory = owner.new Directory(offset, offsetToRecord);
            }
            // A record without its own file ID takes the file of the record at the MRDR offset.
            // That file is set in the other record's constructor, so the order of resolution does
            // not matter.
            if (file == null && (offset = dataSet.getLong(MRDR_DIRECTORY_RECORD_OFFSET)) != 0) {
                Record rec = offsetToRecord.get(offset);
                if (rec == null) {
                    throw new DicomException("ProtocolViolation",
                            "Invalid offset in dicom directory");
                }
                file = rec.file;
            }
        }
        final void copyElement(int tag, DicomMetadata metadata) {
            dataSet.put(tag, metadata.dataSet.getObject(tag));
        }
        /**
         * Get lower level directory entries
         */
        public Directory getLowerLevelDirectory() {
            return lowerLevelDirectory;
        }
        final Directory getOrCreateLowerLevelDirectory() {
            if (lowerLevelDirectory == null) {
                lowerLevelDirectory = owner.new Directory();
            }
            return lowerLevelDirectory;
        }

        /**
         * If this record refers to a file, returns a file pointer to that file.
         */
        public File getFile() {
            return file;
        }
        /**
         * Returns the SOP instance UID for this record, or null
         * if not applicable
         */
        public String getSOPInstance() {
            return dataSet.getString(REFERENCED_SOP_INSTANCE_UID);
        }

        /**
         * Returns the SOP class UID for this record, or null
         * if not applicable
         */
        public String getSOPClass() {
            return dataSet.getString(REFERENCED_SOP_CLASS_UID);
        }

        /**
         * Returns the transfer syntax for this record, or null
         * if not applicable
         */
        public String getTransferSyntax() {
            return dataSet.getString(REFERENCED_TRANSFER_SYNTAX_UID);
        }
        /**
         * Returns the underlying dataset
         */
        public DataSet getDataSet() {
            return dataSet;
        }
        @Override
        public String toString() {
            return describe("");
        }
        private String describe(String s) {
            StringBuilder sb = new StringBuilder();
            sb.append("Record type:");
            sb.append(getType());
            File file = getFile();
            if (file != null) {
                sb.append(", file:");
                sb.append(file);
            }
            sb.append("\n");

            Directory subDirectory = getLowerLevelDirectory();
            if (subDirectory != null && subDirectory.size() > 0) {
                // Make recursive indented calls
                sb.append(subDirectory.describeRecords(s+" "));
            }
            return sb.toString();
        }
    }
    public class Directory extends ArrayList<Record> {
        Directory(long offset, HashMap<Long, Record> offsetToRecord)
            throws DicomException {
            // Follows the next-record chain until the offset is 0 or negative. An unknown offset
            // or one seen twice is rejected, so a looping chain cannot run forever.
            Set<Long> visited = new HashSet<Long>();
            while (offset > 0) {
                Record rec = offsetToRecord.get(offset);
                if (rec == null || !visited.add(offset)) {
                    throw new DicomException("ProtocolViolation",
                            "Invalid offset in dicom directory");
                }
                // Records whose in-use flag is 0 are dropped, but their next link is still
                // followed.
                if (rec.dataSet.getInt(RECORD_IN_USE_FLAG) != 0) {
                    add(rec);
                }
                offset = rec.dataSet.getLong(OFFSET_OF_THE_NEXT_DIRECTORY_RECORD);
            }
        }
        Directory() {
        }
        // baseDir: the directory the DICOMDIR file is written to
        final void collectDataSets(ArrayList<DataSet> l, File baseDir)
            throws IOException {
            Iterator<Record> iter = this.iterator(); // Order matters, so use an iterator
            while (iter.hasNext()) {
                Record rec = iter.next();
                l.add(rec.dataSet);
                // File IDs are rebuilt before the lower level is visited. An IOException stops the
                // collection partway through.
                rec.updateFileId(baseDir);
                Directory dir = rec.lowerLevelDirectory;
                if (dir != null) {
                    dir.collectDataSets(l, baseDir);
                }
            }
        }
        final void assignOffsets() {
            if (size() == 0) {
                // Nothing to do
                return;
            }
            // Each record points to its next sibling, and the last one to none.
            Record lastRecord = this.get(0);
            for (int i = 1; i < size(); ++i) {
                Record rec = this.get(i);
                lastRecord.dataSet.put(OFFSET_OF_THE_NEXT_DIRECTORY_RECORD,
                        rec.dataSet.cachedOffset-8L);
                lastRecord = rec;
            }
            lastRecord.dataSet.put(OFFSET_OF_THE_NEXT_DIRECTORY_RECORD, 0);
            for (Record rec: this) {
                Directory dir = rec.lowerLevelDirectory;
                // An empty or absent lower level, such as one whose records were all dropped as
                // inactive, gets a zero lower-level offset.
                if (dir == null || dir.size() == 0) {
                    rec.dataSet.put(OFFSET_OF_REFERENCED_LOWER_LEVEL_DIRECTORY_RECORD, 0);
                    continue;
                }
                rec.dataSet.put(OFFSET_OF_REFERENCED_LOWER_LEVEL_DIRECTORY_RECORD,
                        dir.get(0).dataSet.cachedOffset-8L);
                dir.assignOffsets(); // Recursive call
            }
        }
        @Override
        public String toString() {
            return describeRecords("");
        }
        final Record findMatchingRecord(int tag, DicomMetadata metadata) {
            // Find the right record to put the info into
            for (Record rec: this) {
                String v1 = rec.dataSet.getString(tag);
                String v2 = metadata.dataSet.getString(tag);
                // A record matches when both values are equal or when the tag is missing on both
                // sides; the first match wins.
                if ((v1 != null && v1.equals(metadata.dataSet.getString(tag)))
                        || (v1 == null && v2 == null)) {
                    return rec;
                }
            }
            return null;
        }
        private String describeRecords(String s) {
            StringBuilder sb = new StringBuilder();
            for (Record record : this) {
                sb.append(s);
                sb.append(record.describe(s));
            }
            return sb.toString();
        }
    }
}
