/*
 * Loads a small three-address assembly program from a text file and runs it on an emulated
 * 32-register machine. The file holds three sections, the first two each closed by an END line:
 * variable declarations, instructions, then integer input values for READ. loader() lays out
 * variables and their initial values in data, expands pseudo-instructions, resolves labels and
 * variable names to addresses and packs each instruction into one int in program. interpreter()
 * then fetches and decodes those words until STOP. All state is static and shared, so main calls
 * initialize(), then loader(), then interpreter(), in that order.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Scanner;

// The size of an instruction is 32-bit:
// 6-bit opcode, 5-bit destination, 5-bit SRC1, 16-bit SRC2/immediate.
// Program and code are managed via ArrayList and Hashtable.

public class ThereAddressR2R16 {
	
	/**
	 * Encoded words, one per base instruction after pseudo-instruction expansion; the interpreter
	 * indexes it directly by IP.
	 */
	static int[] program = new int[2000];
	/**
	 * Word-addressed memory: declared variables start at index 0, and the stack starts at tos, so
	 * the first PUSH writes index 2001.
	 */
	static int[] data = new int[4000];
	static int[] input = new int[1000];
	/**
	 * Counts expanded instructions while the code section is read so labels get final addresses,
	 * then is reset and reused as the write index during encoding.
	 */
	static short programPtr = 0;
	/**
	 * Advanced by each declaration's size to assign addresses, then reset and reused as the write
	 * index for initial values.
	 */
	static short dataPtr = 0;
	/**
	 * Write index while input lines are loaded; reset to 0 afterwards so READ consumes values in
	 * file order.
	 */
	static short inputPtr = 0;
	/**
	 * During execution it already points at the next instruction, because the fetch increments it
	 * before the instruction runs.
	 */
	static int IP = 0;    // Instruction Pointer
	/**
	 * Initial $sp; the stack grows upward because PUSH increments $sp before storing.
	 */
	static short tos = 2000;
	
	// Base operations; the index in this array is the opcode.
	// Pseudo operations (MOVE, NEG, GETR, PUTR, GETI, PUTI, GETV, PUTV,
	// BEQZ, BNEZ, BGEZ, BLTZ, POP, PUSH, LA) are expanded by the loader.
	static String[] operations = {"LI", "ADDI", "ADD", "SUB", "MUL", "DIV", "REM",
		                          "GET", "PUT", "GOTO", "BEQ", "BNE", "BGE", "BLT",
		                          "JNS", "JR",
		                          "READ", "PRNT", "STOP"};
	
	/**
	 * Position gives the register number, and the 32 entries fit the 5-bit dest and opn1 fields.
	 */
	static String[] registers = {"$zero", "$at", "$v0", "$v1", "$a0", "$a1", "$a2", "$a3",
		                         "$t0", "$t1" , "$t2", "$t3", "$t4", "$t5", "$t6", "$t7",
			                     "$s0", "$s1" , "$s2", "$s3", "$s4", "$s5", "$s6",
			                     "$s7", "$t8" , "$t9", "$k0", "$k1", "$gp", "$sp", "$fp", "$ra"};
	static int lineNum = 0;
	/**
	 * Variable name to data offset, in declaration order.
	 */
	static Hashtable<String, Short> variables = new Hashtable<String, Short>();
	/**
	 * Label name to program index of the instruction it marks.
	 */
	static Hashtable<String, Short> labels = new Hashtable<String, Short>();		
	static Hashtable<String, Short> opcodes = new Hashtable<String, Short>();
	/**
	 * Base instructions as token arrays, in program order; encoded only when the code section's
	 * END is read.
	 */
	static ArrayList <String[]> codes = new ArrayList <String[]> ();
	static Hashtable<String, Short> regNumber = new Hashtable<String, Short>();
	static ArrayList <String[]> codes_ori = new ArrayList <String[]> ();
	/**
	 * Raw declaration tokens, kept until END so an initial value may name a variable declared
	 * later.
	 */
	static ArrayList <String[]> decls = new ArrayList <String[]> ();
	/**
	 * Values are held as ints, but the interpreter truncates arithmetic results to 16 bits.
	 */
	static int[] regValues = new int[32];
	
	/**
	 * A mnemonic's opcode and a register's number are their indexes in the arrays above.
	 */
	static void initialize() {
		for (short i = 0; i < operations.length; i ++) {
			opcodes.put(operations[i], i);
		}
		for (short i = 0; i < registers.length; i ++) {
			regNumber.put(registers[i], i);
		}
		regValues[regNumber.get("$sp")] = tos;
	}
	
	
	// 行过滤：制表符、空格分隔的各项以单个制表符连接，"//" 之后的注释忽略到行结尾
	static String scanner(String st) {
		// Example: "  ADD $t0 $t1  // sum" yields ADD, $t0 and $t1 joined by single tabs.
		String ln = new String();
		int len = st.length();
		int i = 0;
		boolean comment = false;
		boolean begining = true;
		while (i < len && comment == false) {
			while (i < len && (st.charAt(i) == ' ' || st.charAt(i) == '\t')) i ++;
			
			if (begining == false) ln += '\t';
			if (begining == true) begining = false;
			
			while (i < len && st.charAt(i) != ' ' && st.charAt(i) != '\t') {
				// A lone '/' is dropped and ends the current word, so "a/b" gives tokens a and b;
				// only "//" starts a comment.
				if (st.charAt(i) == '/') {
					// 忽略注释 -- 直到行尾
					if (i < len-1 && st.charAt(i+1) == '/') {
						comment = true;
						break;
					}
					i ++;
					break;
				}
				ln += st.charAt(i ++);
			}
		
		}
		
		// The tab is added before the next word is looked for, so trailing blanks or a comment
		// would leave one at the end, and "END // x" would not read as END.
		return ln.trim();
	}
	
	

	static void loader(String filename) {
		try {
	      File file = new File(filename);
	      Scanner myReader = new Scanner(file);
	      // 0 = declarations, 1 = instructions, 2 = input values; blank lines are skipped in every
	      // stage.
	      int stage = 0;
	      while (myReader.hasNextLine()) {
	    	  String rawline = myReader.nextLine();
	    	  lineNum ++;
	    	  String line = scanner(rawline);
	    	  if (line.isEmpty())
	    		  continue;
	    	  if (stage == 0) {
	    		  if (line.equals("END")) {
	    			  stage ++;
	    			  // Walking decls in the same order reproduces the offsets stored in
	    			  // variables. Example: "x 1 5", "arr 3 1 2", "p 1 arr" store 5 at 0, 1 2 0 at
	    			  // 1 to 3, and arr's address 1 at 4.
	    			  dataPtr = 0;
	    			  
	    			  // Initial values are written once all declarations are read
	    			  for (String[] obj : decls) {
	    				  int varType = Integer.parseInt(obj[1]);
	    				  if (varType == 1) {
	    					  if (obj.length >= 3) {
	    						  int varValue = 0;
	    						  try {
		    						  varValue = Integer.parseInt(obj[2]);
	    						  } catch (NumberFormatException e) {
	    							  // A non-numeric initial value of a one-word variable is read
	    							  // as another variable's name, and its address is stored.
	    							  varValue = variables.get(obj[2]);
	    						  }
		    					  data[dataPtr ++] = varValue;
	    					  } else {
	    						  data[dataPtr ++] = 0;
	    					  }
	    				  } else {
	    					  // Array values are taken by position; missing ones are zero and
	    					  // extras beyond the size are ignored.
	    					  for (int i = 0; i < varType; i ++)
	    						  if (2 + i < obj.length)
	    							  data[dataPtr ++] = Integer.parseInt(obj[2 + i]);
	    						  else
	    							  data[dataPtr ++] = 0;
	    				  }
	    			  }
	    			  
	    			  continue;
	    		  }
		    	  // scanner() leaves no trailing tab, so each token is a word.
		    	  String[] arrline = line.split("\\s", 0);
		    	  String varName = arrline[0];
		    	  // Only the address and size are recorded here; the initial values wait for END.
		    	  variables.put(varName, dataPtr);
		    	  int varType = Integer.parseInt(arrline[1]);
	    		  decls.add(arrline);
	    		  dataPtr += varType;
	    	  } else if (stage == 1) {
	    		  if (line.equals("END")) {
	    			  stage ++;
	    			  programPtr = 0;
	    			  
	    			  // Encode each instruction into a 32-bit word
	    			  for (String[] obj : codes) {
	    				  String opName = obj[0];
	    				  short opcode = opcodes.get(opName);
	    				  short dest = 0, opn1 = 0, opn2 = 0;
	    				  // Jumps and I/O take no destination register; every other base
	    				  // instruction names one in token 1.
	    				  if (opName.equals("GOTO") || opName.equals("JNS") || opName.equals("JR"))
	    					  dest = 0;
	    				  else if (opName.equals("READ")||opName.equals("PRNT")||opName.equals("STOP")) 
	    					  dest = 0;
	    				  else dest = regNumber.get(obj[1]);
	    				  // LI holds an immediate instead of a source register, so opn1 stays
	    				  // zero.
	    				  if (opName.equals("GOTO") || opName.equals("JNS") || opName.equals("JR") || opName.equals("LI") ||
	    					  opName.equals("READ") || opName.equals("PRNT") || opName.equals("STOP"))
	    				   	  opn1 = 0;
	    				  else opn1 = regNumber.get(obj[2]);
	    				  if (opName.equals("LI")) {
	    					  opn2 = 0;
	    					  try {
	    						  // A number or a variable name, which becomes that variable's
	    						  // address; LA expands to this form.
	    						  opn2 = Short.parseShort(obj[2]);
	    					  } catch (NumberFormatException e) {
	    					  	  opn2 = variables.get(obj[2]);
	    					  }
	    				  }
	    				  else if (opName.equals("GET") || opName.equals("PUT")) {
	    					  opn2 = 0;
	    					  try {
	    						  // The offset may also be a number or a variable name; at run
	    						  // time it is added to the base register.
	    						  opn2 = Short.parseShort(obj[3]);
	    					  } catch (NumberFormatException e) {
	    					  	  opn2 = variables.get(obj[3]);
	    					  }
	    				  }
	    				  else if (opName.equals("ADDI")) opn2 = Short.parseShort(obj[3]);
	    				  else if (opName.equals("GOTO") || opName.equals("JNS")) {
    						  // Labels are looked up only here, after every line is read, so
    						  // forward references work.
    						  opn2 = labels.get(obj[1]);
	    				  }
	    				  else if (opName.equals("BEQ") || opName.equals("BNE") || opName.equals("BGE") || opName.equals("BLT")) {
    						  opn2 = labels.get(obj[3]);
	    				  }
	    				  else if (opName.equals("ADD") || opName.equals("SUB") || opName.equals("MUL") || opName.equals("DIV") || opName.equals("REM"))
	    					  opn2 = regNumber.get(obj[3]);
	    				  // Fields are packed as opcode, dest, opn1 and the low 16 bits of opn2;
	    				  // the mask stops a negative immediate spilling into higher fields.
	    				  // Example: ADD $t0 $t1 $t2 gives 2*2^26 + 8*2^21 + 9*2^16 + 10 =
	    				  // 151584778.
	    				  int instr = opcode * (int) Math.pow(2 , 26) + dest * (int) Math.pow(2 , 21) + opn1 * (int) Math.pow(2 , 16) + (opn2 & 0x0000ffff);
	    				  program[programPtr ++] = instr;
	    			  }
	    			  
	    			  continue;
	    		  }
	    		  String[] arrline = line.split("\\s", 0);
	    		  // A first token ending in ':' is a label definition.
	    		  if (arrline[0].charAt(arrline[0].length() - 1) == ':') {
	    			  // The label takes the address of this line's first expanded instruction, or of the
	    			  // next line's when it stands alone. The shift drops the label token and blanks the
	    			  // last slot.
	    			  labels.put(arrline[0].substring(0, arrline[0].length() - 1), programPtr);
	    			  if (arrline.length == 1) continue;
	    			  for (int i = 0; i < arrline.length - 1; i ++) arrline[i] = arrline[i + 1];
	    			  arrline[arrline.length - 1] = "";
	    		  }
	    		  codes_ori.add(arrline);
	    		  String opName = arrline[0];
	    		  // Pseudo instructions are expanded into base instructions
	    		  if (opName.equals("MOVE")) {
	    			  // MOVE rd rs becomes rd = rs + $zero.
	    			  String[] newinstr = {"ADD", arrline[1], arrline[2], "$zero"};
	    			  codes.add(newinstr);
	    			  programPtr ++;
	    		  }
	    		  else if (opName.equals("NEG")) {
	    			  // NEG r becomes r = $zero - r.
	    			  String[] newinstr = {"SUB", arrline[1], "$zero", arrline[1]};
	    			  codes.add(newinstr);
	    			  programPtr ++;
	    		  }
	    		  else if (opName.equals("GETR")) {
	    			  // Register-indirect access: the address is the register's value plus offset
	    			  // 0.
	    			  String[] newinstr = {"GET", arrline[1], arrline[2], "0"};
	    			  codes.add(newinstr);
	    			  programPtr ++;
	    		  }
	    		  else if (opName.equals("PUTR")) {
	    			  String[] newinstr = {"PUT", arrline[1], arrline[2], "0"};
	    			  codes.add(newinstr);
	    			  programPtr ++;
	    		  }
	    		  else if (opName.equals("GETI")) {
	    			  // With $zero as base, the third token, a number or variable name, is the
	    			  // whole address.
	    			  String[] newinstr = {"GET", arrline[1], "$zero", arrline[2]};
	    			  codes.add(newinstr);
	    			  programPtr ++;
	    		  }
	    		  else if (opName.equals("PUTI")) {
	    			  String[] newinstr = {"PUT", arrline[1], "$zero", arrline[2]};
	    			  codes.add(newinstr);
	    			  programPtr ++;
	    		  }
	    		  else if (opName.equals("GETV")) {
	    			  String[] newinstr = {"GET", arrline[1], "$zero", arrline[2]};
	    			  codes.add(newinstr);
	    			  programPtr ++;
	    		  }
	    		  else if (opName.equals("PUTV")) {
	    			  String[] newinstr = {"PUT", arrline[1], "$zero", arrline[2]};
	    			  codes.add(newinstr);
	    			  programPtr ++;
	    		  }
	    		  else if (opName.equals("BEQZ")) {
	    			  String[] newinstr = {"BEQ", arrline[1], "$zero", arrline[2]};
	    			  codes.add(newinstr);
	    			  programPtr ++;
	    		  }
	    		  else if (opName.equals("BNEZ")) {
	    			  String[] newinstr = {"BNE", arrline[1], "$zero", arrline[2]};
	    			  codes.add(newinstr);
	    			  programPtr ++;
	    		  }
	    		  else if (opName.equals("BGEZ")) {
	    			  String[] newinstr = {"BGE", arrline[1], "$zero", arrline[2]};
	    			  codes.add(newinstr);
	    			  programPtr ++;
	    		  }
	    		  else if (opName.equals("BLTZ")) {
	    			  String[] newinstr = {"BLT", arrline[1], "$zero", arrline[2]};
	    			  codes.add(newinstr);
	    			  programPtr ++;
	    		  }
	    		  else if (opName.equals("POP")) {
	    			  // POP reads the top slot and then decrements $sp, mirroring PUSH so the last
	    			  // pushed value comes back first.
	    			  String[] newinstr1 = {"GET", arrline[1], "$sp", "0"};
	    			  codes.add(newinstr1);
	    			  programPtr ++;
	    			  String[] newinstr2 = {"ADDI", "$sp", "$sp", "-1"};
	    			  codes.add(newinstr2);
	    			  programPtr ++;
	    		  }
	    		  else if (opName.equals("PUSH")) {
	    			  // PUSH increments $sp before storing, so $sp always points at the top value.
	    			  String[] newinstr1 = {"ADDI", "$sp", "$sp", "1"};
	    			  codes.add(newinstr1);
	    			  programPtr ++;
	    			  String[] newinstr2 = {"PUT", arrline[1], "$sp", "0"};
	    			  programPtr ++;
	    			  codes.add(newinstr2);
	    		  }
	    		  else if (opName.equals("LA")) {
	    			  String[] newinstr = {"LI", arrline[1], arrline[2]};
	    			  codes.add(newinstr);
	    			  programPtr ++;
	    		  }
	    		  else {
	    			  // Base instructions pass through as written, including any "" left by the
	    			  // label shift.
	    			  codes.add(arrline);
	    			  programPtr ++;
	    		  }
	    	  } else {
	    		  // Input values for READ
	    		  int inValue = Short.parseShort(line);
	    		  // Parsed as short, so each input line holds one number from -32768 to 32767.
	    		  input[inputPtr ++] = inValue;
	    	  }
	      }
	      myReader.close();
	      inputPtr = 0;
	    } catch (FileNotFoundException e) {
	      System.out.println("An error occurred.");
	      e.printStackTrace();
	      // A missing file ends the program with status 1 before anything runs.
	      System.exit(1);
	    }
	}
	

	
	/**
	 * Fetch-decode-execute loop over program, starting at IP 0, until STOP.
	 */
	static void interpreter() {
		boolean stop = false;
		int instr = 0;
		short opcode = 0, opn1 = 0, opn2 = 0, dest = 0;
		while (stop == false) {
			instr = program[IP ++];
			// 6-bit opcode | 5-bit dest | 5-bit opn1 | 16-bit opn2
			opcode = (short)(instr >> 26);
			// Casting the low 16 bits to short sign-extends them, undoing the encoding mask:
			// 0xFFFF decodes back to -1.
			opn2 = (short)(instr & 0x0000ffff);
			instr = instr >> 16;
			opn1 = (short)(instr & 0x0000001f);
			instr = instr >> 5;
			dest = (short)(instr & 0x0000001f);
			instr = instr >> 5;
			switch (opcode) {
			case 0: regValues[dest] = opn2; break;					// LI
			// Results are truncated to 16 bits: 30000 + 10000 stores -25536.
			case 1: regValues[dest] = (short)(regValues[opn1] + opn2); break;	// ADDI
			case 2: regValues[dest] = (short)(regValues[opn1] + regValues[opn2]); break;	// ADD
			case 3: regValues[dest] = (short)(regValues[opn1] - regValues[opn2]); break;	// SUB
			case 4: regValues[dest] = (short)(regValues[opn1] * regValues[opn2]); break;	// MUL
			// Division truncates toward zero; a zero divisor throws ArithmeticException and ends
			// the run.
			case 5: regValues[dest] = (short)(regValues[opn1] / regValues[opn2]); break;	// DIV
			case 6: regValues[dest] = (short)(regValues[opn1] % regValues[opn2]); break;	// REM
			// Memory address is the base register's value plus the signed offset.
			case 7: regValues[dest] = data[regValues[opn1] + opn2]; break;					// GET
			case 8: data[regValues[opn1] + opn2] = regValues[dest]; break;					// PUT
			case 9: IP = opn2; break;									// GOTO
			// Branches compare the dest and opn1 registers and jump to the label address in opn2.
			case 10: if (regValues[dest] == regValues[opn1]) IP = opn2; break;		// BEQ
			case 11: if (regValues[dest] != regValues[opn1]) IP = opn2; break;		// BNE
			case 12: if (regValues[dest] >= regValues[opn1]) IP = opn2; break;		// BGE
			case 13: if (regValues[dest] < regValues[opn1]) IP = opn2; break;		// BLT
			// The saved IP already points past the JNS, so JR resumes at the following
			// instruction.
			case 14: regValues[regNumber.get("$ra")] = IP; IP = opn2; break;		// JNS
			case 15: IP = regValues[regNumber.get("$ra")]; break;				// JR -- jump back to $ra
			case 16: regValues[regNumber.get("$v0")] = input[inputPtr ++]; break;		// READ -- into $v0
			case 17: System.out.println(regValues[regNumber.get("$a0")]); break;	// PRNT -- prints $a0
			// The loop ends only here; an opcode without a case does nothing.
			case 18: stop = true; break;											// STOP
			default:
			}
		}
	}
	


	
	/**
	 * The first whitespace-free token typed on standard input is the program file name.
	 */
	public static void main(String[] args) {
		initialize();
		Scanner in = new Scanner(System.in);
		System.out.print("Enter the program file name: ");
		String filename = in.next();
		in.close();
		loader(filename);
		interpreter();
	}
}
