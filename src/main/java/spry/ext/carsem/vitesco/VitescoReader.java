/*
 * Turns MES lot lists into per-lot zips of device lines, checked against XML substrate maps and
 * FSP test archives. main fills the directory fields from its arguments, and run validates them,
 * loads the optional email and database settings, processes the MES files already present, then
 * gives readNewMesFile to a StdfMonitor as its callback. For each MES file, readNewMesFile builds
 * LotSubstrate entries and passes them to readLotXmlFiles. That method picks XML files with
 * readXmlFile, which collects each lot's DMC codes and calls readFspFiles. readFspFiles copies
 * matching FSP lines into a temp folder through readOneFsp, zips it with createZipFile, and checks
 * the count with validateAndMoveZip. Each LotSubstrate carries state across these calls (DMC sets,
 * PO number, dbOutput), and inputs end up moved to the success or fail directory.
 */
package spry.ext.carsem.vitesco;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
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
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

import spry.stdf.converter.StdfMonitor;
import spry.util.Counter;

//read Vitesco mes files and fsp and xml files to create zips to archive and ftp
public class VitescoReader 
{
	private static final String version = "1.21";	
	private static final long MIN_SIZE = 164000L;
	/**
	 * Captures the digits after "HM". All captures have exactly 14 digits, so comparing them as
	 * strings gives the same order as comparing them as numbers.
	 */
	private static final Pattern HM_TIMESTAMP = Pattern.compile("HM(\\d{14})");
	private File fspDir = null;
	private File mesDir = null;
	private File xmlDir = null;
	private File outputDir = null;
	private File successDir = null;
	private File failDir = null;
	private File ftpConfigFile = null;
	private File emailConfigFile = null;
	private String dbString = null;
	private EmailConfig email = null;
	/**
	 * Exact number of entries, header included, that validateAndMoveZip requires before a zip
	 * keeps its final name. The optional tenth argument overrides it.
	 */
	private int requiredFilesPerZip = 1501;
	
	/**
	 * Return codes of readXmlFile. ignore means the file's substrate belongs to none of the given
	 * lots, and such a file is left where it is.
	 */
	private static final int success = 1;
	private static final int failure = 0;
	private static final int ignore = 2;
	
	public static void main(String[] args)
	{
		// Only the first seven arguments are required. The database string, email config and
		// files-per-zip value are optional and read by position.
		if (args.length < 7)
		{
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
		
		if (args.length > 7)
			reader.dbString = args[7];
		
		if (args.length > 8)
			reader.emailConfigFile = new File(args[8]);
		
		if (args.length > 9)
		{
			try
			{
				// On a parse error the message is printed and the default count stays in force.
				reader.requiredFilesPerZip = Integer.parseInt(args[9]);
			}
			catch (NumberFormatException nfe)
			{
				System.err.println("Could not parse new files per zip value from " + args[9]);
			}
				
		}
			
		reader.run();
		
		System.exit(0);
	}
	
	public boolean validateDir(File f)
	{
		if (!f.exists())
		{
			System.err.println(f.getAbsolutePath() + " does not exist");
			return false;
		}
		
		if (!f.isDirectory())
		{
			System.err.println(f.getAbsolutePath() + " is not a directory");
			
			return false;
		}
		
		return true;
	}
	
	public void run()
	{
		// A missing directory stops the run before any file is touched. A missing FTP config only
		// warns, because sendFiles checks it again on every call.
		if (!validateDir(xmlDir) || !validateDir(mesDir) || !validateDir(fspDir) ||
				!validateDir(outputDir) || !validateDir(successDir) || !validateDir(failDir))
			return;

		if (!ftpConfigFile.exists())
		{
			System.err.println("FTP config file " + ftpConfigFile.getAbsolutePath() + " does not exist");
		}

		
		// The email settings are JSON mapped by Gson onto EmailConfig. If reading fails, email
		// stays null and readNewMesFile prints "email is null" instead of sending.
		if (emailConfigFile != null && emailConfigFile.exists())
		{
			try 
			{
				String data = Files.asCharSource(emailConfigFile, Charsets.UTF_8).read();
				Gson gson = new Gson();
				email = gson.fromJson(data, EmailConfig.class);
			} 
			catch (IOException io) 
			{
				io.printStackTrace();
			}
		}
		else if (emailConfigFile != null)
		{
			System.err.println("Email config file " + emailConfigFile.getAbsolutePath() + " does not exist");
		}
		
		if (dbString != null)
			VitescoSaver.getInstance().init(dbString);
		
		// MES files already present are handled before the monitor starts. readNewMesFile is
		// synchronized, so these calls and the monitor's callbacks never run at the same time on
		// this reader.
		for (File f : mesDir.listFiles())
		{
			readNewMesFile(f.toPath());
		}
		
		StdfMonitor monitor = new StdfMonitor(mesDir.toPath(), null, this::readNewMesFile, null);
		monitor.run();
	}
	
	/**
	 * FileTask is loaded by reflection and built with the FTP config path. The last public method
	 * named "execute" in getMethods order is then called with one null argument. Any failure,
	 * including a missing class, is printed and swallowed, so MES processing continues.
	 */
	public void sendFiles()
	{
		if (ftpConfigFile == null || !ftpConfigFile.exists())
		{
			System.err.println("ftp is not defined");
			return;
		}
		
		String ft = "net.sprysoftware.filetask.FileTask";
		
		try
		{
			Class<?> cl = Class.forName(ft);
		
			Constructor<?> cons = cl.getConstructor(new Class [] { String.class });
		
			Object fileTask = cons.newInstance(ftpConfigFile.getAbsolutePath());
			Method [] methods = cl.getMethods();
		
			Method execute = null;
		
			for (int i = 0; i < methods.length; i++)
			{
				if (methods[i].getName().equals("execute"))
					execute = methods[i];
			}
		
			Object [] args = new Object[1];
			args[0] = null;
		
			execute.invoke(fileTask, args);
		}
		catch (Throwable error)
		{
			System.err.println("ftp is not available");
			error.printStackTrace();
		}
	}
	
	/**
	 * Streams the XML with StAX, with DTDs and external entities turned off. The first
	 * SubstrateMap decides the result: if its trimmed SubstrateId equals no lot's substrateId, the
	 * method returns ignore at once. After a match, PoNo sets the lot's po. Inside DeviceIdMap,
	 * each Id carrying both X and Y attributes opens a Device, and the next non-blank text is its
	 * DMC. That DMC is added to both dmcDevices and unseenDevices. When verifyOnly is false,
	 * readFspFiles then runs for the matched lot.
	 */
	private int readXmlFile(File xml, List<LotSubstrate> lots, BufferedWriter logWriter, List<String> msgs, Counter filesGenerated, 
			boolean verifyOnly) throws IOException
	{		
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		
		System.err.println("Start reading " + xml.getName());
		LotSubstrate matchedLot = null;
		
		try (BufferedInputStream is = new BufferedInputStream(new FileInputStream(xml)))
		{
			XMLEventReader reader = factory.createXMLEventReader(is);			
			
			boolean readingDeviceIds = false;
			Device currentDevice = null;
			
			while (reader.hasNext())     
			{
				XMLEvent event = reader.nextEvent();
				
				switch (event.getEventType())
				{
					case XMLStreamConstants.START_ELEMENT:
					{
						String sValue = event.asStartElement().getName().getLocalPart();
						
						switch (sValue)
						{
							case "DeviceIdMap":
							{
								readingDeviceIds = true;
								break;
							}	
							case "Id":
							{
								if (readingDeviceIds)
								{
									if (matchedLot != null)
									{
										// Id elements outside DeviceIdMap, or seen before any
										// SubstrateMap matched, create no device. Their text is
										// then never recorded.
										currentDevice = addDevice(event.asStartElement().getAttributes(), matchedLot);
									}
								}
								break;
							}
							case "SubstrateMap":
							{
								String substrateId = getAtt(event.asStartElement()
										.getAttributes(), "SubstrateId");
								
								if (substrateId != null)
									substrateId = substrateId.trim();
								
								String fSubstrate = substrateId;
								// Example: SubstrateId=" S7 " is trimmed to "S7" and matches the
								// lot whose substrateId is "S7". A missing SubstrateId leaves
								// null, which equals no lot, so the file is ignored.
								matchedLot = lots.stream().filter(l -> l.substrateId.equals(fSubstrate)).findAny().orElse(null);
								
								if (matchedLot == null)
									return ignore;
									
								System.err.format("matched lot is %s substrate %s in %s\n", matchedLot.lotId, matchedLot.substrateId, 
										xml.getName());
								
								break;
							}
							case "PoNo":
							{
								if (matchedLot != null)
									matchedLot.po = getAtt(event.asStartElement().getAttributes(), "PoNumber");
								
								break;
							}
							case "LotId":
							{
								break;
							}
						}
						
						break;
					}	
					case XMLStreamConstants.END_ELEMENT:
					{
						String eValue = event.asEndElement().getName().getLocalPart();
						
						if (eValue.equals("DeviceIdMap"))
							readingDeviceIds = false;
						
						break;
					}
					case XMLStreamConstants.CHARACTERS:
					{
						if (readingDeviceIds)
						{
							String value = event.asCharacters().getData();
							
							if (currentDevice != null)
							{
								value = value.trim();
								
								if (!value.isEmpty())
								{
									currentDevice.dmc = value;
									
									// Only the first DMC sets dlpNum, using the text before the
									// first '*'. For example, "AB*12*3" gives "AB".
									if (matchedLot.dlpNum == null)
										matchedLot.dlpNum = value.split("\\*")[0];
									
									matchedLot.dmcDevices.add(value);
									matchedLot.unseenDevices.add(value);
								}
							}
						}
						
						break;
					}
				}
		    }		
		} 
		catch (XMLStreamException xse) 
		{
			xse.printStackTrace();
			return failure;
		}
		catch (IOException io)
		{
			io.printStackTrace();
			return failure;
		}
		
		// The verify pass stops here, so readFspFiles never runs and filesGenerated may be null.
		if (verifyOnly)
			return success;
		
		int rtn = success;
		
		if (matchedLot != null)
		{
			try
			{
				// readFspFiles returns false when any DMC from the XML was not found in an FSP
				// file. That counts as a failure of this XML file.
				if (!readFspFiles(matchedLot, logWriter, matchedLot.dbOutput, msgs))
					rtn = failure;
			}
			catch (Exception io)
			{
				io.printStackTrace();
				rtn = failure;
			}
		}
		else
		{
			String nullLotMsg = "Did not match lot substrate in " + xml + " for null matched lot";
			System.err.println(nullLotMsg);
			msgs.add(nullLotMsg);
			
			rtn = failure;
		}
		
		// The quantity is added even when the file failed, so the total in the log covers every
		// generated entry.
		if (matchedLot != null)
			filesGenerated.increase(matchedLot.dbOutput.quantity);
		
		return rtn;
	}
	
	//newest first, ties broken by name
	private Comparator<File> reverseDate = new Comparator<File>()
	{
		public int compare(File f1, File f2)
		{	
			if (f1.lastModified() > f2.lastModified())
				return -1;
			
			if (f1.lastModified() < f2.lastModified())
				return 1;

			return f1.getName().compareTo(f2.getName());
		}
	};

	//orders by the HM timestamp in the name, then by modification time, then by name
	private Comparator<File> xmlHmNewest = (f1, f2) ->
	{
		String hm1 = getHmTimestamp(f1);
		String hm2 = getHmTimestamp(f2);

		if (hm1 != null && hm2 != null)
		{
			int cmp = hm1.compareTo(hm2);
			if (cmp != 0)
				return cmp;
		}
		else if (hm1 != null)
			return 1;
		else if (hm2 != null)
			return -1;

		int cmp = Long.compare(f1.lastModified(), f2.lastModified());
		if (cmp != 0)
			return cmp;

		return f1.getName().compareTo(f2.getName());
	};

	private String getHmTimestamp(File file)
	{
		// When a name holds several HM groups, the greatest one represents the file. A name with
		// none returns null.
		Matcher matcher = HM_TIMESTAMP.matcher(file.getName());
		String newest = null;

		while (matcher.find())
		{
			String timestamp = matcher.group(1);
			if (newest == null || timestamp.compareTo(newest) > 0)
			{
				newest = timestamp;
			}
		}

		return newest;
	}

	private String getHmTimestampForLog(File file)
	{
		String timestamp = getHmTimestamp(file);
		return timestamp == null ? "none" : timestamp;
	}
                                    
	/**
	 * Works in two passes. First, every XML file is verify-parsed against each lot alone to find
	 * that lot's candidates, and the chosen files go into a set ordered newest first. Second, each
	 * chosen file is parsed fully against all lots, which builds the zips, and is then moved to
	 * the success or fail directory. Returns false if any file failed or any move threw.
	 */
	private boolean readLotXmlFiles(List<LotSubstrate> lots, BufferedWriter logWriter, List<String> msgs) throws IOException
	{
		if (lots.isEmpty())
			return true;
		
		Set<File> matchedFiles = new TreeSet<>(reverseDate);
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (LotSubstrate ls : lots)
        {
            File [] xmlFiles = xmlDir.listFiles();
            List<File> matchedLotXml = new ArrayList<>();
            
            System.err.format("Finding XML for substrate %s lot %s\n", ls.substrateId, ls.lotId);
            
            for (File f : xmlFiles)
            {
                // A singleton list ensures only this lot's substrate can match. filesGenerated is
                // null here, which is allowed because verifyOnly returns before it is used.
                int result = readXmlFile(f, Collections.singletonList(ls), logWriter, msgs, null, true);
                
                if (result == success)
                    matchedLotXml.add(f);
                else
                {
                    System.err.format("ignore %s\n", f.getName());
                }
            }

            System.err.format("Matched %d XML files for substrate %s\n", matchedLotXml.size(), 
                    ls.substrateId);

            if (matchedLotXml.size() > 1)
            {
				// With several candidates, files of MIN_SIZE bytes or less are dropped and the
				// newest remaining one by xmlHmNewest is kept. With zero or one candidate, the
				// list is taken as it is.
				Optional<File> f = matchedLotXml.stream().filter(f1 -> f1.length() > MIN_SIZE).collect(Collectors.maxBy(xmlHmNewest));

                if (f.isPresent())
                {
					System.err.format("Selected XML %s for substrate %s HM %s modified %s size %d\n", f.get().getName(),
							ls.substrateId, getHmTimestampForLog(f.get()), df.format(new Date(f.get().lastModified())), f.get().length());
					
                    matchedFiles.add(f.get());
                }
                else
                    System.err.format("Matched %d files for %s, but all were too small\n", xmlFiles.length, ls.substrateId);
            }
            else
            {
				for (File matched : matchedLotXml)
				{
					System.err.format("Selected XML %s for substrate %s HM %s modified %s size %d\n", matched.getName(),
							ls.substrateId, getHmTimestampForLog(matched), df.format(new Date(matched.lastModified())), matched.length());
				}

                matchedFiles.addAll(matchedLotXml);
            }
            
            if (matchedLotXml.isEmpty())
                msgs.add("Did not find an XML file for " + ls.substrateId);
			
			// The verify pass filled the device sets from every candidate file. Clearing them
			// means the full pass starts with only the DMCs of the selected file, so readFspFiles
			// does not wait for devices from files that were not chosen.
			ls.dmcDevices.clear();
			ls.unseenDevices.clear();
        }
        
        if (matchedFiles.isEmpty())
            msgs.add("Did not find any matching files in " + xmlDir.getAbsolutePath());

		System.err.format("Total selected XML files: %d\n", matchedFiles.size());

		for (File selected : matchedFiles)
		{
			System.err.format("Will process XML %s\n", selected.getName());
		}

        boolean allSuccess = true;
		Counter filesGenerated = new Counter();
        
        for (File f : matchedFiles)
        {
            int result = readXmlFile(f, lots, logWriter, msgs, filesGenerated, false);
            
            File destDir = successDir;
            
            //we ignore any XML files that don't belong to our current lots
            //these will show up again eventually
            if (result == ignore)
				continue;
            
            if (result != success)
            {
                allSuccess = false;
                msgs.add("Reading " + f.getName() + " failed");                
                destDir = failDir;
            }
            
            try
            {
            	// A failed move ends the method with false. The remaining files stay unprocessed,
            	// and no total is written to the log.
            	Files.move(f, new File(destDir, f.getName()));
            }
            catch (IOException io)
            {
            	io.printStackTrace();
            	
            	return false;
            }
        }        

		logWriter.write(String.format("Total files = %d", filesGenerated.getCount()));
		logWriter.newLine();
		logWriter.flush();

        return allSuccess;		
	}
	
	
	/**
	 * Parses a comma-separated MES file, skipping blank lines and lines that start with "MES". A
	 * line needs at least four fields: lot id, an unread field, substrates joined by '&', mfgNum,
	 * and an optional fifth output subfolder. Example: "L1,x,S1&S2,M9,site" yields two
	 * LotSubstrates, S1 and S2, both with lot L1, mfgNum M9 and altSite "site". The lots then go
	 * through readLotXmlFiles. Afterwards the MES file is moved, FTP runs, records are saved, and
	 * the log is emailed.
	 */
	private synchronized void readNewMesFile(Path mesPath)
	{
		List<LotSubstrate> lotSubstrates = new ArrayList<> ();		
		File mesFile = mesPath.toFile();
		
		// A path that no longer exists, such as one already moved away, is skipped.
		if (!mesFile.exists())
			return;
		
		File log = null; 
		
		try 
		{
			// The log is a temp file named after the MES file. It becomes the body of the report
			// that is emailed at the end.
			log = File.createTempFile(mesFile.getName(), ".log");
		} 
		catch (IOException io)
		{
			io.printStackTrace();
		}
		
		System.err.println("log is " + log.getAbsolutePath());
		
		// Keeps the lot id of the last lot line read, which goes into the email subject. It stays
		// empty if no line qualified.
		String lotId = "";	
		List<String> errors = new ArrayList<>();
		
		try (BufferedWriter logWriter = new BufferedWriter(new FileWriter(log)))
		{			
			try (BufferedReader reader = new BufferedReader(new FileReader(mesFile)))
			{
				logWriter.write("Hi Team,");
				logWriter.newLine();		
				logWriter.write(String.format("%20s%5s%50s%9s", "MES ID", "LOA", "Filename", "Quantity"));
				logWriter.newLine();
				
				while (reader.ready())
				{
					String line = reader.readLine();
					if (line == null || line.isEmpty() || line.startsWith("MES"))
						continue;
					
					line = line.trim();
					System.out.println(line);
					
					String [] fields = line.split(",");
					
					if (fields.length >= 4)
					{
						String altPath = null;
						
						if (fields.length >= 5)
							altPath = fields[4];
						
						//fields[0] is the MES id
						//fields[2] can hold several substrate numbers separated by &
						String [] substrates = fields[2].split("&");
						
						for (int i = 0 ; i < substrates.length; i++)
						{
							LotSubstrate lot = new LotSubstrate();
							lot.lotId = fields[0];
							lotId = lot.lotId;
							lot.substrateId = substrates[i];
							lot.mfgNum = fields[3];
							lot.altSite = altPath;
							lot.dbOutput.mesFile = mesFile.getName();
							lot.dbOutput.successful = false;
							lot.dbOutput.lotId = lot.lotId;
							lotSubstrates.add(lot);
							
							System.err.println("Read lot " + lotId + " from " + mesFile + " substrate " + lot.substrateId);
						}
					}
				}
			}
			
			try 
			{
				// The MES file goes to the success directory only when readLotXmlFiles returned
				// true. sendFiles runs in both cases.
				boolean success = readLotXmlFiles(lotSubstrates, logWriter, errors);
				
				File output = success? successDir: failDir;
				Files.move(mesPath.toFile(), new File(output, mesPath.toFile().getName()));
				
				sendFiles();
			} 
			catch (IOException io) 
			{
				// The exception text is added to the errors so that the log ends with FAIL.
				io.printStackTrace();
				errors.add(io.toString());
			}
			

			// Records are saved for every lot even when reading failed. dbOutput.successful stays
			// false unless a zip of the required count was produced.
			for (LotSubstrate ls: lotSubstrates)
			{
				VitescoSaver.getInstance().saveMesFile(ls.dbOutput);
			}
			
			for (String err: errors)
			{
				logWriter.write(err);
				logWriter.newLine();
			}
			
			// Any collected message gives FAIL, even when readLotXmlFiles returned true. For
			// example, a lot with no XML file adds a message without failing a file.
			if (errors.isEmpty())
				logWriter.write("PASS--Pls proceed to next step.");
			else
			{
				logWriter.newLine();
				logWriter.write("FAIL--Pls hold the lot for Engineering Buyoff !!!");
				logWriter.newLine();
			}
		} 
		catch (IOException io) 
		{
			io.printStackTrace();
			
			// If the log or the MES file could not be written or read, the MES file is moved to
			// the fail directory.
			try 
			{
				Files.move(mesPath.toFile(), new File(failDir, mesPath.toFile().getName()));
			} 
			catch (IOException io2) 
			{
				io2.printStackTrace();
			}
		}

		// The log is mailed whether the result is PASS or FAIL. The temp log file is kept
		// afterwards.
		if (email != null)
			email.sendMail("VAC*" + lotId, log);
		else
			System.err.println("email is null");
	}
	
	//returns true if all DMC devices from the lot's XML are found in the FSP files
	private boolean readFspFiles(LotSubstrate lot, BufferedWriter logWriter, OutputRecord dbOutput, List<String> msgs) throws Exception
	{
		// Every file in the FSP directory is scanned, not only this lot's files. Sorting newest
		// first makes the header come from the newest archive that has one.
		File [] lotFiles = fspDir.listFiles();

		Arrays.sort(lotFiles, reverseDate);
		
		// mfgNum comes from the MES file and po from the XML file, for example "M9-P100.zip".
		String outName = String.format("%s-%s.zip", lot.mfgNum, lot.po);
		
		File lotOutDir = outputDir;
		
		// The subfolder name comes from the MES file. The containment check rejects values such as
		// "../x" that would resolve outside outputDir. A plain file in the way is deleted so that
		// the directory can be created.
		if (lot.altSite != null && !lot.altSite.isEmpty())
		{
			lotOutDir = new File(lotOutDir, lot.altSite);
			
			if (!isInsideDir(outputDir, lotOutDir))
			{
				String outsideMsg = "Output subfolder " + lot.altSite + " is outside " + outputDir.getAbsolutePath();
				System.err.println(outsideMsg);
				msgs.add(outsideMsg);
				
				return false;
			}
			
			if (lotOutDir.exists() && !lotOutDir.isDirectory())
				lotOutDir.delete();
			
			if (!lotOutDir.exists())
				lotOutDir.mkdir();
		}
		
		if (!isInsideDir(lotOutDir, new File(lotOutDir, outName)))
		{
			String outsideMsg = "Output file " + outName + " is outside " + lotOutDir.getAbsolutePath();
			System.err.println(outsideMsg);
			msgs.add(outsideMsg);
			
			return false;
		}
		
		// Builds the zip under a unique temp name inside lotOutDir. Deleting it straight away
		// keeps only the unique name, and createZipFile then creates the file itself.
		File outF = File.createTempFile("vit", ".zip", lotOutDir);
			
		if (outF.exists())
			outF.delete();

		System.err.println("outF is " + outF.getAbsolutePath());
		
		String headerName = null;
		boolean usedAny = false;
		
		dbOutput.quantity = 0;
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// For each DMC, these record the modification time of the entry that supplied its current
		// line and the temp-folder file holding it. They are shared across all FSP files, so a
		// newer entry in any archive can replace an older one.
		Map<String, FileTime> foundDmcTimes = new TreeMap<> ();
		Map<String, String> dmcOutputNames = new HashMap<> ();

		Map<String, String> env = new HashMap<>(); 
		env.put("create", "true");
		// The temp folder gets one file per entry short name, and createZipFile later packs it
		// flat.
		Path tempDir = java.nio.file.Files.createTempDirectory(Long.toString(System.currentTimeMillis()));
		File tempDirF = tempDir.toFile();
		if (!tempDirF.exists())
			tempDirF.mkdir();
		 
		try 
		{
			for (File fspFile: lotFiles)
			{
				ZipFile zip = new ZipFile(fspFile);
				
				boolean usedFiles = false;
				Set<String> unusedEntries = new TreeSet<> ();
				
				try 
				{
					Enumeration<? extends ZipEntry> entries = zip.entries();
					
				    while(entries.hasMoreElements())
				    {
				    	boolean isHeader = false;
				    	
				        ZipEntry nextEntry = entries.nextElement();
				        
				        //only the first header entry is used
				        if (nextEntry.getName().contains("header"))
				        {
				        	// Later header entries are skipped completely, so they are never added
				        	// to unusedEntries. copyResidualFiles still copies them because of
				        	// their name.
				        	if (headerName != null)
				        		continue;
				        	
				        	headerName = nextEntry.getName();
				        	isHeader = true;
				        }
				        
				        FspReadResult fspReadResult = null;
				        
				        String shortName = getShortName(nextEntry.getName());
				        
			        	if (isHeader)
			        		headerName = shortName;
				        
				        fspReadResult = readOneFsp(nextEntry, zip.getInputStream(nextEntry), lot, tempDirF, 
				        		foundDmcTimes, dmcOutputNames, df, fspFile.getName());
				        
				        // matchedDmc is true when any line belongs to the lot, even if an older or
				        // equal duplicate kept that line from being written.
				        if (fspReadResult.matchedDmc)
				        {
				        	usedFiles = true;
				        	usedAny = true;
				        	
				        	//count only newly written DMCs, not replacements
				        	if (fspReadResult.wroteDmc && !fspReadResult.replacedDmc)
				        		dbOutput.quantity++;
				        }
				        else
				        {
				        	//entry not in lot so add to residual
				            unusedEntries.add(nextEntry.getName());
				        }
				    }
				}
				catch (IOException io2)
				{
					io2.printStackTrace();
					// After this move the archive no longer exists in the FSP directory. The
					// success branch below is then skipped because its exists check fails.
					zip.close();
					
					Files.move(fspFile, new File(failDir, fspFile.getName()));
				}
				
				zip.close();
				
				//used FSP files go to the success dir, their unused entries are kept in a residual zip
			    if (usedFiles)
			    {
					if (fspFile.exists())
					{
						// Entries that matched nothing are rewritten into a residual zip beside
						// the archive, and only the used archive moves to the success directory.
						if (!unusedEntries.isEmpty())
						{
							copyResidualFiles(fspFile, unusedEntries, logWriter);
						}
						
						Files.move(fspFile, new File(successDir, fspFile.getName()));
					}
			    }
			}
		} 
		catch (IOException io)
		{
			io.printStackTrace();
		}
		
		if (usedAny)
		{
			//zip the temp folder
			createZipFile(tempDirF, outF);
			// This count leaves out the header, but validateAndMoveZip counts every entry. When a
			// header is present, the logged number is therefore one less than the checked one.
			int count = 0;
			
			//count the entries, not including the header
			try (ZipFile recountZip = new ZipFile(outF))
			{
				Enumeration<? extends ZipEntry> entries = recountZip.entries();
				
			    while(entries.hasMoreElements())
			    {
			        ZipEntry ze = entries.nextElement();
			        
			        if (!ze.getName().equals(headerName))
			        	count++;
			    }
			}
			
			File output = new File(lotOutDir, outName);
			logWriter.write(String.format("%20s%5s%50s%6d", lot.lotId, lot.altSite == null? "": lot.altSite, outName, count));
			logWriter.newLine();
			
			//check the entry count and move the zip to its final name
			File finalOutput = validateAndMoveZip(outF, output, logWriter);
			
			if (finalOutput != null)
			{
				dbOutput.generatedFile = finalOutput.getName();
				dbOutput.successful = true;
				dbOutput.createDate = new java.sql.Date(System.currentTimeMillis());	
			}
			else
			{
				dbOutput.successful = false;
				msgs.add(outName + " does not hold " + requiredFilesPerZip + " files");
			}
		}
		else
		{
			System.out.println("No usable inputs found in current ET files");
			msgs.add("No usable inputs found in current ET files");
			
			outF.delete();
		}
		
		// createZipFile already deletes what it packs, so this mostly removes files left when
		// nothing was zipped.
		for (File f : tempDirF.listFiles())
			f.delete();
		tempDirF.delete();
			
    	// True only if every DMC from the XML file was written from some FSP line.
    	if (lot.unseenDevices.isEmpty())
    		return true;
    	
    	System.err.format("Failed to find %d DMC entries in FSP files", lot.unseenDevices.size());
    	System.err.println(lot.unseenDevices.stream().collect(Collectors.joining(",")));
    		
    	return false;
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links. Path.startsWith compares whole name
	 * elements, so "/out2" is not inside "/out".
	 */
	private boolean isInsideDir(File dir, File f) throws IOException
	{
		Path base = dir.getCanonicalFile().toPath();
		
		return f.getCanonicalFile().toPath().startsWith(base);
	}
	
	/**
	 * Packs the directory's files into a flat zip, each entry named by its file name, and deletes
	 * each file once it has been copied.
	 */
	private void createZipFile(File dirToZip, File zipF) throws IOException 
	{
        byte[] buffer = new byte[128];		

        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(zipF));
                ZipOutputStream zos = new ZipOutputStream(bos)) 
        {
        	File[] files = dirToZip.listFiles();
        	
        	for (File f : files)
        	{
        		try (FileInputStream fis = new FileInputStream(f))
        		{
		            zos.putNextEntry(new ZipEntry(f.getName()));

		            int length;
		
		            while ((length = fis.read(buffer)) > 0) 
		            {
		                zos.write(buffer, 0, length);
		            }	                
        		}
        		
        		f.delete();
        	}
        }	
	}

	/**
	 * Counts every entry of the built zip and requires an exact match with requiredFilesPerZip. On
	 * a match the zip moves to goodFile, replacing any file already there. On a mismatch it moves
	 * to failDir under the same name. Returns the destination on a match and null otherwise.
	 */
	private File validateAndMoveZip(File outF, File goodFile, BufferedWriter logWriter) throws IOException
	{
		boolean passed = true;
		
		try 
		{
			ZipFile zf = new ZipFile(outF);
			
			try
			{
				Enumeration<? extends ZipEntry> zipEntries = zf.entries();
				Counter count = new Counter();
				
			    while (zipEntries.hasMoreElements())
			    {
			        zipEntries.nextElement();
			        count.increment();
			    }
			    
			    if ((int) count.getCount() != requiredFilesPerZip)
			    {
			    	passed= false;
			    }
			} 
			finally 
			{
				if (zf != null)
					zf.close();
			}
		} 
		catch (IOException io) 
		{
			io.printStackTrace();
		}
		
		File destFile = goodFile;
		
		if (!passed)
			destFile = new File(failDir, goodFile.getName());
		
		if (!destFile.equals(outF))
		{
			System.err.println("Move " + outF.getAbsolutePath() + " to " + destFile.getAbsolutePath());
			
			if (destFile.exists())
				destFile.delete();
			
			try
			{
				Files.move(outF, destFile);
			} 
			catch (IOException io) 
			{
				io.printStackTrace();
			}
		}
		
		return passed ? destFile : null;
	}
	
	private void copyResidualFiles(File fspFile, Set<String> unusedFiles, BufferedWriter logWriter) throws IOException
	{
		// The archive name gets "residual" added before every ".zip", for example "a.zip" becomes
		// "aresidual.zip". The residual stays in the FSP directory, so later calls to readFspFiles
		// scan it like any other archive.
		File residual = new File(fspFile.getParentFile(), fspFile.getName().replace(".zip", "residual.zip"));
		
		System.out.println("copy " + unusedFiles.size() + " from " + fspFile.getName() + " to " + residual.getName());
    	
		if (residual.exists())
    		residual.delete();
    	
		 DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	
        try (FileOutputStream fos = new FileOutputStream(residual);
        		ZipOutputStream zipOut = new ZipOutputStream(fos);
        		ZipFile zip = new ZipFile(fspFile))
        {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			
		    while(entries.hasMoreElements())
		    {			    	
		        ZipEntry nextEntry = entries.nextElement();
		        
		        // Header entries are always copied along with the unused entries, so each residual
		        // can still supply a header.
		        if (nextEntry.getName().contains("header") || unusedFiles.contains(nextEntry.getName()))
		        {
		        	ZipEntry newZ = new ZipEntry(nextEntry.getName());
		        	newZ.setTime(nextEntry.getTime());
		        	newZ.setLastModifiedTime(nextEntry.getLastModifiedTime());
		        	zipOut.putNextEntry(newZ);
		        	
		        	try (BufferedReader reader = new BufferedReader(new InputStreamReader(zip.getInputStream(nextEntry))))
					{
						while (reader.ready())
						{
							String line = reader.readLine();
							
							if (line == null)
								break;
							
							// Content is copied as text line by line with the platform line
							// separator, while the entry times are kept from the source.
							zipOut.write((line + System.lineSeparator()).getBytes());
						}					
					}		    	
		        }
		    }
		    
		    zip.close();
        }		
	}

	/**
	 * Header entries are copied line by line without change. Other lines are split on '|' and need
	 * at least four fields, with the DMC in the third. A line for one of the lot's DMCs is written
	 * only if its entry is newer than the one that last supplied that DMC. Before writing, the
	 * fourth field is replaced with mfgNum. Example: "a|b|D1|x|" with mfgNum M9 becomes
	 * "a|b|D1|M9|". split drops the trailing empty field, and the code adds the trailing bar back.
	 */
	private FspReadResult readOneFsp(ZipEntry input, InputStream is, LotSubstrate lot, File zipDir,
			Map<String, FileTime> foundDmcTimes, Map<String, String> dmcOutputNames, DateFormat df, String fspFileName) throws IOException
	{
		FspReadResult result = new FspReadResult();
		
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(is)))
		{
			boolean header = input.getName().contains("header");			
			String outputName = getShortName(input.getName());
			// The entry's first line replaces the file an older entry of that name wrote; its
			// later lines are added to it.
			boolean append = false;

			while (reader.ready())
			{
				String line = reader.readLine();					
				
				if (line == null)
					break;
				
				if (header)
				{
					addToFolderForZip(outputName, zipDir, (line + System.lineSeparator()).getBytes(), append);
					append = true;
					continue;
				}
				
				String [] fields = line.split("\\|");
				
				if (fields.length >= 4)
				{
					String dmc = fields[2];
					
					//check if dmc is one of our lot devices 
					if (lot.dmcDevices.contains(dmc))
					{				
						result.matchedDmc = true;
						FileTime previousTime = foundDmcTimes.get(dmc);
						
						// When times are equal the first entry wins. Archives are read newest file
						// first, so that is usually the newer archive.
						if (previousTime != null && previousTime.compareTo(input.getLastModifiedTime()) >= 0)
						{
							//there is already an entry in output zip from a file at least as new, so do nothing
							String alreadyFoundMsg = String.format("already found dmc %s first %s second %s from %s\n", 
									dmc, df.format(Date.from(previousTime.toInstant())),
									df.format(Date.from(input.getLastModifiedTime().toInstant())),
									fspFileName);
							
							System.err.println(alreadyFoundMsg);					
						}
						else
						{
							//if previousTime is not null we replace the older entry with this one
							if (previousTime != null)
							{
								result.replacedDmc = true;
								String oldOutputName = dmcOutputNames.get(dmc);
								
								// When the old line sits in a file with the same name, that file
								// is not deleted. This entry's own writes truncate or extend it
								// according to append.
								if (oldOutputName != null && !oldOutputName.equals(outputName))
								{
									//remove old output
									File oldF = new File(zipDir, oldOutputName);
									oldF.delete();
								}
								
								String alreadyFoundMsg = String.format("replace already found dmc %s first %s with second %s size %d from %s\n", 
										dmc, df.format(Date.from(previousTime.toInstant())),
										df.format(Date.from(input.getLastModifiedTime().toInstant())), input.getSize(),
										fspFileName);
								System.err.println(alreadyFoundMsg);					
							}
							
							// Once found, the DMC is removed from unseenDevices, which decides
							// what readFspFiles returns.
							lot.unseenDevices.remove(dmc);
							fields[3] = lot.mfgNum;
							String outStr = Arrays.stream(fields).collect(Collectors.joining("|"));
							outStr += "|";
							result.wroteDmc = true;
							
							foundDmcTimes.put(dmc, input.getLastModifiedTime());
							dmcOutputNames.put(dmc, outputName);
							addToFolderForZip(outputName, zipDir, (outStr + System.lineSeparator()).getBytes(), append);
							append = true;
						}					
					}				
				}
			}
			
		}
		
		return result;
	}	
	
	/**
	 * The first write for an entry uses TRUNCATE_EXISTING so that it replaces any older file of
	 * that name. Later writes use APPEND.
	 */
	private void addToFolderForZip(String name, File zipDir, byte [] bytes, boolean append) throws IOException
	{
		zipDir.mkdirs();
		File dest = new File(zipDir, name);
		System.err.println("add to folder for zip " + dest.getAbsolutePath());
		
		if (bytes != null)
			java.nio.file.Files.write(dest.getAbsoluteFile().toPath(), bytes, StandardOpenOption.CREATE,
					append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
	}
		
	/**
	 * Keeps the text after the last '/'. Example: "d/e/f.txt" becomes "f.txt", so same-named
	 * entries in different folders share one output file.
	 */
	private String getShortName(String inputName)
	{
		String outputName = inputName;
		
		if (inputName.indexOf("/") > -1)
			outputName = inputName.substring(inputName.lastIndexOf("/") + 1);
		
		return outputName;
	}
	
	/**
	 * Reads the attribute iterator until the first match. QName.toString puts a namespace URI in
	 * braces, so attributes with a namespace never match a plain name.
	 */
	private String getAtt(Iterator<Attribute> attIter, String target)
	{
		while (attIter.hasNext())
		{
			Attribute nv = attIter.next();

			if (nv.getName().toString().equals(target))
			{
				return nv.getValue();
			}
		}
		
		return null;
	}
	
	/**
	 * Returns null unless both X and Y are present. The following text is then not recorded as a
	 * DMC.
	 */
	private Device addDevice(Iterator<Attribute> attIter, LotSubstrate lot)
	{
		String x = null;
		String y = null;

		while (attIter.hasNext())
		{
			Attribute nv = attIter.next();
			
			if (nv.getName().toString().equals("Y"))
				y = nv.getValue();
			else if (nv.getName().toString().equals("X"))
				x = nv.getValue();
		}
		
		if (x == null || y == null)
			return null;
		
		return new Device(x, y);
	}
	
	private void writeTableRow(BufferedWriter writer, boolean header, String... args) throws IOException
	{
	}
	
	/**
	 * matchedDmc means at least one line belonged to the lot. wroteDmc means a line was written.
	 * replacedDmc means an older line for that DMC was replaced.
	 */
	private static class FspReadResult
	{
		boolean matchedDmc;
		boolean wroteDmc;
		boolean replacedDmc;
	}
	
	private static class Device
	{
		public Device(String x, String y)
		{
			
		}
		
		String dmc;
	}

	private static class LotSubstrate
	{
		/**
		 * dmcDevices holds every DMC from the selected XML file, while unseenDevices shrinks as
		 * readOneFsp finds each one.
		 */
		private Set<String> dmcDevices = new HashSet<> ();
		private Set<String> unseenDevices = new HashSet<> ();
		private String lotId = null;
		private String po = null;
		private String substrateId = null;
		private String mfgNum = null;
		private String dlpNum = null;
		//optional subfolder of the output dir, taken from the MES file
		private String altSite = null;
		OutputRecord dbOutput = new OutputRecord();
	}
}
