/*
 * Starts VitescoReader as a separate java process on the test's class path. It gets the folders
 * made here, a SQLite URL, an email JSON for a GreenMail SMTP server and a files-per-zip count.
 * Each test first lays out XML substrate maps, FSP zips and MES CSV files, then starts the reader.
 * The tests then check the mails sent, the zips in the output and FTP folders, the files moved to
 * good or fail, and the vitesco_output rows. After each test the process is killed and SMTP
 * stopped.
 */
package spry.ext.carsem.vitesco;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

/**
 * Runs VitescoReader as the service it is, in its own JVM, on folders made here.
 */
public class VitescoReaderTest {
	/**
	 * Expected text uses the platform separator: an entry written as "HEADER\nMORE" reads back as
	 * HEADER, END, MORE, END.
	 */
	private static final String END = System.lineSeparator();
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * dynamicPort picks a free port, which the reader learns from email.json.
	 */
	private final GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
	private Process reader;
	private File fsp, mes, xml, out, good, fail, ftp;

	@Before
	public void makeFolders() throws Exception {
		smtp.start();
		fsp = tmp.newFolder("fsp");
		mes = tmp.newFolder("mes");
		xml = tmp.newFolder("xml");
		out = tmp.newFolder("out");
		good = tmp.newFolder("good");
		fail = tmp.newFolder("fail");
		ftp = tmp.newFolder("ftp");
	}

	@After
	public void stop() throws Exception {
		// waitFor makes sure the process has ended before the TemporaryFolder rule deletes its
		// folders.
		if (reader != null)
			reader.destroyForcibly().waitFor();
		smtp.stop();
	}

	private void startReader(int filesPerZip) throws Exception {
		File ftpConfig = tmp.newFile("ftp.properties");
		// The reader copies zips matching *.zip from the output folder to the FTP folder, which
		// the first test compares byte for byte.
		Files.write(ftpConfig.toPath(), Arrays.asList("source=" + out.getPath(), "target=" + ftp.getPath(), "pattern=*.zip"));
		File email = tmp.newFile("email.json");
		Files.write(email.toPath(), Collections.singletonList("{\"host\":\"127.0.0.1\",\"port\":" + smtp.getSmtp().getPort()
				+ ",\"from\":\"reader@example.com\",\"to\":[\"team@example.com\"]}"));
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), VitescoReader.class.getName()));
		// The reader takes its arguments by position, so this order must match what it expects.
		for (File dir : new File[] { fsp, mes, xml, out, good, fail, ftpConfig })
			command.add(dir.getPath());
		// filesPerZip is the entry count an output zip must hold: the header plus one per DMC, so
		// three DMCs need 4.
		command.addAll(Arrays.asList(jdbcUrl(), email.getPath(), Integer.toString(filesPerZip)));
		// stdout and stderr both go to reader.log in the temporary folder.
		reader = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(tmp.newFile("reader.log")).start();
	}

	/** Waits until the reader watches its MES folder: an inotify watch among its open files (Linux). */
	private void awaitWatching() throws Exception {
		// Each open descriptor of the process has a file here; an inotify one lists "inotify wd:"
		// once a watch is added.
		Path fdinfo = Paths.get("/proc", Long.toString(reader.pid()), "fdinfo");
		// Up to 600 tries 100 ms apart, about a minute.
		for (int i = 0; i < 600; i++) {
			try (Stream<Path> fds = Files.list(fdinfo)) {
				if (fds.anyMatch(fd -> {
					try {
						return Files.readString(fd).contains("inotify wd:");
					} catch (IOException gone) {
						return false;
					}
				}))
					return;
			}
			Thread.sleep(100);
		}
		fail("The reader does not watch " + mes);
	}

	private String jdbcUrl() {
		return "jdbc:sqlite:" + new File(tmp.getRoot(), "vitesco.db").getPath();
	}

	/**
	 * Gives dlp*0, dlp*1 and so on: dmcs("D1", 3) is D1*0, D1*1, D1*2.
	 */
	private static List<String> dmcs(String dlp, int count) {
		List<String> dmcs = new ArrayList<String>();
		for (int i = 0; i < count; i++)
			dmcs.add(dlp + "*" + i);
		return dmcs;
	}

	/**
	 * DMC i is placed at X = i, Y = 1. The padding adds a comment of that many spaces to make a
	 * large file.
	 */
	private File xmlFile(String name, String substrate, String po, List<String> dmcs, int padding) throws Exception {
		StringBuilder text = new StringBuilder("<Map><SubstrateMap SubstrateId=\"" + substrate + "\"><PoNo PoNumber=\"" + po + "\"/><DeviceIdMap>");
		for (int i = 0; i < dmcs.size(); i++)
			text.append("<Id X=\"").append(i).append("\" Y=\"1\">").append(dmcs.get(i)).append("</Id>");
		text.append("</DeviceIdMap></SubstrateMap><!--").append(new String(new char[padding]).replace('\0', ' ')).append("--></Map>");
		File file = new File(xml, name);
		Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** An FSP zip: a header entry of two lines, then an entry per DMC holding its line. */
	private File fspZip(String name, long entryTime, String marker, List<String> dmcs) throws Exception {
		File zip = new File(fsp, name);
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			List<String> entries = new ArrayList<String>(Collections.singletonList("header"));
			entries.addAll(dmcs);
			for (String dmc : entries) {
				// Entries sit under run/ with '*' made '_', so D1*2 becomes run/D1_2.txt. Every
				// entry gets the same modification time, so the reader can tell which copy of a
				// DMC is newer.
				ZipEntry entry = new ZipEntry("run/" + dmc.replace('*', '_') + ".txt");
				entry.setLastModifiedTime(FileTime.fromMillis(entryTime));
				zos.putNextEntry(entry);
				zos.write((dmc.equals("header") ? "HEADER\nMORE" : "A|" + marker + "|" + dmc + "|old").getBytes(StandardCharsets.UTF_8));
			}
		}
		return zip;
	}

	private static void mesFile(File dir, String name, String line) throws Exception {
		// A header row, then one line of MES ID, X, Substrate and Mfg. An optional fifth field
		// names an output subfolder, and '&' joins two substrates.
		Files.write(new File(dir, name).toPath(), Arrays.asList("MES ID,X,Substrate,Mfg", line));
	}

	private List<String> mails(int count) {
		// Waits up to 60 s. Received messages accumulate, so mails(2) also holds the first mail,
		// and exactly count mails must have arrived.
		smtp.waitForIncomingEmail(60000, count);
		List<String> bodies = new ArrayList<String>();
		for (MimeMessage message : smtp.getReceivedMessages())
			bodies.add(GreenMailUtil.getBody(message));
		assertEquals(count, bodies.size());
		return bodies;
	}

	private String row(String lotId) throws Exception {
		try (Connection conn = DriverManager.getConnection(jdbcUrl());
				PreparedStatement st = conn.prepareStatement("select mes_file, successful, quantity, generated_file from vitesco_output where lot_id = ?")) {
			st.setString(1, lotId);
			try (ResultSet rs = st.executeQuery()) {
				// A null generated_file shows as "null", as in "MES5.csv 0 1 null"; no row gives
				// null.
				return rs.next() ? rs.getString(1) + " " + rs.getInt(2) + " " + rs.getInt(3) + " " + rs.getString(4) : null;
			}
		}
	}

	private static String zipText(File zip, String entry) throws Exception {
		try (ZipFile zf = new ZipFile(zip)) {
			return new String(zf.getInputStream(zf.getEntry(entry)).readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void zipsEachLotOfTheMesFilesPresentAtTheStartAndOfThoseThatArrive() throws Exception {
		xmlFile("sub1.xml", "SUB1", "PO1", dmcs("D1", 3), 0);
		// D1*3 is no device of the lot: its entry and the header stay in et1residual.zip.
		fspZip("et1.zip", 1000000000000L, "new", dmcs("D1", 4));
		mesFile(mes, "MES1.csv", "LOT1,x,SUB1,MFG1");
		startReader(4);

		// Both calls read the same first mail, since messages stay on the server.
		assertTrue(mails(1).get(0).startsWith("Hi Team,"));
		assertTrue(mails(1).get(0).contains("PASS"));
		File zip = new File(out, "MFG1-PO1.zip");
		// Output entries are flat, without run/. The reader puts MFG1 where the input line had
		// old.
		assertEquals("A|new|D1*2|MFG1|" + END, zipText(zip, "D1_2.txt"));
		assertEquals("HEADER" + END + "MORE" + END, zipText(zip, "header.txt"));
		// The residual zip keeps the original run/ paths.
		assertEquals("HEADER" + END + "MORE" + END, zipText(new File(fsp, "et1residual.zip"), "run/header.txt"));
		assertArrayEquals(Files.readAllBytes(zip.toPath()), Files.readAllBytes(new File(ftp, zip.getName()).toPath()));
		for (String moved : new String[] { "MES1.csv", "sub1.xml", "et1.zip" })
			assertTrue(moved, new File(good, moved).exists());
		// The quantity is 3, the DMCs of the lot; D1*3 is not counted.
		assertEquals("MES1.csv 1 3 MFG1-PO1.zip", row("LOT1"));

		// The files present at the start are processed before the folder is watched.
		awaitWatching();
		xmlFile("sub2.xml", "SUB2", "PO2", dmcs("D2", 3), 0);
		fspZip("et2.zip", 1000000000000L, "new", dmcs("D2", 3));
		// Written outside the folder and moved in, so the file appears in the watched folder
		// already complete.
		mesFile(tmp.getRoot(), "MES2.csv", "LOT2,x,SUB2,MFG2,site2");
		Files.move(new File(tmp.getRoot(), "MES2.csv").toPath(), new File(mes, "MES2.csv").toPath());
		assertTrue(mails(2).get(1).contains("PASS"));
		// The fifth MES field, site2, becomes a subfolder of the output folder.
		assertTrue(new File(out, "site2/MFG2-PO2.zip").exists());
		assertEquals("MES2.csv 1 3 MFG2-PO2.zip", row("LOT2"));
	}

	@Test
	public void failsALotWithAMissingDmcAndTakesTheNewestXmlAndFspEntry() throws Exception {
		// LOT3: its XML lists a DMC that no FSP file holds.
		xmlFile("sub3.xml", "SUB3", "PO3", dmcs("D3", 3), 0);
		// Only D3*0 and D3*1 are in the zip, so D3*2 from the XML is missing.
		fspZip("et3.zip", 1000000000000L, "new", dmcs("D3", 2));
		mesFile(mes, "MES3.csv", "LOT3,x,SUB3,MFG3");
		// LOT4: of two large XML files, the one with the newer HM timestamp lists only DMCs found; of
		// two entries for D4*0, the newer one is taken although it comes from the older FSP file.
		xmlFile("sub4_HM20260102000000.xml", "SUB4", "PO4", dmcs("D4", 2), 170000);
		xmlFile("sub4_HM20260101000000.xml", "SUB4", "PO4", dmcs("D4", 3), 170000);
		// This file is newer on disk, but its entry is older (time 1000000000000) and marked old.
		fspZip("et4new.zip", 1000000000000L, "old", dmcs("D4", 1)).setLastModified(System.currentTimeMillis());
		// This file is older on disk, but its entry is newer (time 1100000000000) and marked new,
		// so its D4*0 is the one used.
		fspZip("et4old.zip", 1100000000000L, "new", dmcs("D4", 2)).setLastModified(System.currentTimeMillis() - 100000);
		mesFile(mes, "MES4.csv", "LOT4,x,SUB4,MFG4");
		startReader(3);

		List<String> mails = mails(2);
		assertEquals(1, mails.stream().filter(m -> m.contains("FAIL")).count());
		assertTrue(new File(fail, "MES3.csv").exists());
		assertTrue(new File(fail, "sub3.xml").exists());

		assertTrue(new File(good, "MES4.csv").exists());
		assertTrue(new File(good, "sub4_HM20260102000000.xml").exists());
		// The XML with the older HM timestamp is left in the XML folder.
		assertTrue(new File(xml, "sub4_HM20260101000000.xml").exists());
		assertEquals("A|new|D4*0|MFG4|" + END, zipText(new File(out, "MFG4-PO4.zip"), "D4_0.txt"));
		assertEquals("MES4.csv 1 2 MFG4-PO4.zip", row("LOT4"));
		// The FSP file that supplied the chosen entry no longer stays in the FSP folder.
		assertFalse(new File(fsp, "et4old.zip").exists());
	}

	@Test
	public void failsALotWhoseZipHasTheWrongCountOrWhoseXmlOrFolderIsMissing() throws Exception {
		// LOT5: a DMC without '*', and a zip of two entries where three are required.
		xmlFile("sub5.xml", "SUB5", "PO5", Collections.singletonList("D5"), 0);
		// The zip holds the header and one DMC, two entries where startReader(3) asks for three.
		fspZip("et5.zip", 1000000000000L, "new", Collections.singletonList("D5"));
		mesFile(mes, "MES5.csv", "LOT5,x,SUB5,MFG5");
		// LOT6: no XML file for its second substrate.
		xmlFile("sub6.xml", "SUB6", "PO6", dmcs("D6", 2), 0);
		fspZip("et6.zip", 1000000000000L, "new", dmcs("D6", 2));
		// SUB7 has no XML file, which the failure mail names.
		mesFile(mes, "MES6.csv", "LOT6,x,SUB6&SUB7,MFG6");
		// LOT8: an output subfolder that cannot be made.
		xmlFile("sub8.xml", "SUB8", "PO8", dmcs("D8", 2), 0);
		fspZip("et8.zip", 1000000000000L, "new", dmcs("D8", 2));
		mesFile(mes, "MES8.csv", "LOT8,x,SUB8,MFG8,site/inner");
		startReader(3);

		List<String> mails = mails(3);
		assertTrue(mails.stream().allMatch(m -> m.contains("FAIL")));
		assertTrue(new File(fail, "MFG5-PO5.zip").exists());
		// The zip went to the fail folder, so no generated file is recorded and successful is 0.
		assertEquals("MES5.csv 0 1 null", row("LOT5"));
		assertTrue(mails.stream().anyMatch(m -> m.contains("Did not find an XML file for SUB7")));
		assertTrue(new File(fail, "MES8.csv").exists());
	}
}
