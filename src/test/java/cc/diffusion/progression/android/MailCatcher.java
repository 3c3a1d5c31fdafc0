package cc.diffusion.progression.android;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.MimeMessage;

/**
 * The SMTP transport of the tests (named in META-INF/javamail.providers): keeps each message the
 * app sends, with the relay it was meant for, instead of connecting to it.
 */
public class MailCatcher extends Transport {

    static final List<MimeMessage> SENT = new CopyOnWriteArrayList<>();
    static volatile String relay;

    public MailCatcher(Session session, URLName url) {
        super(session, url);
    }

    @Override
    protected boolean protocolConnect(String host, int port, String user, String password) {
        relay = host + ":" + (port != -1 ? port : session.getProperty("mail.smtp.port")) + (session.getProperty("mail.smtp.ssl.enable") != null ? " ssl" : "");
        return true;
    }

    @Override
    public void sendMessage(Message message, Address[] addresses) {
        SENT.add((MimeMessage) message);
    }
}
