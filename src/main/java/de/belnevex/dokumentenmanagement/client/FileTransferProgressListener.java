package de.belnevex.dokumentenmanagement.client;

import de.belnevex.base.multilingual.TranslatableString;

public abstract class FileTransferProgressListener {

	private long bytesTransferred;
	private final long filesize;

	public FileTransferProgressListener(final long filesize) {
		bytesTransferred = 0;
		this.filesize = filesize;
	}

	public abstract void percentComplete(int percent);

	public abstract void message(final TranslatableString message);

	public void addBytes(long bytes) {
		bytesTransferred += bytes;
		percentComplete(percent());
	}

	/**
	 * For callers that report running totals instead of increments.
	 */
	public void setBytes(long bytes) {
		bytesTransferred = bytes;
		percentComplete(percent());
	}

	/**
	 * Integer division runs before rounding, so the value is truncated: 999 of 1000 bytes gives
	 * 99. An empty file is complete at once.
	 */
	private int percent() {
		return filesize == 0 ? 100 : Math.round((bytesTransferred * 100) / filesize);
	}

}
