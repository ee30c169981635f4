package spry.ext.carsem.vitesco;

/**
 * What became of one lot of a MES file: saved as a row by VitescoSaver.
 */
public class OutputRecord
{
	String mesFile;
	String lotId;
	boolean successful;
	int quantity;
	String generatedFile;
	java.sql.Date createDate;
}
