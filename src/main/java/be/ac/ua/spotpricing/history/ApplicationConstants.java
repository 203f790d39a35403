/*
 * Holds the shared names used to gather spot price history for each region: the credentials
 * resource, the operating system filters sent with each request, the EC2 endpoints, and the folder
 * and name parts joined into output paths such as output/linux/eu-west/eu-west-1.linux.<instance
 * type>.csv.
 */
package be.ac.ua.spotpricing.history;

/**
 * Collection of constants used in this application
 */
public class ApplicationConstants {
	/**
	 * Read as a resource relative to the gatherer's package, so it must sit beside that class on
	 * the classpath.
	 */
	public static final String AWS_CREDENTIALS_FILE = "AwsCredentials.properties";

	// output
	// folders
	public static final String OUTPUT_FOLDER_LINUX = "output/linux/";
	/**
	 * Each folder ends in a slash because region folders are appended by plain concatenation.
	 */
	public static final String OUTPUT_FOLDER_WINDOWS = "output/windows/";
	// OS
	public static final String OS_NAME_WINDOWS = "Windows";
	public static final String OS_NAME_LINUX_SUSE = "SUSE Linux";
	/**
	 * Both Linux descriptions share one request, so their records merge into the same linux file
	 * per instance type.
	 */
	public static final String OS_NAME_LINUX_UNIX = "Linux/UNIX";
	public static final String OUTPUT_OS_NAME_WINDOWS = "windows";
	public static final String OUTPUT_OS_NAME_LINUX = "linux";
	// EU West
	public static final String OUTPUT_REGION_NAME_EU_WEST = "eu-west-1";
	public static final String OUTPUT_FOLDER_EU_WEST = "eu-west/";
	/**
	 * Set on the shared client before that region's requests.
	 */
	public static final String ENDPOINT_EU_WEST = "ec2.eu-west-1.amazonaws.com";
	// AP SouthEast
	public static final String OUTPUT_REGION_NAME_AP_SOUTHEAST = "ap-southeast-1";
	public static final String OUTPUT_FOLDER_AP_SOUTHEAST = "ap-southeast/";
	public static final String ENDPOINT_AP_SOUTHEAST = "ec2.ap-southeast-1.amazonaws.com";
	// US East
	public static final String OUTPUT_REGION_NAME_US_EAST = "us-east-1";
	public static final String OUTPUT_FOLDER_US_EAST = "us-east/";
	public static final String ENDPOINT_US_EAST = "ec2.us-east-1.amazonaws.com";
	// US West
	public static final String OUTPUT_REGION_NAME_US_WEST = "us-west-1";
	public static final String OUTPUT_FOLDER_US_WEST = "us-west/";
	public static final String ENDPOINT_US_WEST = "ec2.us-west-1.amazonaws.com";
}
