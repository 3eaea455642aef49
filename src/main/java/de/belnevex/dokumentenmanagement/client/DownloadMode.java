/*
 * Five download modes, each fixed with two flags read through the getters. SAVEAS_VERSION and
 * OPEN_VERSION set both flags, EDIT sets only versionInDateiname, and SAVEAS and OPEN set neither.
 */
package de.belnevex.dokumentenmanagement.client;

public enum DownloadMode {
	SAVEAS(false, false), SAVEAS_VERSION(true, true), EDIT(true, false), OPEN(false, false), OPEN_VERSION(true, true);

	private final boolean versionInDateiname;
	private final boolean versionInName;

	private DownloadMode(final boolean versionInDateiname, final boolean versionInName) {
		this.versionInDateiname = versionInDateiname;
		this.versionInName = versionInName;
	}

	public boolean getVersionInDateiname() {
		return versionInDateiname;
	}

	public boolean getVersionInName() {
		return versionInName;
	}

}
