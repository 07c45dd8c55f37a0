/*
 * Opens the library and reader, prints reader details, runs every enrollment round, captures one
 * more template and prints Match, No match or the error code before closing the reader and then
 * the library.
 */
import com.galmevex.fps.Jmt101;

/**
 * Enrolls the finger on the reader, captures it once more and prints whether the two match.
 */
public class EnrollAndMatch {
	
	/**
	 * Any result other than E_OK prints the step name and code and exits with status 1, so each
	 * later step runs only after all earlier ones succeeded.
	 */
	private static void check(String step, int ret) {
		if (ret != Jmt101.E_OK) {
			System.out.println(step + " failed: " + ret);
			System.exit(1);
		}
	}
	
	public static void main(String[] args) {
		Jmt101 fp = new Jmt101();
		check("OpenLibrary", fp.OpenLibrary(""));
		check("OpenReader", Jmt101.OpenReader());
		System.out.println("SDK version: " + fp.GetSDKVersion());
		System.out.println("Vendor code: " + fp.GetVendorCode());
		System.out.println("Reader type: " + fp.GetReaderType());
		
		byte[] enrolled = new byte[Jmt101.TEMPLATE_SIZE];
		int[] enrolledSize = new int[1];
		for (int round = 1; round <= fp.GetEnrollPhaseCount(); round++) {
			// The first round passes an empty template with size 0; each round reads a copy of the
			// current template while writing the merged one into enrolled and enrolledSize.
			check("EnrollFinger", fp.EnrollFinger(enrolled.clone(), enrolledSize[0], enrolled, enrolledSize));
			System.out.println("Enroll round " + round + " done");
		}
		
		byte[] captured = new byte[Jmt101.TEMPLATE_SIZE];
		int[] capturedSize = new int[1];
		check("GetFinger", fp.GetFinger(captured, capturedSize));
		int ret = fp.MatchFinger(captured, capturedSize[0], enrolled, enrolledSize[0]);
		System.out.println(ret == Jmt101.E_OK ? "Match" : ret == Jmt101.E_NOMATCH ? "No match" : "MatchFinger failed: " + ret);
		
		Jmt101.CloseReader();
		fp.CloseLibrary();
	}
}
