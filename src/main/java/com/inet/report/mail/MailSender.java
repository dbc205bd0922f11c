package com.inet.report.mail;

import com.inet.config.ConfigValue;
import com.inet.logging.LogManager;
import com.inet.logging.Logger2;
import com.inet.report.ReportHelper;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.sun.mail.util.MailSSLSocketFactory;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends mails. Subclasses provide the subject, recipients, message and attachments.
 */
public abstract class MailSender implements Runnable {

    static final ConfigValue<Integer> smtpPort = new ConfigValue<Integer>(ConfigProperty.mailSmtpPort);

    private static final ConfigValue<String> smtpHost = new ConfigValue<String>(ConfigProperty.mailSmtpHost);

    /**
     * The setting is stored as an integer id and mapped through AuthMethod.fromId; an unknown id
     * throws IllegalArgumentException.
     */
    private static final ConfigValue<AuthMethod> authMethod = new ConfigValue(ConfigProperty.mailAuthentication) {
        protected AuthMethod parseAuthMethod(@Nonnull String v) throws IllegalArgumentException {
            return AuthMethod.fromId((Integer) super.parseValue(v));
        }

        @Override
        protected Object parseValue(String val) throws IllegalArgumentException {
            return parseAuthMethod(val);
        }
    };

    private static final ConfigValue<String> pop3Host = new ConfigValue<String>(ConfigProperty.mailPop3Host);

    static final ConfigValue<Integer> pop3Port = new ConfigValue<Integer>(ConfigProperty.mailPop3Port);

    private static final ConfigValue<String> user = new ConfigValue<String>(ConfigProperty.mailUser);

    /**
     * Unknown names fall back to TlsMode.NONE through TlsMode.parse.
     */
    private static final ConfigValue<TlsMode> tlsMode = new ConfigValue(ConfigProperty.mailEncryption) {

        protected TlsMode parseTlsMode(@Nonnull String v) throws IllegalArgumentException {
            return TlsMode.parse(v);
        }

        @Override
        protected Object parseValue(String val) throws IllegalArgumentException {
            return parseTlsMode(val);
        }
    };

    /**
     * The stored value is passed through ReportHelper.decodeHexString before use.
     */
    private static final ConfigValue<String> password = new ConfigValue(ConfigProperty.mailPassword) {

        protected String convert(@Nonnull String value) throws IllegalArgumentException {
            return ReportHelper.decodeHexString(value);
        }

        @Override
        protected Object parseValue(String val) throws IllegalArgumentException {
            return convert(val);
        }
    };

    private static final ConfigValue<InternetAddress> sender = new ConfigValue(ConfigProperty.mailSender) {
        protected InternetAddress parseSender(@Nonnull String v) throws IllegalArgumentException {
            // Only the first parsed address is used as sender; the result is null when none
            // parses.
            InternetAddress[] temp = parseAddresses(v, LogManager.getDefaultLogger());
            return temp != null && temp.length > 0 ? temp[0] : null;
        }

        @Override
        protected Object parseValue(String val) throws IllegalArgumentException {
            return parseSender(val);
        }
    };

    static protected InternetAddress[] parseAddresses(String addresses, Logger2 logger) {
        // Null or blank input gives an empty array, but input where every token fails gives null,
        // so callers must handle both. Tokens are split on ';', and invalid ones are logged and
        // skipped.
        if (addresses == null || addresses.trim().length() == 0) {
            return new InternetAddress[0];
        }
        List<InternetAddress> addressList = new ArrayList<>();
        StringTokenizer st = new StringTokenizer(addresses, ";");
        while (st.hasMoreTokens()) {
            try {
                InternetAddress oneAdd = new InternetAddress(st.nextToken());
                addressList.add(oneAdd);
            } catch (AddressException ex) {
                logger.error(ex);
            }
        }
        int size = addressList.size();
        if (size == 0) {
            return null;
        }
        return addressList.toArray(new InternetAddress[size]);
    }

    @Override
    public void run() {
        // Catches Throwable so a failure while running on its own thread is logged instead of
        // ending the thread silently.
        try {
            send();
        } catch (Throwable t) {
            getLogger().error(t);
        }
    }

    /**
     * Send the e-mail message
     *
     * @throws MessagingException
     */
    public void send() throws MessagingException {
        sendMail(smtpHost.get(), smtpPort.get().toString(), pop3Host.get(), pop3Port.get().toString(), authMethod.get(), tlsMode.get(), user.get(), password.get(), sender.get());
    }

    /**
     * @param smtpHost SMTP server, relevant if the parameter <code>authMethod</code> is SMTP or POP3AndSMTP or none
     * @param smtpPort SMTP port, relevant if the parameter <code>authMethod</code> is SMTP or POP3AndSMTP or none
     * @param pop3Host POP3 server, relevant if the parameter <code>authMethod</code> is POP3 or POP3AndSMTP
     * @param pop3Port POP3 service, relevant if the parameter <code>authMethod</code> is POP3 or POP3AndSMTP
     * @param authMethod The type of authentication to use
     * @param tlsMode the TLS mode used for SMTP
     * @param user Username for the SMTP or POP3 authentication. Relevant if the parameter <code>authMethod</code> is
     *            SMTP, POP3 or POP3AndSMTP
     * @param password Password for the SMTP or POP3 authentication. Relevant if the parameter <code>authMethod</code>
     *            is SMTP, POP3 or POP3AndSMTP
     * @param sender The email address used as sender
     * @return the result of {@link #handleAuthFailure} if the SMTP login failed, otherwise <code>null</code>
     * @throws MessagingException
     */
    protected Object sendMail(String smtpHost, String smtpPort, String pop3Host, String pop3Port, AuthMethod authMethod, TlsMode tlsMode, String user, String password, InternetAddress sender) throws MessagingException {
    	
    	//make sure all mail providers are available
    	Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

        // These are the JVM-wide system properties, so values set here stay for later sends in the
        // same process; mail.smtp.auth and the TLS flags are set or removed again on each send.
        Properties props = System.getProperties();

        // Properties rejects null values, so all host and port arguments must be non-null, even
        // when the chosen auth method does not use them.
        props.setProperty("mail.smtp.host", smtpHost);
        props.setProperty("mail.smtp.port", smtpPort);
        props.setProperty("mail.pop3.host", pop3Host);
        props.setProperty("mail.pop3.port", pop3Port);
        if (authMethod == AuthMethod.SMTP || authMethod == AuthMethod.POP3_AND_SMTP) {
            props.setProperty("mail.smtp.auth", "true");
        } else {
            props.remove("mail.smtp.auth");
        }
        try {
            // If the factory cannot be created, the error is logged and sending goes on without
            // this property.
            final MailSSLSocketFactory socketFactory = new MailSSLSocketFactory();
            props.put("mail.smtp.ssl.socketFactory", socketFactory);
        } catch (GeneralSecurityException e) {
            if (ReportHelper.isError()) {
                ReportHelper.error(e);
            }
        }
        // tlsMode must be non-null, since switching on a null enum throws NullPointerException;
        // NONE sets neither flag.
        props.remove("mail.smtp.starttls.enable");
        props.remove("mail.smtp.ssl.enable");
        switch (tlsMode) {
        case STARTTLS:
            props.put("mail.smtp.starttls.enable", "true");
            break;
        case SSL:
            props.put("mail.smtp.ssl.enable", "true");
            break;
		default:
			break;
        }
        Session session = Session.getInstance(props, null);

        // if the authMethod is POP-before-SMTP, retrieve the new mails from POP
        // server before sending the new mail
        if (authMethod == AuthMethod.POP3 || authMethod == AuthMethod.POP3_AND_SMTP) {
            // A POP3 failure is only logged at debug level; sending goes on and the SMTP step
            // decides the outcome.
            try {
                if (pop3Host != null && pop3Host.trim().length() > 0) {
                    session.getStore("pop3").connect(user, password);
                }
            } catch (Throwable e) {
                getLogger().debug(e);
            }
        }

        // -- Create a new message --//
        MimeMessage msg = new MimeMessage(session);

        // set subject of the message
        msg.setSubject(getSubject(), "UTF-8");

        if (sender != null) {
            msg.setFrom(sender);
        }
        msg.addRecipients(Message.RecipientType.TO, getRecipients());
        InternetAddress[] cc = getCcRecipients();
        if (cc != null) {
            msg.addRecipients(Message.RecipientType.CC, cc);
        }
        InternetAddress[] bcc = getBccRecipients();
        if (bcc != null) {
            msg.addRecipients(Message.RecipientType.BCC, bcc);
        }
        Properties headers = getHeaders();
        if (headers != null) {
            for (Iterator iter = headers.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry)iter.next();
                msg.setHeader((String)entry.getKey(), (String)entry.getValue());
            }
        }

        // create and fill the first message part
        MimeMultipart mp = new MimeMultipart();
        msg.setContent(mp);
        MimeBodyPart mbp = new MimeBodyPart();
        mbp.setText(getMessage(), "UTF-8", getContentType());

        // add all parts to the multi-part
        mp.addBodyPart(mbp);
        msg.saveChanges();
        DataSource[] attachments = getAttachments();
        if (attachments != null) {
            for (int i = 0; i < attachments.length; i++) {
                MimeBodyPart attachFile = new MimeBodyPart();
                DataHandler dh = new DataHandler(attachments[i]);
                attachFile.setDataHandler(dh);
                attachFile.setFileName(attachments[i].getName());
                // Attachments are marked inline and named after DataSource.getName.
                attachFile.setDisposition(Part.INLINE);
                mp.addBodyPart(attachFile);
            }
        }
        // Called again after the attachments are added so the message headers match the final
        // multipart content.
        msg.saveChanges();
        Transport tr = session.getTransport("smtp");

        // use the correct authentication
        try {
            if (authMethod == AuthMethod.NONE) {
                // NONE connects without credentials; every other method passes user and password,
                // including POP3, for which mail.smtp.auth is not set.
                tr.connect();
            } else {
                tr.connect(user, password);
            }
        } catch (AuthenticationFailedException e) {
	         // Transport, session and props are handed over so an override can retry; its return
	         // value becomes the result of sendMail.
	         return handleAuthFailure(e, tr, session, props);
        }
        // Sends to every TO, CC and BCC address in one call.
        tr.sendMessage(msg, msg.getAllRecipients());
        tr.close();

        return null; // success
    }


    /**
     * Rethrows by default, so a failed SMTP login propagates out of sendMail and send.
     */
    protected Object handleAuthFailure(AuthenticationFailedException e, Transport tr, Session session, Properties props) throws AuthenticationFailedException {
	   throw e;
    }

    protected abstract String getSubject() throws MessagingException;

    protected abstract InternetAddress[] getRecipients() throws MessagingException;

    @Nullable
    protected InternetAddress[] getCcRecipients() throws MessagingException {
        return null;
    }

    @Nullable
    protected InternetAddress[] getBccRecipients() throws MessagingException {
        return null;
    }

    @Nullable
    protected Properties getHeaders() {
        return null;
    }

    protected abstract String getMessage() throws MessagingException;

    @Nonnull
    protected String getContentType() throws MessagingException {
        // Used as the MIME subtype for setText, giving a text/HTML body.
        return "HTML";
    }

    @Nullable
    protected DataSource[] getAttachments() throws MessagingException {
        return null;
    }

    @Nonnull
    protected abstract Logger2 getLogger();

}
