package com.talletia.easypdfcloud;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.text.DecimalFormat;

/**
 * <p>
 * Holds the MetaData of the file
 * </p>
 * 
 */
public class FileMetadata {

	/**
	 * Location of files in the SD card
	 */
	private static final String APP_SD_PATH = "/Android/data/com.easypdf.doc/";
	private String fileName;
	private long fileSize;
	private long creationDate;
	private String fileExt;
	private String mimeType;
	private String fileDimension;
	private String fullfilePath;
	private long modifiedDate;
	private boolean unknown = false;
	/**
	 * The path is always external storage + APP_SD_PATH + fileName. The header checks below read
	 * from that path, not from anywhere else.
	 */
	public FileMetadata(String fileName, long fileSize, long dateCreated) {
		super();
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.creationDate = dateCreated;
		this.fileExt = "";
		this.mimeType = "";
		String storageInputDataPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + APP_SD_PATH;
		setFullfilePath(storageInputDataPath + fileName);
		// A name containing a dot takes its type from the text after the last dot, and the file is
		// not read. getMimeTypeFromExtension returns null for an extension it does not know, so
		// mimeType may be null here.
		if (fileName != null && fileName.lastIndexOf('.') >= 0) {
			String ext = fileName.substring(fileName.lastIndexOf('.'));
			fileExt = MimeTypeMap.getFileExtensionFromUrl(ext);
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			mimeType = mime.getMimeTypeFromExtension(fileExt);
		} else {
			// Without a dot, the header decides. PDF is tested first, then RTF. Anything else is
			// marked unknown and labelled "txt" while mimeType stays "".
			File file = new File(storageInputDataPath + fileName);
			boolean isPDF = CheckFileType.checkIfPDF(file);
			if(isPDF) {
				fileExt = "pdf";
				mimeType = "application/pdf";
			} else {
				boolean isRTF = CheckFileType.checkIfRTF(file);
				if(isRTF) {
					fileExt = "rtf";
					mimeType = "application/rtf";
				} else {
					this.setUnknown(true);
					fileExt = "txt";
				}
			}
			
		}
		
		// Computed once here. setFileSize does not refresh fileDimension.
		fileDimension = bytesToHuman(fileSize);
	}

	/**
	 * Determines the file dimension in user readable form
	 * @param size
	 * @return
	 */
	public String bytesToHuman(long size) {
		// Units are 1024-based. For example, 1536 gives "1.5 Kb" and 10000000 gives "9.54 Mb".
		// Negative sizes take the first branch, so -5 gives "-5 byte".
		long Kb = 1 * 1024;
		long Mb = Kb * 1024;
		long Gb = Mb * 1024;
		long Tb = Gb * 1024;
		long Pb = Tb * 1024;
		long Eb = Pb * 1024;

		if (size < Kb)
			return floatForm(size) + " byte";
		if (size >= Kb && size < Mb)
			return floatForm((double) size / Kb) + " Kb";
		if (size >= Mb && size < Gb)
			return floatForm((double) size / Mb) + " Mb";
		if (size >= Gb && size < Tb)
			return floatForm((double) size / Gb) + " Gb";
		if (size >= Tb && size < Pb)
			return floatForm((double) size / Tb) + " Tb";
		if (size >= Pb && size < Eb)
			return floatForm((double) size / Pb) + " Pb";
		if (size >= Eb)
			return floatForm((double) size / Eb) + " Eb";

		return "***";
	}

	/**
	 * Sets the precision of file dimension
	 * @param d
	 * @return
	 */
	public String floatForm(double d) {
		// At most two decimals, trailing zeros dropped, default locale separator. For example, 2.0
		// gives "2" and 1.536 gives "1.54".
		return new DecimalFormat("#.##").format(d);
	}

	/**
	 * Fetches the File Name
	 * @return File name
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * Sets the File Name
	 * @param fileName
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Gets the File Size in bytes
	 * @return
	 */
	public long getFileSize() {
		return fileSize;
	}

	/**
	 * Sets the File Size
	 * @param fileSize
	 */
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	/**
	 * Gets the creation date of the file
	 * @return
	 */
	public long getCreationDate() {
		return creationDate;
	}

	/**
	 * Sets the creation date of the file
	 * @param creationDate
	 */
	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}

	public long getModifiedDate() {
		return modifiedDate;
	}

	/**
	 * Sets the modification date of the file
	 * @param modifiedDate
	 */
	public void setModifiedDate(long modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	/**
	 * Fetches the file extension
	 * @return
	 */
	public String getFileExt() {
		return fileExt;
	}

	/**
	 * Sets the file extension
	 * @param fileExt
	 */
	public void setFileExt(String fileExt) {
		this.fileExt = fileExt;
	}

	/**
	 * Fetches the MIME type of the file
	 * @return
	 */
	public String getMimeType() {
		return mimeType;
	}

	/**
	 * Sets the MIME type of the file
	 * @param mimeType
	 */
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	/**
	 * Fetches the file dimension
	 * @return
	 */
	public String getFileDimension() {
		return fileDimension;
	}

	/**
	 * Sets the file dimension
	 * @param fileDimension
	 */
	public void setFileDimension(String fileDimension) {
		this.fileDimension = fileDimension;
	}

	/**
	 * Gives the absolute path of the file
	 * @return
	 */
	public String getFullfilePath() {
		return fullfilePath;
	}

	/**
	 * Sets the full file path
	 * @param fullfilePath
	 */
	public void setFullfilePath(String fullfilePath) {
		this.fullfilePath = fullfilePath;
	}

	/**
	 * Checks if we can determine the file format
	 * @return
	 */
	public boolean isUnknown() {
		// True only when the name had no dot and the header matched neither PDF nor RTF.
		return unknown;
	}

	/**
	 * Marks whether the file format could not be determined
	 * @param unknown
	 */
	public void setUnknown(boolean unknown) {
		this.unknown = unknown;
	}

}
