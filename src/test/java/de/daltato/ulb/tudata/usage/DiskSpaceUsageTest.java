/*
 * Tests the DiskSpaceUsage modes check, cleanup and sendReport against communities that carry a
 * T-number in dc.description.abstract. Each community holds one item of a set byte size. check
 * writes a flag into dc.coverage.temporal and sends mails, which GreenMail catches on the
 * configured SMTP port, and cleanup removes the flags. sendReport writes a dated CSV, compares it
 * with last year's file and mails it. Mail sending is switched on only for the duration of each
 * test.
 */
package de.daltato.ulb.tudata.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import de.daltato.ulb.tudata.AbstractDSpaceTest;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.dspace.content.Community;
import org.dspace.eperson.Group;
import org.dspace.eperson.factory.EPersonServiceFactory;
import org.dspace.services.ConfigurationService;
import org.dspace.services.factory.DSpaceServicesFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class DiskSpaceUsageTest extends AbstractDSpaceTest {
    @Rule
    public GreenMailRule mail = new GreenMailRule(new ServerSetup(Integer.getInteger("mail.server.port"), "127.0.0.1", "smtp"))
            .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());

    private final ConfigurationService cfg = DSpaceServicesFactory.getInstance().getConfigurationService();

    @Before
    public void enableMail() {
        cfg.setProperty("mail.server.disabled", false);
        // With a limit of 100 and an alarm setting of 50, the 80-byte community is expected to get
        // flag A and the 150-byte one flag OL.
        cfg.setProperty("storage.usage.limit", "100");
        cfg.setProperty("storage.usage.limit.alarm", 50);
    }

    @After
    public void disableMail() {
        cfg.setProperty("mail.server.disabled", true);
    }

    private Community tCommunity(Community top, String name, String tGroup, int bytes) throws Exception {
        Community community = createCommunity(top, name);
        content.getCommunityService().setMetadataSingleValue(context, community, "dc", "description", "abstract", null, tGroup);
        // Builds a string of `bytes` characters 'x' by replacing the NUL characters of a fresh
        // char array; each 'x' is one byte in UTF-8.
        createItem(createCollection(community), "data.bin", new String(new char[bytes]).replace('\0', 'x'));
        return community;
    }

    /** "subject -> recipients" of each mail received, sorted. */
    private List<String> mails() throws Exception {
        // GreenMail keeps one received message per recipient, so a mail sent to two addresses
        // shows up twice here.
        return Arrays.stream(mail.getReceivedMessages()).map(m -> {
            try {
                return m.getSubject() + " -> " + Arrays.stream(m.getRecipients(Message.RecipientType.TO))
                        .map(Object::toString).sorted().collect(Collectors.joining(","));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).sorted().collect(Collectors.toList());
    }

    private String flag(Community community) throws Exception {
        // The community is reloaded because DiskSpaceUsage changed it outside this context; the
        // result is null when no flag is set.
        return content.getCommunityService().getMetadataFirstValue(context.reloadEntity(community), "dc", "coverage", "temporal", null);
    }

    @Test
    public void checkFlagsAndMailsCleanupClearsAndTheReportIsMailed() throws Exception {
        Community top = createCommunity(null, "Usage Top");
        // 80 bytes lies between the alarm setting of 50 and the limit of 100.
        Community alarm = tCommunity(top, "Usage Alarm", "T900001", 80);
        // 70 bytes of its own and 80 in a nested T-community, which counts toward it
        Community over = tCommunity(top, "Usage Over", "T900002", 70);
        tCommunity(over, "Usage Over Lab", "T900003", 80);
        // The admins group gives the alarm mail its recipients; Usage Over has no such group, and
        // its mail goes to the helpdesk address.
        Group admins = content.getCommunityService().createAdministrators(context, alarm);
        for (String email : new String[] {"admin1@example.org", "admin2@example.org"}) {
            EPersonServiceFactory.getInstance().getGroupService().addMember(context, admins, createEPerson(email));
        }
        EPersonServiceFactory.getInstance().getGroupService().update(context, admins);
        context.commit();

        DiskSpaceUsage.main(new String[] {"check"});
        assertEquals("A", flag(alarm));
        assertEquals("OL", flag(over));
        // The alarm line appears twice, once for each admin. No mail is expected for Usage Over
        // Lab.
        assertEquals(Arrays.asList("Storage limit exceeded: Usage Over -> dspace-helpdesk@example.org",
                "Storage usage alarm: Usage Alarm -> admin1@example.org,admin2@example.org",
                "Storage usage alarm: Usage Alarm -> admin1@example.org,admin2@example.org"), mails());
        String body = Arrays.stream(mail.getReceivedMessages()).map(GreenMailUtil::getBody).filter(b -> b.contains("Usage Over")).findFirst().get();
        // 150 B is Usage Over's own 70 bytes plus the 80 bytes of its nested lab.
        assertTrue(body, body.contains("now uses 150 B") && body.contains("limit of 100 B") && body.contains("dspace-helpdesk@example.org"));

        // A second check, run while the flags are still set, sends no more mail.
        DiskSpaceUsage.main(new String[] {"check"});
        assertEquals(3, mail.getReceivedMessages().length);

        DiskSpaceUsage.main(new String[] {"cleanup"});
        assertNull(flag(alarm));
        assertNull(flag(over));

        String name = cfg.getProperty("dspace.dir") + "/diskspaceusage.csv_";
        // The report file's name is diskspaceusage.csv_ followed by the ISO date. Last year's file
        // is dated 31 December of the previous year.
        File lastYear = new File(name + (LocalDate.now().getYear() - 1) + "-12-31");
        File report = new File(name + LocalDate.now());
        try {
            // The earlier row gives T900001 a usage of 30 bytes, so its difference is 80 - 30 = 50
            // B. T900002 has no earlier row, and its difference is the full 150 B.
            Files.write(lastYear.toPath(), Arrays.asList("Kostenstelle;URL;Name;Summe;Long;", "T900001;u;n;30 B;30;"));
            DiskSpaceUsage.main(new String[] {"sendReport"});
            List<String> rows = Files.readAllLines(report.toPath());
            assertEquals("Kostenstelle;URL;Name;Summe;Long;Differenz zum Vorjahr;", rows.get(0));
            assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.startsWith("T900001;") && r.endsWith(";Usage Alarm;80 B;80;50 B;")));
            assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.startsWith("T900002;") && r.endsWith(";Usage Over;150 B;150;150 B;")));
            // The report is the fourth mail and carries the CSV as its second body part, under the
            // report's file name.
            MimeMessage sent = mail.getReceivedMessages()[3];
            assertEquals("Storage usage report -> dspace-admin@example.org", mails().get(3));
            assertEquals(report.getName(), ((MimeMultipart) sent.getContent()).getBodyPart(1).getFileName());
        } finally {
            // Both files are deleted so a rerun on the same day starts without them.
            lastYear.delete();
            report.delete();
        }
    }
}
