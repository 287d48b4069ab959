package com.talletia.easypdfcloud;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Scanner;

/**
 * <p>Handles checking file type using file header</p>
 */
public class CheckFileType {

	/**
	 * <p>Checks if the file is a PDF file using the header </p>
	 * @param file - File object 
	 * @return true if the file is of PDF type
	 */
	public static boolean checkIfPDF(File file) {
		// Only the first line is tested, so the marker must appear before the first line break. An
		// empty file yields false.
		String checkline;
		int lineCount = 0;
		boolean isPDF = false;
		try {
			
			// The file is decoded as text with the platform default charset. Only the ASCII marker
			// "%PDF-" is compared, so the charset does not change the result.
			Scanner input = new Scanner(new FileReader(file));
			// only the first line is examined
			if (input.hasNextLine()) {
				checkline = input.nextLine();
				lineCount++;
				if (lineCount < 10) {
					if (checkline.contains("%PDF-")) {
						isPDF = true;
					}
				}
			}
			input.close();
		} catch (FileNotFoundException ex) {
			// a missing file is reported as not a PDF
		}
		return (isPDF);
	}

	/**
	 * Checks if the file starts with the ZIP header used by Microsoft Office documents
	 * @param file - File object 
	 * @return true if the first line contains the ZIP header
	 */
	public static boolean checkIFOfficeDoc(File file) {
		String checkline;
		int lineCount = 0;
		boolean isOfficeDoc = false;
		try {
			
			Scanner input = new Scanner(new FileReader(file));
			// An empty file never enters the loop and yields false.
			while (input.hasNextLine()) {
				checkline = input.nextLine();
				lineCount++;
				// Only the first line is tested. The loop breaks as soon as a second line has been
				// read.
				if (lineCount <= 1) {
					if (checkline.contains("PK")) {
						isOfficeDoc = true;
					}
				} else {
					break;
				}
			}
			input.close();
		} catch (FileNotFoundException ex) {
			// a missing file is reported as not an Office document
		}
		return (isOfficeDoc);
	}

	/**
	 * Checks if the file is an RTF file using the header
	 * @param file - File object 
	 * @return true if the file is of type RTF
	 */
	public static boolean checkIfRTF(File file) {
		String checkline;
		int lineCount = 0;
		boolean isRTF = false;
		try {
			
			Scanner input = new Scanner(new FileReader(file));
			while (input.hasNextLine()) {
				checkline = input.nextLine();
				lineCount++;
				if (lineCount <= 1) {
					// This is the Java-escaped form of the literal text {\rtf1\ and may occur
					// anywhere in the first line.
					if (checkline.contains("{\\rtf1\\")) {
						isRTF = true;
					}
				} else {
					break;
				}
			}
			input.close();
		} catch (FileNotFoundException ex) {
			// a missing file is reported as not an RTF file
		}
		return (isRTF);
	}
}
