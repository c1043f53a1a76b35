/*
 * Checks the interpreter behind the ThereAddressR2R16 class from the outside by writing small
 * programs to temporary files, running each in a child JVM and comparing the lines it prints. A
 * program file holds declarations up to a first END, instructions up to a second END, then input
 * values that READ consumes. The cases cover address assignment, 16-bit arithmetic, loads and
 * stores, branches, calls, the stack and input handling.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Each case starts the program in its own JVM, as a user does: the class keeps its state in
// static fields, so two runs can't share one.
public class ThereAddressR2R16Test {

	/**
	 * Printed with no line break, so runFile must strip this prefix before splitting, or the first
	 * value would share a line with it.
	 */
	static final String PROMPT = "Enter the program file name: ";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// Types the file's name at the prompt and returns the lines printed after it, stderr included.
	List<String> runFile(String filename) throws Exception {
		// Sending output to a file means no pipe has to be drained while waitFor blocks.
		File out = tmp.newFile();
		// The child reuses the test JVM's java binary and class path so it finds the same compiled
		// class.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "ThereAddressR2R16");
		pb.redirectErrorStream(true).redirectOutput(out);
		Process p = pb.start();
		p.getOutputStream().write((filename + "\n").getBytes(StandardCharsets.UTF_8));
		// Closing stdin gives the program end of input right after the file name.
		p.getOutputStream().close();
		// A program that never reaches STOP is killed here so it can't outlive the test.
		if (!p.waitFor(10, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new AssertionError("no STOP within 10 s");
		}
		String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.startsWith(PROMPT));
		text = text.substring(PROMPT.length());
		// Checking for empty text first avoids a list holding one empty string, since split would
		// return that; \R matches both \n and \r\n.
		return text.isEmpty() ? Arrays.asList() : Arrays.asList(text.split("\\R"));
	}

	List<String> run(String program) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), program.getBytes(StandardCharsets.UTF_8));
		return runFile(f.getPath());
	}

	@Test
	public void runsTheReadmeExample() throws Exception {
		// Resolved against the working directory, so tests must run from the project root.
		assertEquals(Arrays.asList("14", "42", "14"), runFile("examples/sum.txt"));
	}

	@Test
	public void missingFilePrintsTheError() throws Exception {
		// The temp root exists but this file is never created.
		List<String> out = runFile(tmp.getRoot() + "/no-such-file.txt");
		assertEquals("An error occurred.", out.get(0));
		assertTrue(out.get(1).startsWith("java.io.FileNotFoundException"));
	}

	@Test
	public void declarationsGetAddressesInOrder() throws Exception {
		// Addresses are expected in declaration order from 0: p at 0, x at 1, arr at 2..4, z at 5.
		// So p holds 2, GETI 4 reads arr's unset third word 0, and GETI 3 reads 5.
		assertEquals(Arrays.asList("2", "7", "5", "0", "9", "5"), run(
				"p    1 arr   // a later name: p holds arr's address\n"
				+ "x    1 7\n"
				+ "arr  3 4 5    // arr[2] is 0\n"
				+ "z    1 9\n"
				+ "END\n"
				+ "GETV $a0 p\nPRNT\nGETV $a0 x\nPRNT\nLA $a0 z\nPRNT\n"
				+ "GETI $a0 4\nPRNT\nGETV $a0 z\nPRNT\nGETI $a0 3\nPRNT\nSTOP\nEND\n"));
	}

	@Test
	public void computes() throws Exception {
		assertEquals(Arrays.asList("7", "4", "10", "-21", "-2", "1", "-3", "7", "-7"), run("END\n"
				+ "LI $t7 1\nLI $t9 2\nLI $gp 4\nADD $a0 $t7 $t9\nADD $a0 $a0 $gp\nPRNT\n"
				+ "LI $t0 7\nLI $t1 -3\n"
				+ "ADD $a0 $t0 $t1\nPRNT\nSUB $a0 $t0 $t1\nPRNT\nMUL $a0 $t0 $t1\nPRNT\n"
				+ "DIV $a0 $t0 $t1\nPRNT\nREM $a0 $t0 $t1\nPRNT\nADDI $a0 $t0 -10\nPRNT\n"
				+ "MOVE $a0 $t0\nPRNT\nNEG $a0\nPRNT\nSTOP\nEND\n"));
	}

	@Test
	public void resultsAreCutTo16Bits() throws Exception {
		// 32767 + 1 wraps to -32768, and 300 × 300 = 90000 becomes 90000 − 65536 = 24464.
		assertEquals(Arrays.asList("-32768", "24464"), run("END\n"
				+ "LI $a0 32767\nADDI $a0 $a0 1\nPRNT\n"
				+ "LI $t0 300\nMUL $a0 $t0 $t0\nPRNT\nSTOP\nEND\n"));
	}

	@Test
	public void zeroDivisorAndWideImmediateEndTheRun() throws Exception {
		// The "1" printed before the zero division must still appear.
		List<String> out = run("END\nLI $a0 1\nPRNT\nDIV $a0 $a0 $zero\nPRNT\nSTOP\nEND\n");
		assertEquals("1", out.get(0));
		assertTrue(out.get(1), out.get(1).contains("java.lang.ArithmeticException"));

		// 40000 lies outside -32768..32767.
		out = run("END\nADDI $a0 $a0 40000\nPRNT\nSTOP\nEND\n");
		assertTrue(out.get(0), out.get(0).contains("java.lang.NumberFormatException"));
	}

	@Test
	public void loadsAndStores() throws Exception {
		// x sits at 0 and arr at 1..3, so LA gives 1, GET with offset 2 reads address 3 (30), and
		// GET $t1 arr reads arr + 1 (20).
		assertEquals(Arrays.asList("1", "30", "20", "5", "6", "7", "8"), run(
				"x   1\narr 3 10 20 30\nEND\n"
				+ "LA $t0 arr\nMOVE $a0 $t0\nPRNT\n"
				+ "GET $a0 $t0 2\nPRNT\n"
				+ "LI $t1 1\nGET $a0 $t1 arr\nPRNT\n"
				+ "LI $t2 5\nPUT $t2 $t0 0\nGETI $a0 1\nPRNT\n"
				+ "LI $t2 6\nPUTI $t2 0\nGETV $a0 x\nPRNT\n"
				+ "LI $t2 7\nPUTV $t2 arr\nGETR $a0 $t0\nPRNT\n"
				+ "LI $t2 8\nPUTR $t2 $t0\nGET $a0 $zero arr\nPRNT\nSTOP\nEND\n"));
	}

	@Test
	public void branches() throws Exception {
		// With $t0 = 3 and $t1 = 5, every branch to bad must fall through, and the countdown
		// prints 3, 2, 1.
		assertEquals(Arrays.asList("3", "2", "1", "7"), run("END\n"
				+ "        LI   $t0 3\n        LI   $t1 5\n"
				+ "        GOTO fwd\n        STOP\n"
				+ "fwd:    BLT  $t1 $t0 bad\n        BGE  $t0 $t1 bad\n"
				+ "        BEQ  $t0 $t1 bad\n        BNE  $t0 $t0 bad\n"
				+ "        BLT  $t0 $t1 lt\n        STOP\n"
				+ "lt:     BGE  $t1 $t0 ge\n        STOP\n"
				+ "ge:     BNE  $t0 $t1 ne\n        STOP\n"
				+ "ne:     BEQ  $t0 $t0 count\n        STOP\n"
				+ "count:  MOVE $a0 $t0\n"
				+ "back:\n        PRNT\n        ADDI $a0 $a0 -1\n        BNEZ $a0 back\n"
				+ "        BLTZ $a0 bad\n        BGEZ $a0 zero\n        STOP\n"
				+ "zero:   BEQZ $a0 z\n        STOP\n"
				+ "z:      LI   $t2 -1\n        BEQZ $t2 bad\n        BGEZ $t2 bad\n"
				+ "        BLTZ $t2 end\n        STOP\n"
				+ "end:    LI   $a0 7\n        PRNT\n        STOP\n"
				+ "bad:    LI   $a0 -99\n        PRNT\n        STOP\nEND\n"));
	}

	@Test
	public void labelCountsExpandedWords() throws Exception {
		// PUSH is two words, so "next" is word 4; counted by lines it would be the STOP.
		assertEquals(Arrays.asList("5"), run("END\n"
				+ "PUSH $zero\nGOTO next\nSTOP\nnext: LI $a0 5\nPRNT\nSTOP\nEND\n"));
	}

	@Test
	public void nestedCallSavesReturnAddress() throws Exception {
		// outer saves $ra on the stack because the JNS to inner is expected to overwrite it.
		assertEquals(Arrays.asList("2", "3"), run("END\n"
				+ "        LI   $a0 1\n        JNS  outer\n        PRNT\n        STOP\n"
				+ "outer:  PUSH $ra\n        ADDI $a0 $a0 1\n        PRNT\n"
				+ "        JNS  inner\n        POP  $ra\n        JR\n"
				+ "inner:  ADDI $a0 $a0 1\n        JR\nEND\n"));
	}

	@Test
	public void stackStartsAt2000AndIsLastInFirstOut() throws Exception {
		// After two pushes the second value is read at 2002, so pushes fill addresses above 2000.
		assertEquals(Arrays.asList("2000", "2", "2", "1", "2000"), run("END\n"
				+ "MOVE $a0 $sp\nPRNT\nLI $t0 1\nLI $t1 2\nPUSH $t0\nPUSH $t1\n"
				+ "GETI $a0 2002\nPRNT\nPOP $a0\nPRNT\nPOP $a0\nPRNT\n"
				+ "MOVE $a0 $sp\nPRNT\nSTOP\nEND\n"));
	}

	@Test
	public void readsInputAndStops() throws Exception {
		// The PRNT after STOP must not run.
		assertEquals(Arrays.asList("-5", "12"), run("END\n"
				+ "READ\nMOVE $a0 $v0\nPRNT\nREAD\nMOVE $a0 $v0\nPRNT\nSTOP\nPRNT\nEND\n-5\n12\n"));
	}

	@Test
	public void commentsBlanksAndTabsAreSkipped() throws Exception {
		// x's initial word is 2 and the input supplies 1, so the sum printed is 3.
		assertEquals(Arrays.asList("3"), run("// header\n\n"
				+ "\tx 1 2   // two\nEND   // declarations\n"
				+ "  \t\nREAD // $v0 = 1\nGETV $t0 x\nADD $a0 $v0 $t0\t\nPRNT\nSTOP\nEND \n"
				+ "1  // first value\n"));
	}
}
