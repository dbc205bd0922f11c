/*
 * Checks mail connection settings by sending a fixed test message through the inherited sendMail,
 * using the values given to the chained setters instead of the configured ones. probe turns the
 * outcome into a MailResult and sets the thread's context class loader for the call, putting the
 * original back in its finally block. Missing host or recipient returns early without any network
 * access, and messaging failures are classified by whether the SMTP host name resolves.
 * handleAuthFailure retries a failed login with STARTTLS when no TLS mode was chosen.
 */
package com.inet.report.mail;

import com.inet.logging.LogManager;
import com.inet.logging.Logger2;
import com.inet.lib.layout2.TextUtils;
import com.inet.report.ReportHelper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;

/**
 * Verifys if the connection settings for SMTP and POP3 are correct
 */
public class TestMailSender extends MailSender {

	private String host;

	private int port;

	private AuthMethod authMethod;

	private String user;

	private String password;

	private String pop3Host;

	private int pop3Port;

	/**
	 * Defaults to NONE, so the STARTTLS retry in handleAuthFailure applies unless a mode is set.
	 */
	private TlsMode tlsMode = TlsMode.NONE;

	private String email;

	public TestMailSender setHost(String host) {
		this.host = host;
		return this;
	}

	public TestMailSender setPort(int port) {
		this.port = port;
		return this;
	}

	public TestMailSender setAuthMethod(AuthMethod authMethod) {
		this.authMethod = authMethod;
		return this;
	}

	public TestMailSender setUser(String user) {
		this.user = user;
		return this;
	}

	public TestMailSender setPassword(String password) {
		this.password = password;
		return this;
	}

	public TestMailSender setPop3Host(String pop3Host) {
		this.pop3Host = pop3Host;
		return this;
	}

	public TestMailSender setPop3Port(int pop3Port) {
		this.pop3Port = pop3Port;
		return this;
	}

	public TestMailSender setTlsMode(TlsMode tlsMode) {
		this.tlsMode = tlsMode;
		return this;
	}

	public TestMailSender setEmail(String email) {
		this.email = email;
		return this;
	}

	public MailResult probe() {

		//make sure all mail providers are available
		Thread currentThread = Thread.currentThread();
		ClassLoader mailClassLoader = Session.class.getClassLoader();

		ClassLoader orig = currentThread.getContextClassLoader();
		// A SecurityException here is only logged, and the probe then runs with the loader that
		// was already in place.
		try {
			currentThread.setContextClassLoader(mailClassLoader);
		} catch (SecurityException e) {
			if (ReportHelper.isError()) {
				ReportHelper.error(e);
			}
		}

		try {
			if (host == null || host.isEmpty()) {
				return new MailResult(MailResult.Status.UNKNOWN_HOST_SMTP, "SMTP host not set");
			}

			InternetAddress[] recipients = getRecipients();
			// parseAddresses gives an empty array for a null or blank email and null when no
			// ';'-separated token parses; both cases end here, because the first recipient also
			// serves as the sender.
			if (recipients == null || recipients.length == 0) {
				return new MailResult(MailResult.Status.INVALID_SENDER, "Sender is empty.");
			}

			Object mailResult = sendMail(host, Integer.toString(port), pop3Host, Integer.toString(pop3Port), authMethod, tlsMode, user, password, recipients[0]);
			// sendMail returns null on success, or whatever handleAuthFailure produced, which is a
			// STARTTLS_REQUIRED result after a successful retry.
			if(mailResult instanceof MailResult) {
				return (MailResult) mailResult;
			} else {
				return new MailResult(MailResult.Status.OK);
			}
		} catch (NoSuchProviderException e) {
			// NoSuchProviderException extends MessagingException, so this catch must come before
			// the general one.
			if (ReportHelper.isDebug()) {
				ReportHelper.debug("Mail probe failure: " + e);
			}
			return new MailResult(MailResult.Status.INTERNAL_FAILURE, TextUtils.describeException(e));
		} catch (MessagingException e) {
			if (ReportHelper.isDebug()) {
				ReportHelper.debug("Mail probe failure: " + e);
			}
			// a resolvable host means the login failed
			try {
				// Any other MessagingException lands here, for example a rethrown
				// AuthenticationFailedException; POP3 failures never reach this point because
				// sendMail only logs them.
				InetAddress.getByName(host);
				return new MailResult(MailResult.Status.LOGIN_FAILURE_SMTP, TextUtils.describeException(e));
			} catch (UnknownHostException e1) {
				return new MailResult(MailResult.Status.UNKNOWN_HOST_SMTP, TextUtils.describeException(e1));
			}
		} finally {
			try {
				currentThread.setContextClassLoader(orig);
			} catch (SecurityException e) {
				if (ReportHelper.isError()) {
					ReportHelper.error(e);
				}
			}
		}
	}

	@Override
	protected Object handleAuthFailure(AuthenticationFailedException e, Transport tr, Session session, Properties props) throws AuthenticationFailedException {
		if(tlsMode == TlsMode.NONE) {
			// try start TLS
			try {
				tr.close();
				// props is the JVM-wide system properties; sendMail removes this flag again before
				// each send, so the change does not carry over.
				props.put("mail.smtp.starttls.enable", "true");
				session = Session.getInstance(props, null);
				tr = session.getTransport("smtp");
				// Host and port are passed explicitly; if this connect fails, the original
				// exception is thrown below.
				tr.connect(host, port, user, password);
				return new MailResult(MailResult.Status.STARTTLS_REQUIRED);
			} catch (MessagingException e1) {
				// and throw original exception			
			}
		}
		throw e;
	}
	
	@Override
	protected String getSubject() {
		return "Validation email from Acme Publisher"; //$NON-NLS-1$
	}

	@Override
	protected InternetAddress[] getRecipients() {
		// The email field may hold several addresses separated by ';'.
		return parseAddresses(email, getLogger());
	}

	@Override
	protected String getMessage() {
		return "This is a test email from Acme Publisher."; //$NON-NLS-1$
	}

	@Override
	protected Logger2 getLogger() {
		return LogManager.getDefaultLogger();
	}

}
