package de.daltato.ulb.tudata.usage;

import de.daltato.ulb.tudata.eperson.GroupUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.mail.MessagingException;

import org.apache.commons.lang.StringUtils;
import org.dspace.content.Bitstream;
import org.dspace.content.Bundle;
import org.dspace.content.Collection;
import org.dspace.content.Community;
import org.dspace.content.DSpaceObject;
import org.dspace.content.Item;
import org.dspace.content.factory.ContentServiceFactory;
import org.dspace.content.service.CollectionService;
import org.dspace.content.service.CommunityService;
import org.dspace.content.service.ItemService;
import org.dspace.core.Context;
import org.dspace.core.Email;
import org.dspace.core.I18nUtil;
import org.dspace.services.ConfigurationService;
import org.dspace.services.factory.DSpaceServicesFactory;
import org.springframework.transaction.annotation.Transactional;

/**
 * calculate the bitstream size of collection, community hierarchy.
 */
public class DiskSpaceUsage
{
    protected static CommunityService communityService = ContentServiceFactory.getInstance().getCommunityService();

    protected final static ConfigurationService cfgService = DSpaceServicesFactory.getInstance()
            .getConfigurationService();

    protected static ItemService itemService = ContentServiceFactory.getInstance().getItemService();

    protected static CollectionService collectionService = ContentServiceFactory.getInstance().getCollectionService();

    /**
     * Must match the ";" split in HistoryFileReader, which reads these reports back a year later.
     */
    private static final String csvSplitBy = ";";

    // metadata flag to set in database: temporal
    private static final String FLAG_ALARM = "A";

    /**
     * Flags are stored in dc.coverage.temporal on the community.
     */
    private static final String FLAG_OVERLIMIT = "OL";

    /**
     * Return all bitstreams of the given DSpace item
     * that represent original files. Does not return thumbnails.
     *
     * @param context the DSpace context
     * @param item the DSpace item to return the bitstreams from
     */
    private static List<Bitstream> getBitstreams(Context context, Item item)
    {
        List<Bitstream> list = new ArrayList<Bitstream>();

        try
        {
            // Only the ORIGINAL bundle is counted, so thumbnails and other derived files do not
            // add to the size.
            List<Bundle> list_bundles = itemService.getBundles(item, "ORIGINAL");

            for (int b = 0; b < list_bundles.size(); b++)
            {
                List<Bitstream> bit_list = list_bundles.get(b).getBitstreams();
                list.addAll(bit_list);
            }

        }
        catch (SQLException e)
        {
            throw new IllegalStateException(e);
        }

        return list;
    }

    /*
     * get all bitstrems under a dspace collection of published items
     */
    private static List<Bitstream> getBitstreams(Context context, Collection collection)
    {
        List<Bitstream> list = new ArrayList<Bitstream>();
        try
        {
            Iterator<Item> myitems = itemService.findByCollection(context, collection);

            while (myitems.hasNext())
            {
                Item item = myitems.next();
                list.addAll(getBitstreams(context, item));
            }
        }
        catch (SQLException e)
        {
            throw new IllegalStateException(e);
        }
        return list;
    }

    /**
     * calc the dspace object's size : community, collection or item
     *
     * @param context
     * @param dso
     */
    public static long getSize(Context context, DSpaceObject dso)
    {
        long totalSize = 0;
        try
        {
            List<Bitstream> allBitstreams = new ArrayList<Bitstream>();

            if (dso instanceof Community)
            {
                // Each collection's items are summed in turn. An SQLException is thrown on.
                List<Collection> collections = communityService.getAllCollections(context, (Community) dso);
                for (Collection collection : collections)
                {
                    allBitstreams.addAll(getBitstreams(context, collection));
                }
            }
            else if (dso instanceof Collection)
            {
                allBitstreams = getBitstreams(context, (Collection) dso);

            }
            else if (dso instanceof Item)
            {
                allBitstreams = getBitstreams(context, (Item) dso);
            }

            for (Bitstream bitstream : allBitstreams)
            {
                totalSize += bitstream.getSize();
            }
        }
        catch (SQLException e)
        {
            throw new IllegalStateException(e);
        }
        return totalSize;
    }

    /**
     * Sums only the community's direct collections, unlike getSize, which uses getAllCollections.
     */
    public static long getBitstreamSize(Context context, Community community)
    {
        List<Collection> list = community.getCollections();
        long totalSize = 0;
        for (Collection c : list)
        {
            totalSize += getSize(context, c);
        }

        return totalSize;
    }

    public static String getScaledSize(Context context, Community community)
    {
        return scaledSize(getBitstreamSize(context, community), 0);
    }

    public static String getScaledSize(Context context, Collection collection)
    {
        return scaledSize(getSize(context, collection), 0);
    }

    /**
     * Seven prefixes are enough because the largest long, about 9.2e18 bytes, scales to "9.2 EB".
     */
    static String[] prefixes = { "", "K", "M", "G", "T", "P", "E" };

    /**
     * Decimal units. 1,536,000 becomes 1536 K and then "1.5 MB". Negative values are already below
     * 1000, so they print unscaled, e.g. "-2000000 B".
     */
    public static String scaledSize(double size, int idx)
    {
        if (size < 1000)
        {
            return new DecimalFormat("#.#").format(size) + " " + prefixes[idx] + "B";
        }

        return scaledSize(size / 1000.0, idx + 1);
    }

    @Transactional
    private static File createNewData(Context context, HistoryReader historyReader)
            throws SQLException, IOException
    {

        // The name carries today's date, so a second run on the same day overwrites that day's
        // report.
        File file = new File(historyReader.createNewName());

        if (!file.exists())
        {
            file.createNewFile();
        }

        // Differences are taken against last year's file. Without it every difference equals the
        // full size.
        CheckResult checkResult = new CheckResult(historyReader.getResult());

        PrintWriter pw = new PrintWriter(file);

        // Column order is relied on: HistoryFileReader takes column 0 as the T-group and column 4
        // ("Long") as the raw byte count. Moving either breaks next year's differences.
        pw.append("Kostenstelle" + csvSplitBy);
        pw.append("URL" + csvSplitBy);
        pw.append("Name" + csvSplitBy);
        pw.append("Summe" + csvSplitBy);
        pw.append("Long" + csvSplitBy);
        pw.append("Differenz zum Vorjahr" + csvSplitBy);
        pw.append("\n");

        for (TCommunity tCommunity : checkResult.getResult(context))
        {
            long value = tCommunity.getSize();

            pw.append(tCommunity.getTGroup() + csvSplitBy);
            pw.append(cfgService.getProperty("dspace.baseUrl") + "/handle/"
                    + tCommunity.getCommunity().getHandle() + csvSplitBy);
            pw.append(tCommunity.getCommunity().getName() + csvSplitBy);

            pw.append(scaledSize(value, 0) + csvSplitBy);
            pw.append(value + csvSplitBy);
            // The difference goes through scaledSize, so a shrink shows in plain bytes.
            pw.append(scaledSize(tCommunity.getDifference(), 0) + csvSplitBy);
            pw.append("\n");
        }
        pw.close();

        return file;
    }

    /*
     * Generate the storage report and send it to dspace admin
     */
    private static void sendReport(Context context)
            throws SQLException, IOException, MessagingException
    {
        HistoryReader historyReader = new HistoryFileReader();

        File file = createNewData(context, historyReader);

        Email email = Email.getEmail(
                I18nUtil.getEmailFilename(context.getCurrentLocale(), "report_usage.storage"));

        // The report goes only to mail.admin.
        email.addRecipient(cfgService.getProperty("mail.admin"));

        email.addAttachment(file, file.getName());

        email.send();

    }

    /*
     * send alarming emails to community admin at:
     * 1. OverLimit: the configured storage limit
     * 2. the configured alarm percentage of the limit
     */
    private static void sendEmailToAdmin(Context context, Community community, long currentSize,
            long storageLimit, String flag)
                    throws MessagingException, IOException
    {
        // email template
        String template = "";

        // Any other flag leaves the template name empty.
        if (flag.equalsIgnoreCase(FLAG_ALARM))
        {
            template = "alarm_usage.storage";
        }
        else if (flag.equalsIgnoreCase(FLAG_OVERLIMIT))
        {
            template = "overlimit_usage.storage";
        }

        Email email = Email.getEmail(
                I18nUtil.getEmailFilename(context.getCurrentLocale(), template));

        // get emails of community administrator
        String adminEmails = GroupUtils.getEmailsFromGroup(community.getAdministrators());

        String sysAdm = cfgService.getProperty("mail.helpdesk");

        // if the community has no administrator emails, send to the helpdesk
        String to = adminEmails;
        if (StringUtils.isBlank(to))
        {
            to = sysAdm;
        }

        // the addresses come ";"-joined, and each is a recipient of its own
        for (String address : to.split(";"))
        {
            email.addRecipient(address);
        }

        // Argument order must match the template placeholders: name, handle URL, current size,
        // limit, helpdesk address.
        email.addArgument(community.getName());

        email.addArgument(cfgService.getProperty("dspace.baseUrl") + "/handle/"
                + community.getHandle());
        email.addArgument(scaledSize(currentSize, 0));
        email.addArgument(scaledSize(storageLimit, 0));
        email.addArgument(cfgService.getProperty("mail.helpdesk"));
        // send the email
        email.send();
    }

    /**
     * remove the flag in database for all communities
     *
     * @param context
     * @throws SQLException
     */
    private static void cleanup(Context context) throws SQLException
    {
        for (Community community : communityService.findAll(context))
        {
            cleanFlag(context, community);
        }

    }

    /**
     * remove the temporal flag of the given dspace community
     *
     * @param context
     * @param community
     * @throws SQLException
     */
    private static void cleanFlag(Context context, Community community) throws SQLException
    {
        // Removes every dc.coverage.temporal value of the community, not only the A and OL flags.
        communityService.clearMetadata(context, community, "dc", "coverage", "temporal", null);
    }

    /*
     * Update the flag and send emails to community administrators if necessary
     */
    private static void checkUsage(Context context)
            throws SQLException, MessagingException, IOException
    {
        // unit size byte
        String limit = cfgService.getProperty("storage.usage.limit", "2e12");
        // The value is parsed as a double so notation like "2e12" works. It is truncated to a byte
        // count: 2e12 gives 2,000,000,000,000.
        long storageLimit = new Double(limit).longValue();

        // thresh-old on the configured limit
        int alarmPercent = cfgService.getIntProperty("storage.usage.limit.alarm", 90);

        // read in history data
        HistoryFileReader historyReader = new HistoryFileReader();
        CheckResult checkResult = new CheckResult(historyReader.getResult());

        for (TCommunity tCommunity : checkResult.getResult(context))
        {
            Community community = tCommunity.getCommunity();

            String flag = communityService.getMetadataFirstValue(community,
                    "dc",
                    "coverage",
                    "temporal",
                    null);

            long differenz = tCommunity.getDifference();

            // if the difference has not reached the alarm threshold of storageLimit, just do nothing
            if (differenz > storageLimit * alarmPercent / 100)
            {
                // alarm flag up to the limit, over-limit flag above it
                String newFlag = (differenz <= storageLimit) ? FLAG_ALARM
                        : FLAG_OVERLIMIT;

                // An unchanged flag sends no mail, so alerts are not repeated on every run. A
                // community that falls back below the threshold keeps its flag until cleanup.
                if (!StringUtils.equalsIgnoreCase(flag, newFlag)) // only take action when changed
                {
                    // reset the comminity metadata
                    cleanFlag(context, community);
                    communityService.setMetadataSingleValue(context,
                            community,
                            "dc",
                            "coverage",
                            "temporal",
                            null,
                            newFlag);

                    // send email
                    sendEmailToAdmin(context, community, tCommunity.getSize(), storageLimit, newFlag);
                }
            }
        }
    }

    /*
     * for checkUsage: call directly to check every community and send alert emails
     * for cleanup: just remove the flags on all the communities
     * for sendReport: generate the storage usage report and send it to the dspace system admin
     */
    public static void main(String[] args) throws SQLException, IOException, MessagingException
    {
        Context context = new Context();
        // Authorization is bypassed for the metadata writes done by check and cleanup.
        context.turnOffAuthorisationSystem();

        // start run command
        if (args.length != 1)
        {
            System.err.println(
                    "ERROR: the argument should be 'check', 'cleanup' or 'sendReport'!");
            // The exit status is 0 even here. A single unrecognised argument does nothing and
            // falls through to complete.
            System.exit(0);
        }
        else if (args[0].equalsIgnoreCase("check"))
        {
            checkUsage(context);
        }
        else if (args[0].equalsIgnoreCase("cleanup"))
        {
            cleanup(context);
        }
        else if (args[0].equalsIgnoreCase("sendReport"))
        {
            sendReport(context);
        }

        // Flag changes are committed only here. An exception earlier leaves them unsaved, while
        // mails already sent stay sent.
        context.complete();
        context.restoreAuthSystemState();
    }

}
