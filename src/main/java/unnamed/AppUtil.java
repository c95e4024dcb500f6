/*
 * Static helpers for the UI: hex and date/time formatting, alert display, UTF-8 encoding,
 * order-independent hashing of two 32-byte keys, and loading images from the application's
 * resources. Images come from one packed resource. Its offset table is read once at class load
 * into intOffsets. getImage then reads one slice per index on first use and keeps the decoded
 * Image in imageCache. The static initializer sets resourceClass before calling loadImageIndex,
 * which reads through it.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class AppUtil {

	/**
	 * Used only as the object on which getResourceAsStream is called; the packed data path starts
	 * with "/", so it is resolved from the root rather than relative to a package.
	 */
	public static Class resourceClass;

	private static String dataFile = "/data.bfs";

	/**
	 * Absolute byte offsets into dataFile; entry i spans intOffsets[i] up to intOffsets[i+1], so
	 * the last value only marks an end and usable indices are 0 to count-2. May stay null if
	 * reading the index fails before it is allocated.
	 */
	public static int[] intOffsets = null;
	/**
	 * Decoded images by entry index, filled lazily by getCachedImage; allocated with the same
	 * length as intOffsets.
	 */
	public static Image[] imageCache;

	public final static String[] dayNames = { "Sunday", "Monday", "Tuesday",
			"Wednesday", "Thursday", "Friday", "Saturday" };

	public final static String[] monthNames = { "January", "February", "March",
			"April", "May", "June", "July", "August", "September", "October",
			"November", "December" };

	static {
		try {
			resourceClass = Class.forName("java.io.IOException");
		} catch (ClassNotFoundException ex) {
		}

		// Runs after resourceClass is set, since the index is read through it.
		loadImageIndex();
	}

	/**
	 * Writes two hex digits per byte with a space after every second byte, giving groups of four
	 * digits; byte i starts at char 2i + i/2. For bytes 12 34 56 the length is 2*3 + 3/2 = 7,
	 * giving "1234 56". An even count drops the trailing space, so four bytes give 8 + 2 - 1 = 9
	 * chars, "1234 5678".
	 */
	public final static String toHex(byte[] data) {
		int length = data.length;
		if (length == 0) {
			return "";
		}
		int isOdd = length & 1;
		int hexLength = isOdd == 0 ? (length << 1) + (length >> 1) - 1
				: (length << 1) + (length >> 1);
		char[] hex = new char[hexLength];
		int i = 0;
		// The last byte is handled after the loop so it never gets a trailing space.
		for (; i < length - 1; i++) {
			int offset = (i << 1) + (i >> 1);
			hex[offset] = hexDigits[(data[i] & 0xF0) >> 4];
			offset++;
			hex[offset] = hexDigits[data[i] & 0x0F];
			if ((i & 1) != 0) {
				offset++;
				hex[offset] = ' ';
			}
		}
		int offset = (i << 1) + (i >> 1);
		hex[offset] = hexDigits[(data[i] & 0xF0) >> 4];
		offset++;
		hex[offset] = hexDigits[data[i] & 0x0F];
		return new String(hex);
	}

	public final static char[] hexDigits = "0123456789ABCDEF".toCharArray();

	// Hashes both arrays, the one with the smaller first differing byte first.
	public final static byte[] hashOrdered(byte[] a, byte[] b) {
		HashDigest digest = new HashDigest();
		// Only the first 32 bytes are compared, so both arrays need at least 32. Bytes compare as
		// signed values, so 0x80 (-128) sorts before 0x01. Swapping a and b yields the same
		// digest, and equal prefixes fall back to a then b.
		for (int i = 0; i < 32; i++) {
			int d = a[i] - b[i];
			if (d != 0) {
				if (d < 0) {
					digest.update(a);
					digest.update(b);
				} else {
					digest.update(b);
					digest.update(a);
				}
				return digest.getDigestBytes();
			}
		}
		digest.update(a);
		digest.update(b);
		return digest.getDigestBytes();
	}

	public final static Image loadImage(String resourceName) {
		// Reads the whole resource into memory before decoding it as an image.
		byte[] data = readResource(resourceName);
		return Image.createImage(data, 0, data.length);
	}

	private static byte[] readResource(String resourceName) {
		InputStream r = resourceClass.getResourceAsStream(resourceName);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			int i;
			// Reads one byte at a time until end of stream; an IOException ends the loop and
			// whatever was read so far is returned.
			while ((i = r.read()) >= 0) {
				out.write(i);
			}
			r.close();
		} catch (IOException e) {
		}
		return out.toByteArray();
	}

	/**
	 * Two-digit 24-hour clock, e.g. 9:05 becomes "09:05".
	 */
	public static String formatHourMinute(long ts) {
		Calendar date = Calendar.getInstance();
		date.setTime(new Date(ts));
		int hr = date.get(Calendar.HOUR_OF_DAY);
		int min = date.get(Calendar.MINUTE);
		return padTwoDigits(hr) + ":" + padTwoDigits(min);
	}

	/**
	 * Values 0 to 9 gain one leading zero (7 -> "07"); 10 and above are printed unchanged (123 ->
	 * "123").
	 */
	private static String padTwoDigits(int i) {
		if (i < 10) {
			return new StringBuffer().append("0").append(i).toString();
		}
		return new StringBuffer().append("").append(i).toString();
	}

	/**
	 * Turns milliseconds into mm:ss, or hh:mm:ss once there is at least one hour; the long is cast
	 * to int first, so the input must fit in an int. Example: 3,725,000 ms -> 3725 s -> k=1 with
	 * 125 s left -> m=2, j=5 -> "01:02:05"; 65,000 ms gives "01:05". Hours are not capped at 24.
	 */
	public static String formatDuration(long l) {
		int i = (int) l;
		int j = i / 1000;
		int k = j / 3600;
		j -= k * 3600;
		int m = j / 60;
		j -= m * 60;
		String s = new StringBuffer().append(padTwoDigits(m)).append(":")
				.append(padTwoDigits(j)).toString();
		if (k == 0) {
			return s;
		}
		return new StringBuffer().append(padTwoDigits(k)).append(":")
				.append(s).toString();
	}

	public static Alert showAlert(String title, String message,
			Displayable next) {
		// FOREVER keeps the alert up until the user dismisses it, after which the display switches
		// to next.
		Alert alert = new Alert(title, message, null, null);
		alert.setTimeout(Alert.FOREVER);
		MainController.display.setCurrent(alert, next);
		return alert;
	}

	public static void showMessage(String title, String text) {
		AlertHelper.showAlert(title, text);
	}

	public static void showTimedMessage(String title, String text) {
		AlertHelper.showAlert(title, text, Integer.MAX_VALUE);
	}

	public final static byte[] toUtf8Bytes(String s) {
		try {
			// If the UTF-8 encoding is rejected, the platform's default encoding is used instead.
			return s.getBytes("UTF-8");
		} catch (Throwable e) {
		}
		return s.getBytes();
	}

	/**
	 * Reads the header of dataFile: a count, then count offsets relative to the end of that
	 * header. With count 3 the header is 4 + 3*4 = 16 bytes, so a stored offset 0 becomes 16. Any
	 * failure is swallowed, possibly leaving the arrays unallocated or partly filled.
	 */
	private final static void loadImageIndex() {
		if (intOffsets == null) {
			try {
				DataInputStream inp = new DataInputStream(resourceClass
						.getResourceAsStream(dataFile));
				int count = inp.readInt();
				imageCache = new Image[count];
				intOffsets = new int[count];
				// stored offsets are relative to the end of the index header
				int rightEdge = 4 + count * 4;
				for (int i = 0; i < count; i++) {
					intOffsets[i] = (inp.readInt() + rightEdge);
				}
				inp.close();
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Opens dataFile afresh for every read and skips to the entry's start. On error the last
	 * allocated array is returned: one byte if the length could not be computed, otherwise an
	 * array of the entry's length that may be only partly filled.
	 */
	private static byte[] readImageBytes(int index) {
		byte[] data = new byte[1];
		try {
			DataInputStream resStream = new DataInputStream(resourceClass.getResourceAsStream(dataFile));
			int length = intOffsets[index + 1] - intOffsets[index];
			int offset = intOffsets[index];
			data = new byte[length];
			// skip and read may stop short of what they are asked for
			resStream.skipBytes(offset);
			resStream.readFully(data);
			resStream.close();
		} catch (Throwable e) {
		}
		return data;
	}

	public static Image getImage(int index) {
		return getCachedImage(index, true);
	}

	/**
	 * With cache false the decoded image is returned but not stored. If reading or decoding
	 * throws, null is returned and nothing is cached, so the next call tries again.
	 */
	private static Image getCachedImage(int index, boolean cache) {
		Image i = imageCache[index];
		if (i == null) {
			try {
				byte[] data = readImageBytes(index);
				i = Image.createImage(data, 0, data.length);
				if (cache == true) {
					imageCache[index] = i;
				}
			} catch (Throwable e) {
			}
		}
		return i;
	}

	private final static String[] unitNames = { "Year", "Month", "Week", "Day", "Hour",
			"Minute", "Second" };

	private final static String[] unitNamesPlural = { "Years", "Months", "Weeks", "Days",
			"Hours", "Minutes", "Seconds" };

	private final static String[] unitAbbreviations = { "Y", "M", "W", "D", "H", "M", "S" };

	/**
	 * Milliseconds per unit, parallel to the name arrays above; a month is counted as 31 days and
	 * a year as 365.
	 */
	private final static long[] unitMillis = { 3600000L * 24L * 365L,
			3600000L * 24L * 31L, 3600000L * 24L * 7L, 3600000L * 24L,
			3600000L, 60000L, 1000L };

	/**
	 * Builds "<weekday>, <day>. <month> <year>". DAY_OF_WEEK runs from 1 (Sunday) to 7, hence the
	 * -1; MONTH is already 0-based.
	 */
	public final static String formatLongDate(long millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(millis));
		String day = dayNames[calendar.get(Calendar.DAY_OF_WEEK) - 1];
		String month = new StringBuffer().append(monthNames[calendar.get(Calendar.MONTH)])
				.append(" ").toString();
		String date = new StringBuffer().append(calendar.get(Calendar.DAY_OF_MONTH))
				.append(". ").toString();
		String year = Integer.toString(calendar.get(Calendar.YEAR));
		return new StringBuffer().append(day).append(", ").append(date).append(
				month).append(year).toString();
	}

	/**
	 * Supports only the two patterns tested below; any other Settings.dateFormat yields an empty
	 * string. MONTH is 0-based, hence the +1.
	 */
	public final static String formatShortDate(long mSecs) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(mSecs));
		if (Settings.dateFormat.equals("yyyy-mm-dd")) {
			return new StringBuffer().append(calendar.get(Calendar.YEAR))
					.append("-").append(
							padTwoDigits(calendar.get(Calendar.MONTH) + 1))
					.append("-").append(
							padTwoDigits(calendar.get(Calendar.DAY_OF_MONTH)))
					.toString();
		} else {
			if (Settings.dateFormat.equals("dd.mm.yy")) {
				// substring(2) keeps the last two digits of a four-digit year.
				String year = Integer.toString(calendar.get(Calendar.YEAR));
				return new StringBuffer().append(
						padTwoDigits(calendar.get(Calendar.DAY_OF_MONTH))).append(
						".").append(
						padTwoDigits(calendar.get(Calendar.MONTH) + 1))
						.append(".").append(year.substring(2)).toString();
			}
		}
		return "";
	}

	/**
	 * Produces the same output as formatHourMinute.
	 */
	public static String formatTimeOfDay(long l) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(l));
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		String result = new StringBuffer().append(padTwoDigits(hour)).append(
				":").append(padTwoDigits(minute)).toString();
		return result;
	}

}
