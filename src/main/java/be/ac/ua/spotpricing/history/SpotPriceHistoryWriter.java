package be.ac.ua.spotpricing.history;

import com.csvreader.CsvWriter;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Helper class to write spotpice history to a csv file (one per EC2 instance
 * type)
 */
public class SpotPriceHistoryWriter {

	/**
	 * <p>
	 * Write the recorded spot price to a csv file
	 * </p>
	 * <p>
	 * First column contains the timestamp of the recorded spot price
	 * </p>
	 * <p>
	 * Second column contains the recoded spot price
	 * </p>
	 */
	public void toFile(String outputFolder, String fileName,
			List<SpotPriceRecord> value) {

		CsvWriter writer = null;
		try {
			// The path is plain concatenation, so outputFolder must end with a separator, e.g.
			// "output/linux/eu-west/" + "eu-west-1.linux.m1.small.csv".
			new File(outputFolder).mkdirs();
			writer = new CsvWriter(outputFolder + fileName);
			// One row per record, date then price, in list order.
			for (SpotPriceRecord pair : value) {
				writer.write(pair.getDate());
				writer.write(pair.getPrice());
				writer.endRecord();
			}
			System.out.println("\t- " + outputFolder + fileName + " written");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null)
				writer.close();
		}

	}
}
