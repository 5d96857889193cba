package de.daltato.ulb.tudata.dataimport.structure;

/**
 * An organisational unit: its code (Objektkürzel) and its name (Objektbezeichnung).
 */
public class OrganiEinheit {
	private String tNummer;
	private String bezeichnung;

	public String getTNummer() {
		return tNummer;
	}

	public void setTNummer(String tNummer) {
		this.tNummer = tNummer;
	}

	public String getBezeichnung() {
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}
}
