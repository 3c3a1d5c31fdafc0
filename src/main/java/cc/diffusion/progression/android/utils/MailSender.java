package cc.diffusion.progression.android.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends a plain-text e-mail with optional file attachments through the support SMTP relay.
 */
public class MailSender {

    private static final String HOST = "smtp.company.example";

    private int port = 25;
    private boolean secure;
    private String from;
    private String[] to;
    private String subject;
    private String body;
    private final List<String> attachments = new ArrayList<>();

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Uses SMTP over SSL/TLS from the start of the connection (as on port 465).
     */
    public void setSecure() {
        this.secure = true;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setTo(String[] to) {
        this.to = to;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * @param filename path of the file to attach
     */
    public void addAttachment(String filename) {
        attachments.add(filename);
    }

    /**
     * @return false, without sending, when there is no sender, no recipient or no body
     * @throws MessagingException when the message cannot be built or the relay refuses it
     */
    public boolean send() throws MessagingException {
        if (from == null || to == null || to.length == 0 || body == null) {
            return false;
        }

        Properties props = new Properties();
        props.put("mail.smtp.host", HOST);
        props.put("mail.smtp.port", String.valueOf(port));
        if (secure) {
            props.put("mail.smtp.ssl.enable", "true");
        }
        MimeMessage message = new MimeMessage(Session.getInstance(props));
        message.setFrom(new InternetAddress(from));
        InternetAddress[] recipients = new InternetAddress[to.length];
        for (int i = 0; i < to.length; i++) {
            recipients[i] = new InternetAddress(to[i]);
        }
        message.setRecipients(Message.RecipientType.TO, recipients);
        message.setSubject(subject, "UTF-8");
        message.setSentDate(new Date());

        Multipart multipart = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText(body, "UTF-8");
        multipart.addBodyPart(text);
        for (String filename : attachments) {
            MimeBodyPart attachment = new MimeBodyPart();
            FileDataSource source = new FileDataSource(filename);
            attachment.setDataHandler(new DataHandler(source));
            attachment.setFileName(source.getName());
            multipart.addBodyPart(attachment);
        }
        message.setContent(multipart);

        Transport.send(message);
        return true;
    }
}
