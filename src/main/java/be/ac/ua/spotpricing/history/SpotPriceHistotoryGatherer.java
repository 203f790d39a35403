package be.ac.ua.spotpricing.history;

import static be.ac.ua.spotpricing.history.ApplicationConstants.AWS_CREDENTIALS_FILE;
import static be.ac.ua.spotpricing.history.ApplicationConstants.ENDPOINT_AP_SOUTHEAST;
import static be.ac.ua.spotpricing.history.ApplicationConstants.ENDPOINT_EU_WEST;
import static be.ac.ua.spotpricing.history.ApplicationConstants.ENDPOINT_US_EAST;
import static be.ac.ua.spotpricing.history.ApplicationConstants.ENDPOINT_US_WEST;
import static be.ac.ua.spotpricing.history.ApplicationConstants.OUTPUT_FOLDER_AP_SOUTHEAST;
import static be.ac.ua.spotpricing.history.ApplicationConstants.OUTPUT_FOLDER_EU_WEST;
import static be.ac.ua.spotpricing.history.ApplicationConstants.OUTPUT_FOLDER_LINUX;
import static be.ac.ua.spotpricing.history.ApplicationConstants.OUTPUT_FOLDER_US_EAST;
import static be.ac.ua.spotpricing.history.ApplicationConstants.OUTPUT_FOLDER_US_WEST;
import static be.ac.ua.spotpricing.history.ApplicationConstants.OUTPUT_FOLDER_WINDOWS;
import static be.ac.ua.spotpricing.history.ApplicationConstants.OUTPUT_OS_NAME_LINUX;
import static be.ac.ua.spotpricing.history.ApplicationConstants.OUTPUT_OS_NAME_WINDOWS;
import static be.ac.ua.spotpricing.history.ApplicationConstants.OUTPUT_REGION_NAME_AP_SOUTHEAST;
import static be.ac.ua.spotpricing.history.ApplicationConstants.OUTPUT_REGION_NAME_EU_WEST;
import static be.ac.ua.spotpricing.history.ApplicationConstants.OUTPUT_REGION_NAME_US_EAST;
import static be.ac.ua.spotpricing.history.ApplicationConstants.OUTPUT_REGION_NAME_US_WEST;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.PropertiesCredentials;
import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.DescribeSpotPriceHistoryRequest;
import com.amazonaws.services.ec2.model.DescribeSpotPriceHistoryResult;
import com.amazonaws.services.ec2.model.SpotPrice;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gather spot price history of Windows and Linux EC2 instance in Amazon's
 * public regions:
 * <p>
 * <ul>
 * <li>US-EAST</li>
 * <li>US-West</li>
 * <li>EU-West</li>
 * <li>AP-Southeast</li>
 * </ul>
 * </p>
 */
public class SpotPriceHistotoryGatherer {

	/**
	 * One client serves every region; its endpoint is reset before each region's calls, so those
	 * calls must not run concurrently.
	 */
	private AmazonEC2Client ec2;
	/**
	 * Built once and reused for every region; only product descriptions filter the query, with no
	 * time range or instance type.
	 */
	private DescribeSpotPriceHistoryRequest req_windows;
	private DescribeSpotPriceHistoryRequest req_linux;

	private SpotPriceHistoryWriter writer;

	/**
	 * Main method
	 */
	public static void main(String[] args) {
		System.out.println("=============================================");
		System.out.println("Spot Price History Gatherer for EC2 instances");
		System.out.println("=============================================\n");
		SpotPriceHistotoryGatherer spotPriceHistoryGatherer = new SpotPriceHistotoryGatherer(
				AWS_CREDENTIALS_FILE);


		spotPriceHistoryGatherer.gatherSpotPriceHistory();

		System.out.println("==================Finished===================");
	}

	/**
	 * <p>
	 * Create object for collecting Spot Price Instance's history of EC2.
	 * </p>
	 * 
	 * @param credentialsFile
	 *            Properties file with AccessKey and SecretAccessKey
	 */
	public SpotPriceHistotoryGatherer(String credentialsFile) {

		// create AmazonEC2 client
		try {
			// A relative resource name resolves against this class's package on the classpath.
			AWSCredentials awsCredentials = new PropertiesCredentials(
					SpotPriceHistotoryGatherer.class.getResourceAsStream(credentialsFile));
			this.ec2 = new AmazonEC2Client(awsCredentials);

			// creat request for windows history
			req_windows = new DescribeSpotPriceHistoryRequest();
			List<String> windows_list = new ArrayList<String>();
			windows_list.add(ApplicationConstants.OS_NAME_WINDOWS);
			req_windows.setProductDescriptions(windows_list);

			// create request for linux history
			req_linux = new DescribeSpotPriceHistoryRequest();
			List<String> linux_list = new ArrayList<String>();
			linux_list.add(ApplicationConstants.OS_NAME_LINUX_SUSE);
			// SUSE and Linux/UNIX prices end up mixed in the same per-instance-type files.
			linux_list.add(ApplicationConstants.OS_NAME_LINUX_UNIX);
			req_linux.setProductDescriptions(linux_list);

			// create spot price history writer
			writer = new SpotPriceHistoryWriter();
		} catch (IOException e) {
			e.printStackTrace();
			// Exits on a credentials read failure, so no method ever runs with ec2, the requests
			// or writer left null.
			System.exit(1);
		}
	}

	/**
	 * Gather Spot Price instance's history of US-East, US-West, EU-West and
	 * AP-Southeast
	 */
	public void gatherSpotPriceHistory() {
		System.out.println("Gather US-East Spot price History [begin]");
		// Regions run one after another; each call repoints the shared client before querying.
		gatherRegionSpotPriceHistory(ENDPOINT_US_EAST, OUTPUT_FOLDER_US_EAST,
				OUTPUT_REGION_NAME_US_EAST);
		System.out.println("Gather US-East Spot price History [end]");

		System.out.println("Gather US-West Spot price History [begin]");
		gatherRegionSpotPriceHistory(ENDPOINT_US_WEST, OUTPUT_FOLDER_US_WEST,
				OUTPUT_REGION_NAME_US_WEST);
		System.out.println("Gather US-West Spot price History [end]");

		System.out.println("Gather EU-West Spot price History [begin]");
		gatherRegionSpotPriceHistory(ENDPOINT_EU_WEST, OUTPUT_FOLDER_EU_WEST,
				OUTPUT_REGION_NAME_EU_WEST);
		System.out.println("Gather EU-West Spot price History [end]");

		System.out.println("Gather AP-Southeast Spot price History [begin]");
		gatherRegionSpotPriceHistory(ENDPOINT_AP_SOUTHEAST, OUTPUT_FOLDER_AP_SOUTHEAST,
				OUTPUT_REGION_NAME_AP_SOUTHEAST);
		System.out.println("Gather AP-Southeast Spot price History [end]");
	}

	/**
	 * <p>
	 * Gather linux and windows spot price history in specified region
	 * </p>
	 * 
	 * @param regionEndpoint
	 *            String containing region endpoint (e.g.
	 *            ec2.eu-west-1.amazonaws.com)
	 * @param regionOutputFolder
	 *            Parent folder of output
	 * @param regionOutputName
	 *            Name to use in output files (e.g. eu-west-1, us-east-1, ...)
	 */
	private void gatherRegionSpotPriceHistory(String regionEndpoint,
			String regionOutputFolder, String regionOutputName) {

		// Must come before both requests so the Linux and Windows queries go to this region.
		ec2.setEndpoint(regionEndpoint);
		DescribeSpotPriceHistoryResult result;
		String outputFolder;

		// get Linux spot price history
		result = describeAllPages(req_linux);
		// e.g. "output/linux/" + "eu-west/" gives "output/linux/eu-west/".
		outputFolder = OUTPUT_FOLDER_LINUX + regionOutputFolder;
		processSpotPriceHistory(result, outputFolder, regionOutputName,
				OUTPUT_OS_NAME_LINUX);

		// get Windows spot price history
		result = describeAllPages(req_windows);
		outputFolder = OUTPUT_FOLDER_WINDOWS + regionOutputFolder;
		processSpotPriceHistory(result, outputFolder, regionOutputName,
				OUTPUT_OS_NAME_WINDOWS);
	}

	/**
	 * Send the request and follow each next-page token, so the result holds the records of every
	 * page in the order they came; the shared request itself is left without a token.
	 */
	private DescribeSpotPriceHistoryResult describeAllPages(
			DescribeSpotPriceHistoryRequest request) {
		DescribeSpotPriceHistoryResult result = ec2.describeSpotPriceHistory(request);
		String token = result.getNextToken();
		while (token != null && !token.isEmpty()) {
			DescribeSpotPriceHistoryResult page = ec2
					.describeSpotPriceHistory(request.clone().withNextToken(token));
			result.getSpotPriceHistory().addAll(page.getSpotPriceHistory());
			token = page.getNextToken();
		}
		return result;
	}

	/**
	 * <p>
	 * Process spot price history: write history to csv file
	 * </p>
	 * <p>
	 * One file for each instance type containing the recorded spot prices over
	 * time
	 * </p>
	 * 
	 * @param result
	 *            List of SpotPriceHistory
	 * @param outputFolder
	 *            Location where to store output (csv) file
	 * @param outputRegionName
	 *            Name of Amazon's region
	 * @param outputOsName
	 *            Name of operating system
	 */
	private void processSpotPriceHistory(DescribeSpotPriceHistoryResult result,
			String outputFolder, String outputRegionName, String outputOsName) {


		// Keys are instance types and each key becomes one CSV file; HashMap gives no fixed write
		// order across files.
		Map<String, List<SpotPriceRecord>> instanceMap = new HashMap<String, List<SpotPriceRecord>>();

		String instance, price, date;
		SpotPriceRecord pair;
		List<SpotPriceRecord> historyList;

		List<SpotPrice> history = result.getSpotPriceHistory();
		for (SpotPrice spotPrice : history) {
			instance = spotPrice.getInstanceType();
			price = spotPrice.getSpotPrice();
			date = getDateString(spotPrice.getTimestamp());

			pair = new SpotPriceRecord(date, price);
			// The first record of a type creates its list; later puts store the same list again.
			historyList = instanceMap.get(instance);
			if (historyList == null)
				historyList = new ArrayList<SpotPriceRecord>();
			// Records keep the order in which the response lists them.
			historyList.add(pair);
			instanceMap.put(instance, historyList);
		}

		String fileName;
		for (Map.Entry<String, List<SpotPriceRecord>> entry : instanceMap
				.entrySet()) {
			// e.g. "eu-west-1" + "linux" + "m1.small" gives "eu-west-1.linux.m1.small.csv".
			fileName = outputRegionName + "." + outputOsName + "."
					+ entry.getKey() + ".csv";
			writer.toFile(outputFolder, fileName, entry.getValue());
		}
	}

	/**
	 * Get date string of supplied date with format yyyy-MM-dd HH:mm:ss
	 */
	private String getDateString(Date date) {
		// Uses the JVM default time zone, so the same timestamp prints differently on machines set
		// to different zones; HH is the 24-hour clock.
		SimpleDateFormat formatterTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return formatterTime.format(date);
	}
}
