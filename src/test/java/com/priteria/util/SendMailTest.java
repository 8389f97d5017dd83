/*
 * Sends real mail through SendMail and checks delivery by opening each recipient's mailbox. One
 * GreenMail child process serves every test: it starts before all tests with four users and is
 * destroyed after them. Each test builds its own SendMail from a settings map. The tests cover a
 * multipart HTML message with an attachment, the SMTP host being taken per instance, refusal when
 * there is no recipient, a malformed address, and the fallback for From.
 */
package com.priteria.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SendMail against GreenMail standalone (the SMTP server stand-in), run in its own process on
 * 127.0.0.1 port 25; what arrived is read back through its POP3 port.
 */
class SendMailTest {

    /**
     * Handle to the child process, kept so that stopGreenMail can end it.
     */
    private static Process greenMail;
    /**
     * Port chosen at startup and read by inbox().
     */
    private static int pop3Port;

    @BeforeAll
    static void startGreenMail() throws Exception {
        int apiPort;
        // Binding to port 0 lets the OS choose free ports. Both sockets are open at the same time
        // so the two ports differ, and both close at the end of the try so GreenMail can bind
        // them.
        try (ServerSocket free = new ServerSocket(0); ServerSocket api = new ServerSocket(0)) {
            pop3Port = free.getLocalPort();
            apiPort = api.getLocalPort();
        }
        // Runs the same Java installation as the test JVM. Each entry in the users list is
        // user:password@domain. The password for app matches SMTP_AUTH_PASS, and "pw" matches the
        // login in inbox().
        greenMail = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dgreenmail.smtp.port=25", "-Dgreenmail.pop3.port=" + pop3Port, "-Dgreenmail.hostname=127.0.0.1",
                "-Dgreenmail.api.hostname=127.0.0.1", "-Dgreenmail.api.port=" + apiPort,
                "-Dgreenmail.users=app:secret@localhost,to:pw@localhost,cc:pw@localhost,bcc:pw@localhost",
                "-jar", "target/greenmail/greenmail-standalone.jar")
                .redirectErrorStream(true).redirectOutput(new File("target/greenmail/greenmail.log")).start();
        // Polls up to 300 times at 100 ms, about 30 seconds in all, until both SMTP and POP3
        // accept connections. Returning inside the try closes both probe sockets.
        for (int i = 0; i < 300; i++) {
            try (Socket smtp = new Socket("127.0.0.1", 25); Socket pop3 = new Socket("127.0.0.1", pop3Port)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("GreenMail did not start, see target/greenmail/greenmail.log");
    }

    @AfterAll
    static void stopGreenMail() throws Exception {
        // waitFor blocks until the process has actually exited after destroy.
        greenMail.destroy();
        greenMail.waitFor();
    }

    /**
     * The user app with password secret matches a GreenMail account. MAIL_DOMAIN localhost is the
     * domain used for the From fallback tested below.
     */
    private static SendMail mail() {
        return new SendMail(Map.of("SMTP_AUTH_USER", "app", "SMTP_AUTH_PASS", "secret", "MAIL_DOMAIN", "localhost",
                "SMTP_HOST", "127.0.0.1"));
    }

    /**
     * Always logs in with "pw", so this works only for to, cc and bcc. The caller must close the
     * returned folder's store.
     */
    private static Folder inbox(String user) throws Exception {
        Store store = Session.getInstance(new Properties()).getStore("pop3");
        store.connect("127.0.0.1", pop3Port, user, "pw");
        Folder folder = store.getFolder("INBOX");
        folder.open(Folder.READ_ONLY);
        return folder;
    }

    @Test
    void sendsToEveryRecipientWithAttachmentAndHtmlBody() throws Exception {
        // Written next to the jar, in a directory that must already exist.
        Path attachment = Files.writeString(Path.of("target", "greenmail", "report.csv"), "a,b\n1,2\n");
        SendMail mail = mail();
        mail.addTo("to@localhost");
        mail.addCc("cc@localhost");
        mail.addBcc("bcc@localhost");
        mail.addReplyTo("app@localhost");
        mail.setSubject("Monthly report");
        mail.setBody("<b>See the report</b>");
        mail.addAttachment(attachment.toString());
        mail.htmlOn();
        // The error log is the failure message, so a failed send shows its cause.
        assertTrue(mail.send(), mail.getErrorLog());

        // Each mailbox must hold exactly one message, so no other test may send mail to these
        // three users. The bcc user receiving the message shows that Bcc was delivered.
        for (String user : new String[]{"to", "cc", "bcc"}) {
            Folder inbox = inbox(user);
            Message[] messages = inbox.getMessages();
            assertEquals(1, messages.length, user);
            assertEquals("Monthly report", messages[0].getSubject());
            assertEquals("app@localhost", messages[0].getFrom()[0].toString());
            // Part 0 is the HTML body; part 1 is the attachment, named after the file name at the
            // end of the path.
            Multipart parts = (Multipart) messages[0].getContent();
            assertTrue(parts.getBodyPart(0).isMimeType("text/html"), parts.getBodyPart(0).getContentType());
            assertEquals("<b>See the report</b>", parts.getBodyPart(0).getContent());
            assertEquals(Part.ATTACHMENT, parts.getBodyPart(1).getDisposition());
            assertEquals("report.csv", parts.getBodyPart(1).getFileName());
            inbox.getStore().close();
        }
    }

    @Test
    void eachSendUsesItsOwnHost() {
        SendMail here = mail();
        here.addTo("app@localhost");
        here.setBody("here");
        assertTrue(here.send(), here.getErrorLog());
        SendMail elsewhere = new SendMail(Map.of("SMTP_AUTH_USER", "app", "SMTP_AUTH_PASS", "secret", "MAIL_DOMAIN", "localhost",
                "SMTP_HOST", "127.0.0.2"));
        elsewhere.addTo("app@localhost");
        elsewhere.setBody("elsewhere");
        assertFalse(elsewhere.send());
    }

    @Test
    void noRecipientIsRefusedAndLogged() {
        SendMail mail = mail();
        mail.setBody("nobody");
        assertFalse(mail.send());
        assertTrue(mail.getErrorLog().contains("No recipient to send to"), mail.getErrorLog());
    }

    @Test
    void invalidAddressIsLoggedAndNotAdded() {
        SendMail mail = mail();
        // A malformed address is left out of getTo and recorded in the error log, without
        // throwing.
        mail.addTo("not an address@");
        assertTrue(mail.getTo().isEmpty());
        assertFalse(mail.getErrorLog().isEmpty());
    }

    @Test
    void fromFallsBackToTheAuthUserAtTheMailDomain() {
        // With no setFrom, From is SMTP_AUTH_USER@MAIL_DOMAIN. A personal name renders as "Name
        // <address>". The no-argument constructor has no settings, so From is null.
        assertEquals("app@localhost", mail().getFrom().getAddress());
        SendMail named = mail();
        named.setFrom("boss@localhost", "The Boss");
        assertEquals("The Boss <boss@localhost>", named.getFrom().toString());
        assertNull(new SendMail().getFrom());
    }
}
