package kd.scmc.im;

import java.util.stream.Stream;

import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

/** Every job scenario of this module, run through the runner and checked against its expectations. */
class JobsTest {

	/**
	 * Each returned DynamicTest is reported as its own test.
	 */
	@TestFactory
	Stream<DynamicTest> jobs() throws Exception {
		return kd.bos.host.ScenarioTests.all(JobsTest.class);
	}
}
