import fr.zentelor.imageio.dicom.DataSet;
import fr.zentelor.imageio.dicom.DicomMetadata;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Reads a DICOM file through ImageIO, prints a few of its attributes and writes frame 0, rendered
 * through its VOI colour model, as a PNG.
 * Run: java -cp target/classes example/DicomToPng.java in.dcm out.png
 */
public class DicomToPng {

	public static void main(String[] args) {
		if (args.length != 2) {
			System.err.println("usage: DicomToPng in.dcm out.png");
			System.exit(1);
		}
		File file = new File(args[0]);
		if (!file.isFile()) {
			System.err.println(args[0] + ": no such file");
			System.exit(1);
		}
		try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
			ImageReader reader = ImageIO.getImageReadersByFormatName("dicom").next();
			if (!reader.getOriginatingProvider().canDecodeInput(in)) {
				System.err.println(args[0] + ": not a DICOM file");
				System.exit(1);
			}
			reader.setInput(in);
			DicomMetadata metadata = (DicomMetadata) reader.getStreamMetadata();
			DataSet data = metadata.getDataSet();
			System.out.println("Patient's name:  " + data.getPersonName(0x00100010));
			System.out.println("Modality:        " + data.getString(0x00080060));
			System.out.println("Rows:            " + data.getInt(0x00280010));
			System.out.println("Columns:         " + data.getInt(0x00280011));
			System.out.println("Frames:          " + (data.has(0x00280008) ? data.getInt(0x00280008) : 1));
			System.out.println("Transfer syntax: " + data.getPixelDataTransferSyntax());
			BufferedImage frame = reader.read(0);
			// Drawing renders the samples through the frame's colour model (VOI window or LUT).
			BufferedImage rgb = new BufferedImage(frame.getWidth(), frame.getHeight(),
			        BufferedImage.TYPE_INT_RGB);
			rgb.createGraphics().drawImage(frame, 0, 0, null);
			ImageIO.write(rgb, "png", new File(args[1]));
		} catch (Exception e) {
			System.err.println(args[0] + ": " + e.getMessage());
			System.exit(1);
		}
	}
}
