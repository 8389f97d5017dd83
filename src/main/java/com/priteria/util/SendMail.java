/*
 * Collects mail settings, recipients and attachment paths, then sends one message over SMTP with
 * JavaMail. Text settings live in _PROPERTIES under the names in _KEYS and are read back through
 * get, which turns unset values into empty strings. Recipient lists are validated and
 * de-duplicated as addresses are added. getHost and getFrom fill in missing values from the server
 * name, domain and login user. send builds a Session, assembles the message and delivers it to one
 * recipient at a time; failures are not thrown but appended with a timestamp to the ERRORS entry.
 */
package com.priteria.util;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SendMail
{
	/**
	 * Only names listed in _KEYS exist here: init() seeds each with null and set ignores any other
	 * name, so unknown map keys are dropped.
	 */
	private Map<String, String> _PROPERTIES=new HashMap<String, String>();

	private static final String DEFAULT_CONTENT_TYPE="text/plain";
	private static final String HTML_CONTENT_TYPE="text/html";
	
	private ArrayList<InternetAddress> _TO=new ArrayList<InternetAddress>();
	private ArrayList<InternetAddress> _CC=new ArrayList<InternetAddress>();
	private ArrayList<InternetAddress> _BCC=new ArrayList<InternetAddress>();
	private ArrayList<InternetAddress> _REPLYTO=new ArrayList<InternetAddress>();
	private ArrayList<String> _ATTACHMENTS=new ArrayList<String>();
	private InternetAddress _FROM=null;
	
	private boolean _DEBUG_ON=false;
	private boolean _HTML_ON=false;
	
	/**
	 * Accessors address these names by index (0 login user, 1 password, 2 server name, 3 domain, 4
	 * sender, 5 subject, 6 body, 7 host, 8 content type, 9 error log, 10 sender alias), so the
	 * order must not change.
	 */
	private String[] _KEYS=new String[]
		{
			"SMTP_AUTH_USER",
			"SMTP_AUTH_PASS",
			"SMTP_SERVER",
			"MAIL_DOMAIN",
			"MAIL_FROM",
			"SUBJECT",
			"BODY",
			"SMTP_HOST",
			"CONTENT_TYPE",
			"ERRORS",
			"FROM_ALIAS"
		};
	
	private void set(String key, String val)
	{
		if(_PROPERTIES.containsKey(key))
		{
			_PROPERTIES.put(key, val);
		}
	}
	
	/**
	 * An unset or unknown key gives "" rather than null, so callers can call isEmpty or trim
	 * directly.
	 */
	private String get(String key)
	{
		String val="";
		
		if(_PROPERTIES.containsKey(key))
		{
			val=_PROPERTIES.get(key);
			val=val==null ? "" : val;
		}
		
		return val;
	}
	
	public SendMail()
	{
		init();
	}
	
	/**
	 * init() must run first, because set only replaces keys that already exist.
	 */
	public SendMail(Map map)
	{
		init();
		
		init(map);
	}
	
	/**
	 * Each key and value is cast to String as it is passed to set. A non-String entry raises
	 * ClassCastException, which is logged, and entries already applied are kept.
	 */
	public void init(Map map)
	{
		try
		{
			Set<Map.Entry<String, String>> map_entries = map.entrySet();
			for (Map.Entry<String, String> entry : map_entries)
			{
				set(entry.getKey(), entry.getValue());
			}
		}
		catch(Exception ex)
		{
			errorHandler(ex);
		}
	}
	
	private void init()
	{
		for( String k : _KEYS)
		{
			_PROPERTIES.put(k, null);
		}
	}
	
	/**
	 * The String overloads skip null or empty text, wrap the rest in an InternetAddress with an
	 * empty alias, and add it through the validating overload.
	 */
	public void addTo(String email)
	{
		addEmail(_TO, email);
	}
	
	public void addCc(String email)
	{
		addEmail(_CC, email);
	}
	
	public void addBcc(String email)
	{
		addEmail(_BCC, email);
	}
	
	public void addReplyTo(String email)
	{
		addEmail(_REPLYTO, email);
	}
	
	public void addTo(InternetAddress email)
	{
		addEmail(_TO, email);
	}
	
	public void addCc(InternetAddress email)
	{
		addEmail(_CC, email);
	}
	
	public void addBcc(InternetAddress email)
	{
		addEmail(_BCC, email);
	}
	
	public void addReplyTo(InternetAddress email)
	{
		addEmail(_REPLYTO, email);
	}
	
	public void addTo(String[] emails)
	{
		addEmails(_TO, emails);
	}

	public void addCc(String[] emails)
	{
		addEmails(_CC, emails);
	}
	
	public void addBcc(String[] emails)
	{
		addEmails(_BCC, emails);
	}
	
	public void addReplyTo(String[] emails)
	{
		addEmails(_REPLYTO, emails);
	}
	
	public void addTo(InternetAddress[] email)
	{
		addEmail(_TO, email);
	}

	public void addCc(InternetAddress[] email)
	{
		addEmail(_CC, email);
	}
	
	public void addBcc(InternetAddress[] email)
	{
		addEmail(_BCC, email);
	}
	
	public void addReplyTo(InternetAddress[] email)
	{
		addEmail(_REPLYTO, email);
	}
	
	/**
	 * A path is kept only if the file exists when it is added and the path isn't listed yet. A
	 * missing file is ignored without a log entry.
	 */
	public void addAttachment(String fullfilename)
	{
		if(!_ATTACHMENTS.contains(fullfilename) && new File(fullfilename).exists())
		{
			_ATTACHMENTS.add(fullfilename); 
		}
	}
	
	private void addEmail(ArrayList<InternetAddress> list, InternetAddress[] emails)
	{
		for(InternetAddress email:emails)
		{
			addEmail(list, email);
		}
	}
	
	/**
	 * Duplicates are detected with InternetAddress.equals. An address that fails validate() is
	 * logged and left out.
	 */
	private void addEmail(ArrayList<InternetAddress> list, InternetAddress email)
	{
		if(null!=email && !list.contains(email))
		{
			try
			{
				email.validate();
				list.add(email);
			}
			catch(AddressException ex)
			{
				errorHandler(ex);
			}
		}
	}
	
	
	/**
	 * toInternetAddress returns null on failure, and the null check in the next overload then
	 * skips it.
	 */
	private void addEmail(ArrayList<InternetAddress> list, String email)
	{
		if(email!=null && !email.isEmpty())
		{
			addEmail(list, toInternetAddress(email));
		}
	}
	
	private void addEmails(ArrayList<InternetAddress> list, String[] emails)
	{
		for(String email:emails)
		{
			addEmail(list, email);
		}
	}
	
	private void errorHandler(Exception ex)
	{
		logError(ex.getMessage());
	}
	
	public String getErrorLog()
	{
		return get(_KEYS[9]);
	}
	
	/**
	 * Each entry is a new line of the form "timestamp - message", so the log starts with a line
	 * break.
	 */
	private void logError(String msg)
	{
		set(_KEYS[9], get(_KEYS[9])+"\n"+buildLogMsg(msg));
	}
	
	private String buildLogMsg(String msg)
	{
		return getNow()+" - "+msg;
	}
	
	private InternetAddress toInternetAddress(String emailStr)
	{
		return toInternetAddress(emailStr, "");
	}
	
	private InternetAddress toInternetAddress(String emailStr, String emailAlias)
	{
		InternetAddress email=null;
		try
		{
			email=new InternetAddress(emailStr, emailAlias);
		}
		catch(Exception ex)
		{
			errorHandler(ex);
		}
		
		return email;
	}
	
	public void setHost(String host)
	{
		set(_KEYS[7], host);
	}
	
	public void setFrom(String email)
	{
		set(_KEYS[4], email);
	}
	
	public void setFromAlias(String alias)
	{
		set(_KEYS[10], alias);
	}
	
	public void setFrom(String email, String alias)
	{
		setFrom(email);
		setFromAlias(alias);
	}
	
	public void setBody(String body)
	{
		set(_KEYS[6], body);
	}

	public void setSubject(String subject)
	{
		set(_KEYS[5], subject);
	}
	
	public void setDebug(boolean yesno)
	{
		_DEBUG_ON=yesno;
	}
	
	/**
	 * Keeps the HTML flag and the content type in step. Calling setContentType alone leaves the
	 * flag unchanged.
	 */
	public void setHtmlMode(boolean yesno)
	{
		_HTML_ON=yesno;
		setContentType(yesno ? HTML_CONTENT_TYPE : DEFAULT_CONTENT_TYPE);
	}
	
	/**
	 * When no host is set, joins the server name and domain with a dot and stores the result. If
	 * both are empty this gives ".", which is then kept as the host.
	 */
	public String getHost()
	{
		String host=get(_KEYS[7]);
		if(host.isEmpty())
		{
			host=getServerName()+"."+getServerDomain();
			setHost(host);
		}
		
		return host;
	}
	
	public String getFromEmail()
	{
		return get(_KEYS[4]);
	}
	
	public String getFromAlias()
	{
		return get(_KEYS[10]);
	}
	
	public String getServerDomain()
	{
		return get(_KEYS[3]);
	}
	
	public String getServerName()
	{
		return get(_KEYS[2]);
	}
	
	/**
	 * The sender is built once and cached, so once it is non-null, later setFrom or setFromAlias
	 * calls no longer change it. With no sender set, it falls back to user@domain; if both parts
	 * are empty, "@" is cleared and null is returned. A failed build is logged and leaves null, so
	 * the next call tries again.
	 */
	public InternetAddress getFrom()
	{
		if(_FROM==null)
		{
			String emailFrom=getFromEmail();
			if(emailFrom.isEmpty())
			{
				emailFrom=getSMTPAuthUser()+"@"+getServerDomain();
				emailFrom=emailFrom.equals("@") ? "" : emailFrom;
			}

			if(!emailFrom.isEmpty())
			{
				// The derived sender is stored so that getFromEmail reports it.
				setFrom(emailFrom);
				if(getFromAlias().isEmpty())
				{
					try
					{
						_FROM = new InternetAddress(getFromEmail());
					}
					catch(Exception ex)
					{
						errorHandler(ex);
					}
				}
				else
				{
					try
					{
						_FROM = new InternetAddress(getFromEmail(), getFromAlias());
					}
					catch(Exception ex)
					{
						errorHandler(ex);
					}
				}
			}
		}
		
		return _FROM;
	}
	
	public String getBody()
	{
		return get(_KEYS[6]);
	}
	
	public String getSubject()
	{
		return get(_KEYS[5]);
	}		
	
	/**
	 * An index out of range is logged, and the resulting null then reaches toString, which logs
	 * again and returns "".
	 */
	public String getToEmail(int i)
	{
		return toString(getTo(i));
	}		
	
	public String getCcEmail(int i)
	{
		return toString(getCc(i));
	}		
	
	public String getReplyTo(int i)
	{
		return toString(getReply(i));
	}		
	
	public InternetAddress getTo(int i)
	{
		return getInternetAddress(getTo(), i);
	}
	
	public InternetAddress getCc(int i)
	{
		return getInternetAddress(getCc(), i);
	}
	
	public InternetAddress getBcc(int i)
	{
		return getInternetAddress(getBcc(), i);
	}
	
	public InternetAddress getReply(int i)
	{
		return getInternetAddress(getReply(), i);
	}
	
	/**
	 * Returns the live list, so changes made through it skip validation and de-duplication and
	 * still affect send.
	 */
	public ArrayList<InternetAddress> getTo()
	{
		return _TO;
	}
	
	public ArrayList<InternetAddress> getCc()
	{
		return _CC;
	}
	
	public ArrayList<InternetAddress> getBcc()
	{
		return _BCC;
	}
	
	public ArrayList<InternetAddress> getReply()
	{
		return _REPLYTO;
	}
	
	/**
	 * Falls back to text/plain and stores it, so the value is set after the first read.
	 */
	public String getContentType()
	{
		String type=get(_KEYS[8]);
		if(type.isEmpty())
		{
			type=DEFAULT_CONTENT_TYPE;
			setContentType(type);
		}
		
		return type;
	}
	
	/**
	 * Only text/plain and text/html are accepted, in any letter case, and they are stored
	 * lower-case. Any other type is ignored without a log entry.
	 */
	public void setContentType(String type)
	{
		if(type.equalsIgnoreCase(DEFAULT_CONTENT_TYPE) || type.equalsIgnoreCase(HTML_CONTENT_TYPE))
		{
			set(_KEYS[8], type.toLowerCase());
		}
	}
	
	private InternetAddress getInternetAddress(ArrayList<InternetAddress> list, int i)
	{
		InternetAddress email=null;
		try
		{
			email=list.get(i);
		}
		catch(IndexOutOfBoundsException ex)
		{
			errorHandler(ex);
		}
		
		return email;
	}
	
	public ArrayList<String> getAttachments()
	{
		return _ATTACHMENTS;
	}
	
	public boolean hasAttachment()
	{
		return getAttachments().size()>0;
	}
	
	public void debugOn()
	{
		setDebug(true);
	}
	
	public void debugOff()
	{
		setDebug(false);
	}
	
	public void htmlOn()
	{
		setHtmlMode(true);
	}
	
	public void htmlOff()
	{
		setHtmlMode(false);
	}
	
	public boolean debugIsOn()
	{
		return _DEBUG_ON;
	}
	
	public boolean htmlIsOn()
	{
		return _HTML_ON;
	}
	
	private String toString(InternetAddress email)
	{
		String emailStr="";
		try
		{
			emailStr = email.getAddress();
		}
		catch(NullPointerException ex)
		{
			errorHandler(ex);
		}
		
		return emailStr;
	}
	
	/**
	 * The first part carries the body with the content type, so HTML mode sends it as HTML.
	 * Path separators are normalized so the file name is the last segment.
	 */
	public Multipart getBodyParts() throws MessagingException
	{
		// The body part uses the same content type as a body-only message.
		MimeBodyPart bodyMsgPart = new MimeBodyPart();
        bodyMsgPart.setContent(getBody(), getContentType());

        Multipart multipart = new MimeMultipart();
        multipart.addBodyPart(bodyMsgPart);

        DataSource source = null;
        String filename="";
        for(String fullfilename : getAttachments())
        {
        	// Both separator styles are mapped to the platform's, so dir/sub\report.pdf gives the
        	// file name report.pdf.
        	fullfilename=fullfilename.replace("/", File.separator);
        	fullfilename=fullfilename.replace("\\", File.separator);
        	filename=fullfilename.substring(fullfilename.lastIndexOf(File.separator)+1);

        	bodyMsgPart = new MimeBodyPart();
            source = new FileDataSource(fullfilename);
            
            bodyMsgPart.setDataHandler(new DataHandler(source));
            bodyMsgPart.setFileName(filename);
            multipart.addBodyPart(bodyMsgPart);
        }
        return multipart;
	}
	
	/**
	 * User and password are read once here, so the authenticator keeps the values current at this
	 * call.
	 */
	public Authenticator getAuth()
	{
		final String user=getSMTPAuthUser();
		final String pass=getSMTPAuthPass();
		
		Authenticator auth=new javax.mail.Authenticator()
		{
			public PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(user, pass);
			}
		};
		
		return auth;
	}
	
	/**
	 * Returns true only if the transport connected and every single-recipient sendMessage call
	 * succeeded. Configuration and connection errors are logged and give false.
	 */
	public boolean send()
	{
		boolean success=false;
		boolean has_recipients=false;
		String errMsg="";
		try
		{
			
			Properties props = new Properties();
			props.setProperty("mail.smtp.host", getHost());
			props.setProperty("mail.transport.protocol", "smtp");
			// Authentication is always requested, so the session uses the credentials from
			// getAuth.
			props.setProperty("mail.smtp.auth", "true");
			// The login goes over TLS whenever the server offers STARTTLS.
			props.setProperty("mail.smtp.starttls.enable", "true");

			// A session of its own, so every send uses this object's host and credentials.
			Session session = Session.getInstance(props, getAuth());
			session.setDebug(debugIsOn());
			Message msg = new MimeMessage(session);
			msg.setFrom(getFrom());

			// A blank subject leaves the Subject header out.
			if (!getSubject().trim().isEmpty())
			{
				msg.setSubject(getSubject());
			}

			if(!getCc().isEmpty())
			{
				msg.addRecipients(Message.RecipientType.CC, getCc().toArray(new InternetAddress[0]));
				has_recipients=true;
			}
			
			if(!getBcc().isEmpty())
			{
				msg.addRecipients(Message.RecipientType.BCC, getBcc().toArray(new InternetAddress[0]));
				has_recipients=true;
			}
			
			if(!getTo().isEmpty())
			{
				msg.addRecipients(Message.RecipientType.TO, getTo().toArray(new InternetAddress[0]));
				has_recipients=true;
			}
			
			// Without attachments, a nonblank body is set directly. With attachments, the
			// multipart carries the body and the files. With neither, no content is set.
			if (!getBody().trim().isEmpty() && !hasAttachment()) {
				msg.setContent(getBody(), getContentType());
			} else if (hasAttachment()) {
				msg.setContent(getBodyParts());
			}

			if (!getReply().isEmpty())
			{
				msg.setReplyTo(getReply().toArray(new InternetAddress[0]));
			}

			// With no recipients, a MessagingException saying so is logged and false is returned.
			if (!has_recipients)
			{
				errMsg="No recipient to send to";
			}
			// errMsg is set only when there are no recipients, so this branch runs exactly when at
			// least one recipient was added.
			if (errMsg.isEmpty() && has_recipients)
			{
				Transport mailer = session.getTransport("smtp");
				// connect() with no arguments takes the host from mail.smtp.host and the
				// credentials from the session's authenticator.
				mailer.connect();
				// success starts true, and any failing recipient turns it false while the
				// remaining recipients are still tried.
				success=true;
				// each recipient is sent separately so one failure does not stop the others
				for (Address email : msg.getAllRecipients())
                                {
                                    try
                                    {
                                        // getAllRecipients holds the To, Cc and Bcc addresses
                                        // together. Each call passes a single address, so the same
                                        // message goes to each recipient separately.
                                        mailer.sendMessage(msg, new InternetAddress[]{(InternetAddress) email });
                                    }
                                    catch (Exception ex)
                                    {
                                        errorHandler(ex);
                                        success=false;
                                    }
                                }
				mailer.close();
			}
			else
			{
				throw new MessagingException(errMsg);
			}
		}
		catch(MessagingException ex)
		{
			errorHandler(ex);
		}
		
		return success;
	}
	
	/**
	 * Reports only the debug flag, the To list, sender, subject and body; Cc, Bcc and attachments
	 * are left out.
	 */
	@Override
	public String toString()
	{
		String str="";
		
		str+="\nDebug Is On => "+debugIsOn();
		str+="\nTo => "+getTo();
		str+="\nFrom => "+getFromEmail();
		str+="\nSubject => "+getSubject();
		str+="\nBody => "+getBody();
		
		return str;
	}
	
	private Timestamp getNow()
	{
		return new Timestamp(System.currentTimeMillis());
	}
        
        public String getSMTPAuthUser()
        {
            return get(_KEYS[0]);
        }
        
        public String getSMTPAuthPass()
        {
            return get(_KEYS[1]);
        }
        
        /**
         * Returns the same value as getErrorLog.
         */
        public String getErrors()
        {
            return get(_KEYS[9]);
        }
}
