package spry.ext.carsem.vitesco;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * Where the log of each MES file is mailed, read from the email config file (JSON).
 */
public class EmailConfig
{
	String host = "localhost";
	int port = 25;
	String from;
	List<String> to = new ArrayList<String>();

	/**
	 * Sends the log as the mail's body; a failure is reported and the mail is lost.
	 */
	public void sendMail(String subject, File log)
	{
		Properties props = new Properties();
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.port", Integer.toString(port));
		Session session = Session.getInstance(props);
		try
		{
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(from));
			for (String address : to)
				message.addRecipient(Message.RecipientType.TO, new InternetAddress(address));
			message.setSubject(subject);
			message.setText(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
			Transport.send(message);
		}
		catch (MessagingException | IOException e)
		{
			System.err.println("Could not mail " + log + ": " + e);
		}
	}
}
