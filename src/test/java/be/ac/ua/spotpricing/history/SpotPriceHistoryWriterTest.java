package be.ac.ua.spotpricing.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 2: write a list of date-price records to a CSV file
 */
public class SpotPriceHistoryWriterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final List<SpotPriceRecord> records = Arrays.asList(
			new SpotPriceRecord("2026-12-01 10:00:00", "0.027000"),
			new SpotPriceRecord("2026-12-01 09:30:00", "0.041000"));

	@Test
	public void writesRowsInListOrderIntoFolderThatDoesNotExistYet() throws Exception {
		String folder = tmp.getRoot() + "/output/linux/us-east/";
		new SpotPriceHistoryWriter().toFile(folder, "us-east-1.linux.m1.small.csv", records);
		assertEquals(Arrays.asList("2026-12-01 10:00:00,0.027000", "2026-12-01 09:30:00,0.041000"),
				Files.readAllLines(Paths.get(folder + "us-east-1.linux.m1.small.csv")));
	}

	@Test
	public void fileThatCannotBeWrittenIsReportedAndSkipped() throws Exception {
		// A plain file stands where the folder should be, so neither folder nor CSV can be made.
		File blocker = tmp.newFile("us-east");
		new SpotPriceHistoryWriter().toFile(blocker + "/", "us-east-1.linux.m1.small.csv", records);
		assertFalse(new File(blocker, "us-east-1.linux.m1.small.csv").exists());
	}
}
