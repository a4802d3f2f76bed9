/*
 * Example: reads a VUnit export JSON file into VUnitTests and prints one line per test.
 */
import com.evrolia.hdt.epl.gson.GsonUtils;
import com.evrolia.hdt.epl.vunit.Location;
import com.evrolia.hdt.epl.vunit.VUnitTest;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Command-line example that reads a VUnit export file and prints one summary line per test to
 * standard output.
 */
public class VUnitTests {

	/**
	 * Exactly one argument, the path of the JSON export, is expected. Any other count prints the
	 * usage line and exits with status 1.
	 */
	public static void main(String[] args) {
		if (args.length != 1) {
			System.err.println("usage: java VUnitTests.java <vunit-export.json>");
			System.exit(1);
		}
		List<VUnitTest> tests;
		try (Reader reader = Files.newBufferedReader(Path.of(args[0]))) {
			// The anonymous TypeToken subclass keeps the element type List<VUnitTest>, which
			// erasure would otherwise lose, so Gson can build VUnitTest values through its
			// AutoValue support.
			tests = GsonUtils.createGsonWithAutoValueSupport().fromJson(reader, new TypeToken<List<VUnitTest>>() {}.getType());
		} catch (IOException | JsonParseException e) {
			System.err.println("cannot read " + args[0] + ": " + e);
			System.exit(1);
			// The return after System.exit is never reached, but it lets the compiler treat tests
			// as definitely assigned in the loop below.
			return;
		}
		for (VUnitTest test : tests) {
			StringBuilder line = new StringBuilder(test.name());
			Location location = test.location();
			if (location != null) {
				// If location is null, this part is skipped. Example: name "t1", file "a.vhd",
				// offset 10 and length 5 print as "t1  a.vhd:10+5".
				line.append("  ").append(location.fileName()).append(':').append(location.offset()).append('+').append(location.length());
			}
			if (test.attributes() != null) {
				line.append("  ").append(test.attributes().att());
			}
			System.out.println(line);
		}
	}
}
