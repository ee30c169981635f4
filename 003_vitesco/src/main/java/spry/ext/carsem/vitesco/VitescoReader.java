/*
 * Processes MES text files: each one becomes a set of lot/substrate records, which gain PO numbers
 * and DMC device lists from matching XML files, and the device lines for each lot are then
 * gathered from zipped FSP archives into one output zip per lot. readNewMesFile handles one MES
 * file. It calls readLotXmlFiles, which runs readXmlFile on each matching XML; that calls
 * readFspFiles for the matched lot, which hands each archive entry to readOneFsp. Processed MES
 * and XML files, and FSP archives that supplied data, are moved to the success or fail directory.
 * Each MES file gets a temp log, emailed at the end when an email config was loaded, and each
 * substrate's OutputRecord is passed to VitescoSaver.
 */
package spry.ext.carsem.vitesco;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

import spry.stdf.converter.StdfMonitor;
import spry.util.Counter;

public class VitescoReader {

	private static final String version = "1.11";
	private File fspDir;
	private File mesDir;
	private File xmlDir;
	private File outputDir;
	private File successDir;
	private File failDir;
	/**
	 * Optional: sendFiles checks it again before each transfer, so a missing file disables
	 * transfer without stopping processing.
	 */
	private File ftpConfigFile;
	private File emailConfigFile;
	private String dbString;
	/**
	 * Stays null when no email config path was given, the file is missing or it could not be read.
	 */
	private EmailConfig email = null;
	/**
	 * Exact number of entries a finished lot zip must hold to stay in the lot output directory;
	 * any other count sends it to failDir.
	 */
	private int requiredFilesPerZip = 1501;

	/**
	 * Arguments 0 to 6 are required; 7 is the DB string, 8 the email config and 9 the
	 * files-per-zip count, which keeps its default of 1501 when it is not an integer.
	 */
	public static void main(String[] args) {
		if (args.length < 7) {
			System.err.println("Vitesco <FSP dir> <MES dir> <XML dir> <output dir> <good dir> <fail dir> <ftp config file> <DB String> <Email config file> [Files per zip]");
			System.exit(1);
		}
		System.err.println("Running VitescoReader " + version);
		VitescoReader reader = new VitescoReader();
		reader.fspDir = new File(args[0]);
		reader.mesDir = new File(args[1]);
		reader.xmlDir = new File(args[2]);
		reader.outputDir = new File(args[3]);
		reader.successDir = new File(args[4]);
		reader.failDir = new File(args[5]);
		reader.ftpConfigFile = new File(args[6]);
		if (args.length > 7) {
			reader.dbString = args[7];
		}
		if (args.length > 8) {
			reader.emailConfigFile = new File(args[8]);
		}
		if (args.length > 9) {
			try {
				reader.requiredFilesPerZip = Integer.parseInt(args[9]);
			} catch (NumberFormatException nfe) {
				System.err.println("Could not parse new files per zip value from " + args[9]);
			}
		}

		reader.run();
		System.exit(0);
	}

	/**
	 * Prints the reason and returns false when the path is missing or not a directory.
	 */
	public boolean validateDir(File f) {
		if (!f.exists()) {
			System.err.println(f.getAbsolutePath() + " does not exist");
			return false;
		}
		if (!f.isDirectory()) {
			System.err.println(f.getAbsolutePath() + " is not a directory");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Processing starts only if all six directories are valid.
	 */
	public void run() {
		File xml = xmlDir;
		File mes = mesDir;
		File fsp = fspDir;
		File output = outputDir;
		File success = successDir;
		File fail = failDir;

		if (!validateDir(xml) || !validateDir(mes) || !validateDir(fsp) || 
				!validateDir(output) || !validateDir(success) || !validateDir(fail)) {
			return;
		}

		if (!ftpConfigFile.exists()) {
			System.err.println("FTP config file " + ftpConfigFile.getAbsolutePath() + " does not exist");
		}
		
		if (emailConfigFile != null && emailConfigFile.exists()) {
			try {
				// The email config is JSON, mapped onto EmailConfig by Gson.
				String data = Files.asCharSource(emailConfigFile, Charsets.UTF_8).read();
				Gson gson = new Gson();
				email = gson.fromJson(data, EmailConfig.class);
			} catch (IOException io) {
				io.printStackTrace();
			}
		} else if (emailConfigFile != null) {
			System.err.println("Email config file " + emailConfigFile.getAbsolutePath() + " does not exist");
		}
		
		if (dbString != null) {
			VitescoSaver.getInstance().init(dbString);
		}
		
		// MES files already present are handled here, before the monitor is created.
		for (File f : mesDir.listFiles()) {
			readNewMesFile(f.toPath());
		}
		
		// readNewMesFile is the callback the monitor is given for the MES directory.
		StdfMonitor monitor = new StdfMonitor(mesDir.toPath(), null, this::readNewMesFile, null);
		monitor.run();
	}

	/**
	 * Loads the file-transfer task class by reflection, builds it from the FTP config path and
	 * invokes its public method named execute with one null argument. If several methods share
	 * that name, the last one in getMethods order wins. Any failure, including the class being
	 * absent or no such method being found, is printed and otherwise ignored.
	 */
	public void sendFiles() {
		if (ftpConfigFile == null || !ftpConfigFile.exists()) {
			System.err.println("ftp is not defined");
		} else {
			String ft = "net.sprysoftware.filetask.FileTask";
			try {
				Class<?> c = Class.forName(ft);
				Constructor<?> co = c.getConstructor(String.class);
				Object fileTask = co.newInstance(ftpConfigFile.getAbsolutePath());
				Method[] methods = c.getMethods();
				Method execute = null;

				for (int i = 0; i < methods.length; i++) {
					if (methods[i].getName().equals("execute"))
						execute = methods[i];
				}

				Object[] args = new Object[1];
				args[0] = null;

				execute.invoke(fileTask, args);
			} catch (Throwable failure) {
				System.err.println("ftp is not available");
				failure.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads the XML with StAX, tracking the current substrate and device. Returns the readFspFiles
	 * result for the lot matched by the last SubstrateMap, or false on a parse error or when that
	 * lot is null.
	 */
	private boolean readXmlFile(File xml, List<LotSubstrate> lots, BufferedWriter logWriter) throws IOException {
		XMLInputFactory factory = XMLInputFactory.newInstance( );
		// do not resolve external entities in the input files
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

		logWriter.write("Start reading " + xml.getName());
		logWriter.newLine();
		LotSubstrate matchedLot = null;
		try (BufferedInputStream is = new BufferedInputStream(new FileInputStream(xml))) {
			XMLEventReader reader=factory.createXMLEventReader(is);
			boolean readingDeviceIds = false;
			Device currentDevice = null;
				
			while ( reader.hasNext() ) {
				XMLEvent event=reader.nextEvent();
				switch (event.getEventType()) {
				
				case XMLEvent.START_ELEMENT:
					String sValue = event.asStartElement().getName().getLocalPart();
					switch (sValue) {
					case "Id":
						// An Id counts only inside a DeviceIdMap and after a SubstrateMap that
						// matched one of the lots.
						if (readingDeviceIds && matchedLot != null) {
							currentDevice = addDevice(event.asStartElement().getAttributes(), matchedLot);
						}
						break;
	
					case "LotId":
						String lotId = getAtt(event.asStartElement().getAttributes(), "LotNumber");
						// lots is never empty here, because readLotXmlFiles returns early on an
						// empty list. A lot id mismatch is only logged; parsing goes on.
						if (!lotId.equals(lots.get(0).lotId)) {
							String msg = String.format("Found unexpected lotid %s in xml %s for lots %s\n", lotId, xml.getName(), lots.get(0).lotId);
							System.err.format(msg);
							logWriter.write(msg);
							logWriter.newLine();
							logWriter.write("lots contains the following lotIds");
							logWriter.newLine();
							
							for (LotSubstrate l : lots) {
								logWriter.write(l.lotId);
								logWriter.newLine();
							}
						}
						break;
						
					case "DeviceIdMap":
						readingDeviceIds = true;
						break;
						
					case "SubstrateMap":
						String substrateId = getAtt(event.asStartElement().getAttributes(), "SubstrateId");
						if (substrateId != null) {
							substrateId = substrateId.trim();
						}
						// Effectively final copy, needed by the lambda below.
						final String targetSubstrateId = substrateId;
						// With no lot for this substrate, matchedLot becomes null, so device Ids
						// are ignored until the next SubstrateMap.
						matchedLot = lots.stream()
								.filter(ls -> ls.substrateId.equals(targetSubstrateId))
								.findAny().orElse(null);
						// Clears the device so text after this point is not stored on a device of
						// the previous substrate.
						currentDevice = null;
						
						break;
						
					case "PoNo":
						if (matchedLot != null) {
							matchedLot.po = getAtt(event.asStartElement().getAttributes(), "PoNumber");
						}
						break;
					
					default:
						break;
					}
					break;
					
				case XMLEvent.END_ELEMENT:
					String eValue = event.asEndElement().getName().getLocalPart();
					if (eValue.equals("DeviceIdMap")) {
						readingDeviceIds = false;
					}
					break;
					
				case XMLEvent.CHARACTERS:
					if (readingDeviceIds) {
						String value = event.asCharacters().getData();
						// Text is taken only after an Id that had both X and Y; whitespace-only
						// character events are skipped.
						if (currentDevice != null) {
							value = value.trim();
							if (!value.isEmpty()) {
								currentDevice.dmc = value;
	
								// dlpNum is taken once, from the first DMC read, as the text
								// before its first '*' (all of it without one): "ABC*0042" gives "ABC".
								if (matchedLot.dlpNum == null) {
									matchedLot.dlpNum = value.split("\\*")[0];
								}
								// dmcDevices is a set, so a repeated DMC is kept once; readOneFsp
								// later removes each one it finds.
								matchedLot.dmcDevices.add(value);
							}
						}
					}
					break;
					
				}
			}
		} catch (XMLStreamException xse) {
			xse.printStackTrace();
			return false;
		} catch (IOException io) {
			io.printStackTrace();
			return false;
		}
		
		// FSP processing runs once per XML, for the lot of the final SubstrateMap only.
		if (matchedLot != null) {
			try {
				if (readFspFiles(matchedLot, logWriter, matchedLot.dbOutput)) {
					return true;
				} else {
					return false;
				}
			} catch (IOException io) {
				io.printStackTrace();
				return false;
			}
		} else {
			String nullLotMsg = "Did not match lot substrate in " + xml + " for null matched lot";
			System.err.println(nullLotMsg);
			logWriter.write(nullLotMsg);
			logWriter.newLine();
			return false;
		}	
	}
	
	/**
	 * Orders newest first by modification time, then by name ascending on ties. Example: times 200
	 * and 100 put the 200 file first.
	 */
	private Comparator<File> reverseDate = (o1, o2) -> {
		if (o1.lastModified() > o2.lastModified()) {
			return -1;
		} else if (o1.lastModified() < o2.lastModified()) {
			return 1;
		} else {
			return o1.getName().compareTo(o2.getName());
		}
	};
	
	
	/**
	 * Returns true for an empty list without touching any XML. Otherwise returns false if any XML
	 * read fails or any move fails.
	 */
	private boolean readLotXmlFiles(List<LotSubstrate> lots, BufferedWriter logWriter) throws IOException {
		if (lots.isEmpty()) {
			return true;
		}
		
		// we have stored the lots from the MES file without po or dlp numbers
		// now we need to find the matching XML files and read the po numbers and DMC device list
		Set<File> matchedFiles = new TreeSet<>(reverseDate);
		
		for (LotSubstrate ls : lots) {
			File[] matchedXML = xmlDir.listFiles((dir, name) -> {
				// Any XML name containing the substrate id counts as a match.
				return name.contains(ls.substrateId);
			});
			for (File f : matchedXML) {
				logWriter.write(String.format("matched %s for %s\n", f.getAbsolutePath(), ls.substrateId));
				logWriter.newLine();
				matchedFiles.add(f);
			}
		}
		
		if (matchedFiles.isEmpty()) {
			logWriter.write("Did not find any matching files in " + xmlDir.getAbsolutePath());
			logWriter.newLine();
		} else {
			logWriter.write("Found " + matchedFiles.size() + " maching XML files");
			logWriter.newLine();
		}
		
		boolean allSuccess = true;
		
		// try to read files and keep track
		for (File f : matchedFiles) {
			boolean success = readXmlFile(f, lots, logWriter);
			File destDir = success ? successDir : failDir;
			if (!success) {
				allSuccess = false;
				logWriter.write("Reading " + f.getName() + " failed");
				logWriter.newLine();
			}
			
			// move the processed file to success dir or fail dir
			try {
				// Each XML is moved whatever the result, so it is not read again for a later MES
				// file.
				Files.move(f, new File(destDir, f.getName()));
			} catch (IOException io) {
				// if move fails abort
				io.printStackTrace();
				// A failed move stops the remaining XML files from being read and reports failure.
				return false;
			}
		}
		
		return allSuccess;
	}
	
	/**
	 * Synchronized so that only one MES file is processed at a time, whether it comes from the
	 * startup loop or from the monitor.
	 */
	private synchronized void readNewMesFile(Path mesPath) {
		List<LotSubstrate> lotSubstrates = new ArrayList<>();
		File mesFile = mesPath.toFile();
	
		// The path may already have been moved away by an earlier pass.
		if (!mesFile.exists()) {
			return;
		}
		
		File log = null;
		try {
			log = File.createTempFile(mesFile.getName(), ".log");
		} catch (IOException io) {
			io.printStackTrace();
		}
		System.err.println("log is " + log.getAbsolutePath());
		try (BufferedWriter logWriter = new BufferedWriter(new FileWriter(log))) {
			try (BufferedReader reader = new BufferedReader(new FileReader(mesFile))) {
				logWriter.write("Read MES file " + mesFile.getAbsolutePath());
				logWriter.newLine();
				while (reader.ready()) {
					String line = reader.readLine();
					// Blank lines and lines starting with "MES" carry no lot data.
					if (line == null || line.isEmpty() || line.startsWith("MES")) {
						continue;
					}
					line = line.trim();
					System.out.println(line);
					logWriter.write(line);
					logWriter.newLine();
					String[] fields = line.split(",");

					// Needs field 0 lot id, field 2 substrate list and field 3 mfg number; field
					// 4, when present, names an alternate output subdirectory.
					if (fields.length < 4) {
						continue;
					}

					String altPath = null;
					if (fields.length >= 5) {
						altPath = fields[4];
					}
					// split input by & and insert one record for each substrate
					String[] testParts = fields[2].split("&");
					for (int i = 0; i < testParts.length; i++) {
						LotSubstrate lot = new LotSubstrate();
						lot.lotId = fields[0];
						lot.substrateId = testParts[i];
						lot.mfgNum = fields[3];
						lot.altSite = altPath;
						lot.dbOutput.mesFile = mesFile.getName();
						lot.dbOutput.successful = false;

						lotSubstrates.add(lot);
						logWriter.write("Read lot " + lot.substrateId);
						logWriter.newLine();
					}
				}
			}
			
			boolean success;
			
			try {
				success = readLotXmlFiles(lotSubstrates, logWriter);
				File output = success ? successDir : failDir;
				// The MES file goes to successDir only if every matching XML and its FSP step
				// succeeded.
				Files.move(mesPath.toFile(), new File(output, mesPath.toFile().getName()));
				sendFiles();
			} catch (IOException io) {
				io.printStackTrace();
			}

			// save each record to db
			for (LotSubstrate ls : lotSubstrates) {
				VitescoSaver.getInstance().saveMesFile(ls.dbOutput);
			}
			logWriter.write("Finished saving to db");
			logWriter.newLine();

		} catch (IOException io) {
			io.printStackTrace();
			try {
				// A failure writing the log or reading the MES file sends the MES file to failDir.
				Files.move(mesPath.toFile(), new File(failDir, mesPath.toFile().getName()));
			} catch (IOException io2) {
				io2.printStackTrace();
			}
		}
		
		if (email != null) {
			// The log is sent even when processing failed.
			email.sendMail(mesFile.getName() + " log", log);
		} else {
			System.err.println("email is null");
		}
	}
	
	/**
	 * @return true only if all lot devices have been removed
	 */
	private boolean readFspFiles(LotSubstrate lot, BufferedWriter logWriter, OutputRecord dbOutput)
			throws IOException {
		// Archives are read newest first, so for entries sharing a short name the newest archive's
		// copy is seen first.
		File[] lotFiles = fspDir.listFiles();
		Arrays.sort(lotFiles, reverseDate);
		// Example: mfg "M9" and PO "P7" give "M9-P7.zip", written first as "tmpM9-P7.zip".
		String outName = String.format("%s-%s.zip", lot.mfgNum, lot.po);
		String outNameTmp = "tmp" + outName;
		File lotOutDir = outputDir;

		// The alternate site comes from the MES line, so it must resolve inside outputDir. "../x"
		// is rejected.
		if (lot.altSite != null && !lot.altSite.isEmpty()) {
			lotOutDir = new File(lotOutDir, lot.altSite);
			if (!isInsideDir(outputDir, lotOutDir)) {
				String outsideMsg = "Alternate site " + lot.altSite + " is not inside " + outputDir.getAbsolutePath();
				System.err.println(outsideMsg);
				logWriter.write(outsideMsg);
				logWriter.newLine();
				return false;
			}
			// A plain file with the site's name is deleted so the directory can be created.
			if (lotOutDir.exists() && !lotOutDir.isDirectory()) {
				lotOutDir.delete();
			}
			if (!lotOutDir.exists()) {
				lotOutDir.mkdir();
			}
		}
		File outF = new File(lotOutDir, outNameTmp);
		// mfgNum and PO come from input files, so both the temp and the final names must stay
		// inside the output directory.
		if (!isInsideDir(lotOutDir, outF) || !isInsideDir(lotOutDir, new File(lotOutDir, outName))) {
			String outsideMsg = "Output name " + outName + " is not inside " + lotOutDir.getAbsolutePath();
			System.err.println(outsideMsg);
			logWriter.write(outsideMsg);
			logWriter.newLine();
			return false;
		}
		if (outF.exists()) {
			outF.delete();
		}

		logWriter.write("outF is " + outF.getAbsolutePath());
		logWriter.newLine();

		String headerName = null;
		boolean usedAny = false;
		// Counts entries that contributed at least one lot line.
		dbOutput.quantity = 0;
		// Maps each short entry name to the modification time of the copy already written.
		Map<String, FileTime> foundEntries = new TreeMap<>();

		try (FileOutputStream fos = new FileOutputStream(outF);
				ZipOutputStream zipOut = new ZipOutputStream(fos)) {

			// read all the fsp files
			for (File fspFile : lotFiles) {
				System.out.println("Read " + fspFile.getName());
				logWriter.write("Read " + fspFile.getName());
				logWriter.newLine();
				// read all entries and write matching ones to the output

				ZipFile zip = new ZipFile(fspFile);
				boolean usedFiles = false;
				Set<String> unusedEntries = new TreeSet<String>();

				try {
					Enumeration<? extends ZipEntry> entries = zip.entries();
					while (entries.hasMoreElements()) {
						ZipEntry nextEntry = entries.nextElement();
						// Only the first header entry seen across all archives is used; later ones
						// are skipped and never marked unused.
						if (nextEntry.getName().contains("header")) {
							if (headerName != null) {
								continue;
							} else {
								headerName = nextEntry.getName();
							}
						}
						boolean fileHasLotDmc = false;
						boolean skipAndMark = false;
						boolean replaceZipEntry = false;
						String shortName = getShortName(nextEntry.getName());
						
						// check if it's already found, the newer entry will be used
						if (foundEntries.containsKey(shortName)) {
							// The copy already written is as new or newer, so this one is skipped,
							// though the archive still counts as used.
							if (foundEntries.get(shortName).compareTo(nextEntry.getLastModifiedTime()) >= 0) {
								skipAndMark = true;
								String alreadyFoundMsg = String.format("already found %s first %d second %d\n", shortName, foundEntries.get(shortName).toMillis(), nextEntry.getLastModifiedTime().toMillis());
								System.out.println(alreadyFoundMsg);
								logWriter.write(alreadyFoundMsg);
								logWriter.newLine();
								usedFiles = true;
								usedAny = true;
							} else {
								// A newer copy is written under its full name, because
								// ZipOutputStream rejects a second entry with an existing name.
								replaceZipEntry = true;
							}
						}
						if (!skipAndMark) {
							fileHasLotDmc = readOneFsp(nextEntry, zip.getInputStream(nextEntry), lot, zipOut,
								replaceZipEntry);
						}

						if (fileHasLotDmc) {
							usedFiles = true;
							usedAny = true;
							foundEntries.put(shortName, nextEntry.getLastModifiedTime());
							dbOutput.quantity++;

						} else if (skipAndMark) {
							usedFiles = true;
							usedAny = true;
							
						} else {
							// Entries with no lot DMC are kept aside so they can be copied to a
							// residual archive.
							unusedEntries.add(nextEntry.getName());
						}
					}
				} catch (IOException io2) {
					io2.printStackTrace();
					zip.close();
					Files.move(fspFile, new File(failDir, fspFile.getName()));
				}

				zip.close();

				// if file still exists (test didn't abort) move to good dir 
				if (usedFiles && fspFile.exists()) {
					if (!unusedEntries.isEmpty()) {
						// Unused entries stay available to later lots in a residual copy beside
						// the archive.
						copyResidualFiles(fspFile, unusedEntries, logWriter);
					}
					Files.move(fspFile, new File(successDir, fspFile.getName()));
				}
			}

			zipOut.close();

		} catch (IOException io) {
			io.printStackTrace();
			logWriter.write(io.toString() + " in readFSPFiles");
			logWriter.newLine();
		}

		if (usedAny) {
			File output = new File(lotOutDir, outName);
			System.out.println("output is " + output.getName());
			logWriter.write("output is " + output.getAbsolutePath());
			logWriter.newLine();
			// A null result means the count check failed and the zip went to failDir.
			File finalOutput = validateAndMoveZip(outF, output, logWriter);
			if (finalOutput != null) {
				dbOutput.generatedFile = finalOutput.getName();
				dbOutput.successful = true;
				dbOutput.createDate = new Date(System.currentTimeMillis());
			} else {
				dbOutput.successful = false;
			}
			logWriter.write("Read " + foundEntries.size() + " matching ET files");
			logWriter.newLine();
		} else {
			System.out.println("No usable inputs found in current ET files");
			logWriter.write("No usable inputs found in current ET files");
			logWriter.newLine();
			// Nothing was used, so the temp zip, holding at most a header, is removed.
			outF.delete();
		}

		// True only when every DMC read from the XML was found in some archive.
		if (lot.dmcDevices.isEmpty()) {
			return true;
		} else {
			System.out.format("Failed to find %d DMC entries in FSP files", lot.dmcDevices.size());
			System.out.println(lot.dmcDevices.stream().collect(Collectors.joining(",")));
			logWriter.write(String.format("Failed to find %d DMC entries in FSP files", lot.dmcDevices.size()));
			logWriter.newLine();
			logWriter.write(lot.dmcDevices.stream().collect(Collectors.joining(",")));
			logWriter.newLine();
			return false;
		}
		
	}
	
	/**
	 * Counts the zip's entries, which must equal requiredFilesPerZip; with the default, 1500
	 * entries fail. Failing zips go to failDir under the same name. Returns the destination only
	 * on a pass.
	 */
	private File validateAndMoveZip(File outF, File goodFile, BufferedWriter logWriter) throws IOException {
		boolean passed = true;
		try (ZipFile zf = new ZipFile(outF)) {
			
			Enumeration<? extends ZipEntry> zipEntries = zf.entries();
			Counter count = new Counter();
			while (zipEntries.hasMoreElements()) {
				zipEntries.nextElement();
				count.increment();
			}
			int quantity = (int) count.getCount();
			if (quantity != requiredFilesPerZip) {
				passed = false;
			}
		} catch (IOException io) {
			io.printStackTrace();
			passed = false;
		}

		File destFile = goodFile;
		
		if (!passed) {
			destFile = new File(failDir, goodFile.getName());
		}

		if (!destFile.equals(outF)) {
			logWriter.write("Move " + outF.getAbsolutePath() + " to " + destFile.getAbsolutePath());
			logWriter.newLine();
			// Any earlier file at the destination is replaced.
			if (destFile.exists()) {
				destFile.delete();
			}
			try {
				Files.move(outF, destFile);
			} catch (IOException io) {
				io.printStackTrace();
			}
		} else {
			logWriter.write("Output dir is the same as current for " + outF.getAbsolutePath());
			logWriter.newLine();
		}
		
		return passed ? destFile : null;
	}

	/**
	 * Writes header entries and the named unused entries to "<name>residual.zip" in the same
	 * directory; "A.zip" gives "Aresidual.zip". Lines are copied as text with the platform line
	 * separator.
	 */
	private void copyResidualFiles(File fspFile, Set<String> unusedFiles, BufferedWriter logWriter) throws IOException {
		File residual = new File(fspFile.getParentFile(), fspFile.getName().replace(".zip", "residual.zip"));
		System.out.println("copy " + unusedFiles.size() + " from " + fspFile.getName() + " to " + residual.getName());
		logWriter.write("copy " + unusedFiles.size() + " from " + fspFile.getName() + " to " + residual.getName());
		logWriter.newLine();
		if (residual.exists()) {
			residual.delete();
		}

		try (FileOutputStream fos = new FileOutputStream(residual);
				ZipOutputStream zipOut = new ZipOutputStream(fos);
				ZipFile zip = new ZipFile(fspFile)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry nextEntry = entries.nextElement();
				if (!nextEntry.getName().contains("header") && !unusedFiles.contains(nextEntry.getName())) {
					continue;
				}

				ZipEntry newZ = new ZipEntry(nextEntry.getName());
				zipOut.putNextEntry(newZ);
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(zip.getInputStream(nextEntry)))) {
					while (reader.ready()) {
						String line = reader.readLine();
						if (line == null) {
							break;
						}
						zipOut.write((line + System.lineSeparator()).getBytes());
					}
				}
			}
			zip.close();
		}
	}

	/**
	 * @return true if the file has any lot devices, false otherwise
	 */
	private boolean readOneFsp(ZipEntry input, InputStream is, LotSubstrate lot, ZipOutputStream zipOut,
			boolean replaceZipEntry) throws IOException {
		boolean matched = false;

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {

			ZipEntry newZ = null;
			// Header entries are copied in full under their short name.
			boolean header = input.getName().contains("header");
			
			while (reader.ready()) {
				String line = reader.readLine();

				if (line == null) {
					break;
				}

				if (header) {
					if (newZ == null) {
						newZ = addZipEntry(getShortName(input.getName()), zipOut);
					}

					zipOut.write((line + System.lineSeparator()).getBytes());
				} else {
					// Field 2 is the DMC and field 3 is replaced by the lot's mfg number. Example:
					// "a|b|D1|s" with D1 in the lot and mfg M9 gives "a|b|D1|M9|".
					String[] fields = line.split("\\|");
					if (fields.length < 4) {
						continue;
					}

					String dmc = fields[2];
					
					// remove both tests and consumes the DMC, so each device is written once
					// across all archives; whatever remains was not found.
					if (lot.dmcDevices.remove(dmc)) {
						// update the substrate record
						fields[3] = lot.mfgNum;

						String outStr = Arrays.stream(fields).collect(Collectors.joining("|"));
						outStr = outStr + "|";
						// The entry is opened only at the first matching line, so entries without
						// lot devices add nothing to the output.
						if (newZ == null) {
							newZ = addZipEntry(replaceZipEntry ? input.getName() : getShortName(input.getName()),
									zipOut);
						}

						zipOut.write((outStr + System.lineSeparator()).getBytes());
						matched = true;
					}
				}

			}
		}
		return matched;
	}

	/**
	 * Canonical paths resolve ".." and links, and Path.startsWith compares whole name parts, so
	 * "/out2" is not inside "/out".
	 */
	private boolean isInsideDir(File base, File target) throws IOException {
		Path basePath = base.getCanonicalFile().toPath();
		return target.getCanonicalFile().toPath().startsWith(basePath);
	}

	private ZipEntry addZipEntry(String inputName, ZipOutputStream zipOut) throws IOException {
		ZipEntry newZ = new ZipEntry(inputName);
		zipOut.putNextEntry(newZ);
		return newZ;
	}
		
	/**
	 * Strips any directory part: "dir/sub/a.txt" gives "a.txt".
	 */
	private String getShortName(String inputName) {
		return (inputName.indexOf("/") > -1) ? inputName.substring(inputName.lastIndexOf("/") + 1) : inputName;
	}
	
	/**
	 * Compares full attribute names and returns null when none match; the iterator is consumed up
	 * to the match.
	 */
	private String getAtt(Iterator<Attribute> attIter, String target) {
		while (attIter.hasNext()) {
			Attribute a = attIter.next();
			if (a.getName().toString().equals(target)) {
				return a.getValue();
			}
		}
		return null;
	}

	/**
	 * Returns a device only when both X and Y attributes are present, else null.
	 */
	private Device addDevice(Iterator<Attribute> attIter, LotSubstrate lot) {
		String x = null;
		String y = null;
		
		while (attIter.hasNext()) {
			Attribute a = attIter.next();
			if (a.getName().toString().equals("Y")) {
				y = a.getValue();
			} else if (a.getName().toString().equals("X")) {
				x = a.getValue();
			}
		}
		
		if (x != null && y != null) {
			Device device = new Device(x, y);
			return device;
		}
		return null;
	}

	/**
	 * Holds the DMC text read after its Id element.
	 */
	private static class Device {
		String dmc;

		public Device(String x, String y) {

		}
	}
	
	/**
	 * One per substrate on an MES line: lot, substrate and mfg come from the MES file, and PO, DLP
	 * and DMCs come from the XML. dbOutput collects the record saved to the database.
	 */
	private static class LotSubstrate {
		private Set<String> dmcDevices = new HashSet<>();
		private String lotId = null;
		private String po = null;
		private String substrateId = null;
		private String mfgNum = null;
		private String dlpNum = null;
		private String altSite = null;
		OutputRecord dbOutput = new OutputRecord();
	}

}
