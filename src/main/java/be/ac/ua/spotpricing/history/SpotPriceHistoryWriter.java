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

		try {
			// The path is plain concatenation, so outputFolder must end with a separator, e.g.
			// "output/linux/eu-west/" + "eu-west-1.linux.m1.small.csv".
			new File(outputFolder).mkdirs();
			CsvWriter writer = new CsvWriter(outputFolder + fileName);
			// One row per record, date then price, in list order.
			for (SpotPriceRecord pair : value) {
				writer.write(pair.getDate());
				writer.write(pair.getPrice());
				writer.endRecord();
			}
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println("\t- " + outputFolder + fileName + " written");

	}
}
